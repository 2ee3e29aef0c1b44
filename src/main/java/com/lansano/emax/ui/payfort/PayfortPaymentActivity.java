package com.lansano.emax.ui.payfort;

import android.support.v7.app.AppCompatActivity;

// SKELETON: to be written
public class PayfortPaymentActivity extends AppCompatActivity {
}
