package nl.sybelix.common.api.models;

/**
 * Account state from the server: plus status, body data, heart-rate zones and the photo URL.
 * The boxed fields stay null when the server leaves them out, and are stored as such.
 */
public class AccountStatusModel extends GenericModel {
    public boolean HasPlus;
    public Integer GewichtInKg;
    public Float LichaamsvetPercentage;
    public Boolean IsMan;
    public Integer Leeftijd;
    public Integer LengteInCm;
    public String DefaultTheme;
    public Integer Hartslagzone1Lower;
    public Integer Hartslagzone2Lower;
    public Integer Hartslagzone3Lower;
    public Integer Hartslagzone4Lower;
    public Integer Hartslagzone5Lower;
    public Integer MaxHartslag;
    public String PasfotoUrl;
}
