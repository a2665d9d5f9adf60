package com.norsalin.edmotrack;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.norsalin.edmotrack.RimaNetwork.RimaBGNetService;
import com.norsalin.edmotrack.RimaSetting.RimaUserManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves to a run, as Android would, and nothing more: it
 * runs the services the app started or stopped and keeps ActivityManager's running list in step.
 * Stub starts and stops the survey-server stand-in of stubs/.
 */
public class AppHost {
    static final File RECORDS = new File("target/stub/records.jsonl");
    /**
     * The live RimaService controller while the service counts as running, and null otherwise;
     * tests reach the service through it.
     */
    static ServiceController<RimaService> recorder;
    /**
     * Grows across every command, so each start gets a new id, as Android gives.
     */
    private static int startId;

    /** A new process: no singleton or service state left from an earlier test's application. */
    static Application newApp() throws Exception {
        // Clearing the private static instance makes the next getInstance build a fresh singleton
        // for the new application.
        Field instance = RimaSingleton.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        RimaService.isRunning = false;
        RimaService.isRecording = false;
        recorder = null;
        return RuntimeEnvironment.getApplication();
    }

    static void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Repeats while either pass handled an intent, because starting or stopping one service
        // can queue further starts or stops.
        for (boolean more = true; more; ) {
            more = false;
            for (Intent intent; (intent = app.getNextStartedService()) != null; more = true) {
                if (intent.getComponent().getClassName().equals(RimaService.class.getName())) {
                    // Only the first start creates the service; later starts deliver another
                    // command to the same instance.
                    if (recorder == null) {
                        recorder = Robolectric.buildService(RimaService.class, intent).create();
                        setRecorderRunning(true);
                    }
                    recorder.withIntent(intent).startCommand(0, ++startId);
                } else if (intent.getComponent().getClassName().equals(RimaBGNetService.class.getName())) {
                    // Each start of the upload service builds a fresh instance, which must have
                    // stopped itself after onStartCommand before it is destroyed.
                    ServiceController<RimaBGNetService> net = Robolectric.buildService(RimaBGNetService.class, intent).create().startCommand(0, 1);
                    assertTrue(shadowOf(net.get()).isStoppedBySelf());
                    net.destroy();
                }
            }
            for (Intent intent; (intent = app.getNextStoppedService()) != null; more = true) {
                // A stop for a service that is not running is ignored.
                if (recorder != null && intent.getComponent().getClassName().equals(RimaService.class.getName())) {
                    setRecorderRunning(false);
                    recorder.destroy();
                    recorder = null;
                }
            }
        }
    }

    static void setRecorderRunning(boolean running) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, RimaService.class);
        // Robolectric otherwise reports no running services; one entry named by the app's package
        // and RimaService's class is exactly what isMyServiceRunning matches.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /** Lets the main looper and the app's background threads run until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms and idles the main looper each time, so main-thread callbacks such as
        // onPostExecute get to run; it fails after 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle runs whatever the step that met the condition had posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static LoginActivity typeLogin(Intent loginIntent, String username, String password) {
        // setup runs create, start and resume, so the sign-in handler and txtMessage are ready
        // before the fields are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.txtUsername)).setText(username);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnSignIn).performClick();
        return login;
    }

    /** Signs the stand-in's user in through the login screen, as a person does. */
    static void signIn() throws InterruptedException {
        LoginActivity login = typeLogin(null, "volunteer", "trips2015");
        // LoginActivity finishes only after a successful answer has been saved.
        waitFor(login::isFinishing);
        // Drops the queued Tracker start, so a test's getNextStartedActivity sees only later
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    static RimaUserManager.UserInfo storedUser() {
        return new RimaUserManager().new PrefManager().LoadPrefrences();
    }

    /** A signed-in user as stored on the device, with no token the stand-in issued. */
    static void storeUser(boolean wifiOnly) {
        // Starts from whatever is stored, possibly defaults, and sets only the id and the Wi-Fi
        // preference.
        RimaUserManager.UserInfo user = storedUser();
        user.Id = 7;
        user.UseWifiOnly = wifiOnly;
        new RimaUserManager().new PrefManager().SavePrefrences(user);
    }

    static String received() throws Exception {
        // A missing file counts as nothing received.
        return RECORDS.exists() ? new String(Files.readAllBytes(RECORDS.toPath())) : "";
    }

    public static class Stub extends ExternalResource {
        private final String[] command;
        private Process process;

        public Stub() {
            this("python3", "stubs/survey_server.py", "--dir", "target/stub");
        }

        /** The stand-in started by another command, such as python3 -c code that changes it first. */
        Stub(String... command) {
            this.command = command;
        }

        @Override
        protected void before() throws Exception {
            // Removing earlier records makes received return only this test's uploads.
            RECORDS.getParentFile().mkdirs();
            RECORDS.delete();
            process = new ProcessBuilder(command)
                    .redirectError(ProcessBuilder.Redirect.appendTo(new File("target/stub/server.log"))).start();
            // Blocks until the process prints its first line; the line must begin with "stub
            // ready", while stderr is appended to server.log.
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            assertTrue("stand-in did not start: " + line, line != null && line.startsWith("stub ready"));
        }

        @Override
        protected void after() {
            stop();
        }

        void stop() {
            process.destroy();
            process.onExit().join();
        }
    }
}
