package com.lansano.emax.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;

/**
 * Launcher: loads the app's three fonts, settles country, language and the server store code on
 * the first run, then opens HomeActivity.
 */
public class SplashActivity extends AppCompatActivity {

    public static Typeface fontRegular, fontBold, fontSemiBold;

    private static final int SPLASH_TIME = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferencesServices.init(this);
        setContentView(R.layout.activity_splash);

        fontRegular = Typeface.createFromAsset(getAssets(), "Aileron-Regular.otf");
        fontBold = Typeface.createFromAsset(getAssets(), "Aileron-Bold.otf");
        fontSemiBold = Typeface.createFromAsset(getAssets(), "Aileron-SemiBold.otf");

        // First run: UAE in English until the user picks another country or language.
        if (!PreferencesServices.getInstance().isCountrySelected()) {
            PreferencesServices.getInstance().setSelectedCountry(0);
            PreferencesServices.getInstance().setStorecode(1);
            PreferencesServices.getInstance().setCountrySelected();
        }
        updateCountryStoreCode();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                finish();
            }
        }, SPLASH_TIME);
    }

    /**
     * Sets the store code every request sends as "lang" from the selected country (0 UAE,
     * 1 Qatar, 2 Oman) and language (1 English, 2 Arabic): s001/s002 UAE, s005/s006 Qatar,
     * s003/s004 Oman, English first.
     */
    public static void updateCountryStoreCode() {
        PreferencesServices prefs = PreferencesServices.getInstance();
        int country = prefs.getSelectedCountry();
        int english = country == 0 ? 1 : country == 1 ? 5 : 3;
        prefs.setCountryStoreCode("s00" + (prefs.getStoreCode() == 2 ? english + 1 : english));
    }
}
