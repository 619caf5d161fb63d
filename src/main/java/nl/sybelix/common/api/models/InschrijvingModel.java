/*
 * Holds one registration as public fields: a title, date text, distance and target time, an
 * encoded route string, waypoint and exercise lists, and optional ids of a linked time, course or
 * training. Three helper methods report whether the lists or the route string hold anything.
 */
package nl.sybelix.common.api.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InschrijvingModel {
	public int Id;
	public String Titel;
	public String Datum;
	public String Omschrijving;
	public int AfstandInMeters;
	public int StreeftijdInSecondes;
	public String Streven;
	public boolean HasHiddenOefeningen;
	public boolean HasHiddenStreven;
    public Date Date;
    public String RoutePathEncoded;
    /**
     * Both lists start empty rather than null, so HasWaypoints and HasOefeningen can call size()
     * unless a field is later set to null.
     */
    public List<WaypointSamenvatting> Waypoints = new ArrayList<WaypointSamenvatting>();
    public List<OefeningSamenvatting> Oefeningen = new ArrayList<OefeningSamenvatting>();

    /**
     * Boxed so that each link can be null when it is absent.
     */
    public Integer TijdId;
    public Integer ParcoursId;
    public Integer TrainingId;

    public boolean HasWaypoints() {
        return Waypoints.size() > 0;
    }

    public boolean HasOefeningen() {
        return Oefeningen.size() > 0;
    }

    /**
     * A null string and an empty string both count as no route.
     */
    public boolean HasRoute() {
        return RoutePathEncoded != null && RoutePathEncoded.length() > 0;
    }

    public class WaypointSamenvatting {
        public int Id;
        public String Titel;
        public double Latitude;
        public double Longitude;
        public int RadiusInMeters;
        public int AfstandVanafStartInMeters;
        public String AudioFragmentKey;
    }
}
