/*
 * Shows one page's slides in a ViewPager with a caption under it. onCreate wires the views, then
 * asks the server for the page named by the "PAGE_ID" extra; on response, showSlides stores the
 * slides, sets an adapter that loads each slide image with Glide, and jumps to the "CURRENT_IMAGE"
 * index. The page-change listener and the adapter both read the shared slides field, so it must be
 * replaced before the adapter is set. onDestroy cancels the request built in onCreate.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.Slide;
import com.valrorio.appviewer.requests.PageRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.List;

import edu.tamu.engineering.enginearme.R;

/**
 * Shows the slides of the page "PAGE_ID" one at a time, starting at index "CURRENT_IMAGE".
 */
public class SlideshowActivity extends BaseActivity {
    private PageRequest request;
    private ViewPager pager;
    private TextView caption;
    /**
     * Starts empty rather than null, so reads of the field before the response arrive see no
     * slides instead of failing.
     */
    private List<Slide> slides = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slideshow);
        pager = findViewById(R.id.slideshow_pager);
        caption = findViewById(R.id.slideshow_caption);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Looks the caption up in the slides field by the selected index, which matches
                // the adapter's positions.
                caption.setText(slides.get(position).getCaption());
            }
        });

        request = new PageRequest.Builder()
                .setEditorKey(MeridianApplication.getEditorKey())
                .setPageId(getIntent().getStringExtra("PAGE_ID"))
                .setContext(this)
                .setListener(new MeridianRequest.Listener<Page>() {
                    @Override
                    public void onResponse(Page page) {
                        showSlides(page.getSlides());
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable error) {
                        logger.warn("Error loading the slides", error);
                    }
                })
                .build();
        request.sendRequest();
    }

    private void showSlides(List<Slide> pageSlides) {
        // With no slides the pager gets no adapter and the caption keeps its layout text.
        if (pageSlides == null || pageSlides.isEmpty()) {
            return;
        }
        slides = pageSlides;
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return slides.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Pages are plain ImageViews built in code; the caption doubles as the content
                // description.
                ImageView image = new ImageView(container.getContext());
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setContentDescription(slides.get(position).getCaption());
                // Glide is bound to the activity, so loads follow the activity's lifecycle.
                Glide.with(SlideshowActivity.this).load(slides.get(position).getImageUrl()).into(image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Defaults to the first slide when the extra is absent.
        int current = getIntent().getIntExtra("CURRENT_IMAGE", 0);
        pager.setCurrentItem(current, false);
        // Set directly because onPageSelected may not fire when the requested index is already the
        // current item, for example 0.
        caption.setText(slides.get(current).getCaption());
    }

    @Override
    protected void onDestroy() {
        request.cancel();
        super.onDestroy();
    }
}
