/*
 * Robolectric tests for the embedded web page screen and its web view client. setUp opens the main
 * activity on the "campus" location through MainHarness. Each test reaches a WebPageFragment
 * either by tapping a section of a page or by posting a hosted link, then inspects the WebView's
 * shadow for the loaded URL, extra headers and URL overrides. The signed-in tests share
 * openCoursePortal, which logs a test user in and stores the session globally; tearDown clears
 * that session so later tests start signed out.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valrorio.appviewer.MainHarness;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.ServerHarness;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.user.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import edu.tamu.engineering.enginearme.R;

@RunWith(RobolectricTestRunner.class)
public class WebPageFragmentTest {

    /**
     * Harness over the running MainActivity; its links list collects link events whose items
     * expose getLink, and shown() empties it.
     */
    private MainHarness main;

    @Before
    public void setUp() {
        main = MainHarness.open("campus");
    }

    @After
    public void tearDown() {
        // Cleared before closing so a session set by openCoursePortal does not carry over into the
        // next test.
        MeridianApplication.setUserSession(null);
        main.close();
    }

    private WebView shown() {
        WebPageFragment fragment = main.shown(WebPageFragment.class);
        // Idling the main looper lets the fragment finish its first load before its WebView is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Dropping the event that opened this page means index 0 in commandsOfThePage is the link
        // a command posted.
        main.links.clear();
        return fragment.getView().findViewById(R.id.fwv_webview);
    }

    /**
     * Expected start of the query string for this location, kept verbatim; it ends at device_id=
     * because tests only compare a prefix, so whatever value follows is not checked.
     */
    private static String params() {
        return "appid=campus&primary_color=%23500000&secondary_color=%23FFFFFF&app_level=7&device_id=";
    }

    @Test
    public void webPageLinkOfAPageOpensTheWebTab() throws Exception {
        LinkEvent.create(Link.forPage("welcome", null, null)).post();
        shadowOf(Looper.getMainLooper()).idle();
        PageFragment page = main.shown(PageFragment.class);
        RecyclerView rows = page.getView().findViewById(R.id.fpd_links);
        ServerHarness.waitFor(() -> rows.getVisibility() == View.VISIBLE);
        // Rows are measured and laid out by hand at 480 pixels wide with unbounded height, so
        // adapter position 5 gets a view holder to read and click.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        rows.layout(0, 0, 480, rows.getMeasuredHeight());
        // Position 5 of the welcome page is the Campus News section row in the harness data.
        View news = rows.findViewHolderForAdapterPosition(5).itemView;
        assertEquals("Campus News", ((TextView) news.findViewById(R.id.fpd_section_name)).getText().toString());
        news.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        WebView web = shown();
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://www.example.edu/news?" + params()));
        // The page's own inner_style parameter comes after the shared parameters.
        assertTrue(url, url.endsWith("&inner_style=light"));
        // A page link without the token flag sends no extra headers.
        assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().isEmpty());

        // pull to refresh reloads and puts the spinner away
        SwipeRefreshLayout refresh = main.activity().findViewById(R.id.fwv_refresh);
        // SwipeRefreshLayout gives no public way to fire its listener, so the private mListener
        // field is read by reflection and onRefresh called directly, after turning the spinner on
        // as a real pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Exactly one reload, and the listener itself must turn the spinner off.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertFalse(refresh.isRefreshing());
    }

    /** Signs Alice in and opens a page of her account that needs her token. */
    private WebView openCoursePortal() {
        // login delivers the session through its callback; the AtomicReference is polled until
        // that callback has run.
        AtomicReference<UserSession> session = new AtomicReference<>();
        UserSession.login(main.activity(), "alice.johnson@example.edu", "wonderland42", session::set);
        ServerHarness.waitFor(() -> session.get() != null);
        MeridianApplication.setUserSession(session.get());
        // Unlike the page link above, this one is created with a final true argument, and the test
        // below expects the user's bearer token in the request headers.
        LinkEvent.create(Link.create("Course portal", "https://www.example.edu/courses", Link.Mode.HOSTED, true)).post();
        return shown();
    }

    @Test
    public void pageThatNeedsATokenSendsTheUsersBearerToken() {
        WebView web = openCoursePortal();
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://www.example.edu/courses?" + params()));
        // The expected value is read from the stored profile's access token, so it matches
        // whatever token login produced.
        assertEquals(Collections.singletonMap("Authorization", "Bearer " + MeridianApplication.getUserProfile().getAccessToken()),
                shadowOf(web).getLastAdditionalHttpHeaders());
    }

    private static String cmd(String json) throws Exception {
        return "cmd://" + URLEncoder.encode(json, "UTF-8");
    }

    @Test
    public void commandsOfThePage() throws Exception {
        WebView web = openCoursePortal();
        WebViewClient client = shadowOf(web).getWebViewClient();

        // An alert command is consumed and shows its message in a dialog.
        assertTrue(client.shouldOverrideUrlLoading(web, cmd("{\"name\":\"alert\",\"data\":{\"message\":\"Room booked\"}}")));
        assertEquals("Room booked", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // getDirections posts a DIRECTIONS link whose id is the placemark id and whose parent key
        // is the placemark's map id.
        assertTrue(client.shouldOverrideUrlLoading(web, cmd("{\"name\":\"getDirections\",\"data\":{\"placemark\":"
                + "{\"id\":\"coffee-corner\",\"map_id\":\"eng-l1\",\"name\":\"Coffee Corner\"}}}")));
        Link directions = main.links.get(0).getLink();
        assertEquals(Link.Kind.DIRECTIONS, directions.getKind());
        assertEquals("coffee-corner", directions.getId());
        assertEquals("eng-l1", directions.getParentKey().getId());
        // Idling delivers that link, after which the map screen is expected to be the one shown.
        shadowOf(Looper.getMainLooper()).idle();
        main.shown(MapFragment.class);

        // without a name the web view loads the link itself
        assertFalse(client.shouldOverrideUrlLoading(web, cmd("{\"data\":{}}")));
        // An ordinary https URL also returns false, so navigation inside the page stays in the web
        // view.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.example.edu/next"));
    }

    @Test
    public void mailAndSipLinksGoToOtherApps() {
        WebView web = openCoursePortal();
        WebViewClient client = shadowOf(web).getWebViewClient();

        // mailto is handed to another app as ACTION_SENDTO carrying the full address as its data.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@example.edu"));
        Intent mail = shadowOf(main.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.edu", mail.getDataString());

        // With no activity registered for sip, the client still consumes the URL, shows the
        // open-link error and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, "sip:desk@example.edu"));
        assertEquals(main.activity().getString(R.string.wl_error_opening_link),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(main.activity()).getNextStartedActivity());

        // Registers an invented dialer for ACTION_VIEW on that sip URI, so the same URL now
        // resolves and is started.
        Intent sip = new Intent(Intent.ACTION_VIEW, Uri.parse("sip:desk@example.edu"));
        ResolveInfo phone = new ResolveInfo();
        phone.activityInfo = new android.content.pm.ActivityInfo();
        phone.activityInfo.packageName = "com.example.phone";
        phone.activityInfo.name = "Dialer";
        shadowOf(main.activity().getPackageManager()).addResolveInfoForIntent(sip, phone);
        assertTrue(client.shouldOverrideUrlLoading(web, "sip:desk@example.edu"));
        assertEquals(sip.getDataString(), shadowOf(main.activity()).getNextStartedActivity().getDataString());

        // no mail app: an error, as for sip
        shadowOf(main.activity().getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@example.edu"));
        assertEquals(main.activity().getString(R.string.wl_error_opening_link),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
