/*
 * Fetches a marker's details by GET off the main thread and hands the JSON, or null on failure, to
 * the listener together with the marker, so the caller knows which window the answer belongs to.
 */
package net.elnevan.lapompe.service;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;

/**
 * Détails du point d'un marqueur : la réponse JSON, ou null, est remise au listener avec le
 * marqueur.
 */
public abstract class MarkerService extends AsyncTask<Void, Void, JSONObject> {
  /** Listener de fin de tâche. */
  public interface OnTaskComplete {
    void setMyTaskComplete(JSONObject result, Marker marker);
  }

  private final String url;

  private final Marker marker;

  private OnTaskComplete listener;

  /**
   * Package-private, so only subclasses in this package choose the URL.
   */
  MarkerService(final String url, final Marker marker) {
    this.url = url;
    this.marker = marker;
  }

  public void setMyTaskCompleteListener(final OnTaskComplete listener) {
    this.listener = listener;
  }

  @Override
  protected JSONObject doInBackground(final Void... params) {
    return RestService.fetch(url, null);
  }

  @Override
  protected void onPostExecute(final JSONObject result) {
    // onPostExecute runs on the main thread; with no listener set, the answer is dropped.
    if (listener != null) {
      listener.setMyTaskComplete(result, marker);
    }
  }
}
