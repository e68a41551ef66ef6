package net.elnevan.lapompe;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import java.util.HashMap;
import java.util.Map;

import net.elnevan.lapompe.entities.Station;
import net.elnevan.lapompe.entities.Terminal;
import net.elnevan.lapompe.service.GISService;
import net.elnevan.lapompe.service.GPSTrackerService;
import net.elnevan.lapompe.util.CustomStationInfoWindowAdapter;
import net.elnevan.lapompe.util.CustomTerminalInfoWindowAdapter;
import net.elnevan.lapompe.util.GoogleAnalyticsApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class PointActivity.
 */
public class PointActivity extends AbstractActivity {

	/** The lat and lng. */
	private double lat, lng;

	/** The event stations. */
	private Map<String, Station> stations;
	
	/** The terminals. */
	private Map<String, Terminal> terminals;

	/** The gps tracker service. */
	private GPSTrackerService gpsTrackerService;
	
	/** The gas. */
	public String gas;

	/** The num max elements. */
	public Integer numMaxElements;
	
	/** The radius. */
	public Integer radius;

	/** The location. */
	private Location location;

	/** The dialog. */
	private ProgressDialog dialog;
	
	/**
	 * Kept so the background task and callbacks can reach this activity.
	 */
	private Activity instance;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * net.elnevan.lapompe.AbstractActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.point);
		// Get tracker.
		Tracker t = ((GoogleAnalyticsApp) getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);

		// Set screen name.
		t.setScreenName("Point");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

		AdView mAdView = (AdView) findViewById(R.id.adView);
		if(mAdView!=null){
			AdRequest adRequest;
			adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}
		
		instance = this;
		loadSettings();

		// Set the icon and title of the action bar
		actionBar.setIcon(R.drawable.ic_point);
		actionBar.setSubtitle(R.string.sub_point);
		
		// Initialize the map
		initMap();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The dialog is only created when the device was online on resume
		if (dialog != null && dialog.isShowing()) {
			// Cancelling here stops the dialog, and the position request, from outliving the activity's
			// visible state; onResume starts them again.
			dialog.cancel();
		}
	}

	/**
	 * Load settings.
	 */
	private void loadSettings() {
		// Retrieve settings
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		gas = pref.getString("pref_gas",
				getString(R.string.pref_gas_deflt));
		numMaxElements = Integer.parseInt(pref.getString(
				"pref_num_elements",
				getString(R.string.pref_num_elements_deflt)));
		radius = Integer.parseInt(pref.getString("pref_radius",
				getString(R.string.pref_radius_deflt)));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.elnevan.lapompe.AbstractActivity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!isOnline()) {
			showNetworkSettingsAlert();
		} else {

			loadSettings();
			// Every online resume shows the progress dialog again and starts a new lookup.
			asyncUpdateStations();
		}
	}

	/**
	 * Method to update stations.
	 * 
	 * @param lat
	 *            latitude
	 * @param lng
	 *            longitude
	 * @param gas
	 *            gas type
	 * @param numMaxElements
	 *            max element in the result
	 * @param radius
	 *            the max search radius
	 */
	private void updateStations(double lat, double lng, String gas,
			Integer numMaxElements, Integer radius) {
		// Remove old markers
		googleMap.clear();
		// Clear old stations
		if (stations != null) {
			// Only the map contents are replaced; the same map objects are reused across updates.
			stations.clear();
		} else {
			// Initialize map
			stations = new HashMap<String, Station>();
		}
		// Clear old terminals
		if (terminals != null) {
			terminals.clear();
		} else {
			// Initialize map
			terminals = new HashMap<String, Terminal>();
		}
		
		LatLng latLng = new LatLng(lat, lng);

		// Unlike the direction search, this search has no destination or capacity.
		final GISService ser = new GISService(latLng, gas, numMaxElements,radius);

		// Start async task
		ser.execute();
		ser.setMyTaskCompleteListener(new GISService.OnTaskComplete() {
			@Override
			public void setMyTaskComplete(JSONObject jsonObjectMain) {
				if (jsonObjectMain != null) {
					try {
						JSONArray jsonStations = jsonObjectMain.getJSONArray("stations");
						JSONArray jsonTerminals = jsonObjectMain.getJSONArray("terminals");
						
						// Only the markers of the kind actually shown are included in the camera
						// bounds.
						LatLngBounds.Builder b = new LatLngBounds.Builder();
						
						// Terminals are drawn only when no station is returned; if both arrays are
						// filled, the terminals are ignored.
						if (jsonStations.length() > 0) {
							for (int i = 0; i < jsonStations.length(); i++) {
								JSONObject jstation = jsonStations
										.getJSONObject(i);
	
								Station station = new Station();
								
								// Latitude
								double latitude = Double.parseDouble(jstation
										.getString("lat"));
	
								// Longitude
								double longitude = Double.parseDouble(jstation
										.getString("lng"));
	
								// Station id
								String id = jstation.getString("id");
								
								// Image
								String stationImage = jstation.getString("stationImage");
	
								// price
								String price = jstation.getString("price");
								
								// name
								String name = jstation.getString("fuelname");
	
								// last update date
								jstation.getString("update");
								
								station.setPrice(price);
								station.setFuelName(name);
								stations.put(id, station);
	
								// This default is always overwritten below. Any stationImage other
								// than the mid and low names gets the high-price pointer.
								BitmapDescriptor img = BitmapDescriptorFactory.fromResource(R.drawable.station_pointer);
								
								if("station-pointer-mid.png".equals(stationImage)){
									// The mid price
									img = BitmapDescriptorFactory.fromResource(R.drawable.station_pointer_mid);
								}else if("station-pointer-low.png".equals(stationImage)){
									// Cheap price
									img = BitmapDescriptorFactory.fromResource(R.drawable.station_pointer_low);
								}else{
									// Expensive price
									img = BitmapDescriptorFactory.fromResource(R.drawable.station_pointer_high);
								}
								LatLng position = new LatLng(latitude,longitude);
								googleMap.addMarker(new MarkerOptions().position(position).title(id).icon(img));
								
								// Bounds built only from the returned positions, without the
								// user's own location.
								b.include(position);
								
							}
							// Prepare InfoWindow layout
							googleMap.setInfoWindowAdapter(new CustomStationInfoWindowAdapter(googleMap, getLayoutInflater().inflate(
									R.layout.station_info_window_layout, null, authenticated), getBaseContext(), stations, authenticated, instance, username, password));
							final int padding = (int) (36 * getResources().getDisplayMetrics().density);   
							try{
								googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(),padding));
							}catch(IllegalStateException ise){
								// Item near same location
								Toast.makeText(PointActivity.this, instance.getText(R.string.err),Toast.LENGTH_LONG).show();
							}
						}else if(jsonTerminals.length() > 0){
							for (int i = 0; i < jsonTerminals.length(); i++) {
								JSONObject jTerminal = jsonTerminals.getJSONObject(i);

								Terminal terminal = new Terminal();
								
								// Latitude
								double latitude = Double.parseDouble(jTerminal.getString("lat"));
	
								// Longitude
								double longitude = Double.parseDouble(jTerminal.getString("lng"));
	
								// Terminal id
								String id = jTerminal.getString("id");
								// Address
								String address = jTerminal.getString("address");
								// Name
								String name = jTerminal.getString("name");
								
								// All terminals share one icon, so price bands apply to stations
								// only.
								BitmapDescriptor img = BitmapDescriptorFactory.fromResource(R.drawable.terminal_pointer);
								
								terminal.setAddress(address);
								terminal.setName(name);
								terminals.put(id, terminal);
								LatLng position = new LatLng(latitude,longitude);
								googleMap.addMarker(new MarkerOptions().position(position).title(id).icon(img));
								
								b.include(position);
								
							}
							// Prepare InfoWindow layout
							googleMap.setInfoWindowAdapter(new CustomTerminalInfoWindowAdapter(googleMap, getLayoutInflater().inflate(
									R.layout.terminal_info_window_layout, null), getBaseContext(), terminals, instance));
							final int padding = (int) (36 * getResources().getDisplayMetrics().density);   
							try{
								googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(),padding));
							}catch(IllegalStateException ise){
								// Item near same location
								Toast.makeText(PointActivity.this, instance.getText(R.string.err),Toast.LENGTH_LONG).show();
							}
							
						}else{
							// No station found
							Toast.makeText(PointActivity.this, instance.getText(R.string.no_station_err),Toast.LENGTH_LONG).show();
						}
	
						
					}catch (JSONException e) {
						// Error if response differs
						Toast.makeText(PointActivity.this, instance.getText(R.string.err),Toast.LENGTH_LONG).show();
					}
				}
			}
		});

	}

	/**
	 * Async update stations.
	 */
	private void asyncUpdateStations() {
		// Show a progress dialog to block UI; cancelling it stops the position request
		dialog = ProgressDialog.show(this, getText(R.string.position_title),
				getText(R.string.position_txt), true, true);

		// Request user position in background thread
		final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Initialize GPS Tracker Service
				gpsTrackerService = new GPSTrackerService(instance);

				// location is a field that is not reset here. After the first fix, later resumes
				// skip the polling loop and reuse that fix. Until a fix arrives, the loop polls
				// every two seconds, unless the dialog is cancelled.
				if (gpsTrackerService.canGetLocation()) {

					// Get current location
					while (location == null && !isCancelled()) {
						location = gpsTrackerService.getLocation();
						try {
							// Sleep for two seconds
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							Toast.makeText(PointActivity.this,
									instance.getText(R.string.err), Toast.LENGTH_LONG).show();
						}
					}
					if (isCancelled()) {
						// onPostExecute is not called
						return null;
					}

					// Access to its latitude and longitude
					lat = location.getLatitude();
					lng = location.getLongitude();
					// Dismissed on every path, and again in onPostExecute.
					dialog.dismiss();

				} else {
					dialog.dismiss();
					// Can't get user's current location, ask user to open
					// settings
					runOnUiThread(new Runnable() {
						public void run() {
							// Dialogs must be shown from the UI thread, while doInBackground runs
							// on a worker thread.
							gpsTrackerService.showSettingsAlert();
						}
					});
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dialog.dismiss();

				// Checked again so stations are requested only when a location could be obtained.
				if (gpsTrackerService.canGetLocation()) {

					updateStations(lat, lng, gas, numMaxElements,radius);
				}
			}

		}.execute();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				task.cancel(false);
			}
		});

	}
}
