/*
 * Connects to the strap on a background thread, reads bytes into a buffer, and parse turns each
 * whole packet into a new data set that getSensorDataSet hands out. The state goes CONNECTING,
 * then CONNECTED once the socket opens, then SENDING with each packet. It becomes DISCONNECTED
 * when no usable address is set or when the read loop ends for any reason. onDestroy interrupts
 * the reader and closes the socket so that a blocked read can end.
 */
package nl.jalnedex.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import nl.jalnedex.core.BaseApplication;

/**
 * A classic-Bluetooth heart-rate strap (Polar WearLink protocol) on the serial port profile, at the
 * address chosen in the settings. Each packet is: 0xFE, its length n (at least 6), 0xFF - n, a
 * sequence number below 16, a status byte, the heart rate, then optional RR intervals.
 */
public class PolarSensorManager extends SensorManager {
    private static final String TAG = "PolarSensorManager";
    /**
     * The well-known serial port profile UUID, used to open the RFCOMM channel.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BaseApplication mApp;
    private final BluetoothAdapter mAdapter;
    private volatile BluetoothSocket mSocket;
    private Thread mReader;
    /**
     * Written on the reader thread and read by callers on other threads, hence volatile; it stays
     * null until the first valid packet arrives.
     */
    private volatile Sensor.SensorDataSet mSensorDataSet;

    public PolarSensorManager(BaseApplication app, Context context) {
        mApp = app;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public boolean isEnabled() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    @Override
    protected void setupChannel() {
        String address = mApp.getSettings().getBluetoothSensorAddress();
        // A null or malformed address, including one with lowercase hex, stops here before
        // getRemoteDevice is called.
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.i(TAG, "No sensor chosen in the settings.");
            setSensorState(Sensor.SensorState.DISCONNECTED);
            return;
        }
        setSensorState(Sensor.SensorState.CONNECTING);
        final BluetoothDevice device = mAdapter.getRemoteDevice(address);
        mReader = new Thread() {
            @Override
            public void run() {
                read(device);
            }
        };
        mReader.start();
    }

    private void read(BluetoothDevice device) {
        try {
            mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            mSocket.connect();
            setSensorState(Sensor.SensorState.CONNECTED);
            InputStream in = mSocket.getInputStream();
            byte[] buffer = new byte[256];
            int length = 0;
            while (!Thread.currentThread().isInterrupted()) {
                // Reads into the free space after the bytes kept from earlier reads. Parse leaves
                // at most 254 bytes, since a packet is at most 255 long, so there is always room
                // to read.
                int count = in.read(buffer, length, buffer.length - length);
                if (count < 0)
                    break;
                length = parse(buffer, length + count);
            }
        } catch (IOException | SecurityException ex) {
            Log.i(TAG, "Sensor connection ended: " + ex.getMessage());
        } finally {
            // Runs on every exit, so the socket is always closed and the state always ends
            // DISCONNECTED.
            closeSocket();
            setSensorState(Sensor.SensorState.DISCONNECTED);
        }
    }

    /**
     * Takes every whole packet from the start of the buffer and moves the rest to the front.
     * Bytes that do not start a valid packet are skipped. Returns the length left.
     */
    int parse(byte[] buffer, int length) {
        int i = 0;
        while (length - i >= 6) {
            int size = buffer[i + 1] & 0xFF;
            // Example: FE 06 F9 00 00 48 is valid, because 0xFF - 6 is 0xF9 and sequence 0 is
            // below 16, and it gives a heart rate of 0x48, which is 72.
            boolean valid = (buffer[i] & 0xFF) == 0xFE && size >= 6 && (buffer[i + 2] & 0xFF) == 0xFF - size
                    && (buffer[i + 3] & 0xFF) < 16;
            if (!valid) {
                // Resynchronises by sliding one byte at a time until a valid header lines up.
                i++;
                continue;
            }
            // A valid header whose packet has not fully arrived is kept for the next read.
            if (length - i < size)
                break;
            int heartRate = buffer[i + 5] & 0xFF;
            mSensorDataSet = Sensor.SensorDataSet.newBuilder().setCreationTime(System.currentTimeMillis())
                    .setHeartRate(Sensor.SensorData.newBuilder().setValue(heartRate).setState(Sensor.SensorState.SENDING)).build();
            setSensorState(Sensor.SensorState.SENDING);
            i += size;
        }
        System.arraycopy(buffer, i, buffer, 0, length - i);
        return length - i;
    }

    private void closeSocket() {
        // Takes the field once into a local and clears it, so the null check and the close act on
        // the same socket.
        BluetoothSocket socket = mSocket;
        mSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mReader != null)
            mReader.interrupt();
        closeSocket();
    }

    @Override
    public Sensor.SensorDataSet getSensorDataSet() {
        return mSensorDataSet;
    }
}
