/*
 * Shows a button that removes the link between this device and the participant's bib for the
 * current event. A click looks up the stored claim and sends an asynchronous unconnect request.
 * Only on a successful response does it clear the local tracking data and tell the listener.
 */
package com.dornevik.eventapp.livetracking.cards;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.EventRetrofitApiClient;
import com.dornevik.eventapp.bibclaim.BibClaimManager;
import com.dornevik.eventapp.livetracking.models.BibClaim;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.api.models.GenericModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UnconnectBibCard extends FrameLayout {

    private final Context mContext;
    /**
     * Holds the request last started; each click replaces it.
     */
    private Call<GenericModel> unconnectBibCall;

    public interface UnconnectBibCardListener {
        void bibUnconnected();
    }

    public UnconnectBibCard(final Context context, final UnconnectBibCardListener listener) {
        super(context);
        mContext = context;
        inflate(mContext, R.layout.timing_card_unconnectbib, this);

        Button unconnectBibButton = (Button) findViewById(R.id.participant_activity_unconnectbib_button);

        unconnectBibButton.setOnClickListener(v -> {
            EventApp eventApp = EventApp.getApp();
            BibClaim bibClaim = BibClaimManager.getBibClaim(mContext, eventApp.getEventId());
            // Without a stored claim for this event, the click does nothing.
            if(bibClaim != null) {
                unconnectBibCall = EventRetrofitApiClient.getTrackMeService().unconnectBib(bibClaim.eventId, bibClaim.externalId);
                unconnectBibCall.enqueue(new Callback<GenericModel>() {
                    @Override
                    public void onResponse(Call<GenericModel> call, Response<GenericModel> response) {
                        // Local state is cleared before the listener is notified, so the listener
                        // sees the device already unlinked. An unsuccessful status leaves both
                        // untouched.
                        if (response.isSuccessful()) {
                            BibClaimManager.clearTrackMe(mContext);
                            listener.bibUnconnected();
                        }
                    }

                    // Network failures are ignored: the claim stays and the listener is not
                    // called.
                    @Override
                    public void onFailure(Call<GenericModel> call, Throwable t) {
                    }
                });
            }
        });
    }
}
