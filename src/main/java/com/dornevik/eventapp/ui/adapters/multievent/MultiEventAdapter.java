/*
 * Base adapter for event lists. It keeps the caller's list as the source plus a separate working
 * copy that filtering and sorting change, and it leaves creating views to subclasses. Each view
 * holder stores the event it was last bound to and passes it to the listener when its row is
 * clicked.
 */
package com.dornevik.eventapp.ui.adapters.multievent;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornevik.eventapp.api.models.EventConfigurationModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.jalnedex.projectx.events.R;

public abstract class MultiEventAdapter extends RecyclerView.Adapter<MultiEventAdapter.MultiEventViewHolder> {

    /**
     * Shared by every subclass for event dates, giving the day, the full month name and the year.
     */
    public static final SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");

    private List<EventConfigurationModel> mOriginalData;

    private List<EventConfigurationModel> mData;

    private MultiEventAdapterListener mListener;

    public MultiEventAdapter(List<EventConfigurationModel> data, MultiEventAdapterListener listener) {
        super();

        mOriginalData = data;
        // A copy, so filter and fixedSort trim and reorder mData without touching the caller's
        // list.
        mData = new ArrayList<>(data);

        mListener = listener;
    }

    /**
     * Rebuilds mData from the unsorted source, so an earlier fixedSort order is lost. A null query
     * becomes empty, which every name matches, and events missing a name or a city are always
     * kept. Example: "AMS" becomes "ams" and keeps an event in Amsterdam.
     */
    public void filter(String q) {
        mData.clear();

        if (q == null) {
            q = "";
        }
        q = q.toLowerCase();

        for(EventConfigurationModel event : mOriginalData) {
            if (event.Configuration.Name == null ||
                    event.Configuration.City == null ||
                    event.Configuration.Name.toLowerCase().contains(q) ||
                    event.Configuration.City.toLowerCase().contains(q)) {
                mData.add(event);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    private EventConfigurationModel getItem(int position) {
        return mData.get(position);
    }

    @Override
    public void onBindViewHolder(MultiEventViewHolder holder, int position) {
        holder.bindItem(position);
    }

    public class MultiEventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected EventConfigurationModel mItem;

        public final ImageView imageViewLogo;
        public final TextView textViewDateAndLocation;

        public MultiEventViewHolder(View itemView) {
            super(itemView);

            imageViewLogo = (ImageView) itemView.findViewById(R.id.image_view_logo);
            textViewDateAndLocation = (TextView) itemView.findViewById(R.id.text_view_date_and_location);

            itemView.setOnClickListener(this);
        }

        public void bindItem(int position) {
            // Subclasses call this first, so mItem is set before they read it.
            mItem = getItem(position);
        }

        @Override
        public void onClick(View view) {
            mListener.onEventSelected(mItem);
        }
    }

    /**
     * Sorts only the current working copy; the next filter call brings back the source order.
     */
    public void fixedSort(Comparator<EventConfigurationModel> comparator) {
        Collections.sort(mData, comparator);

        notifyDataSetChanged();
    }

    public interface MultiEventAdapterListener {
        void onEventSelected(EventConfigurationModel event);
    }
}
