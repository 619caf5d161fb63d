/*
 * Starts a workout from the workout screen's button with Bluetooth on and a strap address saved in
 * the settings. It then feeds bytes into the shadow socket for that address and checks that the
 * parsed heart rate reaches the run data. The workout engine is shared between tests, so the
 * earlier workout is closed first. Stopping at the end must leave the app with no sensor manager.
 */
package nl.jalnedex.core.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.WorkoutActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.util.UUID;

import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.jalnedex.core.viewmodels.EarlierWorkout;
import nl.jalnedex.projectx.events.R;

/**
 * The default sensor type: a classic-Bluetooth strap on the serial port profile, at the address
 * chosen in the settings, sending WearLink packets.
 */
public class PolarSensorManagerTest extends AppTestBase {

    @Test
    public void theDefaultSensorTypeReadsTheChosenStrapsPackets() throws Exception {
        // Without this, an earlier test's running workout could take the start click below.
        EarlierWorkout.close();
        EventApp app = EventApp.getApp();
        // Granted on the application's shadow so the permission checks made when the workout
        // starts succeed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // This is the address the test later looks up on the adapter; commit writes synchronously,
        // so the value is stored before the screen is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.bluetooth_sensor_key), "00:22:D0:11:22:33").commit();

        WorkoutActivity workout = Robolectric.buildActivity(WorkoutActivity.class).setup().get();
        workout.findViewById(R.id.btnStart).performClick();
        // Running the work that the click posted leaves the app holding a PolarSensorManager.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSensorManager() instanceof PolarSensorManager);

        BluetoothDevice strap = adapter.getRemoteDevice("00:22:D0:11:22:33");
        // The test relies on the same device and serial port profile UUID giving it the socket the
        // manager reads from.
        BluetoothSocket socket = strap.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        OutputStream in = shadowOf(socket).getInputStreamFeeder();
        // A stray byte, then a packet split over two reads: 0xFE, length 6, 0xFF - 6, sequence, status, heart rate.
        in.write(new byte[]{0x12, (byte) 0xFE, 0x06, (byte) 0xF9});
        // The first write ended partway through the packet, so the parser must keep the partial
        // header until these three bytes complete it.
        in.write(new byte[]{0x01, (byte) 0xF1, 77});
        in.flush();
        // Polls until the run shows 77, the packet's last byte.
        waitFor(() -> app.getRunData().getHeartBpm() == 77);
        assertTrue(app.getSensorManager().isConnected());


        // Stopping through the shared view model must release the manager.
        ActivityViewModel.getInstance().doStop();
        assertEquals(null, app.getSensorManager());
    }
}
