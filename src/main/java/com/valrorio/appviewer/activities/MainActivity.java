/*
 * Hosts the current app's screens in one container with a back stack and shows map callouts in a
 * bottom sheet below them. onCreate first checks for the two SSO login actions; for those it
 * forwards to StartupActivity or just finishes, and skips all view setup. Otherwise it builds the
 * toolbar, search field and sheet and, on a fresh start with an app loaded, shows the home map and
 * then a pending redirect or deep link. Screens drive the activity by posting events, which it
 * receives only between onStart and onStop. LinkEvents go through open, which picks a fragment for
 * the link's kind and hands it to show. Every screen change also clears the callout through
 * setCallout.
 */
package com.valrorio.appviewer.activities;

import android.content.Intent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BottomSheetStateEvent;
import com.valrorio.appviewer.events.CalloutEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ClearStateEvent;
import com.valrorio.appviewer.events.HomeEvent;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.events.MapViewEvent;
import com.valrorio.appviewer.events.MessageEvent;
import com.valrorio.appviewer.events.PermissionResultEvent;
import com.valrorio.appviewer.events.PickerExpandEvent;
import com.valrorio.appviewer.events.SearchEvent;
import com.valrorio.appviewer.events.SessionEvent;
import com.valrorio.appviewer.events.ToolbarVisibilityEvent;
import com.valrorio.appviewer.models.AppSettings;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.appviewer.requests.PlacemarkRequest;
import com.valrorio.appviewer.utils.DebugInfoReporter;
import com.valrorio.appviewer.utils.ShakeDetector;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.requests.MeridianRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import edu.tamu.engineering.enginearme.R;

/**
 * Shows the current app: the toolbar, one screen (fragment) at a time with a back stack, and the
 * bottom sheet for map callouts. It opens every link the screens post and answers their toolbar,
 * loading and callout events. It also receives the SSO login result.
 */
public class MainActivity extends BaseActivity implements ShakeDetector.ShakeListener {
    /**
     * Intent actions compared against getIntent().getAction() in onCreate to tell a login result
     * from a normal launch.
     */
    private static final String HANDLE_AUTHORIZATION_RESPONSE = "com.valrorio.meridian.HANDLE_AUTHORIZATION_RESPONSE";
    private static final String FAILED_AUTHORIZATION_RESPONSE = "com.valrorio.meridian.FAILED_AUTHORIZATION_RESPONSE";

    /**
     * The page an SSO login was started for; opened when the app shows again after the login.
     */
    private static Link pendingRedirect;

