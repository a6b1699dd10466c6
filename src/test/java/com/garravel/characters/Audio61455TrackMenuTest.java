/*
 * Exercises the long-press track menu of the Audio61455 screen: Track info, the three set-as-sound
 * items, and Share. StartRunner.choose picks a row and then a menu item. texts flattens a dialog's
 * visible text into one string, so whole dialogs are compared at once. reopenWith edits the saved
 * playlist to turn a track into a live stream or an unreadable asset, and a local HttpServer
 * answers as that stream's SHOUTcast server. Robolectric's permission, app-op and storage shadows
 * are switched to reach each branch of setting a sound. Dialog id 2 is the track-info dialog, and
 * id 3 is the wait shown while the info is read.
 */
package com.garravel.characters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;

/** Audio61455's track menu (a long press on a row), opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio61455TrackMenuTest {

	/**
	 * Created only by serve, so it stays null in tests that start no server.
	 */
	private HttpServer server;
	/**
	 * Counts the /7.html requests, to show whether a status page was asked for a second time.
	 */
	private int statusRequests;

	@Before
	public void runTasksAtOnce() {
		// the track-info tasks' background work runs as they start; their results still come through the main thread
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		// Only tests that called serve have a server to stop. stop(0) stops it without waiting.
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void trackInfoShowsTheWaitThenTheClipsTagsAndDescription() {
		Activity screen = open();
		StartRunner.choose(screen, "Hello", "Track info");
		// The wait shows first. The task's background work has already run, but its result waits
		// on the main looper until idleMainLooper.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals("Getting track info…", texts(ShadowDialog.getLatestDialog()));
		ShadowLooper.idleMainLooper();
		// Once the looper runs, the result replaces the wait with label and value pairs in layout
		// order, ending with the OK button.
		assertEquals("Track info|Hello|Artist|The Character|Album|Character Voices|Year|2019|Description|The character says hello|OK",
				texts(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void theTrackInfoDialogSurvivesARotation() {
		Activity screen = open();
		StartRunner.choose(screen, "Hello", "Track info");
		ShadowLooper.idleMainLooper();
		String shown = texts(ShadowDialog.getLatestDialog());
		Activity rotated = rotate(screen);
		// Dialog 2 on the new instance is the track-info dialog that rotate showed again, and it
		// must carry the same texts as before.
		Dialog again = shadowOf(rotated).getDialogById(2);
		assertTrue(rotated != screen && again.isShowing());
		assertEquals(shown, texts(again));
	}

	@Test
	public void aRotationWhileTheInfoIsReadShowsTheTrackInfo() {
		Activity screen = open();
		StartRunner.choose(screen, "Hello", "Track info");
		// The rotation happens while the wait (dialog 3) is up. The track info must still appear
		// on the new screen, with no idleMainLooper call in the test.
		rotate(screen);
		assertTrue(texts(ShadowDialog.getLatestDialog()).startsWith("Track info|Hello|"));
	}

	@Test
	public void aLiveStreamShowsItsStatusLines() throws Exception {
		// The body's fields, as StreamInfoTask.parse reads them: 5 current listeners, status 1
		// (online), peak 9, maximum 100, 4 unique, 128 kbps, and the song title Radio Song, which
		// the dialog appends below the track title.
		String stream = serve("<html><head></head><body>5,1,9,100,4,128,Radio Song</body></html>");
		// Goodbye becomes a LIVE_STREAM at this server's URL. StreamInfoTask keeps that URL's host
		// and port but requests /7.html.
		Activity screen = reopenWith(open(), "goodbye.wav", stream, "LIVE_STREAM");
		StartRunner.choose(screen, "Goodbye", "Track info");
		ShadowLooper.idleMainLooper();
		assertEquals("Track info|Goodbye\n\nRadio Song|Description|The character says goodbye|Stream"
				+ "|Online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps|OK",
				texts(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void aStreamWithoutAStatusPageShowsTheBasicInfoAndIsNotAskedAgain() throws Exception {
		// This body has no commas, so parse gets one value, fewer than seven, returns null, and
		// the task ends with ERROR_NOT_STATUS.
		String stream = serve("<html><body>not a status</body></html>");
		Activity screen = reopenWith(open(), "goodbye.wav", stream, "LIVE_STREAM");
		StartRunner.choose(screen, "Goodbye", "Track info");
		ShadowLooper.idleMainLooper();
		assertEquals("Track info|Goodbye|Description|The character says goodbye|OK", texts(ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().dismiss();
		StartRunner.choose(screen, "Goodbye", "Track info");
		ShadowLooper.idleMainLooper();
		assertEquals("Track info|Goodbye|Description|The character says goodbye|OK", texts(ShadowDialog.getLatestDialog()));
		// Track info was opened twice but the server got one request, so the second opening did
		// not ask again.
		assertEquals(1, statusRequests);
	}

	@Test
	public void aTrackThatCantBeReadShowsTheBasicInfo() throws Exception {
		// Laugh now points at an asset that isn't there, so reading its tags gives null and only
		// the description is shown.
		Activity screen = reopenWith(open(), "laugh.wav", "missing.wav", "ASSET");
		StartRunner.choose(screen, "Laugh", "Track info");
		ShadowLooper.idleMainLooper();
		assertEquals("Track info|Laugh|Description|The character laughs|OK", texts(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void aWaitWithNoTrackToReadToastsThatThereIsNoTrackInfo() {
		Activity screen = open();
		// as Android shows again, after a restart, the wait it had shown
		screen.showDialog(3);
		ShadowLooper.idleMainLooper();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		// The wait must be removed, not just dismissed, so it is not shown again.
		assertNull(shadowOf(screen).getDialogById(3));
	}

	@Test
	public void eachSoundItemSetsTheTrackAsThatDefaultSound() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity screen = open();
		String[] items = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		for (int i = 0; i < items.length; i++) {
			StartRunner.choose(screen, "Hello", items[i]);
			ServiceHost.settle();
			// soundFile follows the new default's MediaStore URI back to its file. The copy lands
			// in the public folder for that type, named after the last path segment of the track's
			// URI.
			File sound = soundFile(types[i]);
			assertEquals(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "hello.wav"), sound);
			// The length is checked as well, so a partly copied file fails.
			assertEquals(24132, sound.length());
		}
	}

	@Test
	public void missingPermissionsAreAskedForBeforeTheSoundIsSet() {
		Application app = RuntimeEnvironment.getApplication();
		// Write-settings access is refused through its app op, which is the access that
		// ACTION_MANAGE_WRITE_SETTINGS lets the user grant.
		allowWriteSettings(false);
		Activity screen = open();
		StartRunner.choose(screen, "Hello", "Set as ringtone");
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("To set sounds the app needs permission to change system settings.|Cancel|OK", texts(ask));
		// OK on the explanation opens the system page where that access is granted.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		allowWriteSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// The storage permission is asked for only once settings access comes back allowed.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Robolectric only records requestPermissions, so the test grants the permission and then
		// delivers the result itself, using the recorded request code.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		ServiceHost.settle();
		assertEquals("hello.wav", soundFile(RingtoneManager.TYPE_RINGTONE).getName());
	}

	@Test
	public void refusedPermissionsSetNoSound() {
		allowWriteSettings(false);
		Activity screen = open();
		StartRunner.choose(screen, "Hello", "Set as alarm sound");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
		// Cancelling on the settings page means no storage permission was requested at all.
		assertNull(shadowOf(screen).getLastRequestedPermission());
		allowWriteSettings(true);
		StartRunner.choose(screen, "Hello", "Set as notification sound");
		// This time settings access is allowed, so storage is asked for, and the answer is a
		// denial.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		ServiceHost.settle();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
		// Neither the cancelled alarm nor the denied notification became a default.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void withoutSharedStorageNoSoundIsSet() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity screen = open();
		// Storage is removed after the screen opened, so its absence is found only when the sound
		// is set.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		StartRunner.choose(screen, "Hello", "Set as alarm sound");
		ServiceHost.settle();
		assertEquals("No storage to save the alarm sound to", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void aLiveStreamIsNotSetAsARingtone() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// For a LIVE_STREAM track the test expects this toast, not a failed download, and no
		// default is set.
		Activity screen = reopenWith(open(), "goodbye.wav", "http://127.0.0.1:9/;stream", "LIVE_STREAM");
		StartRunner.choose(screen, "Goodbye", "Set as ringtone");
		ServiceHost.settle();
		assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void shareSendsTheTracksDescription() {
		Activity screen = open();
		StartRunner.choose(screen, "Laugh", "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Laugh", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	private static Activity open() {
		return StartRunner.open(StartRunner.launch(), "Audio61455");
	}

	/** The shown texts of a dialog, joined by "|". */
	static String texts(Dialog dialog) {
		StringBuilder texts = new StringBuilder();
		collect(dialog.getWindow().getDecorView(), texts);
		// substring(1) drops the leading '|' that collect puts before every text. A dialog with no
		// visible text at all would throw here.
		return texts.substring(1);
	}

	private static void collect(View view, StringBuilder texts) {
		// A hidden view is skipped together with its whole subtree, so GONE titles and buttons
		// don't count.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped, so blank labels add no "||" to the result.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append('|').append(((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/**
	 * Turns the device: Android makes the screen anew from its saved state, and shows again the managed dialogs it
	 * had shown (track info and the wait), which Robolectric's showDialog keeps to itself.
	 */
	private static Activity rotate(Activity screen) {
		// Robolectric keeps the ActivityController in the shadow's private controller field, and
		// the configuration change is driven through it.
		ActivityController<? extends Activity> controller = ReflectionHelpers.getField(shadowOf(screen), "controller");
		// Indexed by dialog id. Only 2 and 3 are used, so 0 and 1 stay false.
		boolean[] shown = new boolean[4];
		for (int id = 2; id <= 3; id++) {
			// Read before the change, because afterwards controller.get() returns a new screen
			// instance.
			shown[id] = shadowOf(screen).getDialogById(id) != null && shadowOf(screen).getDialogById(id).isShowing();
		}
		Configuration turned = new Configuration(screen.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		Activity again = controller.get();
		for (int id = 2; id <= 3; id++) {
			if (shown[id]) {
				again.showDialog(id);
			}
		}
		ServiceHost.settle();
		return again;
	}

	/** Changes the saved playlist's track that is file into a track at uri of that type, and opens the screen again. */
	private static Activity reopenWith(Activity screen, String file, String uri, String type) throws Exception {
		File saved = screen.getFileStreamPath("Audio61455_playlist.json");
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// For goodbye.wav the pattern is "uri":"goodbye\.wav"(.*?)"type":"ASSET". The escaped dots
		// match only a dot. The lazy group stops at that track's own type field, not a later one,
		// and $1 puts the text in between back unchanged. quoteReplacement keeps any $ or \ in uri
		// or type literal. Without DOTALL, the match must lie on one line of the JSON.
		json = json.replaceFirst("\"uri\":\"" + file.replace(".", "\\.") + "\"(.*?)\"type\":\"ASSET\"",
				Matcher.quoteReplacement("\"uri\":\"" + uri + "\"") + "$1" + Matcher.quoteReplacement("\"type\":\"" + type + "\""));
		Files.write(saved.toPath(), json.getBytes(StandardCharsets.UTF_8));
		screen.finish();
		return open();
	}

	/** A SHOUTcast server on this machine whose status page is page; the URL of its stream. */
	private String serve(String page) throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			statusRequests++;
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			// Giving the exact length lets the client see the whole body and know where it ends.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The stream path itself is never served. StreamInfoTask uses only its host and port.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	private static void allowWriteSettings(boolean allowed) {
		Application app = RuntimeEnvironment.getApplication();
		// MODE_ERRORED for the app's own uid and package makes write-settings access read as
		// refused. MODE_ALLOWED grants it.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** The file the default sound of that type plays. */
	private static File soundFile(int type) {
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type);
		// The provider registered for the URI is cast to MediaStoreHost, and its path method gives
		// the file behind that URI.
		return new File(((MediaStoreHost) ShadowContentResolver.getProvider(sound)).path(sound));
	}
}
