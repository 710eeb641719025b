/*
 * Shows one placemark in a sheet: its title, image, HTML description and a list of action rows for
 * email, phone, website, links and upcoming events. The placemark is requested in onCreate, and
 * its listener stores the result and calls updateViews. updateViews fills the views and then calls
 * loadLinkedPages, which resolves links whose URL starts with "page/" through a pages request
 * before loadEvents fetches the events. Each step rebuilds the rows through
 * SectionAdapter.setData. The static hasContent and pendingPhoneUri are shared with the adapter
 * and the permission callback. onDetach cancels any request still running.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.CalloutEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.models.Event;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.appviewer.requests.EventsRequest;
import com.valrorio.appviewer.requests.PagesRequest;
import com.valrorio.appviewer.requests.PlacemarkRequest;
import com.valrorio.appviewer.utils.HtmlUtils;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.appviewer.utils.glide.RoundedCornersTransform;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.DrawableUtils;
import com.valrorio.appviewer.utils.views.ViewItemAdapter;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.views.MeridianLoader;
import com.bumptech.glide.Glide;

import edu.tamu.engineering.enginearme.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Sheet that shows a placemark's name, image, description,
 * and its links and events.
 */
public class PlacemarkSheetFragment extends BaseFragment {

    /**
     * Request code passed when the CALL_PHONE permission is requested from a phone row.
     */
    private static final int PERMISSION_CALL_REQUEST = 202;
    /** key for storing EditorKey value within the fragment's arguments bundle */
    private static final String PLACEMARK_KEY = "PlacemarkSheetFragment.PLACEMARK_KEY";
    /** key for storing the Placemark title value within the fragment's arguments bundle */
    private static final String PLACEMARK_TITLE = "PlacemarkSheetFragment.PLACEMARK_TITLE";
    /** whether the sheet shows an image or a description; passed along with callout events */
    private static boolean hasContent;

    /**
     * Stays null until the placemark request answers; updateViews shows the loader and no rows
     * while it is null.
     */
    private WhitelabelPlacemark placemark;
    /**
     * Starts as the title from the arguments and is replaced by the placemark's name once it
     * loads; the directions link uses it.
     */
    private String title;
    /**
     * Its grandparent is the parent key for the placemark request, and its parent goes into the
     * directions link.
     */
    private EditorKey placemarkKey;
    /**
     * Static, so the adapter's phone row can set it to "tel:" plus the trimmed number before
     * asking for permission, and onRequestPermissionsResult can dial it after the grant.
     */
    private static String pendingPhoneUri;

    private TextView titleView;
    private MeridianLoader loader;

    /**
     * imageFrameContainer wraps both image variants, and its visibility feeds hasContent.
     */
    private ViewGroup imageFrameContainer, imageContainer;
    private ImageView image;
    private ViewGroup fullscreenContainer;
    private ImageView fullscreenImage;

    /**
     * Created in onCreateView; the request listeners refresh it later.
     */
    private SectionAdapter linksAdapter;

    /**
     * Its visibility, with the image frame's, decides hasContent.
     */
    private WebView descriptionView;

