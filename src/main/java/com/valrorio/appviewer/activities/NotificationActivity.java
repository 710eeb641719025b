/*
 * Opens an app described by the launching intent, but only when its "notification" extra is true,
 * and finishes immediately either way. A URI is chosen from the intent data, then "appurl", then
 * "apppath", and the app is located by "appid" or, failing that, "appdomain".
 */
package com.valrorio.appviewer.activities;

import android.net.Uri;
import android.os.Bundle;

import com.valrorio.appviewer.events.AppOpener;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;

public class NotificationActivity extends BaseActivity {
    private void openFromIntent() {
        final String appId = getIntent().getStringExtra("appid");
        // Read, but the value is discarded.
        getIntent().getStringExtra("appname");
        String appDomain = getIntent().getStringExtra("appdomain");
        String appPath = getIntent().getStringExtra("apppath");
        String appUrl = getIntent().getStringExtra("appurl");
        if (!Strings.isNullOrEmpty(appUrl)) {
            appPath = appUrl;
        }
        if (!Strings.isNullOrEmpty(getIntent().getDataString())) {
            appPath = getIntent().getDataString();
        }
        // An app id takes precedence over a domain; with neither, nothing is opened.
        if (!Strings.isNullOrEmpty(appId)) {
            if (Strings.isNullOrEmpty(appPath)) {
                AppOpener.forApp(EditorKey.forApp(appId)).post();
            } else {
                AppOpener.forApp(EditorKey.forApp(appId))
                    .withUri(Uri.parse(appPath)).post();
            }
        } else if (!Strings.isNullOrEmpty(appDomain)) {
            if (Strings.isNullOrEmpty(appPath)) {
                AppOpener.forDomain(appDomain).post();
            } else {
                AppOpener.forDomain(appDomain)
                    .withUri(Uri.parse(appPath)).post();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("notification", false)) {
            openFromIntent();
        }
        finish();
    }
}
