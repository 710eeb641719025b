/*
 * Builds a GET for the events of one placemark within an app and turns the reply's results array
 * into Event objects in reply order. The constructor reads the builder's app key and placemark id,
 * so setEditorKey must come before build() or getId() fails with a NullPointerException. The base
 * attaches the session token held at build() time.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;
import android.net.Uri;

import com.valrorio.appviewer.models.Event;
import com.valrorio.meridian.editor.EditorKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the events of one placemark: GET apps/{appId}/events?placemark={placemarkId}.
 */
public class EventsRequest extends BearerJSONRequest<List<Event>> {

    private EventsRequest(Builder builder) {
        // The placemark id is encoded on its own as a query value, so app "a1" and placemark "p 1"
        // give apps/a1/events?placemark=p%201.
        super(builder.context, appPath(builder.appKey.getId(), "events") + "?placemark=" + Uri.encode(builder.placemarkId),
                builder.listener, builder.errorListener);
    }

    @Override
    protected List<Event> parseJSON(JSONObject json) throws JSONException {
        List<Event> events = new ArrayList<>();
        // getJSONArray throws JSONException when the reply has no results array; an empty array
        // yields an empty list.
        JSONArray results = json.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            events.add(Event.fromJson(results.getJSONObject(i)));
        }
        return events;
    }

    public static class Builder {
        private EditorKey appKey;
        private String placemarkId;
        private Context context;
        private Listener<List<Event>> listener;
        private ErrorListener errorListener;

        public Builder setEditorKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setPlacemarkId(String placemarkId) {
            this.placemarkId = placemarkId;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setListener(Listener<List<Event>> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public EventsRequest build() {
            return new EventsRequest(this);
        }
    }
}
