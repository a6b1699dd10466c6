/*
 * Opens the player from the launcher and checks that one row is shown. It then taps a second row
 * so the hosted service plays that track, and opens the first track's info dialog from its menu.
 * The playing track and the track whose info is shown differ, so the dialog is shown to follow the
 * menu's row, not playback.
 */
package com.garravel.characters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Audio61524, opened from the launcher, with its player service and playlist manager run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio61524Test {

	@Test
	public void opensListingItsTracksPlaysATappedOneAndShowsATracksInfo() {
		// AsyncTask work runs on the calling thread, so loading has finished when the rows are
		// searched.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity screen = StartRunner.open(StartRunner.launch(), "Audio61524");
		assertNotNull(StartRunner.find(screen.getWindow().getDecorView(), "Evil laugh"));
		View row = StartRunner.find(screen.getWindow().getDecorView(), "Threat");
		// Climbs from the "Threat" label to the first ancestor with a click listener.
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		// The state is read after the host settles, once the click has reached the service.
		ServiceHost.settle();
		assertEquals(AudioService.PlaybackState.Playing, ServiceHost.audioService().getState());
		assertEquals("Threat", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		StartRunner.choose(screen, "Evil laugh", "Track info");
		// Runs the posted menu work so the info dialog exists.
		ShadowLooper.idleMainLooper();
		// The info lists the title, then artist, album, year and description, each label before
		// its value, then OK.
		assertEquals("Track info|Evil laugh|Artist|The Character|Album|Character Voices|Year|2019|Description|The villain laughs|OK",
				Audio61455TrackMenuTest.texts(ShadowDialog.getLatestDialog()));
	}
}
