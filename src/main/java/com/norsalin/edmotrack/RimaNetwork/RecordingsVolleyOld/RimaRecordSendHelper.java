/*
 * Uploads locally stored recordings, one HTTP POST per row, through the shared Volley request
 * queue. syncData saves the user info and, only when a connection is reported, calls FindRows,
 * which walks the recent-records cursor, wraps each row in a RimaRecordingRequestOld and hands it
 * to postLogin2Server. Each queued request builds its form fields from that row object and from
 * objUserInfo at send time, so objUserInfo must be set before the queue runs. A successful reply
 * goes to requestCompleted, which deletes a recording using the reply body; failures are only
 * logged.
 */
package com.norsalin.edmotrack.RimaNetwork.RecordingsVolleyOld;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norsalin.edmotrack.RimaCommon.RimaCommonFunctions;
import com.norsalin.edmotrack.RimaDataBase.RimaDBHelper;
import com.norsalin.edmotrack.RimaSetting.RimaUserManager;
import com.norsalin.edmotrack.RimaSingleton;

import java.util.HashMap;
import java.util.Map;

public class RimaRecordSendHelper {
    private static final String TAG = "SendHelper";
    String serverURL = "http://192.168.0.100:65261/api/TripManager";
    long lngCounter=0;
    RimaUserManager.UserInfo objUserInfo;

    /**
     * Returns the connectivity check, not whether anything was uploaded. Requests are only queued
     * here, and their results arrive later on the listener callbacks.
     */
    public  boolean syncData(Context context, RimaUserManager.UserInfo theUserInfo) {


        boolean isNetworkAvailable = RimaCommonFunctions.isInternetConnected(context);
        objUserInfo = theUserInfo;

        if (isNetworkAvailable) {
            FindRows();
        }

        return isNetworkAvailable;

    }

    /**
     * The reply body is passed unchanged as the identifier to deleteRecording, so which local row
     * is removed depends entirely on what the server sends back.
     */
    public void requestCompleted(String response) {
        Log.d(TAG, "Sent! " + response);
        RimaDBHelper objData = RimaSingleton.getInstance().getDbHelper();
        objData.deleteRecording(response);

    }
    /**
     * Builds a message only for the log. A response carrying a status code gives a code-based
     * text; a missing response or a NoConnectionError gives the fixed cannot-connect text. Nothing
     * is deleted here, so the row stays in the database for a later sync.
     */
    public void requestEndedWithError(VolleyError error) {
        String stringErr = "";
        if (error.networkResponse != null && !(error instanceof NoConnectionError)) {
            if (error.networkResponse.statusCode == 409){
                stringErr = "Bad Request";
            }
            else{
                stringErr = "Err" + error.networkResponse.statusCode + ":" + error.getLocalizedMessage();
            }
        }
        else {
            stringErr = "error_cannot_connectToServer";
        }
        Log.d(TAG, "Err! " + stringErr);
    }


    /**
     * Sends one row as a form POST. Both listeners route back into this class, so success and
     * failure handling stay in requestCompleted and requestEndedWithError.
     */
    public void postLogin2Server(final RimaRecordingRequestOld mRequest) {
        StringRequest sr = new StringRequest(Request.Method.POST,serverURL , new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {
                requestCompleted(response);
            }
        },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestEndedWithError(error);
                    }

                }){
            // getParams is called when Volley encodes the body, so DT and MDT are read from the
            // clock at that moment, each by a separate call. objUserInfo is also read then, not
            // when the request was queued.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("DT", Long.toString(RimaCommonFunctions.GetUnixTime()));
                params.put("MID", Long.toString(mRequest.MessageID));
                params.put("Mes", mRequest.MainContent);
                params.put("NP", Integer.toString(mRequest.NoPints));
                params.put("uid", Integer.toString(objUserInfo.Id));
                params.put("MDT", Long.toString(RimaCommonFunctions.GetUnixTime()));
                params.put("MT", "1");
                params.put("TK", objUserInfo.Token);
                params.put("OS", "1");
                return params;
            }
            // Returns an empty map, so no extra headers are added to the request.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<>();
                return params;
            }
        };
        // With caching off and a retry count of 0, each row gets a single attempt with a 20000 ms
        // timeout. A failed row waits for the next sync.
        sr.setShouldCache(false);
        sr.setRetryPolicy(new DefaultRetryPolicy(20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Clears any cached entry for the endpoint before queueing. The true argument asks the
        // cache to fully expire that entry.
        RimaSingleton.getInstance().getRequestQueue().getCache().invalidate(serverURL, true);
        RimaSingleton.getInstance().addToRequestQueue(sr);

    }
    /**
     * Queues one request per row returned by getRecentRecords and returns true whatever happens to
     * the requests. The cursor can be closed right after the loop because each row has already
     * been copied into its own request object.
     */
    protected Boolean FindRows() {

        RimaDBHelper objData = RimaSingleton.getInstance().getDbHelper();
        Cursor cursor = objData.getRecentRecords();
        RimaRecordingRequestOld mRequest;
        cursor.moveToFirst();
        cursor.getCount();

        while (!cursor.isAfterLast()) {
            // One object per row: getParams reads it only when Volley sends the request.
           mRequest = new RimaRecordingRequestOld(cursor);
            Log.d(TAG, "Ready To send " + mRequest.MessageID + "-" + String.valueOf(mRequest.NoPints));
          postLogin2Server(mRequest);
            cursor.moveToNext();
        }

        cursor.close();

        return true;
    }

    /**
     * Background copy of the FindRows loop. onPostExecute and onCancelled do nothing, so the
     * caller gets no result back from this task.
     */
    public class SendRecordTask extends AsyncTask<Void, Void, Boolean> {

        SendRecordTask() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            RimaDBHelper objData = RimaSingleton.getInstance().getDbHelper();
            Cursor cursor = objData.getRecentRecords();
            RimaRecordingRequestOld mRequest;
            cursor.moveToFirst();
            cursor.getCount();
            while (!cursor.isAfterLast()) {
                mRequest = new RimaRecordingRequestOld(cursor);
                Log.d(TAG, "Ready To send " + mRequest.MessageID + "-" + String.valueOf(mRequest.NoPints));
               postLogin2Server(mRequest);
                cursor.moveToNext();
            }

            cursor.close();

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

        }

        @Override
        protected void onCancelled() {

        }
    }



}
