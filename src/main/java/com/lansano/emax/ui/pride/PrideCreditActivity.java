package com.lansano.emax.ui.pride;

import android.support.v7.app.AppCompatActivity;

// SKELETON: to be written
public class PrideCreditActivity extends AppCompatActivity {
    public void showpDialog() {
    }

    public void hidepDialog() {
    }
}
