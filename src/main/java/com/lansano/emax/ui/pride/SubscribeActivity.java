package com.lansano.emax.ui.pride;

import android.support.v7.app.AppCompatActivity;

// SKELETON: to be written
public class SubscribeActivity extends AppCompatActivity {
}
