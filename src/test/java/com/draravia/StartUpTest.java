/*
 * Launches the splash screen from the launcher intent under different saved-server, Wi-Fi and
 * server-reply setups, and checks where it leads. With a reachable server it sends the ids of the
 * local orders to confirmedOrders and sets confirmed to 1 for the ids that come back, then opens
 * MainActivity. Without a server it goes straight to MainActivity, and five logo taps open
 * ConfigurationActivity. With Wi-Fi off it asks whether to continue. A failed connection test
 * names the expected networks or the server URL, and a failing or garbled confirmedOrders reply
 * still ends in MainActivity.
 */
package com.draravia;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import dao.orderRepository;
import helper.NotificationApp;
import model.Order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartUpTest extends AppTestBase {

    private SplashActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    private String next() throws Exception {
        // Waits until an activity start is recorded, then consumes that start and returns its
        // class name.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private long order() {
        return new orderRepository(app).insert(new Order());
    }

    private int confirmed(long id) {
        // Reads back the confirmed field of the order stored under that id.
        return new orderRepository(app).select(null, "orderId = ?", new String[]{"" + id}, null, null, null, null).get(0).getConfirmed();
    }

    /**
     * Holds the last dialog returned by alert, so the next call waits for a different dialog
     * instead of reading the same one again.
     */
    private android.app.Dialog seen;

    /** The message of the next dialog the splash shows. */
    private String alert() throws Exception {
        waitFor(() -> latestDialog() instanceof AlertDialog && latestDialog() != seen);
        seen = latestDialog();
        return shadowOf((AlertDialog) latestDialog()).getMessage().toString();
    }

    private void press(int button) throws Exception {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        settle();
    }

    /**
     * Sets the SSID that WifiManager reports for the current connection.
     */
    private void ssid(String name) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(name);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void savedServerIsTestedAndConfirmedOrdersMarkedBeforeMain() throws Exception {
        saveServer();
        // Of the two orders only sent is in the reply, so pending must stay unconfirmed.
        long sent = order(), pending = order();
        answer("testConnection", "true");
        answer("confirmedOrders", "[{\"ID_VENDA\": \"" + sent + "\"}]");
        launch();
        assertEquals(MainActivity.class.getName(), next());
        assertEquals(1, calls("testConnection").size());
        // Both ids go in one request, joined by ", " in insertion order.
        assertEquals(sent + ", " + pending, calls("confirmedOrders").get(0).get("orders"));
        assertEquals(1, confirmed(sent));
        assertEquals(0, confirmed(pending));
    }

    @Test
    public void noServerOpensMainAndFiveLogoTapsOpenConfiguration() throws Exception {
        SplashActivity splash = launch();
        assertEquals(MainActivity.class.getName(), next());
        // With no server saved, no request is made at all.
        assertTrue(calls.isEmpty());
        // Four taps give three toasts, so the first tap shows none; the fourth shows the
        // one-step-left message, and nothing starts before the fifth tap.
        for (int i = 1; i <= 4; i++) splash.findViewById(R.id.logo).performClick();
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("Você está a um passos para acessar as configurações", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        splash.findViewById(R.id.logo).performClick();
        assertEquals(ConfigurationActivity.class.getName(), next());
    }

    @Test
    public void wifiOffAsksToContinueAndNoClosesTheSplash() throws Exception {
        saveServer();
        wifi(false);
        SplashActivity splash = launch();
        assertEquals("Deseja continuar sem Wi-Fi?", alert());
        // Answering No finishes the splash without starting an activity or sending a request.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(calls.isEmpty());

        // A second launch answered Yes reaches MainActivity, even though no testConnection reply
        // is set.
        launch();
        alert();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), next());
    }

    @Test
    public void serverDownTellsUnlistedWifiFromServerFault() throws Exception {
        saveServer();
        answer("testConnection", "false");
        // The supported networks are stored as one string separated by ';' and shown joined with "
        // ou ".
        prefs().edit().putString("wifi_supported", "BarWifi;Loja").commit();
        ssid("Visitantes");
        launch();
        // The SSID is not in the list, so the dialog names the supported networks; confirming
        // still opens MainActivity.
        assertEquals("Conecte-se à rede Wi-Fi: BarWifi ou Loja", alert());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), next());

        prefs().edit().putString("wifi_supported", "").commit();
        launch();
        // An empty list shows the placeholder text in place of network names.
        assertEquals("Conecte-se à rede Wi-Fi: - Não informado -", alert());

        prefs().edit().putString("wifi_supported", "BarWifi;Loja").commit();
        ssid("Loja");
        // With the SSID in the list and no testConnection reply, the dialog points at the saved
        // server URL, and confirmedOrders is never called.
        answers.remove("testConnection");
        launch();
        assertEquals("Verifique as configurações do servidor: " + prefs().getString("url", null), alert());
        assertTrue(calls("confirmedOrders").isEmpty());
    }

    @Test
    public void confirmedOrdersRequestFailingNotifiesAndStillReachesMain() throws Exception {
        saveServer();
        long pending = order();
        answer("testConnection", "true");
        // A 500 reply to confirmedOrders yields one notification and leaves the order unconfirmed,
        // yet the splash still moves on to MainActivity.
        answer("confirmedOrders", 500, "");
        NotificationApp.setErrorVolley(0);
        launch();
        assertEquals(MainActivity.class.getName(), next());
        assertEquals(1, calls("confirmedOrders").size());
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals(0, confirmed(pending));
    }

    @Test
    public void confirmedOrdersUnansweredOrGarbledStillReachMain() throws Exception {
        saveServer();
        answer("testConnection", "true");
        launch();
        assertEquals(MainActivity.class.getName(), next());
        // With no local orders yet, confirmedOrders is not called.
        assertTrue(calls("confirmedOrders").isEmpty());

        long sent = order(), pending = order();
        // The entry without ID_VENDA is ignored, and the valid one still confirms its order.
        answer("confirmedOrders", "[{\"ID_VENDA\": \"" + sent + "\"}, {\"X\": 1}]");
        launch();
        assertEquals(MainActivity.class.getName(), next());
        assertEquals(1, confirmed(sent));
        assertEquals(0, confirmed(pending));
    }
}