    /**
     * A freshly built fragment has no arguments, so a new Bundle is made. The title is stored with
     * putSerializable, and onCreate reads it back with getString, which works because it is a
     * String.
     */
    public static PlacemarkSheetFragment newInstance(String title, EditorKey key) {
        PlacemarkSheetFragment fragment = new PlacemarkSheetFragment();
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putSerializable(PLACEMARK_TITLE, title);
        args.putSerializable(PLACEMARK_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null for a null or empty id, or for an id that does not split on "_" into exactly
     * two parts. For "abc_123" it calls forPlacemark("abc_123", "abc", parent id). For "a_b_c" or
     * "abc_" (split drops the trailing empty part) it returns null. parentKey must be non-null
     * when the id is valid.
     */
    public static EditorKey createPlacemarkKey(EditorKey parentKey, String placemarkId) {
        if (Strings.isNullOrEmpty(placemarkId)) {
            return null;
        }
        String[] idParts = placemarkId.split("_");
        if (idParts.length != 2) {
            return null;
        }
        return EditorKey.forPlacemark(placemarkId, idParts[0], parentKey.getId());
    }

    /**
     * Each request field is nulled when its response arrives, so onDetach cancels only requests
     * still in flight.
     */
    private PlacemarkRequest placemarkRequest;
    private PagesRequest linksRequest;
    private EventsRequest eventsRequest;
    /**
     * Null until the events request answers; setData adds no event rows while it is null.
     */
    private List<Event> events;

    /**
     * This sheet builds no toolbar event.
     */
    @Override
    protected ChangeToolbarEvent createToolbarEvent() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            placemarkKey = (EditorKey) getArguments().getSerializable(PLACEMARK_KEY);
            title = getArguments().getString(PLACEMARK_TITLE);
            if (placemarkKey != null) {
                // The request starts before any view exists, so its listener must cope with the
                // view not being ready yet.
                placemarkRequest = new PlacemarkRequest.Builder()
                        .setParentKey(placemarkKey.getParent().getParent())
                        .setPlacemarkId(placemarkKey.getId())
                        .setContext(getContext())
                        .setListener(new MeridianRequest.Listener() {
                            public void onPlacemark(WhitelabelPlacemark placemark) {
                                // Stored before the attached check, so a response that arrives
                                // before onCreateView still shows when onCreateView calls
                                // updateViews.
                                PlacemarkSheetFragment.this.placemark = placemark;
                                title = placemark.getName();
                                placemarkRequest = null;
                                if (!isAdded() || getView() == null || getActivity() == null) return;
                                // The views are touched on the UI thread, and only while the
                                // fragment is added and has a view.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateViews();
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Object response) {
                                onPlacemark((WhitelabelPlacemark) response);
                            }
                        })
                        .setErrorListener(new MeridianRequest.ErrorListener() {
                            @Override
                            public void onError(Throwable t) {
                                // On failure only the loader is hidden; placemark stays null, so
                                // no rows or image appear.
                                logger.warn("Error getting the placemark", t);
                                if (!isAdded() || getView() == null || getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loader.setVisibility(View.GONE);
                                    }
                                });
                            }
                        })
                        .build();
                placemarkRequest.sendRequest();
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_placemark_sheet, container, false);

        titleView = root.findViewById(R.id.fps_title);
        loader = root.findViewById(R.id.fps_loader);

        imageFrameContainer = root.findViewById(R.id.fps_image_frame_container);
        imageContainer = root.findViewById(R.id.fps_image_container);
        image = root.findViewById(R.id.fps_image);
        fullscreenContainer = root.findViewById(R.id.fps_image_fullscreen_container);
        fullscreenImage = root.findViewById(R.id.fps_fullscreen_image);

        RecyclerView linksRecycler = root.findViewById(R.id.fps_links);
        linksRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        linksAdapter = new SectionAdapter(getActivity());
        linksRecycler.setAdapter(linksAdapter);

        descriptionView = root.findViewById(R.id.fps_description);

