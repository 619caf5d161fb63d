/*
 * Callback through which a home-screen tile fills itself from its tile summary and host fragment.
 */
package com.dornevik.eventapp.homescreen.cards;

import android.support.v4.app.Fragment;

import com.dornevik.eventapp.api.models.EventConfigurationModel;

public interface LoadTile {
    void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary model);
}
