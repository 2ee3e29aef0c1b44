/*
 * Text view that sets its typeface to an Aileron font file in the app's assets. When inflated with
 * attributes, fontStyleName selects bold, semibold or thin, and a missing or unknown value selects
 * regular. Code-created instances always start in regular. setBold, setSemiBold and setThin can
 * switch the weight at any time, and each loads the font from assets again. The adapters' row
 * layouts use this view for titles, descriptions and terms text.
 */
package com.lansano.emax.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.lansano.emax.R;

public class EmaxTextView extends AppCompatTextView {

    public EmaxTextView(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public EmaxTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.EmaxTextView);
        String fontName = array.getString(R.styleable.EmaxTextView_fontStyleName);
        // Defaulting to "normal" keeps the String switch from throwing on null and sends it to the
        // regular font.
        if (fontName == null)
            fontName = "normal";
        // Recycling returns the TypedArray to the framework. It happens only after the value has
        // been read.
        array.recycle();
        // Only exact lower-case names match; for example, "SemiBold" gives regular.
        switch (fontName) {
            case "bold": {
                setBold(context);
                break;
            }
            case "semibold": {
                setSemiBold(context);
                break;
            }
            case "thin": {
                setThin(context);
                break;
            }
            default: {
                applyCustomFont(context);
            }
        }
    }

    public EmaxTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Get the styleable attributes
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.EmaxTextView);
        String fontName = array.getString(R.styleable.EmaxTextView_fontStyleName);
        if (fontName == null)
            fontName = "normal";
        array.recycle();
        switch (fontName) {
            case "bold": {
                setBold(context);
                break;
            }
            case "semibold": {
                setSemiBold(context);
                break;
            }
            case "thin": {
                setThin(context);
                break;
            }
            default: {
                applyCustomFont(context);
            }
        }
    }

    /**
     * Fallback font for the default case and for the single-argument constructor.
     */
    private void applyCustomFont(Context context) {

        Typeface customFont = Typeface.createFromAsset(context.getAssets(), "Aileron-Regular.otf");

        setTypeface(customFont);
    }

    /**
     * The Context is used only to reach the assets holding the font file. The new typeface
     * replaces whatever was set before.
     */
    public void setBold(Context context) {

        Typeface customFont = Typeface.createFromAsset(context.getAssets(), "Aileron-Bold.otf");

        setTypeface(customFont);
    }

    public void setSemiBold(Context context) {

        Typeface customFont = Typeface.createFromAsset(context.getAssets(), "Aileron-SemiBold.otf");

        setTypeface(customFont);
    }

    public void setThin(Context context) {

        Typeface customFont = Typeface.createFromAsset(context.getAssets(), "Aileron-Thin.otf");

        setTypeface(customFont);
    }

    /**
     * Delegates unchanged to the parent's drawing.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
