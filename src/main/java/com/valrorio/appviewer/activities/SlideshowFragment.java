/*
 * Loads one page by id and shows its slides as an image grid; tapping a slide opens a full-screen
 * slideshow at that slide. onResume sends the page request, and its response is posted as a
 * PageEvent and applied on the main thread. The adapter reads the fragment's page field directly.
 * A ClearStateEvent start is posted before each request, and a finished event follows a response
 * or an error. The tabbed flag from the arguments stops the page name from being shown as the
 * title.
 */
package com.valrorio.appviewer.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ClearStateEvent;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.Slide;
import com.valrorio.appviewer.requests.PageRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.bumptech.glide.Glide;

import edu.tamu.engineering.enginearme.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SlideshowFragment extends BaseFragment {
		
	boolean tabbed;
	SlideAdapter adapter = new SlideAdapter();
	RecyclerView recyclerView;
	PageRequest pageRequest;
	Page page;
	
	public SlideshowFragment() {
		super();
	}

	/**
	 * Stores the page id and tabbed flag in the arguments bundle so they survive fragment
	 * recreation; the keys must match those read in onResume and onViewCreated.
	 */
	public static SlideshowFragment newInstance(String pageId, boolean tabbed) {
		SlideshowFragment slideshowFragment = new SlideshowFragment();
		Bundle args = slideshowFragment.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putString("pageId", pageId);
		args.putBoolean("TABBED", tabbed);
		slideshowFragment.setArguments(args);
		return slideshowFragment;
	}

	public static SlideshowFragment newInstanceForPage(String pageId) {
		return newInstance(pageId, false);
	}

	@Override
	protected ChangeToolbarEvent createToolbarEvent() {
		return ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_slideshow, container, false);
	}

	/**
	 * page is stored even when the early return happens, so a later adapter rebind shows the
	 * newest page; the finished event is posted before the checks so the loading state ends in
	 * every case.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPageRequestEvent(PageEvent event) {
		page = event.page;
        ClearStateEvent.finished().post();
		// Only a page event arriving while firstRender is set updates the title and the grid.
		// The flag is then cleared.
		if (page == null || !firstRender) {
			return;
		}

		if (!tabbed) {
			showMessage(page.getName());
		}
		adapter.notifyDataSetChanged();
		firstRender = false;
	}
	
	@Override
	public void onResume() {
        // The request is sent on every resume, before the base onResume runs; a missing arguments
        // bundle sends a null page id.
        ClearStateEvent.start().post();
        pageRequest = new PageRequest.Builder().setEditorKey(MeridianApplication.getEditorKey())
               .setPageId(getArguments() != null ? getArguments().getString("pageId") : null)
               .setContext(getContext())
               .setListener(new MeridianRequest.Listener() {
                   @Override
                   public void onResponse(Object response) {
                       final Page page = (Page) response;
                       new PageEvent(page).post();
                   }
               })
               .setErrorListener(new MeridianRequest.ErrorListener() {
                   @Override
                   public void onError(Throwable error) {
                       // On error only the loading state is cleared; the grid keeps whatever page
                       // it had.
                       ClearStateEvent.finished().post();
                   }
               }).build();
        pageRequest.sendRequest();
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (getArguments() != null) {
			tabbed = getArguments().getBoolean("TABBED");
		}

		recyclerView = view.findViewById(R.id.fs_list);
		recyclerView.setHasFixedSize(true);

		Resources res = view.getResources();
		boolean isTablet = res.getBoolean(R.bool.isTablet);
		// Five columns on tablets and three otherwise.
		int columns = isTablet ? 5 : 3;
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columns, GridLayoutManager.VERTICAL, false));
		recyclerView.setAdapter(adapter);
	}
	
	class SlideAdapter extends RecyclerView.Adapter<SlideAdapter.SlideViewHolder> {
		
		@Override
		public SlideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_slideshow_item, parent, false);

			SlideViewHolder vh = new SlideViewHolder(v);
			return vh;
		}
		
		@Override
		public void onBindViewHolder(SlideViewHolder holder, int position) {

			// Only called when getItemCount is positive, which needs a non-null page with slides.
			final Slide slide = page.getSlides().get(position);

            // Glide gets the application context, so the load is tied to the application rather
            // than to this fragment's lifecycle.
            Glide.with(holder.image.getContext().getApplicationContext())
               .load(slide.getImageUrl())
               .into(holder.image);

			holder.image.setContentDescription(getString(R.string.slideshow_content_desc, slide.getCaption()));

			holder.container.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (page != null) {
						Intent i = new Intent(holder.container.getContext(), SlideshowActivity.class);
						i.putExtra("PAGE_ID", page.getId());
						// The position is read at click time so it matches the slide's current
						// place even if rows moved since binding.
						i.putExtra("CURRENT_IMAGE", holder.getAdapterPosition());
						startActivity(i);
					}
				}
			});
		}
		
		@Override
		public int getItemCount() {
			if (page != null && page.getSlides() != null) {
				return page.getSlides().size();
			} else {
				return 0;
			}
		}
		
		public class SlideViewHolder extends RecyclerView.ViewHolder {
			ImageView image;
			public RelativeLayout container;
			
			public SlideViewHolder(RelativeLayout v) {
				super(v);
				container = v;
				image = v.findViewById(R.id.fsi_image);
			}
		}
		
	}

	/**
	 * Event type carrying the page from the request callback to onPageRequestEvent.
	 */
	private class PageEvent extends BaseEvent {
		Page page;

		PageEvent(Page page) {
			this.page = page;
		}
	}
}
