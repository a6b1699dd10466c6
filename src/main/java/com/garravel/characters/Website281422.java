/*
 * Shows a web page in an embedded WebView, loading either a bundled asset page named by an intent
 * extra or a default URL from resources. PageClient sees each navigation and sends app, tel,
 * mailto, geo, market, YouTube and SMS links to other apps through intents. It lets other links
 * load in place, or opens them in a browser when openExternally is set. It also keeps currentUrl,
 * the loading flag and the error retry dialog up to date. ChromeClient answers page geolocation
 * requests, parking the callback and origin in fields until onRequestPermissionsResult replies.
 * The lifecycle methods pause and resume the WebView and cookie syncing.
 */
package com.garravel.characters;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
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

public class Website281422 extends AndromoActivity {
    /**
     * Shared by all instances; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    WebView webView;
    /**
     * Fine and coarse location are always requested together with request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * -1 means the color is not yet known; onCreate fills it from ThemeUtils only in that case.
     */
    int windowColor = -1;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks it first.
     */
    MenuItem refreshMenuItem;
    /**
     * True between onResume and onPause, so the error dialog is only built while the activity is
     * in front.
     */
    private boolean resumed;
    /**
     * The last page URL that started loading other than about:blank. The retry dialog and the
     * refresh item reload it, and handleLoadError only reacts to errors for this URL.
     */
    private String currentUrl;
    private int pendingCode = -1;
    /**
     * When true, links without an app or asset route leave for a browser, and sms links no longer
     * take the SMS intent path.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can restore
     * the refresh item state.
     */
    private boolean pageLoading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and whether ChromeClient grants
     * any prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives the five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds a geolocation request while a permission dialog is open; onRequestPermissionsResult
     * answers it and resets both fields to null.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    private final class PageClient extends WebViewClient {
        /**
         * Set by each routing branch, so an about:blank navigation can replay the link that came
         * before it.
         */
        String lastUrl = "";

        // Replaces a failed page with a blank one and offers to retry it.
        private void handleLoadError(final WebView webView, String failingUrl) {
            // Subresource failures carry other URLs and are ignored here. Loading about:blank
            // hides the WebView error page, and because onPageStarted skips about:blank,
            // currentUrl still holds the failed URL for Retry.
            if (Website281422.this.currentUrl != null && Website281422.this.currentUrl.equals(failingUrl)) {
                webView.loadUrl("about:blank");
                // Skips the dialog when the activity is paused or finishing, so no dialog opens
                // over a window that is not in front.
                if (Website281422.this.resumed && !Website281422.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website281422.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // currentUrl is read at click time, so the URL retried is the latest
                            // one started.
                            if (Website281422.this.currentUrl != null) {
                                webView.loadUrl(Website281422.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Returns true when the WebView must not load the URL, because it was sent elsewhere or
         * cancelled, and false to let the WebView load it. Checks run in a fixed order: app URIs,
         * tel, sms/smsto, mailto, geo, market, vnd.youtube, then browser or in place. For example,
         * an https link with openExternally false passes every test, is stored in lastUrl and
         * returns false, so it loads in place.
         */
        private boolean handleUrlScheme(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                // App URIs are always consumed, even when IntentUtils reports failure and only a
                // toast appears.
                if (!IntentUtils.handleAppUri(Website281422.this, uri)) {
                    Toast.makeText(Website281422.this.getApplicationContext(), Website281422.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The DIAL action opens the dialer with the number filled in; it does not place
                // the call.
                startIntentWithUri("android.intent.action.DIAL", UriHelper.normalize(UriUtils.toPhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (Website281422.this.openExternally || (!"sms".equals(scheme) && !"smsto".equals(scheme))) {
                if ("mailto".equals(scheme)) {
                    startIntentWithUri("android.intent.action.VIEW", UriHelper.normalize(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                } else if ("geo".equals(scheme)) {
                    startIntentWithUri("android.intent.action.VIEW", UriHelper.normalize(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                } else if ("market".equals(scheme)) {
                    startIntentWithUri("android.intent.action.VIEW", UriHelper.normalize(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                } else if ("vnd.youtube".equals(scheme)) {
                    startIntentWithUri("android.intent.action.VIEW", UriHelper.normalize(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                } else if (Website281422.this.openExternally) {
                    String externalUrl = null;
                    Uri externalUri = null;
                    try {
                        if (UriUtils.isLocalUri(uri)) {
                            this.lastUrl = url;
                            return false;
                        }
                        externalUri = UriHelper.toBrowserUri(uri);
                        externalUrl = externalUri.toString();
                        try {
                            IntentUtils.openInBrowser(webView.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Website281422.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = externalUrl;
                        return true;
                    } catch (Exception e) {
                        // Falls through to the error message below.
                    }
                    // Each path after the catch returns true, so a failed external open never
                    // loads the link in the WebView.
                    if (UriUtils.isLocalUri(uri)) {
                        Toast.makeText(Website281422.this.getApplicationContext(), Website281422.this.getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(Website281422.this.getApplicationContext(), Website281422.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(Website281422.this.getApplicationContext(), Website281422.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = url;
                    return true;
                } else if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else {
                    // A navigation to about:blank (checked case-insensitively) is always
                    // cancelled. Instead lastUrl is replayed: back through the scheme routing if
                    // its scheme is one of the app-link schemes, or loaded into the WebView
                    // otherwise.
                    if ("about:blank".equalsIgnoreCase(url)) {
                        // A blank page after an app link: retry the last link instead of showing it.
                        Uri lastUri = Uri.parse(this.lastUrl);
                        boolean isAppScheme = false;
                        if (lastUri != null) {
                            String lastScheme = lastUri.getScheme();
                            // Lists the schemes routed above, plus andromo.
                            if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                                isAppScheme = true;
                            }
                        }
                        if (isAppScheme) {
                            handleUrlScheme(webView, lastUri);
                            return true;
                        }
                        webView.loadUrl(this.lastUrl);
                        return true;
                    }
                    // Ordinary in-place links are stored so a later about:blank can replay them.
                    this.lastUrl = url;
                    return false;
                }
            } else {
                // Reached only for sms or smsto links when openExternally is false.
                launchIntentForUri(UriHelper.normalize(uri, 5432), scheme);
                return true;
            }
        }

        /**
         * Stores lastUrl before trying, so a replay finds it even when no app accepts the intent.
         * Any exception from building or starting the intent becomes a toast and a false result,
         * which callers do not use.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createSmsIntent(uri, scheme);
                Website281422.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Website281422.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same pattern for a plain action plus URI; an errorMessageId of 0 suppresses the toast on
         * failure.
         */
        private boolean startIntentWithUri(String action, Uri uri, int errorMessageId) {
            this.lastUrl = uri.toString();
            try {
                Website281422.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(Website281422.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        private PageClient() {
        }

        /**
         * The request-based overload used from API 24 sends the request URL through the same
         * routing as the string overload.
         */
        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            return handleUrlScheme(webView, webResourceRequest.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is cancelled and stored without being parsed.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrlScheme(webView, Uri.parse(url));
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        /**
         * Both onReceivedError overloads pass the failing URL to handleLoadError; its currentUrl
         * check filters out failures that are not the main page.
         */
        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            webResourceError.getErrorCode();
            handleLoadError(webView, webResourceRequest.getUrl().toString());
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            handleLoadError(webView, failingUrl);
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // about:blank is not stored, so the blank page that replaces a failed load keeps
            // currentUrl pointing at the failed URL.
            if (!url.equals("about:blank")) {
                Website281422.this.currentUrl = url;
            }
            Website281422.this.pageLoading = true;
            Website281422.this.showRefreshProgress();
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            Website281422.this.pageLoading = false;
            if (Website281422.this.refreshMenuItem != null) {
                MenuItemCompat.a(Website281422.this.refreshMenuItem);
            }
            // Writes cookies out after each finished page; this relies on the CookieSyncManager
            // instance created in onCreate.
            CookieSyncManager.getInstance().sync();
            // Once the blank page finishes, history is cleared, so the back key in onKeyDown
            // leaves the activity instead of stepping to earlier pages.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }
    }

    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size; for an estimate of 5 MB the new quota is 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When geolocation is off, the request is denied at once (the last line). If both
            // permissions are already granted, it is allowed without being remembered. Otherwise
            // the callback is parked, and either a rationale dialog is shown or the permissions
            // are requested directly.
            if (Website281422.this.geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website281422.this, "android.permission.ACCESS_FINE_LOCATION") == 0 && ContextCompat.checkSelfPermission(Website281422.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    callback.invoke(origin, true, false);
                    return;
                }
                Website281422.this.geoCallback = callback;
                Website281422.this.geoOrigin = origin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website281422.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Website281422.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String string = Website281422.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // Cancel denies the page's request. OK requests the permissions, and
                            // the answer then arrives in onRequestPermissionsResult.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Website281422.this.geoCallback.invoke(Website281422.this.geoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website281422.this, Website281422.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Dismissing the dialog by back or touching outside also denies, so the page
                    // never waits without an answer.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website281422.this).setMessage(string).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            Website281422.this.geoCallback.invoke(Website281422.this.geoOrigin, false, false);
                        }
                    });
                    builder.create().show();
                    return;
                }
                ActivityCompat.requestPermissions(Website281422.this, Website281422.locationPermissions, 1);
                return;
            }
            callback.invoke(origin, false, false);
        }
    }

    // Returns true if the path of the given URL has no parent-directory segments.
    private static boolean hasNoParentSegments(String url) {
        // Besides "..", any segment holding a backslash also fails. For example, a path of
        // /help/a.html passes, while /../a.html returns false.
        for (String segment : Uri.parse(url).getPathSegments()) {
            if ("..".equals(segment) || segment.contains("\\")) {
                return false;
            }
        }
        return true;
    }

    // Calls a no-argument WebView method by reflection, ignoring it if unavailable.
    private void invokeWebViewMethod(String methodName) {
        // Does nothing when the WebView is absent or the method cannot be found or called.
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (this.windowColor == -1) {
            this.windowColor = ThemeUtils.getWindowColor(this);
        }
        setToolbarTitle(R.string.Website281422_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Puts the web database under the app's own databases directory, built from the package
        // name.
        this.webView.getSettings().setDatabasePath(new StringBuilder("/data/data/").append(getPackageName()).append("/databases/").toString());
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // On-screen zoom buttons stay hidden while built-in pinch zoom follows zoomEnabled.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Asks another app to view the download with its MIME type; if none can, the URL
                // is opened in a browser instead.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Website281422.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(Website281422.this.webView.getContext(), url);
                }
            }
        });
        boolean loadDefault = false;
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.garravel.characters.NAVIGATION_PAGE");
        }
        if (navigationPage == null || navigationPage.equals("")) {
            loadDefault = true;
        } else if (!hasNoParentSegments(new StringBuilder("file:///android_asset/Website281422").append(navigationPage).toString())) {
            loadDefault = true;
        }
        if (loadDefault) {
            if (bundle != null) {
                this.webView.restoreState(bundle);
            } else {
                this.webView.loadUrl(getString(R.string.Website281422_webview_content));
            }
        } else {
            this.webView.loadUrl(new StringBuilder("file:///android_asset/Website281422").append(navigationPage).toString());
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website281422_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called from onPageStarted and onCreateOptionsMenu; does nothing until the menu exists.
     */
    protected final void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.b(this.refreshMenuItem);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // If a page started loading before the menu was built, the loading state is applied to the
        // new item now.
        if (this.pageLoading) {
            showRefreshProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        // Loading currentUrl rather than calling reload() requests the failed page again after an
        // error left about:blank on screen; reload() is used only before any page has started.
        if (this.webView != null) {
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Key code 4 is the back key: WebView history comes first, and the default handling runs
        // only when there is no page to go back to.
        if (keyCode != 4 || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        // Only code 1 with a parked geolocation request is handled here; anything else goes to the
        // superclass.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Every entry must equal 0 (granted); the first denial answers false at once. An empty
        // result array, as with an interrupted request, also answers false.
        if (grantResults.length > 0) {
            int length = grantResults.length;
            int index = 0;
            while (index < length) {
                if (grantResults[index] == 0) {
                    index++;
                } else {
                    granted = false;
                    this.geoCallback.invoke(this.geoOrigin, granted, false);
                    this.geoCallback = null;
                    this.geoOrigin = null;
                    return;
                }
            }
            granted = true;
        }
        this.geoCallback.invoke(this.geoOrigin, granted, false);
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The WebView, cookie syncing and the resumed flag are all switched together in onResume
        // and onPause.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves WebView history; onCreate restores it only on the default-page path.
        this.webView.saveState(bundle);
    }
}
