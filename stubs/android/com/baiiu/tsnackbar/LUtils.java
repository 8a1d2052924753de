// Stand-in for the TSnackbar library: status-bar helpers.
package com.baiiu.tsnackbar;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

public class LUtils {
    private final Activity activity;

    private LUtils(Activity activity) {
        this.activity = activity;
    }

    public static LUtils instance(Activity activity) {
        return new LUtils(activity);
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean belowKitKat() {
        return !hasKitKat();
    }

    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
