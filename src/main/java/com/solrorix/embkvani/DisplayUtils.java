/*
 * Static helpers that read facts about the screen from a Context's resources.
 */
package com.solrorix.embkvani;

import android.content.Context;
import android.content.res.Configuration;

/** Facts about the device's screen */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /** Whether the screen's size is large or bigger */
    static boolean isLargeScreen(Context context) {
        // The size values are SMALL 1, NORMAL 2, LARGE 3 and XLARGE 4, with 0 for undefined, so >=
        // LARGE covers both large and extra large.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The display's width in pixels */
    static int getScreenWidth(Context context) {
        // The width in the current orientation, so it changes when the device rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
