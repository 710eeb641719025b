/*
 * Checks that shaking the device shows a dialog with debug details of the open location, and that
 * the shake listener is removed once the activity stops. The test adds an accelerometer to the
 * shadow sensor manager before MainActivity is built and opens the campus location. It then feeds
 * five strong readings 80 ms apart and reads the latest dialog's message.
 */
package com.valrorio.appviewer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.ServerHarness;
import com.valrorio.appviewer.activities.MainActivity;
import com.valrorio.appviewer.events.AppOpener;
import com.valrorio.meridian.editor.EditorKey;

import edu.tamu.engineering.enginearme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DebugInfoReporterTest {

    @Test
    public void shakeShowsTheDebugDescription() {
        ServerHarness.start();
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Added before the activity is built so the accelerometer exists when the activity
        // registers for its readings.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        AppOpener.forApp(EditorKey.forApp("campus")).post();
        ServerHarness.waitFor(() -> MeridianApplication.getCurrentApp() != null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();

        // a hard shake: well over 13 m/s^2 for a third of a second
        for (int i = 0; i < 5; i++) {
            // Timestamps are in nanoseconds: i times 80,000,000 gives 0, 80, 160, 240 and 320 ms.
            // Each reading of 15, 3 and 9.8 has a magnitude of about 18.2 m/s^2.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {15, 3, 9.8f})
                    .setTimestamp(i * 80_000_000L).build());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Each checked line comes from the app build or the harness data for the campus location
        // and its map, group and facilities.
        assertTrue(text, text.contains("Whitelabel version: 1.1.0 (11000)"));
        assertTrue(text.contains("App Name: " + app.getString(R.string.app_name)));
        assertTrue(text.contains("Location Id: campus\nLocation Name: Main Campus"));
        assertTrue(text.contains("Org id: org1\nOrg name: College of Engineering"));
        assertTrue(text.contains("Map eng-l1 - Level 1\nGroup eng - Engineering Building\nDefault: true"));
        assertTrue(text.contains("Facility: Cafes\nFacility: Restrooms"));
        main.pause().stop();
        // After pause and stop no sensor listeners remain, so shake detection ends when the screen
        // leaves the front.
        assertEquals(0, shadowOf(sensors).getListeners().size());
    }
}
