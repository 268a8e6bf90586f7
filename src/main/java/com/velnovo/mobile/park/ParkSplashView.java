/*
 * Full-size image view showing the starter drawable centred and scaled to fit on white;
 * ParkEntryActivity places it over the first content view until launch.
 */
package com.velnovo.mobile.park;

import android.content.Context;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class ParkSplashView extends AppCompatImageView {
    public ParkSplashView(Context context) {
        super(context);
        setBackgroundColor(0xFFFFFFFF);
        setImageResource(R.drawable.starter);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
    }
}
