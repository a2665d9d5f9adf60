package com.norsalin.edmotrack;

import static com.norsalin.edmotrack.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Start, sign in and sign out, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public Stub stub = new Stub();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = newApp();
    }

    private Intent launch() {
        Robolectric.buildActivity(Tracker.class).setup();
        // With no stored user, Tracker is expected to start the login screen; the first test
        // asserts this.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void newUserSignsInAndIsWelcomedByName() throws Exception {
        Intent loginIntent = launch();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());

        LoginActivity login = typeLogin(loginIntent, "volunteer", "trips2015");
        waitFor(login::isFinishing);
        assertEquals(7, storedUser().Id);
        assertTrue(storedUser().RememberMe);

        Intent trackerIntent = shadowOf(app).getNextStartedActivity();
        // The Firstlogin extra set by onLoginAnswer makes the new Tracker greet the user by name
        // in a dialog.
        assertTrue(trackerIntent.getBooleanExtra("Firstlogin", false));
        Robolectric.buildActivity(Tracker.class, trackerIntent).setup();
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) welcome.findViewById(android.R.id.message)).getText().toString().startsWith("Welcome! Dana Fraser.\n"));
    }

    @Test
    public void wrongPasswordOrNoServerIsSaidAndNothingSaved() throws Exception {
        LoginActivity login = typeLogin(launch(), "volunteer", "wrong");
        TextView message = login.findViewById(R.id.txtLoginMessage);
        // onLoginAnswer replaces the "Signing in..." text when the answer arrives, which ends the
        // wait.
        waitFor(() -> !message.getText().toString().startsWith("Signing in"));
        // For a refused password the text is the server's ErrMessage.
        assertEquals("The username or password is not correct.", message.getText().toString());

        stub.stop();
        ((TextView) login.findViewById(R.id.txtPassword)).setText("trips2015");
        login.findViewById(R.id.btnSignIn).performClick();
        waitFor(() -> !message.getText().toString().startsWith("Signing in"));
        assertTrue(message.getText().toString().startsWith("Cannot reach the server"));
        assertFalse(login.isFinishing());
        assertEquals(0, storedUser().Id);
    }

    @Test
    public void signOutStopsRecordingAndOpensLogin() throws Exception {
        signIn();
        // GPS has to be enabled, or the record button shows a dialog instead of starting the
        // service.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Tracker tracker = Robolectric.buildActivity(Tracker.class).setup().get();
        tracker.findViewById(R.id.track_controller_record).performClick();
        runServices();
        assertNotNull(recorder);

        shadowOf(tracker).clickMenuItem(R.id.action_signout);
        // runServices carries out the stop that sign-out queued, which destroys the recorder and
        // clears the running list.
        runServices();
        assertNull(recorder);
        assertEquals(0, storedUser().Id);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
