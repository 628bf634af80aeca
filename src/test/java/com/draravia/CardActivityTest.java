/*
 * Drives CardActivity, the screen where products are typed by code and added to a card for an
 * order, through its views and dialogs. Each test checks what the screen saves in SQLite, returns
 * in its result intent or posts to the server. Before every test, catalogueSynced loads the
 * catalogue; cardIntent then stores an order row and wraps it in the intent that opens the screen.
 * The add, row and rows helpers type codes and read the product table. Server replies are set with
 * answer before the action that calls the server, and waitFor and idle let background and posted
 * work finish before anything is asserted.
 */
package com.draravia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;

import Util.SincronizaDados;
import dao.itemRepository;
import dao.orderRepository;
import dao.prodDayWeekRepository;
import dao.productRepository;
import model.Order;
import model.itemFlavor;
import model.itemOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CardActivityTest extends AppTestBase {

    /** The catalogue in SQLite, loaded in MainActivity.AsyncTaskSalvaDados' order. */
    static void sync(AppTestBase t) throws Exception {
        // The catalogue is parsed once, and each insert reads its own part of that object. The
        // later inserts take a single array, and insertParameters also takes the ddd string.
        JSONObject c = new JSONObject(t.catalogue());
        SincronizaDados s = new SincronizaDados(t.app);
        s.insertProducts(c);
        s.insertFlavors(c);
        s.insertTimeProducts(c);
        s.insertProdFlavor(c);
        s.insertProductOthers(c.getJSONArray("outros"));
        s.insertWaiters(c.getJSONArray("garcons"));
        s.insertclientCard(c.getJSONArray("clienteComanda"));
        s.insertParameters(c.getJSONArray("parametros"), c.getString("ddd"));
        s.insertLocalProducao(c.getJSONArray("local_producao"));
    }

    /** The order row and intent as MainActivity.createOrder and OrderActivity.startCardActivity make them. */
    static Intent cardIntent(AppTestBase t, int table) {
        // The order is filled the way the app fills it: a fixed date, an empty note and waiter 1.
        Order order = new Order();
        order.setTable(table);
        order.setDate("2026-12-17 21:00:00");
        order.setObs("");
        order.setWaiter(1);
        // insert returns the new row's id, which is set back on the order before it goes into the
        // intent, so CardActivity receives an order that matches a stored row.
        order.setOrderId(new orderRepository(t.app).insert(order));
        return new Intent(t.app, CardActivity.class).putExtra("order", order);
    }

    /**
     * Runs before each test, so every test starts with a server saved and the full catalogue in
     * the database.
     */
    @Before
    public void catalogueSynced() throws Exception {
        saveServer();
        sync(this);
    }

    private CardActivity open(int table) {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and usable at once.
        return Robolectric.buildActivity(CardActivity.class, cardIntent(this, table)).setup().get();
    }

    static void idle() {
        // Runs every task queued on the main looper, so work a click posts is done before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void add(Activity a, String code) {
        ((EditText) a.findViewById(R.id.prodCod)).setText(code);
        // Clicking the add button takes the code typed in prodCod together with the quantity and
        // note fields as they stand.
        a.findViewById(R.id.buttonAddProduct).performClick();
        idle();
    }

    private static View row(Activity a, int i) {
        // The table's first two children are not product rows, so product i is child i + 2; rows
        // subtracts the same two, so a table with 5 children holds 3 products.
        return ((TableLayout) a.findViewById(R.id.tableProd)).getChildAt(i + 2);
    }

    private static int rows(Activity a) {
        return ((TableLayout) a.findViewById(R.id.tableProd)).getChildCount() - 2;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String dialogText() {
        // Reads the text of the most recent dialog's whole view tree, so a test can search a
        // message with contains.
        return texts(latestDialog().getWindow().getDecorView());
    }

    /** Closes the card typing the card number into the app's dialog. */
    static void close(CardActivity a, String card) {
        // The add-card button opens an AlertDialog with the inputBox field; the positive button
        // then submits the typed card number.
        a.findViewById(R.id.buttonAddCard).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.inputBox)).setText(card);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private ArrayList<itemOrder> stored() {
        // Reads every stored item ordered by itemId, so index 0 is the first item saved.
        return new itemRepository(app).select(new String[]{"*"}, null, null, null, null, "itemId", null);
    }

    @Test
    public void fillCardAndCloseItUnderCheckedCard() throws Exception {
        answer("checkin", "{\"error\": false}");
        CardActivity a = open(3);
        EditText code = a.findViewById(R.id.prodCod);
        code.setText("10");
        // The product name appears as soon as the code is typed, before any button is clicked.
        assertEquals("CERVEJA LATA", text(a, R.id.labelProdName));
        a.increaseQuantity(null);
        a.increaseQuantity(null);
        a.decreaseQuantity(null);
        // The quantity starts at 1.0, so +1 +1 −1 gives 2.0.
        assertEquals("2.0", text(a, R.id.prodQtd));
        ((EditText) a.findViewById(R.id.prodNote)).setText("gelada");
        a.findViewById(R.id.buttonAddProduct).performClick();
        code.setText("10");
        // Enter in the code field adds the product just as the button does, here with quantity 1.
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        add(a, "11");
        add(a, "90");
        assertEquals(3, rows(a));
        // The second "10" is merged into the first row: 2.0 + 1.0 = 3.0.
        assertEquals("3.0 un", ((TextView) row(a, 0).findViewById(R.id.attrib_qtdProd)).getText().toString());
        row(a, 1).performClick();
        // Clicking a row loads its code back into the code field.
        assertEquals("11", code.getText().toString());
        a.clearInput(null);
        row(a, 1).performLongClick();
        // After the long press on the second row, only the merged beer row remains, and it is the
        // single item later stored.
        assertEquals(1, rows(a));

        close(a, "105");
        // The card is saved only after the canned checkin reply says there is no error; the screen
        // then finishes.
        waitFor(a::isFinishing);
        JSONObject sent = new JSONObject(calls("checkin").get(0).get("data"));
        assertEquals("105", sent.getString("card"));
        ArrayList<itemOrder> items = stored();
        assertEquals(1, items.size());
        assertEquals(105, items.get(0).getCard());
        assertEquals(3.0, items.get(0).getQuantity(), 0);
        assertEquals("gelada", items.get(0).getNotes());
        assertEquals(105, shadowOf(a).getResultIntent().getIntExtra("card", 0));
    }

    @Test
    public void cardMistakesAreMarkedAndUnknownCardIsRefused() throws Exception {
        // The checkin reply reports an error, so closing the card must fail.
        answer("checkin", "{\"error\": true, \"code\": 400, \"message\": \"x\"}");
        CardActivity a = open(3);
        EditText code = a.findViewById(R.id.prodCod);
        // An empty code is refused with a field error, and an unknown code is refused too; neither
        // adds a row.
        add(a, "");
        assertEquals("Obrigatório", code.getError().toString());
        add(a, "999");
        assertEquals("Produto não encontrado", code.getError().toString());
        assertEquals(0, rows(a));
        add(a, "10");
        close(a, "107");
        // The refused check-in leaves nothing stored, and the screen stays open.
        waitFor(() -> dialogText().contains("Comanda sem check-in!"));
        assertTrue(stored().isEmpty());
        assertFalse(a.isFinishing());
    }

    @Test
    public void searchReturnsTheCodeAndShowsPrices() throws Exception {
        CardActivity a = open(3);
        // show_price is set after the card screen opens but before the search opens, and the price
        // column shows up in the search list.
        prefs().edit().putString("show_price", "Sim").commit();
        a.startSearchActivity(null);
        Intent search = shadowOf(a).getNextStartedActivityForResult().intent;
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        ((EditText) s.findViewById(R.id.nameProdSearch)).setText("pizza");
        s.searchProduct(null);
        ListView list = s.findViewById(R.id.listProdSearch);
        assertEquals(2, list.getAdapter().getCount());
        // The expected price uses String.format, so it follows the same default locale as the
        // app's own formatting.
        assertEquals("RODIZIO DE PIZZA | R$" + String.format("%.2f", 59.9) + " | ", texts(list.getAdapter().getView(1, null, list)));
        shadowOf(list).performItemClick(1);
        // The search result is handed back to the card screen by hand, the way the framework would
        // return it.
        shadowOf(a).receiveResult(search, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        assertEquals("40", ((EditText) a.findViewById(R.id.prodCod)).getText().toString());
        assertEquals("RODIZIO DE PIZZA", text(a, R.id.labelProdName));
    }

    /** Types a card into the split dialog and waits for the server's answer. */
    private void fracCard(AlertDialog d, String card) throws Exception {
        EditText edit = d.findViewById(R.id.number_cards_frac);
        edit.setText(card);
        d.findViewById(R.id.bt_add_card_frac).performClick();
        // The dialog current right after the click is kept; the wait ends when a newer dialog
        // appears, such as an error, or when the field is emptied, which happens when the card is
        // accepted.
        Dialog wait = latestDialog();
        waitFor(() -> latestDialog() != wait || edit.getText().length() == 0);
    }

    private static String fracRows(AlertDialog d) {
        ListView l = d.findViewById(R.id.list_cards_frac);
        StringBuilder out = new StringBuilder();
        // Joins the texts of every split row, in list order.
        for (int i = 0; i < l.getAdapter().getCount(); i++) out.append(texts(l.getAdapter().getView(i, null, l)));
        return out.toString();
    }

    @Test
    public void splitItemOverCardsSendsTheOrder() throws Exception {
        answer("checkin", "{\"error\": false}");
        answer("addOrder", "{\"status_code\": 201, \"id_venda\": 77}");
        // OrderActivity is opened with a stored order and starts CardActivity for a result as soon
        // as it is set up.
        Intent main = new Intent(app, OrderActivity.class).putExtra("order", (Order) cardIntent(this, 3).getParcelableExtra("order"));
        OrderActivity o = Robolectric.buildActivity(OrderActivity.class, main).setup().get();
        Intent toCard = shadowOf(o).getNextStartedActivityForResult().intent;
        CardActivity a = Robolectric.buildActivity(CardActivity.class, toCard).setup().get();
        ((EditText) a.findViewById(R.id.prodQtd)).setText("3");
        add(a, "50");
        AlertDialog d = (AlertDialog) latestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming with no card listed shows a warning, and the dialog stays usable.
        assertTrue(dialogText().contains("Informe ao menos uma comanda!"));
        fracCard(d, "105");
        fracCard(d, "106");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(a.isFinishing());
        // The card screen's result is handed to OrderActivity, which then posts the order as
        // addOrder.
        shadowOf(o).receiveResult(toCard, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        waitFor(() -> calls("addOrder").size() == 1);
        JSONArray items = new JSONObject(calls("addOrder").get(0).get("order")).getJSONArray("items");
        assertEquals(2, items.length());
        for (int i = 0; i < 2; i++) {
            JSONObject item = items.getJSONArray(i).getJSONObject(0);
            assertEquals(105 + i, item.getInt("card"));
            // The 3 units are split evenly, 1.5 for each of the two cards.
            assertEquals(1.5, item.getDouble("quantity"), 0);
            assertEquals("PORCAO DE FRITAS", item.getString("prodName"));
        }
    }

    @Test
    public void splitRules() throws Exception {
        answer("checkin", "{\"error\": false}");
        CardActivity a = open(3);
        ((EditText) a.findViewById(R.id.prodQtd)).setText("10");
        add(a, "50");
        AlertDialog d = (AlertDialog) latestDialog();
        fracCard(d, "105");
        fracCard(d, "106");
        // Three entries for 10 units: each share is 3.33, and the three shares make 9.99, so the
        // leftover 0.01 lands on the last card, giving card 106 3.33 + 3.33 + 0.01 = 6.67.
        fracCard(d, "106");
        // the same card twice takes a double share; the cut-off cent goes to the last card
        assertEquals("Comanda 105 | Qtd: " + String.format("%.2f", 3.33) + " | Comanda 106 | Qtd: "
                + String.format("%.2f", 6.67) + " | ", fracRows(d));
        // The reply changes while the dialog is open, so the next card is refused with the
        // server's message.
        answer("checkin", "{\"error\": true, \"code\": 412, \"message\": \"Comanda bloqueada\"}");
        fracCard(d, "107");
        assertTrue(dialogText().contains("Comanda bloqueada"));
        // The refused card is not added to the list.
        assertEquals(2, ((ListView) d.findViewById(R.id.list_cards_frac)).getAdapter().getCount());
        // Cancelling the split adds nothing to the table.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(0, rows(a));
        // once the order holds an item, the product is only offered unsplit
        add(a, "10");
        add(a, "50");
        AlertDialog warn = (AlertDialog) latestDialog();
        // Confirming the warning adds the product as one unsplit row; idle runs the posted
        // addition before the rows are counted.
        warn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, rows(a));
    }

    @Test
    public void splitItemWaitingForProductionPlaceIsSaved() throws Exception {
        answer("checkin", "{\"error\": false}");
        // Adds another product row with code 50; with it, confirming the split asks for a
        // production place.
        new productRepository(app).insert(6, "PORCAO DE FRITAS", 32.0, "50", "N", "N", 0, 0, "S", "N", null, "S");
        CardActivity a = open(3);
        ((EditText) a.findViewById(R.id.prodQtd)).setText("2");
        add(a, "50");
        AlertDialog d = (AlertDialog) latestDialog();
        fracCard(d, "105");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog place = latestDialog();
        ((Spinner) place.findViewById(R.id.spinner_dialog_ambiente)).setSelection(2);
        place.findViewById(R.id.btSave_dialog_ambiente).performClick();
        // Saving the place finishes the screen and stores a single item, with the whole quantity
        // on card 105.
        assertTrue(a.isFinishing());
        ArrayList<itemOrder> items = stored();
        assertEquals(1, items.size());
        assertEquals(105, items.get(0).getCard());
        assertEquals(2.0, items.get(0).getQuantity(), 0);
        assertEquals(Integer.valueOf(2), items.get(0).getLocal_imp());
    }

    @Test
    public void flavorScreenAnswersAfterRotation() throws Exception {
        ActivityController<CardActivity> c = Robolectric.buildActivity(CardActivity.class, cardIntent(this, 3)).setup();
        add(c.get(), "20");
        // Product 20 opens the flavor screen for a result; its request code is kept so the answer
        // can be sent to the recreated activity.
        int request = shadowOf(c.get()).getNextStartedActivityForResult().requestCode;
        CardActivity a = c.recreate().get();
        // An empty flavor list is still enough to add the pizza row to the new activity instance.
        a.onActivityResult(request, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("flavors", new ArrayList<itemFlavor>()));
        assertEquals(1, rows(a));
        assertEquals("PIZZA GRANDE", ((TextView) row(a, 0).findViewById(R.id.attrib_nameProd)).getText().toString());
    }

    @Test
    public void previousItemsAreShownOnceAfterRotation() throws Exception {
        Intent intent = cardIntent(this, 3);
        ArrayList<itemOrder> memory = new ArrayList<>();
        memory.add(new itemOrder(0, ((Order) intent.getParcelableExtra("order")).getOrderId(), "10", 2.0, 0, "", "CERVEJA LATA", 1, null, "", null, null));
        // previous_card and itemsMemory make the screen show items already taken, as when it is
        // reopened for the same order.
        intent.putExtra("previous_card", true).putParcelableArrayListExtra("itemsMemory", memory);
        // After recreate, the remembered item appears once, not twice.
        CardActivity a = Robolectric.buildActivity(CardActivity.class, intent).setup().recreate().get();
        assertEquals(1, rows(a));
        row(a, 0).performLongClick();
        assertEquals(0, rows(a));
        a.onBackPressed();
        // Back after removing the only row returns qtdItems 0.
        assertEquals(0, shadowOf(a).getResultIntent().getIntExtra("qtdItems", -1));
    }

    @Test
    public void productionPlaceComesFromSettingOrDialog() throws Exception {
        CardActivity a = open(3);
        // Product 70 asks for a production place through a dialog, and position 2 is chosen.
        add(a, "70");
        Dialog d = latestDialog();
        ((Spinner) d.findViewById(R.id.spinner_dialog_ambiente)).setSelection(2);
        d.findViewById(R.id.btSave_dialog_ambiente).performClick();
        // Product 10 asks no place, and its item keeps local_imp null.
        add(a, "10");
        // With ambiente_pedido set, product 70 takes place 3 without the test answering a dialog.
        prefs().edit().putInt("ambiente_pedido", 3).commit();
        add(a, "70");
        a.onBackPressed();
        // Back returns the items in itemsMemory, in the order they were added.
        ArrayList<itemOrder> items = shadowOf(a).getResultIntent().getParcelableArrayListExtra("itemsMemory");
        assertEquals(3, items.size());
        assertEquals(Integer.valueOf(2), items.get(0).getLocal_imp());
        assertNull(items.get(1).getLocal_imp());
        assertEquals(Integer.valueOf(3), items.get(2).getLocal_imp());
    }

    /**
     * Index 0 is Monday, matching getDayOfWeek().getValue() − 1; for example, Sunday (7) maps to
     * 6, "dom".
     */
    private static final String[] DAYS = {"seg", "ter", "qua", "qui", "sex", "sab", "dom"};

    @Test
    public void productBlockedAtThisHourIsRefused() throws Exception {
        CardActivity a = open(3);
        // Product 80 is refused at the time the test runs, and no row is added.
        add(a, "80");
        assertEquals(0, rows(a));
        assertTrue(dialogText().contains("Produto indisponível neste horário!"));
    }

    @Test
    public void hoursRuleEdges() throws Exception {
        CardActivity a = open(3);
        // Today's index in DAYS; (today + 1) % 7 wraps Sunday around to Monday.
        int today = LocalDate.now().getDayOfWeek().getValue() - 1;
        prodDayWeekRepository hours = new prodDayWeekRepository(app);
        // another weekday, a window ending where it starts, a window that runs backwards: all allowed
        String[][] allowed = {{DAYS[(today + 1) % 7], "00:00:00", "23:59:59"}, {DAYS[today], "00:00:00", "00:00:00"},
                {DAYS[today], "23:59:59", "00:00:00"}};
        for (String[] h : allowed) {
            // Clears product 1's hours, so each loop tests one window alone.
            hours.delete("productId = 1", null);
            hours.insert(1, h[1], h[2], h[0].toUpperCase(), 1);
            add(a, "10");
        }
        // All three windows let the product through: a window on another day, one from 00:00:00 to
        // 00:00:00, and one from 23:59:59 to 00:00:00.
        assertEquals(3, rows(a));
        // A full-day window for today is added next to the last one, and from then on the product
        // is refused.
        hours.insert(1, "00:00:00", "23:59:59", DAYS[today], 2);
        ((EditText) a.findViewById(R.id.prodCod)).setText("10");
        a.findViewById(R.id.prodCod).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(3, rows(a));
        // The third row keeps quantity 1.0, so the refused Enter changed nothing.
        assertEquals("1.0 un", ((TextView) row(a, 2).findViewById(R.id.attrib_qtdProd)).getText().toString());
        assertTrue(dialogText().contains("Produto indisponível neste horário!"));
    }

    @Test
    public void tableConsumptionAddsServerAndCard() throws Exception {
        // With dont_use_card on and dont_use_table off, the screen asks the server for what the
        // table has already consumed.
        prefs().edit().putBoolean("dont_use_card", true).putBoolean("dont_use_table", false).commit();
        answer("getConsumacao", "{\"itens\": [{\"ID_ITEM\": 1, \"PRODUTO\": \"CHOPP\", \"QTD\": 2, \"PRECO\": 8.0, \"MESA\": 7, \"DTHR_INC\": \"20:00\"}],"
                + " \"adicionais\": [{\"ID_ITEM\": 1, \"SBRDESC\": \"LIMAO\", \"PRECOSABOR\": 1.0}], \"outros\": []}");
        CardActivity a = open(7);
        waitFor(() -> a.findViewById(R.id.layout_consumacao).getVisibility() == View.VISIBLE);
        // The consumption is asked for with the table number, 7, in the card field.
        assertEquals("7", calls("getConsumacao").get(0).get("card"));
        // 2 × 8.00 for the chopp plus the 1.00 addition times its item's quantity 2 gives 16 + 2 =
        // 18.00.
        assertEquals("R$" + String.format("%.2f", 18.0), text(a, R.id.vlr_tot_cons));
        add(a, "11");
        // Adding product 11 at 5.00 raises the total to 23.00.
        assertEquals("R$" + String.format("%.2f", 23.0), text(a, R.id.vlr_tot_cons));
        a.dialogConsumo(null);
        String shown = dialogText();
        assertTrue(shown, shown.contains("AGUA MINERAL | 1.0 un | R$" + String.format("%.2f", 5.0)));
        assertTrue(shown, shown.contains("CHOPP | 2.0 un | R$" + String.format("%.2f", 16.0)));
        assertTrue(shown, shown.contains("LIMAO | 2.0 un | R$" + String.format("%.2f", 2.0)));
    }
}
