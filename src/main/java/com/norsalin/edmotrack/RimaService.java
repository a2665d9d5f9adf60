/*
 * Runs a sticky foreground service that records a trip. Each start command is decoded into a
 * message type that may reload the trip mode selections, queue a command record or store the
 * latest activity-recognition result. Once the Google API client connects, location fixes arrive
 * in onLocationChanged, which appends one record per fix combining location, accelerometer
 * readings, the active trip IDs and the last activity string. performSync writes the buffered
 * commands and locations to the database and, when asked, sends them; it runs once the transfer
 * interval has passed and again on destroy. The static flags isRunning and isRecording expose the
 * state to other code.
 */
package com.norsalin.edmotrack;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.norsalin.edmotrack.RimaCommon.RimaBatteryManager;
import com.norsalin.edmotrack.RimaCommon.RimaCommonFunctions;
import com.norsalin.edmotrack.RimaCommon.RimaMessageType;
import com.norsalin.edmotrack.RimaCommon.RimaStringLock;
import com.norsalin.edmotrack.RimaNetwork.RimaNetworkReciever;
import com.norsalin.edmotrack.RimaSetting.RimaUserManager;
import com.norsalin.edmotrack.RimaTripInfo.RimaTripManager;

import java.text.DateFormat;
import java.util.Date;

