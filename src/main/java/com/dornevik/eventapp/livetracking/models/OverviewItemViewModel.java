/*
 * One overview row, built from a registration, a live position or a result, that remembers
 * whichever of externalId, chipCode and bibTag it knows. getRegistration resolves a missing
 * registration lazily through the app's live tracking manager and caches it. The lookup tries the
 * external id first, then the chip code, then the bib tag. It then copies the registration's
 * non-empty identifiers back, so later calls and other readers see the fullest key set.
 */
package com.dornevik.eventapp.livetracking.models;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.api.models.results.ParticipantResult;

import nl.sybelix.common.util.StringUtil;

public class OverviewItemViewModel {

    private Registration registration;
    private String externalId;
    private String chipCode;
    private String bibTag;

    public ParticipantResult result;
    public LiveRacePosition livePosition;
    public int position;

    public OverviewItemViewModel(Registration registration) {
        setRegistration(registration);
    }

    /**
     * Only the chip code is kept; an empty code leaves chipCode null, and getRegistration then has
     * no key to look up.
     */
    public OverviewItemViewModel(LiveRacePosition livePosition) {
        if (!TextUtils.isEmpty(livePosition.chipCode)) {
            this.chipCode = livePosition.chipCode;
        }
        this.livePosition = livePosition;
    }

    /**
     * The result's Registration is stored directly, so getRegistration returns it without a
     * lookup. result.Registration must be non-null.
     */
    public OverviewItemViewModel(ParticipantResult result) {
        if (StringUtil.isNotNullOrEmpty(result.Registration.Bibtag)) {
            this.bibTag = result.Registration.Bibtag;
        }
        this.registration = result.Registration;
        this.result = result;
    }


    /**
     * Empty identifiers are skipped, so earlier non-empty values survive; registration itself must
     * be non-null.
     */
    public void setRegistration(Registration registration) {
        if (!TextUtils.isEmpty(registration.ExternalId)) {
            this.externalId = registration.ExternalId;
        }
        if (!TextUtils.isEmpty(registration.Chipcode)) {
            this.chipCode = registration.Chipcode;
        }
        if (!TextUtils.isEmpty(registration.Bibtag)) {
            this.bibTag = registration.Bibtag;
        }
        this.registration = registration;
    }

    @Nullable
    public Registration getRegistration() {
        // A lookup runs only while no registration is cached, and it repeats on every call for as
        // long as the manager keeps returning null.
        if (registration == null) {
            // Only the first non-null key is tried; if it matches nothing, the remaining keys are
            // not consulted.
            if (externalId != null) {
                registration = EventApp.getApp().getLiveTrackingManager().getRegistrationByExternalId(externalId);
            } else if (chipCode != null) {
                registration = EventApp.getApp().getLiveTrackingManager().getRegistrationByChipcode(chipCode);
            } else if (bibTag != null) {
                registration = EventApp.getApp().getLiveTrackingManager().getRegistrationByBibTag(bibTag);
            }
            if (registration != null) {
                if (!TextUtils.isEmpty(registration.ExternalId)) {
                    this.externalId = registration.ExternalId;
                }
                if (!TextUtils.isEmpty(registration.Chipcode)) {
                    this.chipCode = registration.Chipcode;
                }
                if (!TextUtils.isEmpty(registration.Bibtag)) {
                    this.bibTag = registration.Bibtag;
                }
            }
        }
        return registration;
    }
}
