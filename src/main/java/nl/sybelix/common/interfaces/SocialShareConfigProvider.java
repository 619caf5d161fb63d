package nl.sybelix.common.interfaces;

import android.content.Context;

/**
 * What the share dialog needs to build its texts and links.
 */
public interface SocialShareConfigProvider {

    String getUserName();

    String getAppName();

    Integer getEventId();

    Context getContext();
}
