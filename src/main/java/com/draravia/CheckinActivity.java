/*
 * Runs a check-in form: the operator enters a card number, client details and a phone, and the
 * activity validates them, works out which extra products go with the check-in, and posts the
 * result as JSON to the server. requestEvents fills three shared JSONArray fields with consumação,
 * event and ingresso products, and every extras lookup reads them, so they must be loaded before a
 * check-in gets past checkExtras. Control runs saveCheckin, then getDataCheckin, then checkExtras.
 * That step either attaches a required extra at once or starts a chain of yes/no dialogs
 * (consumacaoOpcional, valorMortoConsumacaoOpcional, ingressoOpcional, eventoOpcional) whose
 * answers end in requestServer. Orders for extras are inserted into the local order and item
 * repositories before being embedded in the JSON. Client data can be prefilled from a server phone
 * lookup, or from a stored client card, which also locks the personal fields.
 */
package com.draravia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import dao.clientCardRepository;
import dao.itemRepository;
import dao.orderRepository;

import helper.QuestionDialogCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import model.Order;
import model.clientCard;
import model.itemOrder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.RequestVolley;
import server.SingletonVolley;
import server.VolleyCallback;

/**
 * State is limited to the three product arrays and the selected client card; every form value is
 * read from its view when needed.
 */
public class CheckinActivity extends AppCompatActivity {

