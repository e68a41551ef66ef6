/*
 * Shows a map where the user types an address and sees nearby fuel stations or charging terminals
 * as markers. onCreate records an analytics screen view, loads the ad banner, reads the
 * preferences and sets up the map. search clears the map and both id-keyed maps, URL-encodes the
 * address and starts a GISService lookup with the fuel type, result cap and radius. When the JSON
 * arrives, the callback fills stations or terminals, installs an info window adapter that reads
 * that same map, and fits the camera around all markers.
 */
package net.elnevan.lapompe;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.elnevan.lapompe.entities.Station;
import net.elnevan.lapompe.entities.Terminal;
import net.elnevan.lapompe.service.GISService;
import net.elnevan.lapompe.util.CustomStationInfoWindowAdapter;
import net.elnevan.lapompe.util.CustomTerminalInfoWindowAdapter;
import net.elnevan.lapompe.util.GoogleAnalyticsApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointSearchActivity extends AbstractActivity {

    /**
     * Kept so the anonymous service callback and the info window adapters can reach this activity
     * and its resources.
     */
    private Activity instance;
    /**
     * Keyed by the "id" field of each response entry; the same id becomes the marker title, which
     * lets the info window adapter find the entry for a tapped marker. Stays null until the first
     * search.
     */
    private Map<String, Station> stations;
    private Map<String, Terminal> terminals;
    private ProgressDialog dialog;

    /**
     * These three are read from default shared preferences by loadSettings and passed to
     * GISService on each search.
     */
    public String gas;
    public Integer numMaxElements;
    public Integer radius;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point_search);

        // Get tracker.
        Tracker t = ((GoogleAnalyticsApp) this.getApplication()).getTracker(
                GoogleAnalyticsApp.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("Point search");

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());

        // Look up the AdView as a resource and load a request.
        AdView mAdView = (AdView) this.findViewById(R.id.adView);
        if (mAdView != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        this.instance = this;

        this.loadSettings();
        this.actionBar.setIcon(R.drawable.ic_point);
        this.actionBar.setSubtitle(R.string.sub_point_search);

        this.initMap();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The element count and radius are stored as strings, so Integer.parseInt throws
     * NumberFormatException if either stored value is not a plain integer, which would abort
     * onCreate or onResume.
     */
    private void loadSettings() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        this.gas = pref.getString("pref_gas", this.getString(R.string.pref_gas_deflt));
        this.numMaxElements = Integer.parseInt(pref.getString("pref_num_elements", this.getString(R.string.pref_num_elements_deflt)));
        this.radius = Integer.parseInt(pref.getString("pref_radius", this.getString(R.string.pref_radius_deflt)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Offline, the alert is shown and the settings are left as they were; online, they are
        // reloaded so a fuel type changed on the home screen applies to the next search.
        if (!this.isOnline()) {
            showNetworkSettingsAlert();
        } else {
            this.loadSettings();
        }
    }

    /**
     * Takes a View so it can serve as a click handler. The map is cleared and set up again before
     * the lookup, so old markers disappear even if the request later fails or returns nothing.
     */
    public void search(View view) {
        this.googleMap.clear();
        this.initMap();
        try {
            EditText address = (EditText) this.findViewById(R.id.destination);
            // Encodes for a query string; for example "10 rue Haute" becomes "10+rue+Haute".
            String addressStr = URLEncoder.encode(address.getText().toString(), "UTF-8");
            //Remove current map data
            if (this.stations != null) {
                this.stations.clear();
            }
            if (this.terminals != null) {
                this.terminals.clear();
            }
            this.hideKeyboard();
            this.updateStationsAndTerminals(addressStr);
        } catch (UnsupportedEncodingException e) {
            Toast.makeText(this, R.string.search_err, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates each map on the first call and only clears it on later calls, so the adapters
     * installed by an earlier search keep pointing at a live map.
     */
    private void updateStationsAndTerminals(String address) {
        if (this.stations != null) {
            this.stations.clear();
        } else {
            this.stations = new HashMap<String, Station>();
        }
        if (this.terminals != null) {
            this.terminals.clear();
        } else {
            this.terminals = new HashMap<String, Terminal>();
        }
        //Refresh station list
        GISService service = new GISService(address, this.gas, this.numMaxElements, this.radius);
        service.execute();
        service.setMyTaskCompleteListener(new GISService.OnTaskComplete() {
            @Override
            public void setMyTaskComplete(JSONObject json) {
                // A null result leaves the cleared map empty and shows no message.
                if (json != null) {
                    try {
                        // Both keys must be present even when one list is empty; a missing key
                        // throws JSONException and shows the generic error toast.
                        JSONArray stationsJsonArray = json.getJSONArray("stations");
                        JSONArray terminalsJsonArray = json.getJSONArray("terminals");
                        LatLngBounds.Builder bounds = new LatLngBounds.Builder();

                        // Stations take priority: terminals are plotted only when the stations
                        // array is empty.
                        if (stationsJsonArray.length() > 0) {
                            for (int i = 0; i < stationsJsonArray.length(); i++) {
                                JSONObject o = stationsJsonArray.getJSONObject(i);
                                Station station = new Station();
                                // Coordinates arrive as strings; a non-numeric value throws
                                // NumberFormatException, which the JSONException handler below
                                // does not catch.
                                double lat = Double.parseDouble(o.getString("lat"));
                                double lng = Double.parseDouble(o.getString("lng"));
                                String id = o.getString("id");
                                String stationImage = o.getString("stationImage");
                                String price = o.getString("price");
                                String fuelName = o.getString("fuelname");
                                o.getString("update");
                                BitmapDescriptor img = BitmapDescriptorFactory.fromResource(R.drawable.station_pointer);
                                station.setPrice(price);
                                station.setFuelName(fuelName);
                                // A repeated id replaces the earlier entry in the map, yet both
                                // markers are still drawn with the same title.
                                stations.put(id, station);
                                // The icon follows the server's image name: the mid and low names
                                // get their own pointers, and any other value, including an
                                // unknown one, gets the high pointer.
                                if ("station-pointer-mid.png".equals(stationImage)) {
                                    img = BitmapDescriptorFactory.fromResource(R.drawable.station_pointer_mid);
                                } else if ("station-pointer-low.png".equals(stationImage)) {
                                    img = BitmapDescriptorFactory.fromResource(R.drawable.station_pointer_low);
                                } else {
                                    img = BitmapDescriptorFactory.fromResource(R.drawable.station_pointer_high);
                                }
                                LatLng currentPosition = new LatLng(lat, lng);
                                googleMap.addMarker(new MarkerOptions()
                                        .position(currentPosition)
                                        .title(id)
                                        .icon(img));
                                // Every marker is added to the bounds, so the camera move below
                                // frames all of them.
                                bounds.include(currentPosition);
                            }
                            // The adapter receives the stations map plus the login state and
                            // credentials, and looks up marker titles in that map.
                            googleMap.setInfoWindowAdapter(new CustomStationInfoWindowAdapter(googleMap, getLayoutInflater().inflate(R.layout.station_info_window_layout, null, authenticated), getBaseContext(), stations, authenticated, instance, username, password));
                            // For example, 36 dp at density 2.0 gives 72 pixels of margin around
                            // the markers.
                            final int padding = (int) (36 * getResources().getDisplayMetrics().density); //convert dp unit to device pixels
                            try {
                                // newLatLngBounds with padding throws IllegalStateException if the
                                // map has not been laid out yet; that case shows the error toast
                                // and leaves the camera where it was.
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), padding));
                            } catch (IllegalStateException e) {
                                Toast.makeText(PointSearchActivity.this, instance.getText(R.string.err), Toast.LENGTH_LONG).show();
                            }
                        } else if (terminalsJsonArray.length() > 0) {
                            for (int i = 0; i < terminalsJsonArray.length(); i++) {
                                JSONObject o = terminalsJsonArray.getJSONObject(i);
                                Terminal terminal = new Terminal();
                                double lat = Double.parseDouble(o.getString("lat"));
                                double lng = Double.parseDouble(o.getString("lng"));
                                String id = o.getString("id");
                                // This local shadows the method's address parameter for the rest
                                // of the loop.
                                String address = o.getString("address");
                                String name = o.getString("name");
                                BitmapDescriptor img = BitmapDescriptorFactory.fromResource(R.drawable.terminal_pointer);
                                terminal.setAddress(address);
                                terminal.setName(name);
                                terminals.put(id, terminal);
                                LatLng currentPosition = new LatLng(lat, lng);
                                googleMap.addMarker(new MarkerOptions()
                                        .position(currentPosition)
                                        .title(id)
                                        .icon(img));
                                bounds.include(currentPosition);
                            }
                            googleMap.setInfoWindowAdapter(new CustomTerminalInfoWindowAdapter(googleMap, getLayoutInflater().inflate(R.layout.terminal_info_window_layout, null), getBaseContext(), terminals, instance));
                            final int padding = (int) (36 * getResources().getDisplayMetrics().density); //convert dp unit to device pixels
                            try {
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), padding));
                            } catch (IllegalStateException e) {
                                Toast.makeText(PointSearchActivity.this, instance.getText(R.string.err), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Reached only when both arrays are empty.
                            Toast.makeText(PointSearchActivity.this, instance.getText(R.string.no_station_err), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(PointSearchActivity.this, instance.getText(R.string.err), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }
}
