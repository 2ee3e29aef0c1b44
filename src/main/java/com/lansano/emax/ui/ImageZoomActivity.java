/*
 * Shows one image, loaded by Picasso from the URL the launching intent carries, and lets a pinch
 * resize the view; the back button closes the screen. The touch listener hands every event on the
 * image to a ScaleGestureDetector. Its callback multiplies the kept scale field by each step's
 * factor and applies the result to both axes. PreferencesServices is initialised before its
 * instance is read for the store code.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.squareup.picasso.Picasso;

/**
 * Full-screen product image (extra "zoomimage", its URL) that the user zooms with two fingers.
 */
public class ImageZoomActivity extends Activity {
    private ImageView imgZoom;
    /**
     * Zoom carried from one pinch to the next, so a new gesture starts from the current size; 1 is
     * the fitted size.
     */
    private float scale = 1f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before getInstance is read below.
        PreferencesServices.init(this);
        setContentView(R.layout.activity_image_zoom);
        imgZoom = (ImageView) findViewById(R.id.imgZoom);
        ImageButton back = (ImageButton) findViewById(R.id.back);
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }
        Picasso.with(this).load(getIntent().getStringExtra("zoomimage")).error(R.drawable.phone).placeholder(R.drawable.phone).into(imgZoom);

        // Pinching scales the image between its fitted size and five times that.
        final ScaleGestureDetector detector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector gesture) {
                // Clamped product of the kept scale and this step's factor. At 4, a factor of 1.5
                // gives 6, which is held at 5. At 1.5, a factor of 0.5 gives 0.75, which is raised
                // to 1.
                scale = Math.max(1f, Math.min(scale * gesture.getScaleFactor(), 5f));
                // Both axes get the same value, so the image keeps its proportions.
                imgZoom.setScaleX(scale);
                imgZoom.setScaleY(scale);
                return true;
            }
        });
        imgZoom.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
