/*
 * Turns an integer into a visibility code. The configured visible value, 1 by default, gives 0,
 * and any other integer, null or non-integer gives 8. For example, with the default, 1 gives 0 and
 * 2 gives 8.
 */
package nl.jalnedex.solvorio.converters;

import com.solvorio.ValueConverter;

public class IntToVisibilityConverter extends ValueConverter {
   private final int mVisibleValue;

   public IntToVisibilityConverter() {
      this(1);
   }

   public IntToVisibilityConverter(int visibleValue) {
      mVisibleValue = visibleValue;
   }

   /**
    * The reverse direction is left to the base ValueConverter unchanged.
    */
   public Object convertToSource(Object targetValue, Class<?> sourceType) {
      return super.convertToSource(targetValue, sourceType);
   }

   public Object convertToTarget(Object sourceValue, Class<?> targetType) {
      Object value = sourceValue;
      int returnValue = 8;

      if (value == null) {
      } else if (value instanceof Integer) {
         int val = ((Integer)value).intValue();
         returnValue = val == mVisibleValue ? 0 : 8;
      }

      return returnValue;
   }
}
