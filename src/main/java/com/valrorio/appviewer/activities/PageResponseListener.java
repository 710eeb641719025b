/*
 * Applies a batch page lookup to the current page's page/ links: each link whose id matches a
 * returned page gets that page's id, name, parent app key, website URL, link mode and page type
 * and is marked as a PAGE link, while unmatched links stay as they were. The pending page ids are
 * then cleared so continueIfDone can post the render event once placemarks are finished too.
 */
package com.valrorio.appviewer.activities;

import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.List;

class PageResponseListener implements MeridianRequest.Listener {
    final LinkResolver resolver;

    PageResponseListener(LinkResolver resolver) {
        this.resolver = resolver;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResponse(Object response) {
        this.onPagesLoaded((List) response);
    }

    public void onPagesLoaded(List<Page> pages) {
        for (Link link : this.resolver.fragment.page.getLinks()) {
            if (this.resolver.isPageLink(link)) {
                String id = this.resolver.pageId(link);
                for (Page page : pages) {
                    if (page.getId().equals(id)) {
                        link.setId(page.getId());
                        link.setName(page.getName());
                        link.setParentKey(page.getAppKey());
                        link.setWebsiteUrl(page.getWebsiteUrl());

                        link.setKind(Link.Kind.PAGE);
                        link.setMode(page.getLinkMode());

                        link.setPageType(page.getType());
                        break;
                    }
                }
            }
        }

        this.resolver.pendingPageIds.clear();
        this.resolver.continueIfDone();
    }
}
