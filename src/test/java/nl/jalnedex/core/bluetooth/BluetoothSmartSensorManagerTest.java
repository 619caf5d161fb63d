/*
 * Drives the Bluetooth LE sensor manager through Robolectric's Bluetooth shadows. Each test starts
 * a workout from the main menu, which starts the scan. It then lets a device advertise and connect
 * with a chosen GATT service, and sends measurement notifications by calling the gatt callback
 * directly. Readings are checked in RunData, in the manager's sensor data set and on the workout
 * screen. The sensor type preference is set before every test and the workout is closed after it,
 * because the app object is shared by the tests in this JVM.
 */
package nl.jalnedex.core.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.activities.WorkoutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.UUID;

import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.core.viewmodels.EarlierWorkout;
import nl.jalnedex.projectx.events.R;

/**
 * A Bluetooth LE heart-rate / cadence sensor on Robolectric's Bluetooth shadows: the workout's start
 * starts the scan, the strap is found and connected, and its measurement notifications carry the
 * bytes a real strap sends.
 */
public class BluetoothSmartSensorManagerTest extends AppTestBase {

    private EventApp app;
    private BluetoothAdapter adapter;

    @Before
    public void bluetoothOnAndSensorChosen() {
        // Ends any workout an earlier test left going, so that this test's start begins a fresh
        // one.
        EarlierWorkout.close();
        app = EventApp.getApp();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is switched on, and the fine and coarse location permissions are granted
        // above, before the workout's start begins the scan.
        shadowOf(adapter).setEnabled(true);
        // As the settings' sensor type list stores it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.sensor_type_key), "bluetooth_smart").commit();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Opens the workout the way the menu does, so the WorkoutActivity gets the intent the main
     * screen started. The idle after the start click lets the scan begin before a device
     * advertises.
     */
    private WorkoutActivity startWorkout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.MenuItemSelected(Navigation.MenuItems.Workout);
        Intent intent = shadowOf(main).getNextStartedActivity();
        WorkoutActivity workout = Robolectric.buildActivity(WorkoutActivity.class, intent).setup().get();
        workout.findViewById(R.id.btnStart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return workout;
    }

    /** A strap that advertises under the name and offers the given measurement characteristics. */
    private BluetoothGatt advertise(String address, String name, UUID service, UUID... measurements) {
        // Gives the device the name under which it advertises; the manager's skip list keys on
        // that name.
        BluetoothDevice strap = ShadowBluetoothDevice.newInstance(address);
        shadowOf(strap).setName(name);
        // Hands the advertisement to the scan callback the manager registered; the idle lets the
        // manager act on it, and the first gatt created for the device is taken as its connection.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(strap, -60, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothGatt gatt = shadowOf(strap).getBluetoothGatts().get(0);
        BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Each measurement characteristic gets the notify property and a client configuration
        // descriptor, and the shadow allows notifications on it so the manager can subscribe.
        for (UUID uuid : measurements) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            c.addDescriptor(new BluetoothGattDescriptor(BluetoothSmartSensorManager.CLIENT_CHARACTERISTIC_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
            gattService.addCharacteristic(c);
            shadowOf(gatt).allowCharacteristicNotification(c);
        }
        // The service is made discoverable before the connection is reported, so it is there when
        // the manager looks for services after connecting.
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(gatt).notifyConnection(address);
        return gatt;
    }

    /** The strap notifies a new value of its measurement. */
    private static void notify(BluetoothGatt gatt, UUID measurement, int... bytes) {
        // Taking ints lets byte values above 127, such as 142, be written without casts at the
        // call site.
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        // Looks through every service the gatt has found for the characteristic with this UUID.
        BluetoothGattCharacteristic c = null;
        for (BluetoothGattService s : gatt.getServices()) {
            if (s.getCharacteristic(measurement) != null) c = s.getCharacteristic(measurement);
        }
        c.setValue(value);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // The callback is called directly, as the stack would call it when the strap sends a
        // value.
        shadow.getGattCallback().onCharacteristicChanged(gatt, c, value);
    }

    /**
     * Each fix lies 0.0001° of latitude further north than the one before, is stamped 3 s after
     * it, and is followed by 3 s of main-looper time.
     */
    private void runTo(LocationManager lm, long t0, int i) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(52.0900 + i * 0.0001);
        l.setLongitude(5.1100);
        l.setAccuracy(5);
        l.setSpeed(3.5f);
        l.setTime(t0 + i * 3000L);
        shadowOf(lm).simulateLocation(l);
        idle(3);
    }

    /** Leaves no workout going for the tests that follow in this JVM. */
    @After
    public void closeWorkout() {
        EarlierWorkout.close();
    }

    @Test
    public void heartRateFromTheStrapShowsAsBpmOnTheStatsTab() throws Exception {
        WorkoutActivity workout = startWorkout();
        BluetoothGatt gatt = advertise("00:11:22:33:44:55", "HRM strap", BluetoothSmartSensorManager.HEART_RATE_SERVICE,
                BluetoothSmartSensorManager.HEART_RATE_MEASUREMENT);
        assertTrue(app.getSensorManager().isConnected());

        // Flags 0: the byte after the flags is the uint8 value 142. The GPS fixes that follow give
        // the stats tab time to update before it is read.
        notify(gatt, BluetoothSmartSensorManager.HEART_RATE_MEASUREMENT, 0x00, 142);
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) runTo(lm, t0, i);

        assertEquals("142", ((TextView) workout.findViewById(R.id.text_heartrate)).getText().toString());
        assertEquals(View.VISIBLE, workout.findViewById(R.id.workout_stats_heartrate_panel).getVisibility());
    }

