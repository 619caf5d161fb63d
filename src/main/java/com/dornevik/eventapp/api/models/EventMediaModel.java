/*
 * Holds a list of media items, each with link, preview, title, description, external id and
 * creation date stored as strings.
 */
package com.dornevik.eventapp.api.models;

import java.io.Serializable;
import java.util.List;

public class EventMediaModel {
    public List<EventMediaItem> Items;

    public class EventMediaItem implements Serializable {
        public String LinkUrl;
        public String PreviewUrl;
        public String Description;
        public String Title;
        public String ExternalId;
        public String CreatDateUtc;
    }
}
