/*
 * Declares a position lookup from an x/y velocity pair and a scroll-position query.
 */
package com.dornevik.eventapp.ui.controls.snappyrecyclerview;

public interface SnappyInterface {
    int getPositionForVelocity(int velocityX, int velocityY);

    int getFixScrollPos();
}
