/*
 * Looks up what has been consumed on a card number and lists it. getExpenditure checks
 * connectivity, then serverExpenditure posts the number through the shared Volley queue. A
 * response with a non-empty "itens" array goes to updateExpenditure, which attaches each
 * "adicionais" and "outros" entry to its item by ID_ITEM. fillTable then labels the table of the
 * most recently entered item, and fillList draws one row per item, extra and other, followed by a
 * total. Empty or unparsable responses clear the screen and show a toast, while request errors
 * raise a notification instead; the server URL comes from shared preferences and may get the app's
 * major version appended.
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
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import helper.NotificationApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.RequestVolley;
import server.SingletonVolley;
import server.VolleyCallback;

public class ExpenditureActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expenditure);
    }

    /**
     * Its View parameter fits the layout click-handler signature and is not used; the card number
     * is read as typed, with no trimming or validation.
     */
    public void getExpenditure(View view){

        EditText numberCard = findViewById(R.id.numberCardExpenditure);
        final String numCard = numberCard.getText().toString();

        // When offline no request is queued at all; the no-internet message is shown in a dialog
        // instead.
        if (checkInternetConnection()){

            serverExpenditure(numCard);

        }else{

            String message = getString(R.string.no_internet);
            dialogMessage (getString(R.string.empty), message);
        }
    }

    private void serverExpenditure(final String numCard){

        // Indeterminate and non-cancelable progress dialog, dismissed in both callbacks so it
        // cannot stay on screen after a reply or an error.
        ProgressDialog dialog = ProgressDialog.show(ExpenditureActivity.this,"", getString(R.string.loading), true);

        // recoverURLServer returns null when no URL has been saved, and that value is handed to
        // RequestVolley unchanged.
        RequestVolley cardVolley = new RequestVolley(recoverURLServer());
        // The request runs asynchronously, so the callbacks below fire later on the queue's
        // delivery thread, after this method has returned.
        SingletonVolley.getInstance(ExpenditureActivity.this).addToRequestQueue(cardVolley.postRequest(numCard,"card","getConsumacao",new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {

                Log.w("CONSUMACAO", result);

                try {

                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArrayItens = jsonObject.getJSONArray("itens");

                    // A missing "itens" key throws here and lands in the catch, so it gets the
                    // same empty-card handling as an empty array.
                    if (jsonArrayItens.length() > 0){

                        updateExpenditure(jsonObject);

                    }else{

                        noExpenditureCard();
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                    noExpenditureCard();
                }

                // Placed after the try/catch so the progress dialog closes on both the parsed and
                // the malformed response.
                dialog.dismiss();
            }

            @Override
            public void onErrorResponse() {

                // Errors use a notification rather than the toast, so a failed request is
                // distinguished from a card with no consumption.
                showNotification();
                dialog.dismiss();

            }
        }));
    }

    /**
     * Clears the table label and all rows so results from a previously looked-up card don't stay
     * visible.
     */
    private void noExpenditureCard(){

        ((TextView) findViewById(R.id.tableExpenditure)).setText(" ");

        TableLayout listExpends = findViewById(R.id.listExpenditure);
        listExpends.removeAllViews();

        String message = getString(R.string.no_expediture);
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    private void showNotification(){

        new NotificationApp().notify(ExpenditureActivity.this);
    }

    /**
     * Mutates the response in place, then renders it. The first loop must run before the other
     * two, because they read "extras" and "others" with getJSONArray, which throws if the key is
     * absent. An entry whose ID_ITEM matches no item is dropped: with items [{ID_ITEM 7}] and
     * adicionais [{ID_ITEM 7}, {ID_ITEM 9}], item 7 gets one extra and the 9 entry is ignored. A
     * missing "adicionais" or "outros" key throws, so nothing is rendered.
     */
    private void updateExpenditure(JSONObject jsonObject){

        try {

            JSONArray jsonArrayItens = jsonObject.getJSONArray("itens");
            JSONArray jsonArrayAdicionais = jsonObject.getJSONArray("adicionais");
            JSONArray jsonArrayOutros = jsonObject.getJSONArray("outros");

            for (int i=0; i < jsonArrayItens.length(); i++){

                JSONObject jsonObjectItem = jsonArrayItens.getJSONObject(i);
                jsonObjectItem.put("extras", new JSONArray());
                jsonObjectItem.put("others", new JSONArray());

            }

            for (int i=0; i < jsonArrayAdicionais.length(); i++){

                JSONObject jsonObjectExtra = jsonArrayAdicionais.getJSONObject(i);
                String IDItem = optString(jsonObjectExtra,"ID_ITEM");

                Integer indexItem = getIndexItem(jsonArrayItens, IDItem);
                if (indexItem != null){

                    JSONObject jsonObjectItem = jsonArrayItens.getJSONObject(indexItem);
                    JSONArray jsonArrayItemExtras = jsonObjectItem.getJSONArray("extras");
                    jsonArrayItemExtras.put(jsonObjectExtra);
                    jsonObjectItem.put("extras", jsonArrayItemExtras);

                    jsonArrayItens.put(indexItem, jsonObjectItem);
                }
            }

            for (int i=0; i < jsonArrayOutros.length(); i++){

                JSONObject jsonObjectOther = jsonArrayOutros.getJSONObject(i);
                String IDItem = optString(jsonObjectOther,"ID_ITEM");

                Integer indexItem = getIndexItem(jsonArrayItens, IDItem);
                if (indexItem != null){

                    JSONObject jsonObjectItem = jsonArrayItens.getJSONObject(indexItem);
                    JSONArray jsonArrayItemOthers = jsonObjectItem.getJSONArray("others");
                    jsonArrayItemOthers.put(jsonObjectOther);
                    jsonObjectItem.put("others", jsonArrayItemOthers);

                    jsonArrayItens.put(indexItem, jsonObjectItem);
                }
            }

            // fillTable rereads "itens" from the same object, while fillList receives the array
            // that now carries the attached extras and others.
            fillTable(jsonObject);
            fillList(jsonArrayItens);


        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * Linear scan that returns the index of the first item whose ID_ITEM text equals IDItem, or
     * null when none matches. Both sides go through optString, so a missing or JSON-null ID on
     * both sides compares equal and matches the first such item. An element that is not an object
     * is logged and skipped.
     */
    private Integer getIndexItem(JSONArray jsonArray, String IDItem) {

        String idItemAux;
        Integer position = null;

        for (int i =0; i < jsonArray.length(); i++){

            try {

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                idItemAux = optString(jsonObject,"ID_ITEM");

                if (idItemAux.equals(IDItem)){

                    position = i;
                    break;
                }

            } catch (JSONException e) {

                e.printStackTrace();
            }

        }

        return position;
    }

    /**
     * Returns "" when the key is absent or JSON null; otherwise org.json's optString, which turns
     * numbers into their string form, so numeric and string IDs with the same text compare equal.
     */
    private String optString(JSONObject jsonObject, String item){

        if (jsonObject.isNull(item)){

            return "";

        }else{

            return jsonObject.optString(item);
        }
    }

    /**
     * Gives 0.0 for an absent or null key; a present non-numeric value yields NaN from optDouble.
     */
    private Double optDouble(JSONObject jsonObject, String item){

        if (jsonObject.isNull(item)){

            return 0.0;
        }else{

            return  jsonObject.optDouble(item);
        }
    }

    /**
     * Keeps as best the item whose DTHR_INC is strictly later, so ties keep the earlier array
     * entry. For example, "09:15" then "10:05" selects the second item, and its MESA value is
     * formatted into R.string.table. A missing field in any item jumps to the inner catch and
     * leaves the label unchanged.
     */
    private void fillTable (JSONObject jsonObject){

        try {


            JSONArray jsonArrayItens = jsonObject.getJSONArray("itens");
            TextView textViewTable = findViewById(R.id.tableExpenditure);

            if (jsonArrayItens.length() > 0) {

                try {

                    JSONObject jsonObjectNew = jsonArrayItens.getJSONObject(0);

                    for (int i = 1; i < jsonArrayItens.length(); i++) {

                        JSONObject jsonObjectAux = jsonArrayItens.getJSONObject(i);
                        // Only the time of day is compared, because parseDate reads nothing but
                        // hours and minutes.
                        Date dateNew = parseDate(jsonObjectNew.getString("DTHR_INC"));
                        Date dateAux = parseDate(jsonObjectAux.getString("DTHR_INC"));

                        int compare = dateNew.compareTo(dateAux);

                        if (compare < 0) {

                            jsonObjectNew = jsonObjectAux;
                        }
                    }

                    String table = String.format(getString(R.string.table), jsonObjectNew.getString("MESA"));

                    textViewTable.setText(table);

                } catch (JSONException e) {

                    e.printStackTrace();
                }

            }else{

                textViewTable.setText(getString(R.string.empty));
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * Parses only a leading HH:mm, so every result falls on the same base day and only hours and
     * minutes order them. Text that doesn't parse becomes Date(0) instead of throwing, which keeps
     * the comparison loop in fillTable running.
     */
    private Date parseDate(String date) {

        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.US);
        try {
            return formatter.parse(date);

        } catch (ParseException e) {
            return new Date((0));
        }
    }

    /**
     * Rebuilds the list from scratch. Each item row shows PRODUTO, QTD as a double (for example
     * "2.0 un") and PRECO×QTD with two decimals. Extras (SBRDESC, PRECOSABOR) and others
     * (OUI_DESCRICAO, OUI_VALOR) follow as their own rows, each multiplied by the parent item's
     * QTD and added to the running total. For example, QTD 2 with PRECO 10.5 and one extra at 1.25
     * gives 21.00 + 2.50 and a total of 23.50. String.format uses the device locale, so the
     * decimal separator may be a comma.
     */
    private void fillList (JSONArray jsonArrayItens){

        TableLayout listExpenditure = findViewById(R.id.listExpenditure);
        listExpenditure.removeAllViews();
        Double totalValue = 0.0;

        for (int i=0; i < jsonArrayItens.length(); i++){

            try {

                JSONObject jsonObject = jsonArrayItens.getJSONObject(i);
                TableRow rowExpenditure = (TableRow) LayoutInflater.from(this).inflate(R.layout.row_expenditure, null);
                TextView textViewNameExpenditure = rowExpenditure.findViewById(R.id.nameProdExpenditure);
                textViewNameExpenditure.setText(jsonObject.get("PRODUTO").toString());
                TextView textViewQuantity = rowExpenditure.findViewById(R.id.qtdProdExpenditure);
                textViewQuantity.setText(jsonObject.getDouble("QTD") + " un");
                TextView textViewPrice = rowExpenditure.findViewById(R.id.priceProdExpenditure);
                textViewPrice.setText("R$" + String.format("%.2f", jsonObject.getDouble("PRECO") * jsonObject.getDouble("QTD")));

                // The item row is added before its extras are read, so if a later field in this
                // item fails, the row stays while the rest of the item is skipped; the loop then
                // continues with the next item.
                listExpenditure.addView(rowExpenditure);
                totalValue += jsonObject.getDouble("PRECO") * jsonObject.getDouble("QTD");

                JSONArray jsonArrayExtras = jsonObject.getJSONArray("extras");
                for (int j=0; j < jsonArrayExtras.length(); j++){

                    JSONObject jsonObjectExtra = jsonArrayExtras.getJSONObject(j);

                    rowExpenditure = (TableRow) LayoutInflater.from(this).inflate(R.layout.row_expenditure, null);
                    textViewNameExpenditure = rowExpenditure.findViewById(R.id.nameProdExpenditure);
                    textViewNameExpenditure.setText(jsonObjectExtra.get("SBRDESC").toString());
                    textViewQuantity = rowExpenditure.findViewById(R.id.qtdProdExpenditure);
                    textViewQuantity.setText(jsonObject.getDouble("QTD") + " un");
                    textViewPrice = rowExpenditure.findViewById(R.id.priceProdExpenditure);
                    textViewPrice.setText("R$" + String.format("%.2f", jsonObjectExtra.getDouble("PRECOSABOR") * jsonObject.getDouble("QTD")));
                    totalValue += jsonObjectExtra.getDouble("PRECOSABOR") * jsonObject.getDouble("QTD");

                    listExpenditure.addView(rowExpenditure);
                }

                JSONArray jsonArrayOthers = jsonObject.getJSONArray("others");
                for (int j=0; j < jsonArrayOthers.length(); j++){

                    JSONObject jsonObjectOther = jsonArrayOthers.getJSONObject(j);

                    rowExpenditure = (TableRow) LayoutInflater.from(this).inflate(R.layout.row_expenditure, null);
                    textViewNameExpenditure = rowExpenditure.findViewById(R.id.nameProdExpenditure);
                    textViewNameExpenditure.setText(jsonObjectOther.get("OUI_DESCRICAO").toString());
                    textViewQuantity = rowExpenditure.findViewById(R.id.qtdProdExpenditure);
                    textViewQuantity.setText(jsonObject.getDouble("QTD") + " un");
                    textViewPrice = rowExpenditure.findViewById(R.id.priceProdExpenditure);
                    textViewPrice.setText("R$" + String.format("%.2f", jsonObjectOther.getDouble("OUI_VALOR") * jsonObject.getDouble("QTD")));
                    totalValue += jsonObjectOther.getDouble("OUI_VALOR") * jsonObject.getDouble("QTD");

                    listExpenditure.addView(rowExpenditure);
                }

            } catch (JSONException e) {

                e.printStackTrace();
            }

        }

        // The footer is a blank spacer row followed by a "Total" row, and it appears only when the
        // total is positive, so a list where every price is zero shows no total.
        if (totalValue > 0) {

            TableRow rowExpenditure = (TableRow) LayoutInflater.from(this).inflate(R.layout.row_expenditure, null);
            TextView textViewNameExpenditure = rowExpenditure.findViewById(R.id.nameProdExpenditure);
            textViewNameExpenditure.setText("");
            TextView textViewQuantity = rowExpenditure.findViewById(R.id.qtdProdExpenditure);
            textViewQuantity.setText("");
            TextView textViewPrice = rowExpenditure.findViewById(R.id.priceProdExpenditure);
            textViewPrice.setText("");

            listExpenditure.addView(rowExpenditure);

            rowExpenditure = (TableRow) LayoutInflater.from(this).inflate(R.layout.row_expenditure, null);
            textViewNameExpenditure = rowExpenditure.findViewById(R.id.nameProdExpenditure);
            textViewNameExpenditure.setText("");
            textViewQuantity = rowExpenditure.findViewById(R.id.qtdProdExpenditure);
            textViewQuantity.setText("Total");
            textViewPrice = rowExpenditure.findViewById(R.id.priceProdExpenditure);
            textViewPrice.setText("R$" + String.format("%.2f", totalValue));

            listExpenditure.addView(rowExpenditure);
        }
    }

    /**
     * Appends the object elements of the second array onto the first, modifying and returning the
     * first. Elements that are not objects throw in getJSONObject and are logged and skipped.
     */
    private JSONArray mergeJSONArray(JSONArray jsonArrayOne, JSONArray jsonArrayTwo){

        for (int i=0; i < jsonArrayTwo.length(); i++){

            try {

                jsonArrayOne.put(jsonArrayTwo.getJSONObject(i));

            } catch (JSONException e) {

                e.printStackTrace();
            }
        }

        return jsonArrayOne;
    }

    /**
     * Copies the elements into a list, sorts it with the raw comparator (Collections.sort is
     * stable, so equal elements keep their order) and returns a new JSONArray, leaving the input
     * untouched.
     */
    public JSONArray sort(JSONArray array, Comparator comparator){

        List list = new ArrayList (array.length());

        for(int i = 0; i < array.length(); i++){

            list.add(array.opt(i));
        }

        Collections.sort(list, comparator);
        JSONArray sorted = new JSONArray();

        for(Object obj : list) {

            sorted.put(obj);
        }

        return sorted;
    }

    /**
     * Reads "url" from the "draraViaPreferences" file and returns null if it was never stored.
     * When the major part of versionName is 11 or more, the stored value's last character is
     * replaced with the major number plus "/": a value ending "/api/" with version "12.3" ends
     * "/api12/". The major part must be an integer, since parseInt throws otherwise.
     */
    private String recoverURLServer(){

        SharedPreferences shared = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        String url = shared.getString("url",null);

        if (url == null){

            return url;
        }

        String numberVersionApp = null;
        String [] splitVersionApp;

        try {

            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            numberVersionApp = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();

            // If the package's own info can't be found, the stored URL is used without a version
            // suffix.
            return url;
        }

        splitVersionApp = numberVersionApp.split("\\.");

        if ( Integer.parseInt(splitVersionApp[0]) < 11){

            return url;

        }else{

            url = url.substring( 0 , url.length() - 1);
            url += splitVersionApp[0] + "/";

            return url;
        }
    }

    /**
     * Each getActiveNetworkInfo call is made afresh; a null result, meaning no default network,
     * short-circuits to false before the other checks.
     */
    private boolean checkInternetConnection() {
        // get Connectivity Manager object to check connection
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Check for network connections
        if (cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isAvailable()
                && cm.getActiveNetworkInfo().isConnected())
            return true;
        else
            return false;
    }

    /**
     * Inflates the shared dialog_message layout, hides the title view when the title is empty, and
     * gives the dialog a single platform OK button that only dismisses it.
     */
    private void dialogMessage(String title, String message){

        AlertDialog.Builder dialogAlert = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_message, null);
        dialogAlert.setView(dialogView);

        TextView textViewTitle = dialogView.findViewById(R.id.title_dialog);
        if (title.isEmpty()){
            textViewTitle.setVisibility(View.GONE);
        }else{
            textViewTitle.setText(title);
            textViewTitle.setVisibility(View.VISIBLE);
        }

        TextView textViewMessage = dialogView.findViewById(R.id.message_dialog);
        textViewMessage.setText(message);

        dialogAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();
            }
        });

        dialogAlert.show();
    }
}
