/*
 * Lets the user type a destination and shows a map route to it that passes through nearby stations
 * and terminals. onCreate logs a screen view, loads an ad, wires Enter on the destination field,
 * reads settings, sets up the map and creates the GPS tracker; onResume refreshes settings and
 * position when online. calcDirection sends the position, destination, settings and chosen
 * capacity to GISService, then marks each returned station and terminal on the map and builds a
 * waypoint string from them. That string goes to DirectionService, whose first route is drawn as a
 * green polyline, and the camera is then fitted to that route's bounds. The stations and terminals
 * maps are keyed by the ids used as marker titles, and the info window adapters read details from
 * them.
 */
package net.elnevan.lapompe;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.elnevan.lapompe.entities.Station;
import net.elnevan.lapompe.entities.Terminal;
import net.elnevan.lapompe.service.DirectionService;
import net.elnevan.lapompe.service.GISService;
import net.elnevan.lapompe.service.GPSTrackerService;
import net.elnevan.lapompe.util.CustomStationInfoWindowAdapter;
import net.elnevan.lapompe.util.CustomTerminalInfoWindowAdapter;
import net.elnevan.lapompe.util.DirectionsJSONParser;
import net.elnevan.lapompe.util.GoogleAnalyticsApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * googleMap, actionBar, initMap, isOnline, showNetworkSettingsAlert, hideKeyboard, username and
 * password are not declared here, so they come from AbstractActivity.
 */
public class DirectionActivity extends AbstractActivity {
	
	/**
	 * Set at the end of onCreate and passed to the info window adapters built inside the anonymous
	 * task listeners.
	 */
	private Activity instance;

	/** The gps tracker service. */
	private GPSTrackerService gpsTrackerService;
	
	/** The location. */
	private Location location;
	
	/** The event stations. */
	private Map<String, Station> stations;
	
	/**
	 * Terminal name and address by id for the current search, cleared and refilled by
	 * calcDirection rather than replaced.
	 */
	private Map<String, Terminal> terminals;
	
	/** The user gas. */
	private String gas;

	/** The num max elements. */
	private int numMaxElements;
	
	/** The radius. */
	private  int radius;
	
	/** The range. */
	private  int range;
	
	/** The capacity. */
	private  int capacity;

