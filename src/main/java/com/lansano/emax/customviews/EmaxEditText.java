/*
 * Edit text that applies one of four Aileron fonts from app assets. When inflated from XML, it
 * reads fontStyleName from the EmaxTextView styleable. The values "bold", "semibold" and "thin"
 * pick the matching weight, and a missing or other value gives regular. The constructor without
 * attributes always uses regular. The public setters can change the weight later, and each call
 * loads a new Typeface from assets.
 */
package com.lansano.emax.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.lansano.emax.R;

public class EmaxEditText extends AppCompatEditText {

    public EmaxEditText(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public EmaxEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.EmaxTextView);
        String fontName = array.getString(R.styleable.EmaxTextView_fontStyleName);
        // A switch on a null String throws NullPointerException, so a missing attribute is mapped
        // to "normal", which reaches the default branch.
        if (fontName == null)
            fontName = "normal";
        // The attribute is already copied into fontName, so the TypedArray is recycled before the
        // font is applied.
        array.recycle();
        // Matching is case-sensitive: "Bold" in XML falls through to the regular font.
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

    public EmaxEditText(Context context, AttributeSet attrs, int defStyle) {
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
     * Regular weight, used by the default branch and the no-attribute constructor.
     */
    private void applyCustomFont(Context context) {

        Typeface customFont = Typeface.createFromAsset(context.getAssets(), "Aileron-Regular.otf");

        setTypeface(customFont);
    }

    /**
     * Needs a Context whose assets contain the font file. Calling it after inflation overrides the
     * weight chosen from XML.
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
     * Only delegates, so drawing is unchanged from the parent class.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
