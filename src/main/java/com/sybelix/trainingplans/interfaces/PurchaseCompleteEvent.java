package com.sybelix.trainingplans.interfaces;

/**
 * Bus event telling whether the purchase of a paid training plan went through.
 */
public class PurchaseCompleteEvent {
    public boolean isOk;

    public PurchaseCompleteEvent(boolean isOk) {
        this.isOk = isOk;
    }
}
