/*
 * Builds one GET for several pages by id and turns the reply's results array into Page objects in
 * reply order. idList joins the builder's id array, and the array's length also sets page_size, so
 * the request asks for as many results per page as ids were given.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;

import com.valrorio.appviewer.models.Page;
import com.valrorio.meridian.editor.EditorKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the pages with the given ids: GET apps/{appId}/pages?ids=a,b in one page of results.
 */
public class PagesRequest extends BearerJSONRequest<List<Page>> {

    private PagesRequest(Builder builder) {
        // Ids ["p1","p2"] in app "a1" give apps/a1/pages?ids=p1,p2&page_size=2. A comma inside an
        // id is encoded as %2C, so it cannot split the id. With no ids, the URL has an empty ids=
        // and page_size=1, because max keeps page_size from being 0.
        super(builder.context, appPath(builder.appKey.getId(), "pages") + "?ids=" + idList(Arrays.asList(builder.pageIds))
                + "&page_size=" + Math.max(1, builder.pageIds.length), builder.listener, builder.errorListener);
    }

    @Override
    protected List<Page> parseJSON(JSONObject json) throws JSONException {
        List<Page> pages = new ArrayList<>();
        JSONArray results = json.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            pages.add(Page.fromJson(results.getJSONObject(i)));
        }
        return pages;
    }

    public static class Builder {
        private EditorKey appKey;
        /**
         * Starts empty so build() works without setPageIds.
         */
        private String[] pageIds = new String[0];
        private Context context;
        private Listener<List<Page>> listener;
        private ErrorListener errorListener;

        public Builder setEditorKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setPageIds(String[] pageIds) {
            this.pageIds = pageIds;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setListener(Listener<List<Page>> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public PagesRequest build() {
            return new PagesRequest(this);
        }
    }
}
