/*
 * Card view for a single tweet-style news item. It inflates its layout into itself, and when
 * mNewsItem is non-null it fills in author, nickname, the HTML summary, the like count and a
 * locale-formatted date. Through PicassoWrapper it also loads the author's profile picture and an
 * optional item image.
 */
package com.dornevik.eventapp.homescreen.cards;

import android.content.Context;
import android.text.Html;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornevik.eventapp.api.models.EventNewsModel;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.picasso.PicassoWrapper;

public class EventTwitterCard extends FrameLayout {
    /**
     * Read by setup, so it has to be assigned before setup runs; each constructor assigns it
     * first.
     */
    private final EventNewsModel.EventNewsItem mNewsItem;
    private final Context mContext;

    public EventTwitterCard(Context context) {
        super(context);
        mContext = context;
        mNewsItem = null;
        setup();
    }

    public EventTwitterCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mNewsItem = null;
        setup();
    }

    public EventTwitterCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mNewsItem = null;
        setup();
    }

    private void setup() {


        // Inflating with this card as root attaches the layout and returns the card, so the
        // lookups below search the card's own children.
        View view = inflate(getContext(), R.layout.card_event_twitter, this);

        // Fields are filled only when there is an item; otherwise the card stays as the bare
        // layout.
        if(view != null && mNewsItem != null) {
            ImageView image = (ImageView)view.findViewById(R.id.card_event_image);
            ImageView authorProfileImage = (ImageView)view.findViewById(R.id.card_event_twitter_author_profile_image);
            TextView authorName = (TextView)view.findViewById(R.id.card_event_twitter_author);
            TextView authorNickName = (TextView)view.findViewById(R.id.card_event_twitter_author_nickname);
            TextView tweetContent = (TextView) view.findViewById(R.id.card_event_twitter_content);
            TextView timeDate = (TextView)view.findViewById(R.id.card_event_twitter_time_date);
            TextView likesCount = (TextView)view.findViewById(R.id.card_event_twitter_retweets_favorites);

            // The epoch milliseconds go through android.text.format.Time, where %x %X gives the
            // locale's date followed by its time.
            long timeSinceEpoch = mNewsItem.Date.getTime();
            Time eventTime = new Time();
            eventTime.set(timeSinceEpoch);
            String date = eventTime.format("%x %X");
            timeDate.setText(date);

            authorName.setText(mNewsItem.Author);
            authorNickName.setText(mNewsItem.AuthorNickname);
            tweetContent.setText(Html.fromHtml(mNewsItem.Summary));
            likesCount.setText(String.format("%s", mNewsItem.LikeCount));

            // The profile picture loads only for a non-empty URL; otherwise the image view keeps
            // its layout default.
            if(mNewsItem.AuthorProfileImageUrl != null && !mNewsItem.AuthorProfileImageUrl.isEmpty()) {
                PicassoWrapper.with(mContext)
                        .load(mNewsItem.AuthorProfileImageUrl)
                        .fit()
                        .centerCrop()
                        .into(authorProfileImage);
            }

            // The item image is set to GONE when there is no URL, so it takes no space in the
            // card.
            if(mNewsItem.ImageUrl != null && !mNewsItem.ImageUrl.isEmpty()) {
                image.setVisibility(View.VISIBLE);
                PicassoWrapper.with(mContext)
                        .load(mNewsItem.ImageUrl)
                        .fit()
                        .centerCrop()
                        .into(image);
            } else {
                image.setVisibility(View.GONE);
            }
        }
    }
}
