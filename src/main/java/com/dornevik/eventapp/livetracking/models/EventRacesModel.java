/*
 * Holds an event's races in a shape meant for Gson deserialization, with nested per-race and
 * point-of-interest records. Callers find a race with getRaceById and a leg with
 * EventRaceSummary.getLegById. For a secret course, shouldKeepSecret compares the earliest known
 * availability time with the device clock. While more than an hour remains, tryGetPathEncoded
 * returns null and getTimelines returns an empty list. Point-of-interest kinds are sparse int
 * codes, constrained at compile time by the PointOfInterestType annotation, and each point maps
 * its code to a marker drawable.
 */
package com.dornevik.eventapp.livetracking.models;

import android.app.AlarmManager;
import android.support.annotation.IntDef;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.annotations.SerializedName;
import com.dornevik.eventapp.config.ConfigManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import nl.sybelix.common.R;

public class EventRacesModel {
    /**
     * Must be set before getRaceById is called, since that method iterates it with no null check.
     */
    public List<EventRaceSummary> Races;

    /**
     * Non-static inner class, so each instance needs an enclosing EventRacesModel; its one field
     * is a list of points of interest.
     */
    public class TrackPoiModel {
        public ArrayList<PointOfInterestSummary> PointsOfInterest;
    }

    /**
     * Linear scan that returns the first race whose Id equals id, or null when none matches; with
     * duplicate ids the earlier entry wins.
     */
    public EventRaceSummary getRaceById(int id) {
        for (EventRaceSummary race : Races) {
            if (race.Id == id) {
                return race;
            }
        }
        return null;
    }

    /**
     * One race: schedule, sport, encoded route, distance, legs and map points. Timelines,
     * PointsOfInterest and IsSecretCourse are private and no method here sets them, so they are
     * read only through the accessors below.
     */
    public class EventRaceSummary {
        public int Id;
        public String Name;
        public Date StartTimeLocal;
        public Date StartTimeUtc;
        @SerializedName("SportType")
        public SportType sportType;
        public String PathEncoded;
        public int DistanceInM;
        @SerializedName("Legs")
        public List<LegSummary> legs;
        private ArrayList<PointOfInterestSummary> Timelines;
        private ArrayList<PointOfInterestSummary> PointsOfInterest;
        private boolean IsSecretCourse;

        /**
         * True only for a secret course whose availability time lies more than one hour
         * (AlarmManager.INTERVAL_HOUR, 3,600,000 ms) ahead of now. That time is the race's
         * StartTimeUtc, else the configuration's LiveTrackingAvailableFromUtc, else its
         * EventDateUtc; if all three are null the course is shown. Example: 90 minutes ahead gives
         * 5,400,000 > 3,600,000, so true; 30 minutes ahead, or any past time, gives false.
         */
        public boolean shouldKeepSecret() {
            if (IsSecretCourse) {
                Date availableFrom;
                if(StartTimeUtc != null) {
                    availableFrom = StartTimeUtc;
                }
                else if(ConfigManager.getInstance().getEventConfigurationModel().Configuration.LiveTrackingAvailableFromUtc != null) {
                    availableFrom = ConfigManager.getInstance().getEventConfigurationModel().Configuration.LiveTrackingAvailableFromUtc;
                }
                else {
                    availableFrom = ConfigManager.getInstance().getEventConfigurationModel().Configuration.EventDateUtc;
                }
                if(availableFrom != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // Milliseconds from now until availableFrom; the value is negative once that
                    // time has passed.
                    long timeUntilStart = availableFrom.getTime() - calendar.getTimeInMillis();
                    if (timeUntilStart > AlarmManager.INTERVAL_HOUR) {
                        return true;
                    }
                }
            }
            return false;
        }

        public boolean hasLegs() {
            return legs != null && legs.size() != 0;
        }

        /**
         * Returns the first leg with a matching Id, or null when legs is null, empty or has no
         * match.
         */
        public LegSummary getLegById(int legId) {
            if (hasLegs()) {
                for (LegSummary liveLegSummary : legs) {
                    if (liveLegSummary.Id == legId) {
                        return liveLegSummary;
                    }
                }
            }
            return null;
        }

        /**
         * Returns null instead of the route while the course must stay secret, so callers must
         * handle a missing path.
         */
        public String tryGetPathEncoded() {
            return shouldKeepSecret() ? null : PathEncoded;
        }