    /**
     * These views are assigned only on the normal path of onCreate; the SSO branches return before
     * setContentView and leave them null.
     */
    private Toolbar toolbar;
    private EditText searchField;
    private View progress;
    private ViewGroup sheet;
    private BottomSheetBehavior<ViewGroup> bottomSheet;
    /**
     * Listens only while resumed: started in onResume and stopped in onPause, and reports back
     * through onShake.
     */
    private final ShakeDetector shakeDetector = new ShakeDetector(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (HANDLE_AUTHORIZATION_RESPONSE.equals(intent.getAction())) {
            // StartupActivity exchanges the code with the settings saved here, then opens the app
            // again.
            try {
                // If the SSO_CONFIG JSON cannot be parsed, only a warning is logged and no
                // settings are stored, but the intent is still forwarded to StartupActivity below.
                WhitelabelPrefsManager.getInstance().setAppSettings(AppSettings.fromJson(new JSONObject(intent.getStringExtra("SSO_CONFIG"))));
            } catch (JSONException e) {
                logger.warn("Error reading the SSO settings", e);
            }
            if (intent.getBooleanExtra("REDIRECT_TO", false)) {
                // PAGE_TYPE holds an enum ordinal; when the extra is absent it defaults to 0,
                // which is the first Page.Type constant.
                pendingRedirect = Link.forPage(intent.getStringExtra("PAGE_ID"),
                        Page.Type.values()[intent.getIntExtra("PAGE_TYPE", 0)], intent.getStringExtra("PAGE_NAME"));
            }
            // The copied intent keeps the action, data and extras of the login result and is only
            // retargeted at StartupActivity.
            startActivity(new Intent(intent).setClass(this, StartupActivity.class));
            finish();
            return;
        } else if (FAILED_AUTHORIZATION_RESPONSE.equals(intent.getAction())) {
            // back to the screen the login started from
            pendingRedirect = null;
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        // Tapping the toolbar (the map's name) expands the map's level picker.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickerExpandEvent.create().post();
            }
        });
        progress = findViewById(R.id.main_progress);
        searchField = findViewById(R.id.main_search);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher also fires when code clears the text. Checking visibility keeps
                // those programmatic changes from posting a SearchEvent.
                if (searchField.getVisibility() == View.VISIBLE) {
                    SearchEvent.create(s.toString()).post();
                }
            }
        });
        sheet = findViewById(R.id.main_bottom_sheet);
        bottomSheet = BottomSheetBehavior.from(sheet);
        // The sheet starts hidden and is only shown by setCallout. Every later state change is
        // re-posted so screens can react to it.
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                BottomSheetStateEvent.create(newState).post();
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });

        // A null bundle means a first creation; on recreation the fragment manager restores the
        // shown screens itself. isInitialized guarantees that getCurrentApp is non-null for the
        // title and for showHome.
        if (savedInstanceState == null && MeridianApplication.isInitialized()) {
            getSupportActionBar().setTitle(MeridianApplication.getCurrentApp().getLocationInfo().getName());
            showHome();
            // A redirect saved before an SSO login wins over the intent's URI. It is cleared at
            // once, so it opens only one time.
            Link link = pendingRedirect != null ? pendingRedirect : linkFromUri(intent.getData());
            pendingRedirect = null;
            if (link != null) {
                // Opened on top of the home map just shown, so back returns to the map.
                open(link, false);
            } else if (intent.getData() != null && segments(intent.getData()).contains("sharing")) {
                // a location-sharing link, with the invite to accept
                show(FriendsFragment.newInstance(segmentAfter(segments(intent.getData()), "invites")), false);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The sensor service is looked up on each resume because the detector is stopped on every
        // pause.
        shakeDetector.start((SensorManager) getSystemService(SENSOR_SERVICE));
    }

    @Override
    protected void onPause() {
        shakeDetector.stop();
        super.onPause();
    }

    @Override
    public void onShake() {
        // the crash report's description of the app and its settings
        DialogUtils.createAlertDialog(this, getString(R.string.app_name), new DebugInfoReporter(this).getDescription()).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow takes the same path as the hardware back button, so the shown
        // screen can still consume it.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.main_menu_map) {
            showHome();
        } else if (id == R.id.main_menu_amenities) {
            // Menu screens are stacked on the back stack without animation. Only the map item
            // resets the stack, through showHome.
            show(AmenitiesFragment.newInstance(null, null), false);
        } else if (id == R.id.main_menu_search) {
            show(new SearchFragment(), false);
        } else if (id == R.id.main_menu_friends) {
            show(FriendsFragment.newInstance(null), false);
        } else if (id == R.id.main_menu_account) {
            show(AccountFragment.newInstance(null), false);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The shown screen handles back first (the map goes back to its previous map).
     */
    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_container);
        // A BaseFragment that returns true keeps both the callout and the back stack unchanged.
        if (current instanceof BaseFragment && ((BaseFragment) current).onBackPressed()) {
            return;
        }
        // The callout belongs to the screen being left, so it is removed before the fragment
        // manager pops.
        setCallout(null, null);
        super.onBackPressed();
    }

    /**
     * Screens ask through the activity, so the result is passed on to them as an event; the
     * callout in the bottom sheet gets it directly.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The callout fragment lives in the bottom sheet, outside the main container, so it does
        // not receive the result any other way.
        Fragment callout = getSupportFragmentManager().findFragmentById(R.id.main_bottom_sheet);
        if (callout != null) {
            callout.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        PermissionResultEvent.create(requestCode, permissions, grantResults).post();
    }

    // ---------------- screens ---------------- //

    /**
     * Clears the back stack and shows the app's default map.
     */
    private void showHome() {
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every entry. The map then
        // replaces the container without being added to the stack, so it is the root that back
        // leaves the activity from.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        setCallout(null, null);
        // commitAllowingStateLoss lets this run even after the state is saved, for example from an
        // event handler. The current app must be loaded, or getDefaultMap fails.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, MapFragment.newInstance(MeridianApplication.getCurrentApp().getDefaultMap().getKey()))
                .commitAllowingStateLoss();
    }

    private void show(Fragment fragment, boolean animated) {
        setCallout(null, null);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animated) {
            // The four animations are enter, exit, popEnter and popExit, so popping back fades the
            // same way.
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        }
        // Each shown screen gets its own back stack entry, which onHomeEvent counts to decide
        // whether to show the up arrow.
        transaction.replace(R.id.main_container, fragment).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Opens the link's target: map screens, pages by type, lists, friends, or a web address
     * inside the app or in the browser.
     */
    private void open(final Link link, boolean animated) {
        Fragment fragment = null;
        switch (link.getKind()) {
            case HOME:
                showHome();
                return;
            case PAGE:
            case FEATUREDPAGE:
                fragment = pageFragment(link);
                break;
            case PLACEMARK:
            case SHOW_ON_MAP:
                // Without a parent key the map is unknown, so the placemark is fetched under the
                // current app's key first. The screen appears only when the response arrives; on
                // error only a warning is logged.
                if (link.getParentKey() == null) {
                    // the placemark's map is looked up first
                    new PlacemarkRequest.Builder()
                            .setParentKey(MeridianApplication.getEditorKey())
                            .setPlacemarkId(link.getId())
                            .setContext(this)
                            .setListener(new MeridianRequest.Listener<WhitelabelPlacemark>() {
                                @Override
                                public void onResponse(WhitelabelPlacemark placemark) {
                                    show(MapFragment.newInstanceForPlacemark(placemark.getKey()), false);
                                }
                            })
                            .setErrorListener(new MeridianRequest.ErrorListener() {
                                @Override
                                public void onError(Throwable error) {
                                    logger.warn("Error loading placemark %s", link.getId(), error);
                                }
                            })
                            .build().sendRequest();
                    return;
                }
                // Requires a parent key whose own parent is set, because placemarkKey reads both
                // ids.
                fragment = MapFragment.newInstanceForPlacemark(placemarkKey(link));
                break;
            case DIRECTIONS:
                // There are three cases: an explicit destination, a placemark identified by id and
                // map key, or otherwise the nearest placemark of the link's facility category. The
                // last case uses the current app's key.
                if (link.getDirectionsDestination() != null) {
                    fragment = MapFragment.newInstance(link.getParentKey().getParent(), link.getDirectionsDestination());
                } else if (link.getId() != null && link.getParentKey() != null) {
                    fragment = MapFragment.newInstance(link.getParentKey().getParent(),
                            DirectionsDestination.forPlacemarkKey(placemarkKey(link)));
                } else {
                    // the nearest placemark of a type, from where the user is
                    fragment = MapFragment.newInstance(MeridianApplication.getEditorKey(),
                            DirectionsDestination.forPlacemarkType(category(link)));
                }
                break;
            case BEACONTAG:
            case ASSETBEACON:
                fragment = MapFragment.newInstanceForTag(link.getParentKey(), link.getId(), null);
                break;
            case MAP:
                // The map id is resolved under the current app's editor key, not under a key
                // carried by the link.
                fragment = MapFragment.newInstance(EditorKey.forMap(link.getId(), MeridianApplication.getEditorKey()));
                break;
            case FRIEND:
                // A friend without an id has no location to show, so only an offline notice is
                // displayed.
                if (link.getId() == null) {
                    DialogUtils.createAlertDialog(this, link.getTitle(), getString(R.string.friends_location_sharing_offline)).show();
                    return;
                }
                fragment = MapFragment.newInstanceForFriend(link.getParentKey(), link.getId(), null);
                break;
            case FRIENDS:
                fragment = FriendsFragment.newInstance(null);
                break;
            case TAGS:
                fragment = new TagListFragment();
                break;
            case FACILITY:
                fragment = AmenitiesFragment.newInstance(link.getFacilityType(), category(link));
                break;
            default:
                // Unhandled kinds leave fragment null, so nothing is shown.
                logger.debug("No screen for link %s", link);
        }
        // fragment is also null when pageFragment has already started another activity, so no
        // screen change happens in that case.
        if (fragment != null) {
            show(fragment, animated);
        }
    }

    /**
     * A page by its type, or a web address (a link without a page id) by its mode. A web address
     * that needs the user's token asks for a login first.
     */
    private Fragment pageFragment(Link link) {
        // Page types are checked first. Only WEBPAGE links go on to the URL handling below.
        if (link.getPageType() == Page.Type.SLIDESHOW) {
            return SlideshowFragment.newInstanceForPage(link.getId());
        } else if (link.getPageType() != Page.Type.WEBPAGE) {
            return PageFragment.newInstance(link.getId());
        }
        // The website URL is preferred; the plain URL is used only when it is null.
        String url = link.getWebsiteUrl() != null ? link.getWebsiteUrl() : link.getUrl();
        if (link.getMode() == Link.Mode.BROWSER) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return null;
        } else if (link.isTokenRequired() && MeridianApplication.getUserProfile() == null) {
            // A page that needs the user's token, while no session is stored, shows the account
            // screen with the link instead of the page.
            return AccountFragment.newInstance(link);
        } else if (link.getId() != null || link.isTokenRequired()) {
            // Pages with an id, and token pages with a session, stay inside the main screen stack.
            // Other web addresses open in WebViewActivity, which is outside that stack.
            return WebPageFragment.newInstance(url, link.isTokenRequired());
        }
        startActivity(new Intent(this, WebViewActivity.class).putExtra("URL", url).putExtra("TITLE", link.getTitle()));
        return null;
    }

    /**
     * The placemark key of a link whose parent key is the placemark's map key.
     */
    private static EditorKey placemarkKey(Link link) {
        // The parent key supplies the map id and its parent supplies the next id. Both must be
        // non-null, or this throws.
        return EditorKey.forPlacemark(link.getId(), link.getParentKey().getId(), link.getParentKey().getParent().getId());
    }

    /**
     * The placemark category of a facility type: its lower-case name.
     */
    private static String category(Link link) {
        // A constant named FOO_BAR gives "foo_bar". Locale.US keeps the result independent of the
        // device's locale rules, such as Turkish dotted and dotless i.
        return link.getFacilityType() != null ? link.getFacilityType().name().toLowerCase(Locale.US) : null;
    }

    /**
     * The link of a deep link such as "scheme://app/page/id" or "placemark/id"; null for none.
     */
    private static Link linkFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        List<String> segments = segments(uri);
        String id;
        if ((id = segmentAfter(segments, "page")) != null) {
            return Link.forPage(id, null, null);
        } else if ((id = segmentAfter(segments, "placemark")) != null) {
            return Link.forPlacemark(null, id);
        }
        return null;
    }

    private static List<String> segments(Uri uri) {
        List<String> segments = new ArrayList<>(uri.getPathSegments());
        // String.valueOf turns a missing host into the text "null", so the list never holds a null
        // element.
        segments.add(0, String.valueOf(uri.getHost()));
        return segments;
    }

    private static String segmentAfter(List<String> segments, String name) {
        int i = segments.indexOf(name);
        // A name that is the last segment, or that is absent, gives null rather than throwing.
        return i >= 0 && i + 1 < segments.size() ? segments.get(i + 1) : null;
    }

    // ---------------- callouts ---------------- //

    /**
     * Shows a callout fragment or view in the bottom sheet, or hides the sheet when given none.
     */
    private void setCallout(Fragment fragment, View view) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment shown = fm.findFragmentById(R.id.main_bottom_sheet);
        if (shown != null) {
            // commitNow removes the old fragment synchronously, so the add below does not find it
            // still in the container.
            fm.beginTransaction().remove(shown).commitNowAllowingStateLoss();
        }
        // View callouts are added directly to the sheet, so they are cleared separately from
        // fragments.
        sheet.removeAllViews();
        // When both a fragment and a view are given, only the fragment is shown.
        if (fragment != null) {
            fm.beginTransaction().add(R.id.main_bottom_sheet, fragment).commitNowAllowingStateLoss();
        } else if (view != null) {
            sheet.addView(view);
        }
        // A new callout always starts collapsed. Only an UPDATE event expands it.
        bottomSheet.setState(fragment != null || view != null ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_HIDDEN);
    }

    private TextView calloutText(String title, String details) {
        TextView text = new TextView(this);
        // Converts 16 dp to pixels, for example 32 px at density 2.0. The cast truncates the
        // result.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(details == null ? title : title + "\n" + details);
        return text;
    }

    // ---------------- events ---------------- //

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCalloutEvent(final CalloutEvent event) {
        switch (event.getType()) {
            case PLACEMARK:
                // Placemark callouts are full fragments, so they also receive permission results
                // via onRequestPermissionsResult.
                setCallout(PlacemarkSheetFragment.newInstance(event.getTitle(), event.getPlacemark().getKey()), null);
                break;
            case TAG:
                TextView tag = calloutText(event.getTitle(), null);
                tag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap goes back through the event bus to onLinkEvent and open, which
                        // replaces the screen and clears this callout.
                        LinkEvent.create(Link.forTag(event.getTitle(), event.getMac())).post();
                    }
                });
                setCallout(null, tag);
                break;
            case FRIEND:
                setCallout(null, calloutText(event.getFriend().getFullName(), null));
                break;
            case LOCATION:
                setCallout(null, calloutText(event.getTitle(), event.getDetails()));
                break;
            case DISMISS:
                setCallout(null, null);
                break;
            case UPDATE:
                // a callout with more than its header may be expanded, one without stays collapsed
                if (bottomSheet.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    bottomSheet.setState(event.hasContent() ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLinkEvent(LinkEvent event) {
        open(event.getLink(), event.isAnimated());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeToolbarEvent(ChangeToolbarEvent event) {
        if (event.getStyle() == ChangeToolbarEvent.ToolbarStyle.SOLID) {
            // Only SOLID recolours the toolbar, with the current app's primary colour. Other
            // styles leave the background as it was.
            toolbar.setBackgroundColor(MeridianApplication.getCurrentApp().getColors().getPrimaryColor());
        }
        // Posted as each screen resumes: the search field is there only for searchable screens.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_container);
        boolean searchable = current instanceof BaseFragment && ((BaseFragment) current).isSearchable();
        if (!searchable) {
            // Hiding the field before clearing it means the TextWatcher's visibility check
            // suppresses the SearchEvent for the cleared text.
            searchField.setVisibility(View.GONE);
            searchField.setText("");
        } else {
            searchField.setVisibility(View.VISIBLE);
        }
        // The title and the search field take the same space, so the title is hidden while the
        // field is shown.
        getSupportActionBar().setDisplayShowTitleEnabled(!searchable);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToolbarVisibilityEvent(ToolbarVisibilityEvent event) {
        toolbar.setVisibility(event.isFullScreen() ? View.GONE : View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHomeEvent(HomeEvent event) {
        // HomeEvent is posted on each non-full-screen resume, so the up arrow follows the back
        // stack depth: it is off on the root map and on for any stacked screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // BaseFragment's setToolbarTitle posts a MessageEvent, so screen titles arrive here.
        getSupportActionBar().setTitle(event.getMessage());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapViewEvent(MapViewEvent event) {
        // A cleared map view removes the subtitle instead of keeping the previous map's name.
        getSupportActionBar().setSubtitle(event.isCleared() ? null : event.getMapName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClearStateEvent(ClearStateEvent event) {
        // BaseFragment posts a finished ClearStateEvent when it detaches, which hides the progress
        // view left by a screen that was still loading.
        progress.setVisibility(event.isLoading() ? View.VISIBLE : View.GONE);
    }

    /**
     * The session is over: back to startup, in a new task.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionEvent(SessionEvent event) {
        // Clearing the task removes this activity and the stack below it, so back cannot return
        // into the ended session.
        startActivity(new Intent(this, StartupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
