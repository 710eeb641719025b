/*
 * Builds a GET for one page of an app and parses the whole reply object as a Page. The app id
 * comes from the builder's editor key and the page id is the last path segment. The base attaches
 * the session token held at build().
 */
package com.valrorio.appviewer.requests;

import android.content.Context;

import com.valrorio.appviewer.models.Page;
import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one page of an app: GET apps/{appId}/pages/{pageId}.
 */
public class PageRequest extends BearerJSONRequest<Page> {

    private PageRequest(Builder builder) {
        // Both ids go through Uri.encode, so app "a1" and page "p/2" give apps/a1/pages/p%2F2.
        // build() needs setEditorKey first, or getId() throws a NullPointerException.
        super(builder.context, appPath(builder.appKey.getId(), "pages", builder.pageId), builder.listener, builder.errorListener);
    }

    @Override
    protected Page parseJSON(JSONObject json) throws JSONException {
        return Page.fromJson(json);
    }

    public static class Builder {
        private EditorKey appKey;
        private String pageId;
        private Context context;
        private Listener<Page> listener;
        private ErrorListener errorListener;

        public Builder setEditorKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setPageId(String pageId) {
            this.pageId = pageId;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setListener(Listener<Page> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public PageRequest build() {
            return new PageRequest(this);
        }
    }
}
