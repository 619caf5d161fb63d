/*
 * Builds the web page addresses the app opens for its content sections. Nearly every method passes
 * a path, and sometimes extra query text, to getUrl. getUrl joins the application's host, the path
 * and a fixed query carrying content-only mode, user GUID, device GUID and version code. Two
 * profile methods and the training-plan method build their strings directly on fixed hosts instead
 * of the configurable one.
 */
package com.dornevik.eventapp.api.models;

import com.dornevik.eventapp.EventApp;

import nl.jalnedex.core.BaseApplication;

public class UrlFactory {

    public static String showInfoHome(BaseApplication app) {
        return getUrl(app, "/");
    }

    public static String showInfoHartslagmeter(BaseApplication app) {
        return getUrl(app, "/go/i/hartslagmeter");
    }

    public static String showInfoAudiocoaching(BaseApplication app) {
        return getUrl(app, "/go/i/audiocoaching");
    }

    public static String showInfoTrainingsschema(BaseApplication app) {
        return getUrl(app, "/go/i/trainingsschema");
    }

    public static String showInfoPlus(BaseApplication app) {
        return getUrl(app, "/go/i/plus");
    }

    /**
     * Needs EventApp rather than BaseApplication because it reads the default theme from its
     * settings. That theme is sent as the userTheme parameter after v=2.
     */
    public static String showHomeAdvertentie(EventApp app) {
        return getUrl(app, "/home/minihomeandroid", "&v=2&userTheme=" + app.getSettings().getDefaultTheme());
    }

    /**
     * The id is appended to the path as given, so it lands before the query string. For example,
     * id 42 yields .../details/42?mode=contentonly&...
     */
    public static String showKaartDetails(BaseApplication app, String dynamicAdvertisementId) {
        return getUrl(app, "/mobiel/mwedstrijden/details/" + dynamicAdvertisementId);
    }

    public static String showMobielAanbiedingen(BaseApplication app) {
        return getUrl(app, "/mobiel/winkels/aanbiedingen");
    }

    public static String showWinkelDetails(BaseApplication app, String storeId) {
        return getUrl(app, "/mobiel/winkels/details/" + storeId);
    }

    public static String showGroepDetails(BaseApplication app, String trainingGroupId) {
        return getUrl(app, "/mobiel/groepen/details/" + trainingGroupId);
    }

    public static String showGroepsTrainingDetails(BaseApplication app, String trainingid) {
        return getUrl(app, "/mobiel/groepen/training/" + trainingid);
    }

    public static String showMobielProfiel(BaseApplication app) {
        // Uses a fixed host rather than app.getUrlHost(), so changing the configured host does not
        // affect this address. Its query parameters match those that getUrl appends.
        return "https://alpha-host.example/inapp/profile?mode=contentonly&userGuid=" +
                app.getUserGuid() + "&uniqueDeviceId=" + app.getDeviceGuid() + "&versionCode=" + app.getVersieCode();
    }

    public static String showMobileProfileForWebView(BaseApplication app, int eventId) {
        // Uses another fixed host with lower-case parameter names and an event id, and carries no
        // versionCode. The %s format writes the int eventId as its decimal digits.
        return String.format("https://beta-portal.example/inapp/profile?eventid=%s&userguid=%s&uniquedeviceid=%s", eventId, app.getUserGuid(), app.getDeviceGuid());
    }

    public static String showTrainingPlanDetails(BaseApplication app, String trainingPlanId) {
        // The plan id sits in the path before the query, on the same fixed host as
        // showMobielProfiel.
        return "https://alpha-host.example/inapp/trainingplan/details/"+ trainingPlanId + "?mode=contentonly&userGuid=" +
                app.getUserGuid() + "&uniqueDeviceId=" + app.getDeviceGuid() + "&versionCode=" + app.getVersieCode();
    }

    public static String showMobielProfielNietIngelogd(BaseApplication app) {
        return getUrl(app, "/mobiel/profiel/geenprofiel");
    }

    public static String showMobielLiveTrack(BaseApplication app) {
        return getUrl(app, "/mobiel/profiel/currentlivetrack");
    }

