/*
 * Runs one HTTP request off the main thread. Subclasses build the URL, and a form for a POST, in
 * their constructor; the caller sets the listener and calls execute, and fetch's JSON result
 * reaches the listener on the main thread. MarkerService reuses fetch for its own task.
 */
package net.elnevan.lapompe.service;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requête REST en tâche de fond : la réponse JSON, ou null en cas d'échec ou de refus, est remise
 * au listener.
 */
public abstract class RestService extends AsyncTask<Void, Void, JSONObject> {
  /** Listener de fin de tâche. */
  public interface OnTaskComplete {
    void setMyTaskComplete(JSONObject json);
  }

  private final String url;

  /** Formulaire envoyé en POST, ou null pour un GET. */
  private final String form;

  private OnTaskComplete listener;

  RestService(final String url, final String form) {
    this.url = url;
    this.form = form;
  }

  public void setMyTaskCompleteListener(final OnTaskComplete listener) {
    this.listener = listener;
  }

  @Override
  protected JSONObject doInBackground(final Void... params) {
    return fetch(url, form);
  }

  @Override
  protected void onPostExecute(final JSONObject result) {
    if (listener != null) {
      listener.setMyTaskComplete(result);
    }
  }

  /** GET, or POST of the form when it is not null. Null when the request fails or is refused. */
  static JSONObject fetch(final String url, final String form) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      // Allows up to 10 s to connect and 30 s between reads; a timeout is an IOException and gives
      // null.
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(30000);
      if (form != null) {
        // Enabling output turns the request into a POST; the form must be written before
        // getResponseCode, which sends the request and reads the answer.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        final OutputStream out = connection.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
      }
      // Any status outside 200–299 gives null; for example 404 / 100 = 4. A 204 passes, but its
      // empty body then fails to parse and also gives null.
      if (connection.getResponseCode() / 100 != 2) {
        return null;
      }
      final InputStream in = connection.getInputStream();
      final ByteArrayOutputStream body = new ByteArrayOutputStream();
      final byte[] buffer = new byte[4096];
      // read returns -1 at the end of the stream, which ends the loop. The bytes are decoded only
      // once all are read, so a UTF-8 character split across two reads stays whole.
      for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
        body.write(buffer, 0, n);
      }
      in.close();
      return new JSONObject(body.toString("UTF-8"));
    } catch (final IOException e) {
      return null;
    } catch (final JSONException e) {
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  static String encode(final String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (final UnsupportedEncodingException e) {
      // Java requires every platform to support UTF-8, so this is not reached.
      throw new IllegalStateException(e);
    }
  }
}
