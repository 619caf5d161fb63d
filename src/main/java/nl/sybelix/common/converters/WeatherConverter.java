/*
 * Converts whole-degree temperatures between Celsius and Fahrenheit, rounding to the nearest
 * degree, e.g. 21 °C gives 70.
 */
package nl.sybelix.common.converters;

public class WeatherConverter {

    public static long CelciusToFahrenheit(int celcius){
        return Math.round(1.8*celcius + 32);
    }

    public static long FahrenheitToCelsius(int fahrenheit){
        return Math.round((5.0/9)*(fahrenheit-32));
    }

}
