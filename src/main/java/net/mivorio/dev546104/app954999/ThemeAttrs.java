package net.mivorio.dev546104.app954999;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from theme attributes, such as the toolbar theme that the music controls take
 * their tints from.
 */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The resource that a reference attribute of the theme names; 0 when it is not set. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context themed by the given style. */
    public static Context wrapContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour; activeColor when the theme has none. */
    public static int getSecondaryTextColor(Context context, int activeColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color = a.getColor(0, activeColor);
        a.recycle();
        return color;
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
