/*
 * Starts the Urban Airship push SDK for the application and makes it build pushed notifications
 * with the app's NotificationFactory. All of this is skipped when ConnectivityHelper reports the
 * connectivity check as disabled.
 */
package com.valrorio.appviewer.utils;

import android.app.Application;

import com.valrorio.appviewer.services.NotificationFactory;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

public class AirshipInitializer {

    public static void initAirship(Application application){
        if (!ConnectivityHelper.isConnectivityCheckDisabled()) {
            AirshipConfigOptions config = new AirshipConfigOptions.Builder()
                    .setGcmSender("")
                    .setProductionAppKey("")
                    .setProductionAppSecret("")
                    .setInProduction(true)
                    .build();

            // takeOff has to come before UAirship.shared(), which the next line uses to reach the
            // push manager.
            UAirship.takeOff(application, config);

            UAirship.shared().getPushManager().setNotificationFactory(new NotificationFactory(application));
        }
    }
}
