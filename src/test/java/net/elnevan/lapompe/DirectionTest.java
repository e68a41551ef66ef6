/*
 * Robolectric tests of the route screen. With a Paris fix, a search for a destination must give
 * the stop markers in route order, a savings toast, one green polyline through the start, each
 * stop and the end point, and a camera fitted to that line. Further tests cover electric mode
 * started by the Enter key, the stop limit and capacity settings, the errors for no fix or an
 * unknown destination, a search after starting offline, and the polyline decoder.
 */
package net.elnevan.lapompe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.Arrays;
import java.util.List;

import net.elnevan.lapompe.util.DirectionsJSONParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DirectionTest extends ScreenTestCase {

    /** Opens the route screen at Paris with the tank level entry chosen. */
    private static DirectionActivity route(int level) {
        // The fix is set before setup, so the screen has it from creation.
        setFix(PARIS_LAT, PARIS_LNG);
        DirectionActivity screen = Robolectric.setupActivity(DirectionActivity.class);
        ((Spinner) screen.findViewById(R.id.capacitySpinner)).setSelection(level);
        return screen;
    }

    /**
     * Points match within 1e-5 degrees, about a metre of latitude, so rounding in the decoded line
     * does not fail a match.
     */
    private static boolean passesThrough(List<LatLng> points, double lat, double lng) {
        for (LatLng p : points) {
            if (Math.abs(p.latitude - lat) < 1e-5 && Math.abs(p.longitude - lng) < 1e-5) {
                return true;
            }
        }
        return false;
    }

    /** The route is one green line through the start, each stop and Lyon, and the camera fits it. */
    private static void assertRouteThroughStops(DirectionActivity screen) {
        assertEquals(1, screen.googleMap.getPolylines().size());
        Polyline line = screen.googleMap.getPolylines().get(0);
        assertEquals(Color.GREEN, line.getColor());
        List<LatLng> points = line.getPoints();
        // The first point must be the start and the last point Lyon at 45.764, 4.8357; every
        // marker must lie somewhere on the line.
        assertTrue(passesThrough(points.subList(0, 1), PARIS_LAT, PARIS_LNG));
        assertTrue(passesThrough(points.subList(points.size() - 1, points.size()), 45.764, 4.8357));
        for (Marker stop : screen.googleMap.getMarkers()) {
            assertTrue(passesThrough(points, stop.getPosition().latitude, stop.getPosition().longitude));
        }
        // The camera's south, north and east edges are compared with the tight bounds of the
        // line's points.
        LatLngBounds camera = screen.googleMap.getCameraBounds();
        LatLngBounds.Builder tight = new LatLngBounds.Builder();
        for (LatLng p : points) {
            tight.include(p);
        }
        assertEquals(tight.build().southwest.latitude, camera.southwest.latitude, 1e-5);
        assertEquals(tight.build().northeast.longitude, camera.northeast.longitude, 1e-5);
        assertEquals(tight.build().northeast.latitude, camera.northeast.latitude, 1e-5);
    }

    @Test
    public void routeShowsStopsSavingsAndTheWayThroughThem() {
        DirectionActivity screen = route(3);
        search(screen, "Lyon");
        // With tank entry 3 and the settings left as they are, eight stops are expected in this
        // order.
        assertEquals(Arrays.asList("P1", "P2", "P3", "R1", "R2", "R3", "R4", "L1"), titles(screen));
        assertEquals("Vous économisez 1.17 euros", ShadowToast.getTextOfLatestToast());
        assertRouteThroughStops(screen);
    }

    @Test
    public void enterInTheDestinationGivesTerminalsInElectricMode() {
        prefs().putString("pref_gas", "ELEC").commit();
        DirectionActivity screen = route(0);
        EditText destination = (EditText) screen.findViewById(R.id.destination);
        destination.setText("Lyon");
        // Pressing Enter in the field starts the search, so no search helper is called; idle then
        // runs the pending requests.
        destination.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals(Arrays.asList("T1", "T2"), titles(screen));
        assertRouteThroughStops(screen);
    }

    @Test
    public void stopsAreTheCheapestWithinReachInRouteOrder() {
        // A limit of 3 and a capacity of 40, with tank entry 2, keep three stops, and the saving
        // rises to 1.90.
        prefs().putString("pref_num_elements", "3").putString("pref_capacity", "40").commit();
        DirectionActivity screen = route(2);
        search(screen, "Lyon");
        assertEquals(Arrays.asList("P1", "P2", "R3"), titles(screen));
        assertEquals("Vous économisez 1.90 euros", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noFixOrUnknownDestinationGivesItsErrorAndNoRoute() {
        // No fix is set here, so the first search fails with the location error.
        DirectionActivity screen = Robolectric.setupActivity(DirectionActivity.class);
        search(screen, "Lyon");
        assertEquals(screen.getString(R.string.gps_err), ShadowToast.getTextOfLatestToast());

        screen = route(3);
        // An unknown destination gives the no-station error and leaves the map with no markers and
        // no line.
        search(screen, "Atlantide");
        assertEquals(screen.getString(R.string.no_station_err), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.googleMap.getMarkers().isEmpty());
        assertTrue(screen.googleMap.getPolylines().isEmpty());
    }

    @Test
    public void searchAfterAnOfflineResumeStillRuns() {
        setFix(PARIS_LAT, PARIS_LNG);
        // The network is off before the screen is created; the search must still put markers on
        // the map.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DirectionActivity screen = Robolectric.setupActivity(DirectionActivity.class);
        search(screen, "Lyon");
        assertTrue(screen.googleMap.getMarkers().size() > 0);
    }

    @Test
    public void decodePolyReadsTheEncodedFormat() {
        // Three points must be decoded with these exact coordinates, and an empty string must give
        // an empty list.
        List<LatLng> points = DirectionsJSONParser.decodePoly("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        assertEquals(3, points.size());
        assertEquals(38.5, points.get(0).latitude, 1e-9);
        assertEquals(-120.2, points.get(0).longitude, 1e-9);
        assertEquals(40.7, points.get(1).latitude, 1e-9);
        assertEquals(-120.95, points.get(1).longitude, 1e-9);
        assertEquals(43.252, points.get(2).latitude, 1e-9);
        assertEquals(-126.453, points.get(2).longitude, 1e-9);
        assertTrue(DirectionsJSONParser.decodePoly("").isEmpty());
    }
}
