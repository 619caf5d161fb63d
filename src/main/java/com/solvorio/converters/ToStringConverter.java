package com.solvorio.converters;

import com.solvorio.ValueConverter;

/**
 * Shows a value as text, through a String.format pattern when one is given. Null shows as an
 * empty text.
 */
public class ToStringConverter extends ValueConverter {
    private final String mFormat;

    public ToStringConverter() {
        this(null);
    }

    public ToStringConverter(String format) {
        mFormat = format;
    }

    @Override
    public Object convertToTarget(Object sourceValue, Class<?> targetType) {
        if (sourceValue == null)
            return "";
        return mFormat == null ? sourceValue.toString() : String.format(mFormat, sourceValue);
    }
}
