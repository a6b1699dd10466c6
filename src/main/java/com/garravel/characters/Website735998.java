/*
 * Hosts a WebView screen whose first page is chosen in order: a bundled asset page named by an
 * intent extra, then state saved by the WebView, then a default URL from resources. ChromeClient
 * answers database quota and geolocation prompts. For location it may ask for runtime permissions,
 * keeping the WebView callback and origin in geoCallback and geoOrigin until
 * onRequestPermissionsResult or a dialog answers. PageClient keeps currentUrl and loading up to
 * date on the activity, sends special schemes to other apps through intents, and swaps failed
 * main-page loads for about:blank plus a retry dialog.
 */
package com.garravel.characters;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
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
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website735998 extends AndromoActivity {
    /**
     * Passed to requestPermissions with request code 1, the only code onRequestPermissionsResult
     * handles itself.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentNavigation = new AndromoActivity.ParentChecker();
    WebView webView;
    MenuItem refreshItem;
    /**
     * Set in onPageStarted for every page except about:blank, so refresh and the error dialog's
     * Retry reload the last real page rather than the blank page shown after a failure.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; handleError shows its dialog only while this holds.
     */
    private boolean resumed;
    /**
     * -1 means no theme resolved yet; onCreate fills it once and keeps any value already set.
     */
    int themeId = -1;
    private int savedId = -1;
    /**
     * While false, sms and smsto links go to launchIntent and unmatched URLs stay in the WebView.
     * While true, sms links fall through to the generic branch, which keeps local URIs in the
     * WebView and opens the rest in a browser.
     */
    private boolean intentHandlingEnabled = false;
    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it in case
     * the menu is built while a page is still loading.
     */
    private boolean loading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and ChromeClient refuses every location
     * prompt without asking the user.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives five zoom and viewport settings in onCreate, so they are always on or off
     * together.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending location prompt, set together with geoOrigin in ChromeClient and cleared together in
     * onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Tells whether the path of a file URL has no ".." segment that could leave its base folder.
    private static boolean hasNoParentSegments(String url) {
        // Uri returns percent-decoded segments, so an encoded ".." is caught as well. Example:
        // page "/a/../b.html" gives a ".." segment and the result is false.
        for (String segment : Uri.parse(url).getPathSegments()) {
            // Each segment is split again on slash or backslash, so a part such as "a\..\b" still
            // exposes its ".." part.
            for (String part : segment.split("[\\\\/]")) {
                // trim catches padded parts such as " .. ".
                if (part.trim().equals("..")) {
                    return false;
                }
            }
        }
        // A URL with no path segments passes.
        return true;
    }

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String methodName) {
        // Before onCreate assigns webView, nothing is invoked.
        if (webView != null) {
            try {
                // Looks up a public no-argument method on WebView by reflection; if this platform
                // lacks it, the exception is swallowed and the lifecycle call goes on.
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {}
        }
    }

    /**
     * Called from onPageStarted and from onCreateOptionsMenu while loading; does nothing until the
     * options menu has been built and refreshItem is set.
     */
    protected final void invalidateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.b(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website735998_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // The back key with WebView history is already consumed in onKeyDown, so this runs only
        // when there is no page to go back to.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps a theme id that was already set before onCreate.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }
        setToolbarTitle(R.string.Website735998_activity_title);
        // CookieSyncManager must exist before onPause and onResume call getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // Geolocation is switched on in settings only when the flag allows it; ChromeClient checks
        // the same flag again at prompt time.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, e.g. "com.garravel.characters" gives
        // "/data/data/com.garravel.characters/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // setMixedContentMode and setAcceptThirdPartyCookies exist only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Built-in zoom is on while its on-screen buttons are hidden, so zoom works by pinch only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to any app that can view the URL with its MIME type; if none
        // exists, the URL is opened in a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Website735998.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(Website735998.this.webView.getContext(), url);
                }
            }
        });
        // Which source wins: a valid page extra, then a saved state bundle, then the default URL
        // from resources.
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            // The extra may be absent, which makes page null; the next check covers that.
            page = intent.getStringExtra("com.garravel.characters.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")
                && hasNoParentSegments("file:///android_asset/Website735998" + page)) {
            String pageUrl = "file:///android_asset/Website735998" + page;
            webView.loadUrl(pageUrl);
        } else if (bundle != null) {
            // Reached on recreation when no usable page extra was given; it replays the history
            // that onSaveInstanceState stored.
            webView.restoreState(bundle);
        } else {
            webView.loadUrl(getString(R.string.Website735998_webview_content));
        }
        findViewById(R.id.contentAdLayout);
        int adType = AdSettings.Values.adType;
        // onDelayedAdLoad repeats this same content ad request later.
        AdManager.loadContentAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Captured so page callbacks can update the refresh item later.
        refreshItem = menu.findItem(R.id.refresh);
        // Covers a page that began loading before the menu existed, when the earlier
        // invalidateRefreshItem call had no item to act on.
        if (loading) {
            invalidateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        int adType = AdSettings.Values.adType;
        AdManager.loadContentAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key first walks WebView history. Because onPageFinished clears history on
        // about:blank, after a load error the back key leaves the screen.
        if (keyCode == 4 && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than refresh go to the superclass.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (webView != null) {
            // currentUrl never holds about:blank, so refreshing after an error retries the failed
            // page; reload() is used only before any page has started.
            if (currentUrl != null) {
                webView.loadUrl(currentUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView by reflection, then stops cookie syncing and clears resumed so error
        // dialogs are no longer shown.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a prompt still pending is answered here; everything else goes
        // to the superclass.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Location is allowed only if every requested permission was granted.
        boolean granted = grantResults.length > 0;
        // An empty result array, as when the request is interrupted, leaves granted false.
        // Example: [0, -1] means one permission was denied, so granted is false.
        for (int result : grantResults) {
            if (result != 0) {
                granted = false;
                break;
            }
        }
        // The last argument false means the answer is not remembered, so the WebView will ask
        // again on the next request from this origin.
        geoCallback.invoke(geoOrigin, granted, false);
        // Clearing both means a later result with code 1 and no pending prompt is passed to the
        // superclass.
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        // Restarts cookie syncing and sets resumed, which lets handleError show dialogs again.
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves the WebView back/forward history; onCreate restores it only when no valid page
        // extra is present.
        webView.saveState(bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Grows web database quota on request and settles location prompts through the flag, the
     * runtime permission state and, where needed, a rationale dialog.
     */
    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5,000,000 bytes gives a quota
            // of 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, every origin is refused at once and the refusal is not
            // remembered.
            if (!Website735998.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // Both location permissions must already be granted to allow at once.
            if (ContextCompat.checkSelfPermission(Website735998.this,
                      "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
                      ContextCompat.checkSelfPermission(Website735998.this,
                      "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // Stored before any request or dialog, so that onRequestPermissionsResult and the
            // dialog buttons can answer this prompt later.
            Website735998.this.geoCallback = callback;
            Website735998.this.geoOrigin = origin;
            // When no rationale is needed for either permission, which includes the very first
            // request, the system permission request is shown directly.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Website735998.this,
                    "android.permission.ACCESS_FINE_LOCATION") &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Website735998.this,
                    "android.permission.ACCESS_COARSE_LOCATION")) {
                ActivityCompat.requestPermissions(Website735998.this,
                        Website735998.locationPermissions, 1);
                return;
            }
            // Otherwise a rationale dialog comes first: OK goes on to the permission request,
            // while Cancel or dismissing the dialog refuses the location.
            String message = Website735998.this.getString(R.string.location_permission_request);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            ActivityCompat.requestPermissions(Website735998.this, Website735998.locationPermissions, 1);
                            return;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            Website735998.this.geoCallback.invoke(Website735998.this.geoOrigin, false, false);
                            return;
                        }
                        default:
                            return;
                    }
                }
            };
            // Back press or a tap outside the dialog counts as a refusal.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialogInterface) {
                    Website735998.this.geoCallback.invoke(Website735998.this.geoOrigin, false, false);
                }
            };
            new AlertDialog.Builder(Website735998.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                    .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or another app handles it, keeps
     * the activity's loading state and currentUrl in step, and turns main-page failures into a
     * blank page with a retry dialog.
     */
    private final class PageClient extends WebViewClient {
        /**
         * Last URL handed out or allowed through; when the WebView navigates to about:blank,
         * handleUrl replays this URL.
         */
        String lastUrl;

        private PageClient() {
            this.lastUrl = "";
        }

        private void handleError(final WebView webView, final String failingUrl) {
            // Only a failure of the page in currentUrl counts. A failed subresource, such as an
            // image with a different URL, leaves the page as it is.
            if (Website735998.this.currentUrl != null && Website735998.this.currentUrl.equals(failingUrl)) {
                // The blank page is not stored in currentUrl, so Retry and refresh still target
                // the failed URL; onPageFinished clears history once the blank page finishes.
                webView.loadUrl("about:blank");
                // A dialog is shown only while the activity is in the foreground and not
                // finishing, since it needs a live window.
                if (Website735998.this.resumed && !Website735998.this.isFinishing()) {
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Website735998.this);
                    alertDialogBuilder.setTitle("No Internet connection");
                    alertDialogBuilder.setMessage("Please check your connection and try again.");
                    alertDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int which) {
                            if (Website735998.this.currentUrl != null) {
                                webView.loadUrl(Website735998.this.currentUrl);
                            }
                        }
                    });
                    alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    alertDialogBuilder.create().show();
                }
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself and false to let it load. App
         * URIs are checked first, then fixed schemes, then the generic rules.
         */
        private boolean handleUrl(final WebView webView, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            if (!UriUtils.isAppUri(uri)) {
                if ("tel".equals(scheme)) {
                    // tel links become phone URIs and open in the dialer; the toast appears if no
                    // dialer exists.
                    this.startIntent("android.intent.action.DIAL", UriHelper.normalize(UriUtils.toPhoneUri(uri), 5432), R.string.dialer_not_available);
                }
                else if (!Website735998.this.intentHandlingEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    this.launchIntent(UriHelper.normalize(uri, 5432), scheme);
                }
                else if ("mailto".equals(scheme)) {
                    this.startIntent("android.intent.action.VIEW", UriHelper.normalize(uri, 5418), R.string.no_email_clients_configured);
                }
                else if ("geo".equals(scheme)) {
                    this.startIntent("android.intent.action.VIEW", UriHelper.normalize(uri, 5418), R.string.no_app_found_to_open_map_location);
                }
                else if ("market".equals(scheme)) {
                    this.startIntent("android.intent.action.VIEW", UriHelper.normalize(uri, 5432), R.string.no_app_found_to_open_market_link);
                }
                else if ("vnd.youtube".equals(scheme)) {
                    this.startIntent("android.intent.action.VIEW", UriHelper.normalize(uri, 5383), R.string.no_app_found_to_open_url);
                }
                else {
                    // Local URIs stay in the WebView and are recorded; any other URI is converted
                    // for a browser and opened outside.
                    if (Website735998.this.intentHandlingEnabled) {
                        String externalUrl = null;
                        Uri externalUri = null;
                        try {
                            if (UriUtils.isLocalUri(uri)) {
                                this.lastUrl = url;
                                return false;
                            }
                            else {
                                externalUri = UriHelper.toBrowserUri(uri);
                                externalUrl = externalUri.toString();
                                try {
                                    IntentUtils.openInBrowser(webView.getContext(), externalUrl);
                                }
                                catch (ActivityNotFoundException ex) {
                                    Toast.makeText(Website735998.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                                }
                                this.lastUrl = externalUrl;
                                return true;
                            }
                        }
                        catch (Exception ex2) {
                            if (UriUtils.isLocalUri(uri)) {
                                Toast.makeText(Website735998.this.getApplicationContext(), Website735998.this.getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                            }
                            else if (externalUri != null) {
                                Toast.makeText(Website735998.this.getApplicationContext(), Website735998.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                                this.lastUrl = externalUrl;
                                return true;
                            }
                            else {
                                Toast.makeText(Website735998.this.getApplicationContext(), Website735998.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                            }
                            this.lastUrl = url;
                            return true;
                        }
                    }
                    // This asset URL loads in the WebView without changing lastUrl.
                    if ("file:///android_asset/webkit/".equals(url)) {
                        return false;
                    }
                    // Any other non-blank URL is recorded and loaded normally.
                    if (!"about:blank".equalsIgnoreCase(url)) {
                        this.lastUrl = url;
                        return false;
                    }
                    // A navigation to about:blank replays lastUrl. If it used one of the listed
                    // schemes it is dispatched again, e.g. lastUrl "tel:123" opens the dialer once
                    // more; otherwise it is loaded in the WebView.
                    final Uri lastUri = Uri.parse(this.lastUrl);
                    if (lastUri != null) {
                        final String lastScheme = lastUri.getScheme();
                        if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            this.handleUrl(webView, lastUri);
                            return true;
                        }
                    }
                    webView.loadUrl(this.lastUrl);
                }
                return true;
            }
            // App URIs go to IntentUtils; a toast appears only when it reports failure, and the
            // navigation is consumed either way.
            if (!IntentUtils.handleAppUri(Website735998.this, uri)) {
                Toast.makeText(Website735998.this.getApplicationContext(), Website735998.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
            }
            this.lastUrl = uri.toString();
            return true;
        }

        private boolean launchIntent(final Uri uri, final String scheme) {
            // Recorded before the attempt, so an about:blank replay can retry the SMS link even
            // after a failure.
            this.lastUrl = uri.toString();
            try {
                Website735998.this.startActivity(IntentUtils.createSmsIntent(uri, scheme));
                return true;
            }
            catch (Exception ex) {
                Toast.makeText(Website735998.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private boolean startIntent(final String action, final Uri uri, final int errorMessageId) {
            // Recorded before the attempt for the same about:blank replay; an errorMessageId of 0
            // suppresses the toast on failure.
            this.lastUrl = uri.toString();
            try {
                Website735998.this.startActivity(new Intent(action, uri));
                return true;
            }
            catch (Exception ex) {
                if (errorMessageId != 0) {
                    Toast.makeText(Website735998.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(final WebView webView, final String url) {
        }

        @Override
        public final void onPageFinished(final WebView webView, final String url) {
            // Ends the loading state begun in onPageStarted.
            Website735998.this.loading = false;
            Website735998 website = Website735998.this;
            if (website.refreshItem != null) {
                MenuItemCompat.a(website.refreshItem);
            }
            // Writes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clears history on the blank page shown after an error, so going back cannot
                // return to the failed page.
                webView.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(final WebView webView, final String currentUrl, final Bitmap bitmap) {
            // The parameter shadows the field. The blank page is skipped so the field keeps the
            // real page for refresh and Retry.
            if (!currentUrl.equals("about:blank")) {
                Website735998.this.currentUrl = currentUrl;
            }
            Website735998.this.loading = true;
            Website735998.this.invalidateRefreshItem();
        }

        @Override
        public final void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
            // Older callback; both error callbacks end in handleError.
            this.handleError(webView, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(final WebView webView, final WebResourceRequest webResourceRequest, final WebResourceError webResourceError) {
            webResourceError.getErrorCode();
            // For a failed subresource the request URL differs from currentUrl, so handleError
            // ignores it.
            this.handleError(webView, webResourceRequest.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView webView, final String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
            // Newer entry point; it shares handleUrl with the string overload below.
            return this.handleUrl(webView, webResourceRequest.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            // A null or empty URL is consumed without loading, and it is still recorded as
            // lastUrl.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return this.handleUrl(webView, Uri.parse(url));
        }
    }
}
