package com.norsalin.edmotrack;

import static com.norsalin.edmotrack.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Recording from the main screen through RimaService into stored and uploaded rows. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    @Rule
    public Stub stub = new Stub();
    private Application app;
    private Tracker tracker;

    @Before
    public void setUp() throws Exception {
        app = newApp();
        signIn();
        setGps(true);
        tracker = Robolectric.buildActivity(Tracker.class).setup().get();
    }

    private void setGps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /**
     * Spinner positions equal item IDs; idling the main looper lets the selection listeners run.
     */
    private void choose(int mode, int from, int to) {
        ((Spinner) tracker.findViewById(R.id.spinnerMode)).setSelection(mode);
        ((Spinner) tracker.findViewById(R.id.spinnerFrom)).setSelection(from);
        ((Spinner) tracker.findViewById(R.id.spinnerTo)).setSelection(to);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void record() {
        tracker.findViewById(R.id.track_controller_record).performClick();
        runServices();
    }

    /**
     * The fixed time of 1500000000000 ms becomes 1500000000 s, which the expected records show
     * after "L,".
     */
    private static Location fix(double lat) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(-113.5);
        location.setTime(1500000000000L);
        return location;
    }

    private String text(int id) {
        return ((TextView) tracker.findViewById(id)).getText().toString();
    }

    @Test
    public void recordStartsTheServiceWithTheChosenTrip() {
        // Mode 5 Bus, From 1 Home and To 2 Work; the command asserted below lists them as from,
        // to, mode: "1,2,5".
        choose(5, 1, 2);
        record();

        assertTrue(ShadowToast.showedToast("Trip recording Started"));
        Notification notification = shadowOf(recorder.get()).getLastForegroundNotification();
        assertEquals("Recording", notification.extras.getString(Notification.EXTRA_TEXT));
        // Bus is RimaModes item 5, so its bus icon is the notification's small icon.
        assertEquals(R.drawable.ic_directions_bus_white_24dp, notification.getSmallIcon().getResId());
        // Tapping the notification opens Tracker.
        assertEquals(Tracker.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(recorder.get().strAggCommands.matches("C,1,\\d+;1,2,5;"));
        assertEquals("Recording", text(R.id.track_controller_status));
        assertTrue(text(R.id.txtDesc).startsWith("Please continue recording"));
    }

    @Test
    public void gpsOffAsksToEnableItAndStartsNothing() {
        setGps(false);
        tracker.findViewById(R.id.track_controller_record).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("GPS sensor is disabled"));
        // With GPS off no service intent is queued, so nothing was started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void fixesAndActivitiesAreBufferedThenStoredAndUploaded() throws Exception {
        record();
        RimaService service = recorder.get();
        Intent noResult = new Intent(app, RimaService.class);
        // This command carries neither a message type nor an activity result.
        recorder.withIntent(noResult).startCommand(0, 90);
        // No activity result has arrived yet, so this record's activity part is "0:-1".
        service.onLocationChanged(fix(53.5));

        Intent activity = new Intent(app, RimaService.class);
        activity.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", new ActivityRecognitionResult(
                Arrays.asList(new DetectedActivity(DetectedActivity.IN_VEHICLE, 80), new DetectedActivity(DetectedActivity.STILL, 15)), 1, 1));
        // IN_VEHICLE (0) at 80 and STILL (3) at 15 show up in the next record as "0:80,3:15".
        recorder.withIntent(activity).startCommand(0, 91);
        service.onLocationChanged(fix(53.6));
        // Each fix appends one record to the in-memory buffer instead of storing it at once.
        assertEquals("L,1500000000;53.5,-113.5,0.0,0.0,0.0,0.0,fused;0,0,0,0;0,1,0;0:-1;"
                + "L,1500000000;53.6,-113.5,0.0,0.0,0.0,0.0,fused;0,0,0,0;0,1,0;0:80,3:15;", service.strAggMessage);

        // Backdating the last flush by 15 minutes and 1 second makes the next fix empty the buffer
        // into a stored row, which is then uploaded and deleted.
        service.lastAggUpdate -= 15 * 60 + 1;
        service.onLocationChanged(fix(53.7));
        assertEquals("", service.strAggMessage);
        waitFor(() -> RimaSingleton.getInstance().getDbHelper().numberOfRows() == 0);
        String received = received();
        assertTrue(received, received.matches("(?s).*\"SYS\": \"S,\\d+;false;-1;\".*"));
        // The third fix follows the second's activity part, so one upload carries the whole
        // buffer.
        assertTrue(received.contains("0:80,3:15;L,1500000000;53.7"));
        assertTrue(received.matches("(?s).*\"COM\": \"C,1,\\d+;0,1,0;\".*"));
    }

    @Test
    public void applySendsAChangedTripToTheService() {
        record();
        View apply = tracker.findViewById(R.id.loutUpdateButton);
        // Apply stays hidden while the chosen trip matches the active one.
        assertNotEquals(View.VISIBLE, apply.getVisibility());
        choose(3, 2, 1);
        assertEquals(View.VISIBLE, apply.getVisibility());

        tracker.findViewById(R.id.btnApply).performClick();
        runServices();
        assertTrue(ShadowToast.showedToast("Trip information updated."));
        // After the first command, shown as 0,1,0, the new one lists from 2, to 1 and mode 3.
        assertTrue(recorder.get().strAggCommands.matches("C,1,\\d+;0,1,0;C,2,\\d+;2,1,3;"));
        // Item 2 is Work, item 1 is Home and mode 3 is Auto driver, giving "Work -> Home (Auto
        // driver)".
        assertEquals("Work -> Home (Auto driver)", recorder.get().objTripManager.getActiveModeMessage());

        tracker.findViewById(R.id.btnApply).performClick();
        // A second Apply with an unchanged choice starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopStoresTheRestAndUploadsIt() throws Exception {
        record();
        // Reflection reaches the service's handler looper, so the test can check that its thread
        // ends after the stop.
        Field looper = RimaService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        Thread handlerThread = ((Looper) looper.get(recorder.get())).getThread();
        tracker.findViewById(R.id.track_controller_stop).performClick();
        runServices();

        assertNull(recorder);
        assertTrue(ShadowToast.showedToast("Trip recording paused"));
        assertTrue(ShadowToast.showedToast("EdmoTrack: Transferring Data"));
        assertEquals("", text(R.id.track_controller_status));
        waitFor(() -> RimaSingleton.getInstance().getDbHelper().numberOfRows() == 0);
        // The stop adds a third command before the remaining rows are stored and uploaded.
        assertTrue(received().matches("(?s).*\"COM\": \"C,1,\\d+;0,1,0;C,3,\\d+;0,1,0;\".*"));
        waitFor(() -> !handlerThread.isAlive());

        // Stopping again while nothing is recording neither starts nor stops a service.
        tracker.findViewById(R.id.track_controller_stop).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void stopAfterPlayServicesDroppedTheConnectionStillPauses() {
        record();
        RimaService service = recorder.get();
        // Gives the service a pending intent, then reports a dropped Play services connection; the
        // stop must still pause the recording.
        service.setRequestPendingIntent(PendingIntent.getService(app, 0, new Intent(app, RimaService.class), PendingIntent.FLAG_UPDATE_CURRENT));
        service.onConnectionSuspended(GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED);
        tracker.findViewById(R.id.track_controller_stop).performClick();
        runServices();
        assertTrue(ShadowToast.showedToast("Trip recording paused"));
    }
}
