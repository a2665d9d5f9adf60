/*
 * Keeps the current trip's mode and its from and to activities as positions into shared static
 * mode and activity lists, and persists those positions in a private SharedPreferences file.
 * AutoLoad turns positions into list items and is reached from the position-based constructor,
 * loadByPos and LoadPrefrences; the no-argument constructor restores the saved positions this way.
 * SavePrefrences writes the current positions on an AsyncTask, while SaveNull writes the reset
 * values 0, 0 and 1 directly. getActiveModeMessage needs all three items set.
 */
package com.norsalin.edmotrack.RimaTripInfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.norsalin.edmotrack.RimaApplication;
import com.norsalin.edmotrack.RimaLists.RimaActivities;
import com.norsalin.edmotrack.RimaLists.RimaListItem;
import com.norsalin.edmotrack.RimaLists.RimaModes;

public class RimaTripManager {

    /**
     * The item-based constructor sets these without touching the int positions, which then stay 0
     * until loadByPos runs.
     */
    public RimaListItem ActiveMode;
    public RimaListItem ActiveFrom;
    public RimaListItem ActiveTo;
    public int intActiveModePos;
    public int intActiveFromPos;
    public int intActiveToPos;

    public static RimaModes allModes = new RimaModes();
    public static RimaActivities allActivities = new RimaActivities();
    private Context thecontext;
    private static final String Filed_FilePref = "rima_activeTrip";
    public static final String Filed_ActiveModePos = "prefs_ActiveModePos";
    public static final String Filed_ActiveFromPos = "prefs_ActiveFromPos";
    public static final String Filed_ActiveToPos = "prefs_Filed_ActiveToPos";

    public RimaTripManager ()
    {
         thecontext = RimaApplication.getAppContext();
         LoadPrefrences();
    }

    public RimaTripManager (int theActiveModePos, int theActiveFromPos, int theActiveToPos)
    {
        thecontext = RimaApplication.getAppContext();
        loadByPos(theActiveModePos, theActiveFromPos, theActiveToPos);
    }

    public RimaTripManager (RimaListItem theActiveMode, RimaListItem theActiveFrom, RimaListItem theActiveTo)
    {
        thecontext = RimaApplication.getAppContext();
        this.ActiveMode = theActiveMode;
        this.ActiveFrom = theActiveFrom;
        this.ActiveTo = theActiveTo;
    }

    /**
     * Builds "From -> To (Mode)", writing NA for any item whose ID is 0; e.g. from "Home" (ID 3),
     * to an ID 0 item and mode "Bus" (ID 2) give "Home -> NA (Bus)". When all three IDs are 0 the
     * result is the empty string.
     */
    public String getActiveModeMessage() {
        String strResult = "";
        if (this.ActiveFrom.ID == 0)
            strResult = "NA";
        else
            strResult = this.ActiveFrom.strName;

        strResult = strResult + " -> ";

        if (this.ActiveTo.ID == 0)
            strResult = strResult + "NA";
        else
            strResult = strResult + this.ActiveTo.strName;

        strResult = strResult + " (";
        if (this.ActiveMode.ID == 0)
            strResult = strResult + "NA";
        else
            strResult = strResult + this.ActiveMode.strName;
        strResult = strResult + ")";
        if (this.ActiveTo.ID == 0 && this.ActiveMode.ID ==0 && this.ActiveFrom.ID == 0)
            strResult = "";
        return strResult;
    }

    public void loadByPos(int theActiveModePos, int theActiveFromPos, int theActiveToPos)
    {
        this.intActiveModePos = theActiveModePos;
        this.intActiveFromPos = theActiveFromPos;
        this.intActiveToPos = theActiveToPos;
        AutoLoad();
    }

    /**
     * Each position is tested only against the array container's length, and a position at or
     * above it falls back to entry 0; e.g. with 5 modes, position 7 selects the first mode.
     */
    public void AutoLoad() {
        if (this.intActiveModePos < allModes.RimaModeContainer.length)
            this.ActiveMode = allModes.RimaModeArrayListContainer.get(this.intActiveModePos);
        else
            this.ActiveMode = allModes.RimaModeArrayListContainer.get(0);

        if (this.intActiveFromPos < allActivities.RimaActivityContainer.length)
            this.ActiveFrom = allActivities.RimaActivityArrayListContainer.get(this.intActiveFromPos);
        else
            this.ActiveFrom = allActivities.RimaActivityArrayListContainer.get(0);

        if (this.intActiveToPos < allActivities.RimaActivityContainer.length)
            this.ActiveTo = allActivities.RimaActivityArrayListContainer.get(this.intActiveToPos);
        else
            this.ActiveTo = allActivities.RimaActivityArrayListContainer.get(0);
    }

    /**
     * Re-resolves the items before queuing the write; the task reads the position fields when it
     * runs on its background thread, not when it is queued.
     */
    public void SavePrefrences() {
        AutoLoad();
        new SaveTask().execute();
    }

    /**
     * Writes the same values LoadPrefrences uses as defaults, so a reset and an empty file resolve
     * to the same selection. Commits synchronously and leaves the in-memory fields unchanged.
     */
    public void SaveNull()
    {
        SharedPreferences sharedPref = thecontext.getSharedPreferences(
                Filed_FilePref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(Filed_ActiveModePos, 0);
        editor.putInt(Filed_ActiveFromPos, 0);
        editor.putInt(Filed_ActiveToPos, 1);
        editor.commit();

    }

    /**
     * Reads with MODE_MULTI_PROCESS so the file is rechecked for writes from other processes;
     * missing keys give positions 0, 0 and 1.
     */
    public void LoadPrefrences()
    {
        SharedPreferences sharedPref = thecontext.getSharedPreferences(
                Filed_FilePref, Context.MODE_MULTI_PROCESS);
        this.intActiveModePos = sharedPref.getInt(Filed_ActiveModePos, 0);
        this.intActiveFromPos = sharedPref.getInt(Filed_ActiveFromPos, 0);
        this.intActiveToPos = sharedPref.getInt(Filed_ActiveToPos, 1);

        loadByPos(this.intActiveModePos, this.intActiveFromPos,this.intActiveToPos);
    }

    /**
     * Moves the commit off the calling thread; it always reports true, and the callbacks do
     * nothing with progress or result.
     */
    private class SaveTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            SharedPreferences sharedPref = thecontext.getSharedPreferences(
                    Filed_FilePref, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(Filed_ActiveModePos, intActiveModePos);
            editor.putInt(Filed_ActiveFromPos, intActiveFromPos);
            editor.putInt(Filed_ActiveToPos, intActiveToPos);
            editor.commit();

            return true;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(final Boolean success) {
        }
    }
}
