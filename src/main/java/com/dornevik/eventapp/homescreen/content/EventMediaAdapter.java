/*
 * Binds the items of an EventMediaModel to grid cells that show a title and a preview image, plus
 * a play overlay when the adapter is made for video. Each preview loads through the Picasso
 * wrapper with a palette transformation. Once the image arrives, its dark muted colour tints a
 * translucent background view. Taps go to the optional listener together with the bound item.
 * Every count and bind reads the model's Items list directly, so that list must stay non-null
 * while the adapter is in use.
 */
package com.dornevik.eventapp.homescreen.content;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornevik.eventapp.api.models.EventMediaModel;
import com.squareup.picasso.Callback;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.picasso.transformations.PaletteTransformation;

public class EventMediaAdapter extends RecyclerView.Adapter
{
    private EventMediaModel mEventMediaModel;
    /**
     * Set once per adapter, so the same overlay choice applies to every item.
     */
    private final boolean mIsVideo;
    private final EventMediaAdapterListener listener;

    public interface EventMediaAdapterListener
    {
        public void onItemClicked(EventMediaModel.EventMediaItem item);
    }

    public EventMediaAdapter(EventMediaModel eventMedia, boolean isVideo, EventMediaAdapterListener listener)
    {
        mEventMediaModel = eventMedia;
        mIsVideo = isVideo;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_media_grid_item, parent, false);
        RecyclerView.ViewHolder vh = new MediaViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
    {
        // position indexes Items directly, the same list that getItemCount measures.
        final EventMediaModel.EventMediaItem eventMedia = mEventMediaModel.Items.get(position);
        final MediaViewHolder mediaViewHolder = (MediaViewHolder) holder;

        mediaViewHolder.textTitle.setText(eventMedia.Title);

        // fit and centerCrop scale the image to the view's measured size, cropping the overflow
        // rather than letting the image distort.
        PicassoWrapper.with(mediaViewHolder.view.getContext())
                .load(eventMedia.PreviewUrl)
                .fit()
                .centerCrop()
                .transform(PaletteTransformation.instance())
                .into(mediaViewHolder.imagePreview, new Callback.EmptyCallback()
                {
                    @Override
                    public void onSuccess()
                    {
                        // Reads back the bitmap Picasso placed in the view so its palette can be
                        // looked up through PaletteTransformation; this cast assumes a
                        // BitmapDrawable.
                        Bitmap bitmap = ((BitmapDrawable) mediaViewHolder
                                .imagePreview.getDrawable())
                                .getBitmap();
                        Palette palette = PaletteTransformation.getPalette(bitmap);

                        // 1 is the colour returned when the palette has no dark muted swatch.
                        mediaViewHolder.backgroundColorView
                                .setBackgroundColor(
                                        palette.getDarkMutedColor(1));
                        // Alpha 0.6 makes the tint view partly transparent.
                        mediaViewHolder.backgroundColorView.setAlpha(0.6f);
                    }
                });

        // Set on every bind, not only when true, because a recycled holder keeps its previous
        // visibility.
        mediaViewHolder.imageVideoButtonOverlay.setVisibility(mIsVideo ? View.VISIBLE : View.GONE);

        // The click handler captures this position's item on each bind; with a null listener a tap
        // does nothing.
        mediaViewHolder.view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(listener != null)
                {
                    listener.onItemClicked(eventMedia);
                }
            }
        });
    }


    /**
     * Uses the position as the id, so an item's id changes if it moves in the list.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemCount()
    {
        return mEventMediaModel.Items.size();
    }


    /**
     * Looks up the cell's child views once, so binding does not repeat findViewById.
     */
    public static class MediaViewHolder extends RecyclerView.ViewHolder
    {
        protected View view;
        protected TextView textTitle;
        protected ImageView imagePreview;
        protected View backgroundColorView;

        protected ImageView imageVideoButtonOverlay;

        public MediaViewHolder(View v)
        {
            super(v);
            view = v;
            textTitle = (TextView) v.findViewById(R.id.event_media_text);
            imagePreview = (ImageView) v.findViewById(R.id.event_media_photo);
            backgroundColorView = v.findViewById(R.id.event_media_background);
            imageVideoButtonOverlay = (ImageView) v.findViewById(R.id.event_media_video_overlay_image);
        }
    }
}
