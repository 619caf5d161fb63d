/*
 * Chooses and builds the Bluetooth sensor manager, or none. Sensors are used only when the
 * compile-time flag, the bluetooth_sensors_enabled resource and the device's Bluetooth support all
 * allow it; the sensor type in the app settings then picks the manager.
 */
package nl.jalnedex.core.bluetooth;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.R;

public class SensorManagerFactory {

    private SensorManagerFactory() {}

    public static final boolean SensorEnabled = true;

    /**
     * Returns null in each disabled or unsupported case, so callers must check the result before
     * use.
     */
    public static SensorManager getSensorManager(BaseApplication context, Context baseContext) {

        Context appContext = baseContext.getApplicationContext();
        SensorManager manager = null;

        boolean isEnabled = appContext.getResources().getBoolean(R.bool.bluetooth_sensors_enabled);

        if(SensorEnabled && isEnabled) {

            boolean isBluetoothSupported = BluetoothDeviceUtils.isBluetoothMethodSupported();
            if(!isBluetoothSupported) {
                Log.i("JalneDex", "Nothing to do, BT support: "+BluetoothDeviceUtils.isBluetoothMethodSupported());
            }else{
                String sensorType = context.getSettings().getSensorType();

                // Bluetooth Smart needs API level 18; any other type, or an older device, falls
                // back to the Polar manager.
                if (Build.VERSION.SDK_INT >= 18 && sensorType.equals("bluetooth_smart")) {
                    manager = new BluetoothSmartSensorManager(context, appContext);
                } else {
                    manager = new PolarSensorManager(context, appContext);
                }
            }
        }
        return manager;
    }
}
