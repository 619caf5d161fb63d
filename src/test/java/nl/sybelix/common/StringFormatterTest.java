/*
 * Checks that a key fills every one of its placeholders, that a null value gives empty text, that
 * an unknown placeholder stays as written and that a null template gives an empty string.
 */
package nl.sybelix.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringFormatterTest {

    @Test
    public void fillsEveryPlaceholderOfAKeyAndLeavesUnknownOnes() {
        String text = StringFormatter.from("{naam} loopt {km} km{extra}, hup {naam}! {tijd}")
                .with("naam", "Anna").with("km", 10).with("extra", null).format();
        assertEquals("Anna loopt 10 km, hup Anna! {tijd}", text);

        assertEquals("", StringFormatter.from(null).with("naam", "Anna").toString());
    }
}
