/*
 * Prepares each Robolectric test: the location permission is granted, Wi-Fi is reported as
 * connected, the Volley queue is fresh, and an HTTP server runs on a free local port. After each
 * test the server and queue are torn down. handle parses each request into a field map kept in
 * calls and looks up the reply in answers by call name, returning 404 when none is set. Answers
 * must be in place before a request arrives, since handle reads them at that moment. waitFor and
 * settle run the main looper so Volley callbacks reach the app.
 */
package com.draravia;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.SingletonVolley;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared ground of the tests: the device (Wi-Fi, location permission) and a small back office on
 * 127.0.0.1 inside the test. A call is named by its POSTed "function" field or its GET query
 * flag (getProducts for ?getProducts=1); answer() sets what it returns, calls keeps what came.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected HttpServer office;
    /**
     * Each value is {HTTP code, body}; the test thread writes them and the server thread reads
     * them.
     */
    protected final Map<String, Object[]> answers = new HashMap<>();
    /** Each received call: its name under "call", then its form fields. */
    protected final List<Map<String, String>> calls = new ArrayList<>();

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        wifi(true);
        // Cleared before the server starts, so no queue tied to an earlier test's application is
        // reused.
        resetVolley();
        // Port 0 lets the system choose a free port; saveServer reads the real one back.
        office = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        office.createContext("/", this::handle);
        office.start();
    }

    @After
    public void stopOffice() throws Exception {
        office.stop(0);
        // Stops the queue so its worker threads don't outlive the test.
        resetVolley();
    }

    /** The app keeps one queue in a static field; each test's application gets its own. */
    private static void resetVolley() throws Exception {
        Field field = SingletonVolley.class.getDeclaredField("instance");
        field.setAccessible(true);
        Object singleton = field.get(null);
        if (singleton != null) {
            Field queue = SingletonVolley.class.getDeclaredField("requestQueue");
            queue.setAccessible(true);
            ((RequestQueue) queue.get(singleton)).stop();
            // Nulling the static field makes the next getInstance build a queue on the current
            // application.
            field.set(null, null);
        }
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> fields = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        // The query's first name is the call, e.g. getProducts=1 gives getProducts. A POSTed
        // "function" field, checked below, overrides it.
        if (query != null) fields.put("call", query.split("=")[0]);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        // The body is split into URL-decoded form pairs. A pair with no '=' is dropped, and the
        // limit of 2 keeps everything after the first '=' as the value.
        for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        if (fields.containsKey("function")) fields.put("call", fields.get("function"));
        // Any path ending in .png counts as the logo call, whatever its query or fields.
        if (exchange.getRequestURI().getPath().endsWith(".png")) fields.put("call", "logo");
        // Synchronized because the server thread adds calls while the test thread reads them
        // through calls(name).
        synchronized (calls) {
            calls.add(fields);
        }
        Object[] answer = answers.get(fields.get("call"));
        // With no answer set, the reply is a 404 with an empty body, which RequestVolley's error
        // listener passes to onErrorResponse.
        int code = answer == null ? 404 : (Integer) answer[0];
        byte[] out = (answer == null ? "" : (String) answer[1]).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of unknown
        // length.
        exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    protected void answer(String call, String body) {
        // A later answer for the same call replaces the earlier one.
        answers.put(call, new Object[]{200, body});
    }

    protected void answer(String call, int code, String body) {
        answers.put(call, new Object[]{code, body});
    }

    /** The received calls of that name, oldest first. */
    protected List<Map<String, String>> calls(String call) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (calls) {
            for (Map<String, String> c : calls) if (call.equals(c.get("call"))) found.add(c);
        }
        return found;
    }

    /** The server address as ConfigurationActivity saves it. */
    protected void saveServer() {
        // Written with commit, which is synchronous, so the write is finished when this returns.
        prefs().edit().putString("url", "http://127.0.0.1:" + office.getAddress().getPort() + "/bar/").commit();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
    }

    protected void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow sets the network state the app reads, so connectivity checks see Wi-Fi on or
        // off.
        NetworkInfo info = on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        // Turning Wi-Fi off only marks it disconnected. The active network and capabilities set by
        // an earlier call stay.
        if (on) {
            shadowOf(cm).setActiveNetworkInfo(info);
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        }
    }

    /** Runs the main looper until the condition holds (Volley answers arrive on it); fails after 10 s. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give the 10 s limit, and a last check of the condition decides the
        // assertion.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Lets the answers of the calls made so far arrive. */
    protected void settle() throws InterruptedException {
        // A fixed 15 rounds of 20 ms, about 300 ms, with no condition to wait on; slower answers
        // can arrive after it returns.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A whole ?getProducts=1 answer: the catalogue of src/test/resources/catalogue.json. */
    protected String catalogue() throws java.io.IOException {
        // Read as UTF-8 from the root of the test classpath. A missing file leaves in null and
        // fails at readAllBytes.
        try (InputStream in = getClass().getResourceAsStream("/catalogue.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The visible texts under view, joined by " | ". */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Hidden or gone views are skipped along with all their children, and empty texts add
        // nothing. Each text ends with " | ", e.g. "Pedido 3 | 12 min - Pronto | ".
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
