/*
 * Drives one screen from the launcher under Robolectric. It checks that a title is listed and
 * clicks the row holding another title. It then checks that the hosted player service is playing
 * and the title view shows that track. Last, it opens a track's info dialog and compares every
 * text in it.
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

/** Audio61530, opened from the launcher, with its player service and playlist manager run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio61530Test {

	@Test
	public void opensListsPlaysATrackAndShowsItsInfo() {
		// AsyncTasks run at once on the calling thread, so background work the screen starts is
		// done before its views are checked.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity screen = StartRunner.open(StartRunner.launch(), "Audio61530");
		assertNotNull(StartRunner.find(screen.getWindow().getDecorView(), "Cheer"));
		View row = StartRunner.find(screen.getWindow().getDecorView(), "Chuckle");
		// The title's own view has no listener, so the walk climbs to the first ancestor that has
		// one, the clickable row.
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		ServiceHost.settle();
		assertEquals(AudioService.PlaybackState.Playing, ServiceHost.audioService().getState());
		assertEquals("Chuckle", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		StartRunner.choose(screen, "Cheer", "Track info");
		ShadowLooper.idleMainLooper();
		// The dialog's texts are joined with '|', from its title to the OK button.
		assertEquals("Track info|Cheer|Artist|The Character|Album|Cheers and Chuckles|Year|2020|Description|The character cheers|OK",
				Audio61455TrackMenuTest.texts(ShadowDialog.getLatestDialog()));
	}
}
