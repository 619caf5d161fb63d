/*
 * The cache file name is the MD5 of a configuration URL built from the config_event_id resource,
 * so it changes only when that id changes.
 */
package com.dornevik.eventapp.config;

import com.dornevik.eventapp.EventApp;
import com.sybelix.trainingplans.R;

import nl.sybelix.common.api.CacheManager;

public class ConfigHelper {

    public static String getCacheFileName() {
        String fullUrl = "https://api.racetimes.example/event/configuration/" + String.valueOf(EventApp.getApp().getContext().getResources().getInteger(R.integer.config_event_id));
        return CacheManager.generateMD5(fullUrl);
    }

}
