/*
 * Shows events as a fixed-height vertical list whose rows give the event name and a date-and-city
 * line, on top of the filtering and click handling shared through MultiEventAdapter. Its
 * LayoutManager never scrolls and sizes the list to fit every row.
 */
package com.dornevik.eventapp.ui.adapters.multievent;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornevik.eventapp.api.models.EventConfigurationModel;

import java.util.List;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.converters.DpConverter;

public class BottomMultiEventAdapter extends MultiEventAdapter {

    public BottomMultiEventAdapter(List<EventConfigurationModel> data, MultiEventAdapterListener listener) {
        super(data, listener);
    }

    @Override
    public MultiEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_multi_event_bottom, parent, false));
    }

    public class ViewHolder extends MultiEventViewHolder {

        public final TextView textViewName;

        public ViewHolder(View itemView) {
            super(itemView);

            textViewName = (TextView) itemView.findViewById(R.id.text_view_name);
        }

        @Override
        public void bindItem(int position) {
            // Sets mItem, which the lines below read, so this call must come first.
            super.bindItem(position);

            textViewName.setText(mItem.Configuration.Name);
            // This line puts the date before the city. PromotedEventAdapter uses the opposite
            // order. An event without a date shows its city alone.
            textViewDateAndLocation.setText(mItem.Configuration.EventDateUtc == null ? mItem.Configuration.City : String.format("%s, %s",
                    sdf.format(mItem.Configuration.EventDateUtc),
                    mItem.Configuration.City));
        }
    }

    public static class LayoutManager extends LinearLayoutManager {

        private int itemHeight;

        public LayoutManager(Context context) {
            super(context, LinearLayoutManager.VERTICAL, false);

            // Row height in pixels, read once when the manager is built and used by every later
            // measure.
            itemHeight = context.getResources().getDimensionPixelSize(nl.sybelix.common.R.dimen.list_item_height_two_lines);

            // Auto-measure makes RecyclerView measure through the layout manager, so the override
            // below decides the final height.
            setAutoMeasureEnabled(true);
        }

        @Override
        public boolean canScrollVertically() {
            return false;
        }

        @Override
        public void setMeasuredDimension(int widthSize, int heightSize) {
            // height is every item plus 1 dp each, plus one extra dp
            super.setMeasuredDimension(widthSize, (itemHeight + DpConverter.dpToPx(1)) * getItemCount() + DpConverter.dpToPx(1));
        }
    }
}
