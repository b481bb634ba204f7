package com.brideria.pashto.softkeyboard;

import android.inputmethodservice.InputMethodService;
import android.util.DisplayMetrics;

public class MyUtil {

    /**
     * The screen's diagonal in inches, from its size in pixels and its dots per inch.
     */
    public static double getScreenSizeInches(InputMethodService ims) {
        DisplayMetrics dm = ims.getResources().getDisplayMetrics();
        double x = dm.widthPixels / dm.xdpi;
        double y = dm.heightPixels / dm.ydpi;
        return Math.sqrt(x * x + y * y);
    }
}
