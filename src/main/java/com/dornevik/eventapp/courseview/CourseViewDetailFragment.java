/*
 * Shows the details of one point of interest on a screen with a collapsing toolbar. newInstance
 * packs the point's id, name, description and optional image URL into the arguments bundle.
 * onCreateView reads them back into fields, sets the title and summary text, and loads the image
 * with Picasso. onPause swaps the backdrop to the event's configured top photo, and onResume puts
 * the point's image back, so both rely on mImageSummary and mImageUrl having been set in
 * onCreateView.
 */
package com.dornevik.eventapp.courseview;

import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.R;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.fragments.BaseFragment;
import com.dornevik.eventapp.livetracking.models.EventRacesModel;
import com.squareup.picasso.Picasso;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.picasso.PicassoWrapper;

public class CourseViewDetailFragment extends BaseFragment {

    private static final String ID = "poiId";
    private static final String TITLE = "poiTitle";
    private static final String SUMMARY = "poiString";
    private static final String IMAGE_URL = "poiImage";

    private String mSummary;
    private String mImageUrl;
    private ImageView mImageSummary;
    private int mId;
    private String mTitle;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;


    public static CourseViewDetailFragment newInstance(EventRacesModel.PointOfInterestSummary poiSummary) {

        CourseViewDetailFragment f = new CourseViewDetailFragment();

        Bundle args = new Bundle();
        args.putInt(ID, poiSummary.Id);
        args.putString(TITLE, poiSummary.Name);
        args.putString(SUMMARY, poiSummary.Description);

        // The image key is only stored when a URL exists, so getString returns null for it later
        // and every image load in this class is skipped.
        if (poiSummary.ImageUrl != null) {
            args.putString(IMAGE_URL, poiSummary.ImageUrl);
        }

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Toolbar getToolbar() {
        View view = getView();

        // Returns null before the view exists or after it is destroyed, so callers must handle a
        // missing toolbar.
        return view != null ? (Toolbar) view.findViewById(R.id.toolbar) : null;
    }

    @Override
    public String getActionBarTitle() {
        return mTitle;
    }

    @Override
    public int getActionBarConfig() {
        return 0;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(nl.jalnedex.projectx.events.R.layout.course_view_detail_fragment, container, false);

        // Without arguments, for example when the fragment is not built through newInstance, the
        // fields keep their defaults: id 0 and null strings.
        Bundle args = getArguments();
        if (args != null) {
            mId = args.getInt(ID);
            mTitle = args.getString(TITLE);
            mSummary = args.getString(SUMMARY);
            mImageUrl = args.getString(IMAGE_URL);
        }

        AnalyticsWrapper.reportStartScreen(getString(nl.sybelix.common.R.string.analytics_screen_event_course_view_detail));

        mCollapsingToolbarLayout = (CollapsingToolbarLayout) v.findViewById(nl.jalnedex.projectx.events.R.id.collapsing_toolbar);
        mCollapsingToolbarLayout.setExpandedTitleTextAppearance(nl.jalnedex.projectx.events.R.style.VisibleHeaderText);
        mCollapsingToolbarLayout.setTitle(mTitle);

        TextView txtSummary = (TextView) v.findViewById(nl.jalnedex.projectx.events.R.id.course_view_detail_text_view);
        mImageSummary = (ImageView) v.findViewById(nl.jalnedex.projectx.events.R.id.backdrop);

        txtSummary.setText(mSummary);

        // With no URL the backdrop is left untouched here.
        if (mImageUrl != null) {
            Picasso.with(getContext()).load(mImageUrl).fit().centerCrop().into(mImageSummary);
        }

        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The top photo asked for in onPause must not land after the point's image.
        PicassoWrapper.with(getContext()).cancelRequest(mImageSummary);
        if (mImageUrl != null) {
            Picasso.with(getContext()).load(mImageUrl).fit().centerCrop().into(mImageSummary);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, and the configuration chain is dereferenced without null checks, so
        // the event configuration must already be loaded.
        PicassoWrapper.with(getContext()).load(ConfigManager.getInstance().getEventConfigurationModel().Configuration.TopPhotoUrl).into(mImageSummary);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes any items the host or other fragments have already added, so this
        // screen shows no options of its own; anything the super call adds afterwards stays.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

}
