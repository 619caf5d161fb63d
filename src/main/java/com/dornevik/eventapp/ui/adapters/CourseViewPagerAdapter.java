/*
 * Pages are inflated on demand in instantiateItem, added to the container, and returned themselves
 * as the page key. So isViewFromObject compares by identity and destroyItem removes that same
 * view. getIndexOfItem and getCurrentItem convert between point ids, page positions and points.
 * The small flag chooses the layout and the page content for the whole adapter.
 */
package com.dornevik.eventapp.ui.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornevik.eventapp.livetracking.models.EventRacesModel;

import java.util.List;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.picasso.PicassoWrapper;

/**
 * Pages of the course map's tour points of interest. The big pager shows each point's image, name
 * and description; the small pager shows only its marker icon.
 */
public class CourseViewPagerAdapter extends PagerAdapter {

    public interface CourseViewFragmentListener {
        void pagerViewClicked(View v);
    }

    private final Context mContext;
    private final CourseViewFragmentListener mListener;
    private final List<EventRacesModel.PointOfInterestSummary> mPois;
    private final boolean mSmall;

    public CourseViewPagerAdapter(Context context, CourseViewFragmentListener listener, List<EventRacesModel.PointOfInterestSummary> pois, boolean small) {
        mContext = context;
        mListener = listener;
        mPois = pois;
        mSmall = small;
    }

    public EventRacesModel.PointOfInterestSummary getCurrentItem(int position) {
        // Out-of-range positions, including the -1 that getIndexOfItem returns, give null rather
        // than throwing.
        return (position >= 0 && position < mPois.size()) ? mPois.get(position) : null;
    }

    /**
     * The page of the point with this id, or -1 when it is not in the pager.
     */
    public int getIndexOfItem(int poiId) {
        for (int i = 0; i < mPois.size(); i++) {
            // A linear scan on Id; if two points share an id, the first page wins.
            if (mPois.get(i).Id == poiId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return mPois.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This identity check works because instantiateItem returns the page view itself as the
        // key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        EventRacesModel.PointOfInterestSummary poi = mPois.get(position);
        View page = LayoutInflater.from(mContext).inflate(
                mSmall ? R.layout.course_view_small_pager_item : R.layout.course_view_pager_item, container, false);
        ImageView image = (ImageView) page.findViewById(R.id.poiImage);

        if (mSmall) {
            // Small pages show only the marker icon and get no click listener here.
            image.setImageResource(poi.getIconId());
        } else {
            ((TextView) page.findViewById(R.id.poiName)).setText(poi.Name);
            ((TextView) page.findViewById(R.id.poiDescription)).setText(poi.Description);
            // A null or empty image URL falls back to the marker icon. Otherwise Picasso loads the
            // image and scales it to fill the view, cropping the overflow.
            if (poi.ImageUrl != null && !poi.ImageUrl.isEmpty()) {
                PicassoWrapper.with(mContext).load(poi.ImageUrl).fit().centerCrop().into(image);
            } else {
                image.setImageResource(poi.getIconId());
            }
            // Taps on the small pager are handled by the fragment's own touch listener.
            page.setOnClickListener(v -> mListener.pagerViewClicked(v));
        }

        // The PagerAdapter contract requires the page to be added to the container here; the pager
        // does not add it.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
