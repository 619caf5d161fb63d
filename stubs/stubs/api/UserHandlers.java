/*
 * Stand-in for the event web API (not served here), part 2: the account, workout, live-track,
 * weather, running-game and training-plan endpoints of the main host. Users come from
 * data/users.json plus sign-ups; profile updates, saved workouts, live tracks and training plans
 * are kept per user in memory and read back by the GET endpoints. No account is ever paid
 * (HasPlus false) and no Facebook or Google sign-in succeeds.
 */
package stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;

import static stubs.api.StubApiServer.Req;
import static stubs.api.StubApiServer.Status;
import static stubs.api.StubApiServer.generic;
import static stubs.api.StubApiServer.iso;
import static stubs.api.StubApiServer.map;
import static stubs.api.StubApiServer.parseDouble;
import static stubs.api.StubApiServer.parseInt;

class UserHandlers {
    private static final String[] FIELDS = {"", "Language", "PreferredUnit", "Gender", "BirthDate", "StartNumber", "FacebookAccessToken",
            "FacebookUserId", "TwitterAccessToken", "TwitterOAuthToken", "SpeedKind", "ReceiveNewsLetter", "CurrentComfortableDistance", "TrainingGoal"};

    private final StubApiServer server;
    private final List<JsonObject> users = new ArrayList<>();
    private final JsonArray schemas;
    private final JsonArray hexagons;
    /** per user guid */
    private final Map<String, Map<String, String>> profiles = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> workouts = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> liveTracks = new LinkedHashMap<>();
    private final Map<String, Plan> plans = new LinkedHashMap<>();
    private final List<JsonElement> exceptions = new ArrayList<>();
    private int nextId = 7001;

    UserHandlers(StubApiServer server) {
        this.server = server;
        server.data("users.json").getAsJsonArray().forEach(u -> users.add(u.getAsJsonObject()));
        schemas = server.data("trainingplans.json").getAsJsonArray();
        hexagons = server.data("hexagons.json").getAsJsonArray();
    }

    void register() {
        server.route("POST", "/android/login", (r, m) -> login(r));
        server.route("POST", "/android/aanmelden", (r, m) -> signUp(r));
        server.route("POST", "/android/(connectfacebook|ConnectGooglePlus)", (r, m) -> map("Status", 4, "IsOk", false, "IsLoggedIn", false,
                "ErrorMessage", "Signing in with " + (m.group(1).contains("Google") ? "Google" : "Facebook") + " is not available here"));
        server.route("GET", "/android/accountstatus", (r, m) -> accountStatus(user(r)));
        server.route("POST", "/android/EnableFreePlus", (r, m) -> accountStatus(user(r)));
        server.route("POST", "/android/UpdateUserProfile", this::updateProfile);
        server.route("GET", "/android/UserProfile", (r, m) -> profileList(user(r)));
        server.route("GET", "/android/IsValidTwitterConnection", (r, m) -> generic(profile(user(r)).containsKey("TwitterAccessToken")
                || profile(user(r)).containsKey("TwitterOAuthToken"), null));
        server.route("GET", "/android/IsValidFacebookConnection", (r, m) -> map("IsOk", profile(user(r)).containsKey("FacebookAccessToken"),
                "AccessToken", profile(user(r)).get("FacebookAccessToken")));
        server.route("POST", "/android/tijdopslaan", this::saveWorkout);
        server.route("GET", "/android/statistiekenvoorgebruiker", (r, m) -> statistics(user(r)));
        server.route("GET", "/json/(livestart|live|livepause|livestop)", this::liveTrack);
        server.route("GET", "/android/GetMijnLiveTrack", (r, m) -> liveTracks.getOrDefault(user(r).get("UserGuid").getAsString(), map("Ok", false)));
        server.route("GET", "/android/Weersinformatie", (r, m) -> weather(parseDouble(r.q("latitude"), 52), parseDouble(r.q("longitude"), 5)));
        server.route("POST", "/android/logexception", (r, m) -> {
            exceptions.add(r.json());
            return generic(true, "Logged as " + exceptions.size());
        });
        server.route("GET", "/android/HardloopspelTegelsNabij", (r, m) -> tilesNear(parseDouble(r.q("latitude"), 0), parseDouble(r.q("longitude"), 0)));
        server.route("GET", "/android/GetHardloopspelTegelStand", (r, m) -> map("Tegel", tile(parseInt(r.q("id"), -1), true)));
        server.route("GET", "/android/trainingplans", (r, m) -> standardPlans(parseInt(r.q("type"), 0), r.q("distance")));
        server.route("POST", "/api/trainingplans/(generate|schedule/[^/]+)", (r, m) -> planModel(r.json(), newPlan(options(r.json()))));
        server.route("POST", "/api/trainingplans/save", this::savePlan);
        server.route("POST", "/android/DeleteMijnSchema", this::deletePlan);
        // A device without an account has no plan: the app then offers the goals (and asks for a login there).
        server.route("GET", "/android/getmijnschema", (r, m) -> r.q("userguid") == null ? map("Schema", null) : mySchema(user(r)));
        server.route("GET", "/android/getmijntrainingen", (r, m) -> myTrainings(user(r)));
        server.route("GET", "/android/getinschrijvingdetails", (r, m) -> training(user(r), parseInt(r.q("id"), -1)));
    }

