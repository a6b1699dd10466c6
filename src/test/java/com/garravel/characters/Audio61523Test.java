/*
 * Covers the "Silly Voices" player in two tests. The first lists the tracks, reads one track's
 * info, then plays that track. The second edits the playlist file that the screen saved, adding
 * artist, album and year to one entry. It then reopens the screen so the file is read again, and
 * checks the text the Share action sends.
 */
package com.garravel.characters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Audio61523, opened from the launcher, with its player service and playlist manager run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio61523Test {

	@Test
	public void opensListsShowsATracksInfoAndPlaysIt() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Both tests reach the player through the launcher entry named in open.
		Activity screen = open();
		for (String title : new String[] {"Giggle", "Snore", "Sneeze"}) {
			assertNotNull(title, StartRunner.find(screen.getWindow().getDecorView(), title));
		}
		StartRunner.choose(screen, "Snore", "Track info");
		// Runs the queued main-thread work so the info dialog is showing.
		ShadowLooper.idleMainLooper();
		assertEquals("Track info|Snore|Artist|The Sleeper|Album|Silly Voices|Year|2021|Description|The character snores|OK",
				Audio61455TrackMenuTest.texts(ShadowDialog.getLatestDialog()));
		// Closes the dialog before the row is tapped.
		ShadowDialog.getLatestDialog().dismiss();
		View row = StartRunner.find(screen.getWindow().getDecorView(), "Snore");
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		ServiceHost.settle();
		assertEquals(AudioService.PlaybackState.Playing, ServiceHost.audioService().getState());
		assertEquals("Snore", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void sharingATaggedTrackNamesItsArtistYearAndAlbumInThatOrder() throws Exception {
		Activity screen = open();
		// The screen has saved its playlist under this name in the app's private files directory
		// by the time open returns.
		File saved = screen.getFileStreamPath("Audio61523_playlist.json");
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// Adds the tags right after the Snore title. The match needs the compact "key":"value"
		// form with no spaces; if it fails, the file is unchanged and the share text lacks the
		// tags.
		json = json.replace("\"title\":\"Snore\"", "\"title\":\"Snore\",\"artist\":\"The Sleeper\",\"album\":\"Silly Voices\",\"year\":\"2021\"");
		Files.write(saved.toPath(), json.getBytes(StandardCharsets.UTF_8));
		// Finishing and opening again makes the new screen read the edited file.
		screen.finish();
		screen = open();
		StartRunner.choose(screen, "Snore", "Share");
		// Robolectric records the share intent instead of starting anything, so the next started
		// activity is that intent.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		// Worked example: artist The Sleeper, year 2021 and album Silly Voices give "(The Sleeper,
		// 2021, Silly Voices)", with the artist first, then the year, then the album.
		assertEquals("Listening to Snore (The Sleeper, 2021, Silly Voices)", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	private static Activity open() {
		return StartRunner.open(StartRunner.launch(), "Silly Voices");
	}
}
