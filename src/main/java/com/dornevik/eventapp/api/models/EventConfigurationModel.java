/*
 * Holds an event's app configuration together with its home-screen tiles and any nested
 * sub-events, which reuse this same type. Tiles find their navigation target through a static
 * lookup table keyed by the numeric value of their tile type. The int constants name the numeric
 * codes for temperature, speed, image mode and edition. AppConfigModel and EventTileSummary are
 * inner, non-static classes, so creating one needs an enclosing EventConfigurationModel instance.
 */
package com.dornevik.eventapp.api.models;

import android.util.SparseArray;

import com.dornevik.eventapp.homescreen.EventTileType;

import java.util.Date;
import java.util.List;

import nl.jalnedex.core.ui.Navigation;

public class EventConfigurationModel {

    public static final int TEMP_UNIT_CELSIUS = 0;
    public static final int TEMP_UNIT_FAHRENHEIT = 1;

    /**
     * Speed codes start at 1, unlike the other pairs, so a value of 0 matches neither constant.
     */
    public static final int SPEED_UNIT_METRIC = 1;
    public static final int SPEED_UNIT_IMPERIAL = 2;

    public static final int IMAGE_MODE_FILL_AND_CROP = 0;
    public static final int IMAGE_MODE_CENTER_FIT = 1;

    public static final int APP_EDITION_SILVER = 0;
    public static final int APP_EDITION_GOLD = 1;

    public AppConfigModel Configuration;
    public List<EventTileSummary> Tiles;
    /**
     * Each sub-event is a full configuration with its own Configuration, Tiles and SubEvents, so
     * the structure can nest to any depth.
     */
    public List<EventConfigurationModel> SubEvents;

    /**
     * Maps an EventTileType value to the menu item its tile opens. SparseArray keys on the int
     * value rather than the enum itself, so every lookup goes through getValue().
     */
    private static final SparseArray<Navigation.MenuItems> MAP_MENU_ITEMS = new SparseArray<>();
    static {
        MAP_MENU_ITEMS.put(EventTileType.EventInfo.getValue(), Navigation.MenuItems.EventAbout);
        MAP_MENU_ITEMS.put(EventTileType.CourseMap.getValue(), Navigation.MenuItems.EventCourseMap);
        MAP_MENU_ITEMS.put(EventTileType.News.getValue(), Navigation.MenuItems.EventLatestUpdates);
        // A null value marks a tile type with no menu item. menuItem() returns null for it, just
        // as it does for a type value that was never put in the table.
        MAP_MENU_ITEMS.put(EventTileType.Sponsor.getValue(), null);
        MAP_MENU_ITEMS.put(EventTileType.Photos.getValue(), Navigation.MenuItems.EventPhotos);
        MAP_MENU_ITEMS.put(EventTileType.Videos.getValue(), Navigation.MenuItems.EventVideos);
        MAP_MENU_ITEMS.put(EventTileType.Facebook.getValue(), Navigation.MenuItems.Facebook);
        MAP_MENU_ITEMS.put(EventTileType.Twitter.getValue(), Navigation.MenuItems.Twitter);
        MAP_MENU_ITEMS.put(EventTileType.LiveTracking.getValue(), Navigation.MenuItems.LiveTracking);
        MAP_MENU_ITEMS.put(EventTileType.TrackActivity.getValue(), Navigation.MenuItems.Workout);
        MAP_MENU_ITEMS.put(EventTileType.Weather.getValue(), null); //TODO handle url
        MAP_MENU_ITEMS.put(EventTileType.WebContent.getValue(), Navigation.MenuItems.Browser);
        MAP_MENU_ITEMS.put(EventTileType.TrainingPlans.getValue(), null); //TODO handle url
        MAP_MENU_ITEMS.put(EventTileType.CountDown.getValue(), null);
        MAP_MENU_ITEMS.put(EventTileType.Selfie.getValue(), Navigation.MenuItems.TakeSelfie);
        MAP_MENU_ITEMS.put(EventTileType.RatingSharing.getValue(), null); //TODO handle url
        MAP_MENU_ITEMS.put(EventTileType.ExploreMoreEvents.getValue(), Navigation.MenuItems.ExploreMoreEvents);
    }

