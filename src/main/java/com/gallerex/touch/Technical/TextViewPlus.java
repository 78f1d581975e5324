/*
 * A TextView that loads its typeface from the app's assets, using the font name given in the
 * TextViewPlus styleable attribute when inflated from XML. The two attribute constructors read
 * that name and pass it to the public setCustomFont(Context, String), which can also be called
 * directly; the single-argument constructor applies no font.
 */
package com.gallerex.touch.Technical;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;

import com.gallerex.touch.R;

public class TextViewPlus extends AppCompatTextView {

    private static final String TAG = "TextView";

    public TextViewPlus(Context context) {
        super(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);

    }

    public TextViewPlus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setCustomFont(context, attrs);
    }


    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);
        // Index 0 is the first attribute of the styleable; when it is absent the name is null, the
        // path becomes "fonts/null", and the failed load is only logged.
        String customFont = a.getString(0);
        setCustomFont(context, customFont);
        a.recycle();
    }

    public boolean setCustomFont(Context context, String asset) {
        Typeface tf = null;
        try {
            // A loading failure is caught, logged and reported as false, leaving the current
            // typeface in place.
            tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + asset);
        } catch (Exception e) {
            Log.e(TAG, "Unable to load typeface: " + e.getMessage());
            return false;
        }

        setTypeface(tf , Typeface.BOLD);
        setTypeface(tf, Typeface.NORMAL);
        return true;
    }
}
