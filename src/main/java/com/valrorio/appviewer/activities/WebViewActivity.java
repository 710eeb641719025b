/*
 * Hosts a WebView activity that loads the URL intent extra with JavaScript enabled and shows the
 * TITLE extra in a toolbar text view. The layout is set in onCreate, while views are bound and the
 * page is loaded in onPostCreate. On destroy the activity is handed to LeakCanary's RefWatcher
 * when one is available.
 */
package com.valrorio.appviewer.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;

import edu.tamu.engineering.enginearme.R;

/**
 * A webview activity that loads a URL from intent with key "URL" and an optional title "TITLE"
 * */
public class WebViewActivity extends BaseActivity {

    WebView webView;
    TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        com.squareup.leakcanary.RefWatcher refWatcher = MeridianApplication.getRefWatcher(this);
        if(refWatcher != null) refWatcher.watch(this);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        webView = findViewById(R.id.aweb_webview);
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("URL"));

        titleView = findViewById(R.id.aweb_toolbar_title);
        titleView.setText(getIntent().getStringExtra("TITLE"));
    }
}
