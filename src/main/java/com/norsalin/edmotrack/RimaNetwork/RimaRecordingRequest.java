/*
 * Body of one upload. Gson serializes it using the field names, and it combines user identity from
 * the constructor with row fields filled by cursorToObject.
 */
package com.norsalin.edmotrack.RimaNetwork;

import android.database.Cursor;

import com.norsalin.edmotrack.RimaCommon.RimaCommonFunctions;
import com.norsalin.edmotrack.RimaSetting.RimaUserManager;

public class RimaRecordingRequest {
     int uid;

    int MT=1;
    int OS=1;
    String TK;
    Long DT;
    Long MID;
    Long MDT;
    String Mes;
    String COM;
    String SYS;
    int TO;


    RimaRecordingRequest(){

    }
    RimaRecordingRequest(Cursor mCurser)
    {
        cursorToObject(mCurser);
    }

    RimaRecordingRequest(RimaUserManager.UserInfo objUser)
    {
        this.uid=objUser.Id;
        this.TK=objUser.Token;
    }

    /**
     * Reads columns 0, 1, 4 and 5 and stamps DT and TO with the current time, so every row sent
     * carries a fresh send time. uid, TK, MT and OS are left unchanged.
     */
    public  RimaRecordingRequest cursorToObject(Cursor mCurser)
    {
        DT = RimaCommonFunctions.GetUnixTime();
        TO = RimaCommonFunctions.GetTimeOffset();
        this.MID = mCurser.getLong(0);
        this.Mes =mCurser.getString(1);
        this.COM =mCurser.getString(4);
        this.SYS =mCurser.getString(5);
        return this;
    }

}
