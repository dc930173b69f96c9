/*
 * Converts the display's pixel size to dp by dividing by density; at density 2.0 a width of 1080
 * pixels gives 540 dp.
 */
package com.ellevio.common;

import android.content.Context;
import android.util.DisplayMetrics;

public class MZDisplayUtil {
    /**
     * Screen width in dp: pixels over density.
     */
    public static float getScreenWidthInDPs(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels / dm.density;
    }

    public static float getScreenHeightInDPs(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels / dm.density;
    }
}
