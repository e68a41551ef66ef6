/*
 * Shared base for the app's screens. onCreate takes the action bar and reads the credentials, and
 * onResume reads them again, so a change made in SettingsActivity, which the menu opens, is seen
 * when a screen comes back. Subclasses call initMap once their layout holds the map fragment, and
 * call isOnline before network work, showing the network alert when it is false. showSettingsAlert
 * is static so that code holding only a Context, such as the location service, can offer the same
 * dialog.
 */
package net.elnevan.lapompe;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

/**
 * Base of the screens: action bar, map, network checks, keyboard, the settings menu and the
 * credentials saved in the settings.
 */
public abstract class AbstractActivity extends Activity {

    protected ActionBar actionBar;

    protected GoogleMap googleMap;

    /** True when a username and a password are saved in the settings. */
    protected boolean authenticated;

    protected String username;

    protected String password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.actionBar = this.getActionBar();
        this.loadCredentials();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Credentials changed in the settings apply when the screen comes back.
        this.loadCredentials();
    }

    /**
     * Both values default to the empty string, so authenticated is false unless both are
     * non-empty; for example, a saved username with no password leaves it false.
     */
    private void loadCredentials() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        this.username = pref.getString("pref_username", "");
        this.password = pref.getString("pref_password", "");
        this.authenticated = this.username.length() > 0 && this.password.length() > 0;
    }

    /** Takes the map of the layout's map fragment. */
    protected void initMap() {
        // findFragmentById only finds the fragment once the layout is inflated, so this must
        // follow setContentView with a layout holding a MapFragment of id map.
        this.googleMap = ((MapFragment) this.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, which counts as offline here.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    protected void showNetworkSettingsAlert() {
        showSettingsAlert(this, R.string.network_title, R.string.network_msg, Settings.ACTION_WIRELESS_SETTINGS);
    }

    /** A dialog whose positive button opens the system settings screen of the given action. */
    public static void showSettingsAlert(final Context context, int title, int message, final String action) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The captured context starts the settings screen for the given action;
                        // the negative button has no listener and only closes the dialog.
                        context.startActivity(new Intent(action));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    protected void hideKeyboard() {
        View focused = this.getCurrentFocus();
        // Without a focused view there is no window token to pass, so nothing is hidden.
        if (focused != null) {
            ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the item as handled; any other item goes to the default handling.
        if (item.getItemId() == R.id.action_settings) {
            this.startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
