package nl.sybelix.common.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

/**
 * Builds the Gson used for cached and stored JSON, with the same Date format as the API clients.
 */
public class GsonHelper {

    public Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new ISODateSerializer())
                .create();
    }
}
