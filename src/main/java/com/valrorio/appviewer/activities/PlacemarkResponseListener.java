/*
 * Applies a batch placemark lookup to the current page's unnamed placemark/ links, matching each
 * link's id against the id in each placemark's key. A match copies the key's id and parent and the
 * placemark name onto the link, marks it SHOW_ON_MAP and attaches a WhitelabelPlacemark built from
 * the placemark, and the inner loop stops at the first match. The pending placemark ids are then
 * cleared, and continueIfDone renders the page if page links are resolved as well.
 */
package com.valrorio.appviewer.activities;

import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.List;

class PlacemarkResponseListener implements MeridianRequest.Listener {
    final LinkResolver resolver;

    PlacemarkResponseListener(LinkResolver resolver) {
        this.resolver = resolver;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResponse(Object response) {
        this.onPlacemarksLoaded((List) response);
    }

    public void onPlacemarksLoaded(List<Placemark> placemarks) {
        for (Link link : this.resolver.fragment.page.getLinks()) {
            if (this.resolver.isPlacemarkLink(link)) {
                String id = this.resolver.placemarkId(link);
                for (Placemark placemark : placemarks) {
                    if (placemark.getKey().getId().equals(id)) {
                        link.setId(placemark.getKey().getId());
                        link.setParentKey(placemark.getKey().getParent());
                        link.setName(placemark.getName());
                        link.setKind(Link.Kind.SHOW_ON_MAP);
                        link.setPlacemark(new WhitelabelPlacemark(placemark));
                        break;
                    }
                }
            }
        }

        this.resolver.pendingPlacemarkIds.clear();
        this.resolver.continueIfDone();
    }
}
