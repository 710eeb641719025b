/*
 * Handles a failed placemark lookup by logging it and clearing the pending placemark ids, so the
 * page still renders, with those links unresolved, once page links finish.
 */
package com.valrorio.appviewer.activities;

import com.valrorio.meridian.requests.MeridianRequest;

class PlacemarkErrorListener implements MeridianRequest.ErrorListener {
    final LinkResolver resolver;

    PlacemarkErrorListener(LinkResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public void onError(Throwable error) {
        this.resolver.fragment.logger.debug("Error getting the placemarks", error);
        this.resolver.pendingPlacemarkIds.clear();
        this.resolver.continueIfDone();
    }
}
