// Stand-in for the maker's SDK: the placemark search screen. It loads the app's placemarks, filters them by
// name as the user types and returns the picked one.
package com.valrorio.meridian.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchActivity extends Activity {

    private static final String EXTRA_APP_KEY = "meridian.AppKey";
    private static final String EXTRA_EXCLUSIONS = "meridian.SearchExclusions";
    private static final String EXTRA_PLACEMARK = "meridian.SearchResultPlacemark";
    private static final String EXTRA_PENDING_DESTINATION = "meridian.PendingDestinationKey";

    /** What the search returned. */
    public static class SearchResult {
        private final Placemark placemark;

        SearchResult(Placemark placemark) {
            this.placemark = placemark;
        }

        public Placemark getPlacemark() {
            return placemark;
        }
    }

    public static Intent createIntent(Context context, EditorKey appKey, ArrayList<EditorKey> exclusions) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra(EXTRA_APP_KEY, appKey);
        intent.putExtra(EXTRA_EXCLUSIONS, exclusions);
        return intent;
    }

    public static SearchResult getSearchResult(Intent data) {
        EditorKey appKey = (EditorKey) data.getSerializableExtra(EXTRA_APP_KEY);
        String json = data.getStringExtra(EXTRA_PLACEMARK);
        Placemark placemark = null;
        if (json != null && appKey != null) {
            try {
                placemark = Placemark.fromJSONObject(new JSONObject(json), appKey.getId());
            } catch (JSONException e) {
                placemark = null;
            }
        }
        return new SearchResult(placemark);
    }

    private final List<Placemark> placemarks = new ArrayList<>();
    private final List<Placemark> shown = new ArrayList<>();
    private EditorKey appKey;
    private EditText queryText;
    private ArrayAdapter<String> adapter;
    private PlacemarksRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appKey = (EditorKey) getIntent().getSerializableExtra(EXTRA_APP_KEY);
        @SuppressWarnings("unchecked")
        final List<EditorKey> exclusions = (List<EditorKey>) getIntent().getSerializableExtra(EXTRA_EXCLUSIONS);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        queryText = new EditText(this);
        queryText.setSingleLine(true);
        queryText.setHint(android.R.string.search_go);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        root.addView(queryText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        queryText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter();
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> pick(shown.get(position)));

        if (appKey != null) {
            request = new PlacemarksRequest(this, appKey.getId(), new MeridianRequest.PageListener<List<Placemark>>() {
                @Override
                public void onResponse(List<Placemark> page) {
                    for (Placemark placemark : page) {
                        if (exclusions == null || !exclusions.contains(placemark.getKey())) {
                            placemarks.add(placemark);
                        }
                    }
                    filter();
                }

                @Override
                public void onComplete() {
                }
            }, null);
            request.sendRequest();
        }
    }

    @Override
    protected void onDestroy() {
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }

    private void filter() {
        String query = queryText.getText().toString().trim().toLowerCase(Locale.getDefault());
        shown.clear();
        List<String> names = new ArrayList<>();
        for (Placemark placemark : placemarks) {
            if (placemark.getName().toLowerCase(Locale.getDefault()).contains(query)) {
                shown.add(placemark);
                names.add(placemark.getName());
            }
        }
        adapter.clear();
        adapter.addAll(names);
    }

    private void pick(Placemark placemark) {
        Intent data = new Intent();
        data.putExtra(EXTRA_APP_KEY, appKey);
        data.putExtra(EXTRA_PLACEMARK, placemark.getJSON().toString());
        data.putExtra(EXTRA_PENDING_DESTINATION, getIntent().getSerializableExtra(EXTRA_PENDING_DESTINATION));
        setResult(RESULT_OK, data);
        finish();
    }

    /** GET apps/{appId}/placemarks, page by page. */
    private static class PlacemarksRequest extends MeridianJSONRequest<List<Placemark>> {
        private final String appId;

        PlacemarksRequest(Context context, String appId, PageListener<List<Placemark>> listener,
                          ErrorListener errorListener) {
            super(context, "apps/" + appId + "/placemarks", listener, errorListener);
            this.appId = appId;
        }

        @Override
        protected List<Placemark> parseJSON(JSONObject json) throws JSONException {
            JSONArray results = json.getJSONArray("results");
            List<Placemark> page = new ArrayList<>();
            for (int i = 0; i < results.length(); i++) {
                page.add(Placemark.fromJSONObject(results.getJSONObject(i), appId));
            }
            return page;
        }
    }
}
