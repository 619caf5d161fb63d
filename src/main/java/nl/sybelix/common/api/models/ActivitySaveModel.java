package nl.sybelix.common.api.models;

/**
 * A recorded activity as posted to TijdOpslaan, and as kept in a local backup until it is saved.
 * metingen and tussentijden hold the encoded measurements and splits; starttijd is local time
 * without a zone, with the zone offset in startTijdOffsetMinuten. The campaign fields are only
 * set for a fundrunner registration.
 */
public class ActivitySaveModel {
    public String userGuid;
    public int afstandInMeters;
    public long tijdInSecondes;
    public String parcoursId;
    public String trainingId;
    public String tijdId;
    public boolean postToTwitter;
    public boolean postToFacebook;
    public String emi;
    public String uitrustingId;
    public int activiteit;
    public String starttijd;
    public int startTijdOffsetMinuten;
    public String metingen;
    public String tussentijden;
    public String opmerkingen;
    public Integer feeling;
    public String facebookMessage;
    public Integer goedDoelId;
    public Integer sponsorCampaignId;
    public String campagneNaam;
    public String campagneOmschrijving;
    public String campagneWebsite;
    public String campagneLogoUrl;
}