        AppCompatButton getDirectionsButton = root.findViewById(R.id.fps_directions_button);
        // The button background uses the theme's button color and the text is white.
        DrawableUtils.tint(getDirectionsButton, MeridianApplication.getInstance().getThemeColors().getButtonColor());
        if (getContext() != null) {
            Drawable dir = ContextCompat.getDrawable(getContext(), R.drawable.ic_directions);
            if (dir != null) {
                // mutate keeps the white filter off other users of the shared ic_directions
                // drawable state.
                dir.mutate();
                dir.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);

                // 30dp in pixels, for example 60 at density 2. The bounds start at that offset,
                // which shifts the icon right inside the button.
                int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f,
                        getResources().getDisplayMetrics());
                dir.setBounds(pixels, 0, pixels + dir.getIntrinsicWidth(), dir.getIntrinsicHeight());
                getDirectionsButton.setCompoundDrawables(dir, null, null, null);
            }
        }
        getDirectionsButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        getDirectionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posts a callout event with false, then a link event built from the current
                // title, the placemark id and its parent key.
                CalloutEvent.create(false).post();
                LinkEvent.create(Link.createFromPlacemark(title, placemarkKey.getId(), placemarkKey.getParent())).post();
            }
        });

        // Renders whatever is known now: the loader while the placemark is still loading, or the
        // full content if it already arrived.
        updateViews();

        return root;
    }

    /**
     * Safe to call again. Each call resets the rows, image and description from the current
     * placemark and events, then starts loadLinkedPages.
     */
    private void updateViews() {
        if (!isAdded()) return;

        FragmentActivity context = getActivity();
        titleView.setText(title);

        loader.setTintColor(MeridianApplication.getInstance().getThemeColors().getTintColor());

        // Without a placemark the loader shows, the image is hidden and the rows are emptied; no
        // link or event loading starts.
        if (placemark == null) {
            loader.setVisibility(View.VISIBLE);
            imageFrameContainer.setVisibility(View.GONE);
            linksAdapter.setData(null, null);
            linksAdapter.notifyDataSetChanged();
            return;
        }

        // events may still be null here, so the first pass shows only the contact and link rows.
        linksAdapter.setData(placemark, events);
        linksAdapter.notifyDataSetChanged();

        if (loader.getVisibility() == View.VISIBLE) {
            loader.setVisibility(View.GONE);
        }

        if (Strings.isNullOrEmpty(placemark.getImageUrl())) {
            imageFrameContainer.setVisibility(View.GONE);
        } else {
            imageFrameContainer.setVisibility(View.VISIBLE);
            // "full_page" shows a rounded-corner image in imageContainer; any other layout value,
            // null included, uses fullscreenImage.
            if ("full_page".equals(placemark.getImageLayout())) {
                fullscreenContainer.setVisibility(View.GONE);
                imageContainer.setVisibility(View.VISIBLE);
                Glide.with(context).load(placemark.getImageUrl())
                        .transform(new RoundedCornersTransform(Glide.get(context).getBitmapPool(),
                                getResources().getDimensionPixelSize(R.dimen.corner_radius)))
                        .into(image);
            } else {
                fullscreenContainer.setVisibility(View.VISIBLE);
                imageContainer.setVisibility(View.GONE);
                Glide.with(context).load(placemark.getImageUrl()).into(fullscreenImage);
            }
        }

        // The description is wrapped by HtmlUtils.formatHtml and loaded into the WebView as UTF-8
        // HTML.
        if (!Strings.isNullOrEmpty(placemark.getDescription())) {
            descriptionView.loadData(HtmlUtils.formatHtml(descriptionView.getContext(), placemark.getDescription()),
                    "text/html; charset=utf-8", "utf-8");
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        // Must run after the image and description visibilities are set, because loadLinkedPages
        // derives hasContent from them.
        loadLinkedPages();
    }

    /** ids of linked pages that still have to be loaded before the events */
    List<String> pendingPageIds = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Collects page ids from links whose URL starts with "page/". For "page/42" the id is "42". If
     * there are any, one pages request is sent for all of them; otherwise it goes straight to
     * loadEvents.
     */
    private void loadLinkedPages() {
        boolean emptyPlacemarkLinks = placemark.getLinks().isEmpty();
        // Set for every placemark, so the callout events posted later use this placemark's value.
        hasContent = imageFrameContainer.getVisibility() != View.GONE || descriptionView.getVisibility() != View.GONE;
        if (!emptyPlacemarkLinks) {
            for (Link link : placemark.getLinks()) {
                if (isPageLink(link)) {
                    pendingPageIds.add(pageIdOf(link));
                }
            }

            // Links exist but none point to a page, so the events are fetched right away.
            if (pendingPageIds.isEmpty()) {
                loadEvents();
            } else {
                linksRequest = new PagesRequest.Builder()
                        .setEditorKey(MeridianApplication.getEditorKey())
                        .setPageIds(pendingPageIds.toArray(new String[]{}))
                        .setContext(getContext())
                        .setListener(new MeridianRequest.Listener() {
                            // Matches each page link to a page by id and copies the page's fields
                            // onto the link. Its URL becomes the bare id, for example "page/42"
                            // becomes "42", so a later pass no longer treats it as a page link.
                            // Links with no matching page keep their "page/" URL.
                            public void onPages(List<Page> pages) {
                                for (Link link : placemark.getLinks()) {
                                    if (isPageLink(link)) {
                                        String pageId = pageIdOf(link);
                                        for (Page page : pages) {
                                            if (page.getId().equals(pageId)) {
                                                link.setUrl(page.getId());
                                                link.setTitle(page.getName());
                                                link.setThumbnail(page.getThumbnail());
                                                link.setWebsiteUrl(page.getWebsiteUrl());
                                                link.setKind(Link.Kind.PAGE);
                                                link.setPageType(page.getType());
                                                link.setMode(page.getLinkMode());
                                                break;
                                            }
                                        }
                                    }
                                }
                                // Cleared before loadEvents because loadEvents runs only when no
                                // page ids are pending.
                                pendingPageIds.clear();
                                // The rows are not rebuilt here; the resolved link titles and
                                // icons appear when the events response calls setData.
                                loadEvents();

                                linksRequest = null;
                            }

                            @Override
                            public void onResponse(Object response) {
                                onPages((List<Page>) response);
                            }
                        })
                        .setErrorListener(new MeridianRequest.ErrorListener() {
                            @Override
                            public void onError(Throwable t) {
                                logger.error("Error getting the placemarks", t);
                                // Events are still fetched after a failure; the unresolved links
                                // keep their "page/" URLs.
                                pendingPageIds.clear();
                                loadEvents();
                            }
                        })
                        .build();
                linksRequest.sendRequest();
            }
        } else {
            loadEvents();
        }
    }

    /**
     * Does nothing while page ids are pending. Otherwise it asks for the events of this
     * placemark's key id under the application's editor key.
     */
    private void loadEvents() {
        if (pendingPageIds.isEmpty()) {
            eventsRequest = new EventsRequest.Builder().setEditorKey(MeridianApplication.getEditorKey()).setPlacemarkId(placemark.getKey().getId()).setContext(getContext())
                    .setListener(new MeridianRequest.Listener() {
                                     public void onEvents(List<Event> events) {
                                         PlacemarkSheetFragment.this.events = events;
                                         // Only a non-null, empty list posts the callout with
                                         // hasContent here; setData also posts it when a non-empty
                                         // list has no upcoming events.
                                         if (events != null && events.size() == 0) {
                                             CalloutEvent.create(hasContent).post();
                                         }
                                         // Rebuilds every row, now with resolved page links and
                                         // upcoming events.
                                         linksAdapter.setData(placemark, PlacemarkSheetFragment.this.events);
                                         linksAdapter.notifyDataSetChanged();
                                         eventsRequest = null;
                                     }

                                     @Override
                                     public void onResponse(Object response) {
                                         onEvents((List<Event>) response);
                                     }
                                 }

                    ).setErrorListener(new MeridianRequest.ErrorListener() {
                @Override
                public void onError(Throwable t) {
                    // On failure events keep their previous value and the existing rows are only
                    // redrawn.
                    logger.error("Error requesting events", t);
                    linksAdapter.notifyDataSetChanged();
                }
            }).build();
            eventsRequest.sendRequest();
        }
    }

    /**
     * Cancels whichever requests are still in flight, so their listeners stop updating a detached
     * fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (placemarkRequest != null) {
            placemarkRequest.cancel();
            placemarkRequest = null;
        }
        if (linksRequest != null) {
            linksRequest.cancel();
            linksRequest = null;
        }
        if (eventsRequest != null) {
            eventsRequest.cancel();
            eventsRequest = null;
        }
    }

    /**
     * The link URL must be non-null.
     */
    private boolean isPageLink(Link link) {
        return link.getUrl().startsWith("page/");
    }

    /**
     * Returns the text after the first "page/", for example "abc" from "page/abc".
     */
    private String pageIdOf(Link link) {
        return link.getUrl().substring(link.getUrl().indexOf("page/") + "page/".length());
    }

    /**
     * Does nothing unless CALL_PHONE is granted; a null context gives status -1, which never
     * equals PERMISSION_GRANTED. An empty URI shows a dialog with errorMessage. Any other URI
     * starts an ACTION_CALL intent with it.
     */
    private static void callPhone(String phoneUri, Activity context, String errorMessage, String canceLabel) {
        int status = context == null ? -1 : ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
        if (status == PackageManager.PERMISSION_GRANTED) {
            if (Strings.isNullOrEmpty(phoneUri)) {
                DialogUtils.createDialog(context, "", errorMessage, canceLabel, new DialogUtils.DialogClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            } else {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse(phoneUri));
                context.startActivity(intent);
            }
        }
    }

    /**
     * Any request code whose first result is a grant dials the stored pendingPhoneUri.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callPhone(pendingPhoneUri, getActivity(), getString(R.string.wl_error_generic), getString(R.string.wl_ok));
        }
    }

    /**
     * Builds and binds the action rows. setData adds sections in a fixed order and compare sorts
     * them by that order.
     */
    private static class SectionAdapter extends ViewItemAdapter<Section> {
        /**
         * Read once, when the class is first used.
         */
        private static final int tintColor = MeridianApplication.getInstance().getThemeColors().getTintColor();
        private final Resources resources;
        private final Activity activity;

        SectionAdapter(Activity context) {
            super(Section.class, R.layout.fragment_placemark_sheet_item);
            this.resources = context.getResources();
            this.activity = context;
        }

        /**
         * Uses the end date, or the start date when there is none. An event counts as upcoming if
         * that date is today or later. An event that ended yesterday is excluded, one ending later
         * today is included, and one with no dates is excluded.
         */
        private boolean isUpcoming(Event e) {
            Date date = e.getEndDate();
            if (date == null) {
                date = e.getStartDate();
            }
            return date != null && (DateUtils.isToday(date.getTime()) || date.getTime() > new Date().getTime());
        }

        /**
         * Sorts by the position numbers that setData assigns in insertion order.
         */
        @Override
        public int compare(Section o1, Section o2) {
            return Integer.compare(o1.position, o2.position);
        }

        @Override
        protected void bindView(View view, final Section section) {
            TextView title = view.findViewById(R.id.fps_section_name);
            TextView detail = view.findViewById(R.id.fps_section_details);
            ImageView iconPlus = view.findViewById(R.id.fps_upload_icon);
            // Hidden on each bind; only event rows show it again.
            iconPlus.setVisibility(View.GONE);

            title.setText(section.title);
            // The detail text is the section's detail, otherwise the event's date text, otherwise
            // empty.
            if (!Strings.isNullOrEmpty(section.detail)) {
                detail.setText(section.detail);
            } else if (section.event != null) {
                detail.setText(section.event.getDateText(activity, true));
            } else {
                detail.setText(null);
            }

            if (detail != null && detail.getText() != null) {
                CalloutEvent.create(true).post();
            } else {
                CalloutEvent.create(hasContent).post();
            }
            ImageView icon = view.findViewById(R.id.fps_section_icon);
            icon.setImageResource(section.iconRes);
            DrawableUtils.tint(icon, tintColor);

            View.OnClickListener listener;
            // Each row type gets its own click action; an unknown type returns without setting a
            // listener.
            switch (section.type) {
                case TYPE_PHONE:
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // On tablets the number is shown in a dialog instead of being dialed.
                            if (resources.getBoolean(R.bool.isTablet)) {
                                DialogUtils.createDialog(v.getContext(), resources.getString(R.string.fpd_call),
                                        section.detail.trim(), resources
                                                .getString(R.string.fpd_close), new DialogUtils.DialogClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            } else {
                                // Stored before the permission check, so the permission callback
                                // can dial the same number after the grant.
                                pendingPhoneUri = "tel:" + section.detail.trim();
                                int status = ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE);
                                // Without the permission it is requested here. Dialing then waits
                                // for the grant and reads pendingPhoneUri.
                                if (status != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_CALL_REQUEST);
                                } else {
                                    callPhone(pendingPhoneUri, activity, resources.getString(R.string.wl_error_generic), resources.getString(R.string.wl_ok));
                                }
                            }
                        }
                    };
                    break;
                case TYPE_EMAIL:
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The mailto selector limits the chooser to email apps, while the
                            // ACTION_SEND intent carries the recipient and empty subject and body.
                            Intent emailSelectorIntent = new Intent(Intent.ACTION_SENDTO);
                            emailSelectorIntent.setData(Uri.parse("mailto:"));

                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{section.detail});
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                            emailIntent.setSelector(emailSelectorIntent);

                            v.getContext().startActivity(Intent.createChooser(emailIntent, resources.getString(R.string.fplk_send_email)));
                        }
                    };
                    break;
                case TYPE_WEBSITE:
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the website as a link in BROWSER mode.
                            LinkEvent.create(Link.create(section.title, section.detail, Link.Mode.BROWSER)).post();
                        }
                    };
                    break;
                case TYPE_EVENT:
                    // An event row without an event gets no click listener.
                    if (section.event == null) return;
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LinkEvent.create(section.link).post();
                        }
                    };

                    iconPlus.setVisibility(View.VISIBLE);
                    DrawableUtils.tint(iconPlus, MeridianApplication.getInstance().getThemeColors().getTintColor());
                    iconPlus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Builds a calendar insert with the all-day flag; the begin and end
                            // times are added only when the event has those dates.
                            Intent intent = new Intent(Intent.ACTION_INSERT)
                                    .setType("vnd.android.cursor.item/event")
                                    .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, section.event.isAllDay());

                            if (section.event.getStartDate() != null) {
                                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, section.event.getStartDate().getTime());
                            }

                            if (section.event.getEndDate() != null) {
                                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, section.event.getEndDate().getTime());
                            }

                            intent.putExtra(CalendarContract.Events.TITLE, section.title);

                            // The app URI is "<url_scheme>://events/" plus the link id, which
                            // Section built from the event id. It is added both as a plain extra
                            // and as CUSTOM_APP_URI.
                            String scheme = resources.getString(R.string.url_scheme);
                            intent.putExtra("customAppUri", scheme + "://events/" + section.link.getId());
                            intent.putExtra(CalendarContract.Events.CUSTOM_APP_PACKAGE, activity.getPackageName());
                            intent.putExtra(CalendarContract.Events.CUSTOM_APP_URI, scheme + "://events/" + section.link.getId());

                            // If no activity can take the insert, a dialog shows the calendar
                            // loading error.
                            try {
                                v.getContext().startActivity(intent);
                            } catch (Exception e) {
                                DialogUtils.createDialog(activity, "", v.getContext()
                                        .getString(R.string.wl_error_loading_calendar),
                                        v.getContext().getString(R.string.wl_ok), new DialogUtils.DialogClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            }
                        }
                    });
                    break;
                case TYPE_LINK:
                    // A link with a valid URL is changed on the shared Link object to a webpage
                    // page opened in the browser, before the click posts it.
                    if (URLUtil.isValidUrl(section.link.getUrl())) {
                        section.link.setKind(Link.Kind.PAGE);
                        section.link.setPageType(Page.Type.WEBPAGE);
                        section.link.setMode(Link.Mode.BROWSER);
                    }
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LinkEvent.create(section.link).post();
                        }
                    };
                    break;
                default:
                    return;
            }
            view.setOnClickListener(listener);
        }

        /**
         * Clears the rows and adds them in this order: email, phone, website, links, then upcoming
         * events. With a valid email, no phone, a valid website and two links, the positions are 0
         * for email, 1 for the website and 2 and 3 for the links; events start at 4.
         */
        void setData(WhitelabelPlacemark placemark, List<Event> events) {
            clear();

            int position = 0;
            if (placemark != null && StringUtils.isValidEmail(placemark.getEmail())) {
                add(new Section(position++, Section.Type.TYPE_EMAIL, resources.getString(R.string.fpd_send_email), placemark.getEmail(), null, R.drawable.ic_mail));
            }

            if (placemark != null && !Strings.isNullOrEmpty(placemark.getPhone())) {
                add(new Section(position++, Section.Type.TYPE_PHONE, resources.getString(R.string.fpd_call)
                        , placemark.getPhone(), null, R.drawable.ic_phone));
            }

            if (placemark != null && StringUtils.isValidUrl(placemark.getWebsite())) {
                add(new Section(position++, Section.Type.TYPE_WEBSITE, resources.getString(R.string.fplk_visit_website), placemark.getWebsite(), null, R.drawable.ic_link));
            }

            if (placemark != null && placemark.getLinks() != null) {
                for (Link link : placemark.getLinks()) {
                    // The subtitle is used when the link has no title.
                    String title = !Strings.isNullOrEmpty(link.getTitle()) ? link.getTitle() : link.getSubtitle();
                    String url = link.getUrl();
                    int iconRes = R.drawable.ic_link;
                    // Links without a valid URL show no detail text; PAGE links among them get the
                    // page icon.
                    if (!URLUtil.isValidUrl(link.getUrl())) {
                        url = null;
                        if (link.getKind() == Link.Kind.PAGE) {
                            iconRes = R.drawable.ic_page;
                        }
                    }
                    add(new Section(position++, Section.Type.TYPE_LINK, title, url, link, iconRes));
                }
            }

            int eventCount = 0;
            if (placemark != null && events != null && events.size() > 0) {
                for (Event event : events) {
                    if (isUpcoming(event)) {
                        add(new Section(position++, Section.Type.TYPE_EVENT, event, event.getTitle(), null, R.drawable.ic_event));
                        eventCount++;
                    }
                }
                // A non-empty events list with no upcoming events posts the callout with
                // hasContent.
                if (eventCount == 0) {
                    CalloutEvent.create(hasContent).post();
                }
            }
        }
    }

    /**
     * Immutable data for one row, built only by setData.
     */
    private static class Section {
        private enum Type {
            TYPE_LINK, TYPE_PHONE, TYPE_EMAIL, TYPE_WEBSITE, TYPE_EVENT
        }

        /**
         * position fixes the row's place in the sort; iconRes is the drawable shown beside the
         * title.
         */
        private final int position, iconRes;
        private final Type type;
        private final String title, detail;
        private final Link link;
        private final Event event;

        /**
         * Used for contact and link rows, so event stays null.
         */
        Section(int position, Type type, String title, String detail, Link link, int iconRes) {
            this.position = position;
            this.type = type;
            this.title = title;
            this.detail = detail;
            this.link = link;
            this.iconRes = iconRes;
            this.event = null;
        }

        /**
         * Used for event rows; the link is built from the event's id and title and opens the event
         * when the row is clicked.
         */
        Section(int position, Type type, Event event, String title, String detail, int iconRes) {
            this.position = position;
            this.type = type;
            this.title = title;
            this.detail = detail;
            this.link = Link.createForEvent(event.getId(), event.getTitle());
            this.iconRes = iconRes;
            this.event = event;
        }
    }
}
