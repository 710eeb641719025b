/*
 * Shows one page: onResume either re-renders a page already held or requests it by its PAGE_ID
 * argument, passing the result to a LinkResolver that resolves its links and then posts
 * PageRequestEvent. onPageRequestEvent, on the main thread, sets the toolbar title, derives the
 * phone, email and website flags, loads the image into the view for the page layout, fills the
 * WebView and refreshes the links list before sliding the views in. LinksAdapter lists direction
 * links, then the action rows the flags enable, then extra links. ClearStateEvent start and
 * finished events bracket each load.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ClearStateEvent;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.events.PermissionResultEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.utils.HtmlUtils;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.DrawableUtils;
import com.valrorio.appviewer.utils.views.RecyclerViewDividerItemDecoration;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.bumptech.glide.Glide;

import edu.tamu.engineering.enginearme.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PageFragment extends BaseFragment {

    /**
     * Null until the first response arrives; onResume uses it to choose between re-rendering and
     * fetching.
     */
    Page page;
    /**
     * Kept so onResume and resetState can cancel a request still in flight.
     */
    MeridianJSONRequest pageRequest;

    /**
     * Read from the TABBED argument in onViewCreated; when true the toolbar title is left alone.
     */
    boolean tabbed;

    private final static Interpolator decelerateInterpolator = new DecelerateInterpolator();

    RelativeLayout header;
    CardView imageCard;
    ImageView image;
    ImageView imageWidescreen;
    RecyclerView linksList;
    WebView text;
    ImageView imageFullscreen;
    LinksAdapter adapter = new LinksAdapter();
    /**
     * These flags decide which action rows exist, and getItemCount, getItemViewType and
     * onBindViewHolder all read them.
     */
    boolean hasEmail = false;
    boolean hasPhone = false;
    boolean hasWebsite = false;

    // Moves the content out of place so animateViewsIn() can slide it back
    private void hideAnimatedViews() {
        // Views are moved only while firstRender is true. onPageRequestEvent clears it after
        // the first render, so later renders leave the views in place.
        if(!firstRender) {
            return;
        }
        // Images start one header height above their place, for example -200 px under a 200 px
        // header.
        image.setTranslationY(-header.getHeight());
        imageWidescreen.setTranslationY(-header.getHeight());
        imageFullscreen.setTranslationY(-header.getHeight());
        // The list starts further up, by three header heights plus its own height: a 200 px header
        // and a 600 px list give -1200 px.
        linksList.setTranslationY(-header.getHeight() * 3 - linksList.getHeight());
        text.setAlpha(0);
    }

    private void animateViewsIn() {
        // Only the image view for the page layout is shown, and only with a valid image URL; an
        // unknown layout shows none, and page_layout_1 reveals the card that holds image.
        if(com.valrorio.appviewer.utils.StringUtils.isValidUrl(page.getImageUrl())) {
            switch (page.getLayout()) {
                case "full_page":
                    imageFullscreen.setVisibility(View.VISIBLE);
                    break;
                case "page_layout_1":
                    imageCard.setVisibility(View.VISIBLE);
                    break;
                case "page_layout_2":
                    imageWidescreen.setVisibility(View.VISIBLE);
                    break;
            }
        }

        linksList.setVisibility(View.VISIBLE);
        text.setVisibility(View.VISIBLE);

        // Images slide back over 400 ms after a 100 ms delay and the list over 700 ms; the text
        // fades in from 800 ms, as the list's 100 + 700 ms slide ends.
        image.animate().translationY(0).setDuration(400).setStartDelay(100).setInterpolator(decelerateInterpolator);
        imageWidescreen.animate().translationY(0).setDuration(400).setStartDelay(100).setInterpolator(decelerateInterpolator);
        imageFullscreen.animate().translationY(0).setDuration(400).setStartDelay(100).setInterpolator(decelerateInterpolator);
        linksList.animate().translationY(0).setDuration(700).setStartDelay(100).setInterpolator(decelerateInterpolator);
        text.animate().alpha(1).setDuration(400).setStartDelay(800).setInterpolator(decelerateInterpolator).start();
    }

    public static PageFragment newInstance(String pageId) {
        return newInstance(pageId, false);
    }

    /**
     * A fresh fragment may have no arguments yet, so a new Bundle is made; PAGE_ID is read in
     * onResume and TABBED in onViewCreated.
     */
    public static PageFragment newInstance(String pageId, boolean tabbed) {
        PageFragment fragment = new PageFragment();
        Bundle args = fragment.getArguments();
        if(args == null) {
            args = new Bundle();
        }
        args.putString("PAGE_ID", pageId);
        args.putBoolean("TABBED", tabbed);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected ChangeToolbarEvent createToolbarEvent() {
        return ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page_default, container, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageRequestEvent(final PageRequestEvent event) {
        MeridianAnalytics.screen("page/" + page.getId() + "/" + page.getName());

        // Runs before any content is filled so the first render can slide in from the offset
        // positions.
        hideAnimatedViews();

        if (!tabbed) {
            setToolbarTitle(page.getName());
        }

        // An email must pass isValidEmail and a website isValidUrl, while any non-empty phone
        // string counts.
        hasEmail = StringUtils.isValidEmail(page.getEmail());
        hasPhone = !Strings.isNullOrEmpty(page.getPhone());
        hasWebsite = StringUtils.isValidUrl(page.getWebsiteUrl());

        // A valid URL with no attached context falls to the else branch, which hides the card and
        // widescreen views.
        if(com.valrorio.appviewer.utils.StringUtils.isValidUrl(page.getImageUrl()) && getContext() != null) {
            switch (page.getLayout()) {
                case "full_page":
                    Glide.with(getContext().getApplicationContext()).load(page.getImageUrl()).into(imageFullscreen);
                    break;
                case "page_layout_1":
                    Glide.with(getContext().getApplicationContext()).load(page.getImageUrl()).into(image);
                    break;
                case "page_layout_2":
                    Glide.with(getContext().getApplicationContext()).load(page.getImageUrl()).into(imageWidescreen);
                    break;
            }
        }
        else {
            imageCard.setVisibility(View.GONE);
            imageWidescreen.setVisibility(View.GONE);
        }

        // Null or empty content leaves the WebView as it was.
        if(!Strings.isNullOrEmpty(page.getContent())) {
            String data = HtmlUtils.formatHtml(text.getContext(), page.getContent());
            text.loadData(data, "text/html; charset=utf-8", "UTF-8");
        }

        // Must come after the flag updates above, or the list would be counted with the previous
        // page's flags.
        adapter.notifyDataSetChanged();
        animateViewsIn();
        firstRender = false;

        // Closes the loading state begun by ClearStateEvent.start in onResume.
        ClearStateEvent.finished().post();
    }

    @Subscribe
    public void onRequestPermissionResponseEvent(PermissionResultEvent event) {
        // Retries the call only for request code 202, the code callPhone uses, and only when the
        // first result is a grant; a denial or an empty result does nothing.
        if(event.getRequestCode() == 202 && event.getGrantResults().length > 0 && event.getGrantResults()[0] == PackageManager.PERMISSION_GRANTED) {
            callPhone(getContext());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Re-posted as an event so onRequestPermissionResponseEvent can act on it.
        PermissionResultEvent.create(requestCode, permissions, grantResults).post();
    }

    @Override
    public void onResume() {
        // Marks the start of loading; the matching finished event comes from a render, a re-render
        // of a held page or the error listener.
        ClearStateEvent.start().post();

        // A request left from an earlier resume is cancelled before a new load path is chosen.
        if(pageRequest != null) {
            pageRequest.cancel();
        }
        // A page kept from an earlier load is rendered again with no request, its links already
        // resolved by LinkResolver.
        if(page != null) {
            new PageRequestEvent().post();
            ClearStateEvent.finished().post();
        }
        else {
            pageRequest = new com.valrorio.appviewer.requests.PageRequest.Builder()
                    .setEditorKey(MeridianApplication.getEditorKey())
                    .setPageId(getArguments() != null ? getArguments().getString("PAGE_ID") : null)
                    .setContext(getContext())
                    .setListener(new LinkResolver(this))
                    .setErrorListener(new MeridianRequest.ErrorListener() {
                        @Override
                        public void onError(Throwable error) {
                            // On failure page stays null and only the loading state is closed, so
                            // the next onResume fetches again.
                            logger.debug("Error retrieving the page", error);
                            ClearStateEvent.finished().post();
                        }
                    }).build();

            pageRequest.sendRequest();
        }

        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(getArguments() != null) {
            tabbed = getArguments().getBoolean("TABBED");
        }

        header = view.findViewById(R.id.fpd_header);
        imageCard = view.findViewById(R.id.fpd_image_card);
        image = view.findViewById(R.id.fpd_image);
        imageWidescreen = view.findViewById(R.id.fpd_image_widescreen);
        imageFullscreen = view.findViewById(R.id.fpd_image_fullscreen);
        com.valrorio.appviewer.utils.views.DrawableUtils.tint((View) imageFullscreen, MeridianApplication.getCurrentApp().getColors().getPrimaryColor());
        text = view.findViewById(R.id.fpd_text);
        linksList = view.findViewById(R.id.fpd_links);
        // Tells RecyclerView that item changes do not alter the list's own size, so it need not
        // re-measure itself for them.
        linksList.setHasFixedSize(true);
        linksList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        linksList.setAdapter(adapter);
        linksList.addItemDecoration(new RecyclerViewDividerItemDecoration(getActivity(), RecyclerViewDividerItemDecoration.Style.BOTTOM));
    }

    private void callPhone(Context context) {
        // Without CALL_PHONE the call is deferred: the permission is requested with code 202, and
        // onRequestPermissionResponseEvent calls back in when it is granted.
        if(getActivity() != null && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 202);
            return;
        }
        // The number is trimmed so the tel: URI holds the number without surrounding spaces.
        String phoneNumber = "tel:" + page.getPhone().trim();

        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse(phoneNumber));
        context.startActivity(callIntent);
    }

    /**
     * Posted by LinkResolver or onResume; onPageRequestEvent subscribes to it to render page.
     */
    class PageRequestEvent extends BaseEvent {}

    /**
     * Rows run in this order: direction links, then the call, email and website rows whose flags
     * are set, then extra links; view types 0 to 4 name these row kinds.
     */
    class LinksAdapter extends RecyclerView.Adapter<LinksAdapter.LinkViewHolder> {
        public class LinkViewHolder extends RecyclerView.ViewHolder {
            RippleView rippleView;
            ImageView icon;
            TextView title;
            TextView subtitle;

            public LinkViewHolder(RippleView itemView) {
                super(itemView);
                this.rippleView = itemView;
                this.icon = itemView.findViewById(R.id.fpd_section_icon);
                this.title = itemView.findViewById(R.id.fpd_section_name);
                this.subtitle = itemView.findViewById(R.id.fpd_section_details);
            }
        }

        @Override
        public LinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RippleView v = (RippleView) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_page_default_list_item, parent, false);
            LinkViewHolder vh = new LinkViewHolder(v);
            return vh;
        }

        public void onBindViewHolder(final LinkViewHolder holder, final int position) {
            final Context context = holder.rippleView.getContext();
            final int type = getItemViewType(position);

            if(type == 0) {
                Link link = null;
                try {
                    // The kind is set on the object returned by clone() rather than on the entry
                    // in getDirectionLinks; if cloning fails the failure is logged and the row is
                    // left unbound.
                    link = (Link) page.getDirectionLinks().get(position).clone();
                } catch (CloneNotSupportedException e) {
                    logger.error("Failed to clone link %d", page.getDirectionLinks().get(position).getIndex(), e);
                    return;
                }
                link.setKind(Link.Kind.DIRECTIONS);
                // The subtitle falls back to the link's title when the name is null or empty.
                String subtitle = !Strings.isNullOrEmpty(link.getName()) ? link.getName() : link.getTitle();
                if(getActivity() != null) {
                    holder.icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_directions));
                }
                holder.title.setText(getString(R.string.fplk_get_directions));
                holder.subtitle.setText(subtitle);

                final Link finalLink = link;
                holder.rippleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinkEvent.create(finalLink).post();
                    }
                });
            }
            else {
                // Counts from the first row after the direction links.
                int actionPos = position - page.getDirectionLinks().size();

                switch (type) {
                    // Call Number
                    case 1:
                        holder.title.setText(getString(R.string.fpd_call));
                        holder.subtitle.setText(page.getPhone());
                        if(getActivity() != null) {
                            holder.icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_phone));
                        }
                        holder.rippleView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // On tablets the number is only shown in a dialog with a close
                                // button, and no call is placed.
                                if(holder.rippleView.getContext().getResources().getBoolean(R.bool.isTablet)) {
                                    DialogUtils.createDialog(holder.rippleView.getContext(), holder.rippleView.getContext().getString(R.string.fpd_call), page.getPhone().trim(), holder.rippleView.getContext().getString(R.string.fpd_close), new DialogUtils.DialogClickListener() {
                                        @Override
                                        public void onClick(DialogInterface di, int which) {
                                            di.dismiss();
                                        }
                                    }).show();
                                    return;
                                }
                                callPhone(context);
                            }
                        });
                        break;
                    // Send Email
                    case 2:
                        holder.title.setText(getString(R.string.fpd_send_email));
                        holder.subtitle.setText(page.getEmail());
                        if(getActivity() != null) {
                            holder.icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_mail));
                        }
                        holder.rippleView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // ACTION_SENDTO with a mailto: URI targets mail apps; when none
                                // can handle it, an error dialog is shown instead of crashing.
                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                emailIntent.setData(Uri.parse("mailto:" + page.getEmail()));
                                try {
                                    startActivity(emailIntent);
                                } catch (ActivityNotFoundException e) {
                                    DialogUtils.createAlertDialog(v.getContext(), getString(R.string.wl_error), getString(R.string.wl_error_opening_link)).show();
                                }
                            }
                        });
                        break;
                    // Visit Website
                    case 3:
                        holder.title.setText(getString(R.string.fe_visit_website));
                        holder.subtitle.setText(page.getWebsiteUrl());
                        if(getActivity() != null) {
                            holder.icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_link));
                        }
                        holder.rippleView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LinkEvent.create(Link.create("", page.getWebsiteUrl(), page.getLinkMode())).post();
                            }
                        });
                        break;
                    // Other Links
                    case 4:
                        // actionPos still counts the enabled call, email and website rows, so each
                        // one is subtracted to get an index into getExtraLinks. With 2 direction
                        // links, phone and website set and email not, position 5 gives 5 - 2 = 3,
                        // then 3 - 1 - 1 = 1, the second extra link.
                        if(hasPhone) {
                            actionPos--;
                        }
                        if(hasEmail) {
                            actionPos--;
                        }
                        if(hasWebsite) {
                            actionPos--;
                        }
                        final Link link = page.getExtraLinks().get(actionPos);
                        String linkSubtitle = !Strings.isNullOrEmpty(link.getName()) ? link.getName() : link.getTitle();
                        holder.title.setText(linkSubtitle);
                        if(getActivity() != null) {
                            holder.icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_link));
                        }
                        holder.rippleView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only URLs accepted by URLUtil.isValidUrl become web page links,
                                // opened in the browser when no mode is set; this changes the Link
                                // taken from getExtraLinks, and other links are posted unchanged.
                                if(URLUtil.isValidUrl(link.getUrl())) {
                                    link.setKind(Link.Kind.PAGE);
                                    link.setPageType(Page.Type.WEBPAGE);
                                    if(link.getMode() == null) {
                                        link.setMode(Link.Mode.BROWSER);
                                    }
                                }
                                LinkEvent.create(link).post();
                            }
                        });
                        break;
                }
            }

            // Colors are applied for every row type after the switch; a failed clone returns
            // before reaching here.
            holder.title.setTextColor(MeridianApplication.getCurrentApp().getColors().getTextColor());
            DrawableUtils.tint(holder.icon, MeridianApplication.getCurrentApp().getColors().getPrimaryColor());
        }

        @Override
        public int getItemCount() {
            // Zero without a page, because the adapter is attached in onViewCreated before any
            // page has loaded.
            if(page != null) {
                // For example, 2 direction links, 3 extra links, and phone and website set give 2
                // + 3 + 2 = 7 rows.
                int listItemCount = page.getDirectionLinks().size() + page.getExtraLinks().size();
                if(hasEmail) {
                    listItemCount++;
                }
                if(hasPhone) {
                    listItemCount++;
                }
                if(hasWebsite) {
                    listItemCount++;
                }
                return listItemCount;
            }
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // With no direction links the bound is -1, so no row gets type 0.
            if(position <= page.getDirectionLinks().size() - 1) {
                return 0; // Directions
            }
            // With 2 direction links and phone and website set, position 3 becomes 1, drops to 0
            // past the call check, skips email and returns 3 for the website row; position 4 ends
            // up as type 4.
            position -= page.getDirectionLinks().size();

            if(hasPhone) {
                if(position == 0) {
                    return 1; // Call
                }
                position--;
            }
            if(hasEmail) {
                if(position == 0) {
                    return 2; // Email
                }
                position--;
            }
            // No decrement follows because every later position is type 4 anyway.
            if(hasWebsite) {
                if(position == 0) {
                    return 3; // Website
                }
            }
            return 4; // Link
        }
    }

    @Override
    protected void resetState() {
        // Any in-flight page request is cancelled before the base reset.
        if(pageRequest != null) {
            pageRequest.cancel();
        }
        super.resetState();
    }
}
