/*
 * Opens the player from the launcher, checks that three rows are present, and taps the middle one
 * so the hosted service plays it. It then asks for the first track's info while the second plays.
 * This checks that the dialog describes the row chosen in the menu.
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

/** Audio61526, opened from the launcher, with its player service and playlist manager run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio61526Test {

	@Test
	public void opensFromTheLauncherListsAndPlaysItsTracksAndShowsATracksInfo() {
		// Runs AsyncTask work at once so the playlist is loaded before searching.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity screen = StartRunner.open(StartRunner.launch(), "Audio61526");
		// Each missing title fails with its own name as the message.
		for (String title : new String[] {"Boing", "Whistle", "Pop"}) {
			assertNotNull(title, StartRunner.find(screen.getWindow().getDecorView(), title));
		}
		View row = StartRunner.find(screen.getWindow().getDecorView(), "Whistle");
		// Moves up from the text to the first ancestor with a click listener.
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		// Lets the click reach the service before its state is read.
		ServiceHost.settle();
		assertEquals(AudioService.PlaybackState.Playing, ServiceHost.audioService().getState());
		assertEquals("Whistle", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		StartRunner.choose(screen, "Boing", "Track info");
		// Runs the posted menu action so the dialog is shown.
		ShadowLooper.idleMainLooper();
		// The expected text is the dialog's title, the track, each label with its value, then OK.
		assertEquals("Track info|Boing|Artist|The Toon Band|Album|Cartoon Noises|Year|2018|Description|A spring bounces|OK",
				Audio61455TrackMenuTest.texts(ShadowDialog.getLatestDialog()));
	}
}
