/*
 * Turns incoming campaign pushes into local notifications that open StartupActivity, and gives the
 * campaign library the signed-in user's access token when it registers for push or fetches a
 * campaign. onReceive puts title and body into a launch intent, pulls an optional appurl out of
 * the JSON user data and adds the app key id. When both the link and the key are present, it
 * builds a deep-link URI from the url_scheme resource. The finished intent goes to
 * NotificationFactory.showNotification, which passes its extras and data on to the notification it
 * posts.
 */
package com.valrorio.appviewer.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.activities.StartupActivity;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.campaigns.CampaignBroadcastReceiver;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;

import edu.tamu.engineering.enginearme.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignReceiver extends CampaignBroadcastReceiver {
    private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("CampaignReceiver");

    @Override
    protected Map<String, String> getPushRegistrationUserInfo(Context context) {
        // Both token overrides send only access_token while a user profile exists; without one the
        // base class decides what is sent.
        if (MeridianApplication.getUserProfile() != null) {
            Map<String, String> map = new HashMap<>();
            map.put("access_token", MeridianApplication.getUserProfile().getAccessToken());
            return map;
        }
        return super.getPushRegistrationUserInfo(context);
    }

    @Override
    protected Map<String, String> getUserInfoForCampaign(Context context, String campaignID) {
        if (MeridianApplication.getUserProfile() != null) {
            Map<String, String> map = new HashMap<>();
            map.put("access_token", MeridianApplication.getUserProfile().getAccessToken());
            return map;
        }
        return super.getUserInfoForCampaign(context, campaignID);
    }

    @Override
    protected void onReceive(Context context, Intent intent, String title, String body) {
        Intent startupIntent = new Intent(context, StartupActivity.class);

        startupIntent.putExtra("message", body);
        startupIntent.putExtra("title", title);

        String data = getUserData(intent);

        // Missing, empty or malformed user data leaves appurl unset. A parse error is only logged,
        // and the notification is still shown.
        if (!Strings.isNullOrEmpty(data)) {
            try {
                JSONObject userData = new JSONObject(data);
                // With a null fallback, an absent appurl yields null, so the check below adds no
                // extra.
                String appURL = userData.optString("appurl", null);

                logger.debug("Got this link from notification: %s", appURL);

                if (appURL != null) {
                    startupIntent.putExtra("appurl", appURL);
                }
            } catch (JSONException ex){
                logger.info("Error Parsing userData", ex);
            }
        }

        EditorKey key = getAppKey(intent);

        if (key != null) {
            startupIntent.putExtra("appid", key.getId());
        }

        if (key != null && startupIntent.getStringExtra("appurl") != null) {
            String scheme = context.getString(R.string.url_scheme);
            logger.debug("This is the final url %s", scheme + "://" + key.getId() + "/" + startupIntent.getStringExtra("appurl"));
            startupIntent.setData(Uri.parse(scheme + "://" + key.getId() + "/" + startupIntent.getStringExtra("appurl")));
        }

        String campaignID = intent.getStringExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_CAMPAIGNID");

        // Without a campaign ID nothing is shown. The ID's hashCode is the notification ID, so a
        // second push for the same campaign replaces the earlier notification.
        if (!Strings.isNullOrEmpty(campaignID)) {
            NotificationFactory.showNotification(
                    context,
                    startupIntent,
                    campaignID.hashCode(),
                    title,
                    body);
        }

    }
}
