/*
 * Intent extra and argument keys shared by the bib-claim wizard and MainActivity: page,
 * training-plans entry, bib availability and wizard results.
 */
package com.dornevik.eventapp.bibclaim;

public class BibClaimConstants {
    public static final String EXTRA_PAGE = "page";
    public static final String EXTRA_FROM_TRAININGPLANS = "trainingplans";

    public static final String ARG_ARE_BIBS_AVAILABLE = "areBibAvailable";

    public static final String WIZARD_COMPLETED = "wizardcompleted";
    public static final String WIZARD_EXTERNALID = "externalId" ;
}
