package com.valrorio.appviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorio.appviewer.activities.MainActivity;
import com.valrorio.appviewer.events.AppOpener;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.locationsharing.LocationSharing;

import edu.tamu.engineering.enginearme.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

/**
 * Opens a location as the program does and drives MainActivity's screens. Each test gets a fresh
 * server replacement (until close), so accounts, friends and invites don't carry over.
 */
public final class AccountHarness {

    private static StubServer server;

    private AccountHarness() {
    }

    /** Opens the app with AppOpener (optionally with a deep link) and builds the MainActivity it starts. */
    public static ActivityController<MainActivity> open(String appId, Uri uri) {
        if (server == null) {
            server = new StubServer(new File(System.getProperty("stubs.data", "stubs/data"))).start(0);
        }
        Meridian.getShared().setAPIBaseUri(Uri.parse(server.getBaseUrl()));
        // a device has an id (web pages send it); Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        AppOpener.forApp(EditorKey.forApp(appId)).withUri(uri).post();
        Intent main;
        do {
            main = nextStarted();
        } while (!MainActivity.class.getName().equals(main.getComponent().getClassName()));
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    /** Stops the activity and the location sharing it left running. */
    public static void close(ActivityController<MainActivity> controller) {
        controller.pause().stop().destroy();
        LocationSharing.shared().stopPostingLocationUpdates(RuntimeEnvironment.getApplication());
        LocationSharing.shared().setCurrentUser(null);
        idle();
        server.stop();
        server = null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void menu(MainActivity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    public static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Waits for the next activity the app starts. */
    public static Intent nextStarted() {
        Intent[] next = new Intent[1];
        ServerHarness.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Taps the positive button of the shown dialog. */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks an entry of the shown list dialog by its label. */
    public static void choose(String label) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("No entry " + label);
    }

    /** Shows the last rows of a list that runs past the screen. */
    public static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
    }

    /** Types into the login form of the shown Account screen, taps Login and waits for the answer. */
    public static void login(MainActivity activity, String email, String password) {
        View root = shown(activity).getView();
        ((TextView) root.findViewById(R.id.facc_email)).setText(email);
        ((TextView) root.findViewById(R.id.facc_password)).setText(password);
        Dialog before = ShadowDialog.getLatestDialog();
        root.findViewById(R.id.facc_login_button).performClick();
        ServerHarness.waitFor(() -> MeridianApplication.getUserProfile() != null
                || ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
    }

    /** Clicks the shown view whose text is the given one, or the row holding it. */
    public static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("No view shows " + text + " in\n" + texts(root));
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A call to the server replacement as another device would make it; the answer's JSON ({} for none). */
    public static JSONObject http(String method, String path, String bearer, String body) {
        try {
            return call(method, path, bearer, body);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject call(String method, String path, String bearer, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (bearer != null) {
            c.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(answer.isEmpty() ? "{}" : answer).put("status", c.getResponseCode());
    }

    /** Logs in from the Account screen and waits for the account's location-sharing user. */
    public static void signIn(MainActivity activity, String email, String password) {
        menu(activity, R.id.main_menu_account);
        login(activity, email, password);
        ServerHarness.waitFor(() -> MeridianApplication.getCurrentUser() != null);
    }

    /** The texts of a view tree, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    /** The texts of the latest dialog if it is showing, else "". */
    public static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
