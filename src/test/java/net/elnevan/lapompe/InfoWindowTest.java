/*
 * Robolectric tests of the info windows on the point search screen near Paris. Station windows
 * show address, price, fuel, and service and highway icons, and terminal windows show their
 * details. An unknown marker gives an error toast and emptied fields, and only the latest marker's
 * answer fills a window. Signed-in tests open the price dialog from the window, check its rows and
 * input, submit a corrected price, and read it back through PricesService; a wrong password leaves
 * it unchanged.
 */
package net.elnevan.lapompe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import net.elnevan.lapompe.service.PricesService;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class InfoWindowTest extends ScreenTestCase {

    private static String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    private static int background(ViewGroup group, int index) {
        // Gives the resource id the child's background drawable was created from, which tells the
        // icons apart.
        return shadowOf(group.getChildAt(index).getBackground()).getCreatedFromResId();
    }

    /** Shows the window of the marker and returns its view once the server answered. */
    private static View show(Marker marker) {
        // idle runs the pending request, so the window holds the answer before its view is
        // returned.
        marker.showInfoWindow();
        idle();
        assertTrue(marker.isInfoWindowShown());
        return marker.getInfoWindow();
    }

    private static PointSearchActivity searchParis() {
        PointSearchActivity screen = Robolectric.setupActivity(PointSearchActivity.class);
        search(screen, "Paris");
        return screen;
    }

    @Test
    public void stationWindowShowsItsDetailsServicesAndHighway() {
        PointSearchActivity screen = searchParis();
        View window = show(marker(screen, "P3"));
        LinearLayout titleLayout = (LinearLayout) window.findViewById(R.id.titleLayout);
        assertEquals("Porte d'Italie, A6, 75013 Paris", text(window, R.id.address));
        // P3 is on a highway, so its title row starts with the highway icon.
        assertEquals(R.drawable.highway, background(titleLayout, 0));

        window = show(marker(screen, "P1"));
        assertEquals("1 rue de Rivoli, 75001 Paris", text(window, R.id.address));
        assertEquals("1.459", text(window, R.id.price));
        assertEquals("GAZOLE", text(window, R.id.fuelName));
        // titleLayout is still the view taken from P3's window; after P1 is shown it holds one
        // child, so P3's highway icon is gone.
        assertEquals(1, titleLayout.getChildCount());
        LinearLayout services = (LinearLayout) window.findViewById(R.id.servicesLayout);
        assertEquals(2, services.getChildCount());
        assertEquals(R.drawable.wifi, background(services, 0));
        assertEquals(R.drawable.boutique, background(services, 1));
        // The user is not signed in, so the edit button is hidden.
        assertEquals(View.GONE, window.findViewById(R.id.editBtn).getVisibility());

        // A marker unknown to the server gives the station error toast and clears the fields of
        // the window view shown before.
        screen.googleMap.addMarker(new MarkerOptions().title("X")).showInfoWindow();
        idle();
        assertEquals(screen.getString(R.string.station_err), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(window, R.id.address));
        assertEquals("", text(window, R.id.price));
    }

    @Test
    public void terminalWindowShowsItsDetails() {
        prefs().putString("pref_gas", "ELEC").commit();
        PointSearchActivity screen = searchParis();
        View window = show(marker(screen, "T1"));
        assertEquals("Borne Champ-de-Mars", text(window, R.id.title));
        assertEquals("5 avenue Anatole France, 75007 Paris", text(window, R.id.address));
        assertEquals("Type 2", text(window, R.id.connector));
        assertEquals("Accélérée", text(window, R.id.charge));
        assertEquals("Ville de Paris", text(window, R.id.leader));

        screen.googleMap.addMarker(new MarkerOptions().title("X")).showInfoWindow();
        idle();
        assertEquals(screen.getString(R.string.terminal_err), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(window, R.id.title));
    }

    @Test
    public void aLateAnswerDoesNotReopenAnEarlierWindow() {
        // Each row gives the fuel setting, the marker opened first, the marker opened second and
        // the second marker's expected address.
        String[][] modes = {{"GAZOLE", "P3", "P1", "1 rue de Rivoli, 75001 Paris"},
            {"ELEC", "T2", "T1", "5 avenue Anatole France, 75007 Paris"}};
        for (String[] mode : modes) {
            prefs().putString("pref_gas", mode[0]).commit();
            PointSearchActivity screen = searchParis();
            // Both windows are opened before idle runs either request, so the first answer can
            // arrive after the second window is shown; the latest marker must still show its own
            // address.
            marker(screen, mode[1]).showInfoWindow();
            Marker latest = marker(screen, mode[2]);
            latest.showInfoWindow();
            idle();
            assertEquals(mode[3], text(latest.getInfoWindow(), R.id.address));
        }
    }

    /** Signed in with the password given, opens P1's price dialog, types 1.399 for gazole and submits. */
    private static void submitGazole(String password) {
        // Both credentials are set, which makes the screen authenticated and shows the edit
        // button.
        prefs().putString("pref_username", "marie").putString("pref_password", password).commit();
        PointSearchActivity screen = searchParis();
        Marker marker = marker(screen, "P1");
        assertEquals(View.VISIBLE, show(marker).findViewById(R.id.editBtn).getVisibility());
        screen.googleMap.getOnInfoWindowClickListener().onInfoWindowClick(marker);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup rows = (ViewGroup) dialog.findViewById(R.id.editLayout);
        // There are two fuels, each as a label row followed by a row of two inputs: whole euros,
        // then thousandths. For example, 1.459 shows as 1 and 459.
        assertEquals(4, rows.getChildCount());
        assertEquals("GAZOLE", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("SP95", ((TextView) rows.getChildAt(2)).getText().toString());
        EditText whole = (EditText) ((ViewGroup) rows.getChildAt(1)).getChildAt(0);
        EditText cents = (EditText) ((ViewGroup) rows.getChildAt(1)).getChildAt(1);
        assertEquals("1", whole.getText().toString());
        assertEquals("459", cents.getText().toString());
        // Text holding a letter is refused as a whole, leaving the field empty.
        cents.setText("3a9");
        assertEquals("", cents.getText().toString());
        cents.setText("399");
        // The toast record is cleared, so the only toast counted after this is the answer to the
        // submit.
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void twoTapsOnTheWindowOpenTwoWholeDialogs() {
        prefs().putString("pref_username", "marie").putString("pref_password", "s3cret").commit();
        PointSearchActivity screen = searchParis();
        Marker marker = marker(screen, "P1");
        show(marker);
        screen.googleMap.getOnInfoWindowClickListener().onInfoWindowClick(marker);
        // Two taps before idle must still give a dialog with four rows, not rows added twice.
        screen.googleMap.getOnInfoWindowClickListener().onInfoWindowClick(marker);
        idle();
        assertEquals(4, ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editLayout)).getChildCount());
    }

    private static String gazolePrice() throws JSONException {
        // A one-element array holds the answer, since the lambda can only write through an
        // effectively final reference.
        final JSONObject[] answer = new JSONObject[1];
        PricesService service = new PricesService("P1");
        service.setMyTaskCompleteListener(json -> answer[0] = json);
        service.execute();
        idle();
        return answer[0].getJSONArray("prices").getJSONObject(0).getString("GAZOLE");
    }

    @Test
    public void signedInUserCorrectsPrices() throws JSONException {
        submitGazole("s3cret");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.thanks), ShadowToast.getTextOfLatestToast());
        // Prices come back in thousandths, so 1.399 reads as "1399".
        assertEquals("1399", gazolePrice());
    }

    @Test
    public void wrongPasswordChangesNothing() throws JSONException {
        submitGazole("wrong");
        // No thanks toast is shown, and the stored price stays at 1459.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("1459", gazolePrice());
    }
}
