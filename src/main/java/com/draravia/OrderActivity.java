/*
 * Drives one order from card selection to submission. It opens CardActivity for results, records
 * the returned cards in an on-screen list, and keeps the order row and its item rows in the local
 * repositories in step with what the user chose. When the order is sent, it rebuilds the order as
 * JSON from the stored items, posts it through the shared Volley queue, and branches on the
 * reply's status code. A 201 re-keys the local rows with the server's sale id and opens the
 * report; other replies bring back the locked controls and show the problem. Three preference
 * flags change titles, card labels and whether a single card sends at once; each is read afresh
 * whenever it is checked.
 */
package com.draravia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import dao.itemFlavorRepository;
import dao.itemRepository;
import dao.orderRepository;
import dao.productRepository;

import helper.NotificationApp;
import helper.itemListCardFrac;

import java.util.ArrayList;

import model.Order;
import model.itemFlavor;
import model.itemOrder;
import model.itemOtherOrder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.RequestVolley;
import server.SingletonVolley;
import server.VolleyCallback;

/**
 * Screen state lives in the fields below: order and listCard are saved and restored across
 * recreation, but itemsCard is not.
 */
public class OrderActivity extends AppCompatActivity {

    /**
     * Labels shown in the card list, each built from a string format and a card number. The click
     * handler reads the number back as the second space-separated word, and emptyOrder treats an
     * empty list as an empty order.
     */
    private ArrayList<String> listCard;
    /**
     * The order being built, first taken from the launching intent's "order" extra. Its id keys
     * every repository query here, and pedidoInserido replaces it with the server's sale id.
     */
    private Order order;
    /**
     * Items CardActivity returned with a positive "qtdItems", kept so backToCard can reopen that
     * card with them. They are cleared when a result without "qtdItems" arrives.
     */
    private ArrayList<itemOrder> itemsCard;
    /**
     * Request code shared by every CardActivity launch, so onActivityResult handles new, edited
     * and resumed cards in one place.
     */
    private int CARD_ACTIVITY_REQUEST = 111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        itemsCard = new ArrayList<>();
        // The launching intent must carry an "order" parcelable; an intent without extras makes
        // getExtras() return null and this line throws.
        order = getIntent().getExtras().getParcelable("order");
        setTableNumber(String.valueOf(order.getTable()));

        listCard = new ArrayList<>();

        setListenerList();

        // Only a first opening starts CardActivity: on a recreation the saved cards are put back
        // later in onRestoreInstanceState, so listCard is still empty here.
        if (savedInstanceState == null && listCard.isEmpty())
            findViewById(R.id.button).performClick();

