package com.valrorio.appviewer.utils;

import android.app.Application;

import com.valrorio.appviewer.services.NotificationFactory;
import com.urbanairship.c_2;
import com.urbanairship.v;

public class AirshipInitializer {

    public static void initAirship(Application application){
        if (!ConnectivityHelper.isConnectivityCheckDisabled()) {
            c_2 config = new c_2.a()
                    .m("")
                    .b("")
                    .c("")
                    .a(true)
                    .a();

            v.a(application, config);

            v.a().p().a(new NotificationFactory(application));
        }
    }
}
