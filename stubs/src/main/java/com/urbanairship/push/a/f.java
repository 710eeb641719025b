// Stand-in for the push service SDK's notification factory base class (the real SDK is not to be
// had here). a(PushMessage) gives the id of the next notification, a(PushMessage, int) builds it.
package com.urbanairship.push.a;

import android.app.Notification;
import android.content.Context;

import com.urbanairship.push.PushMessage;
import com.urbanairship.util.j;

public abstract class f {

    public f(Context context) {
    }

    public int a(PushMessage message) {
        return j.a();
    }

    public abstract Notification a(PushMessage message, int notificationId);
}
