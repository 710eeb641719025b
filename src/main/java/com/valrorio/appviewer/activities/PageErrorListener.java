/*
 * Handles a failed page lookup by logging it and clearing the pending page ids, so the page still
 * renders, with those links unresolved, once placemark links finish.
 */
package com.valrorio.appviewer.activities;

import com.valrorio.meridian.requests.MeridianRequest;

class PageErrorListener implements MeridianRequest.ErrorListener {
    final LinkResolver resolver;

    PageErrorListener(LinkResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public void onError(Throwable error) {
        this.resolver.fragment.logger.debug("Error getting the placemarks", error);
        this.resolver.pendingPageIds.clear();
        this.resolver.continueIfDone();
    }
}