    // ---------------------------------------------------------------- accounts

    private JsonObject user(Req req) {
        String guid = req.q("userguid");
        for (JsonObject u : users) {
            if (u.get("UserGuid").getAsString().equals(guid)) return u;
        }
        throw new Status(401, "Not logged in");
    }

    private String guid(JsonObject user) {
        return user.get("UserGuid").getAsString();
    }

    private Map<String, String> profile(JsonObject user) {
        return profiles.computeIfAbsent(guid(user), k -> new LinkedHashMap<>());
    }

    private Object login(Req req) {
        String name = req.q("username") == null ? "" : req.q("username").trim();
        for (JsonObject u : users) {
            if ((u.get("UserName").getAsString().equalsIgnoreCase(name) || u.get("Email").getAsString().equalsIgnoreCase(name))
                    && u.get("Password").getAsString().equals(req.q("password"))) {
                return loggedIn(u, false);
            }
        }
        return map("Status", 9, "IsOk", false, "IsLoggedIn", false, "ErrorMessage", "Unknown user name or wrong password");
    }

    private Map<String, Object> loggedIn(JsonObject u, boolean isNew) {
        return map("Status", 1, "IsOk", true, "IsLoggedIn", true, "IsNewUser", isNew, "UserName", u.get("UserName").getAsString(),
                "UserGuid", guid(u), "Naam", u.get("Naam").getAsString(), "DefaultTheme", u.get("DefaultTheme").getAsString(),
                "AccountStatus", accountStatus(u));
    }

    private Object signUp(Req req) {
        String email = req.q("email") == null ? "" : req.q("email").trim(), name = req.q("name") == null ? "" : req.q("name").trim();
        String password = req.q("password") == null ? "" : req.q("password");
        int status = name.isEmpty() ? 5 : !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? 6 : password.length() < 6 ? 10 : 0;
        for (JsonObject u : users) {
            if (status == 0 && u.get("Email").getAsString().equalsIgnoreCase(email)) status = "true".equals(req.q("doNotCreateDuplicateAccount")) ? 2 : 8;
        }
        if (status != 0) {
            return map("Status", status, "IsOk", false, "IsLoggedIn", false, "IsPossibleDuplicate", status == 2,
                    "ErrorMessage", status == 2 || status == 8 ? "An account with this e-mail address exists" : "Please check the form");
        }
        JsonObject u = users.get(0).deepCopy();
        u.addProperty("UserGuid", UUID.randomUUID().toString());
        u.addProperty("UserName", email.substring(0, email.indexOf('@')));
        u.addProperty("Email", email);
        u.addProperty("Password", password);
        u.addProperty("Naam", name);
        users.add(u);
        return loggedIn(u, true);
    }

