/*
 * Checks the launcher end to end. Its "Website" row maps to Website724459, and tapping it starts
 * that screen with the title "Website" and up enabled. Choosing home then starts the launcher
 * again and finishes the screen.
 */
package net.mivorio.dev546104.app954999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startListsTheScreensAndOpensTheOneTappedWithTitleAndUp() {
        Launcher000 launcher = Robolectric.buildActivity(Launcher000.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        int website = launcher.screens.indexOf(Website724459.class.getName());
        assertEquals("Website", list.getItemAtPosition(website));
        assertFalse(launcher.isParentReachable());

        // The view argument is null, and the row index serves as both position and id.
        list.performItemClick(null, website, website);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Website724459.class.getName(), opened.getComponent().getClassName());

        // The screen is built from the recorded intent, because Robolectric only captures the
        // start.
        Website724459 screen = Robolectric.buildActivity(Website724459.class, opened).setup().get();
        ActionBar bar = screen.getSupportActionBar();
        assertEquals("Website", bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The content banner went through AdManager, and its null helpers show nothing.
        assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());

        // A menu item with android.R.id.home stands for a tap on the up arrow.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Launcher000.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
