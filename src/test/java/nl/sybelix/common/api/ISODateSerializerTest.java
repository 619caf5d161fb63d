/*
 * Round-trips Date fields through the Gson that GsonHelper builds, with Joda's default zone moved
 * off UTC for each test and restored afterwards. The tests check the written text, how offsets and
 * text without an offset are read, and which text is rejected.
 */
package nl.sybelix.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Date;

public class ISODateSerializerTest {

    /** 2017-04-09T08:30:00Z: 17265 days after 1970-01-01, plus 8.5 hours. */
    private static final long APRIL_9_0830_UTC = (17265 * 24 * 3600L + 8 * 3600 + 30 * 60) * 1000;

    private final Gson mGson = new GsonHelper().createGson();
    private DateTimeZone mZone;

    static class Item {
        Date StartTimeUtc;
    }

    @Before
    public void deviceNotInUtc() {
        mZone = DateTimeZone.getDefault();
        // Amsterdam is two hours ahead of UTC on this date, so a reading that used the default
        // zone would come out two hours off.
        DateTimeZone.setDefault(DateTimeZone.forID("Europe/Amsterdam"));
    }

    @After
    public void restoreZone() {
        DateTimeZone.setDefault(mZone);
    }

    private Date read(String text) {
        return mGson.fromJson("{\"StartTimeUtc\":\"" + text + "\"}", Item.class).StartTimeUtc;
    }

    @Test
    public void writesUtcWithMillisecondsAndReadsItBack() {
        Item item = new Item();
        // The extra 5 ms shows that milliseconds are kept when written and read back.
        item.StartTimeUtc = new Date(APRIL_9_0830_UTC + 5);
        String json = mGson.toJson(item);
        assertEquals("{\"StartTimeUtc\":\"2017-04-09T08:30:00.005Z\"}", json);
        assertEquals(item.StartTimeUtc, mGson.fromJson(json, Item.class).StartTimeUtc);
    }

    @Test
    public void readsOffsetsAndTakesTextWithoutOneAsUtc() {
        assertEquals(new Date(APRIL_9_0830_UTC), read("2017-04-09T10:30:00+02:00"));
        assertEquals(new Date(APRIL_9_0830_UTC), read("2017-04-09T08:30:00"));
        // Only three of the seven fraction digits count, so .1234567 gives 123 ms.
        assertEquals(new Date(APRIL_9_0830_UTC + 123), read("2017-04-09T08:30:00.1234567"));
        // A bare date is read as midnight UTC, not Amsterdam: 08:30 UTC minus 30600000 ms (8.5 h)
        // is 00:00 UTC.
        assertEquals(new Date(APRIL_9_0830_UTC - 30600000), read("2017-04-09"));
    }

    @Test
    public void readsEmptyTextAsNullAndRejectsOtherText() {
        // Blank text gives null rather than an error.
        assertNull(read(" "));
        assertThrows(JsonParseException.class, () -> read("9 april 2017"));
    }
}