    /** The stored account, changed by the profile updates; never a paid account. */
    private Map<String, Object> accountStatus(JsonObject u) {
        Map<String, String> p = profile(u);
        Integer age = u.get("Leeftijd").getAsInt();
        if (p.containsKey("BirthDate")) {
            Date birth = StubApiServer.parseTime(p.get("BirthDate"));
            age = (int) ((StubApiServer.now() - birth.getTime()) / (365.2425 * 86400000L));
        }
        Map<String, Object> status = map("HasPlus", false, "IsMan", p.containsKey("Gender") ? "1".equals(p.get("Gender")) : u.get("IsMan").getAsBoolean(),
                "Leeftijd", age, "PasfotoUrl", "{host}/img/user-" + u.get("UserName").getAsString() + ".png");
        for (String k : new String[]{"GewichtInKg", "LichaamsvetPercentage", "LengteInCm", "DefaultTheme", "Hartslagzone1Lower", "Hartslagzone2Lower",
                "Hartslagzone3Lower", "Hartslagzone4Lower", "Hartslagzone5Lower", "MaxHartslag"}) {
            status.put(k, u.get(k));
        }
        return status;
    }

    private Object updateProfile(Req req, Matcher m) {
        Map<String, String> p = profile(user(req));
        int n = 0;
        for (JsonElement e : req.json().getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            int field = parseInt(o.get("Field").getAsString(), 0);
            if (field < 1 || field >= FIELDS.length) throw new Status(400, "Unknown profile field " + o.get("Field"));
            p.put(FIELDS[field], o.has("Value") && !o.get("Value").isJsonNull() ? o.get("Value").getAsString() : null);
            n++;
        }
        return generic(true, n + " profile fields updated");
    }

    /** Not called by the app: the stored profile fields, as UserProfileUpdate items. */
    private Object profileList(JsonObject u) {
        List<Object> out = new ArrayList<>();
        for (int i = 1; i < FIELDS.length; i++) {
            if (profile(u).containsKey(FIELDS[i])) out.add(map("Field", String.valueOf(i), "Value", profile(u).get(FIELDS[i])));
        }
        return out;
    }

    // ---------------------------------------------------------------- workouts and live tracks

    private Object saveWorkout(Req req, Matcher m) {
        JsonObject w = req.json().getAsJsonObject();
        String guid = w.has("userGuid") && !w.get("userGuid").isJsonNull() ? w.get("userGuid").getAsString() : req.q("userguid");
        JsonObject u = null;
        for (JsonObject x : users) {
            if (guid(x).equals(guid)) u = x;
        }
        int meters = w.has("afstandInMeters") ? w.get("afstandInMeters").getAsInt() : 0;
        int seconds = w.has("tijdInSecondes") ? w.get("tijdInSecondes").getAsInt() : 0;
        if (u == null) return generic(false, "Log in to save a workout");
        if (meters <= 0 || seconds <= 0) return generic(false, "A workout needs a distance and a time");
        long start = StubApiServer.now() - seconds * 1000L;
        if (w.has("starttijd") && !w.get("starttijd").isJsonNull()) {
            start = StubApiServer.parseTime(w.get("starttijd").getAsString()).getTime()
                    - (w.has("startTijdOffsetMinuten") ? w.get("startTijdOffsetMinuten").getAsLong() : 0) * 60000L;
        }
        int id = nextId++;
        String feeling = w.has("feeling") && !w.get("feeling").isJsonNull() ? w.get("feeling").getAsString() : null;
        Map<String, Object> t = map("Id", id, "Url", "{host}/page/workout-" + id, "Titel", "Workout " + iso(start).substring(0, 10),
                "Tijd", hms(seconds), "Snelheid", String.format(Locale.ROOT, "%.1f km/h", meters / (double) seconds * 3.6),
                "Afstand", String.format(Locale.ROOT, "%.2f km", meters / 1000.0), "User", u.get("Naam").getAsString(), "IsZichtbaar", true,
                "TijdInSecondes", seconds, "AfstandInMeters", meters, "Date", iso(start), "Datum", iso(start).substring(0, 10),
                "Kcal", (int) (meters / 1000.0 * u.get("GewichtInKg").getAsInt()), "FeelingScore", feeling);
        t.put("metingen", w.has("metingen") && !w.get("metingen").isJsonNull() ? w.get("metingen").getAsString() : "");
        t.put("trainingId", w.has("trainingId") && !w.get("trainingId").isJsonNull() ? parseInt(w.get("trainingId").getAsString(), -1) : -1);
        t.put("opmerkingen", w.has("opmerkingen") && !w.get("opmerkingen").isJsonNull() ? w.get("opmerkingen").getAsString() : null);
        t.put("emi", w.has("emi") && !w.get("emi").isJsonNull() ? parseInt(w.get("emi").getAsString(), 0) : null);
        t.put("activiteit", w.has("activiteit") ? w.get("activiteit").getAsInt() : 0);
        workouts.computeIfAbsent(guid(u), k -> new ArrayList<>()).add(t);
        return map("IsOk", true, "Message", "Workout saved", "TijdId", id);
    }

