package com.dornevik.eventapp.livetracking.events;

/**
 * A mail class used for sharing data.
 */
public class LiveErrorEvent {
    public int ErrorCode;
    public Throwable Error;

    /**
     * The only code defined here; ErrorCode itself accepts any int.
     */
    public static final int SEARCH_ERROR = 1;

    public LiveErrorEvent(int errorCode, Throwable error){
        this.ErrorCode = errorCode;
        this.Error = error;
    }
}
