// Stand-in for Google Mobile Ads' AdView (play-services-ads), which no registry here serves.
// A plain grey "AD" placeholder that can sit in a layout; it loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private static final String TAG = "AdView";

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("AD");
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
        setBackgroundColor(Color.LTGRAY);
    }

    // Loads nothing: the placeholder stays as it is.
    public void loadAd() {
        Log.d(TAG, "loadAd: stand-in, nothing to load");
    }
}