    private static String hms(int s) {
        return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** The user's saved workouts (newest first) and their totals. */
    private Object statistics(JsonObject u) {
        List<Map<String, Object>> mine = workouts.getOrDefault(guid(u), new ArrayList<>());
        List<Object> tijden = new ArrayList<>();
        int meters = 0, seconds = 0;
        for (int i = mine.size() - 1; i >= 0; i--) {
            Map<String, Object> copy = new LinkedHashMap<>(mine.get(i));
            meters += (Integer) copy.get("AfstandInMeters");
            seconds += (Integer) copy.get("TijdInSecondes");
            copy.remove("metingen");
            copy.remove("trainingId");
            tijden.add(copy);
        }
        return map("Samenvatting", map("Naam", u.get("Naam").getAsString(), "Username", u.get("UserName").getAsString(), "AantalTijden", mine.size(),
                "AantalKilometers", meters / 1000, "TijdsDuurForDisplay", hms(seconds),
                "GemiddeldeSnelheidForDisplay", seconds == 0 ? "-" : String.format(Locale.ROOT, "%.1f km/h", meters / (double) seconds * 3.6)),
                "Tijd", tijden.isEmpty() ? null : tijden.get(0), "Tijden", tijden, "Records", new ArrayList<>(), "Inschrijvingen", new ArrayList<>());
    }

    private Object liveTrack(Req req, Matcher m) {
        String guid = guid(user(req));
        Map<String, Object> track = liveTracks.get(guid);
        String action = m.group(1);
        if (action.equals("livestart") || track == null) {
            track = map("LiveTrackId", nextId++, "Ok", true, "status", "started", "HasCheer", false, "Points", new ArrayList<>());
            liveTracks.put(guid, track);
        }
        if (action.equals("live")) {
            ((List<Object>) track.get("Points")).add(map("time", parseDouble(req.q("time"), 0), "dist", parseInt(req.q("dist"), 0),
                    "speed", parseDouble(req.q("speed"), 0), "lat", parseDouble(req.q("lat"), 0), "lon", parseDouble(req.q("lon"), 0)));
            track.put("status", "live");
        } else if (!action.equals("livestart")) {
            track.put("status", action.equals("livepause") ? "paused" : "stopped");
        }
        Map<String, Object> answer = new LinkedHashMap<>(track);
        answer.remove("Points");
        return answer;
    }

    // ---------------------------------------------------------------- weather

    /** A forecast from the season, the latitude and the hour; the sky follows a fixed daily pattern per place. */
    private Object weather(double lat, double lng) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long now = c.getTimeInMillis();
        List<Object> rain = new ArrayList<>();
        Map<String, Object> nu = day(lat, lng, c, true);
        for (int i = 0; i < 8; i++) {
            Calendar at = (Calendar) c.clone();
            at.add(Calendar.MINUTE, 15 * i);
            Map<String, Object> d = day(lat, lng, at, true);
            rain.add(map("Tijdstip", iso(at.getTimeInMillis()), "TijdstipForDisplay", iso(at.getTimeInMillis()).substring(11, 16),
                    "Kans", d.get("NeerslagKans"), "Intensiteit", d.get("NeerslagIntensiteit")));
        }
        Map<String, Object> out = map("Nu", nu, "Vandaag", day(lat, lng, c, false));
        c.add(Calendar.DAY_OF_YEAR, 1);
        out.put("Morgen", day(lat, lng, c, false));
        c.add(Calendar.DAY_OF_YEAR, 1);
        out.put("Overmorgen", day(lat, lng, c, false));
        out.put("Neerslag", rain);
        return out;
    }

