/*
 * Checks this screen two ways: the usual open, play and track-info path, and a clip whose file
 * can't be opened. For the second, it rewrites the playlist the screen saved so that one track
 * points at a file no track uses, then reopens the screen. The info dialog must then keep only the
 * title and description, and a restored wait with no track must end in a toast.
 */
package com.garravel.characters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Audio61532, opened from the launcher, with its player service and playlist manager run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio61532Test {

	@Before
	public void runTasksAtOnce() {
		// Runs before each test, so the AsyncTasks that both tests start finish on the calling
		// thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void opensListsPlaysATrackAndShowsItsInfo() {
		Activity screen = open();
		assertNotNull(StartRunner.find(screen.getWindow().getDecorView(), "Yawn"));
		View row = StartRunner.find(screen.getWindow().getDecorView(), "Snore");
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		ServiceHost.settle();
		assertEquals(AudioService.PlaybackState.Playing, ServiceHost.audioService().getState());
		assertEquals("Snore", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		StartRunner.choose(screen, "Sneeze", "Track info");
		ShadowLooper.idleMainLooper();
		assertEquals("Track info|Sneeze|Artist|The Character|Album|Yawns and Sneezes|Year|2021|Description|The character sneezes|OK",
				Audio61455TrackMenuTest.texts(ShadowDialog.getLatestDialog()));
	}

	/** Its own inline code only took the wait down here; the closures it now creates show the basic info, or say why not. */
	@Test
	public void aClipThatCantBeOpenedShowsTheBasicInfoAndAWaitWithNoTrackToasts() throws Exception {
		Activity screen = open();
		// The screen keeps its playlist as JSON in this app-private file; only the quoted yawn.wav
		// entry is swapped.
		File saved = screen.getFileStreamPath("Audio61532_playlist.json");
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		Files.write(saved.toPath(), json.replace("\"yawn.wav\"", "\"missing.wav\"").getBytes(StandardCharsets.UTF_8));
		screen.finish();
		// The reopened screen loads its playlist again, now with missing.wav behind Yawn.
		screen = open();
		StartRunner.choose(screen, "Yawn", "Track info");
		ShadowLooper.idleMainLooper();
		// With no readable clip there is no artist, album or year to show, only the description.
		assertEquals("Track info|Yawn|Description|The character yawns|OK", Audio61455TrackMenuTest.texts(ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().dismiss();
		// as Android shows again, after a restart, the wait it had shown
		screen.showDialog(3);
		ShadowLooper.idleMainLooper();
		// With no track behind it, the wait gives way to this toast and is dropped, so no dialog 3
		// remains.
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
	}

	private static Activity open() {
		return StartRunner.open(StartRunner.launch(), "Audio61532");
	}
}
