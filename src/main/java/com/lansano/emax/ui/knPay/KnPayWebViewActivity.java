package com.lansano.emax.ui.knPay;

import android.support.v7.app.AppCompatActivity;

// SKELETON: to be written
public class KnPayWebViewActivity extends AppCompatActivity {
}