    private static Map<String, Object> day(double lat, double lng, Calendar at, boolean now) {
        int doy = at.get(Calendar.DAY_OF_YEAR), hour = at.get(Calendar.HOUR_OF_DAY) + (int) Math.round(lng / 15);
        double mean = 10 + 9 * Math.sin(2 * Math.PI * (doy - 110) / 365.0) - (Math.abs(lat) - 52) * 0.6;
        long seed = (long) doy * 31 + Math.round(lat * 10) * 17 + Math.round(lng * 10) + at.get(Calendar.YEAR);
        int sky = (int) Math.floorMod(seed * 2654435761L >> 7, 10L);
        int type = sky < 3 ? 1 : sky < 5 ? 2 : sky < 7 ? 3 : sky < 9 ? (mean < 1 ? 6 : 4) : 9;
        int chance = type == 4 || type == 6 ? 70 + sky : type == 3 ? 30 : type == 2 ? 15 : 5;
        String[] names = {"", "Sunny", "Partly cloudy", "Cloudy", "Rain", "Thunder", "Snow", "Hail", "Fog", "Windy"};
        String[] dirs = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        int dir = (int) Math.floorMod(seed * 37, 360L);
        return map("Temperatuur", (int) Math.round(mean + (now ? 4 * Math.sin(2 * Math.PI * (hour - 9) / 24.0) : 0)),
                "TemperatuurMin", (int) Math.round(mean - 4), "TemperatuurMax", (int) Math.round(mean + 4),
                "WindsnelheidBeaufort", type == 9 ? 6 : 1 + sky % 4, "Windrichting", dir, "WindrichtingForDisplay", dirs[(dir + 22) / 45 % 8],
                "Weer", names[type], "WeerType", type, "Weercijfer", Math.max(1, 10 - sky), "WeercijferUitleg", names[type],
                "NeerslagKans", chance, "NeerslagIntensiteit", chance > 50 ? 1 + sky % 3 : 0);
    }

    // ---------------------------------------------------------------- running game tiles

