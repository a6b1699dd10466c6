/*
 * Checks the rules playing rests on, using a helper that builds a three-track playlist in a given
 * shuffle and repeat mode and then drives next() and previous() on it. Other tests expand tracks
 * from short arrays, run the playlist manager service with its worker looper paused so an expand
 * and a cancel queue up together, and start AudioService to see which data source its MediaPlayer
 * gets for a remote track. The last test registers a cache map only inside a try block and
 * unregisters it in finally, so later tests find no cache.
 */
package com.garravel.characters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.garravel.characters.Playlist.AdvanceReason;
import com.garravel.characters.Playlist.RepeatMode;
import com.garravel.characters.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The rules that playing rests on: moving through a playlist, expanding it, and cancelling its manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

	@Test
	public void atEitherEndOnlyRepeatingAllWrapsRoundInEitherOrder() {
		// Covers all six pairs of shuffle and repeat mode, with the mode pair named in each
		// assertion message.
		for (ShuffleMode shuffle : ShuffleMode.values()) {
			for (RepeatMode repeat : RepeatMode.values()) {
				Playlist playlist = playlist(shuffle, repeat);
				List<Integer> order = new ArrayList<>();
				// The playlist starts with no current track (-1), so the first next() goes to
				// position 0 of the play order, and three calls visit each of the three tracks
				// once.
				for (int i = 0; i < 3; i++) {
					assertTrue(playlist.next(AdvanceReason.MANUAL));
					order.add(playlist.getCurrentIndex());
				}
				assertEquals(3, new HashSet<>(order).size());
				boolean wraps = repeat == RepeatMode.ALL_TRACKS;
				String mode = shuffle + " " + repeat;
				// The fourth next() reaches position 3, the list's size; only ALL_TRACKS wraps to
				// position 0, and other modes return false and stay on the last track.
				assertEquals(mode, wraps, playlist.next(AdvanceReason.MANUAL));
				assertEquals(mode, (int) order.get(wraps ? 0 : 2), playlist.getCurrentIndex());
				// The shuffled order is not dealt again here, because it is only redealt when it
				// is null or its length differs from the track count, so order.get(0) is still at
				// position 0 for previous().
				playlist.setCurrentIndex(order.get(0));
				assertEquals(mode, wraps, playlist.previous());
				assertEquals(mode, (int) order.get(wraps ? 2 : 0), playlist.getCurrentIndex());
			}
		}
	}

	@Test
	public void aTrackThatEndsPlaysAgainWhenRepeatingOneAndPlaybackEndsAfterTheLastOtherwise() {
		Playlist one = playlist(ShuffleMode.SEQUENTIAL, RepeatMode.ONE_TRACK);
		one.setCurrentIndex(2);
		// An AUTOMATIC advance with ONE_TRACK returns true without moving, even from the last
		// track.
		assertTrue(one.next(AdvanceReason.AUTOMATIC));
		assertEquals(2, one.getCurrentIndex());
		Playlist off = playlist(ShuffleMode.SEQUENTIAL, RepeatMode.OFF);
		off.setCurrentIndex(1);
		// From index 1 the first advance reaches 2; the next is past the end with OFF, so it
		// returns false and leaves the index at 2.
		assertTrue(off.next(AdvanceReason.AUTOMATIC));
		assertFalse(off.next(AdvanceReason.AUTOMATIC));
		assertEquals(2, off.getCurrentIndex());
	}

	@Test
	public void shufflingDealsAnOrderThatStartsWithTheCurrentTrack() {
		Playlist playlist = playlist(ShuffleMode.SHUFFLE, RepeatMode.OFF);
		playlist.setCurrentIndex(2);
		// shuffle() moves the current index 2 to the front of the dealt order, so two more tracks
		// follow it and a third next() runs off the end.
		playlist.shuffle();
		assertTrue(playlist.next(AdvanceReason.MANUAL));
		assertTrue(playlist.next(AdvanceReason.MANUAL));
		assertFalse(playlist.next(AdvanceReason.MANUAL));
		assertTrue(playlist.getCurrentIndex() != 2);
	}

	@Test
	public void aTrackWhoseTypeIsMissingIsExpandedAsABundledClip() {
		// Only one title and one type are given for two files, so the second track gets an empty
		// title and falls back to the ASSET type.
		Playlist expanded = new Playlist.PlaylistExpander("Audio61455", "Audio61455").addTracks(new String[] {"hello.mp3", "laugh.mp3"},
				new String[] {"Hello"}, new String[] {"", ""}, new String[] {"REMOTE"}).build();
		assertEquals(AudioItem.TrackType.REMOTE, expanded.getItem(0).type);
		assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(1).type);
		assertEquals("", expanded.getItem(1).title);
	}

	@Test
	public void cancelStopsTheManagersWorkQueuedBeforeIt() {
		Application app = RuntimeEnvironment.getApplication();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.ownerClassName = Audio61455.class.getName();
		Audio61455_PlaylistManager.setCurrentPlaylist(builder.build());
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter(Audio61455_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		filter.addAction(Audio61455_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		ServiceController<Audio61455_PlaylistManager> manager = Robolectric.buildService(Audio61455_PlaylistManager.class).create();
		Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
		// With the worker paused, the EXPAND and the CANCEL commands below are both queued before
		// either one runs.
		shadowOf(worker).pause();
		Intent expand = new Intent(Audio61455_PlaylistManager.getActionPrefix() + "action.EXPAND", null, app, Audio61455_PlaylistManager.class);
		expand.putExtra("com.garravel.characters.PlaylistManager.extra.FILES_RES_ID", R.array.Audio61455_track_files);
		expand.putExtra("com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio61455_track_titles);
		expand.putExtra("com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio61455_track_descriptions);
		expand.putExtra("com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio61455_track_types);
		manager.withIntent(expand).startCommand(0, 1);
		manager.withIntent(new Intent(Audio61455_PlaylistManager.getActionPrefix() + "action.CANCEL")).startCommand(0, 2);
		shadowOf(worker).unPause();
		shadowOf(worker).idle();
		// Runs the main looper so that LocalBroadcastManager delivers the broadcasts the worker
		// sent.
		ShadowLooper.idleMainLooper();
		// The cancel wins even though it was queued after the expand: the first broadcast reports
		// CANCELLED_EXPANDING, and no PLAYLIST_EXPANDED broadcast arrives.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(),
				received.get(0).getStringExtra("com.garravel.characters.PlaylistManager.extra.STATUS"));
		for (Intent intent : received) {
			assertTrue(intent.getAction().endsWith("broadcast.ERROR"));
		}
	}

	@Test
	public void aRemoteTrackPlaysFromTheCacheOnceDownloadedElseFromItsUrl() {
		ServiceHost.install();
		AudioService service = ServiceHost.audioService();
		String url = "http://127.0.0.1:9/laugh.mp3";
		Playlist playlist = new Playlist(new ArrayList<>(Arrays.asList(new AudioItem(url, "Laugh", "", AudioItem.TrackType.REMOTE))));
		service.setPlaylist(playlist);
		Intent play = new Intent(service.getPlayAction(), null, service, AudioService.class).putExtra("com.garravel.characters.extra.TRACK_INDEX", 0);
		// No cache map is registered yet, so the player is given the track's URL.
		service.onStartCommand(play, 0, 1);
		assertEquals(DataSource.toDataSource(url), shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "player")).getDataSource());
		AudioCacheMap cache = new AudioCacheMap();
		cache.setPath(url, "laugh.mp3");
		cache.setDownloaded(url, true);
		AudioCacheService.registerCacheMap("audio_cache.dat", cache);
		try {
			// Once the map marks the URL as downloaded, the same play command uses the cached path
			// and the service stops reporting streaming.
			service.onStartCommand(play, 0, 2);
			assertEquals(DataSource.toDataSource(cache.getPath(url)), shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "player")).getDataSource());
			assertFalse(service.isStreaming());
		} finally {
			AudioCacheService.registerCacheMap("audio_cache.dat", null);
		}
	}

	/**
	 * Three ASSET tracks whose URI doubles as their title, so their indexes are 0 to 2.
	 */
	private static Playlist playlist(ShuffleMode shuffle, RepeatMode repeat) {
		Playlist playlist = new Playlist(new ArrayList<>(Arrays.asList(track("a"), track("b"), track("c"))));
		playlist.shuffleMode = shuffle;
		playlist.repeatMode = repeat;
		return playlist;
	}

	private static AudioItem track(String uri) {
		return new AudioItem(uri, uri, "", AudioItem.TrackType.ASSET);
	}
}
