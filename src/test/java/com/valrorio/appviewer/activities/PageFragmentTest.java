/*
 * Opens the "campus" app in MainHarness, shows the "welcome" page by posting a page LinkEvent, and
 * checks the PageFragment's title, image card, web text and list of link rows. Rows are read after
 * a forced measure and layout, so every view holder exists. Tests tap rows by index and check the
 * outcome: a mail intent or an error dialog, hosted and browser web links, directions that open
 * the map, a call guarded by the CALL_PHONE permission or, on a tablet, a dialog showing the
 * number. main.links gathers posted link events and main.requests the server paths requested;
 * openPage empties main.links, so its indexes count only the test's own taps.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.valrorio.appviewer.MainHarness;
import com.valrorio.appviewer.ServerHarness;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import edu.tamu.engineering.enginearme.R;

@RunWith(RobolectricTestRunner.class)
public class PageFragmentTest {

    private MainHarness main;

    @Before
    public void setUp() {
        main = MainHarness.open("campus");
    }

    @After
    public void tearDown() {
        main.close();
    }

    private PageFragment openPage(String id) {
        LinkEvent.create(Link.forPage(id, null, null)).post();
        // Idling the main looper delivers the event and runs the fragment transaction before
        // shown() looks for the page.
        shadowOf(Looper.getMainLooper()).idle();
        PageFragment page = main.shown(PageFragment.class);
        // The list becomes visible only once the page is drawn, so waiting on it keeps rows() from
        // reading a half-filled list.
        ServerHarness.waitFor(() -> page.getView().findViewById(R.id.fpd_links).getVisibility() == View.VISIBLE);
        // Drops the event that opened the page, so main.links.get(0) is the link posted by the
        // first tap.
        main.links.clear();
        return page;
    }

    /** Each row's title and subtitle, "title|subtitle". */
    private static List<String> rows(PageFragment page) {
        RecyclerView list = page.getView().findViewById(R.id.fpd_links);
        // RecyclerView creates view holders only for laid-out rows; an exact width of 480 with an
        // unspecified height lays out every row, so findViewHolderForAdapterPosition returns a
        // holder for each index.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 480, list.getMeasuredHeight());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // A row with no subtitle reads "title|", and a row with neither text reads "|".
            rows.add(((TextView) row.findViewById(R.id.fpd_section_name)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.fpd_section_details)).getText());
        }
        return rows;
    }

    @Test
    public void pageLinkShowsThePage() {
        PageFragment page = openPage("welcome");
        assertEquals("Welcome", main.activity().getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.fpd_image_card).getVisibility());
        WebView text = page.getView().findViewById(R.id.fpd_text);
        assertTrue(shadowOf(text).getLastLoadData().data.contains("Welcome to the Engineering Building"));
        // Later tests tap by these indexes: 0 is the first directions row, 2 the call, 3 the
        // email, 4 the website, 5 the news page and 7 the college website.
        assertEquals(Arrays.asList("Get directions|Coffee Corner", "Get directions|Dean's Office",
                "Call|+1 979 555 0100", "Send email|info@example.edu", "Visit website|https://www.example.edu",
                "Campus News|", "Campus Tour|", "College website|"), rows(page));
    }

    private static void tap(PageFragment page, int row) {
        RecyclerView list = page.getView().findViewById(R.id.fpd_links);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Idling after the click lets any posted event and any started activity be processed
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowsPostTheirLinksAndBackRedrawsWithoutRequest() throws Exception {
        PageFragment page = openPage("welcome");
        List<String> shown = rows(page);
        ShadowActivity activity = shadowOf(main.activity());

        // The email row starts ACTION_SENDTO with a mailto address.
        tap(page, 3);
        Intent email = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:info@example.edu", email.getDataString());
        // no mail app: an error instead
        shadowOf(main.activity().getApplication()).checkActivities(true);
        tap(page, 3);
        assertEquals(main.activity().getString(R.string.wl_error_opening_link),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        shadowOf(main.activity().getApplication()).checkActivities(false);

        // The website row posts a hosted page link, and the activity it starts carries the address
        // in its "URL" extra.
        tap(page, 4);
        Link website = main.links.get(0).getLink();
        assertEquals(Link.Kind.PAGE, website.getKind());
        assertEquals(Link.Mode.HOSTED, website.getMode());
        assertEquals("https://www.example.edu", activity.getNextStartedActivity().getStringExtra("URL"));

        // Row 7 is a web page in browser mode, so it posts its link and also starts an ACTION_VIEW
        // intent for the address.
        tap(page, 7);
        Link extra = main.links.get(1).getLink();
        assertEquals(Page.Type.WEBPAGE, extra.getPageType());
        assertEquals(Link.Mode.BROWSER, extra.getMode());
        Intent browser = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.edu", browser.getDataString());

        // A directions link carries the placemark id and, as its parent key, the map it lies on;
        // the map fragment must then be shown.
        tap(page, 0);
        Link directions = main.links.get(2).getLink();
        assertEquals(Link.Kind.DIRECTIONS, directions.getKind());
        assertEquals("coffee-corner", directions.getId());
        assertEquals("eng-l1", directions.getParentKey().getId());
        main.shown(MapFragment.class);

        // back on the page: drawn again from memory, the directions link still the page's own
        main.front();
        main.activity().onBackPressed();
        PageFragment again = main.shown(PageFragment.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, rows(again));
        // Both checks must hold after the back press: the same rows come back, and the page's own
        // server path is absent from main.requests.
        assertFalse(main.requests.contains("/api/apps/campus/pages/welcome"));
    }

    @Test
    public void callAsksForThePermissionFirst() {
        PageFragment page = openPage("welcome");
        ShadowActivity activity = shadowOf(main.activity());
        String[] call = {Manifest.permission.CALL_PHONE};

        tap(page, 2);
        // The phone row asks for CALL_PHONE with request code 202 before any call is placed.
        assertEquals(202, activity.getLastRequestedPermission().requestCode);
        assertNotEquals(Intent.ACTION_CALL, activity.getNextStartedActivity().getAction());
        main.activity().onRequestPermissionsResult(202, call, new int[]{PackageManager.PERMISSION_DENIED});
        // After a denial no activity is started at all.
        assertNull(activity.getNextStartedActivity());

        shadowOf(main.activity().getApplication()).grantPermissions(call);
        // Once granted, the call is placed straight away to a tel: URI built from the shown
        // number.
        main.activity().onRequestPermissionsResult(202, call, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent dial = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:+1 979 555 0100", dial.getDataString());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void callOnTabletShowsTheNumber() {
        PageFragment page = openPage("welcome");
        tap(page, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("+1 979 555 0100", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertNull(shadowOf(main.activity()).getLastRequestedPermission());
        assertNull(shadowOf(main.activity()).getNextStartedActivity());
    }

    @Test
    public void pageIsDrawnWhenALookupFails() throws Exception {
        // After main.front with the placemarks path, the rows open with call, email and website,
        // and two rows with no text follow where directions would be.
        main.front("/api/apps/campus/placemarks");
        PageFragment page = openPage("welcome");
        assertEquals(Arrays.asList("Call|+1 979 555 0100", "Send email|info@example.edu", "Visit website|https://www.example.edu",
                "|", "|", "Campus News|", "Campus Tour|", "College website|"), rows(page));

        // With the pages path passed instead, the directions rows are back at the top and row 5
        // still reads "Campus News".
        main.front("/api/apps/campus/pages");
        page = openPage("welcome");
        List<String> shown = rows(page);
        assertEquals("Get directions|Coffee Corner", shown.get(0));
        assertEquals("Campus News|", shown.get(5));
        // the page link left as it was still opens its page
        tap(page, 5);
        assertEquals("news", main.shown(PageFragment.class).getArguments().getString("PAGE_ID"));
    }
}
