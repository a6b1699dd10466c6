/*
 * Opens the player from the launcher, checks that one row is listed, and taps another row to play
 * it through the hosted service. It then opens the first row's info dialog from its menu while the
 * second track plays. The assertions follow that order: list, play, title view, dialog.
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

/** Audio61525, opened from the launcher, with its player service and playlist manager run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio61525Test {

	@Test
	public void opensListingItsTracksPlaysATappedOneAndShowsATracksInfo() {
		// Makes AsyncTask work run inline, so the list is populated synchronously.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity screen = StartRunner.open(StartRunner.launch(), "Audio61525");
		assertNotNull(StartRunner.find(screen.getWindow().getDecorView(), "To the rescue"));
		View row = StartRunner.find(screen.getWindow().getDecorView(), "Victory");
		// The label may not be clickable itself; the loop reaches the row that is.
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		// Lets the service handle the click before the state is read.
		ServiceHost.settle();
		assertEquals(AudioService.PlaybackState.Playing, ServiceHost.audioService().getState());
		assertEquals("Victory", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		StartRunner.choose(screen, "To the rescue", "Track info");
		// Runs queued main-thread work so the dialog is shown before it is read.
		ShadowLooper.idleMainLooper();
		// The expected text gives the track name, then each label with its value, then OK,
		// separated by bars.
		assertEquals("Track info|To the rescue|Artist|The Character|Album|Character Voices|Year|2019|Description|The hero rushes in|OK",
				Audio61455TrackMenuTest.texts(ShadowDialog.getLatestDialog()));
	}
}
