/*
 * Opens this screen from the launcher and checks that all three titles are listed. It plays the
 * middle one by clicking its row. It then checks the player service's state, the shown title and
 * the texts of another track's info dialog.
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

/** Audio61531, opened from the launcher, with its player service and playlist manager run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio61531Test {

	@Test
	public void opensFromTheLauncherListsAndPlaysItsTracksAndShowsATracksInfo() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity screen = StartRunner.open(StartRunner.launch(), "Audio61531");
		// Each title is also the assertion message, so a failure names the title that was not
		// found.
		for (String title : new String[] {"Beep", "Whirr", "Buzz"}) {
			assertNotNull(title, StartRunner.find(screen.getWindow().getDecorView(), title));
		}
		View row = StartRunner.find(screen.getWindow().getDecorView(), "Whirr");
		// Clicks go to the nearest ancestor with a listener, not to the title text itself.
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		// Lets the hosted services finish handling the click before their state is read.
		ServiceHost.settle();
		assertEquals(AudioService.PlaybackState.Playing, ServiceHost.audioService().getState());
		assertEquals("Whirr", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		StartRunner.choose(screen, "Beep", "Track info");
		ShadowLooper.idleMainLooper();
		assertEquals("Track info|Beep|Artist|The Robot|Album|Robot Beeps|Year|2022|Description|The robot says hello|OK",
				Audio61455TrackMenuTest.texts(ShadowDialog.getLatestDialog()));
	}
}
