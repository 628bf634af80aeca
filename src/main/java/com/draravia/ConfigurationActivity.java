/*
 * Configuration screen that shows and saves connection and behaviour settings, all kept in one
 * private shared-preferences file. onCreate copies stored values into the widgets, loads
 * production locations from a local repository, and asks the server for the waiter list. The two
 * JSONArray fields hold those lists so that saveConfig can turn spinner positions back into codes.
 * saveConfig writes every setting in one commit, rebuilding the server URL from four address
 * fields and a port, then reloads the waiters from that URL. testConfig checks the stored URL
 * against the server and reports the result in a dialog.
 */
package com.draravia;

import Util.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import dao.localProducaoRepository;
import dao.waiterRepository;

import helper.NotificationApp;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.RequestVolley;
import server.SingletonVolley;
import server.VolleyCallback;

public class ConfigurationActivity extends AppCompatActivity {
    /**
     * Stays null until the first successful waiter response, and offline loads leave it unchanged.
     * saveConfig reads null as "list not loaded" and keeps the stored waiter code. Spinner
     * positions match array indexes because the spinner entries are built in array order, with one
     * blank entry added after the last waiter.
     */
    private JSONArray waiters;
    /**
     * Filled by showSpinneAmbiente. Its indexes sit two below the matching spinner positions,
     * because the spinner starts with two fixed entries.
     */
    private JSONArray ambientes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the helpers below, since each of them looks up its widgets
        // with findViewById.
        setContentView(R.layout.activity_configuration);

        try {
            // A lookup failure is only printed, and the version text keeps its layout default.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView)findViewById(R.id.version_app)).setText(String.format(getString(R.string.version), version));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Each recover call copies one stored preference into its widget; the calls don't depend
        // on each other's results.
        showIpLocal();
        defineDevice();
        recoverURL();
        // Asynchronous: the waiter spinner is filled, and the stored waiter selected, only when
        // the server response arrives.
        getWaiters();
        recoverConfigPrice();
        recoverDontUseCard();
        recoverDontUseTable();
        recoverUseUniqCard();
        recoverShowConsumacao();
        recoverWifiSupported();
        showSpinneAmbiente();
        // The dot-jump watchers are attached last, after recoverURL has written the restored
        // address parts into the fields.
        listenerIP1();
        listenerIP2();
        listenerIP3();
    }

    /**
     * Spinner layout: position 0 means "choose when inserting the item", position 1 means "use the
     * registry default", and positions from 2 on are the locations. The stored value -2 selects
     * position 1. A stored code equal to a row's lcp_codigo selects that row's index plus 2, and
     * any other value selects 0. Example: stored code 7 found at index 1 gives position 3.
     */
    private void showSpinneAmbiente(){
        localProducaoRepository ambientesRepository = new localProducaoRepository(this);
        // The returned array is kept in the field so that saveConfig can map the chosen position
        // back to an lcp_codigo.
        ambientes = ambientesRepository.select(null, null, null, null, null, null);

        LinearLayout layout = findViewById(R.id.layout_ambiente);


        int position = 0;

        int ambiente = Utils.recoverAmbiente(this);

        Spinner spinnerAmbiente = findViewById(R.id.spinnerAmbiente);

        if(ambientes.length() > 0){
            ArrayList<String> arraySpinner = new ArrayList<>();
            arraySpinner.add("ESCOLHER AO INSERIR O ITEM");
            arraySpinner.add("USAR PADRÃO DO CADASTRO");

            try {
                for (int i = 0; i < ambientes.length(); i++) {
                    // No break, so if several rows share the stored code, the last one decides the
                    // position.
                    if(ambiente == ambientes.getJSONObject(i).getInt("lcp_codigo")){
                        position = i+2;
                    }
                    arraySpinner.add(ambientes.getJSONObject(i).getString("lcp_descricao"));
                }

            } catch (JSONException e) {
                // A malformed row is rethrown unchecked and aborts onCreate.
                throw new RuntimeException(e);
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, arraySpinner);

            spinnerAmbiente.setAdapter(adapter);

            layout.setVisibility(View.VISIBLE);

        } else {
            // With no locations, a stored real code (0 or more) is reset to -1. The value -2 is
            // left as it is, and the whole section is hidden.
            if(ambiente >= 0){
                Utils.saveAmbiente(this, -1);
            }
            layout.setVisibility(View.INVISIBLE);
        }

        spinnerAmbiente.setSelection(ambiente == -2 ? 1 : position);

    }

