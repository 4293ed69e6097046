/*
 * Drives Website724459 through its WebView client, options menu, back key and download listener.
 * Robolectric's WebView shadow is used to read loaded URLs and goBack counts and to capture
 * started intents. open builds the screen and idles the main looper, so work posted during setup
 * has run before any assertion.
 */
package net.mivorio.dev546104.app954999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * The default page. A NAVIGATION_PAGE extra replaces the file name inside the same asset
     * folder.
     */
    private static final String PAGE = "file:///android_asset/Website724459/index.html";

    /**
     * A null intent opens the default page.
     */
    private static Website724459 open(Intent intent) {
        Website724459 screen = Robolectric.buildActivity(Website724459.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * The client is read back from the shadow, so tests call its callbacks directly, as WebView
     * would.
     */
    private static WebViewClient client(Website724459 screen) {
        return shadowOf(screen.webView).getWebViewClient();
    }

    @Test
    public void opensItsPageOrTheNavigationPage() {
        assertEquals(PAGE, shadowOf(open(null).webView).getLastLoadedUrl());

        Intent intent = new Intent().putExtra("net.mivorio.dev546104.app954999.NAVIGATION_PAGE", "/other.html");
        assertEquals("file:///android_asset/Website724459/other.html",
                shadowOf(open(intent).webView).getLastLoadedUrl());
    }

    @Test
    public void refreshShowsTheSpinnerWhileLoadingAndReloadsThePage() {
        Website724459 screen = open(null);
        assertNotNull(screen.refreshItem);
        // The refresh item gets an action view while a page loads, and loses it when the page
        // finishes.
        client(screen).onPageStarted(screen.webView, PAGE, null);
        assertNotNull(screen.refreshItem.getActionView());
        client(screen).onPageFinished(screen.webView, PAGE);
        assertNull(screen.refreshItem.getActionView());

        // Loading a different URL first means that PAGE appearing afterwards proves the refresh
        // item loads PAGE again.
        screen.webView.loadUrl("about:blank");
        assertTrue(screen.onOptionsItemSelected(screen.refreshItem));
        assertEquals(PAGE, shadowOf(screen.webView).getLastLoadedUrl());
    }

    @Test
    public void backWalksTheHistoryThenLeaves() {
        Website724459 screen = open(null);
        ShadowWebView web = shadowOf(screen.webView);
        // With history available, back is consumed and goBack is called once.
        web.setCanGoBack(true);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());

        // Without history, a full down-and-up back press leaves the goBack count at 1 and finishes
        // the screen.
        web.setCanGoBack(false);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void appLinksAndDownloadsAreHandedToOtherAppsByIntent() {
        Website724459 screen = open(null);
        // Each pair is a URL and the intent action it must produce, with the URL passed unchanged
        // as data. tel: gives DIAL, smsto: gives SENDTO, and the rest give VIEW.
        String[][] links = {
                {"tel:+123", Intent.ACTION_DIAL},
                {"mailto:a@example.com", Intent.ACTION_VIEW},
                {"sms:+123", Intent.ACTION_VIEW},
                {"smsto:+123", Intent.ACTION_SENDTO},
                {"geo:1,2", Intent.ACTION_VIEW},
                {"market://details?id=x", Intent.ACTION_VIEW},
                {"vnd.youtube:abc", Intent.ACTION_VIEW},
                {"mivorio://screen", Intent.ACTION_VIEW},
        };
        for (String[] link : links) {
            assertTrue(link[0], client(screen).shouldOverrideUrlLoading(screen.webView, link[0]));
            // Each call takes the next recorded start, so every iteration checks its own intent.
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(link[0], link[1], intent.getAction());
            assertEquals(link[0], intent.getDataString());
        }
        // An ordinary link stays in the view.
        assertFalse(client(screen).shouldOverrideUrlLoading(screen.webView, "https://example.com/"));

        // The arguments are URL, user agent, an empty content disposition, MIME type and length.
        // The MIME type is carried into the VIEW intent's type.
        shadowOf(screen.webView).getDownloadListener()
                .onDownloadStart("https://example.com/a.mp3", "ua", "", "audio/mpeg", 10);
        Intent download = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("audio/mpeg", download.getType());
    }

    @Test
    public void aFailedPageShowsTheNoConnectionDialogWhoseRetryReloads() {
        Website724459 screen = open(null);
        WebView web = screen.webView;
        client(screen).onPageStarted(web, PAGE, null);
        // After the error, the view is switched to about:blank and a dialog is shown. Its positive
        // button reloads, and the looper is idled afterwards so any posted load has run.
        client(screen).onReceivedError(web, -2, "offline", PAGE);

        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aGoneRendererDropsTheWebViewAndBackStillLeaves() {
        Website724459 screen = open(null);
        WebView web = screen.webView;
        // Returning true marks the crash as handled. The screen drops its webView field and
        // destroys the view, so the local reference is kept for inspection.
        assertTrue(client(screen).onRenderProcessGone(web, null));
        assertNull(screen.webView);
        assertTrue(shadowOf(web).wasDestroyCalled());

        // With no WebView to ask about history, a full back press still finishes the screen.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }
}