    @Test
    public void measurementFormatsAndCadence() throws Exception {
        startWorkout();
        BluetoothGatt gatt = advertise("00:11:22:33:44:66", "Combo sensor", BluetoothSmartSensorManager.HEART_RATE_SERVICE,
                BluetoothSmartSensorManager.HEART_RATE_MEASUREMENT, BluetoothSmartSensorManager.RUNNING_CADENCE_MEASUREMENT,
                BluetoothSmartSensorManager.CYCLING_CADENCE_MEASUREMENT);
        BluetoothSmartSensorManager sensor = (BluetoothSmartSensorManager) app.getSensorManager();

        // Flags bit 0 set: the value is a little-endian uint16.
        notify(gatt, BluetoothSmartSensorManager.HEART_RATE_MEASUREMENT, 0x01, 0x2C, 0x01);
        // The uint16 value is 0x2C + 0x01 × 256 = 44 + 256 = 300.
        assertEquals(300, app.getRunData().getHeartBpm());
        // uint8 value followed by an RR interval.
        notify(gatt, BluetoothSmartSensorManager.HEART_RATE_MEASUREMENT, 0x10, 72, 0x20, 0x03);
        // Flags 0x10 mark RR data; the value is still the single byte 72, and the two RR bytes do
        // not change it.
        assertEquals(72, app.getRunData().getHeartBpm());

        // Running speed and cadence: the cadence byte follows the uint16 speed; it replaces the reading.
        notify(gatt, BluetoothSmartSensorManager.RUNNING_CADENCE_MEASUREMENT, 0x00, 0x00, 0x03, 84);
        assertEquals(84, sensor.getSensorDataSet().getCadence().getValue());
        assertFalse(sensor.getSensorDataSet().hasHeartRate());

        // Cycling crank data (flags bit 1): revolutions and event time in 1/1024 s, two revolutions a second.
        notify(gatt, BluetoothSmartSensorManager.CYCLING_CADENCE_MEASUREMENT, 0x02, 100, 0, 0x00, 0x28);
        for (int s = 11; s <= 13; s++) {
            // Each second adds 2 revolutions: at s = 11 that is 102 at time 11264. That makes 2
            // revolutions a second, and 2 × 60 = 120 per minute.
            int revolutions = 100 + (s - 10) * 2;
            int time = s * 1024;
            notify(gatt, BluetoothSmartSensorManager.CYCLING_CADENCE_MEASUREMENT, 0x02, revolutions, 0, time & 0xFF, time >> 8);
        }
        assertEquals(120, sensor.getCadence());
    }

    @Test
    public void aDeviceWithoutMeasurementsIsSkippedAndTheScanGoesOn() throws Exception {
        startWorkout();
        // This service has no measurement characteristic, so the device is put on the skip list
        // and the manager scans again instead of staying connected.
        advertise("00:11:22:33:44:77", "Speaker", UUID.fromString("0000110b-0000-1000-8000-00805f9b34fb"));
        BluetoothSmartSensorManager sensor = (BluetoothSmartSensorManager) app.getSensorManager();
        assertTrue(sensor._skipList.contains("Speaker"));
        assertTrue("scanning again", sensor.isConnecting());

        // The next device, a heart-rate strap, is taken up by the same scan.
        BluetoothGatt gatt = advertise("00:11:22:33:44:88", "HRM strap", BluetoothSmartSensorManager.HEART_RATE_SERVICE,
                BluetoothSmartSensorManager.HEART_RATE_MEASUREMENT);
        notify(gatt, BluetoothSmartSensorManager.HEART_RATE_MEASUREMENT, 0x00, 96);
        assertEquals(96, app.getRunData().getHeartBpm());

        // Stopping the workout closes the connection.
        nl.jalnedex.core.viewmodels.ActivityViewModel.getInstance().doStop();
        // Stopping the workout closes the strap's gatt and drops the app's sensor manager.
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(app.getSensorManager());
    }
}