    private void showIpLocal() {
        // The address is shown with a fixed label that is not taken from the string resources.
        String ip = Utils.getIPAddress(true);
        TextView textViewIpLocal = findViewById(R.id.iplocal);

        textViewIpLocal.setText("IP Dispositivo: " + ip);
    }

    /**
     * Typing a dot at the end of the first octet removes the dot and moves focus to the second
     * field, with the cursor at its end. Example: "192." becomes "192" and focus goes to
     * IPConfig2. The delete runs the watcher again, but the last character is then no longer a
     * dot, so it doesn't loop. Only a trailing dot is handled; a dot pasted in the middle stays.
     */
    private void listenerIP1() {
        final EditText editIPConfig1 = findViewById(R.id.IPConfig1);
        editIPConfig1.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                int size = s.length();

                if (size > 0) {
                    if (s.charAt(size - 1) == '.') {
                        editIPConfig1.getText().delete(size - 1, size);
                        EditText editIPConfig2 = ConfigurationActivity.this.findViewById(R.id.IPConfig2);
                        editIPConfig2.requestFocus();
                        editIPConfig2.setSelection(editIPConfig2.getText().length());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int count, int after) {

            }
        });
    }

    /**
     * Same dot-jump behaviour, from the second octet field to the third.
     */
    private void listenerIP2() {
        final EditText editIPConfig2 = findViewById(R.id.IPConfig2);
        editIPConfig2.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                int size = s.length();

                if (size > 0) {
                    if (s.charAt(size - 1) == '.') {
                        editIPConfig2.getText().delete(size - 1, size);
                        EditText editIPConfig3 = ConfigurationActivity.this.findViewById(R.id.IPConfig3);
                        editIPConfig3.requestFocus();
                        editIPConfig3.setSelection(editIPConfig3.getText().length());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int count, int after) {

            }
        });
    }

    /**
     * Same dot-jump behaviour, from the third octet field to the fourth, which is the last.
     */
    private void listenerIP3() {
        final EditText editIPConfig3 = findViewById(R.id.IPConfig3);
        editIPConfig3.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                int size = s.length();

                if (size > 0) {
                    if (s.charAt(size - 1) == '.') {
                        editIPConfig3.getText().delete(size - 1, size);
                        EditText editIPConfig4 = ConfigurationActivity.this.findViewById(R.id.IPConfig4);
                        editIPConfig4.requestFocus();
                        editIPConfig4.setSelection(editIPConfig4.getText().length());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int count, int after) {

            }
        });
    }

    private void defineDevice() {
        // Settings.Secure.ANDROID_ID is shown as read, so the user can see the identifier of this
        // device.
        String device_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        TextView deviceID = findViewById(R.id.deviceID);
        deviceID.setText(device_id);
    }

    private void recoverURL() {
        SharedPreferences preferences = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        String url = preferences.getString("url", null);
        if(url != null && !url.isEmpty()){
            URL url_recover;
            try {
                url_recover = new URL(url);
                String new_ip = url_recover.getHost();

                setIP(new_ip);

                EditText portConfig = findViewById(R.id.PortConfig);
                portConfig.setText(String.valueOf(url_recover.getPort()));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else {
            String iplocal;
            try {
                iplocal = getIPAddress(true);
                // If no IPv4 address is found, the address is empty and the split gives one
                // element, so strippedIp[1] throws. The catch swallows this and the fields stay
                // blank.
                String[] strippedIp = iplocal.split("\\.");

                String new_ip = strippedIp[0] + "." + strippedIp[1] + "." + strippedIp[2];
                setIP(new_ip);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Parts are written in order to the four fields. Parts past the fourth are ignored, and fields
     * with no matching part keep their text. Focus then goes to the last octet, the field most
     * likely to need typing.
     */
    private void setIP(String ip){
        String[] strippedIp = ip.split("\\.");
        EditText editIPConfig1 = findViewById(R.id.IPConfig1);
        EditText editIPConfig2 = findViewById(R.id.IPConfig2);
        EditText editIPConfig3 = findViewById(R.id.IPConfig3);
        EditText editIPConfig4 = findViewById(R.id.IPConfig4);

        for (int i = 0; i < strippedIp.length; i++) {
            if ( i == 0) {
                editIPConfig1.setText(strippedIp[i]);
            } else if ( i == 1) {
                editIPConfig2.setText(strippedIp[i]);
            } else if ( i == 2) {
                editIPConfig3.setText(strippedIp[i]);
            } else if ( i == 3) {
                editIPConfig4.setText(strippedIp[i]);
            }
        }
        editIPConfig4.requestFocus();
    }

    /**
     * Returns the first non-loopback address of the wanted family, in interface enumeration order.
     * A string with no colon counts as IPv4. IPv6 results lose their "%zone" suffix and are
     * upper-cased. If nothing matches or enumeration throws, the result is an empty string.
     */
    private String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) { }
        return "";
    }

    /**
     * saveConfig stores the selected item's text, so this maps it back by that text. An empty
     * value or "Não" selects index 0, and any other text selects index 1.
     */
    private void recoverConfigPrice(){
        SharedPreferences preferences = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        String config_price = preferences.getString("show_price", "");
        Spinner spinnerConfigPrice = findViewById(R.id.priceConfig);

        if (config_price.isEmpty() || config_price.equals("Não")) {
            spinnerConfigPrice.setSelection(0);
        } else {
            spinnerConfigPrice.setSelection(1);
        }
    }

    /**
     * The listener is attached after setChecked, so restoring the stored value doesn't clear the
     * other box. Afterwards, checking this box unchecks "don't use table", which keeps the two
     * options exclusive while editing.
     */
    private void recoverDontUseCard(){
        SharedPreferences preferences = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        Boolean dont_use_card = preferences.getBoolean("dont_use_card", false);
        CheckBox checkDontUseCard = findViewById(R.id.useCard);
        checkDontUseCard.setChecked(dont_use_card);
        checkDontUseCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CheckBox not_use_table = findViewById(R.id.notUseTable);
                if(isChecked && not_use_table.isChecked()){
                    not_use_table.setChecked(false);
                }
            }
        });
    }

    /**
     * Mirror of recoverDontUseCard: once the stored value is restored, checking this box unchecks
     * "don't use card".
     */
    private void recoverDontUseTable(){
        SharedPreferences preferences = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        Boolean dont_use_table = preferences.getBoolean("dont_use_table", false);
        CheckBox checkDontUseTable = findViewById(R.id.notUseTable);
        checkDontUseTable.setChecked(dont_use_table);
        checkDontUseTable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CheckBox not_use_card = findViewById(R.id.useCard);
                if(isChecked && not_use_card.isChecked()){
                    not_use_card.setChecked(false);
                }
            }
        });
    }

    /**
     * The flag defaults to false when it was never saved.
     */
    private void recoverUseUniqCard(){
        SharedPreferences preferences = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        Boolean unique_card = preferences.getBoolean("unique_card", false);
        CheckBox checkUniqCard = findViewById(R.id.uniq_card);
        checkUniqCard.setChecked(unique_card);
    }

    private void recoverShowConsumacao(){
        SharedPreferences preferences = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        // Unlike the other flags, this one defaults to true when it was never saved.
        Boolean show_consumacao = preferences.getBoolean("show_expenditure_table", true);
        CheckBox check_show_consumacao = findViewById(R.id.show_consumo_mesa);
        check_show_consumacao.setChecked(show_consumacao);
    }

    private void recoverWifiSupported(){
        SharedPreferences preferences = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        // Holds the semicolon-separated list in the form formatWifiSupported saved it.
        String wifi_supported = preferences.getString("wifi_supported", "");
        EditText text_wifi = findViewById(R.id.wifi_supported);
        text_wifi.setText(wifi_supported);
    }

    /**
     * Called from the layout with the tapped view. Every setting goes into one editor, and only a
     * successful commit shows the success message and reloads the waiters.
     */
    public void saveConfig(View view) {
        SharedPreferences preferences = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        String stripEdit1 = ((EditText) findViewById(R.id.IPConfig1)).getText().toString();
        String stripEdit2 = ((EditText) findViewById(R.id.IPConfig2)).getText().toString();
        String stripEdit3 = ((EditText) findViewById(R.id.IPConfig3)).getText().toString();
        String stripEdit4 = ((EditText) findViewById(R.id.IPConfig4)).getText().toString();
        // The four fields are joined as typed, without any checks on their content.
        String ip = stripEdit1 + "." + stripEdit2 + "." + stripEdit3 + "." + stripEdit4;

        EditText editPortConfig = findViewById(R.id.PortConfig);
        String port = editPortConfig.getText().toString();

        Spinner spinnerWaiter = findViewById(R.id.spinnerWaiter);
        Spinner spinnerAmbiente = findViewById(R.id.spinnerAmbiente);


        Spinner spinnerConfigPrice = findViewById(R.id.priceConfig);

        CheckBox checkDontUseCard = findViewById(R.id.useCard);
        CheckBox checkDontUseTable = findViewById(R.id.notUseTable);
        CheckBox checkUniqCard = findViewById(R.id.uniq_card);
        CheckBox checkShowConsumo = findViewById(R.id.show_consumo_mesa);

        editor.putString("url", "http://" + ip + ":" + port + "/bar/");

        // without the waiter list (offline or its request failed) the stored waiter is kept
        int frn_code = waiters == null ? preferences.getInt("frn_code", -1) : -1;
        // The selected position is used directly as the array index. If the hidden blank entry is
        // still selected, with 3 waiters that is position 3, getJSONObject throws and the catch
        // prints it. In that case frn_code stays -1 and frn_name is not written.
        if (waiters != null) {
            try {
                frn_code = waiters.getJSONObject(spinnerWaiter.getSelectedItemPosition()).getInt("FRN_CODIGO");
                editor.putString("frn_name", spinnerWaiter.getItemAtPosition(spinnerWaiter.getSelectedItemPosition()).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Position 0 saves -1, position 1 saves -2, and any other position saves the lcp_codigo at
        // position minus 2. If the list is empty or a row can't be read, -1 is saved.
        int ambiente = -1;
        if(ambientes != null){
            switch (spinnerAmbiente.getSelectedItemPosition()){
                case 0: { ambiente = -1; break;}
                case 1: { ambiente = -2; break;}
                default:{
                    if(ambientes.length() > 0){
                        try {
                            ambiente = ambientes.getJSONObject(spinnerAmbiente.getSelectedItemPosition()-2).getInt("lcp_codigo");
                        } catch (JSONException ignored) {}
                    }
                }
            }
        }

        editor.putInt("ambiente_pedido", ambiente);

        editor.putBoolean("dont_use_card", checkDontUseCard.isChecked());
        editor.putBoolean("dont_use_table", checkDontUseTable.isChecked());
        editor.putBoolean("show_expenditure_table", checkShowConsumo.isChecked());

        // "Don't use card" forces the unique-card flag on, both in the stored preferences and on
        // screen.
        if(checkDontUseCard.isChecked()) {
            editor.putBoolean("unique_card", true);
            checkUniqCard.setChecked(true);
        }else {
            editor.putBoolean("unique_card", checkUniqCard.isChecked());
        }


        editor.putInt("frn_code", frn_code);
        // The item text itself is stored, and recoverConfigPrice compares against that text.
        editor.putString("show_price", String.valueOf(spinnerConfigPrice.getSelectedItem()));

        editor.putString("wifi_supported", formatWifiSupported());

        // commit writes synchronously and reports success. Only then is 0 passed to setErrorVolley
        // and the waiter list fetched again from the new URL.
        if (editor.commit()) {
            dialogMessage(getString(R.string.empty), getString(R.string.action_ok));
            new NotificationApp().setErrorVolley(0);
            getWaiters();
        } else {
            dialogMessage(getString(R.string.empty), getString(R.string.action_failed));
        }
    }

    /**
     * Trims each semicolon-separated entry, joins them again, and writes the result back into the
     * field. Example: " a ; b " becomes "a;b". Trailing empty entries are dropped by split, while
     * empty entries in the middle stay, so "a;;b" remains "a;;b". Empty input is returned
     * unchanged.
     */
    private String formatWifiSupported(){
        EditText editText = findViewById(R.id.wifi_supported);
        String wifis = editText.getText().toString();

        if(!wifis.isEmpty()){
            String[] wifi_list = wifis.split(";");
            for (int i = 0; i < wifi_list.length; i++) {
                wifi_list[i] = wifi_list[i].trim();
            }
            wifis = TextUtils.join(";",  wifi_list);
            editText.setText(wifis);
        }

        return wifis;
    }

    /**
     * Removes carriage returns, tabs and newlines, then adds a trailing slash if there isn't one.
     * The input must not be empty, because charAt(length - 1) throws on an empty string.
     */
    private String formatURL(String url){
        url = url.replaceAll("\r", "").replaceAll("\t", "").replaceAll("\n", "");
        char urlChar = url.charAt(url.length() - 1);

        if (urlChar != '/') {
            url = url + "/";
        }

        return url;
    }

    private void dialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_message, null);
        builder.setView(dialogLayout);
        TextView textTitle = dialogLayout.findViewById(R.id.title_dialog);
        // An empty title hides the title view, so only the message is shown.
        if (title.isEmpty()) {
            textTitle.setVisibility(View.GONE);
        } else {
            textTitle.setText(title);
            textTitle.setVisibility(View.VISIBLE);
        }
        TextView textMessage = dialogLayout.findViewById(R.id.message_dialog);
        textMessage.setText(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * When online, requests the waiter list and parameters from the versioned server URL. When
     * offline, shows a single entry holding the stored waiter name, and leaves the waiters field
     * as it was.
     */
    private void getWaiters() {
        if (checkInternetConnection()) {
            RequestVolley requestVolley = new RequestVolley(recoverURLServer() + "?getWaiters=1");
            SingletonVolley.getInstance(this).addToRequestQueue(requestVolley.getRequest(new VolleyCallback() {
                @Override
                public void onSuccessResponse(String result) {
                    try {
                        JSONObject object = new JSONObject(result);
                        // The whole array is stored before the loop, so selectWaiter and
                        // saveConfig index the same rows that the spinner lists.
                        waiters = object.getJSONArray("garcons");

                        ArrayList<String> arraySpinner = new ArrayList<>();
                        waiterRepository waiterRepository = new waiterRepository(ConfigurationActivity.this);
                        for (int i = 0; i < waiters.length(); i++) {
                            JSONObject waiter = waiters.getJSONObject(i);
                            arraySpinner.add(String.valueOf(waiter.get("FRN_RAZAOSOCIAL")));
                            // Each waiter is also written to the local repository as it is listed.
                            waiterRepository.insert(waiter.getInt("FRN_CODIGO"), waiter.getString("FRN_RAZAOSOCIAL"),
                                    waiter.getString("FRN_SENHAUMOVME"));
                        }
                        arraySpinner.add(" ");

                        Spinner spinnerWaiter = findViewById(R.id.spinnerWaiter);

                        // the trailing blank entry is hidden from the list but selected by default
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ConfigurationActivity.this,
                                R.layout.spinner_item, arraySpinner) {
                            @Override
                            public int getCount() {
                                return (arraySpinner.size() - 1);
                            }
                        };


                        spinnerWaiter.setAdapter(adapter);
                        // getCount returns the number of waiters, which is the index of the blank
                        // entry. That entry is selected until selectWaiter finds the stored
                        // waiter.
                        spinnerWaiter.setSelection(adapter.getCount());

                        JSONArray parametros = object.getJSONArray("parametros");
                        // Stores the waiter-password flag before the spinner's enabled state is
                        // set from the same value.
                        insertParameters(parametros);
                        if (parametros.length() > 0) {
                            String pass_wainter = parametros.getJSONObject(0).getString("PRM_SENHAGARCOM");
                            // When the flag is "S", the spinner is disabled; any other value
                            // enables it. An empty parametros array leaves the spinner's state
                            // unchanged.
                            if(pass_wainter.equals("S"))
                                spinnerWaiter.setEnabled(false);
                            else
                                spinnerWaiter.setEnabled(true);
                        }

                        // Runs last so that the stored waiter replaces the blank default.
                        selectWaiter();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse() {
                    // A failed request only raises a notification, and the spinner keeps whatever
                    // it showed before.
                    showNotification();
                }
            }));

        } else {
            ArrayList<String> arraySpinner = new ArrayList<>();
            arraySpinner.add(getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE).getString("frn_name", ""));
            Spinner spinnerWaiter = findViewById(R.id.spinnerWaiter);
            spinnerWaiter.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, arraySpinner));
        }
    }

    private void showNotification() {
        new NotificationApp().notify(ConfigurationActivity.this);
    }

    /**
     * Selects the row whose FRN_CODIGO equals the stored frn_code, and the last match wins. With
     * no match, or with the default -1, the current selection stays as it is.
     */
    private void selectWaiter() {
        Spinner spinnerWaiters = findViewById(R.id.spinnerWaiter);
        SharedPreferences preferences = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        int frn_code = preferences.getInt("frn_code", -1);
        for (int i = 0; i < waiters.length(); i++) {
            try {
                if (waiters.getJSONObject(i).getInt("FRN_CODIGO") == frn_code) {
                    spinnerWaiters.setSelection(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the first row's PRM_SENHAGARCOM as prm_passwordwaiter. "N" is saved when the array is
     * empty or the field can't be read. Unlike saveConfig, the commit result is ignored.
     */
    private void insertParameters(JSONArray parametros) {
        SharedPreferences preferences = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (parametros.length() > 0) {
            try {
                editor.putString("prm_passwordwaiter", parametros.getJSONObject(0).getString("PRM_SENHAGARCOM"));
            } catch (JSONException e) {
                e.printStackTrace();
                editor.putString("prm_passwordwaiter", "N");
            }
        } else {
            editor.putString("prm_passwordwaiter", "N");
        }
        editor.commit();
    }

    private String recoverURLServer() {
        SharedPreferences preferences = getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        String url = preferences.getString("url", null);

        if(url != null){
            try {
                String version_name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                String[] split_version = version_name.split("\\.");
                // from major version 11 on, the major version is appended to the server path
                if(Integer.parseInt(split_version[0]) >= 11){
                    url = url.substring(0, url.length()-1) + split_version[0] + "/";
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return url;
    }

    /**
     * A null active network means no connection. Otherwise the network must be both available and
     * connected.
     */
    private boolean checkInternetConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return (connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isAvailable()
                && connectivityManager.getActiveNetworkInfo().isConnected());
    }

    /**
     * Tests the URL already stored, not the values being edited, so changes take part only after
     * saveConfig. A non-cancelable progress dialog covers the screen until either callback closes
     * it.
     */
    public void testConfig(View view) {
        if (checkInternetConnection()) {
            SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            pDialog.setTitleText("Carregando");
            pDialog.setCancelable(false);
            pDialog.show();


            RequestVolley requestVolley = new RequestVolley(recoverURLServer() + "?testConfigCon=1");
            SingletonVolley.getInstance(this).addToRequestQueue(requestVolley.getRequest(new VolleyCallback() {
                @Override
                public void onSuccessResponse(String result) {
                    pDialog.cancel();
                    try {
                        JSONObject object = new JSONObject(result);
                        // The server answers with an "error" flag, and true is reported as the
                        // database not being connected. A missing flag or a body that isn't JSON
                        // shows the exception message instead.
                        if(object.getBoolean("error")){
                            new SweetAlertDialog(ConfigurationActivity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Atenção")
                                    .setContentText("Banco de dados não conectado!")
                                    .show();
                        } else {
                            new SweetAlertDialog(ConfigurationActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText("Sucesso!")
                                    .setContentText("Conexão funcionando corretamente!")
                                    .show();
                        }
                    } catch (JSONException e) {
                        new SweetAlertDialog(ConfigurationActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Atenção")
                                .setContentText(e.getMessage())
                                .show();
                    }
                }

                @Override
                public void onErrorResponse() {
                    // Network or HTTP failures close the progress dialog and report that the
                    // server could not be reached.
                    pDialog.cancel();
                    new SweetAlertDialog(ConfigurationActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Atenção")
                            .setContentText("Não foi possível estabelecer conexão com o servidor!")
                            .show();
                }
            }));
        } else {
            // Without an active connection no request is sent, and only the no-connection dialog
            // is shown.
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("Atenção")
                    .setContentText("Sem conexão com a internet!")
                    .show();
        }
    }

}
