package nl.jalnedex.solvorio.converters;

import com.solvorio.ValueConverter;

/**
 * The reverse of IntToVisibilityConverter: the view is hidden (8, View.GONE) when the source equals
 * the given value and shown (0, View.VISIBLE) otherwise, also for null or non-Integer sources.
 */
public class IntToInvisibilityConverter extends ValueConverter {
   private final int mInvisibleValue;

   public IntToInvisibilityConverter(int invisibleValue) {
      mInvisibleValue = invisibleValue;
   }

   public Object convertToTarget(Object sourceValue, Class<?> targetType) {
      return sourceValue instanceof Integer && (Integer) sourceValue == mInvisibleValue ? 8 : 0;
   }
}
