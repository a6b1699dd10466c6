/*
 * Exercises the audio cache services with tracks fetched from a local server on a free port, where
 * each path plays one case: a full track, an HTML page, a body cut short, and an answer held back
 * until the test lets it go. The broadcasts of the cache service, its updater and the file
 * downloader are collected in received, and last picks the newest of an action. Robolectric
 * doesn't run started services, so runServices takes each started intent in turn and calls
 * onHandleIntent on the test's thread, handing back the intents for other services. tearDown drops
 * the in-memory indexes between tests.
 */
package com.garravel.characters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The cache services' jobs, started by the intents the audio screens send, with tracks served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String ACTION = "com.garravel.characters.AudioCache.action.";
	private static final String BROADCAST = "com.garravel.characters.AudioCache.broadcast.";
	private static final String EXTRA = "com.garravel.characters.extra.";
	/**
	 * 3000 zero bytes: the body /track.mp3 serves, and what a cached file must hold.
	 */
	private static final byte[] TRACK = new byte[3000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	/**
	 * slowRequested opens once /slow.mp3 has been asked for; slowRelease holds that answer back
	 * until it is counted down.
	 */
	private final CountDownLatch slowRequested = new CountDownLatch(1);
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private HttpServer server;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> serve(exchange, "audio/mpeg", TRACK.length, TRACK.length));
		// Served as HTML, 100 bytes in full, so only the type is wrong.
		server.createContext("/page.mp3", exchange -> serve(exchange, "text/html; charset=utf-8", 100, 100));
		// Announces 1000 bytes but sends 100 and then fails, so the client sees the connection end
		// early.
		server.createContext("/broken.mp3", exchange -> serve(exchange, "audio/mpeg", 1000, 100));
		server.createContext("/slow.mp3", exchange -> {
			slowRequested.countDown();
			await(slowRelease);
			serve(exchange, "audio/mpeg", TRACK.length, TRACK.length);
		});
		server.start();
		IntentFilter filter = new IntentFilter("com.garravel.characters.AudioCacheUpdater.broadcast.ERROR");
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "ALREADY_IN_CACHE", "DELETED"}) {
			filter.addAction(BROADCAST + action);
		}
		for (String action : new String[] {"PROGRESS", "CANCELLED", "ERROR"}) {
			filter.addAction("com.garravel.characters.FileDownloader.broadcast." + action);
		}
		// An intent naming categories matches only a filter holding all of them, so broadcasts
		// carrying the default category need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// FileDeleteTask deletes on the calling thread; its completion still comes through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// Lets a held /slow.mp3 handler answer now, instead of waiting out its 10 seconds.
		slowRelease.countDown();
		server.stop(0);
		// A new process holds no index in memory.
		for (String file : new String[] {"audio_cache.dat", "other_cache.dat", "Audio61521_cache.dat"}) {
			AudioCacheService.registerCacheMap(file, null);
		}
	}

	@Test
	public void downloadFetchesTheTrackIntoTheCacheAndSendsThePlayIntentItWasHanded() throws IOException {
		Intent play = new Intent("com.garravel.characters.audio.action.PLAY").setClassName(app, "com.garravel.characters.AudioService");
		// The play intent is wrapped as an immutable PendingIntent, handed over with AUTOPLAY set,
		// and expected back among the other started intents.
		Intent download = download("/track.mp3").putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
		// Starting the cache service starts the download job; runServices runs that job and
		// whatever it starts.
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class, download).create().startCommand(0, 1).get();
		List<Intent> others = runServices();

		String path = service.getCachedPath(url("/track.mp3"));
		assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(url("/track.mp3")));
		assertEquals(path, last(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
		// The last progress broadcast counts every byte of the track, 3000.
		assertEquals(TRACK.length, last("com.garravel.characters.FileDownloader.broadcast.PROGRESS").getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
		assertEquals(path, last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(1, others.size());
		assertEquals(play.getAction(), others.get(0).getAction());
	}

	@Test
	public void aSecondDownloadOfTheSameTrackIsAnsweredFromTheCache() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, download("/track.mp3")).create().startCommand(0, 1);
		runServices();
		received.clear();
		controller.withIntent(download("/track.mp3")).startCommand(0, 2);
		idle();
		// No job is started for the second request, because the index already has the track.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(controller.get().getCachedPath(url("/track.mp3")), last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		// nothing is left downloading, so the ongoing notification goes
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
	}

	@Test
	public void aResponseOfTheWrongTypeOrABrokenConnectionIsAnErrorWithItsReason() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, download("/page.mp3")).create().startCommand(0, 1);
		runServices();
		// The service passes the message on under FILE.
		assertEquals(url("/page.mp3") + " is text/html, not a track", last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));

		controller.withIntent(download("/broken.mp3")).startCommand(0, 2);
		runServices();
		// The message counts the bytes received against those announced: 100 of 1000.
		assertEquals("The connection closed after 100 of 1000 bytes of " + url("/broken.mp3"), last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
		assertEquals(CacheItem.CacheState.ERROR, controller.get().getCacheItem(url("/broken.mp3")).state);
		// The cut-short download leaves no partial file behind in files/audio.
		assertEquals(0, new File(app.getFilesDir(), "audio").list().length);
	}

	@Test
	public void deleteRemovesTheDownloadedFile() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, download("/track.mp3")).create().startCommand(0, 1);
		runServices();
		String path = controller.get().getCachedPath(url("/track.mp3"));
		controller.withIntent(new Intent(ACTION + "DELETE", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url("/track.mp3"))).startCommand(0, 2);
		idle();
		assertFalse(new File(path).exists());
		assertFalse(controller.get().isCached(url("/track.mp3")));
		assertEquals(path, last(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void theIndexWithALegacyScreenIndexMergedInIsSavedAndLoadedAgainAfterARestart() throws IOException {
		// Port 1 is never served; the entry is only a QUEUED record in the legacy index.
		String legacyTrack = "http://127.0.0.1:1/queued.mp3";
		AudioCacheMap legacy = new AudioCacheMap();
		legacy.setState(legacyTrack, CacheItem.CacheState.QUEUED);
		legacy.save(app, "Audio61521_cache.dat", new CancelFlag());

		ServiceController<AudioCacheService> first = connect();
		assertTrue(first.get().hasItem(legacyTrack));
		// Merging removes the legacy file, so a later merge finds nothing to add.
		assertFalse(app.getFileStreamPath("Audio61521_cache.dat").exists());
		first.withIntent(download("/track.mp3")).startCommand(0, 1);
		runServices();
		// The index is expected on disk once destroy and the jobs it starts have run.
		first.destroy();
		runServices();
		// Dropping the in-memory index makes the next service read it from the file, as after a
		// restart.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);

		AudioCacheService again = connect().get();
		assertTrue(again.isCached(url("/track.mp3")));
		assertEquals(CacheItem.CacheState.QUEUED, again.getCacheItem(legacyTrack).state);
	}

	@Test
	public void aRunningDownloadCanBeCancelled() throws InterruptedException {
		AudioCacheService service = connect().get();
		// The test starts FileDownloader with startCommand rather than runServices, so the blocked
		// request runs on that service's own thread and not the test's.
		service.download(url("/slow.mp3"), false, false, null);
		Intent download = shadowOf(app).getNextStartedService();
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
		// Waits until the server holds the request, so the cancel hits a running download.
		assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
		service.cancelDownload(url("/slow.mp3"));
		// The downloader stops itself on CANCEL, and Android then destroys it.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2).destroy();
		slowRelease.countDown();
		// The download's own thread reports its end (the broadcast with the download's extras).
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		while (received.stream().noneMatch(i -> i.getAction().endsWith("FileDownloader.broadcast.CANCELLED") && i.hasExtra(EXTRA + "ACCEPT_HEADER"))
				&& System.nanoTime() < end) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url("/slow.mp3")).state);
		assertFalse(service.isCached(url("/slow.mp3")));
		assertEquals(0, new File(app.getFilesDir(), "audio").list().length);
	}

	@Test
	public void aDownloadThatEndsAfterTheIndexChangedIsRecordedInItsOwnIndex() throws IOException {
		AudioCacheService service = connect().get();
		service.download(url("/track.mp3"), false, false, null);
		// The index is switched before the queued download runs, yet the result must still land in
		// audio_cache.dat.
		service.setCurrentFile("other_cache.dat");
		runServices();
		assertFalse(service.isCached(url("/track.mp3")));
		AudioCacheMap saved = new AudioCacheMap();
		saved.load(app, "audio_cache.dat", new CancelFlag());
		assertTrue(saved.hasFile(url("/track.mp3")));
		assertEquals(service.getCachedPath(url("/track.mp3")), last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void theServicesAnswerAnIncompleteRequestWithAnError() {
		// The downloader gets a source URL but no destination path.
		Intent noPath = new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url("/track.mp3"));
		app.startService(noPath);
		// The updater gets an index file and a path, but nothing to key the entry by.
		Intent noKey = new Intent("com.garravel.characters.AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
				.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "audio_cache.dat").putExtra(EXTRA + "PATH", "/x.mp3");
		app.startService(noKey);
		runServices();
		assertEquals(app.getString(R.string.error_invalid_parameters),
				last("com.garravel.characters.FileDownloader.broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals("/x.mp3", last("com.garravel.characters.AudioCacheUpdater.broadcast.ERROR").getStringExtra(EXTRA + "PATH"));
	}

	/** The service as a screen connects to it: the app's index, and the screen's legacy index merged in. */
	private ServiceController<AudioCacheService> connect() {
		// Created without a start command; setCurrentFile comes before loadAndMerge, so the legacy
		// entries go into the app's index.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		controller.get().setCurrentFile("audio_cache.dat");
		controller.get().loadAndMerge("Audio61521_cache.dat");
		runServices();
		return controller;
	}

	/** Runs the cache's IntentServices that were started, as Android would, until none is left; returns the other intents. */
	private List<Intent> runServices() {
		List<Intent> others = new ArrayList<>();
		// Idles first, so that services started from main-looper work are queued before the loop
		// reads them.
		idle();
		// Idles after each job, since its broadcasts and follow-up starts are posted to the main
		// looper; the loop ends once no started intent is left.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			try {
				// Intents for classes the test can't load are handed back too, through the catch
				// below.
				Class<?> type = Class.forName(intent.getComponent().getClassName());
				if (!IntentService.class.isAssignableFrom(type)) {
					// Not the cache's: the player service, say
					others.add(intent);
					continue;
				}
				// Only create is called, so the IntentService's worker thread never sees the
				// intent. onHandleIntent runs here, synchronously. It must be declared on the
				// class itself, because getDeclaredMethod doesn't search superclasses.
				ServiceController<?> controller = Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create();
				Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
				work.setAccessible(true);
				work.invoke(controller.get(), intent);
				controller.destroy();
			} catch (ClassNotFoundException e) {
				others.add(intent);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		return others;
	}

	private Intent download(String path) {
		return new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url(path));
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent last(String action) {
		// Searches from the end, so the newest broadcast of the action wins; if there is none, the
		// test fails.
		for (int i = received.size() - 1; i >= 0; i--) {
			if (received.get(i).getAction().equals(action)) {
				return received.get(i);
			}
		}
		throw new AssertionError("no broadcast " + action);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(CountDownLatch latch) {
		try {
			// Returns after at most 10 seconds, whether or not the latch opened.
			latch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Answers with the given type and length, sending only the first bytes of the body. */
	private static void serve(HttpExchange exchange, String type, int length, int sent) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, length);
		OutputStream body = exchange.getResponseBody();
		body.write(new byte[sent]);
		body.flush();
		// When fewer bytes than announced were sent, throwing skips the close: the client reads
		// 100 of 1000, and then the connection ends.
		if (sent < length) {
			throw new IOException("connection broken");
		}
		body.close();
	}
}
