package nl.jalnedex.projectx.events;

/**
 * Holds the notification permission name scoped to this application ID.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission to receive remote notifications from Google Play Services
     * Should be defined as "my.app.package.permission.C2D_MESSAGE"
     */
    public static final String C2D_MESSAGE = "com.dornevik.eventapp.ironman703buenosaires.permission.C2D_MESSAGE";
  }
}
