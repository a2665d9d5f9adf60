/*
 * UI tests that start Tracker with a stored user and a saved last-sync text, then drive it by
 * clicking views and menu items. Results are read from view text and visibility, from the intents
 * and services shadowOf(app) records, and from posted notifications. The open helper links a menu
 * click to the activity it starts, so the settings and about tests run on the screen that the
 * click launched.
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
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norsalin.edmotrack.RimaCommon.RimaMessageType;
import com.norsalin.edmotrack.RimaSetting.RimaAppSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start with a stored user, settings, about and the test-sync button. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Application app;
    private Tracker tracker;

    @Before
    public void setUp() throws Exception {
        app = newApp();
        // A stored user keeps Tracker on its own main screen. The first test checks this by
        // asserting that no activity was started.
        storeUser(true);
        // The last-sync text is saved before Tracker is built, because the label is filled during
        // setup and shows this string verbatim after "Last Sync: ".
        new RimaAppSetting().SaveLastSync("Dec 1, 2026 9:00:00 AM");
        tracker = Robolectric.buildActivity(Tracker.class).setup().get();
    }

    private String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Clicks the menu item, takes the intent it started and asserts its target class. It then
     * builds that activity from the same intent, so any extras reach it.
     */
    private <T extends android.app.Activity> T open(int menuItem, Class<T> activity) {
        shadowOf(tracker).clickMenuItem(menuItem);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    @Test
    public void storedUserSeesTheMainScreen() {
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Last Sync: Dec 1, 2026 9:00:00 AM", text(tracker.findViewById(R.id.track_controller_LastUpdate)));
        assertTrue(text(tracker.findViewById(R.id.txtDesc)).startsWith("If this is your assigned Travel Day"));
        assertEquals(View.VISIBLE, tracker.findViewById(R.id.track_controller_record).getVisibility());
        assertEquals(View.VISIBLE, tracker.findViewById(R.id.loutLogo).getVisibility());
        // With a stored user, the logo and record button are shown and the activity chooser layout
        // is hidden.
        assertEquals(View.GONE, tracker.findViewById(R.id.loutChooseActibvity).getVisibility());
    }

    @Test
    public void settingsShowAndStoreTheWifiChoice() {
        SettingActivity settings = open(R.id.action_settings, SettingActivity.class);
        CheckBox box = settings.findViewById(R.id.chkWifiOnly);
        assertFalse(box.isChecked());

        // While the recorder is not marked running, a click leaves the stored choice false and
        // starts no service. Once it is marked running, the next click stores true and starts a
        // service carrying the UpdateUserInfo message type.
        box.performClick();
        assertFalse(storedUser().UseWifiOnly);
        assertNull(shadowOf(app).getNextStartedService());

        setRecorderRunning(true);
        box.performClick();
        assertTrue(storedUser().UseWifiOnly);
        assertEquals(RimaMessageType.UpdateUserInfo, shadowOf(app).getNextStartedService().getSerializableExtra("com.norsalin.edmotrack.ServerMessageType"));
    }

    @Test
    public void aboutShowsVersionDescriptionAndLinks() {
        AboutActivity about = open(R.id.action_about, AboutActivity.class);
        // The version label has the form "Ver:" followed by the version name and then the version
        // code in parentheses.
        assertEquals("Ver:1.0 (1)", text(about.findViewById(R.id.txtVesion)));
        assertTrue(text(about.findViewById(R.id.txtPrpjectDesc)).startsWith("EdmoTrack is a smartphone application"));

        // The project image opens a view intent whose data is the url_project string resource.
        about.findViewById(R.id.imageViewProject).performClick();
        assertEquals(about.getString(R.string.url_project), shadowOf(app).getNextStartedActivity().getDataString());

        TextView privacy = about.findViewById(R.id.txtPrivacy);
        assertEquals("Privacy Policy", text(privacy));
        // The privacy label's text carries a URLSpan. Clicking that span starts an activity with
        // the span's own URL, while the FAQ label shows its address as plain text.
        URLSpan[] link = ((Spanned) privacy.getText()).getSpans(0, privacy.length(), URLSpan.class);
        assertEquals("http://www.survey-app.example/ar/content/privacy/?os=and", link[0].getURL());
        link[0].onClick(privacy);
        assertEquals(link[0].getURL(), shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("http://www.survey-app.example/ar/content/about/?os=and", text(about.findViewById(R.id.txtFAQ)));
    }

    @Test
    public void testSyncButtonPostsTheLoginNotification() {
        // The button posts notification 185 as a single line that opens LoginActivity. The
        // rejected-token notification in SyncTest uses the same id, but its text has a line break.
        tracker.findViewById(R.id.btnTestSync).performClick();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(185);
        assertEquals("Username/password is not valid. Please click here to login.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(LoginActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
