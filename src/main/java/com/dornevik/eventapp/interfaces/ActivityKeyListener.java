package com.dornevik.eventapp.interfaces;

import android.view.KeyEvent;

/**
 * Lets a fragment handle the action-bar back button and hardware keys of its host activity.
 * A null result means "not handled", so the activity goes on with its own handling.
 */
public interface ActivityKeyListener {
    Boolean onMenuBackDown();
    Boolean onKeyListenerDown(int keyCode, KeyEvent event);
}
