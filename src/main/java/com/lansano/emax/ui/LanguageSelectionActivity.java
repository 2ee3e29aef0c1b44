/*
 * Offers two language choices and a back button, all handled by one click switch. A choice writes
 * the new store code and has SplashActivity refresh the country store code. It then blanks each
 * cached home section and relaunches Home as the only task.
 */
package com.lansano.emax.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;

/**
 * Chooses the app's language, English or Arabic: the store code follows, the home caches are
 * emptied and Home starts afresh in the new language.
 */
public class LanguageSelectionActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton back;
    private TextView txtHeader, txtEnglish, txtArabic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before getInstance is read here and in setLanguage.
        PreferencesServices.init(this);
        setContentView(R.layout.activity_language_selection);
        back = (ImageButton) findViewById(R.id.back);
        txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtEnglish = (TextView) findViewById(R.id.txtEnglish);
        txtArabic = (TextView) findViewById(R.id.txtArabic);
        txtHeader.setTypeface(SplashActivity.fontSemiBold);
        txtEnglish.setTypeface(SplashActivity.fontRegular);
        txtArabic.setTypeface(SplashActivity.fontRegular);
        // Store code 2, the value the Arabic choice stores, turns the back arrow the other way.
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }
        back.setOnClickListener(this);
        txtEnglish.setOnClickListener(this);
        txtArabic.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.txtEnglish:
                setLanguage(1);
                break;
            case R.id.txtArabic:
                setLanguage(2);
                break;
        }
    }

    /**
     * Keeps the language (1 English, 2 Arabic) and its store code, empties the home caches and
     * restarts Home.
     */
    private void setLanguage(int storeCode) {
        PreferencesServices prefs = PreferencesServices.getInstance();
        prefs.setStorecode(storeCode);
        // Called after setStorecode, so it runs once the new code is already stored.
        SplashActivity.updateCountryStoreCode();
        // Empty strings clear each cached home section, so Home has nothing left over from the
        // previous language to show.
        prefs.setHomeSlider("");
        prefs.setHomeCategory("");
        prefs.setHomeBrands("");
        prefs.setHomeFlashDeal("");
        prefs.setDrawerMenu("");
        prefs.setTopSeller("");
        prefs.setNewTrendy("");
        prefs.setHomeValueBundle("");
        // Clearing the task closes this screen and every earlier one built in the old language, so
        // no finish call is needed.
        startActivity(new Intent(getApplicationContext(), HomeActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
