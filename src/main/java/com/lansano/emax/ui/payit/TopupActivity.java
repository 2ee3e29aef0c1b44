package com.lansano.emax.ui.payit;

import android.support.v7.app.AppCompatActivity;

// SKELETON: to be written
public class TopupActivity extends AppCompatActivity {
}
