/*
 * Holds immutable sensor readings built through nested builders. SensorData pairs an int value
 * with a state, and SensorDataSet pairs a creation time with an optional heart-rate SensorData and
 * an optional cadence SensorData. A SensorDataSet.Builder keeps SensorData builders rather than
 * built values, and builds them only when the set itself is built.
 */
package nl.jalnedex.core.bluetooth;

/**
 * The readings a sensor manager hands out: a state, and a data set holding the latest heart rate
 * and/or cadence with the time it was made. Values are built with builders and do not change.
 */
public final class Sensor {

    private Sensor() {
    }

    public enum SensorState {CONNECTING, CONNECTED, DISCONNECTED, SENDING}

    public static final class SensorData {
        private final int mValue;
        private final SensorState mState;

        private SensorData(Builder builder) {
            mValue = builder.mValue;
            mState = builder.mState;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public int getValue() {
            return mValue;
        }

        public SensorState getState() {
            return mState;
        }

        public static final class Builder {
            private int mValue;
            /**
             * Defaults to SENDING, so a reading built without setState counts as sending.
             */
            private SensorState mState = SensorState.SENDING;

            public Builder setValue(int value) {
                mValue = value;
                return this;
            }

            public Builder setState(SensorState state) {
                mState = state;
                return this;
            }

            public SensorData build() {
                return new SensorData(this);
            }
        }
    }

    public static final class SensorDataSet {
        private final long mCreationTime;
        private final SensorData mHeartRate;
        private final SensorData mCadence;

        private SensorDataSet(Builder builder) {
            mCreationTime = builder.mCreationTime;
            // A part that was never set stays null, and hasHeartRate and hasCadence then report
            // false.
            mHeartRate = builder.mHeartRate == null ? null : builder.mHeartRate.build();
            mCadence = builder.mCadence == null ? null : builder.mCadence.build();
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public long getCreationTime() {
            return mCreationTime;
        }

        public boolean hasHeartRate() {
            return mHeartRate != null;
        }

        public SensorData getHeartRate() {
            return mHeartRate;
        }

        public boolean hasCadence() {
            return mCadence != null;
        }

        public SensorData getCadence() {
            return mCadence;
        }

        public static final class Builder {
            /**
             * Stays 0 unless setCreationTime is called; PolarSensorManager passes wall-clock
             * milliseconds.
             */
            private long mCreationTime;
            private SensorData.Builder mHeartRate;
            private SensorData.Builder mCadence;

            public Builder setCreationTime(long creationTime) {
                mCreationTime = creationTime;
                return this;
            }

            /**
             * Keeps the builder itself, so changes made to it before build() are picked up;
             * passing null drops a heart rate set earlier.
             */
            public Builder setHeartRate(SensorData.Builder heartRate) {
                mHeartRate = heartRate;
                return this;
            }

            public Builder setCadence(SensorData.Builder cadence) {
                mCadence = cadence;
                return this;
            }

            /**
             * Each call builds fresh SensorData from the stored builders, so one builder can make
             * several independent sets.
             */
            public SensorDataSet build() {
                return new SensorDataSet(this);
            }
        }
    }
}
