// Stand-in for the maker's map SDK (asset tags): a stream of tag positions, kept by polling the API
// (GET apps/{appId}/tags?map=..|mac=..) every few seconds on the main thread's Handler and reporting
// the tags that are new or changed and those that are gone.
package com.valrorio.meridian.tags;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TagStream {

    public interface Listener {
        void onTagsUpdated(List<TagBeacon> tags);
        void onTagsRemoved(List<TagBeacon> tags);
    }

    private static final long POLL_INTERVAL_MS = 5000;

    // app id and API path of each query
    private final List<String[]> queries;
    private Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<MeridianRequest<?>> requests = new ArrayList<>();
    // the tags seen in the last poll, by MAC; reported instances are updated in place
    private Map<String, TagBeacon> known = new LinkedHashMap<>();
    private boolean running;
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            poll();
        }
    };

    private TagStream(Builder builder) {
        queries = new ArrayList<>(builder.queries);
        listener = builder.listener;
    }

    public void startUpdatingTags() {
        if (running) {
            return;
        }
        running = true;
        handler.post(pollTask);
    }

    public void stopUpdatingTags() {
        running = false;
        handler.removeCallbacks(pollTask);
        for (MeridianRequest<?> request : requests) {
            request.cancel();
        }
        requests.clear();
    }

    public void dispose() {
        stopUpdatingTags();
        listener = null;
    }

    private void poll() {
        final Map<String, TagBeacon> found = new LinkedHashMap<>();
        final int[] pending = {queries.size()};
        final boolean[] failed = {false};
        if (queries.isEmpty()) {
            finishPoll(found, false);
            return;
        }
        for (String[] query : queries) {
            TagsRequest request = new TagsRequest(query[0], query[1], new MeridianRequest.PageListener<List<TagBeacon>>() {
                @Override
                public void onResponse(List<TagBeacon> page) {
                    for (TagBeacon tag : page) {
                        found.put(tag.getMac(), tag);
                    }
                }

                @Override
                public void onComplete() {
                    if (--pending[0] == 0) {
                        finishPoll(found, failed[0]);
                    }
                }
            }, new MeridianRequest.ErrorListener() {
                @Override
                public void onError(Throwable error) {
                    failed[0] = true;
                    if (--pending[0] == 0) {
                        finishPoll(found, true);
                    }
                }
            });
            requests.add(request);
            request.sendRequest();
        }
    }

    /**
     * A failed poll reports nothing; the next one is due after the interval either way.
     */
    private void finishPoll(Map<String, TagBeacon> found, boolean failed) {
        requests.clear();
        if (!failed) {
            List<TagBeacon> updated = new ArrayList<>();
            List<TagBeacon> removed = new ArrayList<>();
            Map<String, TagBeacon> current = new LinkedHashMap<>();
            for (TagBeacon tag : found.values()) {
                TagBeacon old = known.get(tag.getMac());
                if (old == null) {
                    updated.add(tag);
                    current.put(tag.getMac(), tag);
                } else {
                    if (old.updateFrom(tag)) {
                        updated.add(old);
                    }
                    current.put(old.getMac(), old);
                }
            }
            for (TagBeacon old : known.values()) {
                if (!current.containsKey(old.getMac())) {
                    removed.add(old);
                }
            }
            known = current;
            if (listener != null && !removed.isEmpty()) {
                listener.onTagsRemoved(removed);
            }
            if (listener != null && !updated.isEmpty()) {
                listener.onTagsUpdated(updated);
            }
        }
        if (running) {
            handler.postDelayed(pollTask, POLL_INTERVAL_MS);
        }
    }

    public static class Builder {
        private final List<String[]> queries = new ArrayList<>();
        private Listener listener;

        /**
         * All tags on the map.
         */
        public Builder addMapKey(EditorKey mapKey) {
            if (mapKey != null) {
                String appId = mapKey.getParent().getId();
                queries.add(new String[]{appId,
                        "apps/" + Uri.encode(appId) + "/tags?map=" + Uri.encode(mapKey.getId())});
            }
            return this;
        }

        /**
         * The one tag with this MAC, wherever it is in the app.
         */
        public Builder addTagMac(EditorKey appKey, String mac) {
            queries.add(new String[]{appKey.getId(),
                    "apps/" + Uri.encode(appKey.getId()) + "/tags?mac=" + Uri.encode(mac)});
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public TagStream build() {
            return new TagStream(this);
        }
    }

    private static class TagsRequest extends MeridianJSONRequest<List<TagBeacon>> {
        private final String appId;

        TagsRequest(String appId, String url, PageListener<List<TagBeacon>> listener, ErrorListener errorListener) {
            super(null, url, listener, errorListener);
            this.appId = appId;
        }

        @Override
        protected List<TagBeacon> parseJSON(JSONObject json) throws JSONException {
            List<TagBeacon> page = new ArrayList<>();
            JSONArray results = json.getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                page.add(TagBeacon.fromJSON(results.getJSONObject(i), appId));
            }
            return page;
        }
    }
}
