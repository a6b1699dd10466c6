/*
 * Checks the launcher-opened player in two ways. The first test lists its tracks, plays one and
 * shows another's info. The second shows the waiting dialog with id 3 when no track is chosen. It
 * checks that a toast reports the failure and that the dialog is removed.
 */
package com.garravel.characters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Audio61527, opened from the launcher, with its player service and playlist manager run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio61527Test {

	@Test
	public void opensFromTheLauncherListsAndPlaysItsTracksAndShowsATracksInfo() {
		// AsyncTask work runs on the calling thread so loading ends before assertions.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity screen = open();
		for (String title : new String[] {"Moo", "Quack", "Woof"}) {
			assertNotNull(title, StartRunner.find(screen.getWindow().getDecorView(), title));
		}
		View row = StartRunner.find(screen.getWindow().getDecorView(), "Quack");
		while (!row.hasOnClickListeners()) {
			// Climbs to the first ancestor of the label that takes clicks.
			row = (View) row.getParent();
		}
		row.performClick();
		// Lets the click reach the hosted service before its state is checked.
		ServiceHost.settle();
		assertEquals(AudioService.PlaybackState.Playing, ServiceHost.audioService().getState());
		assertEquals("Quack", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		StartRunner.choose(screen, "Moo", "Track info");
		// Runs queued main-thread work so the info dialog appears.
		ShadowLooper.idleMainLooper();
		assertEquals("Track info|Moo|Artist|Farm Choir|Album|Animal Calls|Year|2017|Description|A cow moos|OK",
				Audio61455TrackMenuTest.texts(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void aWaitWithNoTrackToReadToastsThroughTheSharedTrackInfoErrorRunnable() {
		Activity screen = open();
		// as Android shows again, after a restart, the wait it had shown
		screen.showDialog(3);
		// With no track to read, this runs the shared error work that raises the toast and takes
		// the wait dialog down.
		ShadowLooper.idleMainLooper();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		// A null result means dialog 3 was removed, not merely hidden.
		assertNull(shadowOf(screen).getDialogById(3));
	}

	private static Activity open() {
		return StartRunner.open(StartRunner.launch(), "Audio61527");
	}
}
