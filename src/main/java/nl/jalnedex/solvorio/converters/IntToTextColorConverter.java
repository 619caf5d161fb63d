/*
 * Chooses a text colour from an integer: the active colour when the value equals the target, and
 * the inactive colour for any other integer. Null gives the active colour straight away without
 * logging. Any other non-integer type also keeps the active colour but is logged.
 */
package nl.jalnedex.solvorio.converters;

import android.util.Log;

import com.solvorio.ValueConverter;

public class IntToTextColorConverter extends ValueConverter {
   private final int mTargetValue;

   private final int mActiveColor;
   private final int mInActiveColor;

   public IntToTextColorConverter(int targetValue, int activeColor, int mInActiveColor) {
      mTargetValue = targetValue;
      mActiveColor = activeColor;
      this.mInActiveColor = mInActiveColor;
   }

   public Object convertToTarget(Object sourceValue, Class<?> targetType) {
      Object value = sourceValue;
      int returnValue = mActiveColor;

      if (value == null) {
         return returnValue;
      } else if (value instanceof Integer) {
         int val = ((Integer)value).intValue();
         if (val == mTargetValue)
            returnValue = mActiveColor;
         else
            returnValue = mInActiveColor;
      }

      Log.i("IntToTextColorConverter", "Returning color " + returnValue);
      return returnValue;
   }
}
