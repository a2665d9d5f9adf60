/*
 * Shows a single Wi-Fi checkbox. onCreate loads the stored preferences and sets the box, and
 * onCheckboxClicked saves the new choice and, when RimaService is running, sends it an
 * UpdateUserInfo message so it reloads preferences. The box holds the inverse of UseWifiOnly, both
 * when it is shown and when it is saved.
 */
package com.norsalin.edmotrack;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.norsalin.edmotrack.RimaCommon.RimaCommonFunctions;
import com.norsalin.edmotrack.RimaCommon.RimaMessageType;
import com.norsalin.edmotrack.RimaSetting.RimaUserManager;

public class SettingActivity extends AppCompatActivity {

    private RimaUserManager.UserInfo objUserInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        LoadUserInfo();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private boolean LoadUserInfo() {

        RimaUserManager theManager = new RimaUserManager();

        RimaUserManager.PrefManager thePerf = theManager.new PrefManager();

        objUserInfo = thePerf.LoadPrefrences();

        // Only a loaded user, with Id not 0, sets the checkbox; otherwise the box keeps its layout
        // default.
        if (objUserInfo.Id != 0) {


            CheckBox chkUseWifiOnly = (CheckBox) findViewById(R.id.chkWifiOnly);
            // The value is shown inverted, so UseWifiOnly true leaves the box unchecked.
            chkUseWifiOnly.setChecked(!objUserInfo.UseWifiOnly);


            return true;
        }
        return false;
    }


    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();

        RimaUserManager theManager = new RimaUserManager();
        RimaUserManager.PrefManager thePrefMgr = theManager.new PrefManager();

        // Saving the negation matches the inverted display, so a checked box stores false.
        thePrefMgr.updateWifiPrefrences(!checked);

        // The service gets the message only if it is already running, so toggling the box never
        // starts recording.
        if (RimaCommonFunctions.isMyServiceRunning(RimaService.class, this)) {
            Intent intent = new Intent(SettingActivity.this, RimaService.class);
            intent.putExtra("com.norsalin.edmotrack.ServerMessageType", RimaMessageType.UpdateUserInfo);
            startService(intent);
        }


    }


}
