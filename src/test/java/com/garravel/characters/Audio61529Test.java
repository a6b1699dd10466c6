/*
 * Tests a launcher-opened player, including its live-stream handling, against local HTTP servers.
 * One test plays an asset track and shows another track's info. The other points both tracks at
 * local servers, only one of which serves a valid status page. After reopening, it reads their
 * info and counts status requests. This checks that the stream without a status page is queried
 * only once.
 */
package com.garravel.characters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Audio61529, opened from the launcher, with its player service and playlist manager run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio61529Test {

	/**
	 * All servers started by serve, kept so each can be stopped after the test.
	 */
	private final List<HttpServer> servers = new ArrayList<>();
	/**
	 * Counts /7.html requests for this test instance, starting at zero for each test.
	 */
	private int statusRequests;

	@Before
	public void runTasksAtOnce() {
		// Runs AsyncTask work at once on the calling thread, including status fetches.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServers() {
		for (HttpServer server : servers) {
			// Delay 0 stops the server without waiting for exchanges still open.
			server.stop(0);
		}
	}

	@Test
	public void opensListsAndPlaysATrackAndShowsATracksInfo() {
		Activity screen = open();
		assertNotNull(StartRunner.find(screen.getWindow().getDecorView(), "Villain Exit"));
		// Taps the row and waits for the hosted service, so playback has started before the state
		// is read.
		tap(screen, "Villain Exit");
		assertEquals(AudioService.PlaybackState.Playing, ServiceHost.audioService().getState());
		assertEquals("Villain Exit", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		StartRunner.choose(screen, "Villain Laugh", "Track info");
		// Runs the posted menu action so the dialog exists.
		ShadowLooper.idleMainLooper();
		assertEquals("Track info|Villain Laugh|Artist|The Villain|Album|Villain Lines|Year|2021|Description|The villain laughs|OK",
				Audio61455TrackMenuTest.texts(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void aLiveStreamShowsItsStatusAndOneWithoutAStatusPageIsNotAskedAgain() throws Exception {
		// Traced through the assertion below: 5 listeners, 9 peak, 100 maximum, 4 unique, 128
		// kbps, and "Radio Song" as the current song.
		String radio = serve("<html><body>5,1,9,100,4,128,Radio Song</body></html>");
		// Serves a page with no status list, so that stream has nothing to show.
		String silent = serve("<html><body>not a status</body></html>");
		Activity screen = open();
		File saved = screen.getFileStreamPath("Audio61529_playlist.json");
		// Every match is replaced, so each asset file name becomes a server URL and each ASSET
		// type becomes LIVE_STREAM.
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)
				.replace("\"villain_laugh.wav\"", "\"" + radio + "\"").replace("\"villain_exit.wav\"", "\"" + silent + "\"")
				.replace("\"ASSET\"", "\"LIVE_STREAM\"");
		Files.write(saved.toPath(), json.getBytes(StandardCharsets.UTF_8));
		// Finishing and reopening makes the screen load the edited playlist.
		screen.finish();
		screen = open();
		StartRunner.choose(screen, "Villain Laugh", "Track info");
		ShadowLooper.idleMainLooper();
		// The live track shows its song after a blank line, keeps its description, and adds a
		// Stream section with status and counts; artist, album and year are left out.
		assertEquals("Track info|Villain Laugh\n\nRadio Song|Description|The villain laughs|Stream"
				+ "|Online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps|OK",
				Audio61455TrackMenuTest.texts(ShadowDialog.getLatestDialog()));
		// Asking twice for the silent stream's info checks that its missing status is not fetched
		// again.
		for (int i = 0; i < 2; i++) {
			// closed; Robolectric's showDialog prepares only a dialog it makes, so the next one is made anew
			screen.removeDialog(2);
			StartRunner.choose(screen, "Villain Exit", "Track info");
			ShadowLooper.idleMainLooper();
			assertEquals("Track info|Villain Exit|Description|The villain leaves|OK", Audio61455TrackMenuTest.texts(ShadowDialog.getLatestDialog()));
		}
		// One request for the radio page plus one for the silent page on its first ask makes two;
		// the second ask adds none.
		assertEquals(2, statusRequests);
	}

	private static Activity open() {
		return StartRunner.open(StartRunner.launch(), "Audio61529");
	}

	private static void tap(Activity screen, String title) {
		// Starts from the title view and climbs to the first ancestor with a click listener.
		View row = StartRunner.find(screen.getWindow().getDecorView(), title);
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		// Lets the hosted service handle the click before callers assert on it.
		ServiceHost.settle();
	}

	/** A SHOUTcast server on this machine whose status page is page; the URL of its stream. */
	private String serve(String page) throws Exception {
		// Binding to port 0 gets a free port, which the URL below reads back; backlog 0 uses the
		// default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only the /7.html path has a handler. Each hit raises the counter and returns the page
		// with status 200 and its byte length.
		server.createContext("/7.html", exchange -> {
			statusRequests++;
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Recorded so stopServers shuts this server down after the test.
		servers.add(server);
		// The stream URL points at this server's host and port; the counter shows that the status
		// is asked from /7.html on that host.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}
}
