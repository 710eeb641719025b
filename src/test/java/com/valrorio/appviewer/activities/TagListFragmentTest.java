/*
 * Robolectric tests for the label list screen. Each test opens the main activity on the "campus"
 * location, posts a tags link on the event bus, and waits for that screen to show. It then reads
 * the screen's rows through the RecyclerView. setUp copies the harness's shared "apps" server data
 * and tearDown closes the activity and restores that copy, because the second test removes an
 * entry from the shared list and later tests would otherwise see it missing. titles builds on
 * list, which every row read goes through.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valrorio.appviewer.MapHarness;
import com.valrorio.appviewer.ServerHarness;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.models.Link;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import edu.tamu.engineering.enginearme.R;

@RunWith(RobolectricTestRunner.class)
public class TagListFragmentTest {

    private ActivityController<MainActivity> main;
    /**
     * Snapshot of the server's app entries taken before each test; being a new ArrayList, it is
     * left intact when the shared list is cleared in tearDown.
     */
    private List<JSONObject> apps;

    @Before
    public void setUp() {
        apps = new ArrayList<>(MapHarness.serverData("apps"));
    }

    @After
    public void tearDown() {
        MapHarness.close(main);
        // The test changes the list serverData hands back in place, so restoring also clears and
        // refills that same list rather than replacing it.
        MapHarness.serverData("apps").clear();
        MapHarness.serverData("apps").addAll(apps);
    }

    /** Opens the labels as the search screen's row does. */
    private MainActivity openLabels() {
        main = MapHarness.open("campus");
        MainActivity activity = main.get();
        // The tags link is posted only after level eng-l1 has loaded, as when a user reaches the
        // search screen from the map.
        MapHarness.loadedMap(activity, "eng-l1");
        LinkEvent.create(Link.forTags()).post();
        // Posting is handled later, so the current screen is polled until the label list fragment
        // is on top.
        ServerHarness.waitFor(() -> MapHarness.screen(activity) instanceof TagListFragment);
        return activity;
    }

    private static RecyclerView list(MainActivity activity) {
        // Every read goes through MapHarness.laidOut, so titles sees the rows as laid out by the
        // harness.
        return MapHarness.laidOut(activity.findViewById(R.id.ftl_list));
    }

    private static List<String> titles(MainActivity activity) {
        RecyclerView list = list(activity);
        List<String> titles = new ArrayList<>();
        // Only rows attached as children are read, so this is what is on screen rather than the
        // adapter's full count.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.ft_li_link_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void labelsListTagsAndTapShowsTagOnItsMap() {
        MainActivity activity = openLabels();
        // Waiting on the row count also waits for the label request to finish; the harness data
        // yields four labels for this location.
        ServerHarness.waitFor(() -> titles(activity).size() == 4);
        assertEquals("Labels", activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("AV Cart 1", "Wheelchair 1", "Portable Projector", "Reference Tag"), titles(activity));
        // Child 2 is the third row, "Portable Projector"; tapping it should switch to the map,
        // load level eng-l2 and show a callout reading "Projector".
        list(activity).getChildAt(2).performClick();
        ServerHarness.waitFor(() -> MapHarness.screen(activity) instanceof MapFragment);
        MapHarness.loadedMap(activity, "eng-l2");
        assertEquals("Projector", MapHarness.calloutText(activity).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.main_progress).getVisibility());
    }

    @Test
    public void failedRequestShowsNoResultsAndResumeLoadsAgain() {
        main = MapHarness.open("campus");
        // Removing the campus entry after the activity opened makes the label request fail, which
        // the screen shows as no results.
        MapHarness.serverData("apps").removeIf(app -> app.optString("id").equals("campus"));
        MainActivity activity = main.get();
        LinkEvent.create(Link.forTags()).post();
        // The no-results view may not exist until the fragment inflates, hence the null check
        // before reading its visibility.
        ServerHarness.waitFor(() -> activity.findViewById(R.id.ftl_no_results_text) != null
                && activity.findViewById(R.id.ftl_no_results_text).getVisibility() == View.VISIBLE);
        TextView message = activity.findViewById(R.id.ftl_no_results_text);
        assertEquals("No results for Labels", message.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.ftl_list).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_progress).getVisibility());

        // back on the screen once the server answers again, the labels load
        MapHarness.serverData("apps").clear();
        MapHarness.serverData("apps").addAll(apps);
        // Pause then resume drives the fragment's resume path, which must ask for the labels
        // again; four rows prove the restored data loaded.
        main.pause().resume();
        ServerHarness.waitFor(() -> titles(activity).size() == 4);
    }
}
