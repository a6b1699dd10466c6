package com.garravel.characters;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer. Screens bind to it, hand it their playlist and send it the play,
 * pause, stop, next and previous actions; it broadcasts its state, the position, the now-playing text and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * The state's name() goes out in STATE_CHANGED, and every change is copied into
	 * playlist.playerState.
	 */
	public enum PlaybackState {
		Playing, Paused, Preparing, Stopped
	}

	private static final String ACTION_PLAY = "com.garravel.characters.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.garravel.characters.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.garravel.characters.audio.action.STOP";
	private static final String ACTION_NEXT = "com.garravel.characters.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.garravel.characters.audio.action.PREVIOUS";
	private static final String EXTRA_TRACK_INDEX = "com.garravel.characters.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.garravel.characters.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.garravel.characters.extra.PLAYLIST_LOAD_INTENT";
	/** The cache index that the screens keep their downloaded tracks in. */
	private static final String CACHE_INDEX = "audio_cache.dat";
	/** Tries a failing remote track gets before its error is reported. */
	private static final int MAX_RETRIES = 1;

	/** The running service, reached by the playlist managers' calls; touched on the main thread only. */
	private static AudioService instance;

	/** Times the current track has been retried after an error; screens zero it as they pick a track. */
	public int retryCount;
	/**
	 * Bound to the main looper: positionUpdater and the command actions run here, so the fields
	 * need no locking.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	/**
	 * True only from onPrepared until the next reset. Position, duration, seek and stop reach the
	 * player only while it is true.
	 */
	private boolean prepared;
	// A play request waiting for its playlist to be loaded by its manager
	private boolean autoPlay;
	private String pendingPlaylistId;
	private int pendingIndex;
	private PendingIntent pendingLoad;

	/**
	 * Broadcasts the position every 1000 ms while Playing. It stops re-posting itself once the
	 * state is anything else.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				Intent intent = new Intent("com.garravel.characters.broadcast.POSITION_CHANGED");
				intent.putExtra("com.garravel.characters.extra.SEEK_POSITION", getCurrentPosition());
				broadcast(intent);
				handler.postDelayed(this, 1000);
			}
		}
	};

	/** A playlist manager loaded a playlist: play it if a play request waits for it. Any thread. */
	static void onPlaylistLoaded(final Playlist playlist) {
		// Managers may call from any thread; instance and the pending fields are touched on the
		// main thread only.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (instance != null && instance.isAwaiting(playlist)) {
					// Cleared first, so a second load of the same playlist does not restart the
					// track.
					instance.autoPlay = false;
					instance.setPlaylist(playlist);
					instance.playPicked(instance.pendingIndex);
				}
			}
		});
	}

	/**
	 * A playlist manager expanded source: if a play request waits for it, load it again, which the manager
	 * does once it has saved the expanded playlist. Any thread.
	 */
	static void onPlaylistExpanded(final Playlist source) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (instance != null && instance.isAwaiting(source)) {
					// A null pendingLoad makes this do nothing, and the request keeps waiting.
					instance.requestPlaylist();
				}
			}
		});
	}

	private boolean isAwaiting(Playlist loaded) {
		// Playlists are matched by id only, so a reloaded copy of the awaited playlist matches
		// too.
		return autoPlay && loaded != null && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(positionUpdater);
		player.release();
		// Another instance may already have set itself; only clear the field if it still points
		// here.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The binder holds the service weakly; clients must expect get() to return null.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// PLAY is handled at once; other actions are posted to the handler. Intents that are null
		// or have no action are ignored. START_NOT_STICKY means the system does not restart the
		// service after killing it.
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			onPlay(intent);
		} else if (intent != null && intent.getAction() != null) {
			handler.post(new AudioKeyRunnable(this, intent.getAction()));
		}
		return START_NOT_STICKY;
	}

	/** Carries out a command action. */
	void handleKey(String key) {
		if (ACTION_PAUSE.equals(key)) {
			pause();
		} else if (ACTION_STOP.equals(key)) {
			stop();
		} else if (ACTION_NEXT.equals(key)) {
			// next and previous return false when there is no track to move to, and then playback
			// is left as it is.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(key)) {
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		}
	}

	private void onPlay(Intent intent) {
		// A missing index gives -1, which play() treats as invalid and replaces with the current
		// or first track.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A null playlistId means the track is in the playlist already held.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// The track is in another playlist: have its manager load it, then play
			autoPlay = true;
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			pendingLoad = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			requestPlaylist();
		} else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)
				&& AudioItem.areSame(playlist.getItem(index), currentItem)) {
			// Resume only when paused on the same index and item; anything else restarts the track
			// from its start.
			player.start();
			setState(PlaybackState.Playing);
		} else {
			playPicked(index);
		}
	}

	/** Plays the track the user picked; when shuffling, the other tracks follow it in a newly dealt order. */
	private void playPicked(int index) {
		// The shuffle comes after play, so the picked index is already current when the new order
		// is dealt.
		play(index);
		if (playlist != null && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
			playlist.shuffle();
		}
	}

	private void requestPlaylist() {
		try {
			if (pendingLoad != null) {
				pendingLoad.send();
			}
		} catch (PendingIntent.CanceledException e) {
			// A canceled load intent drops the request, so no later load starts playback.
			autoPlay = false;
		}
	}

	/** Plays the playlist's track index; an invalid index plays the current track, or the first. */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		// Example: index -1 with current index 2 plays track 2; with no current track, next()
		// moves to the first.
		if (!playlist.isValidIndex(index)) {
			index = playlist.getCurrentIndex();
			if (index == -1) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				index = playlist.getCurrentIndex();
			}
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		// The updater is stopped and prepared is cleared before the reset, so nothing reads the
		// player while it is idle.
		handler.removeCallbacks(positionUpdater);
		player.reset();
		prepared = false;
		currentItem = item;
		setState(PlaybackState.Preparing);
		broadcastNowPlaying();
		broadcast(new Intent("com.garravel.characters.broadcast.TRACK_CHANGED"));
		try {
			if (item.isAsset()) {
				AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The descriptor may be closed once setDataSource returns.
				afd.close();
			} else if (isCached(item)) {
				player.setDataSource(AudioCacheService.getCacheMap(CACHE_INDEX).getPath(item.uri));
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Failures in setting the source or starting preparation take the same retry path as
			// player errors.
			failed();
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		handler.removeCallbacks(positionUpdater);
		if (prepared) {
			// stop() needs a prepared player; reset() works in any state.
			player.stop();
		}
		player.reset();
		prepared = false;
		setState(PlaybackState.Stopped);
		broadcastNowPlaying();
		// Stopping also ends the service, and a track's natural end with no next track does the
		// same.
		stopSelf();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		retryCount = 0;
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// AUTOMATIC lets the playlist apply repeat mode at a track's end; false means the end of
		// the playlist.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		failed();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/** The current track can't be played: retry a remote one, else report it and stop. */
	private void failed() {
		// Only non-asset tracks retry, at most MAX_RETRIES times, and onPrepared resets the count.
		// With MAX_RETRIES 1, a remote track that fails twice is retried once and then reported.
		if (currentItem != null && !currentItem.isAsset() && retryCount < MAX_RETRIES) {
			retryCount++;
			play(playlist.getCurrentIndex());
			return;
		}
		// The title is read before anything else changes; a null item is reported with "".
		String title = currentItem == null ? "" : currentItem.title;
		handler.removeCallbacks(positionUpdater);
		player.reset();
		prepared = false;
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.audio_error_unable_to_play, title));
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent("com.garravel.characters.broadcast.STATE_CHANGED");
		intent.putExtra("com.garravel.characters.extra.STATE", newState.name());
		// Always 0 from this service.
		intent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
		intent.putExtra("com.garravel.characters.extra.CURRENT_ITEM", currentItem);
		broadcast(intent);
		if (newState == PlaybackState.Playing) {
			// Removing first keeps a single update chain running when Playing is set twice.
			handler.removeCallbacks(positionUpdater);
			handler.post(positionUpdater);
		}
	}

	private void broadcastNowPlaying() {
		Intent intent = new Intent("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.garravel.characters.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent("com.garravel.characters.broadcast.ERROR");
		intent.putExtra("com.garravel.characters.extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// LocalBroadcastManager matches an intent's categories against the filter, so receivers'
		// filters must list CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// The new playlist takes on the service's state at once.
			playlist.playerState = state;
		}
	}

	/** Whether a play request may start by itself once its playlist has been loaded. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getState() {
		return state;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The position in the current track in ms; -1 when no track is loaded. */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** The current track's length in ms; -1 when no track is loaded. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		if (prepared) {
			player.seekTo(millis);
		}
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Whether a track is loaded, playing or paused. */
	public boolean isPrepared() {
		return prepared;
	}

	/** Whether the current track plays from the network. */
	public boolean isStreaming() {
		// An asset or a cached file plays locally; only the rest counts as streaming.
		return currentItem != null && !currentItem.isAsset() && !isCached(currentItem);
	}

	/** Whether a remote track's file has been downloaded into the cache. */
	private static boolean isCached(AudioItem item) {
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_INDEX);
		// A missing cache map counts as not cached.
		return item.isCacheable() && cache != null && cache.hasFile(item.uri);
	}

	/** The title of the track loaded or being loaded; empty when stopped. */
	public String getNowPlayingText() {
		// "" when stopped, even though currentItem still holds the last track.
		return currentItem == null || state == PlaybackState.Stopped ? "" : currentItem.title;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// OFF without a playlist; setRepeatMode does nothing then.
		return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
