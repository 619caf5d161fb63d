package nl.sybelix.common.facebook;

/**
 * A Facebook friend as the Graph API lists it: display name and user id.
 */
public class FacebookFriend {
    public final String name;
    public final String id;

    public FacebookFriend(String name, String id) {
        this.name = name;
        this.id = id;
    }
}