    private Object tilesNear(double lat, double lng) {
        List<Object> near = new ArrayList<>();
        Map<String, Object> nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement h : hexagons) {
            double[] c = centre(h.getAsJsonObject());
            double d = EventHandlers.Course.meters(c, new double[]{lat, lng});
            if (d > 3000) continue;
            Map<String, Object> t = tile(h.getAsJsonObject().get("id").getAsInt(), false);
            near.add(t);
            if (d < best) {
                best = d;
                nearest = t;
            }
        }
        return map("Tegel", nearest, "Tegels", near);
    }

    private static double[] centre(JsonObject hex) {
        double lat = 0, lng = 0;
        JsonArray v = hex.getAsJsonArray("vertices");
        for (JsonElement e : v) {
            lat += e.getAsJsonObject().get("Latitude").getAsDouble() / v.size();
            lng += e.getAsJsonObject().get("Longitude").getAsDouble() / v.size();
        }
        return new double[]{lat, lng};
    }

    /** A tile with its standing: per user the metres run inside it in their saved workouts. */
    private Map<String, Object> tile(int id, boolean withStanding) {
        JsonObject hex = null;
        for (JsonElement h : hexagons) {
            if (h.getAsJsonObject().get("id").getAsInt() == id) hex = h.getAsJsonObject();
        }
        if (hex == null) throw new Status(404, "Unknown tile " + id);
        double[] c = centre(hex);
        Map<String, Object> t = map("Id", id, "Naam", hex.get("name").getAsString(), "Latitude", c[0], "Longitude", c[1]);
        if (!withStanding) return t;
        List<Map<String, Object>> stand = new ArrayList<>();
        for (JsonObject u : users) {
            double meters = 0;
            for (Map<String, Object> w : workouts.getOrDefault(guid(u), new ArrayList<>())) {
                double[] prev = null;
                for (String point : ((String) w.get("metingen")).split(";")) {
                    String[] f = point.split(":");
                    if (f.length < 4) continue;
                    double[] p = {parseDouble(f[0], 0), parseDouble(f[2], 0), parseDouble(f[3], 0)};
                    if (prev != null && inside(hex, p[1], p[2]) && inside(hex, prev[1], prev[2])) meters += Math.max(0, p[0] - prev[0]);
                    prev = p;
                }
            }
            if (meters > 0) stand.add(map("Naam", u.get("Naam").getAsString(), "AfstandInMeters", (int) meters));
        }
        stand.sort((a, b) -> (Integer) b.get("AfstandInMeters") - (Integer) a.get("AfstandInMeters"));
        for (int i = 0; i < stand.size(); i++) {
            stand.get(i).put("Positie", i + 1);
        }
        t.put("Koning", stand.isEmpty() ? null : stand.get(0).get("Naam"));
        t.put("KoningAfstandInMeters", stand.isEmpty() ? 0 : stand.get(0).get("AfstandInMeters"));
        t.put("Stand", stand);
        return t;
    }

    private static boolean inside(JsonObject hex, double lat, double lng) {
        JsonArray v = hex.getAsJsonArray("vertices");
        boolean in = false;
        for (int i = 0, j = v.size() - 1; i < v.size(); j = i++) {
            double yi = v.get(i).getAsJsonObject().get("Latitude").getAsDouble(), xi = v.get(i).getAsJsonObject().get("Longitude").getAsDouble();
            double yj = v.get(j).getAsJsonObject().get("Latitude").getAsDouble(), xj = v.get(j).getAsJsonObject().get("Longitude").getAsDouble();
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    // ---------------------------------------------------------------- training plans

    private Object standardPlans(int type, String distance) {
        List<Object> out = new ArrayList<>();
        for (JsonElement s : schemas) {
            JsonObject o = s.getAsJsonObject();
            boolean distOk = distance == null || !o.get("AfstandInM").isJsonNull() && o.get("AfstandInM").getAsString().equals(distance.trim());
            if (o.get("Type").getAsInt() == type && distOk) out.add(o);
        }
        return map("Schemas", out);
    }

    private JsonObject schema(String id) {
        for (JsonElement s : schemas) {
            if (s.getAsJsonObject().get("Id").getAsString().equals(id)) return s.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject options(JsonElement body) {
        if (body == null || !body.isJsonObject()) throw new Status(400, "TrainingPlanOptions expected");
        return body.getAsJsonObject();
    }

    /** A plan: its options, its standard schema (or null for a custom plan) and its workouts. */
    private class Plan {
        final JsonObject options;
        final JsonObject schema;
        final int id = nextId++;
        final String name;
        final int weeks, perWeek;
        final long start;
        final List<Map<String, Object>> workouts = new ArrayList<>();
        final String problem;

        Plan(JsonObject o, JsonObject schema) {
            options = o;
            this.schema = schema;
            Date startDate = date(o, "StartDate"), race = date(o, "GoalRaceDate");
            start = startDate != null ? startDate.getTime() : StubApiServer.now();
            int dist = schema != null && !schema.get("AfstandInM").isJsonNull() ? schema.get("AfstandInM").getAsInt() : integer(o, "GoalRaceDistanceInM", 10000);
            weeks = schema != null ? schema.get("AmountOfWeeks").getAsInt() : race == null ? 0 : (int) ((race.getTime() - start) / (7 * 86400000L));
            perWeek = integer(o, "WorkoutsPerWeek", schema != null ? schema.get("AmountOfWorkouts").getAsInt() / Math.max(1, weeks) : 3);
            name = schema != null ? schema.get("Naam").getAsString() : String.format(Locale.ROOT, "%.1f km in %d weeks", dist / 1000.0, weeks);
            problem = weeks < 1 ? "The race date must be at least a week after the start date" : perWeek < 1 || perWeek > 7 ? "1 to 7 workouts a week" : null;
            // pace in s/km: from the goal, else from the level
            int goal = integer(o, "GoalRaceTimeInS", 0);
            double pace = goal > 0 ? goal / (dist / 1000.0) : 420 - 30 * (schema != null ? schema.get("Niveau").getAsInt() : 1);
            int firstDay = integer(o, "PreferredTrainingDay", 0);
            for (int w = 0; problem == null && w < weeks; w++) {
                for (int k = 0; k < perWeek; k++) {
                    long date = start + ((long) w * 7 + (firstDay + k * 7 / perWeek) % 7) * 86400000L;
                    double progress = (w + 1.0) / weeks;
                    int phase = progress <= 0.5 ? 1 : progress <= 0.85 ? 2 : 3;
                    boolean hiit = k % 2 == 1 && integer(o, "PreferredWorkoutType", 1) != 2;
                    boolean longRun = k == perWeek - 1 && perWeek > 1;
                    int minutes = (int) Math.round((longRun ? 45 : 30) + progress * (longRun ? 60 : 20) * Math.min(2, dist / 10000.0));
                    int reps = 4 + (int) (progress * 6);
                    String summary = hiit ? String.format(Locale.ROOT, "Intervals: %d x 400 m at %s/km", reps, pace((pace * 0.9)))
                            : String.format(Locale.ROOT, "%s %d min at %s/km", longRun ? "Long run" : "Easy run", minutes, pace(pace * (longRun ? 1.15 : 1.1)));
                    workouts.add(map("Id", nextId++, "Date", iso(date), "Type", hiit ? 1 : 2, "Summary", summary, "Phase", phase,
                            "WeekInPlan", w + 1, "Minutes", hiit ? 15 + reps * 4 : minutes, "Reps", hiit ? reps : 0));
                }
            }
        }
    }

    private static String pace(double secondsPerKm) {
        return String.format(Locale.ROOT, "%d:%02d", (int) secondsPerKm / 60, (int) secondsPerKm % 60);
    }

    private static Date date(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? StubApiServer.parseTime(o.get(k).getAsString()) : null;
    }

    private static int integer(JsonObject o, String k, int fallback) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : fallback;
    }

    private Object planModel(JsonElement body, Plan plan) {
        List<Object> schedule = new ArrayList<>();
        for (Map<String, Object> w : plan.workouts) {
            schedule.add(map("Date", w.get("Date"), "Type", w.get("Type"), "Summary", w.get("Summary"), "Phase", w.get("Phase")));
        }
        return map("Options", body, "IsOk", plan.problem == null, "Message", plan.problem,
                "Schedule", map("MinWorkoutsPerWeek", 2, "MaxWorkoutsPerWeek", 5, "Workouts", schedule, "Message", plan.problem));
    }

    private Object savePlan(Req req, Matcher m) {
        JsonObject u = user(req);
        JsonObject o = options(req.json());
        Plan plan = newPlan(o);
        if (plan.problem == null) plans.put(guid(u), plan);
        return planModel(o, plan);
    }

    /** A standard plan when the options name one (TrainingPlanId), else a custom plan from the goal. */
    private Plan newPlan(JsonObject o) {
        return new Plan(o, o.has("TrainingPlanId") && !o.get("TrainingPlanId").isJsonNull() ? schema(o.get("TrainingPlanId").getAsString()) : null);
    }

    private Object deletePlan(Req req, Matcher m) {
        Plan plan = plans.get(guid(user(req)));
        if (plan == null || plan.id != parseInt(req.q("SchemaUserId"), -1)) return generic(false, "No such training plan");
        plans.remove(guid(user(req)));
        return generic(true, "Training plan removed");
    }

    private Object mySchema(JsonObject u) {
        Plan plan = plans.get(guid(u));
        if (plan == null) return map("Schema", null);
        return map("SchemaUserId", plan.id, "Schema", map("Id", plan.schema != null ? plan.schema.get("Id").getAsInt() : 0, "Naam", plan.name,
                "AmountOfWeeks", plan.weeks, "AmountOfWorkouts", plan.perWeek * plan.weeks, "StartDate", iso(plan.start)));
    }

    private boolean completed(JsonObject u, Object trainingId) {
        for (Map<String, Object> w : workouts.getOrDefault(guid(u), new ArrayList<>())) {
            if (w.get("trainingId").equals(trainingId)) return true;
        }
        return false;
    }

    private Object myTrainings(JsonObject u) {
        List<Object> out = new ArrayList<>();
        Plan plan = plans.get(guid(u));
        for (Map<String, Object> w : plan == null ? new ArrayList<Map<String, Object>>() : plan.workouts) {
            out.add(map("Id", w.get("Id"), "Date", w.get("Date"), "Datum", ((String) w.get("Date")).substring(0, 10), "Titel", w.get("Summary"),
                    "WeekInPlan", w.get("WeekInPlan"), "IsCompleted", completed(u, w.get("Id"))));
        }
        return map("Inschrijvingen", out);
    }

    /** One workout of the plan with its exercises: warm-up, the core block(s), cool-down. */
    private Object training(JsonObject u, int id) {
        Plan plan = plans.get(guid(u));
        for (Map<String, Object> w : plan == null ? new ArrayList<Map<String, Object>>() : plan.workouts) {
            if (!w.get("Id").equals(id)) continue;
            int minutes = (Integer) w.get("Minutes");
            List<Map<String, Object>> ex = new ArrayList<>();
            ex.add(map("Titel", "Warm-up", "DuurInSecondes", 600, "Intensiteit", 1));
            for (int i = 0; i < (Integer) w.get("Reps"); i++) {
                ex.add(map("Titel", "Fast 400 m", "DuurInSecondes", 120, "AfstandInMeters", 400, "Intensiteit", 4));
                ex.add(map("Titel", "Walk", "DuurInSecondes", 120, "Intensiteit", 1));
            }
            if ((Integer) w.get("Reps") == 0) {
                ex.add(map("Titel", "Steady run", "DuurInSecondes", (minutes - 15) * 60, "Intensiteit", 2));
            }
            ex.add(map("Titel", "Cool-down", "DuurInSecondes", 300, "Intensiteit", 1));
            int start = 0;
            for (Map<String, Object> e : ex) {
                e.put("StartTijdInSecondes", start);
                start += (Integer) e.get("DuurInSecondes");
            }
            return map("Id", id, "TrainingId", id, "Titel", w.get("Summary"), "Datum", ((String) w.get("Date")).substring(0, 10), "Date", w.get("Date"),
                    "Omschrijving", plan.name + ", week " + w.get("WeekInPlan"), "AfstandInMeters", 0, "StreeftijdInSecondes", minutes * 60,
                    "Streven", minutes + " min", "Oefeningen", ex, "Waypoints", new ArrayList<>());
        }
        throw new Status(404, "No training " + id);
    }
}
