// Stand-in for the maker's SDK: the receiver of campaign notification broadcasts. It unpacks the broadcast's
// extras and hands them to the app's hook.
package com.valrorio.meridian.campaigns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;

import java.util.HashMap;
import java.util.Map;

public abstract class CampaignBroadcastReceiver extends BroadcastReceiver {

    public static final String EXTRA_TITLE = "com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_TITLE";
    public static final String EXTRA_BODY = "com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_BODY";
    /** JSON string of the campaign's user data. */
    public static final String EXTRA_USERDATA = "com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_USERDATA";
    /** Id of the app (location) the campaign belongs to. */
    public static final String EXTRA_APPKEY = "com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_APPKEY";
    public static final String EXTRA_CAMPAIGNID = "com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_CAMPAIGNID";

    @Override
    public void onReceive(Context context, Intent intent) {
        onReceive(context, intent, intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_BODY));
    }

    protected abstract void onReceive(Context context, Intent intent, String title, String body);

    protected String getUserData(Intent intent) {
        return intent.getStringExtra(EXTRA_USERDATA);
    }

    protected EditorKey getAppKey(Intent intent) {
        String appId = intent.getStringExtra(EXTRA_APPKEY);
        return Strings.isNullOrEmpty(appId) ? null : EditorKey.forApp(appId);
    }

    /** Extra user info sent with the push registration. */
    protected Map<String, String> getPushRegistrationUserInfo(Context context) {
        return new HashMap<>();
    }

    /** Extra user info sent with the report of a campaign. */
    protected Map<String, String> getUserInfoForCampaign(Context context, String campaignID) {
        return new HashMap<>();
    }
}
