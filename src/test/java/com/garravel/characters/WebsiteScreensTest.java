/*
 * Each test opens both website screens in turn from a freshly launched app, going through
 * StartRunner's tile or menu lookup, and then drives the screen by calling its WebViewClient,
 * download listener and options menu directly, reading back what Robolectric's ShadowWebView
 * recorded. ShadowWebView loads no page and keeps only the history that the tests push, so the
 * tests build the URLs and history they need by hand.
 */
package com.garravel.characters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The two website screens, opened from the launcher; the WebView's part is played through their own clients. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteScreensTest {

	/**
	 * These are activity simple names: StartRunner.open turns a name into its tile title through
	 * AndromoDashboardActivity.SCREENS, or else matches it against the started class, so each name
	 * must name a real screen class.
	 */
	private static final String[] SCREENS = {"Website281422", "Website735998"};

	@Test
	public void opensFromTheLauncherOnItsPageWhichLinksToASecondOne() throws Exception {
		for (String screen : SCREENS) {
			Activity activity = open(screen);
			assertEquals(page(screen, "index.html"), shadow(activity).getLastLoadedUrl());
			// The WebView renders nothing here, so the link to the second page is checked in the
			// asset file itself.
			try (InputStream in = activity.getAssets().open(screen + "/index.html")) {
				assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("href=\"second.html\""));
			}
		}
	}

	@Test
	public void aLinkLoadsInTheWebViewAndBackReturnsThroughItsHistory() {
		for (String screen : SCREENS) {
			Activity activity = open(screen);
			WebView webView = activity.findViewById(R.id.webView1);
			// The history is pushed by hand around the link, so that it reads index then second,
			// as a real WebView would have it.
			shadow(activity).pushEntryToHistory(page(screen, "index.html"));
			// False means the client leaves this link to the WebView to load in place.
			assertFalse(client(activity).shouldOverrideUrlLoading(webView, page(screen, "second.html")));
			shadow(activity).pushEntryToHistory(page(screen, "second.html"));
			pressBack(activity);
			assertEquals(page(screen, "index.html"), webView.getUrl());
			assertFalse(activity.isFinishing());
			// With only the first page left in the history, back no longer goes back a page but
			// finishes the activity.
			pressBack(activity);
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void refreshReloadsThePageShowingProgressMeanwhile() {
		for (String screen : SCREENS) {
			Activity activity = open(screen);
			WebView webView = activity.findViewById(R.id.webView1);
			MenuItem refresh = StartRunner.optionsMenu(activity).findItem(R.id.refresh);
			String second = page(screen, "second.html");
			// The second page is loaded first, so the test can show that refresh reloads the
			// current page and not the index.
			client(activity).onPageStarted(webView, second, null);
			client(activity).onPageFinished(webView, second);
			activity.onOptionsItemSelected(refresh);
			assertEquals(second, shadow(activity).getLastLoadedUrl());
			// Only the client's page-started callback turns the refresh item into a ProgressBar,
			// and page-finished turns it back.
			client(activity).onPageStarted(webView, second, null);
			assertTrue(refresh.isActionViewExpanded());
			assertTrue(refresh.getActionView() instanceof ProgressBar);
			client(activity).onPageFinished(webView, second);
			assertFalse(refresh.isActionViewExpanded());
		}
	}

	@Test
	public void appLinksStartTheirIntentOrToastWhenNoAppTakesThem() {
		// Each row gives a link, the action of the intent it should start, and the string toasted
		// when no app takes that intent.
		Object[][] links = {
				{"tel:555-0100", Intent.ACTION_DIAL, R.string.dialer_not_available},
				{"mailto:characters@example.com", Intent.ACTION_VIEW, R.string.no_email_clients_configured},
				{"geo:0,0?q=Characters", Intent.ACTION_VIEW, R.string.no_app_found_to_open_map_location},
				{"market://details?id=com.garravel.characters", Intent.ACTION_VIEW, R.string.no_app_found_to_open_market_link},
				{"sms:5550100", Intent.ACTION_SENDTO, R.string.no_app_found_to_open_url},
		};
		for (String screen : SCREENS) {
			Activity activity = open(screen);
			WebView webView = activity.findViewById(R.id.webView1);
			for (Object[] link : links) {
				assertTrue(client(activity).shouldOverrideUrlLoading(webView, (String) link[0]));
				Intent started = shadowOf(activity).getNextStartedActivity();
				assertEquals(link[1], started.getAction());
				assertEquals(link[0], started.getDataString());
			}
			// The andromo scheme's host names a screen class, and the client starts that activity.
			assertTrue(client(activity).shouldOverrideUrlLoading(webView, "andromo://Website281422/second.html"));
			assertEquals(Website281422.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

			// With checkActivities on, startActivity throws ActivityNotFoundException for an
			// intent that nothing resolves, so the client's toast path runs.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			for (Object[] link : links) {
				client(activity).shouldOverrideUrlLoading(webView, (String) link[0]);
				assertEquals(activity.getString((Integer) link[2]), ShadowToast.getTextOfLatestToast());
			}
			client(activity).shouldOverrideUrlLoading(webView, "andromo://Nowhere/index.html");
			assertEquals("Failed to open andromo://Nowhere/index.html", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(activity).getNextStartedActivity());
			// This restores the default before the next screen is opened in the same test.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		}
	}

	@Test
	public void aDownloadIsHandedToAViewer() {
		for (String screen : SCREENS) {
			Activity activity = open(screen);
			// The arguments are URL, user agent, content disposition, MIME type and length; only
			// the URL and MIME type reach the intent.
			shadow(activity).getDownloadListener().onDownloadStart("http://127.0.0.1/voices.zip", "", "", "application/zip", 10);
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals("http://127.0.0.1/voices.zip", started.getDataString());
			assertEquals("application/zip", started.getType());
		}
	}

	@Test
	public void aPageThatFailsShowsNoConnectionWhoseRetryLoadsItAgain() {
		for (String screen : SCREENS) {
			Activity activity = open(screen);
			WebView webView = activity.findViewById(R.id.webView1);
			String index = page(screen, "index.html");
			client(activity).onPageStarted(webView, index, null);
			// A host lookup failure swaps the page for about:blank and shows the No Internet
			// connection dialog.
			client(activity).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", index);
			assertEquals("about:blank", shadow(activity).getLastLoadedUrl());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("No Internet connection", shadowOf(dialog).getTitle().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The dialog button's click is delivered through a message on the main looper, so the
			// looper is idled before the reload is checked.
			ShadowLooper.idleMainLooper();
			assertEquals(index, shadow(activity).getLastLoadedUrl());
		}
	}

	@Test
	public void anAppLinkOpensItsScreenOnThePageButNotOnePathWithDotDot() {
		for (String screen : SCREENS) {
			Activity activity = open(screen);
			WebView webView = activity.findViewById(R.id.webView1);
			client(activity).shouldOverrideUrlLoading(webView, "andromo://" + screen + "/second.html");
			Activity opened = StartRunner.start(shadowOf(activity).getNextStartedActivity());
			assertEquals(page(screen, "second.html"), shadow(opened).getLastLoadedUrl());

			// A path that climbs out of the screen's folder with .. is not followed; the screen
			// opens on its index page instead.
			client(activity).shouldOverrideUrlLoading(webView, "andromo://" + screen + "/../Website281422/second.html");
			opened = StartRunner.start(shadowOf(activity).getNextStartedActivity());
			assertEquals(page(screen, "index.html"), shadow(opened).getLastLoadedUrl());
		}
	}

	@Test
	public void upReturnsToTheLauncher() {
		for (String screen : SCREENS) {
			Activity activity = open(screen);
			assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
			// A bare RoboMenuItem with android.R.id.home is enough, because the activity looks
			// only at the item id.
			activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
			assertEquals(AndromoDashboardActivity.class.getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			assertTrue(activity.isFinishing());
		}
	}

	private static Activity open(String screen) {
		// Each call launches the app anew, and launch first reinstalls ServiceHost, so no earlier
		// screen's services or state carry over.
		return StartRunner.open(StartRunner.launch(), screen);
	}

	private static String page(String screen, String name) {
		return "file:///android_asset/" + screen + "/" + name;
	}

	private static ShadowWebView shadow(Activity activity) {
		// Both screens lay out their WebView under the same id, webView1.
		return shadowOf((WebView) activity.findViewById(R.id.webView1));
	}

	private static WebViewClient client(Activity activity) {
		// This is the client the activity set on its WebView, which the tests call directly since
		// Robolectric's WebView fires no callbacks.
		return shadow(activity).getWebViewClient();
	}

	private static void pressBack(Activity activity) {
		// Activity acts on back at key up, and only after the matching key down, so both events
		// are sent before the looper is idled.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}
}
