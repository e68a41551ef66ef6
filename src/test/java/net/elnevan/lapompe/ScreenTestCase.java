package net.elnevan.lapompe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.PriceServer;

/** Screens run against the server stand-in; background tasks run at once, their results on idle(). */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestCase {
    static final double PARIS_LAT = 48.8566, PARIS_LNG = 2.3522;

    @Before
    public void startServer() throws IOException {
        // Each test gets the data file afresh, so price updates made by an earlier test don't
        // carry over. The server itself is started once and then reused.
        PriceServer.start();
        // With inline execution, only the posting of each task's result goes through the main
        // looper, and idle() then runs it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences.Editor prefs() {
        // Edits the app's default preferences. Nothing is stored until the caller commits the
        // returned editor.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /** Types the text in the screen's destination field and presses its search button. */
    static void search(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.destination)).setText(text);
        activity.findViewById(R.id.searchBtn).performClick();
        idle();
    }

    static void setFix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    static List<String> titles(AbstractActivity activity) {
        List<String> titles = new ArrayList<String>();
        // The titles keep the order of the map's marker list, and the tests compare that order
        // against exact lists.
        for (Marker marker : activity.googleMap.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    static Marker marker(AbstractActivity activity, String title) {
        // A title not on the map gives indexOf -1, so get throws IndexOutOfBoundsException. With
        // duplicate titles, the first marker wins.
        return activity.googleMap.getMarkers().get(titles(activity).indexOf(title));
    }
}
