/*
 * Checks that a hosted link without the token flag leaves the main screen and opens
 * WebViewActivity. The test opens the campus location through AppOpener, builds MainActivity from
 * the intent that opening started, and posts the link. It then builds WebViewActivity from the
 * intent MainActivity started and checks its URL, JavaScript setting and toolbar title.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.ServerHarness;
import com.valrorio.appviewer.events.AppOpener;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.editor.EditorKey;

import edu.tamu.engineering.enginearme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void hostedLinkShowsItsUrlWithTitle() {
        ServerHarness.start();
        Application app = RuntimeEnvironment.getApplication();
        AppOpener.forApp(EditorKey.forApp("campus")).post();
        ServerHarness.waitFor(() -> MeridianApplication.getCurrentApp() != null);
        // MainActivity is built from the intent recorded when the location opened, so it gets the
        // extras the app would give it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();

        LinkEvent.create(Link.create("Course portal", "https://www.example.edu/courses", Link.Mode.HOSTED)).post();
        ServerHarness.waitFor(() -> true);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // MainActivity is paused and stopped before the web activity is built, as when a new
        // activity comes to the front.
        main.pause().stop();

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = web.findViewById(R.id.aweb_webview);
        // The hosted page is loaded with its URL exactly as given, with no query parameters added.
        assertEquals("https://www.example.edu/courses", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("Course portal", ((TextView) web.findViewById(R.id.aweb_toolbar_title)).getText().toString());
    }
}
