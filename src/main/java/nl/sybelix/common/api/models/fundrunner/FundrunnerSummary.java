package nl.sybelix.common.api.models.fundrunner;

/**
 * The charity run a registration belongs to: the sport, the sponsor campaign and the good cause.
 */
public class FundrunnerSummary {
    public ActiviteitSummary activiteitSummary;
    public CampagneSummary campagneSummary;
    public GoedDoelSummary goedDoelSummary;

    /**
     * True only when all three parts are present, since the share message needs each of them.
     */
    public boolean hasFundrunnerSummary() {
        return activiteitSummary != null && campagneSummary != null && goedDoelSummary != null;
    }

    public static class ActiviteitSummary {
        public int Id;
    }

    public static class CampagneSummary {
        public int Id;
        public String Naam;
        public double KilometerPrijs;
        public double MaxPrijs;
        public String TagOnNaam;
        public String TagOnOmschrijving;
        public String TagOnWebsite;
        public String LogoUrl;
    }

    public static class GoedDoelSummary {
        public int Id;
        public String NaamOpTwitter;
    }
}
