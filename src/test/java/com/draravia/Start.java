/*
 * A seen list, shared by the loop and show, holds every activity and dialog already captured; it
 * serves both to skip repeats and to number the files. Each pass builds any newly started
 * activity, advances the main looper and offers the current activity and every showing dialog to
 * show. The loop ends only after five passes in a row with no new screen and no started activity,
 * so a screen that opens another one after a delay is still captured.
 */
package com.draravia;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): launches the app in Robolectric, its host, through the manifest's launcher
 * intent as Android would. It plays the device's part only (Wi-Fi connected, location granted),
 * runs the main looper, and for each screen and dialog that shows saves target/screens/N-name.png
 * and prints its visible texts. Not a test: surefire runs it only when named (-Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Activities and dialogs do not override equals, so contains matches the same object; the list
     * size gives the next file number.
     */
    private final List<Object> seen = new ArrayList<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location is granted before launch so that the app sees the permission from its first
        // screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Wi-Fi is reported both through the legacy NetworkInfo calls and through
        // NetworkCapabilities with a Wi-Fi transport, so a check written with either API sees
        // Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        // Only the first activity comes from the launcher intent; later ones come from
        // getNextStartedActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // quiet counts passes in a row that brought nothing new; it goes back to 0 whenever a
        // screen shows or an activity is started.
        for (int quiet = 0; quiet < 5; ) {
            if (intent != null) {
                // Robolectric only records started intents, so each one is turned into a running
                // activity here by building its component class.
                activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
            }
            // The real sleep gives background threads time to post their results before the looper
            // runs one second of simulated time.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // When no new intent arrived, activity is still the last one built, and show skips it
            // as already seen.
            boolean shown = show(activity, activity.getWindow().getDecorView());
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) shown |= show(dialog, dialog.getWindow().getDecorView());
            }
            // getNextStartedActivity consumes the intent, so each started activity is built once.
            intent = shadowOf(app).getNextStartedActivity();
            quiet = shown || intent != null ? 0 : quiet + 1;
        }
    }

    private boolean show(Object screen, View view) throws Exception {
        if (seen.contains(screen)) return false;
        seen.add(screen);
        String name = seen.size() + "-" + screen.getClass().getSimpleName();
        // A view never laid out has width 0; measuring it at exactly 480 px wide and at most 800
        // px high gives the bitmap a size.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and mkdirs creates target/screens on
        // first use.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        texts(view, texts);
        System.out.println("SCREEN " + name + " (" + file + "):" + texts);
        return true;
    }

    private void texts(View view, StringBuilder out) {
        // A view that is not VISIBLE is left out together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped; each non-empty one is added in brackets, in depth-first tree
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
