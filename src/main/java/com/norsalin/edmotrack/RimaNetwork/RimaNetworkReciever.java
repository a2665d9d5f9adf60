/*
 * Decides whether queued recordings can be uploaded and, if they can, starts RimaBGNetService.
 * Every broadcast received runs checkForRemainingPoints with no user, so the Wi-Fi-only setting is
 * not applied on that path. The checks run in a fixed order: internet, then whether RimaService is
 * running, then whether the table has rows, then the Wi-Fi rule. The first check that fails
 * decides the returned status.
 */
package com.norsalin.edmotrack.RimaNetwork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.norsalin.edmotrack.RimaCommon.RimaCommonFunctions;
import com.norsalin.edmotrack.RimaDataBase.RimaDBHelper;
import com.norsalin.edmotrack.RimaService;
import com.norsalin.edmotrack.RimaSetting.RimaUserManager;
import com.norsalin.edmotrack.RimaSingleton;

public class RimaNetworkReciever extends BroadcastReceiver {
    private boolean isRecording;

    @Override
    public void onReceive(Context context, Intent intent) {
        checkForRemainingPoints(context,null);

    }

    public enum RimaSyncStatus
    {
        NoInternet,
        RecordingData,
        NoData,
        Sync,
        NoWifi
    }

    /**
     * Example: connected, not recording, 3 rows, and a user who wants Wi-Fi only but is on mobile
     * data gives NoWifi and starts nothing. The same case on Wi-Fi shows a toast, starts the
     * service and returns Sync.
     */
    public RimaSyncStatus checkForRemainingPoints(Context context, RimaUserManager.UserInfo objUser){
        RimaSyncStatus result;
        if (RimaCommonFunctions.isInternetConnected(context)){
            isRecording = RimaCommonFunctions.isMyServiceRunning(RimaService.class,context);
            if (!isRecording){
                RimaDBHelper objDBHelper = RimaSingleton.getInstance().getDbHelper();
                if (objDBHelper.numberOfRows()>0){
                    boolean inNetworkOnly=false;
                    if (objUser!=null)
                        inNetworkOnly=objUser.UseWifiOnly;
                    if  (inNetworkOnly && !RimaCommonFunctions.isWifiConnected(context))
                        result = RimaSyncStatus.NoWifi;
                    else {
                        Toast.makeText(context, "EdmoTrack: Transferring Data", Toast.LENGTH_LONG).show();
                        result =  RimaSyncStatus.Sync;
                        Intent bgintent = new Intent(context, RimaBGNetService.class);
                        context.startService(bgintent);
                    }
                } else
                    result = RimaSyncStatus.NoData;
            }else
                result = RimaSyncStatus.RecordingData;
        }else
            result = RimaSyncStatus.NoInternet;


        return result;
    }

    /**
     * Stops the service that checkForRemainingPoints starts, using an intent for the same service
     * class.
     */
    public void stopSysncService(Context context){
        Intent bgintent = new Intent(context, RimaBGNetService.class);
        context.stopService(bgintent);
    }
}
