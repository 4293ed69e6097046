/*
 * Hosts one WebView screen that loads a bundled asset page named by an intent extra, else restores
 * saved state, else loads a default URL from resources, with a toolbar refresh item and a content
 * ad slot. Navigations reported to PageClient's shouldOverrideUrlLoading go through handleUrl. It
 * sends tel, sms, mailto, geo, market, video and externally handled links to other apps and lets
 * ordinary pages load in place. ChromeClient answers geolocation prompts and keeps the WebView
 * callback in geoCallback and geoOrigin until a dialog button or onRequestPermissionsResult
 * resolves it. The shared fields loading, resumed and pageUrl tie page callbacks to the menu
 * spinner, the refresh action and the connection-error dialog.
 */
package net.mivorio.dev546104.app954999;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.mivorio.dev546104.app954999.AdOptions.AdPosition;

public class Website724459 extends MivorioActivity
{
    /**
     * -1 means unset; onCreate fills it once from AppColors.getColor, so a value already present
     * is kept.
     */
    int adSlot = -1;
    WebView webView;
    MenuItem refreshItem;

    /**
     * Last URL other than about:blank seen by onPageStarted; refresh and Retry reload it, and
     * showLoadError compares failing URLs against it.
     */
    private String pageUrl;
    private int navigationIndex = -1;
    /**
     * When true, sms links lose their own branch in handleUrl, and any URL no earlier branch took
     * is handed to another app instead of loading here.
     */
    private boolean intentHandling = false;
    /**
     * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a menu built
     * mid-load still shows the spinner.
     */
    private boolean loading = false;
    /**
     * Set by onResume and cleared by onPause; showLoadError raises its dialog only while this is
     * true.
     */
    private boolean resumed;
    /**
     * Read in onCreate to turn on WebView geolocation and again on each prompt; when false every
     * prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation prompt kept while runtime permission is asked for;
     * onRequestPermissionsResult invokes it and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static ParentChecker activityHelper = new ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website724459_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is delegated to the shared checker with the fixed key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void setContentView()
    {
        // onCreate looks up webView1 and contentAdLayout inside this layout.
        setContentView(R.layout.webview_main);
    }

    /**
     * Called from onPause and onResume; the null check skips the call once onRenderProcessGone has
     * destroyed and cleared webView.
     */
    private void callWebViewMethod(String n)
    {
        // Invoke a no-argument WebView method by name, ignoring failures
        if (webView != null)
        {
            try
            {
                // getMethod finds only public methods, inherited ones included; callers pass
                // "onPause" or "onResume" so the WebView pauses and resumes with the activity.
                Method method = WebView.class.getMethod(n);
                method.invoke(webView);
            }
            catch (NoSuchMethodException ignored)
            {
            }
            catch (IllegalAccessException ignored)
            {
            }
            catch (InvocationTargetException ignored)
            {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only filled when still unset, so an earlier value survives.
        if (adSlot == -1)
        {
            adSlot = AppColors.getColor(this);
        }

        setToolbarTitle(R.string.Website724459_activity_title);

        // Creates the sync manager that onResume, onPause and onPageFinished later fetch with
        // getInstance, so this must run before those callbacks.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        // Checked only here, so changing geolocationEnabled later affects prompts but not this
        // setting.
        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own databases directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are set only on API 21 and above.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is set only above API level 7.
        if (Build.VERSION.SDK_INT > 7)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Link in additional settings for zoom
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Hand the download to an app that can view it
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // The MIME type is paired with the URL so the receiving app can match on type.
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // When no app takes the URL and type pair, the bare URL goes to
                    // LinkOpener.openUrl; an exception from that call is not caught here.
                    LinkOpener.openUrl(webView.getContext(), url);
                }
            }
        });

        String navPage = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            // A missing extra gives null, which the check below treats like an empty string.
            navPage = intent.getStringExtra("net.mivorio.dev546104.app954999.NAVIGATION_PAGE");
        }

        if (navPage != null && !navPage.equals(""))
        {
            String fullUrl = "file:///android_asset/Website724459" + navPage;
            webView.loadUrl(fullUrl);
        }
        else if (savedInstanceState != null)
        {
            // Because the extra is checked first, a recreated activity whose intent still carries
            // it reloads the asset page instead of restoring history.
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(getString(R.string.Website724459_webview_content));
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        AdManager.loadAdInto(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Cached so the page callbacks can swap its action view for a progress layout.
        refreshItem = menu.findItem(R.id.refresh);
        // A load that began before the menu existed gets its spinner now.
        if (loading)
        {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAdInto(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPosition.CONTENT);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back walks WebView history first and falls through to the default handling only when
            // there is nothing to go back to.
            if (webView != null && webView.canGoBack())
            {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null)
                {
                    // pageUrl skips about:blank, so after showLoadError blanks the page this
                    // returns to the failed page instead of reloading the blank one.
                    if(pageUrl != null)
                    {
                        webView.loadUrl(pageUrl);
                    }
                    else
                    {
                        webView.reload();
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pauses the WebView, stops cookie syncing and clears resumed, which suppresses the error
        // dialog while the activity is in the background.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Handles only request code 1 with a prompt pending; any other result goes to the
        // superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            // Starts false for an empty result array, and any entry that is not granted also makes
            // it false; for example, [GRANTED, DENIED] gives false.
            boolean granted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            // The last argument false means the WebView does not remember this decision; clearing
            // the fields afterwards stops a later result from reusing this callback.
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and marks the activity
        // resumed.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (webView != null)
        {
            // Writes WebView history into the same bundle that onCreate passes to restoreState.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Does nothing before the menu exists; onCreateOptionsMenu catches up using loading.
     */
    protected final void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * Grows database quota on demand and resolves geolocation prompts against the app's runtime
     * location permissions.
     */
    final class ChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota (String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Each quota request is granted at twice the estimate, so a 5 MB estimate yields a 10
            // MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if(geolocationEnabled) {
                // The prompt is answered at once only when both fine and coarse location are
                // already granted.
                if (ContextCompat.checkSelfPermission(Website724459.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website724459.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    callback.invoke(origin, true, false);

                } else {
                    // Kept so that a dialog button or onRequestPermissionsResult can answer this
                    // prompt later.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // A rationale dialog is shown first when the system advises explaining either
                    // permission; otherwise the request goes straight out.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website724459.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website724459.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the prompt without asking the system.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK starts the system request, whose answer arrives in
                                        // onRequestPermissionsResult with code 1.
                                        ActivityCompat.requestPermissions(Website724459.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };
                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with Back or an outside tap also denies.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder locationDialogBuilder = new AlertDialog.Builder(Website724459.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, buttonListener)
                                .setNegativeButton(android.R.string.cancel, buttonListener)
                                .setOnCancelListener(cancelListener);

                        locationDialogBuilder.create().show();

                    } else {
                        ActivityCompat.requestPermissions(Website724459.this, locationPermissions, 1);
                    }
                }
            }
            else {
                // With geolocation disabled, every origin is denied without asking.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides which navigations leave the WebView and tracks lastUrl, the last URL it handled or
     * let through, which is replayed when about:blank is requested.
     */
    final class PageClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Returns true when it consumed the navigation, so the WebView must not load it, and false
         * to let the WebView load it. The checks run in order: external handler, fixed schemes,
         * intentHandling, then the default.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            boolean enabled = false;
            Uri badUri = null;

            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // Checked before any scheme branch, so it wins over tel and the others; a failed open
            // shows a toast, and the link counts as handled either way.
            if (UriInspector.needsExternalHandler(uri))
            {
                if (!LinkOpener.openUri(Website724459.this, uri))
                {
                    Context ctx = getApplicationContext();
                    CharSequence text = getString(R.string.failed_to_open_url, UriInspector.getDisplayText(uri));
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(ctx, text, duration);
                    toast.show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme))
            {
                // tel links use the extracted payload with flag value 5432 and ACTION_DIAL, which
                // opens the dialer rather than placing the call.
                Uri data = UriBuilder.withFlags(UriInspector.getPayload(uri), 5432);
                launchAction(Intent.ACTION_DIAL, data, R.string.dialer_not_available);
                return true;
            }
            else if (!intentHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                // sms and smsto keep their scheme so LinkOpener.createIntent can build the
                // matching intent.
                Uri data = UriBuilder.withFlags(uri, 5432);
                launchAction(data, scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                // mailto and geo use flag value 5418, market uses 5432, and the video scheme uses
                // 5383; each has its own not-found message.
                Uri data = UriBuilder.withFlags(uri, 5418);
                launchAction(Intent.ACTION_VIEW, data, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                Uri data = UriBuilder.withFlags(uri, 5418);
                launchAction(Intent.ACTION_VIEW, data, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                Uri data = UriBuilder.withFlags(uri, 5432);
                launchAction(Intent.ACTION_VIEW, data, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                Uri data = UriBuilder.withFlags(uri, 5383);
                launchAction(Intent.ACTION_VIEW, data, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (intentHandling)
            {
                try
                {
                    // A blocked scheme is recorded and handed back to the WebView to load itself.
                    if (UriInspector.isSchemeBlocked(uri))
                    {
                        lastUrl = url;
                        return false;
                    }
                    // Assigned before opening so that, if opening fails, the catch below can
                    // report the normalized form.
                    badUri = UriBuilder.normalize(uri);
                    String normUrl = badUri.toString();
                    try
                    {
                        // Only ActivityNotFoundException is caught here; any other exception falls
                        // to the outer catch.
                        LinkOpener.openUrl(view.getContext(), normUrl);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = normUrl;
                    return true;
                }
                catch (Exception e)
                {
                    // All three failure paths show a toast and consume the navigation; only the
                    // normalized form is stored as lastUrl when one exists.
                    if (UriInspector.isSchemeBlocked(uri))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriInspector.formatForDisplay(UriInspector.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if (badUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriInspector.getDisplayText(badUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = badUri.toString();
                        return true;
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            }
            else
            {
                // The asset webkit URL passes straight to the WebView and is not recorded in
                // lastUrl.
                if (!"file:///android_asset/webkit/".equals(url))
                {
                    if ("about:blank".equalsIgnoreCase(url))
                    {
                        Uri lastUri = Uri.parse(lastUrl);
                        if (lastUri != null)
                        {
                            final String lastUriScheme = lastUri.getScheme();
                            if ("mivorio".equals(lastUriScheme) || "tel".equals(lastUriScheme) ||
                                    "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme) ||
                                    "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) ||
                                    "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme))
                            {
                                enabled = true;
                            }
                        }
                        if (enabled)
                        {
                            handleUrl(view, lastUri);
                        }
                        else
                        {
                            view.loadUrl(lastUrl);
                        }
                        return true;
                    }
                    // Ordinary URLs are recorded and left for the WebView to load.
                    lastUrl = url;
                    return false;
                }
                else
                {
                    return false;
                }
            }
        }

        /**
         * Records the URI before launching so a later about:blank can replay it. Any exception
         * shows the message when the id is nonzero; handleUrl ignores the boolean result.
         */
        private boolean launchAction(String action, Uri uri, int errorMsgId)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (errorMsgId != 0)
                {
                    Toast.makeText(getApplicationContext(),
                            errorMsgId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
        /**
         * Like the overload above, but LinkOpener builds the intent from the URI and scheme, and
         * failure always shows the generic message.
         */
        private boolean launchAction(Uri uri, String scheme)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = LinkOpener.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Clears loading and removes the spinner by setting a null action view on the refresh
            // item.
            loading = false;
            if (refreshItem != null)
            {
                MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            // Flushes cookies after every finished page.
            CookieSyncManager.getInstance().sync();
            // Drop history once about:blank has loaded
            if (url.equals("about:blank"))
            {
                // Afterwards canGoBack is false, so Back in onKeyDown leaves the activity instead
                // of returning to the failed page.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is skipped so refresh and Retry still target the last real page.
            if (!url.equals("about:blank"))
            {
                pageUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Callback used on older platform versions; both variants funnel into showLoadError.
            showLoadError(view, failingUrl);
        }

        @TargetApi(24)
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest req, WebResourceError rerr) {
            // Same handling as the legacy callback
            rerr.getErrorCode();
            // The request URL is compared with pageUrl, so failed subresources do not raise the
            // dialog.
            showLoadError(webView, req.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
            // Clean up the WebView instance
            if (Website724459.this.webView != null)
            {
                // Destroys and drops the WebView; callWebViewMethod, onKeyDown, refresh and
                // onSaveInstanceState check for null afterwards.
                Website724459.this.webView.destroy();
                Website724459.this.webView = null;
            }
            // Returning true tells the system the app handled the crash, so the app process is not
            // killed.
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest wrr) {
            Uri uri = wrr.getUrl();
            // The newer callback, used from API 24, routes the request URL through the same
            // handleUrl as the string variant.
            return handleUrl(wv, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is consumed without loading and stored as lastUrl.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }
            else
            {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            }
        }

        /**
         * Reacts only when the main page itself failed. It loads about:blank first, which
         * onPageStarted does not store, and then offers Retry.
         */
        private void showLoadError(WebView webView, String failingUrl)
        {
            // If can't connect to the main page, show an alert dialog
            if (pageUrl != null && pageUrl.equals(failingUrl))
            {
                // Empty the page
                webView.loadUrl("about:blank");

                // Only while still resumed
                if (resumed && !isFinishing())
                {
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(Website724459.this);
                    dlgAlert.setTitle("No Internet connection");
                    dlgAlert.setMessage("Please check your connection and try again.");
                    dlgAlert.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            if (pageUrl != null)
                            {
                                // Retry reloads pageUrl on the WebView passed to this method, read
                                // when the button is pressed.
                                webView.loadUrl(pageUrl);
                            }
                        }
                    });
                    dlgAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                        }
                    });
                    dlgAlert.create().show();
                }
            }
        }
    }
}
