/*
 * Robolectric tests of the home screen. They cover the action bar and the mode button's first
 * state, the analytics screen hit, the mode toggle between electric and the default fuel, and the
 * screens the three buttons open online and the alert they show offline. They also cover settings
 * reached from the menu and read by a new screen, and the caching of analytics trackers by name.
 */
package net.elnevan.lapompe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.google.android.gms.analytics.Tracker;

import net.elnevan.lapompe.util.GoogleAnalyticsApp;
import net.elnevan.lapompe.util.GoogleAnalyticsApp.TrackerName;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends ScreenTestCase {

    @Test
    public void homeOpensWithActionBarAndSendsHomeView() {
        PrixCarburantActivity home = Robolectric.setupActivity(PrixCarburantActivity.class);
        assertTrue(home.getActionBar().isShowing());
        assertEquals(home.getString(R.string.station_mode), ((Button) home.findViewById(R.id.mode)).getText().toString());
        Tracker tracker = ((GoogleAnalyticsApp) home.getApplication()).getTracker(TrackerName.APP_TRACKER);
        // The first recorded hit carries the screen name "Home" under the &cd key.
        assertEquals("Home", tracker.getHits().get(0).get("&cd"));
    }

    @Test
    public void modeButtonTogglesElectricAndDefaultFuel() {
        PrixCarburantActivity home = Robolectric.setupActivity(PrixCarburantActivity.class);
        Button mode = (Button) home.findViewById(R.id.mode);
        int[] icons = {R.drawable.plug_mode, R.drawable.station_mode};
        int[] texts = {R.string.plug_mode, R.string.station_mode};
        String[] gases = {"ELEC", "GAZOLE"};
        // The first click switches to ELEC and the second back to GAZOLE. Each time, pref_gas is
        // saved and the button's text and top drawable change; the top drawable is index 1 of the
        // compound drawables.
        for (int i = 0; i < 2; i++) {
            mode.performClick();
            assertEquals(gases[i], PreferenceManager.getDefaultSharedPreferences(home).getString("pref_gas", null));
            assertEquals(home.getString(texts[i]), mode.getText().toString());
            assertEquals(icons[i], shadowOf(mode.getCompoundDrawables()[1]).getCreatedFromResId());
        }
    }

    @Test
    public void homeButtonsOpenTheirScreensOrTheNetworkAlertOffline() {
        PrixCarburantActivity home = Robolectric.setupActivity(PrixCarburantActivity.class);
        int[] buttons = {R.id.pointSearchBtn, R.id.pointBtn, R.id.directionBtn};
        Class<?>[] screens = {PointSearchActivity.class, PointActivity.class, DirectionActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // getNextStartedActivity also takes the intent off the queue, so each loop turn sees
            // only its own button's intent.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline, no button starts a screen; each click shows the network alert instead, giving
        // three dialogs in all.
        for (int button : buttons) {
            home.findViewById(button).performClick();
            assertNull(shadowOf(home).getNextStartedActivity());
        }
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsFromTheMenuReachTheScreens() {
        PrixCarburantActivity home = Robolectric.setupActivity(PrixCarburantActivity.class);
        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        assertTrue(home.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        // The intent from the menu builds the settings screen; setText on a preference saves it to
        // the shared preferences that the next screen reads.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((EditTextPreference) settings.findPreference("pref_radius")).setText("20");
        ((EditTextPreference) settings.findPreference("pref_username")).setText("marie");
        PointSearchActivity screen = Robolectric.setupActivity(PointSearchActivity.class);
        assertEquals(20, (int) screen.radius);
        // The result limit was not set in this test and reads as 10.
        assertEquals(10, (int) screen.numMaxElements);
        // Only a username is saved so far, so the screen is not authenticated.
        assertEquals(false, screen.authenticated);

        ((EditTextPreference) settings.findPreference("pref_password")).setText("s3cret");
        // A new screen is created so that onCreate reads the credentials again.
        screen = Robolectric.setupActivity(PointSearchActivity.class);
        assertTrue(screen.authenticated);
        assertEquals("marie", screen.username);
    }

    @Test
    public void trackersAreCachedPerNameAndReadTheirXml() {
        GoogleAnalyticsApp app = (GoogleAnalyticsApp) RuntimeEnvironment.getApplication();
        Tracker global = app.getTracker(TrackerName.GLOBAL_TRACKER);
        // The second call must return the same instance, and each tracker reads its own tracking
        // id from its XML.
        assertSame(global, app.getTracker(TrackerName.GLOBAL_TRACKER));
        assertEquals("UA-XXXXXXXX-1", global.get("&tid"));
        assertEquals("UA-XXXXXXXX-2", app.getTracker(TrackerName.ECOMMERCE_TRACKER).get("&tid"));
        assertEquals("UA-XXXXXXXX-X", app.getTracker(TrackerName.APP_TRACKER).get("&tid"));
    }
}
