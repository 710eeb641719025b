package com.valrorio.appviewer;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.sun.net.httpserver.HttpServer;
import com.valrorio.appviewer.activities.MainActivity;
import com.valrorio.appviewer.events.AppOpener;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import edu.tamu.engineering.enginearme.R;

/**
 * Opens a location as the program does (AppOpener, then MainActivity with the intent it starts),
 * records the links the screens post, and can put a front before the server replacement that fails
 * chosen paths and keeps the paths asked for. close() ends all of it, for the next test.
 */
public final class MainHarness {

    public final List<LinkEvent> links = new ArrayList<>();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public ActivityController<MainActivity> controller;
    private HttpServer front;

    public static MainHarness open(String appId) {
        MainHarness harness = new MainHarness();
        ServerHarness.start();
        // a device has an ANDROID_ID; Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d4e31");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        AppOpener.forApp(EditorKey.forApp(appId)).post();
        ServerHarness.waitFor(() -> app.peekNextStartedActivity() != null);
        harness.controller = Robolectric.buildActivity(MainActivity.class, app.getNextStartedActivity()).setup();
        EventBus.getDefault().register(harness);
        return harness;
    }

    public MainActivity activity() {
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Fragment> T shown(Class<T> type) {
        ServerHarness.waitFor(() -> type.isInstance(activity().getSupportFragmentManager().findFragmentById(R.id.main_container)));
        return (T) activity().getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    @Subscribe
    public void onLinkEvent(LinkEvent event) {
        links.add(event);
    }

    /**
     * From now on the app talks to a front that answers 500 to the given paths (or path and start
     * of the decoded query, "/api/apps/a/search?q=x") and passes every other request on (method
     * and URL only: the content GETs); each request path it sees is kept in requests.
     */
    public void front(String... failingPaths) throws IOException {
        String upstream = ServerHarness.start().getBaseUrl();
        if (front != null) {
            front.stop(0);
        }
        front = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        front.createContext("/api/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            int status = 500;
            byte[] body = new byte[0];
            boolean fails = false;
            for (String failing : failingPaths) {
                fails |= (path + "?" + exchange.getRequestURI().getQuery()).startsWith(failing.contains("?") ? failing : failing + "?");
            }
            if (!fails) {
                HttpURLConnection upstreamCall = (HttpURLConnection) new URL(upstream
                        + exchange.getRequestURI().toString().substring("/api/".length())).openConnection();
                upstreamCall.setRequestMethod(exchange.getRequestMethod());
                status = upstreamCall.getResponseCode();
                try (InputStream in = status < 400 ? upstreamCall.getInputStream() : upstreamCall.getErrorStream()) {
                    body = in.readAllBytes();
                }
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        front.start();
        Meridian.getShared().setAPIBaseUri(Uri.parse("http://127.0.0.1:" + front.getAddress().getPort() + "/api/"));
    }

    public void close() {
        EventBus.getDefault().unregister(this);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (front != null) {
            front.stop(0);
        }
        ServerHarness.start();
    }
}
