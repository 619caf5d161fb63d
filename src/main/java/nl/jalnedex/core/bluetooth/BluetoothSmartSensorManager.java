/*
 * Finds a Bluetooth LE heart-rate or cadence sensor, connects to it over GATT and turns its
 * notifications into sensor readings. setupChannel starts a scan limited to 35 seconds, and the
 * first named device not on the skip list stops the scan and is connected on the main looper.
 * After service discovery, each heart-rate, cycling or running cadence measurement characteristic
 * gets notifications enabled through a queue of descriptor writes; a device offering none of them
 * goes on the skip list and scanning resumes. Incoming values update either _sensorDataSet (heart
 * rate, running cadence) or mCurrentCadence (cycling). Unexpected GATT states restart the adapter
 * through a broadcast receiver that re-enables it once it reports off, and onDestroy tears down
 * the receiver, scan, timeout and GATT connection.
 */
package nl.jalnedex.core.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import nl.jalnedex.core.BaseApplication;

@SuppressLint("NewApi") 
public class BluetoothSmartSensorManager extends SensorManager  {

    private static final String TAG = "BluetoothSmartSensorManager";

    private BaseApplication mApp;

    private Context _context;
    private Handler mHandler = new Handler();
    private BluetoothAdapter _bluetoothAdapter;
    private boolean _isScanning; // Scanning for devices (will stop automatically)
    private boolean _isConnecting; // Connection attempt is on-going (will stop automatically)
    /**
     * Set by restartAdapter so the receiver turns the adapter back on only after an off state this
     * class asked for; cleared once enable is called.
     */
    private boolean _requestingBluetoothRestart;

    /**
     * Bluetooth SIG assigned numbers in the standard 128-bit base UUID form; this class matches
     * only the three measurement characteristics and the configuration descriptor.
     */
    public static final UUID HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID CYCLING_CADENCE_SERVICE = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    public static final UUID RUNNING_CADENCE_SERVICE = UUID.fromString("00001814-0000-1000-8000-00805f9b34fb");

    public static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    public static final UUID CYCLING_CADENCE_MEASUREMENT = UUID.fromString("00002A5B-0000-1000-8000-00805f9b34fb");
    public static final UUID RUNNING_CADENCE_MEASUREMENT = UUID.fromString("00002A53-0000-1000-8000-00805f9b34fb");

    /**
     * Client Characteristic Configuration descriptor: writing ENABLE_NOTIFICATION_VALUE to it
     * makes the peripheral send notifications, which setCharacteristicNotification alone only lets
     * the local stack deliver.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Last cycling cadence from CadenceCounter, reset to 0 whenever the crank data restarts; read
     * through getCadence rather than through _sensorDataSet.
     */
    private int mCurrentCadence = 0;

    private CadenceCounter mCadenceCounter = new CadenceCounter();

    protected BluetoothGatt _bluetoothGatt;
    private Sensor.SensorDataSet _sensorDataSet = null;
    /**
     * Descriptor writes waiting their turn: the head is the write in flight, and the next one
     * starts only from onDescriptorWrite, so writes go out one at a time. It is locked on its own
     * monitor because both GATT callbacks and subscribeToCharacteristic touch it.
     */
    private final ArrayList<BluetoothGattDescriptor> _pendingDescriptorWrites = new ArrayList<>();

    /**
     * Names of devices that connected but offered no supported measurement; onLeScan ignores
     * devices with these names for the life of this object.
     */
    public ArrayList<String> _skipList = new ArrayList<>();


    //region Constructors / basics

    public BluetoothSmartSensorManager(BaseApplication application, Context context) {
        _context = context;
        mApp = application;

        _bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (!isEnabled()) {
            Log.d(TAG, "Sensor is disabled");
        }
    }

    public int getCadence() {
        return mCurrentCadence;
    }

    @Override
    public boolean isConnecting() { return (_isScanning || _isConnecting); }

    @Override
    public boolean isEnabled() {
        return (_bluetoothAdapter != null && _bluetoothAdapter.isEnabled());
    }

    //endregion


    //region Bluetooth Master

    @Override
    protected void setupChannel() {
        scanLeDevice(true);
    }

    private void cancelScan() {
        Log.d(TAG, "Scanning is now OFF.");
        _isScanning = false;
    }

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            Log.d(TAG, "Scanning is now ON.");
            _isScanning = true;

            // Listen for bluetooth adapter state changes.
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registered on every scan start; onDestroy unregisters it and catches the error if it
            // was never registered.
            _context.registerReceiver(mReceiver, filter);

            setSensorState(Sensor.SensorState.CONNECTING);

            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(_cancelScanOnTimeoutRunnable, 35000);

