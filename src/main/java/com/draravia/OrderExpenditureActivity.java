/*
 * Looks up the orders for a table or card number on a server and shows them in an expandable list.
 * getOrders checks the typed number and the connection, and serverRequest posts the number with
 * Volley behind a progress dialog. processJSON turns the reply into order rows and a map from
 * order number to products, and each product carries the add-ons and other extras matched by item
 * id. A shared preference chooses table or card wording, and the server URL is read from
 * preferences and adjusted by the app's major version.
 */
package com.draravia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import helper.AdapterOrderExpenditure;
import helper.AdapterOrderExpenditureItemExtra;
import helper.itemRowOrderExpenditure;
import helper.itemRowProdOrderExpenditure;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.RequestVolley;
import server.SingletonVolley;
import server.VolleyCallback;

@SuppressWarnings("deprecation")
public class OrderExpenditureActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_expenditure);

        init();

    }

    /**
     * The "dont_use_card" preference defaults to false, so the field is labeled as a card number
     * unless cards are turned off.
     */
    public void init() {
        SharedPreferences prefs = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        boolean dontUseCard = prefs.getBoolean("dont_use_card", false);

        EditText edtNmberCard = findViewById(R.id.numberCardOrderExpenditure);

        if (dontUseCard)
            edtNmberCard.setHint("Número da mesa");
        else
            edtNmberCard.setHint("Número da comanda");
    }

    /**
     * Método para buscar os pedidos através do número da comanda
     *
     * @param view View
     */
    public void getOrders(View view) {
        // Fecha o teclado
        if (view != null) {
            // The keyboard is hidden from the passed view's window token, so a null view skips
            // this step.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        /* Verifica se o campo comanda foi preenchido */
        String numberCard = ((EditText) findViewById(R.id.numberCardOrderExpenditure)).getText().toString();
        // After trimming, input of only spaces counts as empty and shows the warning instead of
        // sending a request.
        numberCard = numberCard.trim();

        // The empty check runs before the connectivity check, so a request is sent only when both
        // pass.
        if (numberCard.isEmpty()) {
            dialogMessage("Atenção", "Informe o número da mesa/comanda.");
        } else if (!checkInternetConnection())  // Verifica se o dispositivo está conectado a internet
            dialogMessage(getString(R.string.empty), getString(R.string.no_internet));
        else
            serverRequest(numberCard);

    }

    /**
     * Reads the stored server URL and, when the app's major version is 11 or higher, replaces the
     * URL's last character with that number plus a slash. Example: stored "base/" with versionName
     * "12.4" gives parts[0] "12" and the result "base12/"; with "10.2" the URL comes back
     * unchanged. A missing URL returns null before the version is read.
     */
    private String recoverURLServer() {
        SharedPreferences prefs = getSharedPreferences("draraViaPreferences", MODE_PRIVATE);
        String strUrl = prefs.getString("url", null);

        if (strUrl == null)
            return strUrl;

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            String[] parts = version.split("\\.");

            if (Integer.parseInt(parts[0]) < 11)
                return strUrl;

            // Drops exactly one trailing character, normally the closing slash, before the version
            // number is appended.
            strUrl = strUrl.substring(0, strUrl.length() - 1) + parts[0] + "/";
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the URL read from preferences is returned unchanged.
            e.printStackTrace();
        }

        return strUrl;
    }

    /**
     * The progress dialog is dismissed in both callbacks; the request is posted on the shared
     * Volley queue with the number and the labels "card" and "getPedidos".
     */
    private void serverRequest(String numberCard) {
        final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.loading), true);

        RequestVolley requestVolley = new RequestVolley(recoverURLServer());

        SingletonVolley.getInstance(this).addToRequestQueue(requestVolley.postRequest(numberCard, "card", "getPedidos", new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                Log.w("CONSUMACAO", result);
                dialog.dismiss();
                // The dialog is closed before processJSON, which may open its own message dialog.
                processJSON(result);
            }

            @Override
            public void onErrorResponse() {
                // Setting a null adapter clears an earlier search's results so they are not left
                // on screen after a failure.
                dialog.dismiss();
                ((ExpandableListView) findViewById(R.id.expandable_list_expenditure)).setAdapter((ExpandableListAdapter) null);
                dialogMessage(getString(R.string.attention), getString(R.string.action_failed));
            }
        }));
    }

    /**
     * Returns true only when an active network exists and reports itself both available and
     * connected; with no active network the first test short-circuits to false.
     */
    private boolean checkInternetConnection() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        return conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isAvailable()
                && conMgr.getActiveNetworkInfo().isConnected();
    }

    /**
     * Builds the dialog from the dialog_message layout with a single OK button; an empty title
     * hides the title view instead of leaving a blank line.
     */
    private void dialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater factory = getLayoutInflater();
        View view = factory.inflate(R.layout.dialog_message, null);

        builder.setView(view);

        TextView titleDialog = view.findViewById(R.id.title_dialog);
        if (title.isEmpty())
            titleDialog.setVisibility(View.GONE);
        else {
            titleDialog.setText(title);
            titleDialog.setVisibility(View.VISIBLE);
        }

        TextView messageDialog = view.findViewById(R.id.message_dialog);
        messageDialog.setText(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Expects an object holding a "pedidos" array. When that array is not empty, "itens",
     * "adicionais" and "outros" must also be present. Any missing key or wrong type throws
     * JSONException: the list is cleared and a failure message is shown.
     */
    private void processJSON(String json) {
        JSONArray jpedidos;
        try {
            ArrayList<itemRowOrderExpenditure> pedidos = new ArrayList<>();
            // Maps each order number to its products; a repeated ID_VENDA replaces the earlier
            // list.
            HashMap<Integer, ArrayList<itemRowProdOrderExpenditure>> prods = new HashMap<>();

            JSONObject jsonObject = new JSONObject(json);

            jpedidos = jsonObject.getJSONArray("pedidos");
            if (jpedidos.length() > 0) {
                JSONArray jitens = jsonObject.getJSONArray("itens");
                JSONArray jadicionais = jsonObject.getJSONArray("adicionais");
                JSONArray joutros = jsonObject.getJSONArray("outros");

                for (int i = 0; i < jpedidos.length(); i++) {
                    itemRowOrderExpenditure pedido = processOrder(jpedidos.getJSONObject(i));
                    pedidos.add(pedido);

                    // Each order scans the whole item array, and each item then scans both extras
                    // arrays.
                    ArrayList<itemRowProdOrderExpenditure> itens = getProdsOrders(pedido.getNr_pedido(), jitens);

                    for (int j = 0; j < itens.size(); j++) {
                        int itemId = itens.get(j).getId();
                        // Add-ons are passed to addExtras before the "outros" extras for the same
                        // item.
                        itens.get(j).addExtras(getExtrasProd(itemId, jadicionais));
                        itens.get(j).addExtras(getOutrosProd(itemId, joutros));
                    }

                    prods.put(pedido.getNr_pedido(), itens);
                }

                initList(pedidos, prods);

            } else {
                // With no orders the list is cleared and a short toast, worded by the same
                // preference as init, is shown.
                ExpandableListView expListView = findViewById(R.id.expandable_list_expenditure);
                expListView.setAdapter((ExpandableListAdapter) null);

                SharedPreferences prefs = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
                boolean dontUseCard = prefs.getBoolean("dont_use_card", false);

                String textException = "Comanda sem consumo!";

                if (dontUseCard)
                    textException = "Mesa sem consumo!";

                Toast.makeText(getApplicationContext(), textException, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ((ExpandableListView) findViewById(R.id.expandable_list_expenditure)).setAdapter((ExpandableListAdapter) null);
            dialogMessage(getString(R.string.attention), getString(R.string.action_failed));
        }
    }

    /**
     * A new adapter replaces any previous one, so each search shows only its own orders.
     */
    private void initList(ArrayList<itemRowOrderExpenditure> pedidos, HashMap<Integer, ArrayList<itemRowProdOrderExpenditure>> prods) {
        ExpandableListView expListView = findViewById(R.id.expandable_list_expenditure);
        AdapterOrderExpenditure adapter = new AdapterOrderExpenditure(this, pedidos, prods);
        expListView.setAdapter(adapter);
    }

    /**
     * Elapsed minutes become an hh:mm string and the status depends only on the delivery time.
     * Example: MINUTOS_DECORRIDOS "135" gives 2 hours and 15 minutes, shown as "02:15"; 1500 gives
     * "25:00", since hours do not wrap at 24.
     */
    private itemRowOrderExpenditure processOrder(JSONObject jpedido) throws JSONException {
        int timeElapsed;
        itemRowOrderExpenditure itemRowOrder;
        String strTimeElapsed;
        int hours;
        int minutes;

        timeElapsed = Integer.parseInt(jpedido.getString("MINUTOS_DECORRIDOS"));
        hours = timeElapsed / 60;
        minutes = timeElapsed % 60;

        itemRowOrder = new itemRowOrderExpenditure();
        itemRowOrder.setNr_pedido(jpedido.getInt("ID_VENDA"));
        strTimeElapsed = String.format("%02d", hours) + ":" + String.format("%02d", minutes);
        itemRowOrder.setTime_elapsed(strTimeElapsed);

        // isNull is true both when the key is absent and when it holds JSON null, and either case
        // counts as still in preparation.
        if (jpedido.isNull("HORA_ENTREGA"))
            itemRowOrder.setStatus("Em preparação");
        else
            itemRowOrder.setStatus("Entregue");

        return itemRowOrder;
    }

    /**
     * Keeps the items whose ID_VENDA equals the order number, in array order; an order with no
     * match gets an empty list.
     */
    private ArrayList<itemRowProdOrderExpenditure> getProdsOrders(int nrOrder, JSONArray jitens) throws JSONException {
        ArrayList<itemRowProdOrderExpenditure> itens = new ArrayList<>();

        for (int i = 0; i < jitens.length(); i++) {
            JSONObject jiten = jitens.getJSONObject(i);
            if (jiten.getInt("ID_VENDA") == nrOrder) {
                itemRowProdOrderExpenditure item = new itemRowProdOrderExpenditure();
                item.setName(jiten.getString("PRODUTO"));
                // The quantity keeps the double's text form, so 2 is shown as "2.0".
                item.setQtd(String.valueOf(jiten.getDouble("QTD")));
                // %.2f uses the device's default locale, so 3.5 becomes "3,50" under a Portuguese
                // locale.
                item.setPrice(String.format("%.2f", jiten.getDouble("PRECO")));
                // This id is what getExtrasProd and getOutrosProd match against.
                item.setId((jiten.getInt("ID_ITEM")));
                itens.add(item);
            }
        }

        return itens;
    }

    /**
     * Returns one item's add-ons, each with quantity fixed at "1" and no id of its own.
     */
    private ArrayList<itemRowProdOrderExpenditure> getExtrasProd(int itemId, JSONArray jadicionais) throws JSONException {
        ArrayList<itemRowProdOrderExpenditure> itens = new ArrayList<>();

        for (int i = 0; i < jadicionais.length(); i++) {
            JSONObject jadicional = jadicionais.getJSONObject(i);

            if (jadicional.getInt("ID_ITEM") == itemId) {
                itemRowProdOrderExpenditure item = new itemRowProdOrderExpenditure();
                item.setName(jadicional.getString("SBRDESC"));
                item.setQtd("1");
                item.setPrice(String.format("%.2f", jadicional.getDouble("PRECOSABOR")));
                itens.add(item);
            }
        }

        return itens;
    }

    /**
     * Matches like getExtrasProd, but reads description and price from the "outros" fields.
     */
    private ArrayList<itemRowProdOrderExpenditure> getOutrosProd(int itemId, JSONArray joutros) throws JSONException {
        ArrayList<itemRowProdOrderExpenditure> itens = new ArrayList<>();

        for (int i = 0; i < joutros.length(); i++) {
            JSONObject joutro = joutros.getJSONObject(i);

            if (joutro.getInt("ID_ITEM") == itemId) {
                itemRowProdOrderExpenditure item = new itemRowProdOrderExpenditure();
                item.setName(joutro.getString("OUI_DESCRICAO"));
                item.setQtd("1");
                item.setPrice(String.format("%.2f", joutro.getDouble("OUI_VALOR")));
                itens.add(item);
            }
        }

        return itens;
    }

    /**
     * Lists the given extras in a dialog built from layout_listview; the dialog sets no buttons.
     */
    public void showExtras(ArrayList<itemRowProdOrderExpenditure> extras) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater factory = getLayoutInflater();
        View view = factory.inflate(R.layout.layout_listview, null);

        ListView listView = view.findViewById(R.id.list_view_layout);
        AdapterOrderExpenditureItemExtra adapter = new AdapterOrderExpenditureItemExtra(this, extras);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
