/*
 * Main recording screen of the tracker, which starts, updates and stops the background RimaService
 * that records trips. It loads the stored user before anything else and sends the user to login
 * when none is stored. Three spinners let the user pick a mode, a from activity and a to activity.
 * Their positions are saved in objTripManager and passed to the service as intent extras, together
 * with a message type that tells the service whether to start, update or stop. The screen
 * registers a broadcast receiver in onResume and unregisters it in onPause; the receiver shows the
 * last sync time. The options menu leads to settings, manual sync, sign out and about.
 */
package com.norsalin.edmotrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norsalin.edmotrack.RimaCommon.RimaCommonFunctions;
import com.norsalin.edmotrack.RimaCommon.RimaMessageType;
import com.norsalin.edmotrack.RimaLists.RimaListAdaptor;
import com.norsalin.edmotrack.RimaLists.RimaListItem;
import com.norsalin.edmotrack.RimaNetwork.RimaNetworkReciever;
import com.norsalin.edmotrack.RimaSetting.RimaAppSetting;
import com.norsalin.edmotrack.RimaSetting.RimaUserManager;
import com.norsalin.edmotrack.RimaTripInfo.RimaTripManager;

import java.text.DateFormat;
import java.util.Date;

/**
 * The activity itself is the item-selected listener for all three spinners, so onItemSelected
 * cannot tell which spinner fired and instead compares all of them.
 */
