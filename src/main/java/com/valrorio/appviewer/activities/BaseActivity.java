/*
 * Base activity that reports foreground and background transitions to the application from
 * onResume and onPause. On every start it restarts location sharing and checks that the
 * application is initialized. If it is not, the package's launch activity is started with
 * FLAG_ACTIVITY_CLEAR_TOP, which removes activities above it when it is already in the task.
 */
package com.valrorio.appviewer.activities;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.SessionEvent;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

public class BaseActivity extends AppCompatActivity {
    /**
     * Tagged with the concrete subclass's simple name and the UI feature.
     */
    protected final WhitelabelLogger logger = WhitelabelLogger.getLogger(getClass().getSimpleName()).withFeature(WhitelabelLogger.Feature.UI);

    @Override
    protected void onPause() {
        super.onPause();
        MeridianApplication.setBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MeridianApplication.setForeground();
    }

    @Override
    protected void onStart() {
        // Runs before super.onStart and before the initialization check.
        MeridianApplication.reinitLocationSharing();
        super.onStart();
        // If the app is not initialized, go back to the launch activity,
        // or post a session event when there is none.
        if (!MeridianApplication.isInitialized()) {
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                SessionEvent.create().post();
            }
        }
    }
}
