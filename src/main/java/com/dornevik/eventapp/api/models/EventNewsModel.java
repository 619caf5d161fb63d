/*
 * A feed answer: a list of items, each with its title, summary, link, image, date, author details
 * and like count.
 */
package com.dornevik.eventapp.api.models;

import java.util.Date;
import java.util.List;

/**
 * News, Facebook, Twitter and notification feeds share this model.
 */
public class EventNewsModel {
    public List<EventNewsItem> Items;

    public class EventNewsItem {
        public String Title;
        public String Summary;
        public String Url;
        public String ImageUrl;
        public Date Date;
        public String Author;
        public String AuthorNickname;
        public String AuthorProfileImageUrl;
        public int LikeCount;
    }
}
