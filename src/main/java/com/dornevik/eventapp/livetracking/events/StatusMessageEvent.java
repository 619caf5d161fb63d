/*
 * Wraps one message string, fixed at construction and exposed only through a getter.
 */
package com.dornevik.eventapp.livetracking.events;

public class StatusMessageEvent {
    private String mMessage;
    public StatusMessageEvent (String message){
        mMessage = message;
    }

    public  String getMessage(){
        return  mMessage;
    }
}
