/*
 * Drives the configuration screen under Robolectric and checks what ends up in the shared
 * preferences, the waiter table and the posted notifications. The helpers fill the four address
 * fields and the port, set the options, and press buttons by their label. Saving builds the server
 * URL from the address and then fetches the waiters. So the second save in the first test depends
 * on the waiter spinner that this fetch fills. answer sets an endpoint's reply before a button is
 * pressed, and calls lists the requests each endpoint received.
 */
package com.draravia;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import Util.SincronizaDados;
import cn.pedant.SweetAlert.SweetAlertDialog;
import dao.waiterRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConfigurationActivityTest extends AppTestBase {

    /**
     * Two waiters and the waiter-password flag set to N. The first test expects both rows in the
     * waiter table, MARIA SOUZA (code 2) at spinner position 1, and N copied to
     * prm_passwordwaiter.
     */
    private static final String WAITERS = "{\"garcons\": [{\"FRN_CODIGO\": 1, \"FRN_RAZAOSOCIAL\": \"JOAO SILVA\", \"FRN_SENHAUMOVME\": \"1234\"},"
            + " {\"FRN_CODIGO\": 2, \"FRN_RAZAOSOCIAL\": \"MARIA SOUZA\", \"FRN_SENHAUMOVME\": \"4321\"}], \"parametros\": [{\"PRM_SENHAGARCOM\": \"N\"}]}";

    /**
     * Runs the full create-start-resume setup with an explicit intent. Each call gives a new
     * screen that reads the stored preferences, which the reopen at the end of the first test
     * relies on.
     */
    private ConfigurationActivity open() {
        return Robolectric.buildActivity(ConfigurationActivity.class, new Intent(app, ConfigurationActivity.class)).setup().get();
    }

    private void type(ConfigurationActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Splits the address on an escaped dot, because split takes a regex. The address must have
     * four parts, or parts[3] throws. The port goes in as text.
     */
    private void address(ConfigurationActivity a, String ip, int port) {
        String[] parts = ip.split("\\.");
        type(a, R.id.IPConfig1, parts[0]);
        type(a, R.id.IPConfig2, parts[1]);
        type(a, R.id.IPConfig3, parts[2]);
        type(a, R.id.IPConfig4, parts[3]);
        type(a, R.id.PortConfig, "" + port);
    }

    /** Presses the screen's button showing that text, as its android:onClick does. */
    private void press(View root, String text) throws Exception {
        // Clicks every touchable button whose label matches, not only the first. contentEquals is
        // needed because getText returns a CharSequence. settle lets the work started by the click
        // run before the caller asserts.
        for (View v : root.getTouchables()) {
            if (v instanceof android.widget.Button && text.contentEquals(((android.widget.Button) v).getText())) v.performClick();
        }
        settle();
    }

    /**
     * Returns every notification posted so far, earlier ones included, which is why one test
     * cancels them all first.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void saveStoresServerOptionsPlaceAndFetchesWaiters() throws Exception {
        // Stores the catalogue's production places so the place spinner has entries; with them it
        // shows 5 items.
        new SincronizaDados(app).insertLocalProducao(new JSONObject(catalogue()).getJSONArray("local_producao"));
        answer("getWaiters", WAITERS);
        ConfigurationActivity a = open();
        View root = a.getWindow().getDecorView();
        int port = office.getAddress().getPort();
        address(a, "127.0.0.1", port);
        ((Spinner) a.findViewById(R.id.priceConfig)).setSelection(1);
        ((CheckBox) a.findViewById(R.id.notUseTable)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.show_consumo_mesa)).setChecked(false);
        // Save trims the spaces around each separator: " BarWifi ; Loja " is stored as
        // BarWifi;Loja.
        type(a, R.id.wifi_supported, " BarWifi ; Loja ");
        Spinner place = a.findViewById(R.id.spinnerAmbiente);
        assertEquals(5, place.getCount());
        place.setSelection(3);
        press(root, "Salvar");

        assertEquals("http://127.0.0.1:" + port + "/bar/", prefs().getString("url", null));
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("Ação realizada com sucesso!"));
        assertEquals("Sim", prefs().getString("show_price", null));
        assertTrue(prefs().getBoolean("dont_use_table", false));
        assertFalse(prefs().getBoolean("dont_use_card", true));
        assertFalse(prefs().getBoolean("show_expenditure_table", true));
        assertEquals("BarWifi;Loja", prefs().getString("wifi_supported", null));
        // Spinner position 3 is saved as 2, and reopening the screen restores position 3. So the
        // screen maps between the stored value and the spinner position in both directions.
        assertEquals(2, prefs().getInt("ambiente_pedido", 0));

        Spinner waiter = a.findViewById(R.id.spinnerWaiter);
        // The waiter fetch runs after the save, so the test polls until the spinner holds both
        // waiters before choosing one.
        waitFor(() -> waiter.getCount() == 2);
        assertEquals(2, new waiterRepository(app).select(null, null, null, null, null, null).length());
        assertEquals("N", prefs().getString("prm_passwordwaiter", null));
        waiter.setSelection(1);
        ((CheckBox) a.findViewById(R.id.useCard)).setChecked(true);
        // The second save stores the waiter at position 1 (code 2) and the ticked card option.
        press(root, "Salvar");
        assertEquals(2, prefs().getInt("frn_code", -1));
        assertEquals("MARIA SOUZA", prefs().getString("frn_name", null));
        assertTrue(prefs().getBoolean("unique_card", false));
        assertFalse("card and table options exclude each other", prefs().getBoolean("dont_use_table", true));

        // A freshly opened screen must read back the saved port and place.
        ConfigurationActivity again = open();
        assertEquals("" + port, ((EditText) again.findViewById(R.id.PortConfig)).getText().toString());
        assertEquals(3, ((Spinner) again.findViewById(R.id.spinnerAmbiente)).getSelectedItemPosition());
    }

    @Test
    public void noServerNotifiesAndTheNotificationOpensConfiguration() throws Exception {
        ConfigurationActivity a = open();
        settle();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // No reply is set for getWaiters, so the fetch fails. The test expects one recorded
        // getWaiters call and one notification whose tap intent targets ConfigurationActivity.
        address(a, "127.0.0.1", office.getAddress().getPort());
        press(a.getWindow().getDecorView(), "Salvar");
        waitFor(() -> notifications().size() == 1);
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(ConfigurationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(1, calls("getWaiters").size());
    }

    /** From Android 8 a notification without an existing channel is dropped unseen. */
    @Test
    public void noServerNotificationHasItsChannel() throws Exception {
        ConfigurationActivity a = open();
        settle();
        address(a, "127.0.0.1", office.getAddress().getPort());
        press(a.getWindow().getDecorView(), "Salvar");
        waitFor(() -> notifications().size() == 1);
        String channel = notifications().get(0).getChannelId();
        // Looks up the channel the notification names; a null result would mean the channel was
        // never created.
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channel));
    }

    @Test
    public void saveOfflineKeepsTheStoredWaiter() throws Exception {
        // A waiter stored beforehand. With wifi off, the save must leave code 2 and MARIA SOUZA
        // untouched.
        prefs().edit().putInt("frn_code", 2).putString("frn_name", "MARIA SOUZA").commit();
        wifi(false);
        ConfigurationActivity a = open();
        address(a, "127.0.0.1", office.getAddress().getPort());
        press(a.getWindow().getDecorView(), "Salvar");
        assertEquals(2, prefs().getInt("frn_code", -1));
        assertEquals("MARIA SOUZA", prefs().getString("frn_name", null));
    }

    @Test
    public void testButtonTellsTheThreeOutcomes() throws Exception {
        saveServer();
        ConfigurationActivity a = open();
        View root = a.getWindow().getDecorView();
        // Three cases in order: error false, error true, and no reply at all. Each is paired by
        // index with the message the result dialog must show.
        String[] bodies = {"{\"error\": false}", "{\"error\": true}", null};
        String[] shown = {"Conexão funcionando corretamente!", "Banco de dados não conectado!",
                "Não foi possível estabelecer conexão com o servidor!"};
        for (int i = 0; i < 3; i++) {
            // Removing the answer leaves the endpoint with no reply, which is the
            // connection-failure case.
            if (bodies[i] == null) answers.remove("testConfigCon");
            else answer("testConfigCon", bodies[i]);
            press(root, "Testar");
            // A final copy of the loop count for use in the lambda. The wait needs the n-th
            // request and a non-progress dialog, because a progress-type dialog appears first and
            // would otherwise satisfy it.
            int n = i + 1;
            waitFor(() -> calls("testConfigCon").size() == n && latestDialog() instanceof SweetAlertDialog
                    && ((SweetAlertDialog) latestDialog()).getAlertType() != SweetAlertDialog.PROGRESS_TYPE);
            assertEquals(shown[i], ((SweetAlertDialog) latestDialog()).getContentText());
        }
    }
}
