/*
 * Holds one stored recording read from a cursor by column position: 0 message id, 1 content, 2
 * timestamp, 3 point count, 4 status.
 */
package com.norsalin.edmotrack.RimaNetwork.RecordingsVolleyOld;

import android.database.Cursor;

public class RimaRecordingRequestOld {
    Long MessageID;
    String MainContent;
    int NoPints;
    Long TimeStamp;
    int Status;

    RimaRecordingRequestOld(){

    }
    RimaRecordingRequestOld(Cursor mCurser)
    {
        cursorToObject(mCurser);
    }

    /**
     * The cursor must already be on a valid row; returns this so the call can be chained.
     */
    public  RimaRecordingRequestOld cursorToObject(Cursor mCurser)
    {
        this.MessageID = mCurser.getLong(0);
        this.MainContent =mCurser.getString(1);
        this.TimeStamp =mCurser.getLong(2);
        this.NoPints =mCurser.getInt(3);
        this.Status =mCurser.getInt(4);
        return this;
    }

}
