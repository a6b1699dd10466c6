/*
 * Drives one player screen opened from the launcher under Robolectric. It checks that three track
 * rows appear, taps one row so the hosted audio service plays it, then opens another track's info
 * dialog from its menu. Each step waits on the host or the main looper before its result is
 * asserted.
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

/** Audio61520, opened from the launcher, with its player service and playlist manager run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio61520Test {

	@Test
	public void opensFromTheLauncherListsAndPlaysItsTracksAndShowsATracksInfo() {
		// Runs AsyncTask work at once on the calling thread, so the playlist is loaded before the
		// rows are searched.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity screen = StartRunner.open(StartRunner.launch(), "Audio61520");
		for (String title : new String[] {"Zap", "Poof", "Sparkle"}) {
			assertNotNull(title, StartRunner.find(screen.getWindow().getDecorView(), title));
		}
		View row = StartRunner.find(screen.getWindow().getDecorView(), "Poof");
		// The view found may be only a label inside the row; climbing the parents stops at the
		// first ancestor that has a click listener.
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		ServiceHost.settle();
		// Read only after the host has settled, so the click has reached the service.
		assertEquals(AudioService.PlaybackState.Playing, ServiceHost.audioService().getState());
		assertEquals("Poof", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		StartRunner.choose(screen, "Zap", "Track info");
		// Runs queued main-thread work so the dialog for the chosen menu action is shown before it
		// is read.
		ShadowLooper.idleMainLooper();
		// The expected text lists the dialog title, the track name, each label followed by its
		// value, and the OK button, in that order, separated by bars.
		assertEquals("Track info|Zap|Artist|The Wizard|Album|Wizard Spells|Year|2016|Description|A wizard casts a bolt|OK",
				Audio61455TrackMenuTest.texts(ShadowDialog.getLatestDialog()));
	}
}
