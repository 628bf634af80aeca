/*
 * Drives the start screen: on every resume it asks the server for the current period, and when the
 * stored period_id is missing or differs it offers a resync. That resync downloads the product
 * payload, stores the new period, resets the waiter and rebuilds the local tables on a background
 * task. Once data is current, the waiter rows read from the local repository fill both the toolbar
 * spinner and a blocking dialog; when the password parameter is set, the dialog checks the
 * password locally first and then with the server. The chosen waiter lives in shared preferences
 * as frn_code, with -1 meaning none, and the floating button opens an order only once products
 * exist and a waiter is set. The garcons field is shared by the waiter methods and is filled only
 * by atualizaArrayGarcomSpinner, so that method must run before any of them.
 */
package com.draravia;

import Util.SincronizaDados;
import Util.Utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dao.clientCardRepository;
import dao.flavorRepository;
import dao.localProducaoRepository;
import dao.orderRepository;
import dao.otherItemRepository;
import dao.othersRepository;
import dao.prodDayWeekRepository;
import dao.prodFlavorRepository;
import dao.productOtherRepository;
import dao.productRepository;
import dao.waiterRepository;

import helper.HintAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import model.Order;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.RequestVolley;
import server.SingletonVolley;
import server.VolleyCallback;

public class MainActivity extends AppCompatActivity {

