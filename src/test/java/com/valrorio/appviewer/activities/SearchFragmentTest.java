/*
 * Drives the main activity's search screen under Robolectric against the stub server. Each test
 * opens search from the menu, types into the toolbar field, reads the row titles of the result
 * list and taps rows. It then checks which Link was recorded and which fragment is shown next.
 * setUp opens the harness for the campus location, and tearDown turns tags back on before closing
 * it. The helpers depend on call order: openSearch sets the search field that view, row and rows
 * read from, and tap empties the recorded links so that index 0 is the click's link.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.valrorio.appviewer.MainHarness;
import com.valrorio.appviewer.ServerHarness;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.Meridian;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import edu.tamu.engineering.enginearme.R;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    private MainHarness main;
    private SearchFragment search;

    @Before
    public void setUp() {
        main = MainHarness.open("campus");
    }

    @After
    public void tearDown() {
        // The flag is set on Meridian.getShared(), not on the harness, so it is reset here for the
        // next test.
        Meridian.getShared().setShowTags(true);
        main.close();
    }

    private void openSearch() {
        shadowOf(main.activity()).clickMenuItem(R.id.main_menu_search);
        search = main.shown(SearchFragment.class);
        // Runs the work still queued on the main thread, so the initial suggestion list is bound
        // before a test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return search.getView().findViewById(id);
    }

    /** Types the query into the toolbar's search field and waits for the answer. */
    private void type(String query) {
        ((EditText) main.activity().findViewById(R.id.main_search)).setText(query);
        // The progress view serves as the marker for the request: once it is GONE, the answer
        // (hits, empty or failed) has been applied to the screen.
        ServerHarness.waitFor(() -> view(R.id.fs_progress).getVisibility() == View.GONE);
    }

    private RecyclerView.ViewHolder row(int position) {
        RecyclerView list = (RecyclerView) view(R.id.fs_list);
        // RecyclerView creates view holders only during layout, so the list is measured and laid
        // out at a fixed 480 by 1600 pixels. A position that does not fit that height has no
        // holder, and its callers would then fail on null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        // The loop counts adapter items, not laid-out children, so every item must fit inside the
        // layout done by row.
        for (int i = 0; i < ((RecyclerView) view(R.id.fs_list)).getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).itemView.findViewById(R.id.fs_li_link_title)).getText().toString());
        }
        return titles;
    }

    private Link tap(int position) {
        // If the click records no link, get(0) throws IndexOutOfBoundsException.
        main.links.clear();
        row(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.links.get(0).getLink();
    }

    @Test
    public void queryShowsSuggestionsThenHits() {
        openSearch();
        assertEquals(View.VISIBLE, main.activity().findViewById(R.id.main_search).getVisibility());
        // With tags shown, the Tags row comes before the five category suggestions, before any
        // query is typed.
        assertEquals(Arrays.asList("Tags", "Cafes", "Restrooms", "Elevators", "Entrances", "Classrooms"), rows());

        type("cafe");
        // The nearest-cafe suggestion comes ahead of the placemark hit, so position 1 is the
        // Coffee Corner placemark.
        assertEquals(Arrays.asList("Nearest Cafe", "Coffee Corner"), rows());
        Link hit = tap(1);
        assertEquals(Link.Kind.PLACEMARK, hit.getKind());
        assertEquals("coffee-corner", hit.getId());
        main.shown(MapFragment.class);
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(main.activity().findViewById(R.id.main_bottom_sheet));
        // The sheet opens some time after the map is shown, so the test waits for it to leave
        // HIDDEN rather than expecting one particular state.
        ServerHarness.waitFor(() -> sheet.getState() != BottomSheetBehavior.STATE_HIDDEN);

        // Back returns to the results, without the placemark's sheet
        main.activity().onBackPressed();
        main.shown(SearchFragment.class);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
    }

    @Test
    public void categoriesAndSuggestionsOpenTheirLists() {
        // With tags off, the list starts with the categories, and position 1 is Restrooms.
        Meridian.getShared().setShowTags(false);
        openSearch();
        assertEquals(Arrays.asList("Cafes", "Restrooms", "Elevators", "Entrances", "Classrooms"), rows());
        Link category = tap(1);
        assertEquals(Link.Kind.FACILITY, category.getKind());
        assertEquals(Facility.Type.RESTROOM, category.getFacilityType());
        main.shown(AmenitiesFragment.class);

        main.activity().onBackPressed();
        // Reassigned because view and row read from this field after back navigation shows search
        // again.
        search = main.shown(SearchFragment.class);
        type("cafe");
        Link nearest = tap(0);
        // The first row of a query answer asks for directions to the nearest facility of that type
        // and carries a facility type instead of a placemark id.
        assertEquals(Link.Kind.DIRECTIONS, nearest.getKind());
        assertEquals(Facility.Type.CAFE, nearest.getFacilityType());
        main.shown(MapFragment.class);
    }

    @Test
    public void webPageHitOpensItsAddressInTheWebTab() {
        openSearch();
        type("campus");
        assertEquals(Arrays.asList("Campus News", "Campus Tour"), rows());
        assertEquals(Link.Kind.PAGE, tap(0).getKind());
        WebView web = main.shown(WebPageFragment.class).getView().findViewById(R.id.fwv_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // Only the prefix is checked, because the loaded address has further query parameters
        // after the app id.
        assertTrue(url, url.startsWith("https://www.example.edu/news?appid=campus&"));
    }

    @Test
    public void emptyAnswerSaysNoResultsAndBlankQueryBringsCategoriesBack() {
        openSearch();
        type("zeppelin");
        // An empty answer hides the list and shows the no-results text with the query in it.
        assertEquals(View.GONE, view(R.id.fs_list).getVisibility());
        assertEquals("No results for zeppelin", ((TextView) view(R.id.fs_no_results_text)).getText().toString());

        // A whitespace-only query counts as blank: the category suggestions come back, with Tags
        // first.
        type("  ");
        assertEquals(View.VISIBLE, view(R.id.fs_list).getVisibility());
        assertEquals(View.GONE, view(R.id.fs_no_results_text).getVisibility());
        assertEquals("Tags", rows().get(0));
        assertEquals(Link.Kind.TAGS, tap(0).getKind());
        main.shown(TagListFragment.class);
    }

    @Test
    public void failedRequests() throws Exception {
        openSearch();
        // With this path given to main.front, the cafe query shows only the suggestion row and no
        // placemark hits.
        main.front("/api/apps/campus/search?q=cafe AND");
        type("cafe");
        assertEquals(Arrays.asList("Nearest Cafe"), rows());

        // With the suggestions query path given to main.front, the coffee query ends on the
        // no-results text, which stays visible.
        main.front("/api/apps/campus/search?q=type_name_suggestions:");
        type("coffee");
        assertEquals("No results for coffee", ((TextView) view(R.id.fs_no_results_text)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.fs_no_results_text).getVisibility());
    }
}
