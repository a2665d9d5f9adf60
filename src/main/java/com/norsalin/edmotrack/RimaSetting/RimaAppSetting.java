/*
 * Persists app-wide sync and update-check state in a private SharedPreferences file, using the
 * application context taken at construction. SavePrefrences writes all three values at once,
 * SaveLastSync rewrites only the sync value, and LoadPrefrences rebuilds an AppSetting with
 * fallbacks for keys never written.
 */
package com.norsalin.edmotrack.RimaSetting;

import android.content.Context;
import android.content.SharedPreferences;

import com.norsalin.edmotrack.RimaApplication;

public class RimaAppSetting {

    private Context thecontext;
    private static final String Filed_FilePref = "rima_app_setting";
    private static final String Filed_RequireUpdate= "prefs_RequireUpdate";
    private static final String Filed_LastCheckForUpdateTimeStamp = "app_LastCheckForUpdateTimeStamp";
    private static final String Filed_LastSyncDT = "app_LastSyncDT";

    public RimaAppSetting()
    {
        thecontext = RimaApplication.getAppContext();
    }

    /**
     * Writes every AppSetting field and commits synchronously; RequireUpdate is a Boolean unboxed
     * by putBoolean, so it must be non-null here.
     */
    public void SavePrefrences(AppSetting objApp)
    {
        SharedPreferences sharedPref = thecontext.getSharedPreferences(
                Filed_FilePref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(Filed_LastSyncDT, objApp.LastSyncDT);
        editor.putLong(Filed_LastCheckForUpdateTimeStamp, objApp.LastCheckForUpdateTimeStamp);
        editor.putBoolean(Filed_RequireUpdate, objApp.RequireUpdate);

        editor.commit();
    }

    /**
     * Leaves the update-check timestamp and RequireUpdate flag as they were stored.
     */
    public void SaveLastSync(String strLastUpdate)
    {
        SharedPreferences sharedPref = thecontext.getSharedPreferences(
                Filed_FilePref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(Filed_LastSyncDT, strLastUpdate);

        editor.commit();
    }

    /**
     * Reads with MODE_MULTI_PROCESS so the file is rechecked for changes from another process; a
     * fresh install yields "" for the sync value, 0 for the timestamp and false for RequireUpdate.
     */
    public AppSetting LoadPrefrences()
    {
        AppSetting objApp = new AppSetting();

        SharedPreferences sharedPref = thecontext.getSharedPreferences(
                Filed_FilePref, Context.MODE_MULTI_PROCESS);

        objApp.LastSyncDT = sharedPref.getString(Filed_LastSyncDT, "");
        objApp.LastCheckForUpdateTimeStamp = sharedPref.getLong(
                Filed_LastCheckForUpdateTimeStamp, 0);
        objApp.RequireUpdate = sharedPref.getBoolean(Filed_RequireUpdate, false);

        return objApp;
    }

    /**
     * Non-static inner class, so each instance needs an enclosing RimaAppSetting, which
     * LoadPrefrences supplies implicitly.
     */
    public class AppSetting
    {
        public String LastSyncDT;
        public long LastCheckForUpdateTimeStamp;
        public Boolean RequireUpdate;
    }
}
