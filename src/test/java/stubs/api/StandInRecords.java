package stubs.api;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test-only window on what the running API stand-in kept: saved workouts (with their data points)
 * and posted GPS positions.
 */
public final class StandInRecords {
    private StandInRecords() {
    }

    private static StubApiServer running() throws Exception {
        Field f = StubApiServer.class.getDeclaredField("running");
        f.setAccessible(true);
        return (StubApiServer) f.get(null);
    }

    /** Held by the stand-in while it answers: a test that holds it keeps every answer waiting. */
    public static Object answering() throws Exception {
        return running();
    }

    /** The workouts saved for a user, oldest first, as the stand-in keeps them. */
    @SuppressWarnings("unchecked")
    public static synchronized List<Map<String, Object>> workouts(String userGuid) throws Exception {
        StubApiServer server = running();
        Field f = UserHandlers.class.getDeclaredField("workouts");
        f.setAccessible(true);
        synchronized (server) {
            List<Map<String, Object>> list = ((Map<String, List<Map<String, Object>>>) f.get(server.users)).get(userGuid);
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
    }

    /** Posted positions of a registration: {date ms, distance, lat, lon, running time s, speed}. */
    public static List<double[]> positions(String registrationId) throws Exception {
        StubApiServer server = running();
        synchronized (server) {
            List<double[]> list = server.event.gps.get(registrationId);
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
    }
}