    public static String showMobielLaatsteTijd(BaseApplication app) {
        return getUrl(app, "/mobiel/profiel/tijdlaatste");
    }

    public static String showMobielUitrusting(BaseApplication app) {
        return getUrl(app, "/mobiel/uitrusting/");
    }

    public static String showMobielMotivatie(BaseApplication app) {
        return getUrl(app, "/mobiel/motivatie/");
    }

    public static String showHardloopschoenen(BaseApplication app) {
        // The extra text is appended after versionCode, so it must begin with an ampersand to form
        // a separate parameter.
        return getUrl(app, "/hardloopschoenen/", "&view=responsive");
    }

    public static String showMobielMotivatieLivetracking(BaseApplication app) {
        return getUrl(app, "/mobiel/motivatie/livetracking");
    }

    public static String showMobielPlus(BaseApplication app) {
        return getUrl(app, "/mobiel/shop/plus");
    }

    public static String showMobielPlusBestellen(BaseApplication app) {
        return getUrl(app, "/mobiel/shop/plus#bestellen");
    }

    public static String showMobielPlusZonderShop(BaseApplication app) {
        // Same path as showMobielPlus, but the showShop=false parameter is appended after the
        // standard query.
        return getUrl(app, "/mobiel/shop/plus", "&showShop=false");
    }

    public static String showMobielShopBestelPlus(BaseApplication app) {
        return getUrl(app, "/mobiel/shop/bestel/plus-jaar");
    }

    public static String showTijdToevoegen(BaseApplication app) {
        return getUrl(app, "/mobiel/mtijden/tijdcreate");
    }

    public static String showTijdDetails(BaseApplication app, String activityId) {
        return getUrl(app, "/mobiel/mtijden/tijddetails/" + activityId);
    }

    public static String showInschrijvingen(BaseApplication app) {
        return getUrl(app, "/mobiel/mtijden/inschrijvingen");
    }

    public static String showInschrijvingDetails(BaseApplication app, String registrationId) {
        return getUrl(app, "/mobiel/mtijden/inschrijvingdetails/" + registrationId);
    }

    public static String showParcoursDetails(BaseApplication app, String parcoursId) {
        return getUrl(app, "/mobiel/mtijden/parcoursdetails/" + parcoursId);
    }

    public static String showTrainingDetails(BaseApplication app, String id) {
        return getUrl(app, "/mobiel/mhardlopen/training/" + id);
    }

    public static String showSchemaDetails(BaseApplication app, String schemaid) {
        return getUrl(app, "/mobiel/schemas/details/" + schemaid);
    }

    public static String showStartSchema(BaseApplication app, String schemaId) {
        return getUrl(app, "/mobiel/schemas/startschema/" + schemaId);
    }

    public static String showProfiel(BaseApplication app) {
        return getUrl(app, "/mobiel/mtijden/");
    }

    public static String showProfielPublic(BaseApplication app) {
        // The user name becomes a path segment and is read from the application each time this is
        // called.
        return getUrl(app, "/mobiel/mcommunity/profiel/" + app.getUserName());
    }

    public static String showProfielEdit(BaseApplication app) {
        return getUrl(app, "/mobiel/mcommunity/editprofiel");
    }

    public static String showProfielTwitter(BaseApplication app) {
        return getUrl(app, "/mobiel/mtijden/statustwitter");
    }

    public static String showProfielFacebook(BaseApplication app) {
        return getUrl(app, "/mobiel/mtijden/statusfacebook");
    }

    /**
     * Shorthand for the three-argument form with no extra text.
     */
    private static String getUrl(BaseApplication app, String url) {
        return getUrl(app, url, "");
    }

    /**
     * Uses plain string concatenation, so a null user GUID, device GUID or extra appears as the
     * text null. For host H and path /p, the result is
     * H/p?mode=contentonly&userGuid=G&uniqueDeviceId=D&versionCode=V, followed by extra.
     */
    public static String getUrl(BaseApplication app, String url, String extra) {
        return app.getUrlHost() + url + "?mode=contentonly&userGuid=" +
                app.getUserGuid() + "&uniqueDeviceId=" + app.getDeviceGuid() + "&versionCode=" + app.getVersieCode()+extra;
    }
}
