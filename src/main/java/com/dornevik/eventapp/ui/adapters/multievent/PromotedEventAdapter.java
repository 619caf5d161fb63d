/*
 * Shows promoted events as rows with a large background photo, a logo at a fixed height and, for
 * dated events, a city-and-date line. The background width is worked out once from the screen and
 * reused for every row. Its LayoutManager only turns scrolling off.
 */
package com.dornevik.eventapp.ui.adapters.multievent;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dornevik.eventapp.api.models.EventConfigurationModel;

import java.util.List;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.converters.DpConverter;
import nl.sybelix.common.picasso.PicassoWrapper;

import org.joda.time.DateTime;

public class PromotedEventAdapter extends MultiEventAdapter {
    /**
     * Null until the first view holder is created, and after that the shorter screen side in
     * pixels.
     */
    private Integer bgWidth;

    public PromotedEventAdapter(List<EventConfigurationModel> data, MultiEventAdapterListener listener) {
        super(data, listener);
    }

    @Override
    public MultiEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (bgWidth == null) {
            int width = parent.getContext().getResources().getDisplayMetrics().widthPixels;
            int height = parent.getContext().getResources().getDisplayMetrics().heightPixels;
            // Example: a 1080 by 1920 px screen gives 1080 whichever way the device is held, and
            // the value isn't recomputed later.
            bgWidth = Math.min(width, height);
        }

        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_multi_event_top, parent, false));
    }

    public class ViewHolder extends MultiEventViewHolder {

        public final ImageView imageViewBg;

        public ViewHolder(View itemView) {
            super(itemView);

            imageViewBg = (ImageView) itemView.findViewById(R.id.image_view_bg);
        }

        @Override
        public void bindItem(int position) {
            super.bindItem(position);

            // Each bind forces the row and the logo to the same 130 dp height.
            int logoHeight = DpConverter.dpToPx(130);
            // Inflating with the parent but without attaching gives the row layout params, so they
            // exist here.
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.height = logoHeight;
            itemView.setLayoutParams(layoutParams);

            layoutParams = imageViewLogo.getLayoutParams();
            layoutParams.height = logoHeight;
            imageViewLogo.setLayoutParams(layoutParams);

            // The logo is sized by height only and the background by width only, passing 0 for the
            // other dimension.
            PicassoWrapper
                    .with(itemView.getContext())
                    .load(mItem.Configuration.MenuPhotoUrl)
                    .resize(0, logoHeight)
                    .into(imageViewLogo);

            PicassoWrapper
                    .with(itemView.getContext())
                    .load(mItem.Configuration.TopPhotoUrl)
                    .resize(bgWidth, 0)
                    .into(imageViewBg);

            // An event without a date or dated in the year 2099 hides the date and location line.
            // Otherwise the line reads "city, date".
            DateTime eventDate = new DateTime(mItem.Configuration.EventDateUtc);
            if (mItem.Configuration.EventDateUtc == null || eventDate.getYear() == 2099) {
                textViewDateAndLocation.setVisibility(View.GONE);
            } else {
                textViewDateAndLocation.setVisibility(View.VISIBLE);
                textViewDateAndLocation.setText(String.format("%s, %s",
                        mItem.Configuration.City,
                        sdf.format(mItem.Configuration.EventDateUtc)));
            }
        }
    }

    /**
     * Unlike the bottom list's manager, this one keeps the measured height it is given and doesn't
     * turn on auto-measure.
     */
    public static class LayoutManager extends LinearLayoutManager {

        public LayoutManager(Context context) {
            super(context, LinearLayoutManager.VERTICAL, false);
        }

        @Override
        public boolean canScrollVertically() {
            return false;
        }

        @Override
        public void setMeasuredDimension(int widthSize, int heightSize) {
            super.setMeasuredDimension(widthSize, heightSize);
        }
    }
}
