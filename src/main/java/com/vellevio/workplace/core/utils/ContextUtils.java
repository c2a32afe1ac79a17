/*
 * Looks up the window service and fills a new DisplayMetrics from its default display.
 */
package com.vellevio.workplace.core.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class ContextUtils {

    public static DisplayMetrics getDisplayMetrics(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        // getMetrics writes into outMetrics instead of returning a value.
        display.getMetrics(outMetrics);
        return outMetrics;

    }
}