    /**
     * Products from the "consumacao" key of the last successful requestEvents reply; null until
     * one arrives. Read by get_objConsumacao and checkRequiredConsumo, and drawn by showConsumos.
     */
    private JSONArray consumacao;
    /**
     * Products from the "eventos" key of the last successful requestEvents reply; null until then.
     * Read by get_objEvent and checkRequiredEvents.
     */
    private JSONArray events;
    /**
     * Products from the "ingresso" key of the last successful requestEvents reply; null until
     * then. Read by get_objIngresso and checkRequiredIngresso.
     */
    private JSONArray ingressos;
    /**
     * Card picked in searchClientCard. While it is non-null, checkNumberPhone skips the phone
     * rules and the check-in carries its client code as cln_codigo; cleanForm sets it back to
     * null.
     */
    private clientCard clientCardAux;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin);

        // The request is asynchronous, so the three product arrays stay null until its reply is
        // parsed, even though onCreate has already returned.
        requestEvents(false);
        clientCardAux = null;

        // The client card button is visible only when at least one card is stored locally.
        showHideButtonClientCard();
        // Prefills the DDD field from preferences so the operator usually types only the number.
        setDDD();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_checkin, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id){
            case R.id.action_updateEvents:
                // Reloads the product lists without a gender filter and redraws the three tables
                // when the reply arrives.
                requestEvents(false);

                return (true);
            default:
                return (super.onOptionsItemSelected(item));

        }
    }

    /**
     * Returns null when no URL is stored. For an app whose major version is 11 or higher, the
     * stored URL loses its last character and gains the major number and a slash. For example,
     * "abc/" with versionName "12.3" becomes "abc12/". Below 11, or when the package lookup fails,
     * the stored value is returned unchanged.
     */
    @Nullable
    private String recoverURLServer() {
        SharedPreferences pref = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        String server = pref.getString("url", null);

        if(server == null){
            return server;
        }
        try {
            String vApp = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String[] subVersion = vApp.split("\\.");

            if(Integer.parseInt(subVersion[0]) < 11){
                return (server);
            } else {
                //Substitui o último caractere da URL pelo número principal da versão
                return (server.substring(0, server.length() - 1) + subVersion[0] + "/");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return (server);
    }

    /**
     * Clears the male option so that at most one gender stays selected; checkedMale does the
     * reverse.
     */
    public void checkedFemale(View view) {
        RadioButton male = findViewById(R.id.maleRadio);
        male.setChecked(false);
    }

    public void checkedMale(View view) {
        RadioButton female = findViewById(R.id.femaleRadio);
        female.setChecked(false);
    }

    /**
     * True only when an active network exists and reports itself both available and connected.
     */
    private boolean checkInternetConnection() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        return (connManager.getActiveNetworkInfo() != null && connManager.getActiveNetworkInfo().isAvailable() && connManager.getActiveNetworkInfo().isConnected());
    }

    /**
     * With no connection, the no-internet message is shown and no check-in JSON is built.
     */
    public void saveCheckin(View view) {
        if(checkInternetConnection()) {
            getDataCheckin();
        } else {
            dialogMessage(getString(R.string.empty), getString(R.string.no_internet));
        }
    }

    /**
     * Verifica gênero do cliente
     */
    private boolean checkGender() {
        // Passes if either option is checked. cleanSearchCheckin clears both, so after a phone
        // lookup without a usable gender the check-in is refused until one is picked.
        RadioButton female = findViewById(R.id.femaleRadio);
        RadioButton male = findViewById(R.id.maleRadio);

        return (female.isChecked() || male.isChecked());
    }

    /**
     * Checks run in order: card and name must be non-empty, a gender must be chosen, then
     * checkNumberPhone runs. A failed phone check shows its own message inside checkNumberPhone,
     * so this method adds none in that case. Only when all pass is the check-in JSON built and
     * handed to checkExtras.
     */
    private void getDataCheckin() {

        EditText code = findViewById(R.id.cardNumberCheckin);
        EditText client = findViewById(R.id.clientCheckin);

        if(!code.getText().toString().isEmpty() && !client.getText().toString().isEmpty()) {

            if(checkGender()){
                if(checkNumberPhone()){
                    EditText phone = findViewById(R.id.phoneCheckin);
                    EditText ddd = findViewById(R.id.dddPhoneCheckin);
                    EditText identify = findViewById(R.id.identifyCheckin);
                    RadioButton female = findViewById(R.id.femaleRadio);
                    RadioButton male = findViewById(R.id.maleRadio);
                    EditText email = findViewById(R.id.emailCheckin);

                    // Cannot stay empty here, because checkGender has already required one of the
                    // two options.
                    String gender = "";

                    if(female.isChecked()){
                        gender = "F";
                    } else if(male.isChecked()){
                        gender = "M";
                    }

                    String phoneString = phone.getText().toString();
                    // Inserts a hyphen before the last four digits. For example, "912345678"
                    // becomes "91234-5678", and with DDD "11" the sent value is "(11)91234-5678".
                    // A shorter number is kept as it is, and an empty one sends an empty phone.
                    if(phoneString.length() >= 4) {
                        phoneString = phoneString.substring(0, phoneString.length() - 4) + "-" + phoneString.substring(phoneString.length() - 4);
                    }
                    // With an empty phone, the phone key is sent as an empty string and the DDD is
                    // dropped.
                    String dddPhoneString = "";

                    if(!phoneString.isEmpty()) {
                        dddPhoneString = "(" + ddd.getText().toString() + ")" + phoneString;
                    }

                    JSONObject checkin = new JSONObject();

                    try {
                        checkin.put("card", code.getText().toString());
                        checkin.put("client", client.getText().toString());
                        checkin.put("phone", dddPhoneString);
                        checkin.put("identify", identify.getText().toString());
                        checkin.put("gender", gender);
                        checkin.put("email", email.getText().toString());

                        // Only a card chosen through searchClientCard adds the client code; a
                        // typed card number alone does not.
                        if(clientCardAux != null){
                            checkin.put("cln_codigo", String.valueOf(clientCardAux.getClient()));
                        }

                        //Adicionar extras obrigatórios ou opcionais e enviar
                        checkExtras(checkin);

                        // Runs as soon as checkExtras returns, which can be before any question
                        // dialog is answered or any request completes.
                        code.requestFocus();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            } else {
                dialogMessage(getString(R.string.empty), getString(R.string.required_checkin));
            }
        } else {
            dialogMessage(getString(R.string.empty), getString(R.string.required_checkin));
        }
    }

    /**
     * Chooses the extras for the given gender. A required consumação wins over a required
     * ingresso, which wins over a required event, and only the first kind that matches is attached
     * before sending. When none is required, the optional question chain starts instead. Dialogs
     * and requests are asynchronous, so this method returns before anything is sent.
     */
    private void checkExtras(JSONObject checkin) {
        String gender;

        try {
            // getDataCheckin always puts a gender, so the "M" fallback is reached only if the key
            // is missing.
            gender = checkin.getString("gender");
        } catch (JSONException e) {
            e.printStackTrace();
            gender = "M";
        }

        // The product lists stay null while no events request has succeeded, so the extras
        // cannot be checked and the check-in is not sent until "Atualizar eventos" loads them.
        if(events == null || consumacao == null || ingressos == null){
            dialogMessage(getString(R.string.attention), getString(R.string.action_failed));
            return;
        }

        try {

            // For a required consumação, an order for its PRD_VLRINGRESSO value is built and
            // stored first, but only when that value is above zero. The consumação sale price is
            // then added as vlr_consumacao.
            if(checkRequiredConsumo(gender)){
                JSONObject consumacao = get_objConsumacao(gender);

                if(optDouble(consumacao, "PRD_VLRINGRESSO") > 0){
                    JSONObject order = obj_orderIngressoConsumacao(consumacao);

                    if(order != null){
                        checkin.put("order", order);
                    }
                }
                addExtraToCheckinAndSend(checkin, "C", gender);
            } else if(checkRequiredIngresso(gender)){
                addExtraToCheckinAndSend(checkin, "I", gender);
            } else if(checkRequiredEvents(gender)){
                addExtraToCheckinAndSend(checkin, "E", gender);
            } else {
                extrasOpcionais(gender, checkin);
            }

        }catch (Exception e) {
            e.printStackTrace();
            dialogMessage(getString(R.string.attention), e.getMessage());
        }
    }

    /**
     * The type selects the extra. "C" adds the first matching consumação's sale price as
     * vlr_consumacao. "I" and "E" build and store a one-item order for the first matching ingresso
     * or event and put it under order. Any other type throws. When the lookup finds nothing for
     * the gender, the check-in is still sent without that extra; an error shows a dialog and skips
     * the send.
     */
    private void addExtraToCheckinAndSend(JSONObject checkin, String type, String gender) {
        JSONObject tmpOrder = null;
        String vlrConsumacao = null;

        try {

            switch (type) {
                case "C":
                    //Consumação
                    vlrConsumacao = getcheckinConsumacao(gender);

                    if(vlrConsumacao != null){
                        checkin.put("vlr_consumacao", vlrConsumacao);
                    }

                    break;
                case "I":
                    //Ingresso
                    tmpOrder = getCheckinIngresso(gender);

                    if(tmpOrder != null){
                        checkin.put("order", tmpOrder);
                    }

                    break;
                case "E":
                    //Evento

                    tmpOrder = getCheckinEvent(gender);

                    //Adicionar ao objeto JSON a order de Evento
                    if(tmpOrder != null){
                        checkin.put("order", tmpOrder);
                    }
                    break;
                default:
                    throw new Exception("Por favor, entre em contato com o suporte!");

            }

            //Enviar para o webservice
            requestServer(checkin.toString());

        } catch (JSONException e) {
            e.printStackTrace();
            dialogMessage(getString(R.string.attention), e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            dialogMessage(getString(R.string.attention), e.getMessage());
        }
    }

    /**
     * Verifica se existe algum item aparte de Evento obrigatório ou Consumação obrigatório
     * @param gender Gênero
     * @param checkin Objeto json de checkin
     */
    private void extrasOpcionais(String gender, JSONObject checkin) {
        // Starts the optional chain at the consumação question; each later step is reached only
        // from a dialog callback.
        consumacaoOpcional(gender, checkin);
    }

    /**
     * Verifica a existência de um um produto consumação opcional
     * @param gender Gênero
     * @param checkin Objeto json de checkin
     */
    private void consumacaoOpcional(final String gender, final JSONObject checkin) {
        // Looked up once and captured by both callbacks; null means no consumação is flagged for
        // this gender.
        final JSONObject consumacao = get_objConsumacao(gender);

        QuestionDialogCallback callback = new QuestionDialogCallback() {
            @Override
            public void onPositiveClick() {
                //Consumação quer
                if(optDouble(consumacao, "PRD_VLRINGRESSO") > 0){
                    valorMortoConsumacaoOpcional(gender, checkin, "S");
                } else {
                    addExtraToCheckinAndSend(checkin, "C", gender);
                }
            }

            @Override
            public void onNegativeClick() {
                //Consumação não quer
                if(optDouble(consumacao, "PRD_VLRINGRESSO") > 0){
                    valorMortoConsumacaoOpcional(gender, checkin, "N");
                } else {
                    ingressoOpcional(gender, checkin);
                }
            }
        };

        if(consumacao != null){
            questionAlert(String.format(getString(R.string.include_consumo), consumacao.optString("PRD_NOME")), callback);
        } else {
            // With no consumação for this gender, no dialog appears. optDouble of null is 0.0, so
            // the chain goes straight to the ingresso step.
            callback.onNegativeClick();
        }
    }

    /**
     * Verifica se existe algum produto com valor morto de consumação
     * @param gender Gênero
     * @param checkin Objeto json de checkin
     */
    private void valorMortoConsumacaoOpcional(final String gender, final JSONObject checkin, final String respostaConsumacaoOpcional) {
        // From consumacaoOpcional this is reached only when the product exists, so the negative
        // branch below runs at once only if no consumação matches.
        final JSONObject consumacao = get_objConsumacao(gender);

        QuestionDialogCallback callback = new QuestionDialogCallback() {
            @Override
            public void onPositiveClick() {
                try {
                    // Looked up again from the same array and gender rather than reusing the outer
                    // value.
                    JSONObject _consumacao = get_objConsumacao(gender);

                    // Accepting stores a local order for the PRD_VLRINGRESSO value and attaches it
                    // under order before any send.
                    if(optDouble(_consumacao, "PRD_VLRINGRESSO") > 0){
                        JSONObject order = obj_orderIngressoConsumacao(_consumacao);

                        if(order != null){
                            checkin.put("order", order);
                        }
                    }

                    //Consumação quer
                    if(respostaConsumacaoOpcional.equals("S")){
                        addExtraToCheckinAndSend(checkin, "C", gender);
                    } else {
                        // After the consumação was declined ("N"), the check-in is sent with only
                        // this step's order, and the ingresso and event questions are skipped.
                        requestServer(checkin.toString());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    dialogMessage(getString(R.string.attention), e.getMessage());
                }
            }

            @Override
            public void onNegativeClick() {
                // Refusing after a declined consumação continues to the ingresso question.
                // Refusing after an accepted one ("S") still adds the consumação price and sends.
                if(respostaConsumacaoOpcional.equals("N")){
                    ingressoOpcional(gender, checkin);
                } else {
                    addExtraToCheckinAndSend(checkin, "C", gender);
                }
            }
        };

        if(consumacao != null){
            questionAlert(getString(R.string.include_ingresso_morto), callback);
        } else {
            callback.onNegativeClick();
        }
    }

    /**
     * Verifica se existe algum ingresso opcional e pergunta
     */
    private void ingressoOpcional(final String gender, final JSONObject checkin) {
        // Takes the first ingresso flagged for this gender, optional or not. Yes sends with that
        // ingresso's order; no, or no ingresso at all, moves on to the event step.
        final JSONObject ingresso = get_objIngresso(gender);

        QuestionDialogCallback callback = new QuestionDialogCallback() {
            @Override
            public void onPositiveClick() {
                addExtraToCheckinAndSend(checkin, "I", gender);
            }

            @Override
            public void onNegativeClick() {
                eventoOpcional(gender, checkin);
            }
        };

        if(ingresso != null){
            questionAlert(String.format(getString(R.string.include_ingresso), ingresso.optString("PRD_NOME")), callback);
        } else {
            callback.onNegativeClick();
        }
    }

    /**
     * Verifica se existe algum evento opcional e pergunta
     */
    private void eventoOpcional(final String gender, final JSONObject checkin) {
        // Last step of the chain: yes, no and the no-event case all end in a request.
        final JSONObject event = get_objEvent(gender);

        QuestionDialogCallback callback = new QuestionDialogCallback() {
            @Override
            public void onPositiveClick() {
                //Evento quer
                addExtraToCheckinAndSend(checkin, "E", gender);
            }

            @Override
            public void onNegativeClick() {
                //Evento não quer
                requestServer(checkin.toString());
            }
        };

        if(event != null){
            questionAlert(String.format(getString(R.string.include_event), event.optString("PRD_NOME")), callback);
        } else {
            callback.onNegativeClick();
        }
    }

    /**
     * AlertDiaolog para perguntas
     * @param message Mensagem
     * @param callback CallBack
     */
    private void questionAlert(String message, final QuestionDialogCallback callback) {
        // Routes only the two buttons to the callback; any other button value does nothing.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        callback.onPositiveClick();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        callback.onNegativeClick();
                        break;
                }
            }
        };

        //Construção do AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        //Título do alert
        builder.setTitle(getString(R.string.attention));

        //Mensagem
        builder.setMessage(message)
                .setPositiveButton("Sim", dialogClickListener)
                .setNegativeButton("Não", dialogClickListener);

        //Apresentar alert ao usuário
        AlertDialog dialog = builder.create();
        // Touches outside the dialog do not dismiss it. Cancelling with the back key calls neither
        // callback, so nothing is sent in that case.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Retorna o preço de venda da consumação
     * @param gender Genêro do cliente
     *
     * @return Retorna o preço de venda ou null
     */
    private String getcheckinConsumacao(String gender) throws Exception {
        try {
            // Returns PRD_PRECOVENDA as text, or null when no consumação matches. A missing key
            // turns into an Exception carrying the localized message for Consumação, which
            // addExtraToCheckinAndSend shows.
            JSONObject obj = get_objConsumacao(gender);

            if(obj != null){
                return obj.getString("PRD_PRECOVENDA");
            }

            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new Exception(String.format(getString(R.string.error_insert_checkin_extra), "Consumação"));
        }
    }

    /**
     * Retorna inserção de Evento
     * @param gender Genêro do cliente
     *
     * @return Retorna JSONObject de order
     */
    private JSONObject getCheckinEvent(String gender) throws Exception {
        try {
            // Builds and stores a one-item order for the first event flagged for this gender. A
            // missing PRD_CODIGO becomes an Exception naming Evento.
            JSONObject event = get_objEvent(gender);

            if(event != null){
                return objOrder_checkin(event.getInt("PRD_CODIGO"));
            }

            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new Exception(String.format(getString(R.string.error_insert_checkin_extra), "Evento"));
        }
    }

    /**
     * Retorna inserção de Ingresso
     * @param gender Genêro do cliente
     *
     * @return Retorna JSONObject de order
     */
    private JSONObject getCheckinIngresso(String gender) throws Exception {
        try {
            // Builds and stores a one-item order for the first ingresso flagged for this gender. A
            // missing PRD_CODIGO becomes an Exception naming Ingresso.
            JSONObject ingresso = get_objIngresso(gender);

            if(ingresso != null){
                return objOrder_checkin(ingresso.getInt("PRD_CODIGO"));
            }

            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new Exception(String.format(getString(R.string.error_insert_checkin_extra), "Ingresso"));
        }
    }

    @Nullable
    private JSONObject get_objConsumacao(String gender) {
        JSONObject json = null;

        // Returns the first entry whose PRD_CONSUMACAO_<gender> flag is "S", whether optional or
        // required; for gender "F" it reads PRD_CONSUMACAO_F. Entries without that key are logged
        // and skipped, and null means no match. The array must already be loaded, which
        // checkExtras checks before any lookup.
        for (int i = 0; i < consumacao.length(); i++) {
            try {
                json = consumacao.getJSONObject(i);

                String whichGender = "PRD_CONSUMACAO_" + gender;
                if (json.getString(whichGender).equals("S")) {
                    return json;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Nullable
    private JSONObject get_objEvent(String gender) {
        JSONObject json = null;

        // Returns the first entry whose PRD_EVENTO_<gender> flag is "S", skipping entries without
        // that key; null when none matches.
        for (int i = 0; i < events.length(); i++) {
            try {
                json = events.getJSONObject(i);

                String whichGender = "PRD_EVENTO_" + gender;
                if (json.getString(whichGender).equals("S")) {
                    return json;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Nullable
    private JSONObject get_objIngresso(String gender) {
        JSONObject json = null;

        // Returns the first entry whose PRD_INGRESSO_<gender> flag is "S", skipping entries
        // without that key; null when none matches.
        for (int i = 0; i < ingressos.length(); i++) {
            try {
                json = ingressos.getJSONObject(i);

                String whichGender = "PRD_INGRESSO_" + gender;
                if (json.getString(whichGender).equals("S")) {
                    return json;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Creates a local order stamped with the current local time, the device's ANDROID_ID, a sync
     * id in epoch seconds and the stored frn_code (0 if unset). It inserts the order, then sets
     * confirmed to 2 on both the object and its row, and adds one item for prod. On a JSON error
     * it returns null, and callers leave order unset.
     */
    private JSONObject objOrder_checkin(int prod) {
        Date dt = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sdt = sdf.format(dt);
        String device = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Milliseconds are divided down to whole seconds; for example, 12345678 ms gives "12345",
        // so orders built within the same second share the id.
        long syncroId = System.currentTimeMillis()/1000;

        Order order = new Order();
        order.setDate(sdt);
        order.setDevice(device);
        order.setSyncroId(Long.valueOf(syncroId).toString());

        SharedPreferences preferences = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        int waiter = preferences.getInt("frn_code", 0);
        order.setWaiter(waiter);

        orderRepository rep = new orderRepository(this);
        Long orderId = rep.insert(order);
        order.setOrderId(orderId);
        order.setConfirmed(2);
        // The row is updated by the id returned from insert, so the insert must come first.
        rep.updateOrderConfirmed("orderId = ?", new String[]{String.valueOf(order.getOrderId())}, "2");

        JSONArray orders = null;

        try {
            JSONObject tmpOrder = order.toJson();
            orders = new JSONArray();
            itemOrder item = objItemOrder_checkin(orderId, prod);

            // Each entry pairs the item JSON with an empty array, giving items the shape [[item,
            // []]].
            JSONArray jsonArrayOrder = new JSONArray();
            jsonArrayOrder.put(item.toJson());
            jsonArrayOrder.put(new JSONArray());

            orders.put(jsonArrayOrder);
            tmpOrder.put("items", orders);

            return tmpOrder;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Inserts one confirmed item of quantity 1 with empty notes for the card typed in the form.
     * parseInt throws NumberFormatException for a non-numeric card; that is not a JSONException,
     * so it passes to the catch (Exception) in checkExtras, addExtraToCheckinAndSend or
     * valorMortoConsumacaoOpcional, which shows it.
     */
    private itemOrder objItemOrder_checkin(Long orderId, int prod) {
        EditText code = findViewById(R.id.cardNumberCheckin);

        itemOrder item = new itemOrder();
        item.setOrderId(orderId);
        item.setQuantity(1.0);
        item.setNotes("");
        item.setCard(Integer.parseInt(code.getText().toString()));
        item.setProdId(prod);
        item.setConfirmed("S");

        itemRepository itemRep = new itemRepository(this);
        Long itemId = itemRep.insert(item);
        item.setItemId(Integer.parseInt(itemId.toString()));

        return item;
    }

    private boolean checkRequiredConsumo(String gender) {
        JSONObject consumacao_tmp;
        String whichGender;

        // True when any consumação is flagged for the gender's column and its
        // PRD_CONSUMACAO_OPCIONAL is not "S". Any gender other than "F" reads the M column. For
        // example, PRD_CONSUMACAO_F "S" with OPCIONAL "N" makes it required for "F". An entry
        // missing either key is skipped.
        for (int i = 0; i < this.consumacao.length(); i++) {
            try {
                consumacao_tmp = this.consumacao.getJSONObject(i);

                whichGender = "PRD_CONSUMACAO_M";

                if(gender.equals("F")) {
                    whichGender = "PRD_CONSUMACAO_F";
                }

                if (!consumacao_tmp.getString("PRD_CONSUMACAO_OPCIONAL").equals("S") && consumacao_tmp.getString(whichGender).equals("S")) {
                    //Consumação Obrigatória
                    return true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    private boolean checkRequiredIngresso(String gender) {
        JSONObject ingresso_tmp;
        String whichGender;

        for (int i = 0; i < this.ingressos.length(); i++) {
            try {
                ingresso_tmp = this.ingressos.getJSONObject(i);

                whichGender = "PRD_INGRESSO_M";

                if(gender.equals("F")) {
                    whichGender = "PRD_INGRESSO_F";
                }

                if (ingresso_tmp.getString(whichGender).equals("S")) {
                    //Ingresso Obrigatório
                    if (!ingresso_tmp.has("PRD_INGRESSO_OPCIONAL")) {
                        return true;
                    } else if(!ingresso_tmp.getString("PRD_INGRESSO_OPCIONAL").equals("S")){
                        return true;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    private boolean checkRequiredEvents(String gender) {
        JSONObject event_tmp;
        String whichGender;

        // Same rule as checkRequiredConsumo over the PRD_EVENTO columns; an entry without
        // PRD_EVENTO_OPCIONAL is skipped.
        for (int i = 0; i < this.events.length(); i++) {
            try {
                event_tmp = this.events.getJSONObject(i);

                whichGender = "PRD_EVENTO_M";

                if(gender.equals("F")) {
                    whichGender = "PRD_EVENTO_F";
                }

                if (!event_tmp.getString("PRD_EVENTO_OPCIONAL").equals("S") && event_tmp.getString(whichGender).equals("S")) {
                    return true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Verifica a quantidade de dígitos do número em questão
     */
    private boolean checkNumberPhone() {
        // A selected client card bypasses every phone rule, even when the phone field is empty.
        if(clientCardAux != null) {
            return true;
        }

        EditText numberPhone = findViewById(R.id.phoneCheckin);
        EditText ddd = findViewById(R.id.dddPhoneCheckin);
        String number = numberPhone.getText().toString();
        String dddString = ddd.getText().toString();

        // The DDD needs at least 2 characters and the number at least 8; only length is checked,
        // not that the characters are digits.
        if(dddString.length() < 2){
            dialogMessage(getString(R.string.attention), getString(R.string.invalid_ddd));
            return (false);
        }

        if(number.length() < 8) {
            dialogMessage(getString(R.string.attention), getString(R.string.min_char_phone));
            return (false);
        }

        char digit = number.charAt(0);

        // A number starting with 9, 8 or 7 needs at least 9 characters, and a 9-character number
        // must start with one of them. For example, "91234567" fails, "31234567" passes and
        // "312345678" fails. Lengths above 9 pass with no further check.
        if((digit == '9' || digit == '8' || digit == '7') && number.length() < 9) {
            dialogMessage(getString(R.string.attention), getString(R.string.invalid_phone));
            return (false);
        }

        if(number.length() == 9 && (digit != '9' && digit != '8' && digit != '7')) {
            dialogMessage(getString(R.string.attention), getString(R.string.invalid_phone));
            return (false);
        }

        return (true);
    }

    /**
     * Envia requisição para WebService, através do objeto JSON.
     *
     * @param request String do objeto JSON
     */
    private void requestServer(String request) {
        // The URL is read again for each request, so a changed preference takes effect on the next
        // send.
        RequestVolley requestVolley = new RequestVolley(recoverURLServer());
        // The reply's status_code decides the message. "201" shows success and clears the form,
        // "412" and "410" show card messages, and any other code shows the failure message.
        SingletonVolley.getInstance(this).addToRequestQueue(requestVolley.postRequest(request, "dataCheckin", "addCheckin", new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                Log.w("CHECKIN", result);
                try {
                    JSONObject resultJSON = new JSONObject(result);

                    if (resultJSON.getString("status_code").equals("201")) {
                        dialogMessage(getString(R.string.empty), getString(R.string.action_ok));
                        cleanForm();
                    } else if (resultJSON.getString("status_code").equals("412")) {
                        dialogMessage(getString(R.string.empty), getString(R.string.card_not_enabled));
                    } else if (resultJSON.getString("status_code").equals("410")) {
                        dialogMessage(getString(R.string.empty), getString(R.string.card_already_checkin));
                    } else {
                        dialogMessage(getString(R.string.empty), getString(R.string.action_failed));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse() {
                dialogMessage(getString(R.string.empty), getString(R.string.action_failed));
            }
        }));
        // Refreshes the product lists right after queueing, without waiting for the check-in
        // reply.
        requestEvents(false);
    }

    /**
     * Faz a requisição para o server e verifica se o número de telefone digitado possui cadastro no sistema
     */
    public void requestServerChecking(View view) {
        // Clears name, document, email and gender first, so a lookup that finds nothing leaves
        // them empty while card, DDD and phone stay.
        cleanSearchCheckin();

        EditText ddd = findViewById(R.id.dddPhoneCheckin);
        EditText phone = findViewById(R.id.phoneCheckin);

        String dddString = ddd.getText().toString();
        String phoneString = phone.getText().toString();


        if(!dddString.isEmpty() && !phoneString.isEmpty()) {
            JSONObject checkin = new JSONObject();

            try {
                checkin.put("ddd", ddd.getText().toString());
                checkin.put("telefone", phone.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            RequestVolley requestVolley = new RequestVolley(recoverURLServer());
            // The reply must parse as a non-empty JSON array. An unparsable or empty reply shows
            // the no-data message; otherwise fillCheckin uses its first element.
            SingletonVolley.getInstance(this).addToRequestQueue(requestVolley.postRequest(checkin.toString(), "dataClient", "getDataCheckin", new VolleyCallback() {
                @Override
                public void onSuccessResponse(String result) {
                    Log.w("CHECKIN", result);
                    JSONArray jsonArray = null;
                    try {
                        jsonArray = new JSONArray(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //Checagem para verificar se volta algum valor
                    if(jsonArray == null || !(jsonArray.length() > 0)){
                        dialogMessage(getString(R.string.attention), getString(R.string.no_data_checkin));
                    } else {
                        fillCheckin(result);
                    }
                }

                @Override
                public void onErrorResponse() {
                    dialogMessage(getString(R.string.attention), getString(R.string.error_action));
                }
            }));
            // Reloads the product lists while the lookup is still in flight.
            requestEvents(false);
        } else {
            dialogMessage(getString(R.string.attention), getString(R.string.ddd_phone_empty));
        }
    }

    private void cleanSearchCheckin() {
        EditText name_client = findViewById(R.id.clientCheckin);
        EditText identification = findViewById(R.id.identifyCheckin);
        EditText email = findViewById(R.id.emailCheckin);

        RadioButton male = findViewById(R.id.maleRadio);
        RadioButton female = findViewById(R.id.femaleRadio);

        name_client.setText("");
        identification.setText("");
        email.setText("");

        female.setChecked(false);
        male.setChecked(false);
    }

    /**
     * Preenche informações pessoais de um cliente na tela de checkin
     */
    private void fillCheckin(String response){
        // All four keys are read before any field is set, so a missing key leaves the form
        // untouched and is only logged.
        try {
            JSONArray res = new JSONArray(response);
            JSONObject data = res.getJSONObject(0);

            String name = data.getString("CHK_CLIENTE");
            String identify = data.getString("CHK_DOCUMENTO");
            String email = data.getString("CHK_EMAIL");
            String gender = data.getString("CHK_SEXO");

            //Preencher dados na tela

            EditText name_client = findViewById(R.id.clientCheckin);
            EditText identification = findViewById(R.id.identifyCheckin);
            EditText emailClient = findViewById(R.id.emailCheckin);

            RadioButton female = findViewById(R.id.femaleRadio);
            RadioButton male = findViewById(R.id.maleRadio);

            name_client.setText(name);
            identification.setText(identify);
            emailClient.setText(email);

            // Any gender other than "M" or "F" leaves both options unchecked, as
            // cleanSearchCheckin left them.
            if(gender.equals("M")){
                male.setChecked(true);
                female.setChecked(false);
            } else if(gender.equals("F")){
                male.setChecked(false);
                female.setChecked(true);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void dialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View dialogView = getLayoutInflater().inflate( R.layout.dialog_message, null );

        builder.setView(dialogView);

        TextView text_title = dialogView.findViewById(R.id.title_dialog);

        // An empty title hides the title view entirely; the OK button only dismisses the dialog.
        if(title.isEmpty()){
            text_title.setVisibility(View.GONE);
        } else {
            text_title.setText(title);
            text_title.setVisibility(View.VISIBLE);
        }

        TextView text = dialogView.findViewById(R.id.message_dialog);
        text.setText(message);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public void btClearForm(View view) {
        cleanForm();
    }

    private void cleanForm() {
        EditText code = findViewById(R.id.cardNumberCheckin);
        EditText client = findViewById(R.id.clientCheckin);
        EditText phone = findViewById(R.id.phoneCheckin);
        EditText identify = findViewById(R.id.identifyCheckin);
        EditText email = findViewById(R.id.emailCheckin);
        RadioButton male = findViewById(R.id.maleRadio);
        RadioButton female = findViewById(R.id.femaleRadio);
        ImageButton searchButton = findViewById(R.id.button_search_checkin);
        EditText ddd = findViewById(R.id.dddPhoneCheckin);

        code.setText("");
        code.requestFocus();
        client.setText("");
        phone.setText("");
        identify.setText("");
        email.setText("");
        // The reset selects male by default, whereas cleanSearchCheckin clears both options.
        male.setChecked(true);
        female.setChecked(false);

        // Re-enables the fields and search button that searchClientCard locks.
        code.setEnabled(true);
        client.setEnabled(true);
        phone.setEnabled(true);
        identify.setEnabled(true);
        email.setEnabled(true);
        female.setEnabled(true);
        male.setEnabled(true);
        ddd.setEnabled(true);
        searchButton.setEnabled(true);

        // Restores the stored DDD and drops the selected card, so the next check-in validates the
        // typed phone again.
        setDDD();
        clientCardAux = null;
    }

    private void setDDD(){
        SharedPreferences pref = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        // Falls back to "54" when no prm_ddd preference is stored.
        String ddd = pref.getString("prm_ddd", "54");
        EditText edDDD = findViewById(R.id.dddPhoneCheckin);
        edDDD.setText(ddd);
    }

    /**
     * Requisição de Eventos ao servidor através de método POST encaminhando o gênero
     * @param filterGender Envia o gênero selecionado como filtro
     *
     */
    private void requestEvents(boolean filterGender) {
        if(checkInternetConnection()) {
            // The progress dialog ignores outside touches and is dismissed on success, on a parse
            // error and on a network error.
            final ProgressDialog pd = ProgressDialog.show(this, "", getString(R.string.loading), true);
            pd.setCanceledOnTouchOutside(false);

            RadioButton female = findViewById(R.id.femaleRadio);
            RadioButton male = findViewById(R.id.maleRadio);

            String gender = "";

            // Every call in this class passes false, so the gender sent in these requests is the
            // empty string.
            if(female.isChecked() && filterGender){
                gender = "F";
            } else if(male.isChecked() && filterGender){
                gender = "M";
            }

            JSONObject gender_json = new JSONObject();
            try {
                gender_json.put("gender", gender);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            RequestVolley requestVolley = new RequestVolley(recoverURLServer());
            SingletonVolley.getInstance(this).addToRequestQueue(requestVolley.postRequest(gender_json.toString(), "gender", "getEvent", new VolleyCallback() {
                @Override
                public void onSuccessResponse(String result) {
                    try {
                        JSONObject resultJSON = new JSONObject(result);

                        // A missing later key throws after the earlier fields have been replaced,
                        // and in that case no table is redrawn.
                        events = resultJSON.getJSONArray("eventos");
                        consumacao = resultJSON.getJSONArray("consumacao");
                        ingressos = resultJSON.getJSONArray("ingresso");

                        Log.w("resposta", events.toString());
                        Log.w("resposta", consumacao.toString());
                        Log.w("resposta", ingressos.toString());

                        // The draw methods read the three fields, so they run only after all of
                        // them are assigned.
                        showEvents();
                        showConsumos();
                        showTickets();

                        pd.dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        pd.dismiss();
                    }
                }

                @Override
                public void onErrorResponse() {
                    pd.dismiss();
                }
            }));

        } else {
            dialogMessage(getString(R.string.empty), getString(R.string.no_internet));
        }

    }

    private void showEvents() {
        TableRow rowTable;
        JSONObject tmp;
        // Rebuilds the table from scratch each time. An empty list makes the heading INVISIBLE,
        // which keeps its space.
        TableLayout tableEvents = findViewById(R.id.listEvents);
        tableEvents.removeAllViews();

        TextView title = findViewById(R.id.labelEvents);
        if(events.length() == 0){
            title.setVisibility(View.INVISIBLE);
        } else {
            title.setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < events.length(); i++) {
            try {
                rowTable = (TableRow) LayoutInflater.from(this).inflate(R.layout.table_row_events, null);
                tmp = events.getJSONObject(i);

                String whichGender = "";

                if(tmp.getString("PRD_EVENTO_F").equals("S")){
                    whichGender = "F";
                }

                // The gender column reads "F", "M", "F/M" or stays blank; both flags set gives
                // "F/M".
                if(tmp.getString("PRD_EVENTO_M").equals("S")){
                    if(whichGender.isEmpty()){
                        whichGender = "M";
                    } else {
                        whichGender += "/M";
                    }
                }

                ((TextView)rowTable.findViewById(R.id.event_name)).setText(tmp.getString("PRD_NOME"));
                ((TextView)rowTable.findViewById(R.id.event_gender)).setText(whichGender);
                ((TextView)rowTable.findViewById(R.id.event_price)).setText("R$" + String.format("%.2f", tmp.getDouble("PRD_PRECOVENDA")));

                tableEvents.addView(rowTable);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void showConsumos() {
        TableRow rowTable;
        JSONObject tmp;
        // Same layout and rules as showEvents over the consumação list, with an extra price
        // column.
        TableLayout tableConsumacao = findViewById(R.id.listConsumacao);
        tableConsumacao.removeAllViews();

        TextView title = findViewById(R.id.labelConsumacao);
        if(consumacao.length() == 0){
            title.setVisibility(View.INVISIBLE);
        } else {
            title.setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < consumacao.length(); i++) {
            try {
                rowTable = (TableRow) LayoutInflater.from(this).inflate(R.layout.table_row_events, null);
                tmp = consumacao.getJSONObject(i);

                String whichGender = "";

                if(tmp.getString("PRD_CONSUMACAO_F").equals("S")){
                    whichGender = "F";
                }

                if(tmp.getString("PRD_CONSUMACAO_M").equals("S")){
                    if(whichGender.isEmpty()){
                        whichGender = "M";
                    } else {
                        whichGender += "/M";
                    }
                }

                ((TextView)rowTable.findViewById(R.id.event_name)).setText(tmp.getString("PRD_NOME"));
                ((TextView)rowTable.findViewById(R.id.event_gender)).setText(whichGender);
                ((TextView)rowTable.findViewById(R.id.event_price)).setText("R$" + String.format("%.2f", tmp.getDouble("PRD_PRECOVENDA")));

                // A positive PRD_VLRINGRESSO shows a second price labelled "Morto:"; for example,
                // 10 displays "R$10.00" under that label.
                if(optDouble(tmp, "PRD_VLRINGRESSO") > 0){
                    ((TextView)rowTable.findViewById(R.id.ingresso_price)).setText("Morto:\nR$" + String.format("%.2f", tmp.getDouble("PRD_VLRINGRESSO")));
                    rowTable.findViewById(R.id.ingresso_price).setVisibility(View.VISIBLE);
                }

                tableConsumacao.addView(rowTable);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0.0 for a null object, a missing key or a JSON null. Otherwise it uses
     * JSONObject.optDouble, which gives NaN for a value that cannot be read as a number. NaN > 0
     * is false, so callers treat it like zero.
     */
    private Double optDouble(JSONObject json, String key){
        if(json == null){
            return 0.0;
        }

        return (json.has(key) && !json.isNull(key)) ? json.optDouble(key) : 0.0;
    }

    private void showTickets() {
        TableRow rowTable;
        JSONObject tmp;
        // Same layout and rules as showEvents over the ingresso list, using the PRD_INGRESSO
        // flags.
        TableLayout tableIngressos = findViewById(R.id.listIngressos);
        tableIngressos.removeAllViews();

        TextView title = findViewById(R.id.labelIngressos);
        if(ingressos.length() == 0){
            title.setVisibility(View.INVISIBLE);
        } else {
            title.setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < ingressos.length(); i++) {
            try {
                rowTable = (TableRow) LayoutInflater.from(this).inflate(R.layout.table_row_events, null);
                tmp = ingressos.getJSONObject(i);

                String whichGender = "";

                if(tmp.getString("PRD_INGRESSO_F").equals("S")){
                    whichGender = "F";
                }

                if(tmp.getString("PRD_INGRESSO_M").equals("S")){
                    if(whichGender.isEmpty()){
                        whichGender = "M";
                    } else {
                        whichGender += "/M";
                    }
                }

                ((TextView)rowTable.findViewById(R.id.event_name)).setText(tmp.getString("PRD_NOME"));
                ((TextView)rowTable.findViewById(R.id.event_gender)).setText(whichGender);
                ((TextView)rowTable.findViewById(R.id.event_price)).setText("R$" + String.format("%.2f", tmp.getDouble("PRD_PRECOVENDA")));

                tableIngressos.addView(rowTable);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Verifica e mostra o botão de ClienteCard
     */
    private void showHideButtonClientCard(){
        clientCardRepository rep = new clientCardRepository(this);
        // Selects every stored card only to count them; INVISIBLE keeps the button's space in the
        // layout.
        ArrayList<clientCard> clientCardsList = rep.select(null, null,null,null,null,null);

        ImageButton clientCardButton = findViewById(R.id.button_client_card);

        if(clientCardsList.size() > 0){
            clientCardButton.setVisibility(View.VISIBLE);
        } else {
            clientCardButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Busca o número digitado da pulseira
     */
    public void searchClientCard(View view) {
        EditText number_card = findViewById(R.id.cardNumberCheckin);
        String value = number_card.getText().toString();

        if(!value.isEmpty()){
            //Buscar ClienteCard na base

            clientCardRepository rep = new clientCardRepository(this);
            // Matches stored cards on the exact card text; the first match fills the form and
            // locks it.
            ArrayList<clientCard> clientCardsList = rep.select("card = ?", new String[]{value}, null, null, null, null);

            EditText client = findViewById(R.id.clientCheckin);
            EditText identify = findViewById(R.id.identifyCheckin);
            EditText email = findViewById(R.id.emailCheckin);
            EditText ddd = findViewById(R.id.dddPhoneCheckin);
            EditText number = findViewById(R.id.phoneCheckin);
            RadioButton female = findViewById(R.id.femaleRadio);
            RadioButton male = findViewById(R.id.maleRadio);
            ImageButton searchButton = findViewById(R.id.button_search_checkin);

            if(clientCardsList.size() > 0){
                //Selecionar resultados
                clientCard clientCardAux;

                // This local shadows the field until it is copied into the field below.
                clientCardAux = clientCardsList.get(0);

                //Checagem do sexo
                if("M".equals(clientCardAux.getClientGender())){
                    male.setChecked(true);
                    female.setChecked(false);
                } else {
                    female.setChecked(true);
                    male.setChecked(false);
                }

                //Preencher nome, identificação, e-mail, telefone e ddd
                client.setText(clientCardAux.getClientName());
                identify.setText(clientCardAux.getClientDocument());
                email.setText(clientCardAux.getClientEmail());
                String number_phone = clientCardAux.getClientTel();

                // A missing number leaves the field empty. Up to 9 characters is taken as the number
                // alone, and the current DDD is kept. Anything longer is split into a 2-digit DDD
                // plus the rest; for example, "11987654321" becomes "11" and "987654321".
                if(number_phone == null || number_phone.length() <= 9) {
                    number.setText(number_phone);
                } else {
                    ddd.setText(number_phone.substring(0, 2));
                    number.setText(number_phone.substring(2));
                }

                // Stored only after the form is filled, so checkNumberPhone and getDataCheckin see
                // the card from now on.
                this.clientCardAux = clientCardAux;

                //Trava campos de informações
                female.setEnabled(false);
                male.setEnabled(false);
                client.setEnabled(false);
                identify.setEnabled(false);
                email.setEnabled(false);
                number.setEnabled(false);
                ddd.setEnabled(false);

                //Desabilita procura de novo ClienteCard
                searchButton.setEnabled(false);

                //Fecha teclado
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard using the window token of the view that triggered the search.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } else {
                // With no match, the whole form is reset, the typed card is put back and focus
                // moves to the phone for manual entry.
                cleanForm();
                number_card.setText(value);
                number.requestFocus();
            }
        } else {
            // An empty card field just resets the form.
            cleanForm();
        }
    }

    /**
     * Builds the order the same way as objOrder_checkin, but the item carries PRD_VLRINGRESSO as
     * its unit value. A null product returns null before anything is stored. A missing PRD_CODIGO
     * throws before any insert; any JSON error becomes an Exception naming Consumação.
     */
    private JSONObject obj_orderIngressoConsumacao(JSONObject consumacao) throws Exception {
        if(consumacao == null){
            return null;
        }

        try {
            int prod = consumacao.getInt("PRD_CODIGO");

            Date dt = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String sdt = sdf.format(dt);
            String device = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            long syncroId = System.currentTimeMillis()/1000;

            Order order = new Order();
            order.setDate(sdt);
            order.setDevice(device);
            order.setSyncroId(Long.valueOf(syncroId).toString());

            SharedPreferences preferences = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
            int waiter = preferences.getInt("frn_code", 0);
            order.setWaiter(waiter);

            orderRepository rep = new orderRepository(this);
            Long orderId = rep.insert(order);
            order.setOrderId(orderId);
            order.setConfirmed(2);
            rep.updateOrderConfirmed("orderId = ?", new String[]{String.valueOf(order.getOrderId())}, "2");

            JSONArray orders = null;

            JSONObject tmpOrder = order.toJson();
            orders = new JSONArray();
            itemOrder item = obj_itemIngressoConsumacao(orderId, prod, optDouble(consumacao, "PRD_VLRINGRESSO"));

            JSONArray jsonArrayOrder = new JSONArray();
            jsonArrayOrder.put(item.toJson());
            jsonArrayOrder.put(new JSONArray());

            orders.put(jsonArrayOrder);
            tmpOrder.put("items", orders);

            return tmpOrder;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new Exception(String.format(getString(R.string.error_insert_checkin_extra), "Consumação"));
        }
    }

    /**
     * Like objItemOrder_checkin, but sets the unit value and the fixed note "INGRESSO CONSUMACAO".
     * The card field must hold an integer, or parseInt throws.
     */
    private itemOrder obj_itemIngressoConsumacao(Long orderId, int prod, Double vunit) {
        EditText code = findViewById(R.id.cardNumberCheckin);

        itemOrder item = new itemOrder();
        item.setOrderId(orderId);
        item.setQuantity(1.0);
        item.setNotes("INGRESSO CONSUMACAO");
        item.setCard(Integer.parseInt(code.getText().toString()));
        item.setProdId(prod);
        item.setConfirmed("S");
        item.setVunit(vunit);

        itemRepository itemRep = new itemRepository(this);
        Long itemId = itemRep.insert(item);
        item.setItemId(Integer.parseInt(itemId.toString()));

        return item;
    }
}