        /**
         * Returned as stored, with no secrecy check, unlike getTimelines and tryGetPathEncoded.
         */
        public ArrayList<PointOfInterestSummary> getPointsOfInterest() {
            return PointsOfInterest;
        }

        public ArrayList<PointOfInterestSummary> getTimelines() {
            // While the course is secret, a fresh empty list is returned instead of null, so
            // callers can iterate it. Otherwise the stored list itself is returned, so changes to
            // it affect this race.
            return shouldKeepSecret() ? new ArrayList<PointOfInterestSummary>() : Timelines;
        }

        /**
         * Builds the smallest bounds around every timeline point, reading Timelines directly
         * without the secrecy check. Timelines must be non-null and non-empty: a null list throws
         * NullPointerException, and LatLngBounds.Builder.build throws IllegalStateException when
         * no point was included.
         */
        public LatLngBounds getLatLngBounds() {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (PointOfInterestSummary timeline : Timelines) {
                builder.include(new LatLng(timeline.Latitude, timeline.Longitude));
            }
            return builder.build();
        }
    }

    /**
     * A map point. Besides its descriptive data, Marker, mStartZoneMarker and mStartZone hold map
     * objects that no method here sets.
     */
    public class PointOfInterestSummary {
        public String ColorHex;
        public int Importance;
        public String ImageUrl;
        public double Latitude;
        public double Longitude;
        public String Description;
        public String Name;
        /**
         * Meant to hold a PointOfInterestType code; the annotation is not enforced at runtime, so
         * other values reach the default branch of getIconId.
         */
        public @PointOfInterestType
        int Type;
        public int Id;
        public boolean IncludeInTour;
        public int DistanceFromStartInM;
        public String PolylineEncoded;

        public Marker Marker;
        public Marker mStartZoneMarker;
        public Polyline mStartZone;

        public int getIconId() {
            return getIconId(Type);
        }

        /**
         * Maps a type code to a marker drawable, and several codes share one. SPONSOR uses START's
         * icon. AUDIO_MESSAGE and PHYSIOTHERAPY_AND_COOLDOWN through ROUTE_TO_START_AREA all use
         * another. LINE, ARROW and unknown codes fall to the default, which is the same as INFO's.
         */
        public int getIconId(@PointOfInterestType int poiType) {
            switch (poiType) {
                case AUDIO_MESSAGE: return R.drawable.poi_marker_38;
                case TIMELINE: return R.drawable.poi_marker_101;
                case START: return R.drawable.poi_marker_1;
                case FINISH: return R.drawable.poi_marker_2;
                case SIGHTSEEING: return R.drawable.poi_marker_3;
                case DRINKS: return R.drawable.poi_marker_10;
                case DRINKSANDFOOD: return R.drawable.poi_marker_11;
                case FOOD: return R.drawable.poi_marker_12;
                case FIRSTAID: return R.drawable.poi_marker_13;
                case MUSIC: return R.drawable.poi_marker_14;
                case TOILETS: return R.drawable.poi_marker_15;
                case DISABLED_TOILETS: return R.drawable.poi_marker_16;
                case OBSTACLE: return R.drawable.poi_marker_17;
                case PARKING: return R.drawable.poi_marker_20;
                case DISABLED_ACCESS: return R.drawable.poi_marker_21;
                case CHEERING: return R.drawable.poi_marker_22;
                case BAR: return R.drawable.poi_marker_23;
                case RESTAURANT: return R.drawable.poi_marker_24;
                case PEDESTRIAN_CROSSING: return R.drawable.poi_marker_25;
                case ROADBLOCK: return R.drawable.poi_marker_26;
                case INFO: return R.drawable.poi_marker_27;
                case SPONSOR: return R.drawable.poi_marker_1;
                case MEETING_POINT: return R.drawable.poi_marker_29;
                case REGISTRATION_POINT: return R.drawable.poi_marker_30;
                case EXPO: return R.drawable.poi_marker_31;
                case LOCKERS: return R.drawable.poi_marker_32;
                case TSHIRT_COLLECTION_STAND: return R.drawable.poi_marker_33;
                case MEDAL_COLLECTION_STAND: return R.drawable.poi_marker_34;
                case CHANGING_FACILITIES: return R.drawable.poi_marker_35;
                case GOODYBAG_STAND: return R.drawable.poi_marker_36;
                case BAGGAGEDROP_AREA: return R.drawable.poi_marker_37;
                case PHYSIOTHERAPY_AND_COOLDOWN: return R.drawable.poi_marker_38;
                case RELAY_SWITCH_POINT: return R.drawable.poi_marker_38;
                case START_AREA: return R.drawable.poi_marker_38;
                case MASSAGE_AREA: return R.drawable.poi_marker_38;
                case ROUTE_TO_START_AREA: return R.drawable.poi_marker_38;
                case METRO: return R.drawable.poi_marker_43;
                case TRAIN: return R.drawable.poi_marker_44;
                case BUS: return R.drawable.poi_marker_45;
                default:
                    return R.drawable.poi_marker_27;
            }
        }
    }