public class RimaService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static final String TAG = "Service";
    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;
    String strServiceMessage;

    /**
     * The same ID is passed to startForeground on every start command, so each call replaces the
     * single notification.
     */
    public static int intNotificationID = 58751564;
    public static boolean isRunning = false;
    public static boolean isRecording = false;
    RimaUserManager.UserInfo objUserInfo;


    private int intCounter = 0;
    /**
     * Records accumulate in these buffers between syncs; performSync clears both strings and
     * resets intAggCount.
     */
    String strAggMessage = "";
    String strAggCommands = "";
    String strLocationProvider = "";
    int intAggCount = 0;
    int intMessageCount = 0;
    long lastAggUpdate = 0;
    RimaTripManager objTripManager = new RimaTripManager();
    boolean stopProcess = true;


    RimaAccelerometer objAcc;
    RimaBatteryManager objBat;
    private GoogleApiClient mGoogleApiClient;
    private PendingIntent mActivityRecognitionPendingIntent;


    LocationRequest mLocationRequest;
    private Location mCurrentLocation;
    private String mLastUpdateTime;
    private boolean mResolvingError = false;
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    private static final String DIALOG_ERROR = "dialog_error";
    private boolean mRequestingLocationUpdates = true;
    private boolean mRequestingActivityUpdates = true;

    /**
     * Holds the newest activity summary in "type:confidence,...;" form; the initial value is
     * appended to location records until the first recognition result arrives.
     */
    private RimaStringLock ActivityString = new RimaStringLock("0:-1;");

    @Override
    public void onCreate() {
        intCounter = 100;

        // The handler thread gives ServiceHandler a looper off the main thread, so the five-second
        // wait in handleMessage does not block the service callbacks.
        HandlerThread thread = new HandlerThread("ServiceStartArguments");
        thread.start();
        objAcc = new RimaAccelerometer(this);
        objBat = new RimaBatteryManager(this);
        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        isRunning = false;
        isRecording = false;
        // Starting the clock here means the first sync comes one transfer interval after creation
        // rather than at the first fix.
        lastAggUpdate = RimaCommonFunctions.GetUnixTime();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        intCounter++;
        int intIcon = objTripManager.ActiveMode.intWhiteIcon;

        // Preferences are reloaded on every start command, so interval and filter values changed
        // elsewhere are used the next time the location and activity requests are built.
        LoadUserInfo();
        String strMessage;

        if (isRunning == false) {
            Toast.makeText(this, "Trip recording Started", Toast.LENGTH_SHORT).show();
        }

        // A sticky restart delivers a null intent
        RimaMessageType theMessageType = intent != null
                ? (RimaMessageType) intent.getSerializableExtra("com.norsalin.edmotrack.ServerMessageType")
                : null;

        // An intent with no message type is treated as an activity update. This is how results
        // from the activity-recognition PendingIntent, which carries no type, reach
        // UpdateCurrentActivity.
        if (theMessageType == null) {
            theMessageType = RimaMessageType.UpdateActivity;
        }
        String strCommandType = "0";
        boolean updateCommand = false;

        strMessage = "Recording";

        switch (theMessageType) {
            case StartService:
                UpdateMode(intent);
                strMessage = "Recording";
                intIcon = objTripManager.ActiveMode.intWhiteIcon;
                strCommandType = "1";
                updateCommand = true;
                break;
            case UpdateMode:
                UpdateMode(intent);
                strMessage = "Recording";
                intIcon = objTripManager.ActiveMode.intWhiteIcon;
                Toast.makeText(this, "Trip information updated.", Toast.LENGTH_SHORT).show();
                strCommandType = "2";
                updateCommand = true;
                break;
            case StopService:
                strMessage = "Stopping Recording";
                strCommandType = "3";
                updateCommand = true;
                break;
            case UpdateUserInfo:
                LoadUserInfo();
                updateCommand = false;
                break;
            case UpdateActivity:
                UpdateCurrentActivity(intent);
                updateCommand = false;
                break;
        }
        // Command records use codes 1 for start, 2 for mode update and 3 for stop. For example, a
        // start at unix time 1000 with from 2, to 3 and mode 4 appends "C,1,1000;2,3,4;".
        if (updateCommand) {
            strAggCommands += "C," + strCommandType + "," + String.valueOf(RimaCommonFunctions.GetUnixTime()) + ";"
                    + String.valueOf(objTripManager.ActiveFrom.ID) + "," + String.valueOf(objTripManager.ActiveTo.ID)
                    + "," + String.valueOf(objTripManager.ActiveMode.ID) + ";";
        }
        isRunning = true;

        // Deliver the start ID to the handler thread
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);


        // The client is built once and reused; connect is called only while it is not connected,
        // and onConnected then starts the location and activity requests.
        if (mGoogleApiClient == null)
            buildGoogleApiClient();

        if (mGoogleApiClient.isConnected() == false) {
            mGoogleApiClient.connect();
        }

        // startForeground runs on every command, so the notification text and icon follow the
        // latest message type and mode.
        startForeground(intNotificationID, createNotificationNew(strMessage, intIcon));
        return START_STICKY;
    }

    public void UpdateCurrentActivity(Intent intent) {


        if (intent != null) {

            // If the intent contains an update
            if (ActivityRecognitionResult.hasResult(intent)) {

                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                // Only the three most probable activities are kept. For example, types 3 and 7
                // with confidences 60 and 30 give "3:60,7:30;" once the trailing comma is replaced
                // by a semicolon.
                int intModesCount = result.getProbableActivities().size();
                if (intModesCount > 3)
                    intModesCount = 3;

                String strResult = "";

                for (int i = 0; i < intModesCount; i++) {
                    DetectedActivity objMode = result.getProbableActivities().get(i);
                    strResult += String.valueOf(objMode.getType()) + ":" + String.valueOf(objMode.getConfidence()) + ",";
                }
                strResult = strResult.substring(0, strResult.length() - 1) + ";";
                // The stored string is appended to every later location record until the next
                // result replaces it.
                ActivityString.setMessage(strResult);
                result.getMostProbableActivity();

            } else {
                Log.d("Service", "Activity Update No Result");
            }
        }
    }


    public void UpdateMode(Intent intent) {
        // All three positions are set before AutoLoad runs; a missing extra falls back to position
        // 0.
        objTripManager.intActiveModePos = intent.getIntExtra("prefs_ActiveModePos", 0);
        objTripManager.intActiveFromPos = intent.getIntExtra("prefs_ActiveFromPos", 0);
        objTripManager.intActiveToPos = intent.getIntExtra("prefs_Filed_ActiveToPos", 0);

        objTripManager.AutoLoad();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }


    @Override
    public void onDestroy() {
        // Pending records are saved without sending; startNetService then passes any remaining
        // points to RimaNetworkReciever.
        performSync(false);
        startNetService();
        objAcc.unregister();
        // Activity updates are removed while the client is still connected; a client that is not
        // connected cannot remove them.
        stopActivityUpdates();
        mGoogleApiClient.disconnect();
        // Quitting the looper ends the handler thread that was started in onCreate.
        mServiceLooper.quit();

        Toast.makeText(this, "Trip recording paused", Toast.LENGTH_SHORT).show();
        stopProcess = true;
        isRunning = false;
        isRecording = false;

    }


    void startNetService() {

        RimaNetworkReciever theReciver = new RimaNetworkReciever();
        theReciver.checkForRemainingPoints(this, objUserInfo);
    }


    private boolean LoadUserInfo() {
        RimaUserManager theManager = new RimaUserManager();
        RimaUserManager.PrefManager theMgr = theManager.new PrefManager();

        objUserInfo = theMgr.LoadPrefrences();

        // An Id of 0 means no user is stored; onStartCommand ignores this return value.
        if (objUserInfo.Id == 0)
            return false;

        return true;
    }

    public PendingIntent getRequestPendingIntent() {
        return mActivityRecognitionPendingIntent;
    }

    public void setRequestPendingIntent(PendingIntent pendingIntent) {
        mActivityRecognitionPendingIntent = pendingIntent;
    }

    /**
     * Reusing the saved PendingIntent keeps the request and its later removal pointing at the same
     * intent. Because the intent targets this service, each activity result comes back through
     * onStartCommand.
     */
    private PendingIntent createRequestPendingIntent() {

        // If the PendingIntent already exists
        if (null != getRequestPendingIntent()) {

            // Return the existing intent
            return mActivityRecognitionPendingIntent;

            // If no PendingIntent exists
        } else {

            // Create an Intent pointing to this service
            Intent intent = new Intent(this, RimaService.class);

            /*
             * FLAG_UPDATE_CURRENT makes a repeated request update the
             * existing PendingIntent instead of creating a new one.
             */
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            setRequestPendingIntent(pendingIntent);
            return pendingIntent;

        }
    }

    protected synchronized void buildGoogleApiClient() {

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .build();
    }


    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // The interval is given in milliseconds, so a LocationInterval of 10 requests 10000 ms,
        // while the fastest interval stays fixed at 500 ms. A DistanceFilter of 0 or less sets no
        // displacement limit.
        mLocationRequest.setInterval(objUserInfo.LocationInterval * 1000);

        mLocationRequest.setFastestInterval(500);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (objUserInfo.DistanceFilter > 0)
            mLocationRequest.setSmallestDisplacement(objUserInfo.DistanceFilter);
    }


    @Override
    public void onConnected(Bundle dataBundle) {
        if (mRequestingLocationUpdates) {
            startLocationUpdates();
            // isRecording becomes true once location updates are requested; onConnectionSuspended
            // and onConnectionFailed clear it.
            isRecording = true;
        }
        if (mRequestingActivityUpdates) {
            startActivityUpdates();
        }
    }


    protected void startLocationUpdates() {
        createLocationRequest();
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }


    protected void startActivityUpdates() {

        // ActivityRecInterval is multiplied by 1000 because the API takes milliseconds.
        int intUpdateInterval = objUserInfo.ActivityRecInterval * 1000;

        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mGoogleApiClient, intUpdateInterval, createRequestPendingIntent());
    }


    protected void stopActivityUpdates() {

        if (getRequestPendingIntent() != null && mGoogleApiClient.isConnected()) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mGoogleApiClient, getRequestPendingIntent());
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        mLastUpdateTime = DateFormat.getDateTimeInstance().format(new Date());

        // The record is "L,<fix time in seconds>;", then latitude, longitude, altitude, accuracy,
        // speed, bearing and provider, then acceleration x, y, z and accuracy, then the from, to
        // and mode IDs, and finally the activity string.
        String strMessage = "L," + String.valueOf(location.getTime() / 1000) + ";";
        strMessage += String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude()) + "," + String.valueOf(location.getAltitude()) + ",";
        strMessage += String.valueOf(location.getAccuracy()) + ",";
        strMessage += String.valueOf(location.getSpeed()) + ",";
        strMessage += String.valueOf(location.getBearing()) + ",";
        strMessage += location.getProvider() + ";";
        strMessage += objAcc.getACCx() + ",";
        strMessage += objAcc.getACCy() + ",";
        strMessage += objAcc.getACCz() + ",";
        strMessage += objAcc.getAccAccuracy() + ";";
        strMessage += String.valueOf(objTripManager.ActiveFrom.ID) + ",";
        strMessage += String.valueOf(objTripManager.ActiveTo.ID) + ",";
        strMessage += String.valueOf(objTripManager.ActiveMode.ID) + ";";

        strMessage += ActivityString.getMessage();

        strAggMessage += strMessage;
        intAggCount++;

        // With a TransferInterval of 5, a fix arriving more than 300 units of GetUnixTime after
        // lastAggUpdate triggers a sync that also sends.
        if (RimaCommonFunctions.GetUnixTime() - lastAggUpdate > objUserInfo.TransferInterval * 60) {
            performSync(true);
        }
    }


    private void performSync(boolean sendRightNow) {
        // The counter rises on every call, even when nothing is stored, so stored rows may skip
        // numbers.
        intMessageCount++;

        if (strAggCommands.length() > 0 || strAggMessage.length() > 0) {
            // The system record is "S,<time>;<wifi flag>;<battery level>;" and is stored in one
            // insertRecordings row together with the commands and locations.
            String strSysInfo = "S," + String.valueOf(RimaCommonFunctions.GetUnixTime()) + ";" + String.valueOf(RimaCommonFunctions.isWifiConnected(this)) + ";" + String.valueOf(objBat.getBatteryLevel()) + ";";
            RimaSingleton.getInstance().getDbHelper().insertRecordings(intMessageCount, strSysInfo, strAggCommands, strAggMessage);

            if (sendRightNow) {
                RimaSingleton.getInstance().getSenderHelper().syncData(this, objUserInfo);
            }

        }

        // The buffers and the timer are reset after every call, even when sending was skipped, so
        // stored records wait in the database for a later upload.
        lastAggUpdate = RimaCommonFunctions.GetUnixTime();
        strAggMessage = "";
        strAggCommands = "";
        strLocationProvider = "";
        intAggCount = 0;
    }


    //************************* Service Handler
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // Each start message holds the handler thread for about five seconds; wait is entered
            // again until the deadline because it can return early.
            long endTime = System.currentTimeMillis() + 5 * 1000;
            while (System.currentTimeMillis() < endTime) {
                synchronized (this) {
                    try {
                        wait(endTime - System.currentTimeMillis());
                    } catch (Exception e) {
                    }
                }
            }

        }
    }

    private void sendBrod() {

        Intent i = new Intent("com.norsalin.edmotrack.LastUpdateBroadcast");
        sendBroadcast(i);
    }


    @Override
    public void onConnectionSuspended(int cause) {
        isRecording = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Recording stops on any failure. When the result has no resolution, mResolvingError is
        // set, and every later failure returns at once.
        isRecording = false;
        if (mResolvingError) {
            // Already attempting to resolve an error.
            return;
        } else if (!result.hasResolution()) {
            mResolvingError = true;
        }
    }


    //************************** Notification
    private Notification createNotificationNew(String strMessage, int intIcon) {

        android.support.v4.app.NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(intIcon)
                        .setContentTitle("EdmoTrack")
                        .setContentText(strMessage);

        Intent notifyIntent =
                new Intent(this, com.norsalin.edmotrack.Tracker.class);
        // NEW_TASK is required to launch an activity from a service, and CLEAR_TASK makes a tap on
        // the notification replace the existing task with Tracker.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent notifyPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(notifyPendingIntent);

        // Build the notification
        return builder.build();
    }

}