    /**
     * Size levels 1 to 4, from Mini to ExtraLarge. getValue returns this number rather than the
     * ordinal, which would start at 0.
     */
    public static enum EventTileSize {
        Mini(1),
        Normal(2),
        Large(3),
        ExtraLarge(4);

        private final int value;
        EventTileSize(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * One tile's content, link and image, and its placement on the home grid as a start row and
     * column plus row and column spans.
     */
    public class EventTileSummary {
        public int Id;
        public String Title;
        public String Description;
        public int RowStart;
        public int ColumnStart;
        public int RowSpan;
        public int ColumnSpan;
        public String Url;
        public String ImageUrl;
        public int Size;
        public EventTileType Type;
        public int ImageSizeMode;

        /**
         * Returns the MenuItem that needs to be displayed for this tile. Not every tile has a menu item.
         * Currently some missing handlers. Those need to be implemented first so the view always has something to display.
         */
        public Navigation.MenuItems menuItem() {
            // Returns null both for types mapped to null and for values missing from the table.
            // Type must be non-null, or this throws a NullPointerException.
            return MAP_MENU_ITEMS.get(Type.getValue());
        }
    }

    /**
     * Event-wide settings: identity, links, branding colors as hex strings, feature switches,
     * social and notification keys, location, unit codes and UTC time windows.
     */
    public class AppConfigModel {
        public int Id;
        public int ActiviteitId;
        public String RegistrationUrl;
        public String ResultsUrl;
        public String Name;
        public Date EventDateUtc;
        public String City;
        public String MenuPhotoUrl;
        public String TopPhotoUrl;
        public String SocialHashtag;
        public String MainColorHex;
        public String AccentColorHex;
        public String SponsorUrl;
        public String SponsorName;
        public String SponsorLogoUrl;
        public String CourseMapsPreviewUrl;

        public boolean FeatureProfileEnabled;
        public boolean FeatureEventResultsEnabled;
        public boolean FeaturePhotosEnabled;
        public boolean FeatureVideosEnabled;
        public boolean FeaturePersonalVideosEnabled;
        public boolean FeaturePersonalPhotosEnabled;
        public boolean FeatureFacebookEnabled;
        public boolean FeatureTwitterEnabled;
        public boolean FeatureNewsEnabled;
        public boolean FeatureLiveVideoEnabled;
        /**
         * Unlike the other feature flags, this one is private and is read only through
         * isFeatureLiveTrackingEnabled.
         */
        private boolean FeatureLiveTracking;
        public boolean FeatureSelfieEnabled;
        public boolean FeatureActivityTrackingEnabled;
        public boolean FeatureTrainingPlansEnabled;
        public boolean FeatureLeaderboardEnabled;
        public boolean FeatureSocialSharingEnabled;

        public String EventResultsId;

        /**
         * Protected, so code outside this class and package reads it through getEventInfoUrl.
         */
        protected String EventInfoUrl;

        public String ShareTemplateFacebookWelcome;
        public String ShareTemplateTwitterWelcome;
        public boolean TwitterIntegrationEnabled;
        public String NotificationHubName;
        public String NotificationHubKey;

        /**
         * Boxed Long, so an absent id stays null instead of becoming 0.
         */
        public Long FacebookAppId;
        public Long AppleAppId;

        public String AndroidMessagingSenderID;

        public int AppStartScreen;
        public int AppEdition;

        public double Latitude;
        public double Longitude;

        public int DefaultLCID;

        public int TemperatureUnit;

        public int UnitSystem;

        public Date LastModifiedUtc;

        public boolean IsMultiEventApp;

        public Date RegistrationOpenTimeUtc;
        public Date RegistrationCloseTimeUtc;

        /**
         * Boxed Integers, so null can be told apart from an explicit 0.
         */
        public Integer SeriesFeaturedEventId;
        public Integer SeriesNumberPromotedEvents;

        public boolean RequireBibClaimForTrainingPlans;

        public Date LiveTrackingAvailableFromUtc;
        public Date LiveTrackingAvailableTillUtc;
        public String LiveTrackingSponsorLogoUrl;
        public String LiveTrackingSponsorNavigateUrl;

        public boolean AllowUserLocalization;

        public boolean isFeatureLiveTrackingEnabled() {
            return FeatureLiveTracking;
        }
        
        public String getEventInfoUrl() {
            return EventInfoUrl;
        }
    }
}
