/*
 * Opens this screen from the launcher and plays Wizard Farewell by clicking its row. It checks the
 * player service and the title view. It then compares the texts of the Wizard Spell info dialog.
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

/** Audio61534, opened from the launcher, with its player service and playlist manager run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio61534Test {

	@Before
	public void runTasksAtOnce() {
		// Makes AsyncTasks run at once, so background work the screen starts is done by the time
		// the next step checks it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void opensListsAndPlaysATrackAndShowsATracksInfo() {
		Activity screen = StartRunner.open(StartRunner.launch(), "Audio61534");
		View row = StartRunner.find(screen.getWindow().getDecorView(), "Wizard Farewell");
		// A missing title fails here, rather than with a NullPointerException in the walk below.
		assertNotNull(row);
		while (!row.hasOnClickListeners()) {
			// The title text has no listener itself; the loop climbs to the row that does.
			row = (View) row.getParent();
		}
		row.performClick();
		ServiceHost.settle();
		assertEquals(AudioService.PlaybackState.Playing, ServiceHost.audioService().getState());
		assertEquals("Wizard Farewell", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		StartRunner.choose(screen, "Wizard Spell", "Track info");
		ShadowLooper.idleMainLooper();
		assertEquals("Track info|Wizard Spell|Artist|The Wizard|Album|Spell Book|Year|2022|Description|The wizard casts a spell|OK",
				Audio61455TrackMenuTest.texts(ShadowDialog.getLatestDialog()));
	}
}