    /**
     * Importance levels, ascending from very low at 0 to critical at 4.
     */
    public static final int IMPORTANCE_VERY_LOW = 0;
    public static final int IMPORTANCE_LOW = 1;
    public static final int IMPORTANCE_DEFAULT = 2;
    public static final int IMPORTANCE_IMPORTANT = 3;
    public static final int IMPORTANCE_CRITICAL = 4;

    /**
     * Lists the allowed type codes for lint checks; with SOURCE retention the annotation is
     * discarded at compile time and checks nothing at runtime. A new code needs an entry here, and
     * a case in getIconId unless the default icon suits it.
     */
    @IntDef({START, FINISH, SIGHTSEEING, DRINKS, DRINKSANDFOOD, FOOD, FIRSTAID, MUSIC, TOILETS, DISABLED_TOILETS, OBSTACLE, PARKING, DISABLED_ACCESS, CHEERING, BAR, RESTAURANT, PEDESTRIAN_CROSSING, ROADBLOCK, INFO, SPONSOR, MEETING_POINT, REGISTRATION_POINT, EXPO, LOCKERS, TSHIRT_COLLECTION_STAND, MEDAL_COLLECTION_STAND, CHANGING_FACILITIES, GOODYBAG_STAND, BAGGAGEDROP_AREA, PHYSIOTHERAPY_AND_COOLDOWN, RELAY_SWITCH_POINT, START_AREA, MASSAGE_AREA, ROUTE_TO_START_AREA, METRO, TRAIN, BUS, AUDIO_MESSAGE, TIMELINE, LINE, ARROW })
    @Retention(RetentionPolicy.SOURCE)
    public @interface PointOfInterestType {}

    /**
     * Codes are sparse, with gaps such as 4 to 9 and 18 to 19, and AUDIO_MESSAGE, TIMELINE, LINE
     * and ARROW lie at 100 and above, so they are matched by value and never used as indexes.
     */
    public static final int START = 1;
    public static final int FINISH = 2;
    public static final int SIGHTSEEING = 3;
    public static final int DRINKS = 10;
    public static final int DRINKSANDFOOD = 11;
    public static final int FOOD = 12;
    public static final int FIRSTAID = 13;
    public static final int MUSIC = 14;
    public static final int TOILETS = 15;
    public static final int DISABLED_TOILETS = 16;
    public static final int OBSTACLE = 17;
    public static final int PARKING = 20;
    public static final int DISABLED_ACCESS = 21;
    public static final int CHEERING = 22;
    public static final int BAR = 23;
    public static final int RESTAURANT = 24;
    public static final int PEDESTRIAN_CROSSING = 25;
    public static final int ROADBLOCK = 26;
    public static final int INFO = 27;
    public static final int SPONSOR = 28;
    public static final int MEETING_POINT = 29;
    public static final int REGISTRATION_POINT = 30;
    public static final int EXPO = 31;
    public static final int LOCKERS = 32;
    public static final int TSHIRT_COLLECTION_STAND = 33;
    public static final int MEDAL_COLLECTION_STAND = 34;
    public static final int CHANGING_FACILITIES = 35;
    public static final int GOODYBAG_STAND = 36;
    public static final int BAGGAGEDROP_AREA = 37;
    public static final int PHYSIOTHERAPY_AND_COOLDOWN = 38;
    public static final int RELAY_SWITCH_POINT = 39;
    public static final int START_AREA = 40;
    public static final int MASSAGE_AREA = 41;
    public static final int ROUTE_TO_START_AREA = 42;
    public static final int METRO = 43;
    public static final int TRAIN = 44;
    public static final int BUS = 45;
    public static final int TIMELINE = 101;
    public static final int LINE = 201;
    public static final int ARROW = 202;
    public static final int AUDIO_MESSAGE = 100;

}
