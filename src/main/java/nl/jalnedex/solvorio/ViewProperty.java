/*
 * String keys that name the view properties used in bindings; TextColor maps to the key
 * mTextColor.
 */
package nl.jalnedex.solvorio;

public class ViewProperty {
   public static final String Text = "Text";
   public static final String Progress = "Progress";
   public static final String Visibility = "Visibility";
   public static final String Max = "Max";
   public static final String TextColor = "mTextColor";
}
