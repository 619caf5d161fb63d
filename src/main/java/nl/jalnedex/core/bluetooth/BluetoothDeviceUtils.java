package nl.jalnedex.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * Bluetooth helpers for the sensor settings.
 */
public class BluetoothDeviceUtils {
    private static BluetoothDeviceUtils sInstance;

    public static synchronized BluetoothDeviceUtils getInstance() {
        if (sInstance == null)
            sInstance = new BluetoothDeviceUtils();
        return sInstance;
    }

    /**
     * True when the device has a Bluetooth adapter at all.
     */
    public static boolean isBluetoothMethodSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /**
     * Adds every paired device: its name to entries and its address to entryValues, at the same
     * index.
     */
    public void populateDeviceLists(List<String> entries, List<String> entryValues) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return;
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                entries.add(device.getName() != null ? device.getName() : device.getAddress());
                entryValues.add(device.getAddress());
            }
        } catch (SecurityException ignored) {
            // No Bluetooth permission: the list stays empty.
        }
    }
}
