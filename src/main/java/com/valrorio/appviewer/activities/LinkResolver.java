/*
 * Turns a fetched page into a rendered one: the page is stored on the fragment, then resolveLinks
 * sorts its links by URL prefix into pending placemark ids and pending page ids and sends one
 * batch request for each non-empty group. Each group's response or error listener fills in or
 * gives up on its links, clears that group's list and calls continueIfDone. continueIfDone posts
 * the fragment's PageRequestEvent only once both lists are empty, and a page with nothing to
 * resolve gets the event at once.
 */
package com.valrorio.appviewer.activities;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Receives the loaded page and resolves its placemark and page links before showing it
class LinkResolver implements MeridianRequest.Listener {
    /**
     * Shared with the four listeners, which reach the page, and the logger, through it.
     */
    final PageFragment fragment;
    List<String> pendingPlacemarkIds;
    List<String> pendingPageIds;

    LinkResolver(PageFragment fragment) {
        this.fragment = fragment;
        // Both lists are synchronized wrappers because the listener callbacks clear them while
        // continueIfDone checks them.
        this.pendingPlacemarkIds = Collections.synchronizedList(new ArrayList<String>());
        this.pendingPageIds = Collections.synchronizedList(new ArrayList<String>());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResponse(Object response) {
        this.onPageLoaded((Page) response);
    }

    public void onPageLoaded(Page page) {
        // The page is stored on the fragment first because resolveLinks, both response listeners
        // and the render all read it from there.
        this.fragment.page = page;
        this.resolveLinks();
    }

    final boolean isPlacemarkLink(Link link) {
        // A placemark link needs both a null or empty name and a URL starting with placemark/, so
        // a named placemark/ URL matches neither kind and is skipped.
        return Strings.isNullOrEmpty(link.getName())
                && link.getUrl().startsWith("placemark/");
    }

    final String placemarkId(Link link) {
        // Keeps everything after the first placemark/, so placemark/p7 gives p7.
        return link.getUrl().substring(link.getUrl().indexOf("placemark/") + "placemark/".length());
    }

    final boolean isPageLink(Link link) {
        return link.getUrl().startsWith("page/");
    }

    final String pageId(Link link) {
        return link.getUrl().substring(link.getUrl().indexOf("page/") + "page/".length());
    }

    private void resolveLinks() {
        if (!this.fragment.page.getLinks().isEmpty()) {
            for (Link link : this.fragment.page.getLinks()) {
                String id;
                List<String> pendingIds;
                if (this.isPlacemarkLink(link)) {
                    id = this.placemarkId(link);
                    pendingIds = this.pendingPlacemarkIds;
                } else if (this.isPageLink(link)) {
                    id = this.pageId(link);
                    pendingIds = this.pendingPageIds;
                } else {
                    continue;
                }

                // Duplicate ids are not filtered; each matching link adds its own entry.
                pendingIds.add(id);
            }

            if (!this.pendingPageIds.isEmpty() || !this.pendingPlacemarkIds.isEmpty()) {
                if (!this.pendingPlacemarkIds.isEmpty()) {
                    (new com.valrorio.appviewer.requests.PlacemarksRequest.Builder())
                            .setEditorKey(MeridianApplication.getEditorKey())
                            .setPlacemarkIds(this.pendingPlacemarkIds)
                            .setContext(this.fragment.getContext())
                            .setListener(new PlacemarkResponseListener(this))
                            .setErrorListener(new PlacemarkErrorListener(this)).build().sendRequest();
                }

                if (!this.pendingPageIds.isEmpty()) {
                    (new com.valrorio.appviewer.requests.PagesRequest.Builder())
                            .setEditorKey(MeridianApplication.getEditorKey())
                            .setPageIds(this.pendingPageIds.toArray(new String[0]))
                            .setContext(this.fragment.getContext())
                            .setListener(new PageResponseListener(this))
                            .setErrorListener(new PageErrorListener(this)).build().sendRequest();
                }
            } else {
                // Links exist but none matched either prefix, so nothing is awaited.
                this.continueIfDone();
            }
        } else {
            // A page with no links renders straight away.
            this.continueIfDone();
        }
    }

    /**
     * Both requests may be in flight together: with one placemark link and two page links,
     * whichever response arrives first clears only its own list and nothing is posted, and the
     * second response then posts the render event.
     */
    final void continueIfDone() {
        if (this.pendingPlacemarkIds.isEmpty() && this.pendingPageIds.isEmpty()) {
            this.fragment.new PageRequestEvent().post();
        }
    }
}
