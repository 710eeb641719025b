package com.valrorio.appviewer.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ClearStateEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;

import edu.tamu.engineering.enginearme.R;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WebPageFragment extends BaseFragment {
    private WebView webView;
    private SwipeRefreshLayout swipeRefresh;

    @Override protected ChangeToolbarEvent createToolbarEvent() {
        return ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    /**
     * Puts the URL under PAGE_URL and the token flag under REQUIRES_TOKEN, reusing any existing
     * argument bundle.
     */
    public static WebPageFragment newInstance(String pageUrl, boolean includeToken) {
        WebPageFragment fragment = new WebPageFragment();

        Bundle args = fragment.getArguments();
        if(args == null) args = new Bundle();
        args.putString("PAGE_URL", pageUrl);
        args.putBoolean("REQUIRES_TOKEN", includeToken);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Overload that never sends the access token.
     */
    public static WebPageFragment newInstance(String pageUrl) {
        return WebPageFragment.newInstance(pageUrl, false);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        android.view.View view = inflater.inflate(R.layout.fragment_webview, container, false);

        webView = view.findViewById(R.id.fwv_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            // Returns true when the URL was handled here and the WebView must not load it, and
            // false to let the WebView load it itself. A null or empty URL is swallowed.
            private boolean handleUrl(WebView view, String stringUrl) {
                if(StringUtils.isNullOrEmpty(stringUrl)) {
                    return true;
                }

                Uri url = Uri.parse(stringUrl);
                if("cmd".equals(url.getScheme())) {
                    try {
                        String dataString = URLDecoder.decode(stringUrl.substring("cmd://".length()), "UTF-8");

                        JSONObject object = new JSONObject(dataString);
                        // Without a name, the cmd URL is handed back to the WebView to load.
                        if(!object.has("name")){
                            return false;
                        }

                        String name = object.getString("name");
                        JSONObject data = object.getJSONObject("data");

                        switch (name) {
                            case "alert":
                                String message = data.getString("message");
                                DialogUtils.createAlertDialog(view.getContext(), message, message).show();
                                break;

                            case "getDirections":
                                String appId = MeridianApplication.getAppId();
                                // Builds a placemark from data.placemark for the current app id
                                // and posts a LinkEvent with the placemark's name, id and parent
                                // key.
                                Placemark placemark = Placemark.fromJSONObject(data.getJSONObject("placemark"), appId);
                                LinkEvent.create(Link.createFromPlacemark(placemark.getName(), placemark.getKey().getId(), placemark.getKey().getParent())).post();

                            default:
                                break;
                        }

                        return true;
                    } catch (Exception e) {
                        logger.debug("Error parsing JSON", e);
                        return true;
                    }
                } else if (stringUrl.startsWith("mailto:")) {
                    // Email links open in a mail app through ACTION_SENDTO; if no app takes the
                    // intent, an error alert is shown instead.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(stringUrl));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        DialogUtils.createAlertDialog(view.getContext(), getString(R.string.wl_error), getString(R.string.wl_error_opening_link)).show();
                    }
                    return true;
                } else if(stringUrl.startsWith("sip:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(stringUrl));
                    // For sip: links, installed handlers are queried first, so the error alert is
                    // shown rather than starting an intent that no activity can handle.
                    List<ResolveInfo> activities = view.getContext().getPackageManager().queryIntentActivities(intent, 0);
                    if(activities != null && !activities.isEmpty()) {
                        startActivity(intent);
                    } else {
                        DialogUtils.createAlertDialog(view.getContext(), getString(R.string.wl_error), getString(R.string.wl_error_opening_link)).show();
                    }
                    return true;
                }

                // Every other URL, including http and https links, loads inside this WebView.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Load start and finish post ClearStateEvent.start() and
                // ClearStateEvent.finished(), in that order per page.
                ClearStateEvent.finished().post();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Posts the start half of the per-page ClearStateEvent pair.
                ClearStateEvent.start().post();
            }

            // The request-based overload is used from Lollipop on and the string overload before
            // it; both route to handleUrl.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(view, request.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url);
            }
        });

        String pageUrl = getArguments() != null ? getArguments().getString("PAGE_URL") : null;
        Uri uri = Uri.parse(pageUrl);

        Uri.Builder builder = uri.buildUpon()
                .appendQueryParameter("appid", MeridianApplication.getAppId())
                .appendQueryParameter("primary_color", MeridianApplication.getCurrentApp().getColors().getPrimaryColorHex())
                .appendQueryParameter("secondary_color", MeridianApplication.getCurrentApp().getColors().getSecondaryColorHex())
                .appendQueryParameter("app_level", "7")
                .appendQueryParameter("device_id", UserSession.deviceUuid(getActivity()).toString())
                .appendQueryParameter("inner_style", MeridianApplication.getCurrentApp().getColors().getInnerStyle());

        Map<String, String> extraHeaders = new HashMap<>();

        // The bearer token is sent only when the fragment was created with includeToken and a user
        // profile exists, and only as a header on this initial loadUrl call.
        if(getArguments() != null && getArguments().getBoolean("REQUIRES_TOKEN") && MeridianApplication.getUserProfile() != null){
            // Adding Auth Token in Headers
            extraHeaders.put("Authorization", "Bearer " + MeridianApplication.getUserProfile().getAccessToken());
        }

        try {
            webView.loadUrl(builder.build().toString(), extraHeaders);
        } catch (Throwable e) {
            // Any throwable from building or loading the URL is only logged.
            logger.debug("Error encoding URL", e);
        }

        // Pull-to-refresh reloads the current page and hides the spinner at once instead of
        // waiting for the load to finish.
        swipeRefresh = view.findViewById(R.id.fwv_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
                swipeRefresh.setRefreshing(false);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        // Each resume reports an analytics screen named url/ followed by the page URL.
        if(getArguments() != null) {
            MeridianAnalytics.screen("url/"+getArguments().getString("PAGE_URL")); }
        super.onResume();
    }
}
