/*
 * Plays a video by loading the web page named in the bundle_video_url string resource into a
 * WebView with JavaScript on; back closes the screen.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.lansano.emax.utils.WebViewClientImpl;

/**
 * The "how to customize a bundle" video, played in a WebView from its web page.
 */
public class YoutubePlayer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferencesServices.init(this);
        setContentView(R.layout.activity_youtube_player);
        ImageButton back = (ImageButton) findViewById(R.id.back);
        WebView webVideo = (WebView) findViewById(R.id.webVideo);
        // Store code 2 is Arabic, so the back arrow is turned for right-to-left.
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webVideo.getSettings().setJavaScriptEnabled(true);
        webVideo.setWebViewClient(new WebViewClientImpl(this));
        // The address lives in resources, so it can differ per language resource folder without
        // code changes.
        webVideo.loadUrl(getString(R.string.bundle_video_url));
    }
}
