// Stand-in for the maker's SDK: the base of every HTTP request to the API server. The request runs on a
// shared background executor; its callbacks are posted to the main looper.
package com.valrorio.meridian.requests;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.Meridian;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class MeridianRequest<T> {

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onError(Throwable error);
    }

    public interface PageListener<T> {
        void onResponse(T page);

        void onComplete();
    }

    /** An HTTP status of 400 or more. */
    public static class HttpException extends IOException {
        private final int statusCode;
        private final String body;

        public HttpException(int statusCode, String body) {
            super("HTTP " + statusCode);
            this.statusCode = statusCode;
            this.body = body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getBody() {
            return body;
        }
    }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "MeridianRequest");
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;
    private final String url;
    private final Listener<T> listener;
    private final PageListener<T> pageListener;
    private final ErrorListener errorListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean canceled;

    protected MeridianRequest(Context context, String url, Listener<T> listener, ErrorListener errorListener) {
        this(context, url, listener, null, errorListener);
    }

    protected MeridianRequest(Context context, String url, PageListener<T> pageListener, ErrorListener errorListener) {
        this(context, url, null, pageListener, errorListener);
    }

    private MeridianRequest(Context context, String url, Listener<T> listener, PageListener<T> pageListener,
                            ErrorListener errorListener) {
        this.context = context == null ? null : context.getApplicationContext();
        this.url = url;
        this.listener = listener;
        this.pageListener = pageListener;
        this.errorListener = errorListener;
    }

    protected Context getContext() {
        return context;
    }

    protected String getMethod() {
        return "GET";
    }

    protected String getBody() {
        return null;
    }

    protected String getBodyContentType() {
        return "application/json";
    }

    protected Map<String, String> getHeaders() {
        return new HashMap<>(Meridian.getShared().getCustomHttpHeaders());
    }

    /** Parses a response body; for a paged request, one page. */
    protected abstract T parseResponse(String body) throws Exception;

    /** The url of the page after this one: the "next" value of the JSON object; null on the last page. */
    protected String getNextPageUrl(String body) {
        try {
            JSONObject json = new JSONObject(body);
            String next = json.isNull("next") ? null : json.optString("next", null);
            return next == null || next.isEmpty() ? null : next;
        } catch (Exception e) {
            return null;
        }
    }

    public void sendRequest() {
        final String method = getMethod();
        final String body = getBody();
        final String contentType = getBodyContentType();
        final Map<String, String> headers = getHeaders();
        EXECUTOR.execute(() -> run(method, body, contentType, headers));
    }

    public void cancel() {
        canceled = true;
    }

    private void run(String method, String body, String contentType, Map<String, String> headers) {
        try {
            String pageUrl = url;
            while (pageUrl != null && !canceled) {
                String response = execute(resolve(pageUrl), method, body, contentType, headers);
                final T parsed = parseResponse(response);
                if (pageListener == null) {
                    post(() -> {
                        if (listener != null) {
                            listener.onResponse(parsed);
                        }
                    });
                    return;
                }
                post(() -> pageListener.onResponse(parsed));
                pageUrl = getNextPageUrl(response);
            }
            post(pageListener::onComplete);
        } catch (final Exception e) {
            post(() -> {
                if (errorListener != null) {
                    errorListener.onError(e);
                }
            });
        }
    }

    /** Absolute urls are kept; others are resolved against the API base URI. */
    private static URL resolve(String url) throws IOException {
        Uri base = Meridian.getShared().getAPIBaseUri();
        return base == null ? new URL(url) : new URL(new URL(base.toString()), url);
    }

    private static String execute(URL url, String method, String body, String contentType,
                                  Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            String response = read(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (code >= 400) {
                throw new HttpException(code, response);
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Runs a callback on the main thread unless the request was canceled by then. */
    private void post(final Runnable callback) {
        mainHandler.post(() -> {
            if (!canceled) {
                callback.run();
            }
        });
    }
}
