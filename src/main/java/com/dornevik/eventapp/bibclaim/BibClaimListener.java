/*
 * Calls wizard pages make on their host activity: sharing flag, claimed external id and closing
 * the wizard.
 */
package com.dornevik.eventapp.bibclaim;

import com.dornevik.eventapp.api.models.Registration;

public interface BibClaimListener {
    boolean getSocialSharesEnabled();
    void setExternalId(Registration registration);
    String getExternalId();
    void finishWizard();
}
