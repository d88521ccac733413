package com.lorrolia.lagugheadangitayoubi;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {

    // the display's width when held upright, in pixels
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    // a resource, so that a configuration can turn the adaptive column count off
    public static boolean isAdaptiveLayout(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_layout);
    }
}
