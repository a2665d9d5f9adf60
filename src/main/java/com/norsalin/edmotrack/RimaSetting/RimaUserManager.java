/*
 * Holds the signed-in user's profile and tracking settings and their storage. UserInfo carries the
 * profile, LoginRequest bundles credentials with device details, and PrefManager saves and loads
 * UserInfo values in a private SharedPreferences file through the application context. Logout
 * reuses the save path with a default-filled UserInfo, so the stored values after logout match
 * what LoadPrefrences returns for an empty file, apart from RememberMe. All three classes are
 * non-static inner classes, so creating one needs a RimaUserManager instance, e.g. new
 * RimaUserManager().new PrefManager().
 */
package com.norsalin.edmotrack.RimaSetting;

import android.content.Context;
import android.content.SharedPreferences;

import com.norsalin.edmotrack.RimaApplication;

public class RimaUserManager {

    /**
     * PrefManager persists only Id, the names, the four interval and distance settings, Token,
     * RememberMe and UseWifiOnly; HasErrors, ErrMessage, RequireUpdate, Message and TimeStamp are
     * never written.
     */
    public class UserInfo {
        public int Id;
        public Boolean HasErrors;
        public String ErrMessage;
        public Boolean RequireUpdate;
        public String FirstName;
        public String LastName;
        public int LocationInterval;
        public float DistanceFilter;
        public int ActivityRecInterval;
        public int TransferInterval;
        public String Token;
        public String Message;
        public long TimeStamp;
        public Boolean RememberMe;
        public Boolean UseWifiOnly;
    }

    public class LoginRequest {
        public String Username;
        public String Password;
        public String DeviceModel;
        public String OSType;

        public LoginRequest() {
        }

        /**
         * Parameter order differs from field order: username, password, OS type, then device
         * model.
         */
        public LoginRequest(String theUsername, String thePassword, String theOSType, String theDeviceModel) {
            this.Password = thePassword;
            this.Username = theUsername;
            this.DeviceModel = theDeviceModel;
            this.OSType = theOSType;
        }

        public String getUsername() {
            return Username;
        }

        public String getPassword() {
            return Password;
        }

    }

    public class PrefManager
    {
        private Context thecontext;
        private static final String Filed_FilePref = "rima_preferences";
        private static final String Filed_ActivityRecInterval = "prefs_ActivityRecInterval";
        private static final String Filed_DistanceFilter = "prefs_DistanceFilter";
        private static final String Filed_FirstName = "prefs_FirstName";
        private static final String Filed_LastName = "prefs_LastName";
        private static final String Filed_LastSync = "prefs_LastSync";
        private static final String Filed_LocationInterval = "prefs_LocationInterval";
        private static final String Filed_TransferInterval = "prefs_TransferInterval";
        private static final String Filed_Token = "prefs_Token";
        private static final String Filed_RememberMe = "prefs_RememberMe";
        private static final String Filed_UseWifiOnly = "prefs_UseWifiOnly";
        private static final String Filed_UID = "prefs_UID";

        public PrefManager()
        {
            thecontext = RimaApplication.getAppContext();
        }

        /**
         * Commits synchronously. RememberMe is unboxed by putBoolean, so it must be non-null; only
         * UseWifiOnly is guarded against null.
         */
        public void SavePrefrences(UserInfo objUser)
        {
            SharedPreferences sharedPref = thecontext.getSharedPreferences(
                    Filed_FilePref, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putInt(Filed_UID, objUser.Id);
            editor.putString(Filed_FirstName, objUser.FirstName);
            editor.putString(Filed_LastName, objUser.LastName);
            editor.putInt(Filed_LocationInterval, objUser.LocationInterval);
            editor.putFloat(Filed_DistanceFilter, objUser.DistanceFilter);
            editor.putInt(Filed_TransferInterval, objUser.TransferInterval);
            editor.putInt(Filed_ActivityRecInterval, objUser.ActivityRecInterval);
            editor.putString(Filed_Token, objUser.Token);
            editor.putBoolean(Filed_RememberMe, objUser.RememberMe);
            // A null UseWifiOnly is stored as false, and the caller's object is changed to false
            // as well.
            if (objUser.UseWifiOnly == null)
                objUser.UseWifiOnly = false;
            editor.putBoolean(Filed_UseWifiOnly, objUser.UseWifiOnly);

            editor.commit();
        }

        /**
         * Rewrites only the wifi-only flag, leaving the rest of the saved profile untouched.
         */
        public void updateWifiPrefrences(boolean onlyWifi)
        {
            SharedPreferences sharedPref = thecontext.getSharedPreferences(
                    Filed_FilePref, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(Filed_UseWifiOnly, onlyWifi);
            editor.commit();
        }

        /**
         * UseWifiOnly is left null here, so SavePrefrences resets it to false; RememberMe is
         * written as false, whereas a missing key would load as true.
         */
        public void Logout()
        {
            UserInfo objUser = new UserInfo();
            objUser.Id = 0;
            objUser.FirstName = "";
            objUser.LastName = "";
            objUser.LocationInterval = 5;
            objUser.DistanceFilter = (float) 0.0;
            objUser.ActivityRecInterval = 1;
            objUser.TransferInterval = 15;
            objUser.RememberMe = false;
            objUser.Token = "";
            SavePrefrences(objUser);
        }

        /**
         * Missing keys load as Id 0, empty names and token, LocationInterval 5, DistanceFilter 0,
         * ActivityRecInterval 1, TransferInterval 15, RememberMe true and UseWifiOnly false; the
         * unsaved UserInfo fields stay null or zero.
         */
        public UserInfo LoadPrefrences()
        {
            UserInfo objUser = new UserInfo();

            SharedPreferences sharedPref = thecontext.getSharedPreferences(
                    Filed_FilePref, Context.MODE_MULTI_PROCESS);

            objUser.Id = sharedPref.getInt(Filed_UID, 0);
            objUser.FirstName = sharedPref.getString(Filed_FirstName, "");
            objUser.LastName = sharedPref.getString(Filed_LastName, "");
            objUser.LocationInterval = sharedPref.getInt(Filed_LocationInterval, 5);
            objUser.DistanceFilter = sharedPref.getFloat(Filed_DistanceFilter, (float) 0.0);
            objUser.ActivityRecInterval = sharedPref.getInt(Filed_ActivityRecInterval, 1);
            objUser.TransferInterval = sharedPref.getInt(Filed_TransferInterval, 15);
            objUser.RememberMe = sharedPref.getBoolean(Filed_RememberMe, true);
            objUser.Token = sharedPref.getString(Filed_Token, "");
            objUser.UseWifiOnly = sharedPref.getBoolean(Filed_UseWifiOnly, false);

            return objUser;
        }
    }
}