        // With "dont_use_card" set, the add-card button is hidden from the start; onActivityResult
        // also hides it once a card arrives in that mode.
        if (recoverDontUseCard())
            hideButtonAddCard();
    }

    private void setTableNumber(String tableNumber) {
        ActionBar actionBar = getSupportActionBar();
        // The title names the table only when both "dont_use_card" and "dont_use_table" are off;
        // otherwise it falls back to the app name.
        if (!recoverDontUseCard() && !recoverDontUseTable())
            actionBar.setTitle(String.format(getString(R.string.table), tableNumber));
        else
            actionBar.setTitle(getString(R.string.app_name));
        actionBar.show();
    }

    /**
     * Each recover* flag reads one boolean from the private "draraViaPreferences" file and
     * defaults to false when unset. Because the value is read on every call, a changed preference
     * takes effect at the next check.
     */
    private boolean recoverDontUseCard() {
        SharedPreferences sharedPreferences = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("dont_use_card", false);
    }

    private boolean recoverDontUseTable() {
        SharedPreferences sharedPreferences = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("dont_use_table", false);
    }

    /**
     * When "unique_card" is set, one accepted card triggers requestOrderServer at once instead of
     * waiting for the send button.
     */
    private boolean recoverUseUniqCard() {
        SharedPreferences sharedPreferences = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("unique_card", false);
    }

    /**
     * Passes the current order so CardActivity starts from its state; the result returns to
     * onActivityResult under CARD_ACTIVITY_REQUEST.
     */
    public void startCardActivity(View v) {
        Intent intent = new Intent(this, CardActivity.class);
        intent.putExtra("order", order);
        startActivityForResult(intent, CARD_ACTIVITY_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, and any result other than RESULT_OK, are ignored, so a cancelled
        // CardActivity leaves the list unchanged.
        if (requestCode == CARD_ACTIVITY_REQUEST) {
            if (resultCode == RESULT_OK) {
                // Notes are copied into memory only; requestOrderServer later writes them to the
                // database through updateNotesOrder.
                String notes = data.getStringExtra("notes_order");
                order.setObs(notes);
                // A present count is handled here and nothing else is read from the result. When
                // the extra is missing, the -1 default sends control to the else branch, which
                // reads either one "card" or the "frac" cards.
                int qtd = data.getIntExtra("qtdItems", -1);
                if (qtd > -1) {
                    // A zero count deletes the whole order only if emptyOrder also holds, meaning
                    // no card is listed or no item row is stored. A zero count with a listed card
                    // and stored items does nothing.
                    if (qtd == 0 && emptyOrder())
                        deleteOrderBD();
                    else if (qtd > 0) {
                        // A positive count keeps the returned items and shows the back-to-card
                        // button, so backToCard can hand them back.
                        itemsCard = data.getParcelableArrayListExtra("itemsMemory");
                        findViewById(R.id.btbackcard).setVisibility(View.VISIBLE);
                    }

                } else {
                    // Held items are dropped and the back button hidden, so backToCard can no
                    // longer reopen them.
                    itemsCard.clear();
                    findViewById(R.id.btbackcard).setVisibility(View.GONE);
                    // "frac" is stored on the order as "S" or "N", in memory and in the database,
                    // before either path continues.
                    boolean frac = data.getBooleanExtra("frac", false);
                    if (frac) {
                        updateFractionateOrder("S");
                        sendOrderFrac(data.<itemListCardFrac>getParcelableArrayListExtra("cards"));
                    } else {
                        updateFractionateOrder("N");
                        // A missing or zero "card" extra adds no label and sends nothing.
                        int card_number = data.getIntExtra("card", 0);
                        if (card_number != 0) {
                            String format;
                            // With "dont_use_card", the number becomes the order's table, the
                            // add-card button is hidden and the label uses the table format.
                            // Otherwise the card format is used.
                            if (recoverDontUseCard()) {
                                updateTableNumber(card_number);
                                hideButtonAddCard();
                                format = getString(R.string.table);
                            } else
                                format = getString(R.string.card_number_list);
                            // The same label is never added twice, so returning from an already
                            // listed card keeps one row; the adapter is rebuilt on each add.
                            if (!listCard.contains(String.format(format, String.valueOf(card_number)))) {
                                ListView listView = findViewById(R.id.cardList);

                                listCard.add(String.format(format, String.valueOf(card_number)));
                                listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listCard));
                            }

                            // This runs even when the label was already listed, so with
                            // "unique_card" an edited card also resends the order.
                            if(recoverUseUniqCard())
                                requestOrderServer();
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes only the database column, since the in-memory notes are set in onActivityResult. Each
     * update helper passes parallel field and value lists and matches the row by orderId.
     */
    private void updateNotesOrder(String notes) {
        ArrayList<String> fields = new ArrayList<>();
        fields.add("obs");

        ArrayList<String> values = new ArrayList<>();
        values.add(notes);

        String[] whereArgs = {String.valueOf(order.getOrderId())};
        new orderRepository(this).updateOrder(fields, values, "orderId = ?", whereArgs);
    }

    /**
     * Sets the value on the in-memory order and in the stored row, so both agree.
     */
    private void updateFractionateOrder(String fractionate) {
        order.setFractionate(fractionate);
        ArrayList<String> fields = new ArrayList<>();
        fields.add("fractionate");

        ArrayList<String> values = new ArrayList<>();
        values.add(fractionate);

        String[] whereArgs = {String.valueOf(order.getOrderId())};
        new orderRepository(this).updateOrder(fields, values, "orderId = ?", whereArgs);
    }


    /**
     * Hides the add-card button, adds a label for every returned card, then sends the order at
     * once.
     */
    private void sendOrderFrac(ArrayList<itemListCardFrac> cards) {
        hideButtonAddCard();

        ListView listView = findViewById(R.id.cardList);
        // The format is chosen per card by rereading the flag, and the adapter is reset after each
        // add, so the last adapter shows every card.
        for (itemListCardFrac card : cards) {
            String format;
            if (recoverDontUseCard())
                format = getString(R.string.table);
            else
                format = getString(R.string.card_number_list);

            listCard.add(String.format(format, String.valueOf(card.getCard())));
            listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listCard));
        }

        // Sending comes after the labels are added, because emptyOrder lets the request through
        // only when listCard is non-empty.
        requestOrderServer();
    }

    /**
     * Keeps the in-memory order and the stored row on the same table number, so later reads of
     * either agree.
     */
    private void updateTableNumber(int table) {
        order.setTable(table);
        ArrayList<String> fields = new ArrayList<>();
        fields.add("tableNumber");

        ArrayList<String> values = new ArrayList<>();
        values.add(String.valueOf(table));

        String[] whereArgs = {String.valueOf(order.getOrderId())};
        new orderRepository(this).updateOrder(fields, values, "orderId = ?", whereArgs);
    }

    public void setListenerList() {
        ListView listView = findViewById(R.id.cardList);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Takes the second space-separated word of the label, so a label "X 12" gives
                // "12". Integer.valueOf in startEditCard throws if that word is not numeric.
                String cardNumber = listCard.get(position).split(" ")[1];
                startEditCard(cardNumber);
            }
        });
    }

    /**
     * Sends "edit_card" with the card number so CardActivity reopens that card; its result comes
     * back under the same request code.
     */
    private void startEditCard(String cardNumber) {
        Intent intent = new Intent(this, CardActivity.class);
        intent.putExtra("order", order);
        intent.putExtra("edit_card", true);
        intent.putExtra("card", Integer.valueOf(cardNumber));
        startActivityForResult(intent, CARD_ACTIVITY_REQUEST);
    }

    public void cancelOrder(View v) {
        createDialogCancel();
    }

    /**
     * Shared by the cancel button and the back key. "Sim" deletes the order and returns to
     * MainActivity, while "Não" only closes the dialog.
     */
    private void createDialogCancel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_message, null);
        builder.setView(view);

        TextView title = view.findViewById(R.id.title_dialog);
        title.setText(R.string.attention);
        TextView message = view.findViewById(R.id.message_dialog);
        message.setText("Tem certeza que deseja cancelar o pedido?");

        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                deleteOrderBD();
            }
        }).setNegativeButton("Não", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    /**
     * GONE also frees the button's layout space, not just its visibility.
     */
    private void hideButtonAddCard() {
        findViewById(R.id.button).setVisibility(View.GONE);
    }

    /**
     * Removes the order's item rows, then the order row, both by the same local id, and returns to
     * MainActivity. Nothing is sent to the server.
     */
    private void deleteOrderBD() {
        itemRepository itemRepository = new itemRepository(this);
        String[] whereArgs = {String.valueOf(order.getOrderId())};
        itemRepository.delete("orderId = ?", whereArgs);
        orderRepository orderRepository = new orderRepository(this);
        orderRepository.delete("orderId = ?", whereArgs);

        startMainActivity();
    }

    /**
     * finish() removes this screen, so pressing back in MainActivity does not return to a deleted
     * or sent order.
     */
    private void startMainActivity() {
        Intent intent = new Intent(OrderActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }


    public void sendServer(View v) {
        requestOrderServer();
    }

    /**
     * Does nothing unless items were held from a positive "qtdItems" result. In that case it
     * reopens CardActivity with those items and the "previous_card" flag.
     */
    public void backToCard(View v) {
        if (itemsCard != null && !itemsCard.isEmpty()) {
            Intent intent = new Intent(this, CardActivity.class);
            intent.putExtra("order", order);
            intent.putExtra("previous_card", true);
            intent.putParcelableArrayListExtra("itemsMemory", itemsCard);
            startActivityForResult(intent, CARD_ACTIVITY_REQUEST);
        }
    }

    private void requestOrderServer() {
        // Connectivity is read and notes saved before the check, so the notes persist even when
        // sending is refused.
        boolean internetAvailable = checkInternetConnection();
        updateNotesOrder(order.getObs());
        if (!emptyOrder() && internetAvailable) {
            // Cancel, add-card and list editing are locked while the request runs. Every answer
            // but a 201, which finishes the screen, turns them back on; a 408 keeps add-card off.
            findViewById(R.id.buttonCancelOrder).setEnabled(false);
            findViewById(R.id.button).setEnabled(false);
            ((ListView) findViewById(R.id.cardList)).setOnItemClickListener(null);

            itemOrder itemOrder;
            itemRepository itemRepository = new itemRepository(this);

            String[] whereArgs = {String.valueOf(order.getOrderId())};


            // Items are read from the database rather than from itemsCard, so only stored rows are
            // sent.
            ArrayList<itemOrder> items = itemRepository.select(new String[]{"*"}, "orderId = ?", whereArgs, null, null, null, null);

            // This must run before order.toJson(), so the confirmed value is set on the order
            // before it becomes JSON.
            productsConfirmation();

            JSONObject orderJSON = order.toJson();
            JSONArray itemsJSON = new JSONArray();
            // Each stored item becomes one entry of "items", in the three-part shape built by
            // buildJSONItem.
            for (int i = 0; i < items.size(); i++) {
                itemOrder = items.get(i);
                itemsJSON.put(buildJSONItem(itemOrder, itemOrder.getFlavors(), itemOrder.getOthers()));
            }

            try {
                orderJSON.put("items", itemsJSON);
                Log.w("ORDER", String.valueOf(orderJSON));
                sendRequest(orderJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // Reached when the order is empty or there is no connection; emptyOrder is queried
            // again to choose the message.
            messageOrderNotSend(emptyOrder(), internetAvailable);
        }
    }

    private ArrayList<itemFlavor> getFlavors(String idItem) {
        itemFlavorRepository flavorRepository = new itemFlavorRepository(this);

        return flavorRepository.select("itemId = ?", new String[]{idItem}, null, null, null, null);
    }

    /**
     * Builds a positional three-element array of the item object, the flavors array and the others
     * array. Null lists give empty arrays, so the shape never changes. Flavors are appended
     * through addArrayJson, whose returned array replaces the running one.
     */
    private JSONArray buildJSONItem(itemOrder item, ArrayList<itemFlavor> flavors, ArrayList<itemOtherOrder> others) {
        JSONArray itemJSON = new JSONArray();
        JSONArray flavorsJSON = new JSONArray();
        if (flavors != null)
            for (int i = 0; i < flavors.size(); i++)
                flavorsJSON = flavors.get(i).addArrayJson(flavorsJSON);

        JSONArray othersJSON = new JSONArray();
        if (others != null)
            for (int i = 0; i < others.size(); i++)
                othersJSON.put(others.get(i).toJson());

        itemJSON.put(item.toJson());
        itemJSON.put(flavorsJSON);
        itemJSON.put(othersJSON);

        return itemJSON;
    }

    /**
     * An order counts as empty when no card is listed or no item row is stored for it. Either
     * condition alone blocks sending, and with a zero count from CardActivity it also deletes the
     * order.
     */
    private boolean emptyOrder() {
        itemRepository itemRepository = new itemRepository(this);

        String[] whereArgs = {String.valueOf(order.getOrderId())};
        ArrayList<itemOrder> items = itemRepository.select(new String[]{"*"}, "orderId = ?", whereArgs, null, null, null, null);

        return listCard.isEmpty() || items.isEmpty();
    }

    /**
     * An empty order takes precedence over a missing connection, so at most one dialog appears;
     * with both checks passing nothing is shown.
     */
    private void messageOrderNotSend(boolean flagEmptyOrder, boolean flagInternet) {
        if (flagEmptyOrder)
            dialogMessage(getString(R.string.attention), getString(R.string.empty_order));
        else if (!flagInternet)
            dialogMessage(getString(R.string.attention), getString(R.string.no_internet));
    }


    /**
     * An empty title hides the title view; otherwise the title is set and shown. The OK button
     * only dismisses the dialog.
     */
    private void dialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_message, null);
        builder.setView(view);
        TextView titleView = view.findViewById(R.id.title_dialog);
        if (title.isEmpty())
            titleView.setVisibility(View.GONE);
        else {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
        TextView messageView = view.findViewById(R.id.message_dialog);
        messageView.setText(message);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * An indeterminate progress dialog covers the wait and is dismissed in both callbacks.
     */
    private void sendRequest(JSONObject orderJSON) {
        final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.loading), true);

        RequestVolley requestVolley = new RequestVolley(recoverURLServer());
        // Read from the field before the async call.
        final Long orderId = this.order.getOrderId();
        // Posts the order JSON as a string with the "order" and "addOrder" arguments on the
        // app-wide SingletonVolley queue, using a RequestVolley built with the url from
        // recoverURLServer.
        SingletonVolley.getInstance(this).addToRequestQueue(requestVolley.postRequest(orderJSON.toString(), "order", "addOrder", new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                Log.w("RESULT ", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The reply must be a JSON object with "status_code". Its string form picks
                    // the branch, so a numeric 201 and a string "201" both match.
                    switch (jsonObject.get("status_code").toString()) {
                        case "201":
                            pedidoInserido(orderId, jsonObject);
                            break;
                        case "405":
                            pedidoComProdIndisponivel(jsonObject);
                            break;
                        case "408":
                            pedidoComMesaBloqueada(jsonObject);
                            break;
                        default:
                            dialogMessage(getString(R.string.attention), getString(R.string.action_failed));
                            findViewById(R.id.buttonCancelOrder).setEnabled(true);
                            findViewById(R.id.button).setEnabled(true);
                            setListenerList();
                            break;
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON, or that lacks "status_code", is handled like
                    // an unknown code.
                    e.printStackTrace();
                    dialogMessage(getString(R.string.attention), getString(R.string.action_failed));
                    findViewById(R.id.buttonCancelOrder).setEnabled(true);
                    findViewById(R.id.button).setEnabled(true);
                    setListenerList();
                }

                dialog.dismiss();
            }

            // On a network or server failure, a notification is posted, the controls come back,
            // and checkWifiCorrect may point out a wrong network.
            @Override
            public void onErrorResponse() {
                showNotification();

                dialog.dismiss();
                findViewById(R.id.buttonCancelOrder).setEnabled(true);
                findViewById(R.id.button).setEnabled(true);
                setListenerList();

                checkWifiCorrect();
            }
        }));
    }

    private void pedidoInserido(Long orderId, JSONObject jsonObject) {
        try {
            orderRepository orderRepository = new orderRepository(this);
            itemRepository itemRepository = new itemRepository(this);

            String[] whereArgs = {String.valueOf(orderId)};

            // Both updates select rows by the old local id and write the server's "id_venda". A
            // missing "id_venda" throws before either update runs, so no rows change.
            itemRepository.updateOrderId("orderId = ?", whereArgs, jsonObject.get("id_venda").toString());
            orderRepository.updateOrderSend("orderId = ?", whereArgs, jsonObject.get("id_venda").toString());

            // finish() inside startMainActivity only schedules the close, so the lines after it
            // still run.
            startMainActivity();
            // O relatório do pedido abre por cima da MainActivity, já com o id_venda
            order.setOrderId(jsonObject.getLong("id_venda"));
            startActivity(new Intent(this, ReportActivity.class).putExtra("order", order));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * "ids_produtos" lists the unavailable products, whose names are shown. The controls come back
     * even if that field is missing.
     */
    private void pedidoComProdIndisponivel(JSONObject jsonObject) {
        try {
            productsOrderUnavailable(jsonObject.get("ids_produtos").toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        findViewById(R.id.buttonCancelOrder).setEnabled(true);
        findViewById(R.id.button).setEnabled(true);
        setListenerList();
    }

    /**
     * Brings back cancel and list editing, then shows the server's "message" in a warning dialog.
     * A missing "message" shows no dialog, but the controls are already back.
     */
    private void pedidoComMesaBloqueada(JSONObject jsonObject) {
        findViewById(R.id.buttonCancelOrder).setEnabled(true);
        setListenerList();
        try {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Atenção")
                    .setContentText(jsonObject.get("message").toString())
                    .setConfirmText("Ok")
                    .show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Alerts when Wi-Fi is not connected or its network name is not in the "wifi_supported" list;
     * the alert then shows that list.
     */
    private void checkWifiCorrect() {
        ConnectivityManager connManager = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (!mWifi.isConnected() || !checkWifiIsSupported()) {
            alertWifiSupported(recoverWifiSupported());
        }
    }

    private boolean checkWifiIsSupported() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String rede = wifiManager.getConnectionInfo().getSSID();
        // Android returns the SSID in double quotes when it is a readable name, so the quotes are
        // stripped before comparing. For example, a stored "NetA;NetB" and an SSID "\"NetB\"" give
        // "NetB", which matches the second entry.
        rede = rede.replace("\"", "");
        String[] wifiSuported = recoverWifiSupported().split(";");
        for (int i=0; i < wifiSuported.length; i++)
            if (rede.equals(wifiSuported[i]))
                return true;
        return false;
    }

    private void alertWifiSupported(String wifisStringSeparted) {
        // The list is shown joined with " ou ", or a placeholder when the preference is empty. The
        // dialog is not cancelable, so only its button closes it.
        String[] wifis = wifisStringSeparted.split(";");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attention));
        if (!wifisStringSeparted.isEmpty())
            builder.setMessage(String.format(getString(R.string.list_wifi_supported), TextUtils.join(" ou ", wifis)));
        else
            builder.setMessage(String.format(getString(R.string.list_wifi_supported), " - Não informado -"));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    private String recoverWifiSupported() {
        SharedPreferences sharedPreferences = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        return sharedPreferences.getString("wifi_supported", "");
    }

    /**
     * Each entry must be an object with an int "PRD_CODIGO", and codes with no local product are
     * skipped. Names are joined with "<br>" and passed through Html.fromHtml so each appears on
     * its own line; codes named Soup and Tea give "Soup<br>Tea".
     */
    private void productsOrderUnavailable(String jsonArray) {
        try {
            JSONArray array = new JSONArray(jsonArray);
            String productsNames = "";
            for (int i = 0; i < array.length(); i++) {
                String name = getNameProduct(array.getJSONObject(i).getInt("PRD_CODIGO"));
                if (name != null) {
                    productsNames += name;
                    if (i != array.length() - 1)
                        productsNames += "<br>";
                }
            }
            dialogMessage(getString(R.string.products_unavailable), String.valueOf(Html.fromHtml(productsNames)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the "name" of the first local product row with that id, or null when there is no
     * such row or the field cannot be read.
     */
    private String getNameProduct(int productId) {
        productRepository productRepository = new productRepository(this);
        JSONArray products = productRepository.select("productId = ?", new String[]{String.valueOf(productId)}, null, null, null, null);
        if (products.length() > 0) {
            try {
                return products.getJSONObject(0).getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void showNotification() {
        new NotificationApp().notify(this);
    }

    private String recoverURLServer() {
        SharedPreferences sharedPreferences = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        String url = sharedPreferences.getString("url", null);
        // When no url is stored, null is returned and passed to RequestVolley as is.
        if (url == null) {
            return url;
        } else {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // versionName is split on dots and its first part parsed, so "12.3" gives 12. A
                // url ending in "api/" then becomes "api12/": the last character is dropped and
                // "12/" added. With "10.4" the url is returned unchanged.
                String[] version = pInfo.versionName.split("\\.");
                int ver = Integer.parseInt(version[0]);
                if (ver < 11) {
                    return url;
                } else {
                    // From major version 11 on, the major version is appended to the server path
                    return url.substring(0, url.length() - 1) + version[0] + "/";
                }
            } catch (PackageManager.NameNotFoundException e) {
                // If the package info cannot be read, the stored url is used unchanged.
                e.printStackTrace();
                return url;
            }
        }
    }

    /**
     * The device counts as connected only when an active network exists and reports both available
     * and connected.
     */
    private boolean checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
            connected = true;
        }

        return connected;

    }

    /**
     * Picks the confirmed value from the order's stored items: 0 when confirmationProducts holds,
     * otherwise 1 when preparationProducts holds, otherwise 2. Only 1 and 2 are written to the
     * order row; 0 changes just the in-memory order.
     */
    private void productsConfirmation() {
        long id = order.getOrderId();
        itemRepository itemRepository = new itemRepository(this);
        if (itemRepository.confirmationProducts(String.valueOf(id)))
            order.setConfirmed(0);
        else {
            if (itemRepository.preparationProducts(String.valueOf(id))) {
                order.setConfirmed(1);
                orderRepository orderRepository = new orderRepository(this);
                String[] args = {String.valueOf(order.getOrderId())};
                orderRepository.updateOrderConfirmed("orderId = ?", args, "1");
            } else {
                order.setConfirmed(2);
                orderRepository orderRepository = new orderRepository(this);
                String[] args = {String.valueOf(order.getOrderId())};
                orderRepository.updateOrderConfirmed("orderId = ?", args, "2");
            }
        }

    }

    /**
     * Back never leaves directly; it always asks whether to cancel, and confirming deletes the
     * order.
     */
    @Override
    public void onBackPressed() {
        createDialogCancel();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the labels and the order are saved; itemsCard is not, so the back-to-card items are
        // lost on recreation.
        savedInstanceState.putStringArrayList("cards", listCard);
        savedInstanceState.putParcelable("order", order);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Replaces the list built in onCreate and rebinds the adapter. The click listener reads
        // the listCard field at click time, so it sees the restored labels.
        listCard = savedInstanceState.getStringArrayList("cards");
        order = savedInstanceState.getParcelable("order");
        ListView listView = findViewById(R.id.cardList);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listCard));
    }

}
