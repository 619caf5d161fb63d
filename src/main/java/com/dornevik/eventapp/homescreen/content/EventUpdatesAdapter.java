/*
 * Binds event update items to card views for a RecyclerView, using one of three card layouts
 * chosen by the news source the adapter was built with: notifications, news and FACEBOOK items
 * share one card, and TWITTER items (or any other source value) get their own. That one source
 * value decides which layout onCreateViewHolder inflates, which views EventUpdateViewHolder looks
 * up, and which branch onBindViewHolder fills, so all three must agree. The item list and the
 * count of new notifications come from the caller and are only read here. Items with a Url open it
 * in a BrowserFragment placed in the activity's main container.
 */
package com.dornevik.eventapp.homescreen.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornevik.eventapp.activities.BaseActivity;
import com.dornevik.eventapp.api.models.EventNewsModel;
import com.dornevik.eventapp.fragments.BrowserFragment;

import java.util.Date;
import java.util.List;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.util.DateUtil;
import nl.sybelix.common.util.StringUtil;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class EventUpdatesAdapter extends RecyclerView.Adapter {
    /**
     * Read by position and never changed here; it may be null, in which case getItemCount reports
     * no rows.
     */
    private final List<EventNewsModel.EventNewsItem> mNewsItems;
    private final Context mContext;
    private final BaseActivity mParentActivity;
    /**
     * The default is overwritten by the constructor, and the value fixes the layout for every row
     * of this adapter.
     */
    private int mNewsSource = EventUpdatesFragment.NEWS;
    /**
     * Number of leading rows, counted from position 0, drawn as new notifications with an indent.
     */
    private int mNewNotifs;

    public EventUpdatesAdapter(BaseActivity parentActivity, List<EventNewsModel.EventNewsItem> newsItems, int newsSource, int newNotifs) {
        mContext = parentActivity;
        mParentActivity = parentActivity;
        mNewsItems = newsItems;
        mNewsSource = newsSource;
        mNewNotifs = newNotifs;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view;
        if (mNewsSource == EventUpdatesFragment.NOTIFICATIONS) {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.card_event_notifs, viewGroup, false);
        }
        else if (mNewsSource == EventUpdatesFragment.FACEBOOK || mNewsSource == EventUpdatesFragment.NEWS) {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.card_event_news, viewGroup, false);
        }
        else {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.card_event_twitter, viewGroup, false);
        }
        // Passing the same source lets the holder look up only the views that this layout holds.
        return new EventUpdateViewHolder(view, mNewsSource);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        EventUpdateViewHolder holder = ((EventUpdateViewHolder) viewHolder);
        EventNewsModel.EventNewsItem newsItem = mNewsItems.get(position);

        if( mNewsSource == EventUpdatesFragment.NOTIFICATIONS ){
            holder.summaryText.setText(newsItem.Summary);
            if(newsItem.Date != null){
                // Items at least 48 hours apart from now, as DateUtil counts hours, show an
                // absolute medium date and time through Joda-Time; newer ones show a relative span
                // such as "3 hours ago". A null Date leaves the text as the holder had it.
                if(DateUtil.getDateDiffInHours(newsItem.Date, new Date()) >= 48L){
                    DateTime dateTime = new DateTime(newsItem.Date);
                    holder.dateText.setText( dateTime.toString(DateTimeFormat.mediumDateTime()));
                } else {
                    holder.dateText.setText( DateUtils.getRelativeTimeSpanString(newsItem.Date.getTime(), new Date().getTime(), DateUtils.SECOND_IN_MILLIS) );
                }
            }

            // Indents new notifications: with mNewNotifs of 3, rows 0, 1 and 2 get a left margin
            // of 4 pixels and rows 3 onward get 0. The params are LinearLayout params, so this
            // view is expected to sit in a LinearLayout.
            View longerLine = ((EventUpdateViewHolder) viewHolder).parentView.findViewById(R.id.card_event_notif_item);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(position < mNewNotifs ? 4 : 0, 0, 0, 0);
            longerLine.setLayoutParams(lp);

        } else if (mNewsSource == EventUpdatesFragment.FACEBOOK || mNewsSource == EventUpdatesFragment.NEWS) {

            if (mNewsSource == EventUpdatesFragment.FACEBOOK) {
                holder.summaryText.setText(newsItem.Summary);
                // FACEBOOK cards have no title row; the plain summary set here is replaced below
                // by its HTML form when the summary is present.
                holder.headerText.setVisibility(View.GONE);
            }
            else {
                holder.headerText.setText(newsItem.Title);
            }
            long timeSinceEpoch = newsItem.Date.getTime();

            Time eventTime = new Time();
            eventTime.set(timeSinceEpoch);
            // Formats with the locale's date and time representations in the device's default time
            // zone.
            String date = eventTime.format("%x %X");

            holder.dateText.setText(date);

            // A thumbnail is shown only for a non-null, non-empty string that StringUtil accepts
            // as a URL; otherwise the view is removed from the layout.
            if (newsItem.ImageUrl != null && !newsItem.ImageUrl.equals("") && StringUtil.isUrl(newsItem.ImageUrl)) {
                holder.thumbnail.setVisibility(View.VISIBLE);
                PicassoWrapper.with(mContext).load(newsItem.ImageUrl).fit().centerCrop().into(holder.thumbnail);
            } else {
                holder.thumbnail.setVisibility(View.GONE);
            }

            if (newsItem.Summary != null) {
                holder.summaryText.setVisibility(View.VISIBLE);
                // The summary is parsed as HTML, and LinkMovementMethod makes the links in it
                // respond to taps.
                holder.summaryText.setText(Html.fromHtml(newsItem.Summary));
                holder.summaryText.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else {
                holder.summaryText.setVisibility(View.GONE);
            }
        }
        else {
            //Twitter
            holder.twitterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the card itself opens the item URL in an external app through
                    // ACTION_VIEW, but only when StringUtil accepts it as a URL; taps that land on
                    // a child with its own listener, set below, go to that child instead.
                    if (StringUtil.isUrl(newsItem.Url)) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newsItem.Url));
                        mContext.startActivity(browserIntent);
                    }
                }
            });

            long timeSinceEpoch = newsItem.Date.getTime();

            Time eventTime = new Time();
            eventTime.set(timeSinceEpoch);
            String date = eventTime.format("%x %X");
            holder.timeDate.setText(date);
            holder.authorName.setText(newsItem.Author);
            holder.authorNickName.setText(newsItem.AuthorNickname);
            holder.tweetContent.setText(Html.fromHtml(newsItem.Summary));
            // Integer.toString makes the count display as digits; handing the int straight to
            // setText would make Android read it as a string resource id.
            holder.likesCount.setText(Integer.toString(newsItem.LikeCount));
            // Without a profile image URL the launcher icon is loaded, so a recycled holder does
            // not keep another author's picture.
            if (StringUtil.isNotNullOrEmpty(newsItem.AuthorProfileImageUrl)) {
                PicassoWrapper.with(mContext).load(newsItem.AuthorProfileImageUrl).fit().centerCrop().into(holder.authorProfileImage);
            } else {
                PicassoWrapper.with(mContext).load(R.drawable.ic_launcher).fit().centerCrop().into(holder.authorProfileImage);
            }


            if (newsItem.ImageUrl != null && !newsItem.ImageUrl.isEmpty()) {
                holder.image.setVisibility(View.VISIBLE);
                PicassoWrapper.with(mContext).load(newsItem.ImageUrl).fit().centerCrop().into(holder.image);
            }
            else {
                holder.image.setVisibility(View.GONE);
            }
        }

        // Every direct child of the card opens the item in an in-app BrowserFragment, titled with
        // the item Title, replacing the fragment in the main container. A null Url adds no
        // listeners.
        if(newsItem.Url != null){
            for (int iCount = 0; iCount < holder.parentView.getChildCount(); iCount++) {
                View view = holder.parentView.getChildAt(iCount);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mParentActivity.replaceFragment(R.id.main_activity_container, BrowserFragment.newInstance(newsItem.Title, newsItem.Url, false));
                    }
                });
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id follows a place in the list rather than a particular item.
        return position;
    }

    @Override
    public int getItemCount() {
        return (null != mNewsItems ? mNewsItems.size() : 0);
    }

    /**
     * Holds only the views of one layout; fields for the other layouts stay null, so the source
     * passed in must match the one used when binding.
     */
    public class EventUpdateViewHolder extends RecyclerView.ViewHolder {
        protected final CardView parentView;
        protected ImageView thumbnail;
        protected TextView headerText;
        protected TextView summaryText;
        protected TextView dateText;
        protected ImageView image;
        protected View twitterView;
        protected ImageView authorProfileImage;
        protected TextView authorName;
        protected TextView authorNickName;
        protected TextView tweetContent;
        protected TextView timeDate;
        protected TextView likesCount;

        public EventUpdateViewHolder(View view, int mNewsSource) {
            super(view);
            // Every card layout must have a CardView as its root, or this cast throws.
            this.parentView = (CardView) view;
            if (mNewsSource == EventUpdatesFragment.FACEBOOK || mNewsSource == EventUpdatesFragment.NEWS || mNewsSource == EventUpdatesFragment.NOTIFICATIONS) {
                this.thumbnail = (ImageView) view.findViewById(R.id.card_event_image);
                this.headerText = (TextView) view.findViewById(R.id.card_event_news_header_title);
                this.summaryText = (TextView) view.findViewById(R.id.card_event_news_header_summary);
                this.dateText = (TextView) view.findViewById(R.id.card_event_news_header_date);
            }
            else {
                this.twitterView = view;
                this.image = (ImageView) view.findViewById(R.id.card_event_image);
                this.authorProfileImage = (ImageView) view.findViewById(R.id.card_event_twitter_author_profile_image);
                this.authorName = (TextView) view.findViewById(R.id.card_event_twitter_author);
                this.authorNickName = (TextView) view.findViewById(R.id.card_event_twitter_author_nickname);
                this.tweetContent = (TextView) view.findViewById(R.id.card_event_twitter_content);
                this.timeDate = (TextView) view.findViewById(R.id.card_event_twitter_time_date);
                this.likesCount = (TextView) view.findViewById(R.id.card_event_twitter_retweets_favorites);
            }

            // Notification cards also look up image_view, reusing the image field that TWITTER
            // cards fill.
            if( mNewsSource == EventUpdatesFragment.NOTIFICATIONS ){
                this.image = (ImageView) view.findViewById(R.id.image_view);
            }
        }
    }
}
