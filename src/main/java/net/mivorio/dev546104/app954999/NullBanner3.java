/*
 * Banner helper with no network behind it: isAvailable, loadBanner and isViewReady all return
 * false without using their arguments, and getPosition returns 0.
 */
package net.mivorio.dev546104.app954999;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullBanner3 extends BannerHelperBase {
    @Override
    protected boolean isAvailable() {
        return false;
    }

    @Override
    public boolean loadBanner(Activity activity, ViewGroup rootView, int colorParam) {
        return false;
    }

    @Override
    protected boolean isViewReady(Activity activity, View rootView) {
        return false;
    }

    @Override
    protected int getPosition() {
        return 0;
    }
}
