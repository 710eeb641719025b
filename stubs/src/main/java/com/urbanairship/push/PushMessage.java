// Stand-in for the push service SDK's push message (the real SDK is not to be had here).
// Wraps the push's Bundle.
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

    static final String EXTRA_ALERT = "alert";
    static final String EXTRA_TITLE = "title";

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle != null ? pushBundle : new Bundle();
    }

    public String getAlert() {
        return pushBundle.getString(EXTRA_ALERT);
    }

    public Bundle getPushBundle() {
        return pushBundle;
    }

    public String getTitle() {
        return pushBundle.getString(EXTRA_TITLE);
    }

    @Override
    public String toString() {
        return "PushMessage{" + pushBundle + "}";
    }
}
