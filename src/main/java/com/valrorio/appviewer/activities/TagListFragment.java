/*
 * Fetches beacon tag links and lists them; tapping one logs a screen and posts a link event for
 * it. loadTags resets the list, sends the request and hides the views. Its callbacks post a
 * TagUpdateEvent, handled on the main thread to end the loading state, set the title and show
 * either the list or an empty message. onResume reuses tags from a completed request and otherwise
 * reloads them. The request field is cleared only on success, which is how onResume tells a
 * completed load apart.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ClearStateEvent;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.requests.LinkSearchRequest;
import com.valrorio.appviewer.utils.views.DrawableUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianRequest;

import edu.tamu.engineering.enginearme.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TagListFragment extends BaseFragment {
		
	TagAdapter adapter = new TagAdapter();
	TextView noResultsText;
	RecyclerView recyclerView;
	List<Link> tags;
	LinkSearchRequest request;
	
	public TagListFragment() {
		super();
	}
	
	@Override
	protected boolean isSearchable() {
		return false;
	}
		
	@Override
	protected ChangeToolbarEvent createToolbarEvent() {
		return ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tag_list, container, false);
	}
	
	/**
	 * Must run after onViewCreated, since it hides the views directly.
	 */
	private void loadTags() {
        ClearStateEvent.start().post();
		// A fresh list is made before the request so a reload never appends to old tags.
		tags = new ArrayList<Link>();
		if (request != null) {
			request.cancel();
		}
        // The query asks for beacon tags only, capped at 50 results.
        request = new LinkSearchRequest.Builder()
            .setQuery("kind=beacontag")
            .setLimit(50)
            .setAppKey(MeridianApplication.getEditorKey())
            .setContext(getContext())
            .setListener(new MeridianRequest.Listener() {
                @Override
                public void onResponse(Object response) {
                    List<Link> links = (List<Link>) response;
                    tags.addAll(links);
                    // Clearing the request marks the tags as complete for the reuse check in
                    // onResume.
                    request = null;
                    new TagUpdateEvent().post();
                }
            })
            .setErrorListener(new MeridianRequest.ErrorListener() {
                @Override
                public void onError(Throwable error) {
                    // The update still fires on error, so the loading state ends and the empty
                    // list shows the no-results message.
                    new TagUpdateEvent().post();
                    logger.error("Error", error);
                }
            }).build();
        request.sendRequest();
		recyclerView.setVisibility(View.GONE);
		noResultsText.setVisibility(View.GONE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// reuse tags that were already loaded, otherwise (never asked, cancelled or failed) load them
		if (tags != null && request == null) {
		    new TagUpdateEvent().post();
		} else {
			loadTags();
		}
	}


	private class TagUpdateEvent extends BaseEvent {

	}

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateUIEvent(TagUpdateEvent event) {
		logger.debug("onUpdateUIEvent");
        ClearStateEvent.finished().post();
		showMessage(getString(R.string.labels));
		// tags is non-null here because the event is posted only after loadTags has set it or when
		// onResume found it set.
		if (tags.size() == 0) {
			recyclerView.setVisibility(View.GONE);
            // The empty message reuses the search no-results string with the labels text as its
            // argument.
            noResultsText.setText(getString(R.string.search_locations_no_results_admin, getString(R.string.labels)));
            noResultsText.setVisibility(View.VISIBLE);
		} else {
			recyclerView.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		recyclerView = view.findViewById(R.id.ftl_list);
		noResultsText = view.findViewById(R.id.ftl_no_results_text);

		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Cancels this fragment's tag request before the base class's pending requests.
	 */
	@Override
	protected void cancelPendingRequests() {
		if (request != null) {
			request.cancel();
		}
		super.cancelPendingRequests();
	}
	
	class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {
		
		@Override
		public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_tag_list_item, parent, false);

			TagViewHolder vh = new TagViewHolder(v);
			return vh;
		}
		
		@Override
		public void onBindViewHolder(TagViewHolder holder, int position) {
			// Every row is a beacon tag, so the icon is always the tag label drawable tinted with
			// the app's primary color.
			final Link link = tags.get(position);
			holder.icon.setImageResource(R.drawable.ic_tag_label);
			DrawableUtils.tint(holder.icon, MeridianApplication.getCurrentApp().getColors().getPrimaryColor());
			holder.titleText.setText(link.getTitle());
			holder.titleText.setTextColor(MeridianApplication.getCurrentApp().getColors().getPrimaryColor());
			holder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The analytics id is "labelList/" plus the tag title, e.g. "labelList/Cart
					// 4".
					MeridianAnalytics.screen("labelList/" + link.getTitle());
                    LinkEvent.create(link).withAnimation().fromView(v).post();
				}
			});
		}
		
		@Override
		public int getItemCount() {
			if (tags != null) {
				return tags.size();
			} else {
				return 0;
			}
		}
		
		public class TagViewHolder extends RecyclerView.ViewHolder {
			ImageView icon;
			RelativeLayout container;
			TextView titleText;
			
			public TagViewHolder(RelativeLayout v) {
				super(v);
				container = v;
				icon = v.findViewById(R.id.ft_li_icon);
				titleText = v.findViewById(R.id.ft_li_link_title);
			}
		}
		
	}

}
