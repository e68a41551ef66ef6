/*
 * Fills a Google Maps info window for a fuel station from a REST answer, and lets an authenticated
 * user edit that station's prices. getInfoContents starts StationService for the marker title,
 * hides the window and returns the shared view. When the answer arrives, the view is filled and
 * the window shown again so the map draws the new contents. For an authenticated user, clicking
 * the window calls edit, which fetches the prices through PricesService and shows a dialog. Its
 * submit button passes the typed prices to update, which sends them with the stored username and
 * password through UpdateService.
 */
package net.elnevan.lapompe.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Map;

import net.elnevan.lapompe.R;
import net.elnevan.lapompe.entities.Station;
import net.elnevan.lapompe.service.PricesService;
import net.elnevan.lapompe.service.StationService;
import net.elnevan.lapompe.service.UpdateService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Infobulle pour une station.
 */
public class CustomStationInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
  /** View globale. */
  private final View view;

  /** GoogleMap globale. */
  private final GoogleMap googleMap;

  /** Contexte de l'application. */
  private final Context context;

  /** Map de station. */
  private final Map<String, Station> stations;

  /** Activité parente. */
  private final Activity activity;

  /** Authentifié ? */
  private final boolean authenticated;

  /** Nom d'utilisateur. */
  private final String username;

  /** Mot de passe de l'utilisateur. */
  private final String password;

  /** Dit si la fenêtre est a jour. */
  private boolean upToDate;

  /** Dernier marqueur dont la fenêtre a été demandée. */
  private Marker selected;

  /**
   * Constructeur.
   * @param googleMap la Google Map
   * @param view la View
   * @param context le Context
   * @param stations la map de stations
   * @param authenticated l'authentification
   * @param activity l'activity
   * @param username le username
   * @param password le password
   */
  public CustomStationInfoWindowAdapter(final GoogleMap googleMap,
      final View view, final Context context, final
      Map<String, Station> stations, final boolean authenticated, final Activity activity,
      final String username, final String password) {
    super();
    this.googleMap = googleMap;
    this.view = view;
    this.context = context;
    // The map is kept by reference and read with the marker title as key when an answer arrives,
    // so a Station must be stored under each marker title by then.
    this.stations = stations;
    this.authenticated = authenticated;
    this.activity = activity;
    this.username = username;
    this.password = password;
  }

  @Override
  public View getInfoContents(final Marker marker) {
    // upToDate is cleared so this request's answer may show the window again once. selected
    // records which marker the newest request belongs to, and answers for any other marker are
    // ignored.
    upToDate = false;
    selected = marker;
    // On appelle le service REST
    final StationService service = new StationService(marker.getTitle(), marker);
    service.execute();
    service.setMyTaskCompleteListener(new StationService.OnTaskComplete() {
      @Override
      public void setMyTaskComplete(final JSONObject result, final Marker marker) {
        // A late answer for a marker tapped before the current one is dropped.
        if (!marker.equals(selected)) {
          return;
        }
        final TextView title = (TextView) view.findViewById(R.id.title);
        final TextView address = (TextView) view.findViewById(R.id.address);
        final TextView price = (TextView) view.findViewById(R.id.price);
        final TextView fuelName = (TextView) view.findViewById(R.id.fuelName);

        if (result != null) {
          // Price and fuel name come from the station in the local map, while address, services
          // and highway come from the REST answer.
          final Station station = stations.get(marker.getTitle());
          try {
            title.setText(R.string.window_title);
            address.setText(result.getString("address"));
            price.setText(station.getPrice());
            fuelName.setText(station.getFuelName());

            // On récupère les icônes de service
            final LinearLayout servicesLayout = (LinearLayout) view
                .findViewById(R.id.servicesLayout);
            // On récupère le JSONArray de services
            final JSONArray services = result.getJSONArray("services");
            // The shared view still holds the previous station's icons, so they are removed before
            // this answer's icons are added.
            servicesLayout.removeAllViews();
            final Resources res = context.getResources();
            // On va chercher les images en fonction du service present
            for (int i = 0; i < services.length(); i++) {
              final JSONObject service = services.getJSONObject(i);
              final String src = service.getString("src");
              // The drawable name is the file name lower-cased up to its first dot, e.g.
              // "Lavage.png" becomes "lavage", so src must contain a dot. getIdentifier returns 0
              // when no such drawable exists, and the image is then left without a background.
              final String img = src.toLowerCase().substring(0, src.indexOf("."));
              final int resInt = res.getIdentifier(img, "drawable", context.getPackageName());
              final LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                  LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
              lparams.setMargins(0, 0, 5, 0);
              final ImageView image = new ImageView(context);
              image.setLayoutParams(lparams);
              image.setBackgroundResource(resInt);
              servicesLayout.addView(image);
            }

            // pour l'autoroute
            final String highwaySrc = result.getString("highway");
            final LinearLayout titleLayout = (LinearLayout) view.findViewById(R.id.titleLayout);
            // An empty highway value means no highway icon. titleLayout holds one base child plus,
            // when shown, the highway icon at index 0. Fewer than two children means the icon is
            // not there yet, and more than one means it must go. An icon already present is kept
            // as it is.
            if (!"".equals(highwaySrc)) {
              if (titleLayout.getChildCount() < 2) {
                final String highwayImg = highwaySrc.substring(0, highwaySrc.indexOf("."));
                final int highwayResInt = res.getIdentifier(highwayImg, "drawable", context
                    .getPackageName());
                final LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lparams.setMargins(0, 0, 5, 0);
                final ImageView image = new ImageView(context);
                image.setLayoutParams(lparams);
                image.setBackgroundResource(highwayResInt);
                titleLayout.addView(image, 0);
              }
            } else {
              if (titleLayout.getChildCount() > 1) {
                titleLayout.removeViewAt(0);
              }
            }

            // On affiche le bouton d'édition si l'utilisateur est authentifié
            final ImageButton editBtn = (ImageButton) view.findViewById(R.id.editBtn);
            // The click listener is set on the whole map, so each answer replaces the previous
            // station's listener; it captures this station to pass its fuel name to edit.
            if (authenticated) {
              // On met un listener sur la fenêtre en entier
              googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(final Marker marker) {
                  edit(marker.getTitle(), station.getFuelName());
                }
              });
              editBtn.setVisibility(View.VISIBLE);
            } else {
              editBtn.setVisibility(View.GONE);
            }
          } catch (final JSONException e) {
            Toast.makeText(context, R.string.err, Toast.LENGTH_LONG).show();
          }
          // showInfoWindow makes the map ask for the contents again, so the filled view gets
          // drawn; upToDate limits this answer to one such redraw after getInfoContents cleared
          // it.
          if (!upToDate) {
            marker.showInfoWindow();
            upToDate = true;
          }
        } else {
          // On a failed request the fields are blanked so the previous station's data does not
          // stay in the shared view, and the window is not shown again.
          title.setText("");
          address.setText("");
          price.setText("");
          fuelName.setText("");
          Toast.makeText(context, R.string.station_err, Toast.LENGTH_LONG).show();
        }
      }
    });
    // The window stays hidden until the answer arrives, because the view returned now still holds
    // the previous contents.
    marker.hideInfoWindow();
    return view;
  }

  @Override
  public View getInfoWindow(final Marker marker) {
    // Returning null makes the map draw its default frame and use getInfoContents for the inside.
    return null;
  }

  /**
   * Dialog box de modification du prix.
   * @param stationId l'id de la station
   * @param fuelName le nom du carburant
   */
  private void edit(final String stationId, final String fuelName) {
    // Appel au service REST pour la liste des prix
    final View editView = activity.getLayoutInflater().inflate(R.layout.edit, null, false);
    // editView is inflated fresh just above on each call and filled by this call's answer only, so
    // fuel rows from earlier dialogs never accumulate.
    final PricesService service = new PricesService(stationId);
    service.execute();
    service.setMyTaskCompleteListener(new PricesService.OnTaskComplete() {
      @Override
      public void setMyTaskComplete(final JSONObject result) {
        try {
          if (result != null) {
            final JSONArray prices = result.getJSONArray("prices");
            // On affiche la dialog box
            final LinearLayout vertLayout = (LinearLayout) editView.findViewById(R.id.editLayout);
            // Each entry is an object whose first key is the fuel name and whose value is its
            // price string. Each fuel adds two children to editLayout, a TextView with the name
            // and then a row with the two fields, which is the order the submit button reads back.
            for (int i = 0; i < prices.length(); i++) {
              // on indique le nom du carburant de la station
              final JSONObject fuel = (JSONObject) prices.get(i);
              final String name = fuel.keys().next();
              final LinearLayout horLayout = new LinearLayout(activity);
              final TextView fuelText = new TextView(activity);
              fuelText.setText(name);
              vertLayout.addView(fuelText);
              final String price = fuel.getString(name);

              // N'accepte que des chiffres
              final InputFilter filter = new InputFilter() {
                public CharSequence filter(final CharSequence source, final int start, final int end,
                    final Spanned dest, final int dstart, final int dend) {
                  // Returning "" drops the whole inserted text if any character is not a digit,
                  // e.g. pasting "1a" inserts nothing. Returning null keeps the input. Deletions
                  // have end equal to start and always pass.
                  if (end > start) {
                    final char[] acceptedChars = new char[] {'0', '1', '2', '3', '4', '5', '6', '7',
                        '8', '9'};
                    for (int index = start; index < end; index++) {
                      if (!new String(acceptedChars).contains(String.valueOf(source.charAt(index)))) {
                        return "";
                      }
                    }
                  }
                  return null;
                }
              };
              final InputFilter[] intFilters = new InputFilter[] {filter,
                  new InputFilter.LengthFilter(1)};

              final EditText editInt = new EditText(activity);
              editInt.setInputType(InputType.TYPE_CLASS_NUMBER);
              // Prices longer than three characters are split after the first character, e.g.
              // "1459" gives 1 and 459. Shorter ones go whole to the cents field with 0 as units,
              // e.g. "899" gives 0 and 899. The length filters then hold the fields to one and
              // three digits.
              if (price.length() > 3) {
                editInt.setText(price.substring(0, 1));
              } else {
                editInt.setText("0");
              }
              editInt.setFilters(intFilters);

              final InputFilter[] centFilters = new InputFilter[] {filter,
                  new InputFilter.LengthFilter(3)};
              final EditText editCent = new EditText(activity);
              editCent.setInputType(InputType.TYPE_CLASS_NUMBER);
              if (price.length() > 3) {
                editCent.setText(price.substring(1));
              } else {
                editCent.setText(price);
              }
              editCent.setSelectAllOnFocus(true);
              editCent.setFilters(centFilters);
              horLayout.addView(editInt);
              horLayout.addView(editCent);
              vertLayout.addView(horLayout);
            }

            final AlertDialog.Builder b = new AlertDialog.Builder(activity);
            b.setIcon(R.drawable.ic_launcher);
            b.setTitle(R.string.update_price_title);
            b.setView(editView);
            b.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, final int id) {
                final Map<String, String> pricesMap = new HashMap<String, String>();
                final ViewGroup viewgroup = (ViewGroup) editView.findViewById(R.id.editLayout);
                // Children are read in pairs matching the rows built above: the TextView at i
                // gives the fuel name, and the row at i + 1 gives its unit and cent fields joined
                // with a dot, e.g. "1" and "459" give "1.459". This needs editLayout to hold only
                // those pairs.
                for (int i = 0; i < viewgroup.getChildCount(); i = i + 2) {
                  final ViewGroup group = (ViewGroup) viewgroup.getChildAt(i + 1);
                  pricesMap.put(((TextView) viewgroup.getChildAt(i)).getText().toString(),
                      ((EditText) group.getChildAt(0)).getText() + "."
                          + ((EditText) group.getChildAt(1)).getText());
                }
                update(stationId, pricesMap);
              }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, final int id) {
                // On cache le clavier
                activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                dialog.cancel();
              }
            });

            b.create();
            final AlertDialog dialog = b.show();
            // AlertDialog windows carry FLAG_ALT_FOCUSABLE_IM, which keeps the soft keyboard away
            // from their fields. Clearing it with FLAG_NOT_FOCUSABLE after show and asking for a
            // visible input state opens the keyboard for the price fields.
            dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
          }
        } catch (final JSONException e) {
          Toast.makeText(context, R.string.err, Toast.LENGTH_LONG).show();
        }
      }
    });
  }

  /**
   * Update du prix d'une station.
   * @param stationId l'id de la station
   * @param pricesMap la Map de prix
   */
  private void update(final String stationId, final Map<String, String> pricesMap) {
    // The stored username and password go with each update. Only a non-null answer gets a
    // thank-you toast; a null one is dropped without a message.
    final UpdateService updateService = new UpdateService(stationId, username, password, pricesMap);
    updateService.execute();
    updateService.setMyTaskCompleteListener(new UpdateService.OnTaskComplete() {
      @Override
      public void setMyTaskComplete(final JSONObject result) {
        if (result != null) {
          Toast.makeText(activity, R.string.thanks, Toast.LENGTH_LONG).show();
        }
      }
    });
  }
}
