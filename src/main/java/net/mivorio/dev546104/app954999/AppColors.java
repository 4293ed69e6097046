package net.mivorio.dev546104.app954999;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * The app's colours as the theme gives them.
 */
public final class AppColors {
    private AppColors() {
    }

    /** The theme's accent colour. */
    public static int getColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.colorAccent});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The app's name, which a share falls back to when a track gives no text. */
    public static String getLabel(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
