/*
 * Robolectric tests that pin down the trip manager's message and position rules, the recordings
 * table's column layout and delete behaviour, and three common helpers: the service-running check,
 * the time-zone offset and the battery level. Each test starts from the Application that newApp
 * returns in setUp and builds its own helpers on top of it.
 */
package com.norsalin.edmotrack;

import static com.norsalin.edmotrack.AppHost.newApp;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;

import com.norsalin.edmotrack.RimaCommon.RimaBatteryManager;
import com.norsalin.edmotrack.RimaCommon.RimaCommonFunctions;
import com.norsalin.edmotrack.RimaDataBase.RimaDBHelper;
import com.norsalin.edmotrack.RimaTripInfo.RimaTripManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.TimeZone;

/** The rules that recording and sync rest on: trip lists, stored rows and the common helpers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = newApp();
    }

    @Test
    public void tripMessageAndPositions() {
        // This three-argument constructor already yields a full "from -> to (mode)" message.
        // Loading position 0 for all three choices gives an empty message instead.
        RimaTripManager trip = new RimaTripManager(5, 0, 2);
        assertEquals("NA -> Work (Bus)", trip.getActiveModeMessage());
        trip.loadByPos(0, 0, 0);
        assertEquals("", trip.getActiveModeMessage());
        // A mode position equal to the container length, and a from-position of 99, are both out
        // of range. Each falls back to the entry with ID 0, while the valid third position 1 still
        // selects "Home".
        trip.loadByPos(RimaTripManager.allModes.RimaModeContainer.length, 99, 1);
        assertEquals(0, trip.ActiveMode.ID);
        assertEquals(0, trip.ActiveFrom.ID);
        assertEquals("Home", trip.ActiveTo.strName);
    }

    @Test
    public void storedRowsKeepTheColumnsTheSendersRead() {
        RimaDBHelper db = new RimaDBHelper(app);
        // The cursor's column order differs from the argument order: 0 is the row id, 1 the third
        // string, 2 the insert time, 3 the int, 4 the second string and 5 the first string.
        db.insertRecordings(4, "S,9;true;50;", "C,1,9;0,1,0;", "L,9;");
        db.insertRecordings(5, "S,10;true;49;", "", "L,10;");
        Cursor rows = db.getRecentRecords();
        assertTrue(rows.moveToFirst());
        long id = rows.getLong(0);
        assertEquals("L,9;", rows.getString(1));
        // The insert time is stored in Unix seconds, so it must be within 2 of the current value.
        assertEquals(RimaCommonFunctions.GetUnixTime(), rows.getLong(2), 2);
        assertEquals(4, rows.getInt(3));
        assertEquals("C,1,9;0,1,0;", rows.getString(4));
        assertEquals("S,9;true;50;", rows.getString(5));
        rows.close();

        // deleteRecording accepts the id as a String or a long and returns the number of rows
        // removed. Deleting the same id again returns 0. id + 1 is taken to be the second insert's
        // id.
        assertEquals(1, db.deleteRecording(String.valueOf(id)));
        assertEquals(0, db.deleteRecording(id));
        assertEquals(1, db.numberOfRows());
        assertEquals(1, db.deleteRecording(id + 1));
        assertEquals(0, db.numberOfRows());
    }

    @Test
    public void commonHelpers() {
        // The only running service has the right class name but another package. The check must
        // therefore compare more than the class name to return false.
        ActivityManager.RunningServiceInfo other = new ActivityManager.RunningServiceInfo();
        other.service = new ComponentName("org.other.app", RimaService.class.getName());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(other));
        assertFalse(RimaCommonFunctions.isMyServiceRunning(RimaService.class, app));

        // An offset of +05:30 gives 330, so the result is in minutes east of GMT.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        assertEquals(330, RimaCommonFunctions.GetTimeOffset());

        RimaBatteryManager battery = new RimaBatteryManager(app);
        // With no battery broadcast yet the level is -1. A sticky level of 150 on a scale of 200
        // gives 150 * 100 / 200 = 75 percent.
        assertEquals(-1, battery.getBatteryLevel());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 150).putExtra(BatteryManager.EXTRA_SCALE, 200));
        assertEquals(75, battery.getBatteryLevel());
    }
}
