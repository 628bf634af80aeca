/*
 * Covers what MainActivity does on start. It asks the server for the open period and offers to
 * connect when that period differs from the stored one. It then syncs the catalogue and asks for a
 * waiter. A new period deletes stored orders before the sync fills the catalogue tables, while a
 * failed sync leaves catalogue, orders and period as they were. A waiter is chosen through a
 * dialog, checked by the server when passwords are on, or through the toolbar spinner.
 */
package com.draravia;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import Util.SincronizaDados;
import cn.pedant.SweetAlert.SweetAlertDialog;
import dao.generalRepository;
import dao.orderRepository;
import model.Order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTestBase {

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    /**
     * Counts a table's rows with a raw count(*) select and reads that column from the first result
     * row.
     */
    private int count(String table) throws Exception {
        return new generalRepository(app).select(new String[]{"count(*)"}, table, null, null, null, null, null, null)
                .getJSONObject(0).getInt("count(*)");
    }

    /**
     * Polls until the latest dialog is a showing SweetAlertDialog with exactly that content text,
     * then returns it.
     */
    private SweetAlertDialog sweet(String text) throws Exception {
        waitFor(() -> latestDialog() instanceof SweetAlertDialog && latestDialog().isShowing()
                && text.equals(((SweetAlertDialog) latestDialog()).getContentText()));
        return (SweetAlertDialog) latestDialog();
    }

    private Dialog waiterDialog() throws Exception {
        waitFor(() -> latestDialog() instanceof androidx.appcompat.app.AlertDialog && latestDialog().isShowing());
        return latestDialog();
    }

    /** A synced device in open period 7. */
    private void period(String passwords) throws Exception {
        saveServer();
        answer("getPeriod", "[{\"PER_CODIGO\": 7}]");
        prefs().edit().putString("period_id", "7").putString("prm_passwordwaiter", passwords).commit();
        new SincronizaDados(app).insertWaiters(new JSONObject(catalogue()).getJSONArray("garcons"));
    }

    @Test
    public void newPeriodConnectClearsOrdersAndSyncsCatalogue() throws Exception {
        saveServer();
        // An order saved before the new period; connecting must delete it.
        new orderRepository(app).insert(new Order());
        answer("getPeriod", "[{\"PER_CODIGO\": 7}]");
        answer("getProducts", catalogue());
        open();
        SweetAlertDialog dialog = sweet("Novo periodo encontrado!");
        assertEquals("CONECTAR!", dialog.getConfirmText());
        dialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        waiterDialog();
        assertEquals("7", prefs().getString("period_id", null));
        assertEquals(0, count("tableOrder"));
        String[] tables = {"product", "flavor", "prodDayWeek", "prodFlavor", "others", "otherItem", "productOther",
                "waiter", "clientCard", "localProducao"};
        // Row counts the catalogue fixture yields for each table, matched by index to the names
        // above. The assertion message names the table that failed.
        int[] rows = {15, 8, 7, 8, 2, 6, 2, 3, 2, 3};
        for (int i = 0; i < tables.length; i++) assertEquals(tables[i], rows[i], count(tables[i]));
        assertEquals("54", prefs().getString("prm_ddd", null));
        assertEquals("S", prefs().getString("prm_passwordwaiter", null));
    }

    @Test
    public void failedSyncKeepsCatalogueOrdersAndPeriod() throws Exception {
        period("N");
        new SincronizaDados(app).insertProducts(new JSONObject(catalogue()));
        new orderRepository(app).insert(new Order());
        answer("getPeriod", "[{\"PER_CODIGO\": 8}]");
        // The catalogue download answers with status 500, so the sync fails once the connect
        // button is pressed.
        answer("getProducts", 500, "");
        open();
        sweet("Novo periodo encontrado!").getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        sweet("Feche e abra novamente o app.");
        assertEquals(15, count("product"));
        assertEquals(3, count("waiter"));
        assertEquals(1, count("tableOrder"));
        assertEquals("7", prefs().getString("period_id", null));
    }

    @Test
    public void noOpenPeriodSaysSoAndCloses() throws Exception {
        saveServer();
        answer("getPeriod", "[]");
        MainActivity main = open();
        sweet("Não tem periodo iniciado no siscom.").getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        settle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void wrongLocalPasswordIsCheckedWithServerAndStaysUntilLogged() throws Exception {
        period("S");
        // With passwords on and a reply of logged false, the password 9999 is sent with waiter
        // code 2. The dialog stays open and no waiter is stored, so frn_code keeps its default of
        // -1.
        answer("loginWaiter", "{\"logged\": false}");
        MainActivity main = open();
        Dialog dialog = waiterDialog();
        ((Spinner) dialog.findViewById(R.id.waiter)).setSelection(1);
        ((EditText) dialog.findViewById(R.id.password_waiter)).setText("9999");
        dialog.findViewById(R.id.btSaveWaiter).performClick();
        // The dialog shown while the server checks the password; the test waits until it closes.
        Dialog checking = latestDialog();
        waitFor(() -> !checking.isShowing());
        JSONObject sent = new JSONObject(calls("loginWaiter").get(0).get("data"));
        assertEquals("9999", sent.getString("senha"));
        assertEquals(2, sent.getInt("frn_codigo"));
        assertTrue(dialog.isShowing());
        assertEquals(-1, prefs().getInt("frn_code", -1));

        // With logged true, the same dialog stores code 2 and MARIA SOUZA, selects her in the
        // toolbar and closes.
        answer("loginWaiter", "{\"logged\": true}");
        ((EditText) dialog.findViewById(R.id.password_waiter)).setText("5555");
        dialog.findViewById(R.id.btSaveWaiter).performClick();
        waitFor(() -> prefs().getInt("frn_code", -1) == 2);
        settle();
        assertEquals("MARIA SOUZA", prefs().getString("frn_name", null));
        assertEquals("MARIA SOUZA", ((Spinner) main.findViewById(R.id.spinnerActionBar)).getSelectedItem());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutPasswordsDialogAndToolbarSpinnerSaveTheWaiter() throws Exception {
        period("N");
        MainActivity main = open();
        Dialog dialog = waiterDialog();
        // With passwords off the password field is hidden, and saving without touching the spinner
        // stores the first waiter.
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_password).getVisibility());
        dialog.findViewById(R.id.btSaveWaiter).performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertEquals("JOAO SILVA", prefs().getString("frn_name", null));
        Spinner toolbar = main.findViewById(R.id.spinnerActionBar);
        assertTrue(toolbar.isEnabled());
        // Position 2 of the toolbar spinner stores waiter code 3, without any login request.
        toolbar.setSelection(2);
        assertEquals(3, prefs().getInt("frn_code", -1));
        assertTrue(calls("loginWaiter").isEmpty());
    }

    @Test
    public void logoffClearsPeriodAndChecksAgain() throws Exception {
        period("N");
        prefs().edit().putInt("frn_code", 1).commit();
        MainActivity main = open();
        waitFor(() -> calls("getPeriod").size() == 1);
        // Logging off drops the stored period, so the next check sees 7 as new again and makes a
        // second getPeriod call.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_logoff));
        assertNull(prefs().getString("period_id", null));
        sweet("Novo periodo encontrado!");
        assertEquals(2, calls("getPeriod").size());
    }
}
