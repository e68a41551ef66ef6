package net.elnevan.lapompe.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Map;

import net.elnevan.lapompe.R;
import net.elnevan.lapompe.entities.Terminal;
import net.elnevan.lapompe.service.TerminalService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Infobulle pour une borne.
 */
public class CustomTerminalInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
  /** View globale. */
  private final View view;

  /** Contexte de l'application. */
  private final Context context;

  /** Map de borne. */
  private final Map<String, Terminal> terminals;

  /** Dit si la fenêtre est a jour. */
  private boolean upToDate;

  /** Dernier marqueur dont la fenêtre a été demandée. */
  private Marker selected;

  /**
   * Constructeur.
   * @param googleMap la Google Map
   * @param view la View
   * @param context le Context
   * @param terminals la map de bornes
   * @param activity l'activity
   */
  public CustomTerminalInfoWindowAdapter(final GoogleMap googleMap,
      final View view, final Context context, final Map<String, Terminal> terminals,
      final Activity activity) {
    super();
    this.view = view;
    this.context = context;
    this.terminals = terminals;
    this.upToDate = false;
  }

  @Override
  public View getInfoContents(final Marker marker) {
    // Same bounded re-show cycle as the station window: the callback re-shows only while this flag
    // is false.
    upToDate = false;
    selected = marker;
    // On appelle le service REST
    final TerminalService service = new TerminalService(marker.getTitle(), marker);
    service.execute();
    service.setMyTaskCompleteListener(new TerminalService.OnTaskComplete() {
      @Override
      public void setMyTaskComplete(final JSONObject result, final Marker marker) {
        // A late answer for a marker tapped before the current one is dropped.
        if (!marker.equals(selected)) {
          return;
        }
        // The view is shared by every marker, so each field is overwritten on success and cleared
        // on failure.
        final TextView title = (TextView) view.findViewById(R.id.title);
        final TextView address = (TextView) view.findViewById(R.id.address);
        final TextView connectorType = (TextView) view.findViewById(R.id.connector);
        final TextView chargeType = (TextView) view.findViewById(R.id.charge);
        final TextView leader = (TextView) view.findViewById(R.id.leader);

        if (result != null) {
          try {
            title.setText(result.getString("name"));
            address.setText(result.getString("address"));
            connectorType.setText(result.getString("connectorType"));
            chargeType.setText(result.getString("chargeType"));
            leader.setText(result.getString("leader"));
          } catch (final JSONException e) {
            Toast.makeText(context, R.string.err, Toast.LENGTH_LONG).show();
          }
          if (!upToDate) {
            marker.showInfoWindow();
            upToDate = true;
          }
        } else {
          title.setText("");
          address.setText("");
          connectorType.setText("");
          chargeType.setText("");
          leader.setText("");
          Toast.makeText(context, R.string.terminal_err, Toast.LENGTH_LONG).show();
        }
      }
    });
    // The callback shows the window again once the view is filled.
    marker.hideInfoWindow();
    return view;

  }

  @Override
  public View getInfoWindow(final Marker marker) {
    return null;
  }

}
