/*
 * Gives the phone's position from a delivered fix, or else the last known fix of GPS and then
 * network. When neither is known it returns null after asking once for a fresh fix, which later
 * calls then return.
 */
package net.elnevan.lapompe.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import net.elnevan.lapompe.AbstractActivity;
import net.elnevan.lapompe.R;

/**
 * Position du téléphone, par le GPS ou le réseau. Usable from any thread: a fix that is not known
 * yet is asked for on the main looper.
 */
public class GPSTrackerService {
  private final Context context;

  private final LocationManager locationManager;

  /** The fix delivered after a request, if any. */
  private volatile Location current;

  /**
   * Set when the single update is requested and never cleared, so one instance makes only one
   * request, even while no fix arrives.
   */
  private boolean updateRequested;

  public GPSTrackerService(final Context context) {
    this.context = context;
    this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  public boolean canGetLocation() {
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
  }

  /** The current or last known fix, GPS first; null while none is known. */
  public Location getLocation() {
    if (current != null) {
      return current;
    }
    // GPS is tried before network. When GPS is on but has no last fix, the update is requested
    // from GPS, and the loop still returns the network's last fix if it has one.
    for (final String provider : new String[] {LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER}) {
      if (locationManager.isProviderEnabled(provider)) {
        final Location location = locationManager.getLastKnownLocation(provider);
        if (location != null) {
          return location;
        }
        if (!updateRequested) {
          updateRequested = true;
          locationManager.requestSingleUpdate(provider, new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
              // The fix arrives on the main looper; current is volatile so that a caller on
              // another thread sees it on its next call.
              current = location;
            }
          }, Looper.getMainLooper());
        }
      }
    }
    return null;
  }

  /** Propose d'ouvrir les réglages de localisation. */
  public void showSettingsAlert() {
    AbstractActivity.showSettingsAlert(context, R.string.gps_title, R.string.gps_msg,
        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
  }
}
