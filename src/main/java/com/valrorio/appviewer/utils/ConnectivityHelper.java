/*
 * Watches network connectivity for activities and shows a Snackbar when the connection is missing
 * or poor. registerConnectivityListener registers a ConnectivityReceiver for connectivity
 * broadcasts. Each broadcast runs checkConnectionAndShowSnackbar and passes the result to the
 * activity's listener. Receivers live in a static map keyed by the activity's simple class name,
 * and dismissSnackbar is what unregisters them. A single static Snackbar is shared by all
 * activities.
 */
package com.valrorio.appviewer.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import edu.tamu.engineering.enginearme.R;

import java.util.HashMap;
import java.util.Map;

public class ConnectivityHelper {

    private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("WhitelabelUtils");
    /**
     * Because the key is the simple class name, two live instances of the same activity class
     * share one slot, and the later registration replaces the earlier one.
     */
    private static Map<String, ConnectivityReceiver> receivers = new HashMap<>();
    /**
     * Holds only the most recently shown Snackbar. dismissSnackbar and a later connected check
     * dismiss it.
     */
    private static Snackbar snackbar;

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean isConnected);
    }

    public static void dismissSnackbar(Activity activity) {
        // Any failure is swallowed so the caller's lifecycle code keeps running, for example
        // unregistering a receiver the activity no longer holds.
        try {
            if (snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            }
            ConnectivityReceiver receiver = receivers.get(activity.getClass().getSimpleName());
            if (receiver != null) {
                // The listener is cleared before unregistering, so a broadcast still being
                // delivered to this receiver no longer reaches the activity.
                receiver.listener = null;
                receivers.remove(activity.getClass().getSimpleName());
                activity.unregisterReceiver(receiver);
            }
        } catch (Throwable t) {
            // If it fails, don't fail the activity
        }
    }

    public static void registerConnectivityListener(final Activity activity, ConnectivityListener listener) {
        ConnectivityReceiver existing = receivers.get(activity.getClass().getSimpleName());
        // Registering again for the same activity class first tears down the old receiver and
        // Snackbar. Without this the old receiver would stay registered after the map entry is
        // replaced.
        if (existing != null) {
            dismissSnackbar(activity);
        }

        ConnectivityReceiver receiver = new ConnectivityReceiver(activity, listener);
        receivers.put(activity.getClass().getSimpleName(), receiver);

        try {
            activity.registerReceiver(receiver,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Throwable t) {
            // If it fails, don't fail the activity
        }
    }

    public static boolean isConnectivityCheckDisabled(){
        return false;
    }

    /**
     * True only when an active network exists and is fully connected. A missing
     * ConnectivityManager or no active network gives false, and no Snackbar is ever shown here.
     */
    public static boolean isConnected(Context context){
        ConnectivityManager cm =
                (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isConnected = false;
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();
        }

        return isConnected;
    }

    /**
     * Returns whether the active network is connected, and updates the Snackbar as it goes. When
     * the network is connected or connecting, any shown Snackbar is dismissed, and a poor-link
     * warning appears only in the VERIFYING_POOR_LINK state. A network that is still connecting
     * returns false with no message. In every other case, including a null ConnectivityManager, an
     * indefinite no-internet Snackbar with a SETTINGS action is shown.
     */
    public static boolean checkConnectionAndShowSnackbar(Context context, final Activity activity) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isConnected = false;
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnectedOrConnecting = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();
            if (isConnectedOrConnecting) {
                if (snackbar != null) {
                    snackbar.dismiss();
                    snackbar = null;
                }
                if (activeNetwork.getDetailedState() == NetworkInfo.DetailedState.VERIFYING_POOR_LINK) {
                    snackbar = Snackbar
                            .make(activity.findViewById(android.R.id.content),
                                    activity.getString(R.string.error_poor_internet),
                                    Snackbar.LENGTH_LONG)
                            .setAction(
                                    "SETTINGS",
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                                        }
                                    });
                    snackbar.show();
                }
                return activeNetwork.isConnected();
            } else {
                isConnected = activeNetwork != null && activeNetwork.isConnected();
            }
        }

        // LENGTH_INDEFINITE keeps this message up until a later connected check or dismissSnackbar
        // removes it.
        snackbar = Snackbar
                .make(activity.findViewById(android.R.id.content),
                        activity.getString(R.string.error_no_internet),
                        Snackbar.LENGTH_INDEFINITE)
                .setAction(
                        "SETTINGS",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                            }
                        });

        snackbar.show();

        return isConnected;
    }

    /**
     * Keeps the activity so each check can anchor its Snackbar to that activity's content view.
     * dismissSnackbar nulls the listener when the receiver is retired.
     */
    private static class ConnectivityReceiver extends BroadcastReceiver {
        ConnectivityListener listener;
        Activity activity;

        ConnectivityReceiver(Activity activity, ConnectivityListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        public void onReceive(final Context context, final Intent intent) {
            // Only connectivity broadcasts trigger a check and a listener callback.
            if (intent == null || intent.getAction() == null ||
                    !intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return;
            }

            boolean isConnected = checkConnectionAndShowSnackbar(context, activity);

            if (listener != null) {
                listener.onConnectivityChanged(isConnected);
            }
        }
    }
}