public class Tracker extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Set to true when a start or update message is sent and to false on stop. onResume recomputes
     * it from whether RimaService is running, because the service can start or stop while this
     * screen is away. It gates the Apply button in onItemSelected.
     */
    public boolean isRecording = false;

    /**
     * Filled by LoadUserInfo before super.onCreate. An Id of 0 means no user is stored. The sync
     * status check and the welcome message read it.
     */
    RimaUserManager.UserInfo theuserInfo;

    /**
     * Holds the list items for the spinners and the last saved positions. isUserInputChanged
     * compares the current spinner selections against these positions, and SaveUserSelection
     * overwrites and persists them.
     */
    RimaTripManager objTripManager = new RimaTripManager();

    private TextView textViewLastUpdate;
    /**
     * A single instance, registered in onResume and unregistered in onPause. The two calls must
     * stay paired, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private serviceMessageReciever messageReceiver = new serviceMessageReciever();

    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate. When no user is stored, LoginActivity is started and this
        // screen is finished, so back does not return to it.
        LoadUserInfo();


        // The layout setup below still runs even when LoadUserInfo has called finish(), because
        // finish only schedules the end of the activity.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracker);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.mipmap.ic_launcher);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);


        textViewLastUpdate = (TextView) findViewById(R.id.track_controller_LastUpdate);


        // The spinners are filled and set to their saved positions while still hidden. Only the
        // logo stays visible, and the Apply layout starts as GONE.
        LoadModeActivity();
        findViewById(R.id.loutLogo).setVisibility(View.VISIBLE);
        findViewById(R.id.loutChooseFrom).setVisibility(View.GONE);
        findViewById(R.id.loutChooseTo).setVisibility(View.GONE);
        findViewById(R.id.loutChooseActibvity).setVisibility(View.GONE);
        findViewById(R.id.track_controller_mode).setVisibility(View.GONE);
        findViewById(R.id.loutUpdateButton).setVisibility(View.GONE);

        {
            //first run screen
            boolean firstRun = getIntent().getBooleanExtra("Firstlogin", false);
            if (firstRun) {
                showFirstRecordMessage();
            }
        }

    }

    /**
     * Called from onResume so the label refreshes after returning from other screens. When the
     * stored value is empty, the label keeps the text it already has.
     */
    private void LoadAppSetting() {

        RimaAppSetting objAppSettting = new RimaAppSetting();
        RimaAppSetting.AppSetting objSet = objAppSettting.LoadPrefrences();
        if (objSet.LastSyncDT.length() > 0) {
            textViewLastUpdate.setText("Last Sync: " + objSet.LastSyncDT);
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(messageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        LoadAppSetting();
        // SetGPSButtons takes the inverse value, because its argument means "stopped": a running
        // service gives isRecording true and a call with false.
        isRecording = RimaCommonFunctions.isMyServiceRunning(RimaService.class, this);
        SetGPSButtons(!isRecording);
        // The action string has to match the one the service broadcasts, or the last-sync label
        // never updates.
        registerReceiver(messageReceiver, new IntentFilter("com.norsalin.edmotrack.LastUpdateBroadcast"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tracker, menu);
        return true;
    }

    /**
     * *************************************************************************************************
     * Start & Stop GPS & ...
     * ************************************************************************************************
     */

    //start service
    public void startService(View view) {

        if (!RimaCommonFunctions.isMyServiceRunning(RimaService.class, this)) {

            if (CheckGPS()) {
                // Must run before getUserInputIntent, which reads the positions from
                // objTripManager rather than from the spinners.
                SaveUserSelection();

                isRecording = true;

                Intent intent = getUserInputIntent();

                intent.putExtra("com.norsalin.edmotrack.ServerMessageType", RimaMessageType.StartService);

                // This resolves to Context.startService(Intent), not to this method, because the
                // argument is an Intent rather than a View.
                startService(intent);
                SetGPSButtons(false);
                // Start Record Mode
            }

        } else {
            //modify  the status of the service if needed
            modifyService(view);


        }


    }

    /**
     * While GPS is on, an UpdateMode message is sent only when some spinner differs from the saved
     * position; if nothing changed, nothing is sent. When GPS is off, CheckGPS has already shown
     * its dialog and the running recording is stopped.
     */
    public void modifyService(View view) {


        if (CheckGPS()) {

            if (isUserInputChanged()) {

                SaveUserSelection();
                isRecording = true;

                Intent intent = getUserInputIntent();

                intent.putExtra("com.norsalin.edmotrack.ServerMessageType", RimaMessageType.UpdateMode);
                startService(intent);
                SetGPSButtons(false);
            }


        } else {

            //Stop mode
            StopRecording();


        }


    }

    /**
     * The extras carry the positions last saved in objTripManager. The service must read the same
     * three keys; note that the third key has a different form from the other two.
     */
    private Intent getUserInputIntent() {

        Intent intent = new Intent(getBaseContext(), RimaService.class);

        intent.putExtra("prefs_ActiveModePos", objTripManager.intActiveModePos);
        intent.putExtra("prefs_ActiveFromPos", objTripManager.intActiveFromPos);
        intent.putExtra("prefs_Filed_ActiveToPos", objTripManager.intActiveToPos);

        return intent;
    }

    //stop the service
    public void StopRecording(View view) {
        StopRecording();

    }

    /**
     * Does nothing when the service is not running. Otherwise it sends the StopService message
     * through startService, then stops the service outright with haltService, and puts the buttons
     * into the stopped state.
     */
    public void StopRecording() {

        if (RimaCommonFunctions.isMyServiceRunning(RimaService.class, this)) {
            Intent intent = new Intent(getBaseContext(), RimaService.class);
            intent.putExtra("com.norsalin.edmotrack.ServerMessageType", RimaMessageType.StopService);

            startService(intent);
            haltService();

            SetGPSButtons(true);
            isRecording = false;
        }


    }

    //kill the service
    public void haltService() {

        Intent intent = new Intent(getBaseContext(), RimaService.class);
        stopService(intent);

    }

    /**
     * The argument true means the stopped state: record image active, stop image greyed, status
     * and mode text cleared. The recording branch leaves the mode text as it was. Both branches
     * hide the Apply button.
     */
    private void SetGPSButtons(boolean blnIsStopped) {

        //Take Reference
        ImageButton btnRecord = (ImageButton) findViewById(R.id.track_controller_record);
        ImageButton btnStopRecord = (ImageButton) findViewById(R.id.track_controller_stop);
        TextView txtStatusRecording = (TextView) findViewById(R.id.track_controller_status);
        TextView txtModeText = (TextView) findViewById(R.id.track_controller_mode);
        TextView txtDescText = (TextView) findViewById(R.id.txtDesc);

        //gray block or color
        if (blnIsStopped) {
            btnRecord.setImageResource(R.drawable.ic_button_record);
            btnStopRecord.setImageResource(R.drawable.ic_button_stop_pressed);
            txtStatusRecording.setText("");
            txtModeText.setText("");
            txtDescText.setText("If this is your assigned Travel Day, please press the red button to start recording.  It is important that you record all of your trips throughout your assigned Travel Day.  You can leave EdmoTrack recording all day." +
                    "\nGPS data collected by EdmoTrack will provide enhanced data for the trips you tell us about on the household travel survey.");
        } else {
            btnRecord.setImageResource(R.drawable.ic_button_record_pressed);
            btnStopRecord.setImageResource(R.drawable.ic_button_stop);
            txtStatusRecording.setText("Recording");
            txtDescText.setText("Please continue recording for the duration of your assigned Travel Day.  After your very last trip on your assigned travel day, you can stop recording and exit EdmoTrack. \n" +
                    "\nGPS data collected by EdmoTrack will provide enhanced data for the trips you tell us about on the household travel survey.");
        }

        //hide update button
        makeApplyVisible(false);

    }

    /**
     * *************************************************************************************************
     * Top Menu Stuff
     * ************************************************************************************************
     */

    //Top Menu Items
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {

            case R.id.action_settings:
                showSetting();

                result = true;
                break;
            case R.id.action_sync:
                getSyncData();
                result = true;
                break;
            case R.id.action_signout:
                signout();
                result = true;
                break;
            case R.id.action_about:
                showAbout();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void showSetting() {

        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);

    }

    /**
     * The status check runs with the loaded user. Only the four statuses in the switch show a
     * toast; any value not listed passes silently.
     */
    private void getSyncData() {

        RimaNetworkReciever theReciver = new RimaNetworkReciever();


        RimaNetworkReciever.RimaSyncStatus theSyncStatus = theReciver.checkForRemainingPoints(this, theuserInfo);

        switch (theSyncStatus) {
            case NoWifi:
                Toast.makeText(this, "No Wi-Fi is available to transfer data.", Toast.LENGTH_LONG).show();
                break;

            case NoData:
                Toast.makeText(this, "Data Already Transferred", Toast.LENGTH_SHORT).show();
                break;

            case NoInternet:
                Toast.makeText(this, "Please connect to the internet to be able to sync data.", Toast.LENGTH_LONG).show();
                break;

            case RecordingData:
                Toast.makeText(this, "The program is recording. It will sync data  automatically.", Toast.LENGTH_SHORT).show();
                break;

        }

    }


    public void signout() {

        // Stops any running recording before the stored user is cleared. This activity is
        // finished, so back on LoginActivity does not return to it.
        StopRecording();

        // The stored user is cleared only after StopRecording, so a running service gets its stop
        // message while the user is still signed in.
        RimaUserManager theManager = new RimaUserManager();
        RimaUserManager.PrefManager thePerf = theManager.new PrefManager();
        thePerf.Logout();

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    public void showAbout() {

        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * *************************************************************************************************
     * Others
     * ************************************************************************************************
     */


    public void LoadModeActivity() {

        RimaListItem[] items1 = objTripManager.allModes.RimaModeContainer;
        RimaListAdaptor myAdapter1 = new RimaListAdaptor(this, R.layout.row, items1, R.drawable.red);
        Spinner mySpinner1 = (Spinner) findViewById(R.id.spinnerMode);
        mySpinner1.setAdapter(myAdapter1);
        mySpinner1.setOnItemSelectedListener(this);
        mySpinner1.setSelection(objTripManager.intActiveModePos);


        RimaListItem[] items2 = objTripManager.allActivities.RimaActivityContainer;
        RimaListAdaptor myAdapter2 = new RimaListAdaptor(this, R.layout.row, items2, R.drawable.violet);
        Spinner mySpinner2 = (Spinner) findViewById(R.id.spinnerFrom);
        mySpinner2.setAdapter(myAdapter2);
        mySpinner2.setOnItemSelectedListener(this);
        mySpinner2.setSelection(objTripManager.intActiveFromPos);

        Spinner mySpinner3 = (Spinner) findViewById(R.id.spinnerTo);
        mySpinner3.setAdapter(myAdapter2);
        mySpinner3.setOnItemSelectedListener(this);
        mySpinner3.setSelection(objTripManager.intActiveToPos);


    }

    /**
     * Returns true if any of the three spinners differs from the saved position. For example, a
     * saved mode of 2 with the mode spinner at 3 gives true, even when from and to still match.
     */
    public boolean isUserInputChanged() {
        boolean isChanged = false;
        Spinner mySpinner1 = (Spinner) findViewById(R.id.spinnerMode);
        if (objTripManager.intActiveModePos != mySpinner1.getSelectedItemPosition()) {
            isChanged = true;

        }
        Spinner mySpinner2 = (Spinner) findViewById(R.id.spinnerFrom);
        if (objTripManager.intActiveFromPos != mySpinner2.getSelectedItemPosition()) {
            isChanged = true;

        }
        Spinner mySpinner3 = (Spinner) findViewById(R.id.spinnerTo);
        if (objTripManager.intActiveToPos != mySpinner3.getSelectedItemPosition()) {
            isChanged = true;

        }
        return isChanged;
    }


    /**
     * After this runs, isUserInputChanged returns false until the user moves a spinner again.
     */
    public void SaveUserSelection() {

        Spinner mySpinner1 = (Spinner) findViewById(R.id.spinnerMode);
        objTripManager.intActiveModePos = mySpinner1.getSelectedItemPosition();

        Spinner mySpinner2 = (Spinner) findViewById(R.id.spinnerFrom);
        objTripManager.intActiveFromPos = mySpinner2.getSelectedItemPosition();

        Spinner mySpinner3 = (Spinner) findViewById(R.id.spinnerTo);
        objTripManager.intActiveToPos = mySpinner3.getSelectedItemPosition();

        objTripManager.SavePrefrences();

    }


    /**
     * Fires for any of the three spinners. It can only show Apply; hiding it happens in
     * SetGPSButtons after a start, update or stop.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        boolean isChanged = isUserInputChanged();
        //make changes and  select Apply button
        if (isRecording && isChanged) {
            makeApplyVisible(true);
        }
    }

    /**
     * Hiding uses INVISIBLE, so the layout keeps its space, unlike the GONE set in onCreate.
     */
    private void makeApplyVisible(boolean isVisble) {
        //show or hide the Apply button
        View theLay = findViewById(R.id.loutUpdateButton);

        if (isVisble)
            theLay.setVisibility(View.VISIBLE);
        else
            theLay.setVisibility(View.INVISIBLE);
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    /**
     * *************************************************************************************************
     * Login Stuff
     * ************************************************************************************************
     */
    private boolean LoadUserInfo() {
        //load the stored user; go to login if there is none
        RimaUserManager theManager = new RimaUserManager();
        RimaUserManager.PrefManager thePerf = theManager.new PrefManager();

        theuserInfo = thePerf.LoadPrefrences();

        boolean result;

        if (theuserInfo.Id == 0) {
            Transfer2LoginActivity(theuserInfo);
            result = false;
        } else {
            result = true;
        }
        return result;

    }

    private void Transfer2LoginActivity(RimaUserManager.UserInfo theuserInfo1) {

        //transfer to login screen
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();

    }

    /**
     * *************************************************************************************************
     * GPS Stuff
     * ************************************************************************************************
     */
    //check for GPS

    public boolean CheckGPS() {
        boolean result;
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    // let to open gps
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("GPS sensor is disabled in your device. Would you like to enable it now? Once you have turned your GPS on, please return to the app to activate recording your trips.")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        SaveUserSelection();
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * *************************************************************************************************
     * first run message
     * ************************************************************************************************
     */
    //first Run Message
    private void showFirstRecordMessage() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String strWelecom = "Welcome! " + theuserInfo.FirstName + " " + theuserInfo.LastName + ".\n";
        builder.setMessage(strWelecom + "To start/resume recording your trip, please press the red button. You can pause at anytime by pressing the stop button.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {

                        dialog.cancel();
                    }
                });
        SaveUserSelection();
        final AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * The OK handler is empty; clicking an AlertDialog button dismisses the dialog by itself.
     */
    private void showDialog(String strMessage) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(strMessage)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * *************************************************************************************************
     * testing Sync button
     * ************************************************************************************************
     */
    public void TestSync(View view) {

        RimaCommonFunctions.createNotificationNew(this, "Username/password is not valid. Please click here to login.", R.drawable.ic_directions_bus_white_24dp, 185);

    }




    /**
     * *************************************************************************************************
     * Recieve service message
     * ************************************************************************************************
     */
    public class serviceMessageReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String currentDateTimeString = "Last Sync: " + DateFormat.getDateTimeInstance().format(new Date());
            textViewLastUpdate.setText(currentDateTimeString);

            if (!RimaCommonFunctions.isMyServiceRunning(RimaService.class, context)) {
                Toast.makeText(context, "Data transferred successfully. ", Toast.LENGTH_SHORT).show();
            }
        }
    }


}
