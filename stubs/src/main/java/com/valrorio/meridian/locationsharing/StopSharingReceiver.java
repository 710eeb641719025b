// Stand-in for the maker's location-sharing SDK: receives the sharing notification's "pause" action.
package com.valrorio.meridian.locationsharing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StopSharingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationSharing.shared().stopPostingLocationUpdates(context);
    }
}