	/* (non-Javadoc)
	 * @see net.elnevan.lapompe.AbstractActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.direction);
		// Get tracker.
		Tracker t = ((GoogleAnalyticsApp) getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);

		// Set screen name.
		t.setScreenName("Direction");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
		
		final EditText destination = (EditText) findViewById(R.id.destination);
	    destination.setOnKeyListener(new View.OnKeyListener() {
	    	    public boolean onKey(View v, int keyCode, KeyEvent event) {
	    	        // Only the key-down of Enter starts a search; returning true consumes it so
	    	        // the field does not act on Enter itself.
	    	        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
	    	                (keyCode == KeyEvent.KEYCODE_ENTER)) {
	    	        	// Enter on the destination field runs the same search as the button.
	    	        	calcDirection(v);
	    	            return true;
	    	        }
	    	        // Other keys, and the key-up of Enter, return false so the EditText handles
	    	        // them as usual.
	    	        return false;
	    	    }
	    	});
		
		// Setup the Banner view
		AdView mAdView = (AdView) findViewById(R.id.adView);
		// findViewById returns null when the layout has no view with this id, and the ad is then
		// skipped.
		if(mAdView!=null){
			AdRequest adRequest;
			adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}
		// Created once; each search clears and refills these same instances, and the adapters are
		// given these references.
		stations = new HashMap<String, Station>();
		terminals = new HashMap<String, Terminal>();
		
		// The action bar shows this screen's icon, the app name and the screen's subtitle.
		actionBar.setIcon(R.drawable.ic_direction);
		actionBar.setTitle(R.string.app_name);
		actionBar.setSubtitle(R.string.sub_direction);
		
		// Loaded before any search can run, because calcDirection reads gas, numMaxElements,
		// radius, range and capacity from these fields.
		loadSettings();
		
		// Initialize MAP
		initMap();
		
		instance = this;
		
		// Also created here, so a search works on a screen resumed offline.
		gpsTrackerService = new GPSTrackerService(this);
	}

	/**
	 * Load settings.
	 */
	private void loadSettings(){
		// Retrieve settings
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Each preference falls back to its default string resource when no value has been saved.
		gas = pref.getString("pref_gas",
				getString(R.string.pref_gas_deflt));
		// Numeric settings are stored as strings (for example "10") and parsed here; a non-numeric
		// value makes parseInt throw NumberFormatException, which nothing here catches.
		numMaxElements = Integer.parseInt(pref.getString(
				"pref_num_elements",
				getString(R.string.pref_num_elements_deflt)));
		radius = Integer.parseInt(pref.getString("pref_radius",
				getString(R.string.pref_radius_deflt)));
		range = Integer.parseInt(pref.getString("pref_range",
				getString(R.string.pref_range_deflt)));
		capacity = Integer.parseInt(pref.getString("pref_capacity",
				getString(R.string.pref_capacity_deflt)));
	}

	
	/**
	 * Hides the soft keyboard for the focused view and does nothing when no view has focus.
	 */
	private void hideSoftKeyboard(){
		View view = this.getCurrentFocus();
		     if(view != null) {
		       InputMethodManager inputManager = (InputMethodManager)
		     getSystemService(Context.INPUT_METHOD_SERVICE);
		       inputManager.hideSoftInputFromWindow(view.getWindowToken(),
		     InputMethodManager.HIDE_NOT_ALWAYS);     
		     }
	}
	/* (non-Javadoc)
	 * @see net.elnevan.lapompe.AbstractActivity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// When offline only the alert is shown; settings and position are not refreshed, and the
		// tracker from onCreate stays in use.
		if (!isOnline()) {
			showNetworkSettingsAlert();
		} else {

			// Re-read on every online resume, so preferences saved while this screen was paused
			// apply to the next search.
			loadSettings();
			
			
			// Initialize GPS Tracker Service
			gpsTrackerService = new GPSTrackerService(this);
			
			// When no position can be obtained, location keeps whatever value it held before.
			if (gpsTrackerService.canGetLocation()) {
				
				// Get current location
				location = gpsTrackerService.getLocation();
				
			} else {
				
				// Can't get user's current location, ask user to open settings
				gpsTrackerService.showSettingsAlert();
			}
		}
	}
	
	/**
	 * Runs a two-stage search: GISService finds stations or terminals, then DirectionService
	 * builds the route through them as waypoints. gpsTrackerService is created in onCreate and again
	 * on each online resume.
	 */
	public void calcDirection(View view){
		// Remove old markers
		googleMap.clear();
		initMap();
		
		try {
			// The position is fetched again at each search instead of reusing the one stored by
			// onResume.
			if (gpsTrackerService.canGetLocation()) {
				
				// Get current location
				location = gpsTrackerService.getLocation();
				
				// A null fix shows the GPS error toast and no request is sent.
				if(location != null){
					// Get the spinner
					Spinner capacitySpinner = (Spinner) findViewById(R.id.capacitySpinner);

					// Get the destination
					EditText destination = (EditText) findViewById(R.id.destination);
					
					// Form-encodes the text, so "Rue de Paris" becomes "Rue+de+Paris"; this one
					// encoded string is passed to both GISService and DirectionService.
					String destinationStr = URLEncoder.encode(destination.getText().toString(), "UTF-8");
					// Clear list
					if(stations != null){
						// Clearing the previous results keeps ids from an earlier search out of
						// the info windows.
						stations.clear();
					}
					if(terminals != null){
						terminals.clear();
					}
					
					hideKeyboard();
					
					// Get the array string values
					TypedArray capacityValues = getResources().obtainTypedArray(R.array.list_capacity_values);
					
					LatLng latLng = new LatLng(location.getLatitude(),
							location.getLongitude());
					
					// The spinner position indexes list_capacity_values, so position 2 reads the
					// array's third integer, and -1 is used when that entry has no integer value.
					// The last argument is the capacity preference, which is a different value
					// from the spinner's.
					GISService gisService = new GISService(latLng,destinationStr,gas,numMaxElements,radius,range,capacityValues.getInt(capacitySpinner.getSelectedItemPosition(),-1), capacity);
					// The TypedArray must be recycled once its value has been read and cannot be
					// used after that.
					capacityValues.recycle();
					// Start async task
					gisService.execute();
					gisService.setMyTaskCompleteListener(new GISService.OnTaskComplete(){
						@Override
						public void setMyTaskComplete(JSONObject jsonObjectMain) {
							// GIS Request is Done
							try{

								// A null result means the request produced no data and leads to
								// the no-station toast in the else branch.
								if( jsonObjectMain!= null){
									// If either key is missing, getJSONArray throws JSONException
									// and the outer catch shows direction_err.
									JSONArray stationsJsonArray = jsonObjectMain.getJSONArray("stations");
									JSONArray terminalsJsonArray = jsonObjectMain.getJSONArray("terminals");
									// Only when both arrays are empty is no route requested.
									if(stationsJsonArray.length() == 0 && terminalsJsonArray.length() == 0){
										// No station found
										Toast.makeText(DirectionActivity.this, R.string.no_station_err, Toast.LENGTH_LONG).show();
									}else{
										// Grows by "lat,lng|" per station and then per terminal,
										// so two stations give "48.1,2.3|48.2,2.4|", ending with a
										// pipe.
										String waypoints = "";
										
										// Station markers keep this window when terminals are added below.
										final GoogleMap.InfoWindowAdapter stationAdapter = new CustomStationInfoWindowAdapter(googleMap, getLayoutInflater().inflate(
												R.layout.station_info_window_layout, null), getBaseContext(), stations,false, instance, username, password);
										if (stationsJsonArray.length() > 0) {
											for (int i = 0; i < stationsJsonArray
													.length(); i++) {
												JSONObject jsonStation = stationsJsonArray
														.getJSONObject(i);
												BitmapDescriptor img = BitmapDescriptorFactory.fromResource(R.drawable.station_pointer);
												LatLng position = new LatLng(jsonStation.getDouble("lat"),jsonStation.getDouble("lng"));
												// The id becomes the marker title and the map key,
												// which is how the info windows find each marker's
												// details.
												String id = jsonStation.getString("id");
												googleMap.addMarker(new MarkerOptions().position(position).title(id).icon(img));
												waypoints += (position.latitude+","+position.longitude+"|");
												Station station = new Station();
												// price
												String price = jsonStation.getString("price");
												
												// name
												String name = jsonStation.getString("fuelname");

												station.setPrice(price);
												station.setFuelName(name);
												// A repeated id replaces the earlier entry in the
												// map, but both markers stay on the map.
												stations.put(id, station);
											}
											// Prepare InfoWindow layout
											googleMap.setInfoWindowAdapter(stationAdapter);
											// A missing "savings" key throws here; the station
											// markers already added stay, but no route is
											// requested.
											Toast.makeText(DirectionActivity.this,"Vous économisez "+jsonObjectMain.getString("savings")+" euros",Toast.LENGTH_LONG).show();
										}
										if (terminalsJsonArray.length() > 0) {
											for (int i = 0; i < terminalsJsonArray
													.length(); i++) {
												JSONObject jsonTerminal = terminalsJsonArray
														.getJSONObject(i);
												
												BitmapDescriptor img = BitmapDescriptorFactory.fromResource(R.drawable.terminal_pointer);
												LatLng position = new LatLng(jsonTerminal.getDouble("lat"),jsonTerminal.getDouble("lng"));
												String id = jsonTerminal.getString("id");
												googleMap.addMarker(new MarkerOptions().position(position).title(id).icon(img));
												
												waypoints += (position.latitude+","+position.longitude+"|");
												Terminal terminal = new Terminal();
												
												// Name
												String name = jsonTerminal.getString("name");
												
												// Address
												String address = jsonTerminal.getString("address");
												
												terminal.setName(name);
												terminal.setAddress(address);
												terminals.put(id, terminal);
											}
											// The map holds a single info window adapter, so it
											// hands each marker to the adapter of its kind.
											final GoogleMap.InfoWindowAdapter terminalAdapter = new CustomTerminalInfoWindowAdapter(googleMap, getLayoutInflater().inflate(
													R.layout.terminal_info_window_layout, null), getBaseContext(), terminals, instance);
											googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
												@Override
												public View getInfoWindow(Marker marker) {
													// Returning null keeps the default window frame and
													// makes the map call getInfoContents for the body.
													return null;
												}

												@Override
												public View getInfoContents(Marker marker) {
													// A title found in stations uses the station adapter
													// and any other title uses the terminal adapter, so
													// an id present in both lists shows as a station.
													return (stations.containsKey(marker.getTitle()) ? stationAdapter : terminalAdapter).getInfoContents(marker);
												}
											});
										}
										
										// Request the route from the current location through the waypoints
										DirectionService d = new DirectionService(location.getLatitude()+","+location.getLongitude(),destinationStr,waypoints);
										// Start async task
										d.execute();
										d.setMyTaskCompleteListener(new DirectionService.OnTaskComplete(){
											@Override
											public void setMyTaskComplete(JSONObject jsonObject) {
												// DirectionService Request is Done
												if( jsonObject!= null){
													try {

														// An empty routes array makes getJSONObject(0) throw
														// JSONException, which ends in the direction_err
														// toast with no line drawn.
														JSONArray jsonRoutes = jsonObject.getJSONArray("routes");

															// Only the first route is drawn
															JSONObject jsonRoute = jsonRoutes.getJSONObject(0);
															
															// Create a polyline options
															PolylineOptions polyLineOptions = new PolylineOptions();
															// Building the polyline with the points
															polyLineOptions.color(Color.GREEN);

															/** Traversing all legs */
															JSONArray legs = jsonRoute.getJSONArray("legs");
															// The route has one leg per segment between origin,
															// waypoints and destination, so two waypoints give
															// three legs; their steps are appended in order to
															// form one continuous line.
															for (int i = 0; i < legs.length(); i++) {
																JSONObject jsonLeg = legs.getJSONObject(i);
																JSONArray steps = jsonLeg.getJSONArray("steps");
																
																/** Traversing all steps */
																for (int j = 0; j < steps.length(); j++) {
																	JSONObject jsonStep = steps.getJSONObject(j);
																	JSONObject jsonStepPolyline = jsonStep.getJSONObject("polyline");
																		
																	// decodePoly turns each step's encoded points string
																	// into LatLng values.
																	polyLineOptions.addAll(DirectionsJSONParser.decodePoly(jsonStepPolyline.getString("points")));
																}
																
															}
															
															// Drawing polyline in the Google Map
															googleMap.addPolyline(polyLineOptions);
															
															//Zoom to include all station
															LatLngBounds.Builder b = new LatLngBounds.Builder();
			
															// Compute northeast
															double northeastLat = Double.parseDouble(jsonRoute.getJSONObject("bounds").getJSONObject("northeast").getString("lat"));
															// getString returns the text of the numeric JSON
															// value, which parseDouble then converts.
															double northeastLng =Double.parseDouble(jsonRoute.getJSONObject("bounds").getJSONObject("northeast").getString("lng"));
															
															LatLng northeast =  new LatLng(northeastLat, northeastLng);
															b.include(northeast);
			
															// Compute Southwest
															double southwestLat = Double.parseDouble(jsonRoute.getJSONObject("bounds").getJSONObject("southwest").getString("lat"));
															double southwestLng =Double.parseDouble(jsonRoute.getJSONObject("bounds").getJSONObject("southwest").getString("lng"));
															
															LatLng southwest =  new LatLng(southwestLat, southwestLng);
															b.include(southwest);
															
															// 36 dp converted to pixels, so on a display with
															// density 2.0 the padding is 72 px.
															final int padding = (int) (36 * getResources().getDisplayMetrics().density);   
			
															try{
																// newLatLngBounds without a size throws
																// IllegalStateException when the map has not been
																// laid out yet; the route stays drawn and only the
																// camera move is skipped.
																googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(),padding));
															}catch(IllegalStateException ise){
																// Error moving the camera with GMAP API
																Toast.makeText(DirectionActivity.this, R.string.direction_err,Toast.LENGTH_LONG).show();
															}
														

												}catch (JSONException e) {
													// Error reading the Google Direction API response
													Toast.makeText(DirectionActivity.this, R.string.direction_err,Toast.LENGTH_LONG).show();
												}
											}

										}});
										
									}
								}else{
									// No station found
									Toast.makeText(DirectionActivity.this, R.string.direction_no_station_err, Toast.LENGTH_LONG).show();
								}	
							}catch(JSONException e){
								// Markers added before the failing read stay on the map, and no
								// route is requested.
								Toast.makeText(DirectionActivity.this, R.string.direction_err, Toast.LENGTH_LONG).show();
							}
							
						}
					});
					
				}else{
					// Position not found
					Toast.makeText(this, R.string.gps_err, Toast.LENGTH_LONG).show();
				}
							
			} else {
				// With location unavailable, the user is sent to the settings alert and no search
				// is made.
				gpsTrackerService.showSettingsAlert();
			}
		}catch(UnsupportedEncodingException usee){
			// Thrown only if the JVM lacks UTF-8, which every Java platform must support.
			Toast.makeText(this, R.string.direction_err,Toast.LENGTH_LONG).show();
		}
	}
}
