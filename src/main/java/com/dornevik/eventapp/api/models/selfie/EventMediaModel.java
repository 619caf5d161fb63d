package com.dornevik.eventapp.api.models.selfie;

import java.io.Serializable;

public class EventMediaModel {
    public EventMediaSummary[] Items;

    /**
     * Field names are the JSON keys, so CreatDateUtc must keep this exact spelling.
     */
    public class EventMediaSummary implements Serializable {
        public String LinkUrl;
        public String PreviewUrl;
        public String Description;
        public String Title;
        public String ExternalId;
        public String CreatDateUtc;
    }
}