    /**
     * Kept so that a later call can dismiss a dialog that is still open, and so that the save
     * button and the server login callback can close it.
     */
    private AlertDialog alertaWaiter;
    /**
     * Waiter rows ordered by waiterName; the spinner and dialog lists are built from it in the
     * same order, so a selected position is used directly as an index back into this array to read
     * waiterId and waiterName.
     */
    private JSONArray garcons;
    /**
     * Held across calls so a repeated period check, for example from a second onResume, cancels
     * the old dialog instead of stacking another one.
     */
    private SweetAlertDialog dialogPeriodo;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FloatingActionButton fab = findViewById(R.id.fab);
        // The button never opens an order directly; iniciaPedido first checks for synced products
        // and a chosen waiter.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iniciaPedido();
            }
        });
        // Loads the logo with the signature already stored, so Glide can reuse its cached image
        // until a sync writes a new signature.
        setLogo();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Runs on every resume, including returns from checkin, configuration or expenditure
        // screens, so a server period change is noticed whenever this screen comes back.
        checaNovoPeriodo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Manual update passes null, so the stored period_id and waiter stay as they are and only
        // the product data is refreshed.
        if (id == R.id.action_update) {
            sincronizaDados(null);
            return true;
        } else if (id == R.id.action_config) {
            startConfigurationActivity();
        } else if (id == R.id.action_checkin) {
            startCheckinActivity();
        } else if (id == R.id.action_logoff) {
            // Logoff falls through to super, so the menu item is still reported as not handled
            // here.
            deletePeriodID();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clearing period_id makes comparaPeriodo treat whatever period the server reports as new,
     * which forces the resync dialog; that resync then resets frn_code to -1, so a waiter must be
     * chosen again.
     */
    private void deletePeriodID(){
        SharedPreferences prefs = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("period_id", null);
        editor.commit();
        checaNovoPeriodo();
    }

    private void startCheckinActivity(){
        SharedPreferences prefs = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        String prm_autocheckin = prefs.getString("prm_autocheckin", "N");
        // When the auto-checkin parameter is "S", the checkin screen is blocked and only a warning
        // is shown.
        if (prm_autocheckin != null && prm_autocheckin.equals("S")){
            SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            pDialog.setTitleText("Atenção").setContentText(getString(R.string.autocheckin_selected)).setConfirmText("Ok").show();
        } else {
            startActivity(new Intent(this, CheckinActivity.class));
        }

    }

    private void startConfigurationActivity(){
        startActivity(new Intent(this, ConfigurationActivity.class));
    }

    public void startExpenditureActivity(View view){
        startActivity(new Intent(this, ExpenditureActivity.class));
    }

    public void startOrderExpenditureActivity(View view){
        startActivity(new Intent(this, OrderExpenditureActivity.class));
    }

    /**
     * novoPeriodo is non-null only when called from the new-period dialog; the menu update passes
     * null.
     */
    private void sincronizaDados(final String novoPeriodo){

        // Without a connection only a message is shown; nothing is fetched and no preference
        // changes.
        if (Utils.checkInternetConnection(this)){
            // Writing a fresh signature before setLogo changes Glide's cache key, so the logo is
            // downloaded again instead of taken from cache.
            updateSignatureLogo();
            setLogo();

            final SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            pDialog.setTitleText("Buscando ...");
            pDialog.setCancelable(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();

            String url = Utils.recoverURLServer(this) + "?getProducts=1";
            RequestVolley requestVolley = new RequestVolley(url);
            SingletonVolley.getInstance(this).addToRequestQueue(requestVolley.getRequest(new VolleyCallback() {
                @Override
                public void onSuccessResponse(String result) {
                    pDialog.dismiss();
                    // The new period is stored only after the product fetch succeeds, so a failed
                    // fetch keeps the old value and the next resume offers the dialog again.
                    // Resetting frn_code to -1 makes janelaEscolheGarcom demand a waiter once the
                    // save finishes.
                    if (novoPeriodo != null) {
                        SharedPreferences.Editor editor = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE).edit();
                        editor.putString("period_id", novoPeriodo);
                        editor.putInt("frn_code", -1);
                        editor.commit();
                        new SincronizaDados(MainActivity.this).limpaPedidos();
                    }
                    // Parsing and database writes run off the main thread; the waiter UI is
                    // refreshed in onPostExecute only after they finish.
                    AsyncTaskSalvaDados salvadados = new AsyncTaskSalvaDados(result);
                    salvadados.execute();
                }

                @Override
                public void onErrorResponse() {
                    // On failure the period_id and frn_code are left unchanged.
                    pDialog.cancel();
                    SweetAlertDialog eDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE);
                    eDialog.setTitleText("Desculpe").setContentText("Feche e abra novamente o app.").show();
                }
            }));
        } else {
            SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
            pDialog.setTitleText("Atenção").setContentText(getString(R.string.no_internet)).show();
        }
    }

    /**
     * Returns null on success or the exception text on failure, and onPostExecute reads only
     * whether that value is null.
     */
    private class AsyncTaskSalvaDados extends AsyncTask<String, String, String> {

        private String json;
        private SweetAlertDialog pDialog;

        public AsyncTaskSalvaDados(String jsonString) {
            json = jsonString;
        }

        protected void onPreExecute(){
            // The dialog is created here on the main thread and dismissed in onPostExecute,
            // bracketing the background save.
            pDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            pDialog.setTitleText("Salvando ...");
            pDialog.setCancelable(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
        }
        protected void onPostExecute(String result) {
            pDialog.dismiss();
            // A non-null result means doInBackground caught a JSONException, so the waiter spinner
            // is not rebuilt.
            if (result != null) {
                SweetAlertDialog eDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE);
                eDialog.setTitleText("Desculpe").setContentText("Feche e abra novamente o app.").show();
            } else {
                // Both steps reread the freshly inserted waiters; the spinner must be built first
                // because it sets garcons, which janelaEscolheGarcom reads.
                atualizaArrayGarcomSpinner();
                janelaEscolheGarcom();
            }
        }
        protected String doInBackground(String... args) {
            try {
                SincronizaDados sinc = new SincronizaDados(MainActivity.this);
                JSONObject jsonObj = new JSONObject(json);
                // Local data is deleted before any insert, so the tables hold only what this
                // payload provides.
                deleteProducts();
                sinc.insertProducts(jsonObj);
                sinc.insertFlavors(jsonObj);
                sinc.insertTimeProducts(jsonObj);
                sinc.insertProdFlavor(jsonObj);
                // "outros" is the only optional key; a missing "garcons", "clienteComanda",
                // "parametros", "ddd" or "local_producao" throws JSONException, which is returned
                // as the error text.
                if (jsonObj.has("outros"))
                    sinc.insertProductOthers(jsonObj.getJSONArray("outros"));
                sinc.insertWaiters(jsonObj.getJSONArray("garcons"));
                sinc.insertclientCard(jsonObj.getJSONArray("clienteComanda"));
                sinc.insertParameters(jsonObj.getJSONArray("parametros"), jsonObj.getString("ddd"));
                sinc.insertLocalProducao(jsonObj.getJSONArray("local_producao"));

            } catch (JSONException e) {
                e.printStackTrace();
                return e.toString();
            }
            return null;
        }
    }

    private void atualizaArrayGarcomSpinner(){
        // Reloads waiters from the local repository ordered by waiterName and replaces the shared
        // garcons array that the other waiter methods index into.
        garcons = new waiterRepository(this).select(null,null,null,null, "waiterName",null);

        ArrayList<String> listaGarcons = new ArrayList<String>();
        for (int i = 0; i < garcons.length(); i++) {
            try {
                listaGarcons.add(garcons.getJSONObject(i).get("waiterName").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The trailing blank entry sits at index garcons.length(); with 3 waiters the list has 4
        // entries and index 3 is the blank one, which salvaGarcomSelecionado ignores.
        listaGarcons.add(" ");

        Spinner spinner = findViewById(R.id.spinnerActionBar);

        HintAdapter spinnerArrayAdapter = new HintAdapter(this, listaGarcons, R.layout.item_spinner_main);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The listener is attached before setAdapter, so selection changes made further down also
        // reach salvaGarcomSelecionado.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                salvaGarcomSelecionado(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) { }
        });
        spinner.setAdapter(spinnerArrayAdapter);
        // Selects the position given by the adapter's own count; the stored waiter, if any, is
        // applied afterwards by setaGarcomNoSpinner.
        spinner.setSelection(spinnerArrayAdapter.getCount());

        SharedPreferences prefs = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        String prm_senhagarcom = prefs.getString("prm_passwordwaiter", "N");

        // With the password parameter set ("S", any case), the toolbar spinner is disabled, so the
        // waiter can be changed only through the password dialog.
        if (prm_senhagarcom != null && prm_senhagarcom.toUpperCase().equals("S")){
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }
        setaGarcomNoSpinner();
    }

    private void setaGarcomNoSpinner(){
        SharedPreferences prefs = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        // -1 is the "no waiter" sentinel written by a new-period sync; in that case the spinner
        // keeps the selection set above.
        int frn_code = prefs.getInt("frn_code", -1);

        if (frn_code != -1) {
            for (int i = 0; i < garcons.length(); i++) {
                try {
                    JSONObject objeto = garcons.getJSONObject(i);
                    // Matches on waiterId rather than name; if no row matches, for example after
                    // the waiter was removed on the server, the selection is not changed.
                    if (objeto.getInt("waiterId") == frn_code) {
                        Spinner spinner = findViewById(R.id.spinnerActionBar);
                        spinner.setSelection(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void salvaGarcomSelecionado(int position){
        try {
            // Positions at or past garcons.length(), such as the blank entry, save nothing and
            // keep the previous waiter.
            if (position < garcons.length()){
                SharedPreferences prefs = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                JSONObject objeto = garcons.getJSONObject(position);
                Spinner spinner = findViewById(R.id.spinnerActionBar);
                // Both id and name are written together, so frn_code and frn_name always describe
                // the same row.
                editor.putInt("frn_code", objeto.getInt("waiterId"));
                editor.putString("frn_name", objeto.get("waiterName").toString());
                editor.commit();
                // Keeps the toolbar spinner in step when the choice came from the dialog rather
                // than from the spinner itself.
                spinner.setSelection(position);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateSignatureLogo(){
        SharedPreferences prefs = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Current time in milliseconds is used only as a changing value; any new string
        // invalidates Glide's cached logo.
        editor.putString("signature_logo", String.valueOf(System.currentTimeMillis()));
        editor.commit();
    }

    /**
     * Called from the background task, so it must not touch views; it calls delete(null, null) on
     * each of the ten repositories that the following inserts refill.
     */
    public void deleteProducts(){
        new prodFlavorRepository(this).delete(null,null);
        new prodDayWeekRepository(this).delete(null,null);
        new flavorRepository(this).delete(null,null);
        new othersRepository(this).delete(null,null);
        new otherItemRepository(this).delete(null,null);
        new productOtherRepository(this).delete(null,null);
        new productRepository(this).delete(null,null);
        new waiterRepository(this).delete(null,null);
        new clientCardRepository(this).delete(null,null);
        new localProducaoRepository(this).delete(null,null);
    }

    private void checaNovoPeriodo(){
        // The progress dialog cannot be cancelled by back press, so the screen stays blocked until
        // the server answers or fails.
        final SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pDialog.setTitleText("Verificando periodo ...");
        pDialog.setCancelable(false);
        pDialog.show();

        String url = Utils.recoverURLServer(this) + "?getPeriod=1";
        RequestVolley requestVolley = new RequestVolley(url);
        SingletonVolley.getInstance(this).addToRequestQueue(requestVolley.getRequest(new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                pDialog.cancel();
                // Called only on a successful response, before the body is parsed.
                Utils.saveWifiSupported(MainActivity.this);
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    // Only the first element is read; its PER_CODIGO is turned into a string for
                    // the comparison with the stored period_id.
                    if (jsonArray.length() > 0){
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        comparaPeriodo(jsonObject.get("PER_CODIGO").toString());
                    } else {
                        // An empty array means the server reports no open period; the only button
                        // closes this activity, so no order can be started.
                        SweetAlertDialog dialogSemPeriodo = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.WARNING_TYPE);
                        dialogSemPeriodo.setTitleText("Atenção").setContentText("Não tem periodo iniciado no siscom.").setConfirmText("Ok");
                        dialogSemPeriodo.setCanceledOnTouchOutside(false);
                        dialogSemPeriodo.setCancelable(false);
                        dialogSemPeriodo.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                dialogSemPeriodo.cancel();
                                // finishAndRemoveTask exists only from API 21, so older devices
                                // just finish the activity.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    finishAndRemoveTask();
                                else
                                    finish();
                            }
                        });
                        dialogSemPeriodo.show();
                    }
                } catch (JSONException e) {
                    SweetAlertDialog eDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE);
                    eDialog.setTitleText("Desculpe").setContentText("Feche e abra novamente o app.").show();
                }
            }
            @Override
            public void onErrorResponse() {
                pDialog.cancel();
                SweetAlertDialog eDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE);
                eDialog.setTitleText("Desculpe").setContentText("Não conseguimos conectar no servidor!").show();
            }
        }));
    }

    private void comparaPeriodo(String periodoServidor){
        final SharedPreferences sharedPref = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        String period_id = sharedPref.getString("period_id", null);

        // The comparison is between strings; for example a stored "41" and a server "42" open the
        // dialog, and equal values skip straight to the waiter UI.
        if (period_id == null || !periodoServidor.equals(period_id)){
            if (dialogPeriodo != null && dialogPeriodo.isShowing()){
                dialogPeriodo.cancel();
            }

            // Not cancelable, so the user can only go on by confirming, which starts the sync with
            // the new period.
            dialogPeriodo = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
            dialogPeriodo.setTitleText("Atenção").setContentText("Novo periodo encontrado!")
                    .setCustomImage(R.drawable.drawable_logo_memoria);
            dialogPeriodo.setCancelable(false);
            dialogPeriodo.setCanceledOnTouchOutside(false);
            dialogPeriodo.setConfirmText("CONECTAR!");
            dialogPeriodo.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog){
                    dialogPeriodo.dismiss();
                    // The period is passed through so it is saved only after the products download
                    // succeeds.
                    sincronizaDados(periodoServidor);
                }
            });
            dialogPeriodo.show();
        } else {
            // Same period: no download, but the waiter spinner and, when none is stored, the
            // waiter dialog are shown again.
            atualizaArrayGarcomSpinner();
            janelaEscolheGarcom();
        }
    }

    private void iniciaPedido(){
        // Products are checked before the waiter, so with an empty database the sync message takes
        // precedence.
        if (quantidadeProdutos() == 0){
            SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            pDialog.setTitleText("Não há produtos sincronizados.")
                    .setContentText("Por favor, sincronize dados.")
                    .setConfirmText("Ok")
                    .show();
        } else if (!garcomSelecionado()){
            SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
            pDialog.setTitleText("Não há garçom selecionado.")
                    .setContentText("Faça logoff e tente novamente.")
                    .setConfirmText("Ok")
                    .show();
        } else {
            janelaNumeroMesa();
        }
    }

    private void janelaEscolheGarcom(){
        // Nothing happens when a waiter is already stored; the dialog appears only while frn_code
        // is -1.
        if (!garcomSelecionado()) {
            if (garcons.length() > 0) {

                // Unlike the toolbar list, this one has no trailing blank entry, so every dialog
                // position maps to a row in garcons.
                ArrayList<String> listaGarcons = new ArrayList<String>();
                for (int i = 0; i < garcons.length(); i++) {
                    try {
                        listaGarcons.add(garcons.getJSONObject(i).get("waiterName").toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                criaDialogGarcom(listaGarcons);

            } else {
                SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
                pDialog.setTitleText("Não há garçom na base de dados.")
                        .setContentText("Por favor, faça a sincronia")
                        .setConfirmText("Ok")
                        .show();
            }
        }
    }

    private void criaDialogGarcom(ArrayList<String> listaGarcons){
        // Dismissing an open dialog first keeps at most one waiter dialog on screen after repeated
        // syncs or resumes.
        if (alertaWaiter != null && alertaWaiter.isShowing())
            alertaWaiter.dismiss();

        final View view = this.getLayoutInflater().inflate(R.layout.spinner_waiter, null);
        final Spinner spinner_dialog = view.findViewById(R.id.waiter);
        spinner_dialog.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listaGarcons));

        SharedPreferences prefs = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        final String prm_senhagarcom = prefs.getString("prm_passwordwaiter", "N");

        // The password field is shown only for an exact "S"; the save handler below uses the same
        // test to decide whether a password is checked.
        if (prm_senhagarcom != null && prm_senhagarcom.equals("S")){
            view.findViewById(R.id.layout_password).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.layout_password).setVisibility(View.GONE);
        }

        view.findViewById(R.id.btSaveWaiter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = view.findViewById(R.id.password_waiter);
                String senha = editText.getText().toString();
                // The field is cleared as soon as it is read, so a retry after a wrong password
                // starts empty.
                editText.setText("");
                int posicao_selecionado = spinner_dialog.getSelectedItemPosition();

                if (prm_senhagarcom == null || !prm_senhagarcom.equals("S")) {
                    alertaWaiter.dismiss();
                    salvaGarcomSelecionado(posicao_selecionado);
                } else {
                    try {
                        JSONObject objeto = garcons.getJSONObject(posicao_selecionado);
                        // A local match closes the dialog at once; a mismatch is not rejected here
                        // but sent to the server, which may accept a password the local copy does
                        // not have.
                        if (senha.equals(objeto.getString("waiterPassword"))) {
                            alertaWaiter.dismiss();
                            salvaGarcomSelecionado(posicao_selecionado);
                        } else {
                            requestLoginWaiter(objeto, posicao_selecionado, senha);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attention));
        builder.setView(view);
        // Not cancelable, so the dialog closes only through a successful save.
        builder.setCancelable(false);
        alertaWaiter = builder.create();
        alertaWaiter.show();
    }

    /**
     * Sends the typed password and the waiter's id to the server; the dialog stays open unless the
     * answer says logged is true.
     */
    private void requestLoginWaiter(JSONObject objeto, final int posicao_selecionado,  final String senha){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("senha", senha);
            // optInt yields 0 when waiterId is absent, so the request is still sent rather than
            // failing here.
            jsonObject.put("frn_codigo",objeto.optInt("waiterId"));
        } catch (JSONException e) {
            SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
            pDialog.setTitleText("Desculpe").setContentText("Não conseguimos verificar a senha no servidor.").show();
            return;
        }

        final SweetAlertDialog pDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pDialog.setTitleText("Aguarde ...");
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();

        String url = Utils.recoverURLServer(this);
        RequestVolley requestVolley = new RequestVolley(url);
        // The body is the JSON string, passed to postRequest with the strings "data" and
        // "loginWaiter"; the base server URL is used without a query string.
        SingletonVolley.getInstance(this).addToRequestQueue(requestVolley.postRequest(jsonObject.toString(), "data", "loginWaiter", new VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                pDialog.dismiss();
                try {
                    JSONObject resposta = new JSONObject(result);
                    // A reply without a boolean "logged" throws JSONException and shows the same
                    // error as a network failure.
                    if (resposta.getBoolean("logged")){
                        if (alertaWaiter != null)
                            alertaWaiter.dismiss();
                        // The position captured when the button was pressed is saved, even if the
                        // spinner selection changed during the request.
                        salvaGarcomSelecionado(posicao_selecionado);
                    } else {
                        SweetAlertDialog sDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE);
                        sDialog.setTitleText("Atenção").setContentText(getString(R.string.invalid_password)).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SweetAlertDialog sDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE);
                    sDialog.setTitleText("Desculpe").setContentText("Não conseguimos verificar a senha no servidor.").show();
                }
            }

            @Override
            public void onErrorResponse() {
                pDialog.dismiss();
                SweetAlertDialog sDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE);
                sDialog.setTitleText("Desculpe").setContentText("Não conseguimos verificar a senha no servidor.").show();
            }
        }));
    }

    public void janelaNumeroMesa(){
        // When tables are not used, the number dialog is skipped and the order is created with
        // table 0.
        if (!Utils.recoverDontUseTable(this)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View viewDialog = getLayoutInflater().inflate(R.layout.dialog_table, null);
            builder.setView(viewDialog);
            ((TextView)viewDialog.findViewById(R.id.textView)).setText(getString(R.string.table_number));

            EditText editText = viewDialog.findViewById(R.id.inputBox);
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is forced open so the number can be typed at once; both buttons hide it
            // again before the dialog closes.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EditText editText = viewDialog.findViewById(R.id.inputBox);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    // The raw text is passed on; an empty entry is ignored by startOrderActivity.
                    startOrderActivity(editText.getText().toString());
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    EditText editText = viewDialog.findViewById(R.id.inputBox);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    dialogInterface.cancel();
                }
            });
            builder.show();
        } else {
            startOrderActivity("0");
        }
    }

    /**
     * An empty table string does nothing; otherwise the order is created and stored first, then
     * passed in the intent.
     */
    public void startOrderActivity(String table){
        if (!table.isEmpty()){
            Order order = createOrder(Integer.parseInt(table));
            Intent intent = new Intent(this, OrderActivity.class);
            intent.putExtra("order", order);
            startActivity(intent);
            // This activity is finished after the order screen starts.
            finish();
        }
    }

    private boolean garcomSelecionado(){
        SharedPreferences prefs = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        // -1 is both the default and the value written on a new period, so either case counts as
        // no waiter.
        int frn_code = prefs.getInt("frn_code", -1);
        if (frn_code == -1)
            return false;
        else
            return true;
    }

    private int quantidadeProdutos(){
        // Counts rows by loading the whole product table and taking the array length.
        return new productRepository(this).select(null,null,null,null,null,null).length();
    }

    private void setLogo(){
        ImageView img = findViewById(R.id.img_logo);
        // The same drawable is used as placeholder and error image, so a failed download still
        // shows a logo.
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.drawable.logo_smart)
                .fitCenter()
                .error(R.drawable.logo_smart)
                .transforms(new RoundedCorners(16))
                .signature(new ObjectKey(recoverSignatureLogo()));

            String urlServidor = Utils.recoverURLServer(this);
            // For a server URL of the form base/bar.php, split keeps "base/" and the result is
            // "base/logobar.png"; split takes a regular expression and cuts at the first "bar" in
            // the whole URL.
            if (urlServidor != null) {
                // the logo is served from the same base path as the server script
                urlServidor = urlServidor.split("bar")[0] + "logobar.png";
                Glide.with(this).load(urlServidor).apply(requestOptions).into(img);
            }
            else
                Glide.with(this).load(R.drawable.logo_smart).apply(requestOptions).into(img);

    }

    private String recoverSignatureLogo(){
        SharedPreferences prefs = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        String signature_logo = prefs.getString("signature_logo", null);
        // Without a stored signature each call builds a new key from the current time, so the
        // cached logo is not reused until a sync stores one.
        if (signature_logo == null)
            signature_logo = String.valueOf(System.currentTimeMillis());

        return signature_logo;
    }

    public Order createOrder(int table){
        Date date = new Date();
        // The date is formatted with the device's default time zone and locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateFormated = format.format(date);
        Context context = getApplicationContext();
        String device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        Order order = new Order();
        order.setTable(table);
        order.setDate(dateFormated);
        order.setDevice(device_id);
        // The sync id is the current time in whole seconds as a string; 12,345,678 ms gives
        // "12345".
        order.setSyncroId(Long.valueOf(System.currentTimeMillis()/1000).toString());
        order.setObs("");
        // Defaults to 0 rather than -1, but iniciaPedido has already required a stored waiter
        // before this runs.
        order.setWaiter(getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE).getInt("frn_code", 0));
        // The order is inserted before the intent is built, and the value returned by insert
        // becomes its orderId, so OrderActivity receives an order that already exists locally.
        order.setOrderId(new orderRepository(this).insert(order));
        return order;
    }

}
