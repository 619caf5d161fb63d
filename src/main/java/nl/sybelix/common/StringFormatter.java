package nl.sybelix.common;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fills named placeholders in a template: each "{key}" is replaced by the value given to
 * with(key, value), e.g. from("{name} runs {afstand}").with("name", "Anna").with("afstand", "10 km")
 * gives "Anna runs 10 km". Every occurrence of a key is replaced; a null value gives an empty text.
 * Placeholders without a value stay in the text as they are.
 */
public class StringFormatter {

    private final String mTemplate;
    private final Map<String, String> mValues = new LinkedHashMap<String, String>();

    private StringFormatter(String template) {
        mTemplate = template == null ? "" : template;
    }

    public static StringFormatter from(String template) {
        return new StringFormatter(template);
    }

    public static StringFormatter fromResource(Context context, int stringResource) {
        return new StringFormatter(context.getString(stringResource));
    }

    public StringFormatter with(String key, Object value) {
        mValues.put(key, value == null ? "" : String.valueOf(value));
        return this;
    }

    public String format() {
        String result = mTemplate;
        for (Map.Entry<String, String> entry : mValues.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }

    @Override
    public String toString() {
        return format();
    }
}
