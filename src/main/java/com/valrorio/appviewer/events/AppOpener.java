package com.valrorio.appviewer.events;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.activities.MainActivity;
import com.valrorio.appviewer.app.AppItem;
import com.valrorio.appviewer.requests.AppRequest;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianRequest;

/**
 * Opens a location (app) by its key or its domain, with an optional deep-link Uri. Once posted,
 * the application loads the app from the server, makes it the current and saved app and shows
 * MainActivity with the Uri as data. The callback hears of it on the main thread.
 */
public class AppOpener extends BaseEvent {
    private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("AppOpener");

    /**
     * Override what is needed: onOpenStarted, then onSuccess or onError, then onOpenFinished.
     */
    public abstract static class AppOpenCallback {
        public void onOpenStarted() {
        }

        public void onSuccess() {
        }

        public void onError() {
        }

        public void onOpenFinished() {
        }
    }

    private final EditorKey appKey;
    private final String domain;
    private final AppOpenCallback callback;
    private Uri uri;

    private AppOpener(EditorKey appKey, String domain, AppOpenCallback callback) {
        this.appKey = appKey;
        this.domain = domain;
        this.callback = callback != null ? callback : new AppOpenCallback() {
        };
    }

    public static AppOpener forApp(EditorKey appKey) {
        return new AppOpener(appKey, null, null);
    }

    public static AppOpener forApp(EditorKey appKey, AppOpenCallback callback) {
        return new AppOpener(appKey, null, callback);
    }

    public static AppOpener forDomain(String domain) {
        return new AppOpener(null, domain, null);
    }

    /**
     * The deep link handed to MainActivity; null for none.
     */
    public AppOpener withUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    /**
     * Loads the app and shows it; called on the main thread by the application's subscriber.
     */
    public void start(final Context context) {
        callback.onOpenStarted();
        AppRequest.Builder builder = new AppRequest.Builder().setContext(context);
        if (appKey != null) {
            builder.setAppId(appKey.getId());
        } else {
            builder.setDomain(domain);
        }
        builder.setListener(new MeridianRequest.Listener<AppItem>() {
            @Override
            public void onResponse(AppItem app) {
                MeridianApplication.setCurrentApp(app);
                Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
                // a task of its own: the start screens beneath it go, so Back leaves the app
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setData(uri);
                context.getApplicationContext().startActivity(intent);
                callback.onSuccess();
                callback.onOpenFinished();
            }
        }).setErrorListener(new MeridianRequest.ErrorListener() {
            @Override
            public void onError(Throwable error) {
                logger.warn("Error opening app %s", appKey != null ? appKey.getId() : domain, error);
                callback.onError();
                callback.onOpenFinished();
            }
        }).build().sendRequest();
    }
}
