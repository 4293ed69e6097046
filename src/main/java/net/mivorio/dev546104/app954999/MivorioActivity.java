package net.mivorio.dev546104.app954999;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: it sets the subclass's content view and the toolbar, offers Up to the
 * parent screen, hands the toolbar colours to the subclass once its onCreate is done, and starts
 * the delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Decides whether a screen offers Up: only when its parent is another screen of the app.
     */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String style) {
            String[] parents = activity.getParentClassNamesArray();
            return parents != null && parents.length > 0
                    && !parents[0].equals(activity.getClass().getName());
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called from onCreate before the subclass looks up its views. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's onCreate has inflated its views by now. -1 asks it to take the text
        // colour from the toolbar theme.
        TypedArray a = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        int color = a.getColor(0, -1);
        a.recycle();
        onToolbarSwatchReady(color, -1);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Runs once the screen is up; subclasses load their banners here as well. */
    public void onDelayedAdLoad() {
        AdManager.loadInterstitial(this);
    }

    /**
     * The options menu of a screen that has inflated its own items; the base adds none of its own
     * (baseItems false), so the menu shows when the screen has items.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean baseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void navigateUp() {
        Class<?> parent;
        try {
            parent = Class.forName(getParentClassNamesArray()[0]);
        } catch (ClassNotFoundException e) {
            finish();
            return;
        }
        // Leaving the screen is when a ready interstitial is shown.
        AdManager.showInterstitial(this);
        Intent intent = new Intent(this, parent);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
