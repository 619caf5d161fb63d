/*
 * Groups the data shapes for a map: event, group and shop lists, marker summaries, one marker's
 * details with track points, and per-category counts. The MARKER_TYPE_ constants name the numbers
 * that the MarkerType fields carry. Events can be sorted by date through compareTo.
 */
package nl.sybelix.common.api.models;

import java.util.Date;
import java.util.List;

public class KaartModel {
	/**
	 * Seven marker kinds numbered 1 to 7; the int MarkerType fields in the nested classes carry
	 * such numbers.
	 */
	public static final int MARKER_TYPE_EVENEMENT = 1;
	public static final int MARKER_TYPE_ROUTE = 2;
	public static final int MARKER_TYPE_SPRINT = 3;
	public static final int MARKER_TYPE_FACILITEIT = 4;
	public static final int MARKER_TYPE_TIJD = 5;
	public static final int MARKER_TYPE_WINKEL = 6;
	public static final int MARKER_TYPE_GROEP = 7;
	public List<WedstrijdInfo> Wedstrijden;
	public List<GroepInfo> Groepen;
	public List<OrganisatieInfo> Winkels;
	
	/**
	 * These nested classes are not static, so constructing one in Java code needs an enclosing
	 * KaartModel instance, for example model.new GroepInfo().
	 */
	public class AfstandSamenvatting {
		public boolean IsJeugdloop;
		public Date StartTijd;
		public String AfstandAsDisplayString;
		public int Afstand;
	}
	
	public class WedstrijdInfo implements Comparable<WedstrijdInfo> 	{
		public int Id;
		public String Naam;
		public double Latitude;
		public double Longitude;
		public String Datum;
		public String Plaats;
		public String Provincie;
		public String Afstand;
        public boolean HeeftWaypoints;
		public List<AfstandSamenvatting> Afstanden;
		public String TypeEvenement;
		public String TypeOndergrond;
		public String Bron;
		public String Adres;
		public String Plaatsnaam;
		public String Url;
		public String UrlDetails;
		public Date Date;
		
		@Override
		public int compareTo(WedstrijdInfo that) {
			if (this.Datum.equals("-") && that.Datum.equals("-")) return 0;
			if (this.Datum.equals("-"))   {
				return -1;			}			if (that.Datum.equals("-")) 			{				return 1;			}
			String deDateVanDezeWedstrijd[] = Datum.split("-");
			int thisDay = Integer.parseInt(deDateVanDezeWedstrijd[0]);
			int thisMonth = Integer.parseInt(deDateVanDezeWedstrijd[1]);
			int thisYear = Integer.parseInt(deDateVanDezeWedstrijd[2]);
			
			String deDateVanDeAndereWedstrijd[] = that.Datum.split("-");
			int thatDay = Integer.parseInt(deDateVanDeAndereWedstrijd[0]);
			int thatMonth = Integer.parseInt(deDateVanDeAndereWedstrijd[1]);
			int thatYear = Integer.parseInt(deDateVanDeAndereWedstrijd[2]);

			if (thisYear > thatYear) return 1; else if (thisYear < thatYear) return -1;
			if (thisMonth > thatMonth) return 1; else if (thisMonth < thatMonth) return -1;
			if (thisDay > thatDay) return 1; else if (thisDay < thatDay) return -1;
			
			return 0;
		}
	}

    public class GroepInfo {
		public long Id;
		public String Naam;
		public double Latitude;
		public double Longitude;
		public String Plaats;
		public String Website;
	}
	
	public class OrganisatieInfo	{
		public int Id;
		public String Naam;
		public double Latitude;
		public double Longitude;
		public String Type;
		public String Adres;
		public String Postcode;
		public String Plaats;
		public String Website;
		public String Email;
	}
	
	public class KaartMarkersModel {
        public List<MarkerSummary> Markers;

        public class MarkerSummary {
            public long Id;
            public double Latitude;
            public double Longitude;
            public String Naam;
            public String Omschrijving;
            /**
             * Holds a marker kind number, matching one of the MARKER_TYPE_ constants by value.
             */
            public int MarkerType;
        }
    }
	
	public class KaartMarkerInfoModel {
        public MarkerInfo Marker;

        public class MarkerInfo {
            public long Id;
            public double Latitude;
            public double Longitude;
            public String Naam;
            public String Plaats;
            public String RoutePathEncoded;
            public int MarkerType;
            public String MobileDetailsUrl;
            public List<TrackPoint> TrackPoints;
        }

        public class TrackPoint {
            public double Latitude;
            public double Longitude;
            public int DistanceOnTrackInMeters;
            public Integer Altitude;
            /**
             * Altitude and Grade are boxed so they can be null. This constructor always fills them
             * and leaves Latitude and Longitude at 0.0.
             */
            public Double Grade;
            public String ColorAsHex;

            public TrackPoint(int distance, int altitude, double grade, String color) {
                this.DistanceOnTrackInMeters = distance;
                this.Altitude = altitude;
                this.Grade = grade;
                this.ColorAsHex = color;
            }
        }
    }
	
	public class KaartSamenvattingModel	{
		public List<MarkerSamenvatting> Samenvattingen;

        public class MarkerSamenvatting {
            /**
             * Aantal is a count for one Categorie and MarkerType pair.
             */
            public int Aantal;
            public String Categorie;
            public int MarkerType;
            public String Omschrijving;
        }
    }
}
