/*
 * Runs the launcher under Robolectric and prints its title, then one line per listed row with the
 * class name at the same index of launcher.screens. When the screen property is set, it taps that
 * row, builds the activity from the captured intent and prints the opened screen's title and
 * visible content. Host.install is called before any activity is built, and Host.run only after
 * the opened screen is set up.
 */
package net.mivorio.dev546104.app954999;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (README.md):
 * {@code mvn -q test -Dtest=Start [-Dscreen=<screen class>]} prints what the start screen lists
 * and, given a screen, taps it there and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.install();
        Launcher000 launcher = Robolectric.buildActivity(Launcher000.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        System.out.println(launcher.getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            // Row i is paired with launcher.screens entry i, so the printout assumes the adapter
            // and that list are in the same order.
            System.out.println("  " + list.getItemAtPosition(i) + "  (" + launcher.screens.get(i) + ")");
        }
        String screen = System.getProperty("screen");
        if (screen == null || screen.isEmpty()) {
            return;
        }
        // The property holds a simple class name, and the test's own package is put in front. For
        // example, -Dscreen=Website724459 looks up net.mivorio.dev546104.app954999.Website724459.
        int position = launcher.screens.indexOf(getClass().getPackage().getName() + "." + screen);
        if (position < 0) {
            throw new IllegalArgumentException("No screen " + screen + " in the start screen");
        }
        // Robolectric records the started activity instead of launching it. The intent is read
        // back and the activity is built with that same intent, so it sees any extras the launcher
        // put in.
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(type, intent).setup().get();
        Host.run();
        System.out.println();
        System.out.println(opened.getTitle());
        print(opened.getWindow().getDecorView(), "  ");
    }

    /**
     * Walks the view tree depth first at one indent, so the output is flat. A view that is not
     * VISIBLE hides its whole subtree. WebView is tested before ViewGroup, so its children are
     * never walked, and a TextView with empty text prints nothing.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println(indent + "page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
