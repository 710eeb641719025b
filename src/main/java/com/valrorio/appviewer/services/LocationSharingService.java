/*
 * A started, unbound service that hands the app key from its intent to the shared LocationSharing
 * instance and starts location posting if it is not already running. It listens to LocationSharing
 * from each start command until onDestroy. Only the posting-stopped callback acts: it cancels the
 * sharing notification and stops the service, which in turn unregisters it.
 */
package com.valrorio.appviewer.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.LocationSharing;

import java.util.List;

/**
 * Keeps LocationSharing posting the device location for the given app while sharing is on; stops
 * itself, with the ongoing sharing notification NotificationHelper showed, when LocationSharing
 * stops posting.
 */
public class LocationSharingService extends Service implements LocationSharing.Listener {

    private static final String APP_KEY = "LocationSharingService.APP_KEY";
    /** The id NotificationHelper shows the sharing notification under. */
    private static final int SHARING_NOTIFICATION_ID = 1234321;

    public static Intent createIntent(Context context, EditorKey appKey) {
        Intent intent = new Intent(context, LocationSharingService.class);
        intent.putExtra(APP_KEY, appKey);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Registering before posting starts means a callback fired while
        // startPostingLocationUpdates runs still reaches this service.
        LocationSharing.shared().addListener(this);
        // Without an intent or key, LocationSharing keeps the app key it already has.
        if (intent != null && intent.getSerializableExtra(APP_KEY) != null) {
            LocationSharing.shared().setAppKey((EditorKey) intent.getSerializableExtra(APP_KEY));
        }
        // This check stops a repeated start command from starting a second posting run.
        if (!LocationSharing.shared().isUploadingServiceRunning()) {
            LocationSharing.shared().startPostingLocationUpdates(this);
        }
        // If the process is killed, the system does not recreate the service unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistering stops the shared instance from calling into a destroyed service.
        LocationSharing.shared().removeListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onFriendsUpdated(List<Friend> friends) {
    }

    @Override
    public void onPostingLocationUpdatesStarted() {
    }

    @Override
    public void onPostingLocationUpdatesStopped() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(SHARING_NOTIFICATION_ID);
        // stopSelf leads to onDestroy, which removes the listener.
        stopSelf();
    }
}
