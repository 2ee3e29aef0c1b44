package com.lansano.emax.ui;

import android.support.v7.app.AppCompatActivity;

// SKELETON: to be written
public class YoutubePlayer extends AppCompatActivity {
}
