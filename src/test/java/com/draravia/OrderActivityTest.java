/*
 * Tests the order screen and how orders reach it. The floating button on MainActivity creates the
 * order row and opens OrderActivity, which opens the card screen and lists the cards it returns.
 * The open helper loads the catalogue and saves the server, then launches the screen with an order
 * for table 12 and waiter 1; item writes item rows as the card screen would. Sending posts the
 * order as JSON, and the reply's status code decides the outcome: 201 renumbers the order and
 * opens the report, 405 and 408 show messages, and a failed request gives the controls back.
 */
package com.draravia;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import Util.SincronizaDados;
import dao.itemFlavorRepository;
import dao.itemOtherOrderRepository;
import dao.itemRepository;
import dao.orderRepository;
import model.Order;
import model.itemFlavor;
import model.itemOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderActivityTest extends AppTestBase {

    /**
     * order is the stored row the screen was opened with; screen keeps the controller so a test
     * can recreate the activity.
     */
    private Order order;
    private ActivityController<OrderActivity> screen;

    /**
     * Loads products, flavors, product-flavor links, product others and waiters from the catalogue
     * fixture.
     */
    private void sync() throws Exception {
        JSONObject c = new JSONObject(catalogue());
        SincronizaDados s = new SincronizaDados(app);
        s.insertProducts(c);
        s.insertFlavors(c);
        s.insertProdFlavor(c);
        s.insertProductOthers(c.getJSONArray("outros"));
        s.insertWaiters(c.getJSONArray("garcons"));
    }

    /** An order row as MainActivity.createOrder leaves it, and its screen. */
    private OrderActivity open() throws Exception {
        sync();
        saveServer();
        order = new Order(null, "2026-12-17 20:00:00", "dev", 12, 0, 0, 1, "1700000000", null, "");
        // The id from the insert is set on the order before the order goes into the intent, so the
        // items and the screen share that id.
        order.setOrderId(new orderRepository(app).insert(order));
        screen = Robolectric.buildActivity(OrderActivity.class, new Intent(app, OrderActivity.class).putExtra("order", order));
        return screen.setup().get();
    }

    /** An item as CardActivity stores it. */
    private long item(int prodId, String code, String name, int card) {
        return new itemRepository(app).insert(new itemOrder(0, order.getOrderId(), code, 2, card, "", name, prodId, null, "", null, null));
    }

    /** CardActivity (opened by the screen) answers with data. */
    private Intent cardReturns(OrderActivity a, Intent data) {
        // Takes the next activity the screen started and answers it with RESULT_OK, the given data
        // and an empty notes_order. It then runs the main looper so the screen handles the result
        // before the test reads the list.
        Intent card = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(card, Activity.RESULT_OK, data.putExtra("notes_order", ""));
        shadowOf(Looper.getMainLooper()).idle();
        return card;
    }

    private void send(OrderActivity a) {
        ((ViewGroup) a.findViewById(R.id.button).getParent()).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialogText() {
        return texts(latestDialog().getWindow().getDecorView());
    }

    @Test
    public void fabWarnsThenAsksTableCreatesOrderAndOpensCard() throws Exception {
        saveServer();
        answer("getPeriod", "[{\"PER_CODIGO\": 7}]");
        prefs().edit().putString("period_id", "7").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ((Spinner) main.findViewById(R.id.spinnerActionBar)).getAdapter() != null);
        View fab = main.findViewById(R.id.fab);
        // The checks come in this order: synced products first, then a selected waiter, and only
        // then the table dialog.
        fab.performClick();
        assertTrue(dialogText().contains("Não há produtos sincronizados."));
        sync();
        fab.performClick();
        assertTrue(dialogText().contains("Não há garçom selecionado."));

        prefs().edit().putInt("frn_code", 2).commit();
        fab.performClick();
        // The 12 typed here ends up as the stored order's table, along with waiter 2 from the
        // preferences.
        Dialog table = latestDialog();
        ((EditText) table.findViewById(R.id.inputBox)).setText("12");
        ((androidx.appcompat.app.AlertDialog) table).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), next.getComponent().getClassName());
        Order sent = next.getParcelableExtra("order");
        Order row = new orderRepository(app).select(null, "orderId = ?", new String[]{String.valueOf(sent.getOrderId())}, null, null, null, null).get(0);
        assertEquals(12, row.getTable());
        assertEquals(2, row.getWaiter());

        // Opening the order screen at once starts the card screen for the same order id.
        OrderActivity screen = Robolectric.buildActivity(OrderActivity.class, next).setup().get();
        Intent card = shadowOf(screen).getNextStartedActivity();
        assertEquals(CardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(sent.getOrderId(), ((Order) card.getParcelableExtra("order")).getOrderId());

        // tables off: no table asked, the order goes with table 0
        prefs().edit().putBoolean("dont_use_table", true).commit();
        // With tables off, the tap shows no dialog and starts the order screen directly.
        fab.performClick();
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(0, ((Order) next.getParcelableExtra("order")).getTable());
    }

    @Test
    public void sendPostsOrderJsonAnd201GivesIdVendaAndOpensReport() throws Exception {
        OrderActivity a = open();
        long pizza = item(3, "20", "PIZZA GRANDE", 105);
        // Pizza flavors: id 1 with piece 2 and id 6 with piece 3. The burger gets other item 4.
        new itemFlavorRepository(app).insert(new itemFlavor(0, (int) pizza, 1, 2, "sem cebola"));
        new itemFlavorRepository(app).insert(new itemFlavor(0, (int) pizza, 6, 3, ""));
        long burger = item(4, "30", "HAMBURGUER DA CASA", 106);
        new itemOtherOrderRepository(app).insert(burger, 4);
        // The card screen reports card 105, and sending then posts every item of the order.
        cardReturns(a, new Intent().putExtra("card", 105));
        // The local id, compared with the orderId in the posted JSON before the server's id
        // replaces it.
        long local = order.getOrderId();
        answer("addOrder", "{\"status_code\": 201, \"id_venda\": 900}");
        send(a);
        waitFor(() -> a.isFinishing());

        JSONObject posted = new JSONObject(calls("addOrder").get(0).get("order"));
        assertEquals(local, posted.getLong("orderId"));
        assertEquals(12, posted.getInt("table"));
        assertEquals(1, posted.getInt("waiter"));
        assertEquals(1, posted.getInt("confirmed")); // pizza goes to preparation (P)
        assertEquals("N", posted.getString("fractionate"));
        JSONArray items = posted.getJSONArray("items");
        assertEquals(2, items.length());
        // Each posted item is an array holding the item object, then its flavors, then its other
        // items.
        JSONArray first = items.getJSONArray(0);
        assertEquals("20", first.getJSONObject(0).getString("prodCode"));
        assertEquals(105, first.getJSONObject(0).getInt("card"));
        // no unit price of its own: the back office prices the product
        assertFalse(first.getJSONObject(0).has("vunit"));
        // a flavor goes once per piece, a festival (R) flavor once with its pieces
        assertEquals("[{\"flavorID\":1,\"piece\":1,\"notes\":\"sem cebola\"},{\"flavorID\":1,\"piece\":1,\"notes\":\"sem cebola\"},"
                + "{\"flavorID\":6,\"piece\":3,\"notes\":\"\"}]", first.getJSONArray(1).toString());
        // The pizza has no other items, while the burger's list holds its own itemId with ouiId 4.
        assertEquals(0, first.getJSONArray(2).length());
        assertEquals("[{\"itemId\":" + burger + ",\"ouiId\":4}]", items.getJSONArray(1).getJSONArray(2).toString());

        // After a 201, the server's id_venda 900 becomes the order id of both item rows and of the
        // order row, which is marked as sent.
        String[] venda = {"900"};
        assertEquals(2, new itemRepository(app).select(new String[]{"*"}, "orderId = ?", venda, null, null, null, null).size());
        ArrayList<Order> rows = new orderRepository(app).select(null, "orderId = ?", venda, null, null, null, null);
        assertEquals(1, rows.get(0).getSend());
        // The report opens with order 900, and a start of MainActivity follows it.
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(900L, (long) ((Order) report.getParcelableExtra("order")).getOrderId());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyOrderUnavailableProductsAndBlockedTable() throws Exception {
        OrderActivity a = open();
        // With no items, the screen warns and posts nothing.
        send(a);
        assertTrue(dialogText().contains("Pedido vazio!"));
        assertTrue(calls("addOrder").isEmpty());

        item(1, "10", "CERVEJA LATA", 105);
        cardReturns(a, new Intent().putExtra("card", 105));
        // A 405 reply lists unavailable product codes, and code 1 is the stored CERVEJA LATA. The
        // dialog text starts with its title and that name and ends with a line break before the OK
        // button.
        answer("addOrder", "{\"status_code\": 405, \"ids_produtos\": [{\"PRD_CODIGO\": 1}, {\"PRD_CODIGO\": 999}]}");
        send(a);
        // The cancel button comes back enabled once the request has been handled, so the test
        // waits on it.
        waitFor(() -> a.findViewById(R.id.buttonCancelOrder).isEnabled());
        settle();
        String text = dialogText();
        assertTrue(text, text.startsWith("Produtos indisponíveis | CERVEJA LATA") && text.endsWith("\n | OK | "));
        assertTrue(a.findViewById(R.id.button).isEnabled());

        // A 408 reply's message is shown as sent. The send button stays disabled and the screen
        // stays open, after two posts in all.
        answer("addOrder", "{\"status_code\": 408, \"message\": \"Mesa 12 bloqueada pelo caixa\"}");
        send(a);
        waitFor(() -> a.findViewById(R.id.buttonCancelOrder).isEnabled());
        settle();
        assertTrue(dialogText().contains("Mesa 12 bloqueada pelo caixa"));
        assertFalse(a.findViewById(R.id.button).isEnabled());
        assertEquals(2, calls("addOrder").size());
        assertFalse(a.isFinishing());
    }

    @Test
    public void listedCardReopensForEditBackToCardRestoresItemsCancelDeletes() throws Exception {
        OrderActivity a = open();
        item(2, "11", "AGUA MINERAL", 105);
        cardReturns(a, new Intent().putExtra("card", 105));
        ListView list = a.findViewById(R.id.cardList);
        assertEquals("Comanda 105", list.getAdapter().getItem(0));
        // Tapping a listed card reopens the card screen in edit mode for that card.
        shadowOf(list).performItemClick(0);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(CardActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("edit_card", false));
        assertEquals(105, edit.getIntExtra("card", 0));

        // a new card left with an unsent item: back-to-card brings it back
        ArrayList<itemOrder> memory = new ArrayList<>();
        // An item kept in memory by a new card comes back through itemsMemory with qtdItems 1,
        // which makes the back-to-card button visible.
        memory.add(new itemOrder(0, order.getOrderId(), "10", 1, 0, "", "CERVEJA LATA", 1, null, "", null, null));
        a.findViewById(R.id.button).performClick();
        cardReturns(a, new Intent().putExtra("qtdItems", 1).putParcelableArrayListExtra("itemsMemory", memory));
        View backCard = a.findViewById(R.id.btbackcard);
        assertEquals(View.VISIBLE, backCard.getVisibility());
        // Back-to-card passes previous_card and the kept items on to the next card screen.
        backCard.performClick();
        Intent again = shadowOf(a).getNextStartedActivity();
        assertTrue(again.getBooleanExtra("previous_card", false));
        ArrayList<itemOrder> restored = again.getParcelableArrayListExtra("itemsMemory");
        assertEquals("10", restored.get(0).getProdCode());

        // Cancelling asks for confirmation. Confirming deletes the order and its items, starts
        // MainActivity and finishes the screen.
        a.findViewById(R.id.buttonCancelOrder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogText().contains("Tem certeza que deseja cancelar o pedido?"));
        ((android.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] id = {String.valueOf(order.getOrderId())};
        assertTrue(new orderRepository(app).select(null, "orderId = ?", id, null, null, null, null).isEmpty());
        assertTrue(new itemRepository(app).select(new String[]{"*"}, "orderId = ?", id, null, null, null, null).isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void rotationKeepsCardsAndOpensNoCard() throws Exception {
        OrderActivity a = open();
        item(2, "11", "AGUA MINERAL", 105);
        cardReturns(a, new Intent().putExtra("card", 105));
        // After recreate, the card list is rebuilt and no new card screen is started.
        OrderActivity turned = screen.recreate().get();
        assertEquals("Comanda 105", ((ListView) turned.findViewById(R.id.cardList)).getAdapter().getItem(0));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void failedSendGivesTheControlsBack() throws Exception {
        OrderActivity a = open();
        item(1, "10", "CERVEJA LATA", 105);
        cardReturns(a, new Intent().putExtra("card", 105));
        // A 500 reply leaves the order unsent, re-enables cancel and send, and keeps the listed
        // cards editable.
        answer("addOrder", 500, "");
        send(a);
        waitFor(() -> a.findViewById(R.id.buttonCancelOrder).isEnabled());
        assertTrue(a.findViewById(R.id.button).isEnabled());
        shadowOf((ListView) a.findViewById(R.id.cardList)).performItemClick(0);
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("edit_card", false));
    }
}
