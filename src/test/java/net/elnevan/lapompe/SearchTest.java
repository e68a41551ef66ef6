package net.elnevan.lapompe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends ScreenTestCase {

    private static int icon(AbstractActivity screen, String title) {
        return marker(screen, title).getIcon().getResourceId();
    }

    private static void assertCameraCoversMarkers(AbstractActivity screen) {
        for (Marker marker : screen.googleMap.getMarkers()) {
            // If there are markers but the camera never moved, getCameraBounds() is null and this
            // throws NullPointerException instead of failing the assertion.
            assertTrue(screen.googleMap.getCameraBounds().contains(marker.getPosition()));
        }
    }

    @Test
    public void addressSearchShowsStationsByPriceBandAndFitsTheCamera() {
        PointSearchActivity screen = Robolectric.setupActivity(PointSearchActivity.class);
        search(screen, "Paris");
        // The server lists an address search nearest first, so this order follows each station's
        // distance from the geocoded place.
        assertEquals(Arrays.asList("P1", "P3", "P2"), titles(screen));
        // Bands split the low-to-high price range into thirds. With prices 1500, 1560 and 1620,
        // the range is 120: 1560 gives 3 × 60 = 180, which is over 120 but within 240, so mid;
        // 1620 gives 360, so high.
        assertEquals(R.drawable.station_pointer_low, icon(screen, "P1"));
        assertEquals(R.drawable.station_pointer_mid, icon(screen, "P2"));
        assertEquals(R.drawable.station_pointer_high, icon(screen, "P3"));
        assertCameraCoversMarkers(screen);
    }

    @Test
    public void electricModeShowsTerminals() {
        // ELEC switches the search from fuel stations to charging terminals, which carry no price
        // and so all share one icon.
        prefs().putString("pref_gas", "ELEC").commit();
        PointSearchActivity screen = Robolectric.setupActivity(PointSearchActivity.class);
        search(screen, "Paris");
        assertEquals(Arrays.asList("T2", "T1"), titles(screen));
        assertEquals(R.drawable.terminal_pointer, icon(screen, "T1"));
        assertCameraCoversMarkers(screen);
    }

    @Test
    public void unknownOrEmptyAddressGivesNoStationError() {
        PointSearchActivity screen = Robolectric.setupActivity(PointSearchActivity.class);
        for (String address : new String[] {"Atlantide", ""}) {
            // Cleared each turn so the second address can't pass on the toast the first one left.
            ShadowToast.reset();
            search(screen, address);
            assertEquals(screen.getString(R.string.no_station_err), ShadowToast.getTextOfLatestToast());
            assertTrue(screen.googleMap.getMarkers().isEmpty());
        }
    }

    @Test
    public void searchFollowsTheLimitRadiusAndFuelSettings() {
        // The limit becomes the server's max, which cuts the nearest-first list after two
        // stations.
        prefs().putString("pref_num_elements", "2").commit();
        PointSearchActivity screen = Robolectric.setupActivity(PointSearchActivity.class);
        search(screen, "Paris");
        assertEquals(Arrays.asList("P1", "P3"), titles(screen));

        // With a 20 km radius P4 joins, and the bands are recomputed over all four prices.
        prefs().putString("pref_num_elements", "10").putString("pref_radius", "20").commit();
        screen = Robolectric.setupActivity(PointSearchActivity.class);
        search(screen, "Paris");
        assertEquals(Arrays.asList("P1", "P3", "P2", "P4"), titles(screen));
        assertEquals(R.drawable.station_pointer_low, icon(screen, "P4"));
        assertEquals(R.drawable.station_pointer_high, icon(screen, "P3"));

        // The radius and limit committed above stay in the preferences, and only stations with an
        // SP98 price remain.
        prefs().putString("pref_gas", "SP98").commit();
        screen = Robolectric.setupActivity(PointSearchActivity.class);
        search(screen, "Paris");
        assertEquals(Arrays.asList("P2"), titles(screen));
    }

    @Test
    public void aroundMeShowsProgressThenTheStationsAroundTheFix() {
        setFix(PARIS_LAT, PARIS_LNG);
        ActivityController<PointActivity> controller = Robolectric.buildActivity(PointActivity.class).setup();
        PointActivity screen = controller.get();
        idle();
        // The first dialog shown must be the progress dialog, and it must be dismissed by the time
        // the stations are shown.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(screen.getString(R.string.position_txt), shadowOf(progress).getMessage().toString());
        assertEquals(false, progress.isShowing());
        assertEquals(Arrays.asList("P1", "P3", "P2"), titles(screen));
        assertCameraCoversMarkers(screen);

        // A pause and resume must leave the same three markers, neither doubled nor dropped.
        controller.pause().resume();
        idle();
        assertEquals(Arrays.asList("P1", "P3", "P2"), titles(screen));
    }

    @Test
    public void aroundMeWithoutAFixStopsWhenTheProgressIsCancelled() throws InterruptedException {
        ExecutorService background = Executors.newSingleThreadExecutor();
        // A real background thread replaces the inline executor set in setup, so the task can
        // still be pending or running when the dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(background);
        PointActivity screen = Robolectric.setupActivity(PointActivity.class);
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        // shutdown lets the queued work finish and awaitTermination waits up to five seconds for
        // it. The next idle() then runs what it posted, so the marker check sees the final state.
        background.shutdown();
        assertTrue(background.awaitTermination(5, TimeUnit.SECONDS));
        idle();
        assertTrue(screen.googleMap.getMarkers().isEmpty());
    }

    @Test
    public void aroundMeWithLocationOffShowsTheGpsAlert() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With location turned off in the shadow, the screen must show the gps_msg alert and place
        // no markers.
        shadowOf(lm).setLocationEnabled(false);
        PointActivity screen = Robolectric.setupActivity(PointActivity.class);
        idle();
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(screen.getString(R.string.gps_msg), alert.getMessage().toString());
        assertTrue(screen.googleMap.getMarkers().isEmpty());
    }
}
