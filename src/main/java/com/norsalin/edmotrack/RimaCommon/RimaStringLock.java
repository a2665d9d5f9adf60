package com.norsalin.edmotrack.RimaCommon;

/**
 * One string shared by two threads: the activity-result path writes it and the location callback
 * reads it.
 */
public class RimaStringLock {

    private String strMessage;

    public RimaStringLock(String theMessage) {
        strMessage = theMessage;
    }

    public synchronized void setMessage(String theMessage) {
        strMessage = theMessage;
    }

    public synchronized String getMessage() {
        return strMessage;
    }
}
