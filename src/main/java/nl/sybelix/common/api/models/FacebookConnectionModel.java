package nl.sybelix.common.api.models;

/**
 * Whether the account has a valid Facebook connection (IsOk), with the access token the server
 * holds for it.
 */
public class FacebookConnectionModel extends GenericModel {
    public String AccessToken;
}
