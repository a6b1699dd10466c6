/*
 * Opens this screen from the launcher and checks that its three titles are listed. It plays Threat
 * by clicking its row. It then checks the player service's state, the shown title and the texts of
 * Cackle's info dialog.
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

/** Audio61535, opened from the launcher, with its player service and playlist manager run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio61535Test {

	@Test
	public void opensListingItsTracksPlaysOneAndShowsATracksInfo() {
		// AsyncTasks run at once on the calling thread, so the screen's background work is done
		// before the checks.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity screen = StartRunner.open(StartRunner.launch(), "Audio61535");
		// Each title is also the assertion message, so a failure names the title not found.
		for (String title : new String[] {"Cackle", "Threat", "Gloat"}) {
			assertNotNull(title, StartRunner.find(screen.getWindow().getDecorView(), title));
		}
		View row = StartRunner.find(screen.getWindow().getDecorView(), "Threat");
		// Clicks go to the nearest ancestor with a listener, not to the title text.
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		ServiceHost.settle();
		assertEquals(AudioService.PlaybackState.Playing, ServiceHost.audioService().getState());
		assertEquals("Threat", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		StartRunner.choose(screen, "Cackle", "Track info");
		ShadowLooper.idleMainLooper();
		assertEquals("Track info|Cackle|Artist|The Villain|Album|Villain Lines|Year|2020|Description|The villain cackles|OK",
				Audio61455TrackMenuTest.texts(ShadowDialog.getLatestDialog()));
	}
}
