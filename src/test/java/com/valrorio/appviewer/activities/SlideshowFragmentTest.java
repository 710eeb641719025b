/*
 * Checks the slideshow page fragment. Posting a page link as a LinkEvent shows the fragment, whose
 * grid of slides is filled from the stub server, and tapping a slide starts SlideshowActivity at
 * that slide. openTour waits until the adapter has items and lays the grid out so that its view
 * holders exist. One test runs with the sw600dp qualifier to check the tablet column count.
 * Another checks that a failed page request hides the progress view and leaves the grid empty.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import edu.tamu.engineering.enginearme.R;

@RunWith(RobolectricTestRunner.class)
public class SlideshowFragmentTest {

    private MainHarness main;

    @Before
    public void setUp() {
        main = MainHarness.open("campus");
    }

    @After
    public void tearDown() {
        main.close();
    }

    private RecyclerView openTour() {
        LinkEvent.create(Link.forPage("tour", Page.Type.SLIDESHOW, "Campus Tour")).post();
        // The link event is handled on the main looper, so idling lets the activity show the
        // slideshow fragment before main.shown looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = main.shown(SlideshowFragment.class).getView().findViewById(R.id.fs_list);
        // The page loads from the server, so the item count stays zero until the answer arrives.
        ServerHarness.waitFor(() -> grid.getAdapter().getItemCount() > 0);
        // Laid out at 480 by 800 so that the holders for all three slides exist for
        // findViewHolderForAdapterPosition.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        return grid;
    }

    @Test
    public void slideTapOpensTheSlideshowAtThatSlide() {
        RecyclerView grid = openTour();
        assertEquals("Campus Tour", main.activity().getSupportActionBar().getTitle());
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        View second = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Slide: Lecture Hall 101", second.findViewById(R.id.fsi_image).getContentDescription().toString());

        second.performClick();
        Intent slideshow = shadowOf(main.activity()).getNextStartedActivity();
        assertEquals(SlideshowActivity.class.getName(), slideshow.getComponent().getClassName());
        assertEquals("tour", slideshow.getStringExtra("PAGE_ID"));
        // The slide index is zero-based, so the second slide gives 1; the default of -1 makes a
        // missing extra fail the check.
        assertEquals(1, slideshow.getIntExtra("CURRENT_IMAGE", -1));

        SlideshowActivity shown = Robolectric.buildActivity(SlideshowActivity.class, slideshow).setup().get();
        ViewPager pager = shown.findViewById(R.id.slideshow_pager);
        // The activity loads the page from the intent's page id, so the pager has no adapter until
        // that load completes.
        ServerHarness.waitFor(() -> pager.getAdapter() != null);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Lecture Hall 101", ((TextView) shown.findViewById(R.id.slideshow_caption)).getText().toString());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletGridHasFiveColumns() {
        assertEquals(5, ((GridLayoutManager) openTour().getLayoutManager()).getSpanCount());
    }

    @Test
    public void failedLoadEndsTheLoadingState() throws Exception {
        // Set before the link is posted, so that the very first page request is affected.
        main.front("/api/apps/campus/pages/tour");
        LinkEvent.create(Link.forPage("tour", Page.Type.SLIDESHOW, "Campus Tour")).post();
        shadowOf(Looper.getMainLooper()).idle();
        SlideshowFragment slideshow = main.shown(SlideshowFragment.class);
        // Waiting for the request to show up in the log as well ensures that the GONE progress
        // view follows a finished load and not a state from before the request started.
        ServerHarness.waitFor(() -> main.requests.contains("/api/apps/campus/pages/tour")
                && main.activity().findViewById(R.id.main_progress).getVisibility() == View.GONE);
        assertEquals(0, ((RecyclerView) slideshow.getView().findViewById(R.id.fs_list)).getAdapter().getItemCount());
    }
}
