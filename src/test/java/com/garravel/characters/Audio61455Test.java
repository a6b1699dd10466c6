/*
 * Plays the Audio61455 screen's three tracks (Hello, Laugh, Goodbye) end to end. Each test opens
 * the screen from the launcher, acts on it, and checks both the views and the state of
 * ServiceHost.audioService(). The tap, click and pass helpers each end with ServiceHost.settle, so
 * every assertion reads state after the action's follow-up work has had its turn. pass also moves
 * the paused main looper's clock forward, which lets a clip play to its end without real waiting.
 * Several tests finish the screen and open it again, to check what survives in the saved playlist
 * file and in the menu's checked items.
 */
package com.garravel.characters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Audio61455, opened from the launcher, with its player service and playlist manager run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio61455Test {

	@Test
	public void opensFromTheLauncherListingItsTracks() {
		Activity screen = open();
		for (String title : new String[] {"Hello", "Laugh", "Goodbye"}) {
			assertNotNull(title, StartRunner.find(screen.getWindow().getDecorView(), title));
		}
		assertEquals("No track", text(screen, R.id.track_title));
	}

	@Test
	public void tappingARowPlaysItWithTitleTimeAndSeekBarFollowing() {
		Activity screen = open();
		tap(screen, "Laugh");
		assertEquals(AudioService.PlaybackState.Playing, ServiceHost.audioService().getState());
		assertEquals("Laugh", text(screen, R.id.track_title));
		// The total comes from TimeFormatter.format: any length from 3000 to 3999 ms shows as
		// 0:03, since 3999 / 1000 = 3 seconds, which is 0 minutes and 3 seconds.
		assertEquals("0:03", text(screen, R.id.time_total));
		pass(Duration.ofSeconds(1));
		assertEquals("0:01", text(screen, R.id.time_current));
		// The seek bar counts in ms, so after one second of playback its progress lies between
		// 1000 and 1999, and / 1000 gives 1.
		assertEquals(1, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);
	}

	@Test
	public void pauseMakesTheTimeBlinkAndPlayResumes() {
		Activity screen = open();
		tap(screen, "Hello");
		click(screen, R.id.pause);
		assertTrue(ServiceHost.audioService().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		int shown = time.getVisibility();
		// Half a second later the paused time's visibility must have flipped, which is the blink.
		// Only the change is checked, not its direction.
		pass(Duration.ofMillis(500));
		assertTrue(time.getVisibility() != shown);
		click(screen, R.id.play);
		assertTrue(ServiceHost.audioService().isPlaying());
		assertEquals("Hello", text(screen, R.id.track_title));
		// After resuming, the time must be shown, not left in the hidden half of the blink.
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void stopEndsPlayback() {
		Activity screen = open();
		tap(screen, "Hello");
		// Stop is an options-menu item, so it goes through onOptionsItemSelected rather than a
		// view click, and it needs its own settle.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		ServiceHost.settle();
		assertTrue(ServiceHost.audioService().isStopped());
		assertEquals("No track", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void nextAndPreviousChangeTheTrack() {
		Activity screen = open();
		tap(screen, "Hello");
		click(screen, R.id.next);
		assertEquals("Laugh", text(screen, R.id.track_title));
		click(screen, R.id.next);
		assertEquals("Goodbye", text(screen, R.id.track_title));
		click(screen, R.id.prev);
		// After prev, the service's now-playing text and the screen's title must agree.
		assertEquals("Laugh", ServiceHost.audioService().getNowPlayingText());
		assertEquals("Laugh", text(screen, R.id.track_title));
	}

	@Test
	public void seekingMovesThePlayer() {
		Activity screen = open();
		tap(screen, "Hello");
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// fromUser true makes the change look like a drag by the user. 2000 ms then shows as 0:02,
		// since 2000 / 1000 = 2 s.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		ServiceHost.settle();
		assertEquals(2000, ServiceHost.audioService().getCurrentPosition());
		assertEquals("0:02", text(screen, R.id.time_current));
	}

	@Test
	public void repeatIndicatorReplaysTheTrackAtItsEndAndIsKeptAcrossARestart() {
		Activity screen = open();
		// Repeat is switched on before the track is picked, so it is already on when Goodbye
		// reaches its end.
		click(screen, R.id.indicator_repeat);
		tap(screen, "Goodbye");
		// Passing CLIP_MILLIS + 500 ms runs the clip past its end. With repeat on, the last track
		// starts again instead of stopping.
		pass(Duration.ofMillis(ServiceHost.CLIP_MILLIS + 500));
		assertTrue(ServiceHost.audioService().isPlaying());
		assertEquals("Goodbye", text(screen, R.id.track_title));
		screen.finish();
		Activity again = open();
		// The single-repeat mode, read back from the reopened screen's options menu, shows that it
		// outlived the finished screen.
		Menu menu = StartRunner.optionsMenu(again);
		assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void withoutRepeatPlaybackStopsAtTheLastTracksEnd() {
		Activity screen = open();
		tap(screen, "Goodbye");
		pass(Duration.ofMillis(ServiceHost.CLIP_MILLIS + 500));
		// With repeat off, the end of Goodbye, the last of the three tracks, stops playback.
		assertTrue(ServiceHost.audioService().isStopped());
	}

	@Test
	public void shuffleMenuItemShufflesTheOrderAndIsKeptAcrossARestart() {
		Activity screen = open();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		// Each track picked in turn, repeat off: at least two were not first in the order dealt at Shuffle > On
		for (String picked : new String[] {"Hello", "Laugh", "Goodbye"}) {
			tap(screen, picked);
			assertEquals(Playlist.ShuffleMode.SHUFFLE, ServiceHost.audioService().getPlaylist().shuffleMode);
			java.util.Set<String> played = new java.util.HashSet<>();
			played.add(ServiceHost.audioService().getNowPlayingText());
			// Two more clip lengths play through the other two tracks. Three distinct titles mean
			// each track played once in the shuffled order.
			for (int i = 0; i < 2; i++) {
				pass(Duration.ofMillis(ServiceHost.CLIP_MILLIS + 500));
				played.add(ServiceHost.audioService().getNowPlayingText());
			}
			assertEquals(picked, 3, played.size());
			// A third clip end finds no track left and stops, since repeat is off.
			pass(Duration.ofMillis(ServiceHost.CLIP_MILLIS + 500));
			assertTrue(picked, ServiceHost.audioService().isStopped());
		}
		screen.finish();
		// The reopened screen's menu must still have Shuffle > On checked.
		Menu menu = StartRunner.optionsMenu(open());
		assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void shareSendsListeningToThePlayingTrack() {
		Activity screen = open();
		tap(screen, "Laugh");
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Laugh", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsThePlaylistAgainShowingProgressMeanwhile() {
		Activity screen = open();
		// The playlist object from before the refresh, kept for comparison afterwards.
		Playlist before = Audio61455_PlaylistManager.getCurrentPlaylist();
		Menu menu = StartRunner.optionsMenu(screen);
		screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
		// While the refresh runs, its menu item's action view stays expanded as a progress
		// indicator. Settling lets the refresh finish, which collapses it again.
		assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
		ServiceHost.settle();
		assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
		Playlist after = Audio61455_PlaylistManager.getCurrentPlaylist();
		// Refresh must produce a new object that isSame still accepts against the old one, with
		// the same three tracks.
		assertTrue(after != before && after.isSame(before));
		assertEquals(3, after.size());
		assertNotNull(StartRunner.find(screen.getWindow().getDecorView(), "Goodbye"));
	}

	@Test
	public void thePlaylistIsSavedByItsManagerAndLoadedFromItOnTheNextStart() throws Exception {
		Activity screen = open();
		// By this point the screen has written its playlist to this app-private file. The test
		// edits one title inside it.
		File saved = screen.getFileStreamPath("Audio61455_playlist.json");
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		Files.write(saved.toPath(), json.replace("\"Laugh\"", "\"Saved laugh\"").getBytes(StandardCharsets.UTF_8));
		screen.finish();
		// The reopened screen shows the edited title, so it read the list from the file rather
		// than building it anew.
		assertNotNull(StartRunner.find(open().getWindow().getDecorView(), "Saved laugh"));
	}

	@Test
	public void aStaleSavedPlaylistIsExpandedFromTheScreensArrays() throws Exception {
		Activity screen = open();
		File saved = screen.getFileStreamPath("Audio61455_playlist.json");
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// Besides editing the title, the saved timestamp is set to 1.
		json = json.replace("\"Laugh\"", "\"Saved laugh\"").replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1");
		Files.write(saved.toPath(), json.getBytes(StandardCharsets.UTF_8));
		screen.finish();
		Activity again = open();
		assertNotNull(StartRunner.find(again.getWindow().getDecorView(), "Laugh"));
		// The original title is back and the edited one is gone, so the file was passed over in
		// favour of the screen's own track arrays.
		assertEquals(null, StartRunner.find(again.getWindow().getDecorView(), "Saved laugh"));
	}

	@Test
	public void aPlayIntentForAnotherPlaylistHasItsManagerLoadItAndThenPlaysTheTrack() throws Exception {
		Activity screen = open();
		screen.finish();
		// Only the launcher is relaunched, so the play request arrives while no Audio61455 screen
		// is showing.
		StartRunner.launch();
		// The load intent travels inside the play intent's extras, so the service can have the
		// playlist manager load the file before it plays.
		Intent load = Audio61455_PlaylistManager.createLoadIntent(screen, "Audio61455_playlist.json");
		Intent play = new Intent("com.garravel.characters.audio.action.PLAY", null, screen, AudioService.class);
		// Index 2 counts from 0, so it is the third track, Goodbye.
		play.putExtra("com.garravel.characters.extra.TRACK_INDEX", 2);
		play.putExtra("com.garravel.characters.extra.PLAYLIST_ID", Audio61455.class.getName());
		play.putExtra("com.garravel.characters.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(screen, 1, load, 0));
		PendingIntent.getService(screen, 2, play, 0).send();
		ServiceHost.settle();
		assertTrue(ServiceHost.audioService().isPlaying());
		assertEquals("Goodbye", ServiceHost.audioService().getNowPlayingText());
	}

	@Test
	public void upReturnsToTheLauncher() {
		Activity screen = open();
		// android.R.id.home is the Up button in the action bar.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(AndromoDashboardActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	/**
	 * A fresh launcher, and from it the Audio61455 screen, opened by its title.
	 */
	private static Activity open() {
		return StartRunner.open(StartRunner.launch(), "Audio61455");
	}

	private static void tap(Activity screen, String title) {
		View row = StartRunner.find(screen.getWindow().getDecorView(), title);
		// The matched view is the title text. The loop climbs to the nearest ancestor that has a
		// click listener and stops only at such a view.
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		ServiceHost.settle();
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		ServiceHost.settle();
	}

	private static void pass(Duration time) {
		// Moves the paused main looper's clock forward by time and runs everything that falls due,
		// then settles ServiceHost.
		ShadowLooper.idleMainLooper(time.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
		ServiceHost.settle();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
