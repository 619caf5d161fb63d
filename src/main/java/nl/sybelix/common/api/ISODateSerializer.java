package nl.sybelix.common.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Gson adapter for java.util.Date as ISO 8601 text. Dates are written in UTC with milliseconds,
 * e.g. "2017-04-09T08:30:00.000Z". Reading accepts a date alone, a date-time with or without
 * fraction and with or without an offset; a text without an offset is taken as UTC, as the API's
 * "...Utc" fields are. An empty text reads as null.
 */
public class ISODateSerializer implements JsonSerializer<Date>, JsonDeserializer<Date> {

    private static final DateTimeFormatter WRITER = ISODateTimeFormat.dateTime().withZoneUTC();
    private static final DateTimeFormatter READER = ISODateTimeFormat.dateTimeParser().withZoneUTC();

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(WRITER.print(src.getTime()));
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String text = json.getAsString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return READER.parseDateTime(text).toDate();
        } catch (IllegalArgumentException e) {
            throw new JsonParseException("Not an ISO 8601 date: " + text, e);
        }
    }
}
