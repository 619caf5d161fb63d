package nl.jalnedex.core.bluetooth;

/**
 * Base of the heart-rate and cadence sensor managers. onStartTrack opens the channel to the
 * sensor; shutdown closes it. The latest reading is in getSensorDataSet.
 */
public abstract class SensorManager {
    private Sensor.SensorState mSensorState = Sensor.SensorState.DISCONNECTED;

    public abstract boolean isEnabled();

    /**
     * Starts looking for or connecting to the sensor.
     */
    protected abstract void setupChannel();

    /**
     * Closes the connection and frees what the manager holds.
     */
    public abstract void onDestroy();

    /**
     * The latest reading, or null when none came in yet.
     */
    public abstract Sensor.SensorDataSet getSensorDataSet();

    public boolean isConnecting() {
        return mSensorState == Sensor.SensorState.CONNECTING;
    }

    public boolean isConnected() {
        return mSensorState == Sensor.SensorState.CONNECTED || mSensorState == Sensor.SensorState.SENDING;
    }

    public void onStartTrack() {
        setupChannel();
    }

    public void shutdown() {
        onDestroy();
        setSensorState(Sensor.SensorState.DISCONNECTED);
    }

    public Sensor.SensorState getSensorState() {
        return mSensorState;
    }

    public void setSensorState(Sensor.SensorState state) {
        mSensorState = state;
    }
}
