/*
 * Opens the "Funny Sounds" player from the launcher and checks that its three tracks are listed.
 * It reads one track's info dialog and closes it, then taps that same track's row and checks that
 * the hosted service plays it and that the title view names it. Info is read before playback here,
 * so the dialog is built while nothing is playing.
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

/** Audio61521, opened from the launcher, with its player service and playlist manager run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio61521Test {

	@Test
	public void opensListsShowsATracksInfoAndPlaysIt() {
		// AsyncTask work runs synchronously, so the list and the info are ready without waiting on
		// background threads.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity screen = StartRunner.open(StartRunner.launch(), "Funny Sounds");
		for (String title : new String[] {"Boing", "Whistle", "Chime"}) {
			assertNotNull(title, StartRunner.find(screen.getWindow().getDecorView(), title));
		}
		StartRunner.choose(screen, "Whistle", "Track info");
		// Lets the posted menu action run so the info dialog exists before it is read.
		ShadowLooper.idleMainLooper();
		assertEquals("Track info|Whistle|Artist|The Whistler|Album|Funny Sounds|Year|2020|Description|Someone whistles|OK",
				Audio61455TrackMenuTest.texts(ShadowDialog.getLatestDialog()));
		// Closes the info dialog so that the test goes on from the bare list.
		ShadowDialog.getLatestDialog().dismiss();
		View row = StartRunner.find(screen.getWindow().getDecorView(), "Whistle");
		// Walks up from the title text to the first ancestor that takes clicks, which is the row
		// itself.
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		// Lets the click's effect reach the hosted service before its state is checked.
		ServiceHost.settle();
		assertEquals(AudioService.PlaybackState.Playing, ServiceHost.audioService().getState());
		// The player's title view shows the tapped track.
		assertEquals("Whistle", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}
}
