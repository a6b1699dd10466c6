/*
 * Opens this screen from the launcher and plays the Goodbye track by clicking its row. It checks
 * the player service and the title view. It then compares the texts of the Hello track's info
 * dialog.
 */
package com.garravel.characters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Audio61533, opened from the launcher, with its player service and playlist manager run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio61533Test {

	@Before
	public void runTasksAtOnce() {
		// Makes AsyncTasks run at once, so background work the screen starts is done by the time
		// the next step checks it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void opensListsAndPlaysATrackAndShowsATracksInfo() {
		Activity screen = StartRunner.open(StartRunner.launch(), "Audio61533");
		View row = StartRunner.find(screen.getWindow().getDecorView(), "Goodbye");
		// A missing title fails here, rather than with a NullPointerException in the walk below.
		assertNotNull(row);
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		// Settling the host lets the play request reach the service before getState is read.
		ServiceHost.settle();
		assertEquals(AudioService.PlaybackState.Playing, ServiceHost.audioService().getState());
		assertEquals("Goodbye", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		StartRunner.choose(screen, "Hello", "Track info");
		ShadowLooper.idleMainLooper();
		assertEquals("Track info|Hello|Artist|The Character|Album|Character Voices|Year|2019|Description|A friendly hello|OK",
				Audio61455TrackMenuTest.texts(ShadowDialog.getLatestDialog()));
	}
}
