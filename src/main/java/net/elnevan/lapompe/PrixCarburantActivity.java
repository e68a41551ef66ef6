/*
 * Home screen that records an analytics screen view, loads the ad banner and offers buttons that
 * open the point search, point and direction screens. switchMode toggles between electric and fuel
 * mode by writing "pref_gas", the same preference key the search screens read, so the next search
 * follows the choice. Each open action first checks connectivity and shows the network settings
 * alert instead of navigating when offline.
 */
package net.elnevan.lapompe;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.elnevan.lapompe.enums.GasEnum;
import net.elnevan.lapompe.util.GoogleAnalyticsApp;

public class PrixCarburantActivity extends AbstractActivity {

    private PrixCarburantActivity instance;

    /**
     * Cached on first use by loadSettings.
     */
    private SharedPreferences pref;

    private String gas;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Get tracker.
        Tracker t = ((GoogleAnalyticsApp) this.getApplication()).getTracker(
                GoogleAnalyticsApp.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("Home");

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());

        // Look up the AdView as a resource and load a request.
        AdView mAdView = (AdView) this.findViewById(R.id.adView);
        if (mAdView != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        this.loadSettings();

        this.actionBar.setDisplayShowTitleEnabled(false);

        instance = this;
    }

    public void switchMode(View view) {
        Button modeButton = (Button) this.findViewById(R.id.mode);

        // Any value other than ELEC, including the default fuel, switches to electric. Switching
        // back always restores the default fuel from resources, not the fuel chosen before.
        if (!GasEnum.ELEC.name().equals(this.gas)) {
            /*Récupération du Drawable*/
            Drawable[] drawables = modeButton.getCompoundDrawables();
            // getCompoundDrawables returns left, top, right and bottom. The button's layout must
            // define a top drawable, or getBounds throws NullPointerException. Copying its bounds
            // keeps the new icon the same size.
            Drawable topCompoundDrawable = drawables[1]; //index 1 est le drawable top
            Drawable img = getBaseContext().getResources().getDrawable(R.drawable.plug_mode);
            img.setBounds(topCompoundDrawable.getBounds());

            modeButton.setCompoundDrawables(null, img, null, null);
            modeButton.setText(this.getString(R.string.plug_mode));

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // commit writes synchronously, so an activity started right afterwards already reads
            // the new value.
            pref.edit().putString("pref_gas", GasEnum.ELEC.name()).commit();
            this.gas = GasEnum.ELEC.name();
        } else {
            /*Récupération du Drawable*/
            Drawable[] drawables = modeButton.getCompoundDrawables();
            Drawable topCompoundDrawable = drawables[1]; //index 1 est le drawable top
            Drawable img = getBaseContext().getResources().getDrawable(R.drawable.station_mode);
            img.setBounds(topCompoundDrawable.getBounds());

            modeButton.setCompoundDrawables(null, img, null, null);
            modeButton.setText(this.getString(R.string.station_mode));

            String defltGas = this.getString(R.string.pref_gas_deflt);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            pref.edit().putString("pref_gas", defltGas).commit();
            this.gas = defltGas;
        }
    }

    public void openPointSearch(View view) {
        if (!this.isOnline()) {
            showNetworkSettingsAlert();
        } else {
            Intent intent = new Intent(instance, PointSearchActivity.class);
            startActivity(intent);
        }
    }

    public void openPoint(View view) {
        if (!this.isOnline()) {
            showNetworkSettingsAlert();
        } else {
            Intent intent = new Intent(instance, PointActivity.class);
            startActivity(intent);
        }
    }

    public void openDirection(View view) {
        if (!this.isOnline()) {
            showNetworkSettingsAlert();
        } else {
            Intent intent = new Intent(this, DirectionActivity.class);
            startActivity(intent);
        }
    }

    /**
     * The gas field only decides which way switchMode toggles; the button's icon and text are not
     * updated here.
     */
    private void loadSettings() {
        if (pref == null) {
            pref = PreferenceManager.getDefaultSharedPreferences(this);
        }
        this.gas = pref.getString("pref_gas", this.getString(R.string.pref_gas_deflt));
    }
}
