/*
 * Uploads stored recordings in a background task, one JSON POST at a time, and deletes each row
 * the server confirms. syncData checks either Wi-Fi or any connection, according to the user's
 * setting, and starts a SendRecordTask. performSync walks getRecentRecords, posts each row through
 * RimaSendHttp and stops at the first failure or unexpected reply. The last-sync time is saved and
 * a broadcast sent only when no error was flagged. mContext and objUserInfo are set by syncData
 * and read later on the background thread.
 */
package com.norsalin.edmotrack.RimaNetwork;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.norsalin.edmotrack.R;
import com.norsalin.edmotrack.RimaCommon.RimaCommonFunctions;
import com.norsalin.edmotrack.RimaDataBase.RimaDBHelper;
import com.norsalin.edmotrack.RimaSetting.RimaAppSetting;
import com.norsalin.edmotrack.RimaSetting.RimaUserManager;
import com.norsalin.edmotrack.RimaSingleton;

import java.text.DateFormat;
import java.util.Date;

public class RimHttpSendHelper {
    private static final String TAG = "HttpHelper";

    long lngCounter=0;
    RimaUserManager.UserInfo objUserInfo;

    Context mContext;

    /**
     * Returns whether the selected network check passed. True means a task was started, not that
     * any data was sent.
     */
    public synchronized  boolean syncData(Context context, RimaUserManager.UserInfo theUserInfo) {
        mContext = context;
        boolean isNetworkAvailable;
        objUserInfo = theUserInfo;
        if (objUserInfo.UseWifiOnly) {
            isNetworkAvailable = RimaCommonFunctions.isWifiConnected(mContext);
        } else {
            isNetworkAvailable = RimaCommonFunctions.isInternetConnected(mContext);
        }

        if (isNetworkAvailable) {
            SendRecordTask mSendTask = new SendRecordTask();
            mSendTask.execute((Void) null);
        }

        return isNetworkAvailable;

    }
    /**
     * Saves the current date and time as formatted text in the app settings, then sends a
     * broadcast with this action so registered receivers learn that a sync finished.
     */
    private void sendBrod(){
        RimaAppSetting  objAppSettting= new RimaAppSetting();
        objAppSettting.SaveLastSync(DateFormat.getDateTimeInstance().format(new Date()));
        Intent i=new Intent("com.norsalin.edmotrack.LastUpdateBroadcast");
        mContext.sendBroadcast(i);


    }


    public class SendRecordTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by performSync when its loop stopped on an error, then checked in doInBackground
         * after performSync returns.
         */
        boolean blnhasErr =false;

        SendRecordTask() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // An empty table also qualifies for the broadcast, because the loop never runs and the
            // count stays 0.
            int intResult = performSync();
            if (!blnhasErr && intResult == 0) {
                sendBrod();
            }
            return true;
        }

        protected int performSync() {
            RimaDBHelper objData = RimaSingleton.getInstance().getDbHelper();
            Cursor cursor = objData.getRecentRecords();
            // One request object is reused for every row. cursorToObject overwrites the row
            // fields, while uid and TK from the constructor stay the same.
            RimaRecordingRequest mRequest = new RimaRecordingRequest(objUserInfo);
            RimaNetworkResponse result;
            String URI = "https://trips.example/api/tripmanager";
            int intRes;
            cursor.moveToFirst();
            cursor.getCount();
            int intNoErr = 0;
            blnhasErr = false;
            while (!cursor.isAfterLast()) {
                mRequest = mRequest.cursorToObject(cursor);
                result = RimaSendHttp.Post(URI, mRequest);
                // A transport error or a null body counts as a failure and ends the loop. This row
                // and every later row stay in the database for the next sync.
                if (result.HasError || result.Response == null) {
                    Log.d(TAG, "Send err " + result.ErrMessage + " -" + String.valueOf(result.HttpResponseCode));
                    intNoErr++;
                    blnhasErr = true;
                    break;
                }

                // The server answers with the record id when the record was accepted
                if (result.Response.equalsIgnoreCase(String.valueOf(mRequest.MID)))
                {
                    objData.deleteRecording(mRequest.MID);
                    Log.d(TAG, "Sent " + result.Response);
                    intNoErr = 0;
                }
                else {
                    // Any reply other than the echoed id is read as an integer code. A body that
                    // is not a number is logged as a sync error.
                    try {
                        intRes = Integer.parseInt(result.Response);
                    } catch (NumberFormatException e) {
                        intRes = 0;
                    }
                    // Example: a body of -20 raises the login notification. Any other negative
                    // value, such as -5, is logged as a connection error. Zero, which is also what
                    // a non-numeric body becomes, or any positive value is logged together with
                    // the record details.
                    if (intRes < 0) {

                        if (intRes == -20) {
                            Log.d(TAG, "UserPass Err:" + result.Response);
                            int resourceID = R.drawable.ic_report_white_24dp;
                            String strNotificationMessage = "Username/password is not valid.\nPlease click here to login.";

                            RimaCommonFunctions.createNotificationNew(mContext,strNotificationMessage,resourceID,185);
                        } else {
                            Log.d(TAG, "Sync Connection Err (" + mRequest.MID + ")");
                        }
                    } else {

                        Log.d(TAG, "Sync Err (" + mRequest.MID + "): " + mRequest.SYS + "!!!" + result.Response + " " + mRequest.COM + "!!!" + mRequest.Mes);
                    }
                    // Every reply other than the echoed id counts as an error and stops the loop,
                    // so no later row is sent in this run.
                    intNoErr++;
                    blnhasErr = true;
                    break;
                }

                    // Reached only after the server confirmed the row and it was deleted.
                    cursor.moveToNext();
            }
            cursor.close();
            // Returns 0 after a run with no failure, or 1 after a break. A confirmed row resets
            // the count to 0, and each failure breaks right after incrementing it.
            return intNoErr;

        }

        @Override
        protected void onPostExecute(final Boolean success) {

        }

        @Override
        protected void onCancelled() {

        }
    }
}
