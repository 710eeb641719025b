/*
 * Adapts a list of PrimingPage objects to a ViewPager: each position inflates one page layout and
 * fills its image, title and description from the matching list entry. The inflated view is both
 * added to the container and returned as the page's key, which isViewFromObject and destroyItem
 * rely on.
 */
package com.valrorio.appviewer.activities;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import edu.tamu.engineering.enginearme.R;

/**
 * Shows each {@link PrimingPage} with the layout activity_mobile_priming_page.
 */
public class PrimingPagerAdapter extends PagerAdapter {
    /**
     * The caller's list is kept as is, so its size and order set the page count and page order.
     */
    private final List<PrimingPage> pages;

    public PrimingPagerAdapter(List<PrimingPage> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity check is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PrimingPage page = pages.get(position);
        // Inflating with attachToRoot false gives the page's own root, which is then added to the
        // container by hand below.
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.activity_mobile_priming_page, container, false);
        ((ImageView) view.findViewById(R.id.priming_page_image)).setImageResource(page.getImageResId());
        ((TextView) view.findViewById(R.id.priming_page_title)).setText(page.getTitle());
        ((TextView) view.findViewById(R.id.priming_page_description)).setText(page.getDescription());
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