            // startLeScan reports every advertising device to _leScanCallback until stopLeScan is
            // called with the same callback object.
            _bluetoothAdapter.startLeScan(_leScanCallback);
            Log.d(TAG, "Scanning for LE bluetooth devices now...");
        } else {
            setSensorState(Sensor.SensorState.DISCONNECTED);
            cancelScan();
            _bluetoothAdapter.stopLeScan(_leScanCallback);
            Log.d(TAG, "Stopped LE bluetooth devices scan.");
        }
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback _leScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Devices are told apart by name only, so once a name is listed every device
                    // sharing that name is skipped.
                    if(_skipList.contains(device.getName())) {
                        Log.d(TAG, "Skipping LE device: " + device.getName() + ".");
                    }
                    else {
                        // Only the first named device seen while scanning is taken; _isScanning is
                        // cleared right after, so callbacks already queued fall to the else branch
                        // instead of opening a second connection.
                        if (_isScanning && device.getName() != null) {
                            Log.d(TAG, "Found LE device: " + device + " (" + device.getName() + ")");
                            _isConnecting = true;
                            _bluetoothAdapter.stopLeScan(_leScanCallback);
                            cancelScan();

                            // connectGatt is posted to the main looper rather than called on the
                            // scan callback thread; autoConnect false asks for a direct connection
                            // attempt.
                            new Handler(_context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    _bluetoothGatt = device.connectGatt(_context, false, _gattCallback);
                                }
                            });

                        } else {
                            Log.d(TAG, "Found LE device: " + device.getName() + " but skipping for now to prevent duplicate connections.");
                        }
                    }
                }
            };

    // Cancel scanning runnable.
    private final Runnable _cancelScanOnTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The state is lowered to DISCONNECTED only while it is still CONNECTING, so a state
            // already set by a connection is not overwritten.
            if(getSensorState() == Sensor.SensorState.CONNECTING) {
                setSensorState(Sensor.SensorState.DISCONNECTED);
            }
            cancelScan(); // Scan disabled
            _bluetoothAdapter.stopLeScan(_leScanCallback);
            Log.d(TAG, "Timeout for LE bluetooth devices scan.");
        }
    };

    /**
     * Gatt Callback
     */

    private final BluetoothGattCallback _gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any reported state ends the connection attempt, so isConnecting turns false here
            // even when the new state is neither connected nor disconnected.
            _isConnecting = false;

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setSensorState(Sensor.SensorState.CONNECTED);
                Log.i(TAG, "Connected to GATT server, attempting to start service discovery.");
                // The scan timeout from setupChannel may still be pending; removing it keeps it
                // from firing later against a sensor that is already connected.
                mHandler.removeCallbacks(_cancelScanOnTimeoutRunnable);
                _bluetoothGatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                setSensorState(Sensor.SensorState.DISCONNECTED);
                Log.i(TAG, "Disconnected from GATT server.");
            } else {
                Log.i(TAG, "Unknonw GATT server state, restarting adapter now.");
                // States other than connected or disconnected lead to a full adapter restart
                // through restartAdapter and mReceiver.
                restartAdapter();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "GATT is discoverd.");
                synchronized (_pendingDescriptorWrites) {
                    // Discovery starts from an empty queue, so writes left over from an earlier
                    // device cannot keep the first write below from starting.
                    _pendingDescriptorWrites.clear();
                }
                boolean hrFound = false;
                boolean cadFound = false;
                for (BluetoothGattService gattService : _bluetoothGatt.getServices()) {
                    for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                        // Characteristics are matched by UUID across all services, so a device
                        // offering several of them is subscribed to each, in discovery order.
                        if (HEART_RATE_MEASUREMENT.equals(gattCharacteristic.getUuid())) {
                            Log.i(TAG, "GATT HR found!");
                            subscribeToCharacteristic(gattCharacteristic);
                            hrFound = true;
                        }
                        if (CYCLING_CADENCE_MEASUREMENT.equals(gattCharacteristic.getUuid())) {
                            Log.i(TAG, "GATT Cycling Cadence found!");
                            subscribeToCharacteristic(gattCharacteristic);
                            cadFound = true;
                        }
                        if (RUNNING_CADENCE_MEASUREMENT.equals(gattCharacteristic.getUuid())) {
                            Log.i(TAG, "GATT Running Cadence found!");
                            subscribeToCharacteristic(gattCharacteristic);
                            cadFound = true;
                        }
                    }
                }
                // A device with none of the three measurements is listed by name and closed, and
                // scanning restarts with a fresh 35-second timeout, so onLeScan can pick another
                // device.
                if(!hrFound && !cadFound) {
                    _skipList.add(_bluetoothGatt.getDevice().getName());
                    gatt.disconnect();
                    gatt.close();
                    setSensorState(Sensor.SensorState.CONNECTING);
                    Log.d(TAG, "Scanning is now back ON.");
                    _isScanning = true;
                    mHandler.postDelayed(_cancelScanOnTimeoutRunnable, 35000);
                    _bluetoothAdapter.startLeScan(_leScanCallback);
                    Log.i(TAG, "Ignoring device: " + gatt.getDevice().getName());
                }
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
                // Failed discovery is handled like an unknown connection state: the adapter is
                // restarted.
                restartAdapter();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Reads and notifications share one decoder, so a value arriving either way
                // updates the same fields.
                handleGattUpdate(characteristic);
            } else {
                Log.i(TAG, "GATT data received: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            handleGattUpdate(characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (_pendingDescriptorWrites) {
                if (!_pendingDescriptorWrites.isEmpty()) {
                    // The head is the write that just finished; it is dropped whatever the status,
                    // and the next queued descriptor is written. Example: heart rate and running
                    // cadence found gives a queue of two; the first is written in
                    // subscribeToCharacteristic, the second here once the first completes.
                    _pendingDescriptorWrites.remove(0);
                }
                if (!_pendingDescriptorWrites.isEmpty()) {
                    Log.i(TAG, "GATT descriptor written: " + gatt.writeDescriptor(_pendingDescriptorWrites.get(0)));
                }
            }
        }
    };

    private int mLastCrankEventTimeInS = 0;
    private int mLastCrankRevolutions = 0;
    private Date mLastCrankEventTime = null;

    private void subscribeToCharacteristic(BluetoothGattCharacteristic characteristic) {
        Log.i(TAG, "GATT notification created: " + _bluetoothGatt.setCharacteristicNotification(characteristic, true));
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION);
        // Precondition: the characteristic carries the configuration descriptor, since
        // getDescriptor returns null otherwise. The value takes effect only when the descriptor is
        // written.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        synchronized (_pendingDescriptorWrites) {
            _pendingDescriptorWrites.add(descriptor);
            // Size 1 means nothing else is in flight, so this write starts now; otherwise
            // onDescriptorWrite starts it after the earlier ones complete.
            if (_pendingDescriptorWrites.size() == 1) {
                Log.i(TAG, "GATT descriptor written: " + _bluetoothGatt.writeDescriptor(descriptor));
            }
        }
    }

    private void handleGattUpdate(BluetoothGattCharacteristic characteristic) {

        //region Services and Characteristics

        if (HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            // Bit 0 of the flags byte selects the heart-rate width: set means a little-endian
            // uint16 at offset 1, clear means a uint8. Example: bytes 0x01, 0x2C, 0x01 give 300;
            // bytes 0x00, 0x48 give 72.
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format = -1;
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;

            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
            }
            final int heartRate = characteristic.getIntValue(format, 1);

            Log.d(TAG, "Received heart rate: " + heartRate);
            Sensor.SensorData.Builder sensorDataBuilder = Sensor.SensorData.newBuilder()
                    .setValue(heartRate).setState(Sensor.SensorState.SENDING);
            // Each reading replaces the whole data set, so it holds heart rate only until a
            // running cadence value replaces it.
            _sensorDataSet = Sensor.SensorDataSet.newBuilder().setCreationTime(System.currentTimeMillis()).setHeartRate(sensorDataBuilder).build();
        }

        if (CYCLING_CADENCE_MEASUREMENT.equals(characteristic.getUuid())) {
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0); // 8 bit ints, starting index 0
            Log.d(TAG, "getIntValue flag: " + flag);
            // Bit 0 marks wheel data and bit 1 crank data; offset starts at 0, and the +1 in the
            // reads below skips the flags byte.
            boolean hasWheelRevolutionData = (flag & 0x01) != 0;
            boolean hasCrankRevolutionData = (flag >> 1 &0x01) != 0;
            int offset = 0;

            if(hasWheelRevolutionData) {
                offset += 6; //wheel revolutions (uint32) + last wheel event time (uint16)
            }

            Log.d(TAG, "Received cadance: wheel? " + hasWheelRevolutionData + "; crank? " + hasCrankRevolutionData);

            if(hasCrankRevolutionData) {

                // Crank revolutions is a uint16 right after any wheel fields, and the crank event
                // time is a uint16 in 1/1024 s units, rounded to whole seconds. Example without
                // wheel data: revolutions at byte 1, time at byte 3; a raw time of 5120 gives 5 s,
                // and 2560 gives 2.5, which Math.round turns into 3.
                int crankRevolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 1);
                int crankEventTimeInS = (int) Math.round(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 1 + 2) / 1024D);

                // Both counters are uint16 and wrap, so a time or revolution count smaller than
                // the last one is handled as a restart: the baseline is taken again, a fresh
                // CadenceCounter is made, and cadence stays 0 for this packet. A last time of 0
                // also counts as a first run.
                if(mLastCrankEventTimeInS == 0 || crankEventTimeInS < mLastCrankEventTimeInS || crankRevolutions < mLastCrankRevolutions) {
                        //first run or overflow
                        mLastCrankEventTimeInS = crankEventTimeInS;
                        mLastCrankRevolutions = crankRevolutions;
                        mLastCrankEventTime = new Date();
                        mCadenceCounter = new CadenceCounter();
                        mCurrentCadence = 0;
                        Log.d(TAG, "Cadance crank init: t=" + crankEventTimeInS + "s; spins=" + crankRevolutions);
                }
                else {
                    // The counter gets the running revolution total and the event time in
                    // milliseconds rebuilt from whole seconds, so every time it sees is a multiple
                    // of 1000.
                    mCurrentCadence = mCadenceCounter.getEventsPerMinute(crankRevolutions, crankEventTimeInS * 1000);

                    Log.d(TAG, "Current cadence = " + mCurrentCadence);
                    Log.d(TAG, "lastCrankEventTimeInS: " + crankEventTimeInS);

                    mLastCrankEventTimeInS = crankEventTimeInS;
                    mLastCrankRevolutions = crankRevolutions;
                    mLastCrankEventTime = new Date();
                }

            }

        }

        if (RUNNING_CADENCE_MEASUREMENT.equals(characteristic.getUuid())) {
            characteristic.getProperties();

            // Running data is read at fixed offsets after the flags byte, with no flags bits
            // checked: a uint16 at 1 and the uint8 cadence at 3.
            int offset = 1;
            int spmValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            offset += 2;

            final int cadence = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);

            Log.d("Bluetooth", "Received cadance (running): " + cadence);
            // Running cadence replaces _sensorDataSet just as heart rate does, so whichever value
            // came last wins.
            _sensorDataSet = Sensor.SensorDataSet.newBuilder().setCreationTime(System.currentTimeMillis()).setCadence(Sensor.SensorData.newBuilder().setValue(cadence)).build();
        }

        //endregion
    }

    //endregion


	/*
     * Restarts the Bluetooth adapter by disabling it; once the receiver gets
	 * the 'Bluetooth is now disabled' state change, it enables the adapter
	 * again.
	 */

    private void restartAdapter() {
        // The restart flag is set before disable, so the STATE_OFF broadcast that follows sees it.
        // If the adapter is already off, no broadcast follows and the flag stays set until the
        // next off state.
        cancelScan();
        _requestingBluetoothRestart = true;
        if (_bluetoothAdapter != null && _bluetoothAdapter.isEnabled()) {
            _bluetoothAdapter.disable();
        }
    }

	/*
     * To track changes to the Bluetooth state (to detect when the adapter has
	 * turned off again, so I can turn it on)
	 */

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the fallback when the extra is missing; it matches no case and is
                // ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        cancelScan();
                        Log.i(TAG, "Bluetooth off");
                        // Only an off state requested by restartAdapter turns the adapter back on;
                        // any other off state leaves it off.
                        if (_requestingBluetoothRestart) {
                            Log.i(TAG, "Requesting bluetooth restart now");
                            _bluetoothAdapter.enable();
                            _requestingBluetoothRestart = false;
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.i(TAG, "Turning Bluetooth off...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.i(TAG, "Bluetooth on");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.i(TAG, "Turning Bluetooth on...");
                        break;
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        Log.d(TAG, "Disconnection Bluetooth Smart (and unregistering receiver.");
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, as when no scan was ever started.
            _context.unregisterReceiver(mReceiver);
        } catch (Exception ex) {
            // just a protection to prevent the unregisterReceiver from crashing the app
        }
        cancelScan();
        // Removing the pending timeout keeps it from calling stopLeScan and changing the state
        // after teardown.
        mHandler.removeCallbacks(_cancelScanOnTimeoutRunnable);
        if (_bluetoothAdapter != null) {
            _bluetoothAdapter.stopLeScan(_leScanCallback);
        }
        if (_bluetoothGatt == null) {
            return;
        };
        // close releases the GATT client, and nulling the field makes a second onDestroy return
        // early.
        _bluetoothGatt.close();
        _bluetoothGatt = null;
    }

    @Override
    public Sensor.SensorDataSet getSensorDataSet() {
        // Null until the first heart-rate or running cadence value arrives; the cycling branch
        // never sets it, and that cadence is read through getCadence.
        return _sensorDataSet;
    }

}
