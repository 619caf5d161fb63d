/*
 * A horizontal strip of tappable preview images in which one item at a time is highlighted.
 * setupImageSlider inflates one item view per media item into the descendant LinearLayout with id
 * image_slider and loads each preview through PicassoWrapper. It then highlights the starting
 * index. A tap highlights the item and then reports its position to the listener, while
 * onOverlaySelected only highlights. mSelectedOverlayIndex remembers the highlighted child so that
 * setSelected can reset it before highlighting another.
 */
package com.dornevik.eventapp.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dornevik.eventapp.api.models.EventMediaModel;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.picasso.PicassoWrapper;

public class MmtImageSlider extends HorizontalScrollView {

    public MmtImageSlider(Context context) {
        super(context);
    }
    public MmtImageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private LinearLayout mImageSlider;
    private OnSelectOverlayImageListener mListener;

    //region Imageslider

    private int mSelectedOverlayIndex = -1;

    /**
     * Call this only after this view's own children exist, because image_slider is looked up among
     * them. When items is null, nothing is added and nothing is selected.
     */
    public void setupImageSlider(OnSelectOverlayImageListener listener, EventMediaModel.EventMediaItem[] items, final int indexSelected) {

        mListener = listener;

        mImageSlider = (LinearLayout) findViewById(R.id.image_slider);

        if(items != null) {
            for (int i = 0; i < items.length; i++) {
                // Copied into a final local so that each click listener captures its own index.
                final int position = i;
                EventMediaModel.EventMediaItem item = items[i];

                View itemView = LayoutInflater.from(getContext()).inflate(R.layout.selfie_image_slider_item, null);
                mImageSlider.addView(itemView, position);

                ImageView overlayImage = (ImageView) itemView.findViewById(R.id.image_view);

                PicassoWrapper.with(getContext()).load(item.PreviewUrl).fit().centerInside().into(overlayImage);

                overlayImage.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        onClickOverlayImage(position);
                    }
                });
            }

            // An index of -1 falls back to the first item. Any index past the last child
            // highlights nothing, because getChildAt returns null for it.
            setSelected(indexSelected == -1 ? 0 : indexSelected);
        }
    }

    /**
     * Highlights the item first, then notifies the listener, which may be null.
     */
    public void onClickOverlayImage(int pos) {
        setSelected(pos);
        if(mListener != null) {
            mListener.onSelectImageListener(pos);
        }
    }

    private void setSelected(int index) {
        if (mImageSlider != null) {

            final View itemView = mImageSlider.getChildAt(index);
            if (itemView != null) {
                final ImageView overlayImage = (ImageView) itemView.findViewById(R.id.image_view);
                View itemViewBg = itemView.findViewById(R.id.item_view_bg);

                // Resets the old highlight before recording the new index. An index of -1 means
                // nothing is highlighted yet. Reselecting the same index resets it and then
                // highlights it again.
                if (mSelectedOverlayIndex > -1) {
                    setUnselected(mSelectedOverlayIndex);
                }

                mSelectedOverlayIndex = index;

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) overlayImage.getLayoutParams();
                // A selected item gets a 3 pixel margin and the dark brand background on
                // item_view_bg. setUnselected puts back a 1 pixel margin and grey.
                params.setMargins(3, 3, 3, 3);
                itemViewBg.setBackgroundColor(getResources().getColor(R.color.brand_background_dark));
                overlayImage.setBackgroundColor(getResources().getColor(nl.sybelix.common.R.color.app_black));
            }
        }
    }

    /**
     * Reached only from setSelected, after mImageSlider has been checked for null.
     */
    private void setUnselected(int index) {
        final View itemView = mImageSlider.getChildAt(index);
        if (itemView != null) {

            final ImageView overlayImage = (ImageView) itemView.findViewById(R.id.image_view);
            View itemViewBg = itemView.findViewById(R.id.item_view_bg);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) overlayImage.getLayoutParams();
            params.setMargins(1, 1, 1, 1);
            itemViewBg.setBackgroundColor(getContext().getResources().getColor(nl.jalnedex.core.R.color.sportHiveGrey));
            overlayImage.setBackgroundColor(getContext().getResources().getColor(nl.sybelix.common.R.color.app_black));
        }
    }

    /**
     * Highlights without calling the listener, for callers that change the selection from code.
     */
    public void onOverlaySelected(int position) {
        setSelected(position);
    }

    /**
     * Stays -1 until some item has been highlighted.
     */
    public int getSelectedOverlayIndex() {
        return mSelectedOverlayIndex;
    }

    //endregion

    public interface OnSelectOverlayImageListener {
        void onSelectImageListener(int position);
    }
}
