package com.valrorio.appviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorio.appviewer.activities.MainActivity;
import com.valrorio.appviewer.events.AppOpener;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.locationsharing.LocationSharing;

import edu.tamu.engineering.enginearme.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Opens a location as the program does and drives MainActivity's screens. */
public final class MainHarness {

    private MainHarness() {
    }

    /** Opens the app with AppOpener (optionally with a deep link) and builds the MainActivity it starts. */
    public static ActivityController<MainActivity> open(String appId, Uri uri) {
        ServerHarness.start();
        // a device has an id (web pages send it); Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        AppOpener.forApp(EditorKey.forApp(appId)).withUri(uri).post();
        ServerHarness.waitFor(() -> MeridianApplication.getCurrentApp() != null
                && appId.equals(MeridianApplication.getAppId()));
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    /** Stops the activity and the location sharing it left running. */
    public static void close(ActivityController<MainActivity> controller) {
        controller.pause().stop().destroy();
        LocationSharing.shared().stopPostingLocationUpdates(RuntimeEnvironment.getApplication());
        LocationSharing.shared().setCurrentUser(null);
        idle();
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
