/*
 * Sync tests that insert recordings through the singleton's database helper and then trigger an
 * upload. An upload starts from the Tracker sync menu, a direct syncData call, a connectivity
 * broadcast or the older form sender. Uploads finish asynchronously, so each test polls with
 * waitFor until rows disappear, a toast shows or a log line appears. It then checks what the
 * server received or that rows were kept. The Stub rule runs a local server around each test, and
 * the failure tests stop it or replace it.
 */
package com.norsalin.edmotrack;

import static com.norsalin.edmotrack.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import java.lang.reflect.Field;

import com.norsalin.edmotrack.RimaDataBase.RimaDBHelper;
import com.norsalin.edmotrack.RimaNetwork.RecordingsVolleyOld.RimaRecordSendHelper;
import com.norsalin.edmotrack.RimaSetting.RimaUserManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Upload, manual sync, sync on network change and the old form sender, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * As a JUnit rule the server starts before each test. Tests call stop() on it to check that
     * failed sends keep rows.
     */
    @Rule
    public Stub stub = new Stub();
    private Application app;
    private RimaDBHelper db;

    @Before
    public void setUp() throws Exception {
        app = newApp();
        // The helper is taken from RimaSingleton, so rows are inserted through the same instance
        // the singleton hands out.
        db = RimaSingleton.getInstance().getDbHelper();
    }

    private void storeRows() {
        // Two rows are inserted in a fixed order, the second with an empty second string. Tests
        // use this order to check upload order and MID values.
        db.insertRecordings(1, "S,1;true;80;", "C,1,1;0,1,0;", "L,1;first");
        db.insertRecordings(2, "S,2;true;79;", "", "L,2;second");
    }

    private void setNetwork(int type) {
        // A negative type means no active network (null). Any other value gives a connected
        // network of that type.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    @Test
    public void menuSyncUploadsRowsInOrderAndShowsTheSyncTime() throws Exception {
        signIn();
        storeRows();
        db.insertRecordings(3, "S,3;true;78;", "", "L,3;Montr\u00e9al");
        Tracker tracker = Robolectric.buildActivity(Tracker.class).setup().get();
        shadowOf(tracker).clickMenuItem(R.id.action_sync);
        assertTrue(ShadowToast.showedToast("EdmoTrack: Transferring Data"));
        // Started services only run when runServices is called. The upload then continues off the
        // test thread, so waitFor polls for the result.
        runServices();

        waitFor(() -> db.numberOfRows() == 0);
        waitFor(() -> ShadowToast.showedToast("Data transferred successfully. "));
        String received = received();
        // The first row's text comes before the second's, so rows are sent in insertion order.
        assertTrue(received, received.indexOf("L,1;first") < received.indexOf("L,2;second"));
        assertTrue(received, received.contains("L,3;Montr\\u00e9al"));
        String label = ((TextView) tracker.findViewById(R.id.track_controller_LastUpdate)).getText().toString();
        // After a sync the label shows the new sync time, which contains at least one digit.
        assertTrue(label, label.matches("Last Sync: .*\\d.*"));
    }

    @Test
    public void menuSyncSaysWhyNothingIsSent() throws Exception {
        storeUser(true);
        Tracker tracker = Robolectric.buildActivity(Tracker.class).setup().get();

        shadowOf(tracker).clickMenuItem(R.id.action_sync);
        // With no rows the menu reports that nothing is left to send.
        assertEquals("Data Already Transferred", ShadowToast.getTextOfLatestToast());
        storeRows();
        shadowOf(tracker).clickMenuItem(R.id.action_sync);
        // These four clicks show the order of checks. A missing network beats a running recorder,
        // which beats the Wi-Fi rule.
        assertEquals("No Wi-Fi is available to transfer data.", ShadowToast.getTextOfLatestToast());
        setRecorderRunning(true);
        shadowOf(tracker).clickMenuItem(R.id.action_sync);
        assertEquals("The program is recording. It will sync data  automatically.", ShadowToast.getTextOfLatestToast());
        setNetwork(-1);
        shadowOf(tracker).clickMenuItem(R.id.action_sync);
        assertEquals("Please connect to the internet to be able to sync data.", ShadowToast.getTextOfLatestToast());
        // None of the refused syncs started a service.
        assertNull(shadowOf(app).getNextStartedService());

        // With no network, calling syncData directly returns false.
        assertFalse(RimaSingleton.getInstance().getSenderHelper().syncData(app, storedUser()));
        setNetwork(ConnectivityManager.TYPE_WIFI);
        setRecorderRunning(false);
        shadowOf(tracker).clickMenuItem(R.id.action_sync);
        // Once Wi-Fi is connected and the recorder is stopped, the menu starts a transfer.
        assertEquals("EdmoTrack: Transferring Data", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rejectedTokenKeepsRowsAndAsksToLogIn() throws Exception {
        signIn();
        RimaUserManager.UserInfo user = storedUser();
        // Only this in-memory copy gets the bad token. The server's rejection must post the login
        // notification and leave both rows stored.
        user.Token = "stale";
        storeRows();
        RimaSingleton.getInstance().getSenderHelper().syncData(app, user);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).getNotification(185) != null);
        Notification notification = shadowOf(manager).getNotification(185);
        assertEquals("Username/password is not valid.\nPlease click here to login.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(LoginActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(2, db.numberOfRows());
    }

    @Test
    public void aTextAnswerIsASyncErrorAndKeepsTheRows() throws Exception {
        signIn();
        storeRows();
        // The default server is stopped and replaced by one that answers every POST with 200 and a
        // plain-text body. The sender must log a "Sync Err (" line and keep both rows.
        stub.stop();
        Stub textServer = new Stub("python3", "-c", "import sys; sys.path.insert(0, 'stubs'); import survey_server\n"
                + "def answer(self):\n"
                + "    self.rfile.read(int(self.headers['Content-Length'])); self.send_response(200); self.end_headers()\n"
                + "    self.wfile.write(b'Server error.')\n"
                + "survey_server.Handler.do_POST = answer; survey_server.main()\n");
        // textServer is not a rule, so it is started here by hand.
        textServer.before();
        try {
            RimaSingleton.getInstance().getSenderHelper().syncData(app, storedUser());
            waitFor(() -> ShadowLog.getLogsForTag("HttpHelper").stream().anyMatch(log -> log.msg.startsWith("Sync Err (")));
            assertEquals(2, db.numberOfRows());
        } finally {
            // Stopped in finally, so the replacement server ends however the assertions turn out.
            textServer.stop();
        }
    }

    @Test
    public void networkChangeUploadsWaitingRows() throws Exception {
        signIn();
        storeRows();
        // The connectivity broadcast alone must start an upload. Idling the main looper delivers
        // it to receivers before runServices runs what they started.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        runServices();
        waitFor(() -> db.numberOfRows() == 0);
        assertTrue(received().contains("L,2;second"));
    }

    @Test
    public void oldSenderPostsFormsAndDeletesOnlyAnsweredRows() throws Exception {
        signIn();
        storeRows();
        RimaRecordSendHelper sender = new RimaRecordSendHelper();
        // The old sender keeps its address in a private field, so reflection points it at the
        // local server.
        Field serverURL = RimaRecordSendHelper.class.getDeclaredField("serverURL");
        serverURL.setAccessible(true);
        serverURL.set(sender, "http://127.0.0.1:8765/api/TripManager");
        assertTrue(sender.syncData(app, storedUser()));
        waitFor(() -> db.numberOfRows() == 0);
        String received = received();
        // Each row is posted as a MID and Mes pair. MID is the int given to insertRecordings, and
        // Mes is its third string.
        assertTrue(received, received.contains("\"MID\": \"1\", \"Mes\": \"L,1;first\"") && received.contains("\"MID\": \"2\", \"Mes\": \"L,2;second\""));

        // With the server stopped, each of the two rows must log one "Err!" line under SendHelper
        // and stay stored. Only rows the server answered are deleted.
        stub.stop();
        storeRows();
        sender.syncData(app, storedUser());
        waitFor(() -> ShadowLog.getLogsForTag("SendHelper").stream().filter(log -> log.msg.startsWith("Err!")).count() == 2);
        assertEquals(2, db.numberOfRows());
    }
}
