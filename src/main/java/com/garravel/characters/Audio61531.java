/*
 * Runs one playlist screen: it builds or loads a Playlist, lists it in a RecyclerView and steers a
 * bound AudioService with start-service intents, while local broadcasts from that service and from
 * Audio61531_PlaylistManager update the controls. Playback UI follows the service through
 * isPlayingThisPlaylist, so the controls reflect the service only while it holds a playlist isSame
 * as this one. Playlists come straight from resource arrays in onCreate or later through
 * PlaylistManagerReceiver, and adoptPlaylist hands each new one to the service. Track info is
 * fetched when the progress dialog is prepared, and a second dialog shows it from the track*
 * fields.
 */
package com.garravel.characters;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own button, row-click and row context-menu listener, so the adapter built in
 * refreshList and the buttons wired in onCreate call straight back into this activity.
 */
public class Audio61531 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean initialized = true;

  /**
   * One file name goes with every manager LOAD, SAVE and EXPAND request and with createLoadIntent,
   * so all of them work on the same stored playlist.
   */
  private final static String PLAYLIST_FILENAME = "Audio61531_playlist.json";

  /**
   * When the cache connection comes up, the status description file becomes the cache service's
   * current file, and then loadAndMerge is called with this data file.
   */
  private final static String CACHE_STATUS_DESCRIPTION_FILENAME = "audio_cache.dat";
  private final static String CACHE_DATA_FILENAME = "Audio61531_cache.dat";

  /**
   * Address compared by isNewBadHtml: when a live stream's URI equals it, onPrepareDialog shows
   * empty stream info instead of starting a StreamInfoTask. It is saved and restored under
   * LastBad7Html.
   */
  volatile String lastBadHtml;
  private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String SHARED_PREFS_NAME = "com.garravel.characters.AudioActivity";
  /**
   * Dialog 3 is the indeterminate progress dialog whose onPrepareDialog starts the fetch, and
   * dialog 2 shows the result. Code 50 is kept apart from the permission request codes 1 to 3 that
   * requestSetSound uses.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  private static final int REQUEST_WRITE_SETTINGS = 50;


  /**
   * Applies AudioService broadcasts to the controls; onStart registers it and onStop removes it,
   * so it acts only while the activity is started.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
        // Checked first for every action, so playback of some other playlist never moves this
        // screen's seek bar, buttons or title.
        if (!isPlayingThisPlaylist()) {
          return;
        }

        if ("com.garravel.characters.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.garravel.characters.extra.STATE");
          intent.getIntExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
          // valueOf throws if the state extra is absent or names no PlaybackState constant.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

          switch (state) {
            case Preparing:
              // Preparing shows the service's now-playing text and the pause button, and resets
              // the seek bar and time to zero.
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              stopBlinking();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;

            case Stopped:
              // onStop drops seekBar, so a Stopped broadcast may have to look it up again before
              // resetting it.
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              updatePlayPauseButtons(false);
              stopBlinking();
              // The title is blanked only when it holds something other than the no-track text;
              // that text is left in place.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;

            case Playing:
              refreshPlaybackUi();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;

            case Paused:
              updatePlayPauseButtons(false);
              // Pause is marked by blinking the current time; Preparing, Stopped and Playing call
              // stopBlinking instead.
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;
          }
          // Every handled state change ends with all rows redrawn.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }

        if ("com.garravel.characters.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // An absent position extra reads as 0.
            int seekPos = intent.getIntExtra("com.garravel.characters.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPos);
            setCurrentTime(TimeFormatter.format(seekPos));
          }
          return;
        }

        if ("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.garravel.characters.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no-track string. While the service is stopped, any other text
          // is blanked unless the current title is null or already the no-track text, matching the
          // Stopped branch above.
          if (text == null || text.length() == 0) {
            text = getString(R.string.no_track);
          } else if ((audioService != null) &&
                    (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                    (statusText != null) &&
                    (!statusText.equals(getString(R.string.no_track)))) {
            text = "";
          }
          setTrackTitle(text);
          return;

        }

        if ("com.garravel.characters.broadcast.TRACK_CHANGED".equals(action)) {
          // Nothing to do

        } else if ("com.garravel.characters.broadcast.ERROR".equals(action)) {
          // TRACK_CHANGED needs no handling; an ERROR broadcast that carries a message puts that
          // message in the title.
          String errorMessage = intent.getStringExtra("com.garravel.characters.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }

    }
  }


  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garravel.characters.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      }
      if ("com.garravel.characters.SetRingtoneService.ERROR".equals(action)) {
        return;
      }
    }
  }


  /**
   * Takes playlists produced by Audio61531_PlaylistManager, which are handed over through its
   * static getCurrentPlaylist rather than in the intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.garravel.characters.Audio61531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it asks whether the service holds no playlist
        // or the one this screen had; only then does the new playlist go to the service below.
        boolean replacePlaylist = ((audioService != null) &&
                                   ((audioService.getPlaylist() == null) ||
                                    (audioService.getPlaylist()).isSame(playlist)));
        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        Playlist tempPlaylist = Audio61531_PlaylistManager.getCurrentPlaylist();
        if (tempPlaylist != null) {
          playlist = tempPlaylist;
          // The activity's shuffle and repeat icons always reflect the saved modes.
          playlist.repeatMode = savedRepeatMode;
          // The modes stored in preferences override whatever modes the loaded playlist carries,
          // so the icons and the playlist agree.
          playlist.shuffleMode = savedShuffleMode;

          // playlist was just assigned, so adoptPlaylist gets the same object that it also
          // compares against as this screen's playlist.
          adoptPlaylist(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Only the LOADED branch saves here; the expand request built in openPlaylistManager
          // carries SAVE_AFTER_EXPANDING instead.
          savePlaylist();
          if (replacePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          refreshPlaybackUi();
          // A paused player on this playlist gets its blinking time back, as onServiceConnected
          // also does.
          if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }

      } else if ("com.garravel.characters.Audio61531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing stored could be loaded, so the playlist is built again from the resource arrays
        // through an EXPAND request.
        openPlaylistManager();

      } else if ("com.garravel.characters.Audio61531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean replacePlaylist = ((audioService != null) &&
                                   ((audioService.getPlaylist() == null) ||
                                    (audioService.getPlaylist()).isSame(playlist)));
        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        Playlist tempPlaylist = Audio61531_PlaylistManager.getCurrentPlaylist();
        if (tempPlaylist != null) {
          playlist = tempPlaylist;
          // The activity's shuffle and repeat icons always reflect the saved modes.
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;

          adoptPlaylist(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (replacePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        // Reached whether or not a playlist arrived, so the spinner started by openPlaylistManager
        // stops either way.
        stopRefreshAnimation();
        return;

      } else if ("com.garravel.characters.Audio61531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do

      } else if ("com.garravel.characters.Audio61531.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws on an unknown status name. An expansion error stops the spinner;
          // loading and saving errors leave the screen as it is.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
              return;
            }
            case ERROR_LOADING: {
              break;
            }
            case ERROR_SAVING: {
              break;
            }
          }
        }
      }
    }
  }


  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Nothing to do
    }
  }


  /**
   * Background pass over the playlist that reconciles the cache service's record of each item with
   * the file on disk and with what the player is doing; doInBackground returns Boolean true when
   * any record changed. No constructor sets activity, so it must be assigned before execute.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio61531 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean result = false;

      // With no playlist or no cache service nothing is checked and the result is false.
      if ((currentPlaylist != null) && (activity.cacheService != null)) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean playerIsPlayingThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
          // When the player is on another playlist, items are compared with AudioItem.empty()
          // instead of the service's current item.
          AudioItem currentItem = playerIsPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int len = activity.playlist.size();
          // isCancelled is checked before each item, so a cancel from onStop ends the pass early;
          // null items are skipped.
          for (int i = 0; (i < len) && !isCancelled(); ++i) {
            AudioItem item = (activity.playlist).getItem(i);
            if (item == null) {
              continue;
            }
            String fromUri = item.uri;
            boolean isCurrentItem = item.isSameTrack(currentItem);

            // Handle the item according to its current status
            if (activity.cacheService.hasItem(fromUri)) {
              CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

              // Make sure internal cache items existence matches cache setting
              if (cacheItem.downloaded) {
                // A record flagged downloaded is unflagged when caching is off or the cached file
                // is gone; with caching on and the file present nothing changes.
                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                  activity.cacheService.setItemDownloaded(fromUri, false);
                  result = true;
                }

              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // A DOWNLOADED state without the flag is repaired: the flag is set if caching is
                // on and the file exists, otherwise the state drops to NONE. Either outcome counts
                // as a change.
                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                  activity.cacheService.setItemDownloaded(fromUri, true);
                } else {
                  activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                }
                result = true;
              }

              // Recover states that can get held while changing activities
              CacheItem.CacheState cacheState = cacheItem.state;
              // QUEUED items are queued again while auto-download is on, but only if they are
              // cacheable and not live streams.
              if (downloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                if (item.isCacheable() && !item.type.isLiveStream()) {
                  activity.cacheService.queueDownload(item.uri);
                }

              } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                          (cacheState == CacheItem.CacheState.STREAMING)) &&
                         (!playerIsPlayingThisPlaylist || !isCurrentItem)) {
                // PLAYING or STREAMING left on an item the player is not on is reset to STOPPED.
                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                result = true;
              }
            }

            // The current item's state then follows the player: STREAMING or PLAYING while
            // playing, depending on isStreaming, PAUSED while paused, and unchanged otherwise.
            if (playerIsPlayingThisPlaylist && isCurrentItem) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                } else {
                  activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                }
                result = true;

              } else if (activity.audioService.isPaused()) {
                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                result = true;
              }
            }
          }

        } else {
          // Without a bound player only the downloaded-flag and file checks run, and no playback
          // state is touched.
          int len = activity.playlist.size();
          for (int i = 0; (i < len) && !isCancelled(); ++i) {
            AudioItem item = (activity.playlist).getItem(i);
            if (item == null) {
              continue;
            }
            String fromUri = item.uri;
            if (activity.cacheService.hasItem(fromUri)) {
              CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
              if (cacheItem.downloaded) {
                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                  continue;
                }
                activity.cacheService.setItemDownloaded(fromUri, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                  activity.cacheService.setItemDownloaded(fromUri, true);
                } else {
                  activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                }
              }
              result = true;
            }
          }
        }

      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      return new Boolean(result);
    }

    @Override
    protected final void onCancelled() {
      // Nothing to do
    }

    @Override
    protected final void onPostExecute(Object result) {
      // A cancelled task or a pass with no changes skips the redraw.
      Boolean changed = (Boolean)result;
      if (!isCancelled() && changed && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }


  private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * serviceStarting marks a bind already requested, so onStart doesn't bind again before
   * onServiceConnected; onStop clears both flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  /**
   * The four *MenuEnabled switches gate both adding the context-menu entries and acting on them;
   * shareActionEnabled decides whether the options menu keeps its share item.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  private Playlist playlist;
  private PlayerType playerType = PlayerType.STREAM;

  private SeekBar seekBar;
  /**
   * Content of track-info dialog 2: its onPrepareDialog reads these fields, setTrackInfo fills
   * them for stream results, and onSaveInstanceState and onCreate carry them across recreation
   * under TrackInfo* keys.
   */
  int trackInfoScrollY;
  // Whether the track info dialog is showing
  boolean showingTrackInfo;
  String trackTitle;
  String trackYear;
  String trackArtist;
  String trackAlbum;
  String trackDescription;
  String trackShoutcast;
  private View trackInfoView;
  /**
   * Item whose info is wanted: set before dialog 3 is shown, read by its onPrepareDialog, cleared
   * when a result is shown, and saved so a recreated activity knows a fetch was under way, which
   * makes onCreate ask for a load with max age 0.
   */
  AudioItem infoItem;
  /**
   * Running fetch; cancelled in onDestroy and when the progress dialog is cancelled.
   */
  TrackInfoTask infoTask;
  private TextView currentTimeView;
  private TextView totalTimeView;

  private TextView titleView;
  /**
   * Last text given to setTrackTitle. Several checks compare it with the no-track string, and it
   * is saved under StatusText.
   */
  private String statusText;

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * themeColor -1 means unset, and onCreate replaces it with AppColors.getDefaultColor;
   * applyThemeColors recomputes primaryColor and accentColor.
   */
  int themeColor = -1;
  private int primaryColor = -536870913;
  private int accentColor = -536870913;
  private int controlsBackgroundColor;

  // Track where we are in the multi-step process of handling
  // the user tapping on a menu item for setting a tone
  private int pendingRequest = -1;
  /**
   * -1 in either means nothing pending. They carry the request and row through the permission
   * dialogs and are reset once the request runs or is refused.
   */
  private int pendingIndex = -1;

  private Toast toast = null;
  private LocalBroadcastManager broadcastManager;

  private boolean retainingInstance;
  private MenuItem refreshItem;
  /**
   * refreshPending means the spinner was asked for before refreshItem existed, and
   * onCreateOptionsMenu starts it once the menu is built; needsRefresh decides whether the menu
   * keeps its refresh item.
   */
  private boolean refreshPending;
  private boolean needsRefresh;
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  /**
   * autoPlayTrack is -1 unless the AutoPlayTrack intent extra names a track; refreshList or
   * onServiceConnected consumes it, whichever finds both a playlist and a service.
   */
  private int autoPlayTrack = -1;
  private boolean blinkVisible = false;

  /**
   * A no-argument Handler binds to the looper of the thread that creates the activity, so
   * runnables posted by showTrackInfo and onPrepareDialog run there.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;

  private CacheSyncTask cacheTask;
  private CacheConnectionHolder infoDialogTask;

  private AudioService audioService;
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder's serviceRef yields the service object; the cast assumes an AudioService is
      // behind it.
      audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();
      if (audioService != null) {
        if (isPlayingThisPlaylist()
        && (audioService.getState() == AudioService.PlaybackState.Paused)) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }

      if (playlist != null) {
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          // A service with no playlist, or an empty one, gets this screen's playlist with autoplay
          // off.
          if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

          } else {
            // If the service already holds the same playlist, this screen switches to the
            // service's object so that its current index and player state show, and the adapter is
            // pointed at it.
            boolean replacePlaylist = playlist.isSame(servicePlaylist);
            if (replacePlaylist) {
              playlist = servicePlaylist;
              audioService.retryCount = 0;
              audioService.setAutoPlay(false);
              PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          }

          // A specific autoplay track takes priority over autoPlayPending, which plays from index
          // 0; both are cleared after use.
          if (autoPlayTrack >= 0) {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayPending = false;

          } else if (autoPlayPending) {
            playTrack(0);
            autoPlayPending = false;
          }
        }
      }

      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private AudioCacheService cacheService;
  private boolean cacheBound;
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // Once bound, the cache service is given its status file first and then the data file to
      // merge, in that order.
      cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
      cacheBound = true;
      cacheService.setCurrentFile(CACHE_STATUS_DESCRIPTION_FILENAME);
      cacheService.loadAndMerge(CACHE_DATA_FILENAME);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      infoDialogTask = null;
    }
  };

  // Blinks the current time while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Each tick applies blinkVisible and then flips it, so ticks alternate between showing and
      // hiding the current time; stopBlinking makes it visible again.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      // Updates the seek bar and current time, then reposts itself after 1000 ms only while the
      // service says it is playing, so the loop stops by itself after a pause or stop. A position
      // of -1 shows 0:00.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000L);
          }
        }
      }
    }
  };

  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Builds the share text for one item: the title with any artist, album and year in parentheses,
   * plus the URI for remote items, all wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Album
        // without artist gives "Song (Album, 1999)", year alone gives "Song (1999)", and with none
        // of the three the title stays bare.
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // Remote items also carry their URI after a space, as "Song (A, 1999) " followed by the
        // URI.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        // Without a title the URI alone is used; if the URI is empty too, the text stays empty.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    // The result always passes through the listening_to format, even when text is empty.
    return getString(R.string.listening_to, text);
  }

  /**
   * Starts setting a row as a ringtone, notification or alarm sound (request 1, 2 or 3) once
   * WRITE_EXTERNAL_STORAGE is held. The request and row wait in pendingRequest and pendingIndex
   * while a permission dialog is open.
   */
  private void requestSetSound(int request, int index) {
    pendingRequest = request;
    pendingIndex = index;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // When the system wants a rationale, a confirm dialog comes first: OK asks for the
      // permission with pendingRequest as its request code, while Cancel or dismissing resets both
      // pending fields.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio61531.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequest);
                    return;
                  default:
                    pendingRequest = -1;
                    pendingIndex = -1;
                    return;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingIndex = -1;
              }
            });
        return;
      }
      // Otherwise the permission is asked for directly, and onRequestPermissionsResult finishes
      // the job under the same code.
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
      return;
    }
    // Already granted: request 1 maps to sound type 1, 2 to 2 and 3 to 4, the values
    // getSoundTypeName accepts. Other requests do nothing.
    switch (request) {
      case 1:
        setSound(index, 1);
        break;
      case 2:
        setSound(index, 2);
        break;
      case 3:
        setSound(index, 4);
        break;
      default:
        break;
    }
    pendingRequest = -1;
    pendingIndex = -1;
  }

  /**
   * Fills the dialog fields from a stream result. Artist, album and year are cleared because a
   * StreamInfo supplies none of them here.
   */
  private void setTrackInfo(AudioItem item, StreamInfo info) {
    String shoutcast;
    // != compares references, so only null or the very object that StreamInfo.empty() returns
    // takes the plain branch.
    if (info != null && info != StreamInfo.empty()) {
      String separator = System.getProperty("line.separator");
      // With a song title, the item title and the song title are joined by two line separators:
      // "Radio" and "Song" give "Radio", a blank line, then "Song".
      trackTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
      // Five lines: online or offline depending on whether status is nonzero, current and unique
      // listeners, peak listeners, max listeners, and bitrate, each formatted from a string
      // resource.
      shoutcast = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners,
              info.currentListeners, info.uniqueListeners)).append(separator)
          .append(getString(R.string.metadata_peak_listeners,
              info.peakListeners)).append(separator)
          .append(getString(R.string.metadata_max_listeners,
              info.maxListeners)).append(separator)
          .append(getString(R.string.metadata_bitrate,
              info.bitrate)).toString();
    } else {
      trackTitle = item.title;
      shoutcast = "";
    }
    trackShoutcast = shoutcast;
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }

  /**
   * Entry point for stream results. infoTask and infoItem are cleared at once so that a save in
   * between doesn't store a finished fetch, and the dialog swap is posted to handler.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info) {
    infoTask = null;
    infoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          // Fields are set before showDialog, so dialog 2's onPrepareDialog, which reads them
          // while showingTrackInfo is true, sees the new values; the scroll goes back to the top.
          setTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Tints the shuffle button accentColor for SEQUENTIAL and primaryColor for SHUFFLE.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = accentColor;
          break;
        case SHUFFLE:
          color = primaryColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to this screen's playlist and to the service's, updates the icon,
   * stores the mode under PLAYLIST_MODE and toasts msgText if given; menu choices pass null and
   * stay silent.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msgText) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service's playlist is reshuffled only when hasSameOrder says it differs from the local
      // one, or when there is no local playlist.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences preferences = getModePreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (msgText != null && msgText.length() > 0) {
      showToast(msgText);
    }
  }

  /**
   * OFF shows the plain repeat drawable in accentColor; ONE_TRACK shows the repeat-one drawable
   * and ALL_TRACKS the plain one, both in primaryColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = accentColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = primaryColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the repeat mode on the service and the playlist, updates the icon, stores the mode under
   * REPEAT_MODE for getRepeatMode, and toasts msgText when it is non-empty.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String msgText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getModePreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (msgText != null && msgText.length() > 0) {
      showToast(msgText);
    }
  }

  /**
   * OK and Cancel share one listener, which tells them apart by its which argument; the cancel
   * listener covers dismissal without a button.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Pause shows only while the service is playing this screen's playlist; otherwise play shows.
    // Both buttons are looked up on first use.
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True only with a bound cache service, a non-empty name, and a file at the path the service
   * maps that name to.
   */
  private boolean cachedFileExists(String path) {
    return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
  }

  /**
   * True for any non-null URI that differs from lastBadHtml, which includes every non-null URI
   * while lastBadHtml is null.
   */
  private boolean isNewBadHtml(String uri) {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * Asks the user first, then opens the system write-settings screen for this package;
   * onActivityResult under code 50 resumes with requestSetSound if access was given. Declining or
   * dismissing clears the pending fields.
   */
  private void requestWriteSettings(int request, int index) {
    pendingRequest = request;
    pendingIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.garravel.characters"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                return;
              }
              default:
                pendingRequest = -1;
                pendingIndex = -1;
                return;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequest = -1;
            pendingIndex = -1;
          }
        });
  }

  /**
   * Hands a new playlist to the service while keeping it on the track being played. Both callers
   * assign playlist first, so playlist and newPlaylist are the same object here.
   */
  private void adoptPlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        // When the service's playlist doesn't match, it must at least be isSame as the new one;
        // otherwise the service is left as it is.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSame(newPlaylist)) {
            return;
          }
          // The service's own index is kept if it still points at the item being played; otherwise
          // the current item is looked up in the new playlist by item, then by URI. Example: index
          // 3 now holds another item and the playing item sits at 5 in the new list, so 5 is used.
          // An invalid index leaves the new playlist's index unchanged.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The player's state is copied so the new playlist reports it; the service then gets the
        // playlist with its retry count reset.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // One Toast is created on first use and reused, with its text replaced for each message;
      // null or empty messages show nothing.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void setSound(int index, int soundType) {
    // Checks run in order, each failure ending with a long toast: external storage mounted, a
    // playlist, a valid row, not a live stream, and for ringtones (type 1) a phone radio.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The work is handed to SetRingtoneService with the item, the playlist folder and the
          // sound type.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.garravel.characters.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.garravel.characters.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.garravel.characters.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Makes index current locally and, when the adapter has a row there and a service is known,
   * gives the service this playlist with autoplay off and sends a play intent carrying the index.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.garravel.characters.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping titleView makes the next setTrackTitle look the view up again.
      titleView = null;
      // If not bound yet, the same play intent is used to bind and onServiceConnected refreshes
      // the UI, so refreshPlaybackUi runs here only when already bound.
      if (!serviceBound) {
        serviceStarting = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Maps sound type 1, 2 or 4 to its display name; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    int resId;
    if (soundType != 4) {
      switch (soundType) {
        case 1:
          resId = R.string.ringtone;
          break;
        case 2:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * statusText is recorded even when the title view can't be found.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Asks the playlist manager to build the playlist from the resource arrays. The base playlist,
   * with asset path, stored modes and owner class, is set through the static setCurrentPlaylist
   * before startService; the receiver stops the spinner started here on PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status.
   */
  private void openPlaylistManager() {
    Intent intent = new Intent("com.garravel.characters.Audio61531.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio61531_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.assetPath = "Audio61531/playlist_463227_492409_61531";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio61531_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILES_RES_ID", R.array.Audio61531_track_files);
    intent.putExtra("com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio61531_track_titles);
    intent.putExtra("com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio61531_track_descriptions);
    intent.putExtra("com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio61531_track_types);
    intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist, scrolls to the
   * saved listIndex, and then starts any pending autoplay.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio61531));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
        // || binds looser than &&, so playback starts when the service is stopped, or when it is
        // paused on a different playlist: paused on this playlist or playing anything starts
        // nothing. The requested track is consumed either way.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Without autoPlayPending nothing more happens and the flag is not touched.
        if (!autoPlayPending) {
          return;
        }
        boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Modes live in a named preferences file rather than in getPreferences, whose file is tied to
   * this activity class.
   */
  private SharedPreferences getModePreferences() {
    return getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
  }

  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences preferences = getModePreferences();
    Playlist.RepeatMode repeatMode;
    if (preferences != null) {
      // valueOf returns a constant or throws, so the playlist, service and OFF fallbacks apply
      // only when no preferences object is returned; a stored name that is no constant throws.
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      repeatMode = null;
    }
    if (repeatMode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences preferences = getModePreferences();
    Playlist.ShuffleMode shuffleMode;
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      shuffleMode = null;
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row (0 when there is none) for refreshList to scroll back to,
   * plus the playlist's player state and current index. Nothing is saved before the layout manager
   * exists.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The test the playback updates rely on: a bound service whose playlist isSame as this screen's.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
  }

  /**
   * Before API 23 there is no runtime write-settings check, so access counts as granted.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // Counts as having telephony unless the phone type is PHONE_TYPE_NONE; a null TelephonyManager
    // also counts as having it.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void startRefreshAnimation() {
    boolean pending;
    // With no refresh item yet, refreshPending asks onCreateOptionsMenu to start the animation
    // later.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.b(refreshItem);
      pending = false;
    } else {
      // The menu item is not there yet; start once the menu is created
      pending = true;
    }
    refreshPending = pending;
  }

  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.a(refreshItem);
    }
    refreshPending = false;
  }

  /**
   * Syncs the seek bar, times, title and play/pause buttons with the service when it plays this
   * playlist, and otherwise resets them all to the no-track state. The seek bar is looked up on
   * each call because onStop drops it.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        // Before the player is prepared, the seek bar is only enabled and zeroed; duration and
        // position are read once it is prepared.
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The service's text replaces the title only when nothing or the no-track text is shown,
          // so an error message stays.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String currentTime;
          if (position != -1) {
            seekBar.setProgress(position);
            currentTime = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTime(currentTime);
          int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            // Starts the one-second progress loop while playing.
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // User drags seek the service only while it plays this playlist, but the time text follows
        // the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      // Not this playlist: the controls go idle, blinking stops and the rows are redrawn.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.garravel.characters.Audio61531.PlaylistManager.action.SAVE", null, this,
        Audio61531_PlaylistManager.class);
    intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The playlist travels through the manager's static setCurrentPlaylist, set before the SAVE
    // service is started.
    Audio61531_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Stops the timer and leaves the time visible whatever phase the blink was in; does nothing
   * before currentTimeView has been looked up.
   */
  private void stopBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Item ids carry the row position and group ids the action: 6 track info (only for an existing
   * item), 1 ringtone (only with telephony), 2 notification, 3 alarm, 4 share.
   * onContextItemSelected reads both back.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected void onDestroy() {
    // Cancels any running fetch and drops the service reference before the base teardown.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    infoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio61531_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return parentHelper.isReachable(Audio61531.this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    // Play, pause and stop go to the service as intents; prev and next move the service when it
    // plays this playlist and otherwise only the local cursor.
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Play starts from the playlist's current index, or 0 with no playlist, on player type 0.
        intent.putExtra("com.garravel.characters.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        return;
      }
      // The local cursor moves and the rows are redrawn, so the highlighted track changes without
      // any playback.
      if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast each way.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // Item id -1 carries no row, so the base class handles it.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Info request: the item is stored in infoItem and dialog 3 is shown; that dialog's
    // onPrepareDialog starts the fetch.
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem infoTarget = playlist.getItem(itemId);
        if (infoTarget != null) {
          infoTarget.type.isLiveStream();
          infoItem = infoTarget;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
      return true;
    }

    switch (groupId) {
      // Sound settings check system write access first; without it, requestWriteSettings asks and
      // the request resumes later through onActivityResult.
      case 1:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            requestSetSound(1, itemId);
            return true;
          }
          requestWriteSettings(1, itemId);
          return true;
        }
        break;

      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestSetSound(2, itemId);
            return true;
          }
          requestWriteSettings(2, itemId);
          return true;
        }
        break;

      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestSetSound(3, itemId);
            return true;
          }
          requestWriteSettings(3, itemId);
          return true;
        }
        break;

      // Share sends the item's now-playing text as plain text, falling back to the app label.
      // Without a playlist or item a toast shows and the case falls through to return true.
      case 4:
        if (shareMenuEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem shareItem = playlist.getItem(itemId);
            if (shareItem != null) {
              String text = buildNowPlayingText(shareItem);
              String message = text.length() == 0
                  ? getString(R.string.listening_to, AppColors.getLabel(this, themeColor)) : text;
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, message);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        break;

      case 11:
        // Download the item and play it when done
        if (playlist != null) {
          // Download-then-play: a play intent for this row, carrying the playlist id, manager
          // prefix, optional title and a PendingIntent that reloads the stored playlist, is
          // wrapped as a PendingIntent and given to the bound cache service, or to a DOWNLOAD
          // intent when the cache service is not bound. Live streams and uncacheable items are
          // skipped.
          AudioItem downloadItem = playlist.getItem(itemId);
          if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = downloadItem.title;
            Intent playIntent = new Intent("com.garravel.characters.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.garravel.characters.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.garravel.characters.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.garravel.characters.extra.PLAYLIST_MANAGER_PREFIX",
                Audio61531_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.garravel.characters.extra.TITLE", title);
            }
            Intent loadIntent = Audio61531_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            playIntent.putExtra("com.garravel.characters.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (pendingPlay != null) {
              if (cacheService != null) {
                cacheService.download(downloadItem.uri, false, true, pendingPlay);
              } else {
                Intent downloadIntent = new Intent("com.garravel.characters.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.garravel.characters.extra.FROM_URI", downloadItem.uri);
                downloadIntent.putExtra("com.garravel.characters.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.garravel.characters.extra.AUTOPLAY_INTENT", pendingPlay);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              return true;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        return true;

      // Queues a plain download through the bound cache service, or with a DOWNLOAD intent with
      // autoplay off.
      case 12:
        if (playlist != null) {
          AudioItem downloadItem = playlist.getItem(itemId);
          if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.queueDownload(downloadItem.uri);
              return true;
            }
            Intent downloadIntent = new Intent("com.garravel.characters.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.garravel.characters.extra.FROM_URI", downloadItem.uri);
            downloadIntent.putExtra("com.garravel.characters.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
        }
        return true;

      // Cancelling needs the bound cache service; without it nothing happens.
      case 13:
        if (playlist != null && cacheService != null) {
          AudioItem downloadItem = playlist.getItem(itemId);
          if (downloadItem != null) {
            cacheService.cancelDownload(downloadItem.uri);
            return true;
          }
        }
        return true;

      // Both groups play the row.
      case 14:
      case 15:
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        return true;

      // Pause and stop act only on the row the service is playing from this playlist, with retries
      // reset and autoplay off.
      case 16:
        if (audioService != null && playlist != null
            && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return true;
        }
        return true;

      case 17:
        if (audioService != null && playlist != null
            && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return true;
        }
        return true;

      case 18:
        // Rewind the track to its start
        if (audioService != null && playlist != null) {
          // Rewind: the row being played is seeked to 0 and its stored progress reset; any other
          // row only has its stored progress reset, which needs the cache service.
          boolean changed = false;
          if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(itemId), 0);
            }
            changed = true;
          } else if (cacheService != null) {
            cacheService.setItemProgress(playlist.getUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;

      // Deletes the cached file through the bound service, or with a DELETE intent when not bound.
      case 19:
        if (playlist != null) {
          AudioItem cachedItem = playlist.getItem(itemId);
          if (cachedItem != null) {
            if (cacheService != null) {
              cacheService.deleteCached(cachedItem.uri);
              return true;
            }
            Intent deleteIntent = new Intent("com.garravel.characters.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.garravel.characters.extra.FROM_URI", cachedItem.uri);
            startService(deleteIntent);
            return true;
          }
        }
        return true;

      default:
        // Unknown groups above 4 go to the base class; the rest are reported as handled.
        if (groupId > 4) {
          return super.onContextItemSelected(item);
        }
        break;
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saves the list position and player state each time the screen is paused, so refreshList can
    // restore the scroll.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Return from the write-settings screen: retries requestSetSound with the stored request if
    // access is now granted, otherwise clears the pending fields.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if ((pendingRequest != -1) && (pendingIndex != -1)) {
          requestSetSound(pendingRequest, (pendingIndex));
        }
      }
      else {
        // Reset; user refused to provide permission
        pendingRequest = -1;
        pendingIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Granted results for codes 1 to 3 map to sound types 1, 2 and 4. The pending fields are reset
    // afterwards for every code, including codes passed to super.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequest = -1;
    pendingIndex = -1;
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Builds the screen: inflates the controls, wires the buttons, restores saved dialog and title
   * state, then gets a playlist either from the resource arrays at once or by asking the playlist
   * manager to load one.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio61531_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // A null inflate result hides the stub.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // The recycler view is used without a null check here and in several handlers, so the layout
    // must provide it.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (themeColor == -1) {
      themeColor = AppColors.getDefaultColor(this);
    }

    final String STATUS_TEXT = "StatusText";
    final String GETTING_TRACK_INFO = "GettingTrackInfo";
    final String REFRESH_PENDING = "StartProgressWhenActionReady";
    final String NEED_REFRESH = "NeedRefreshAction";
    final String SHOULD_EXPAND_PLAYLIST = "PlaylistIsExpandable";

    final String TRACK_INFO_TITLE = "TrackInfoTitle";
    final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    final String TRACK_INFO_YEAR = "TrackInfoYear";
    final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    boolean gettingInfo = false;
    if (savedInstanceState != null) {
      // Restore value of members from saved state
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The keys read here match those written in onSaveInstanceState; a saved infoItem means a
      // fetch was in progress.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      infoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      if (infoItem != null) {
        gettingInfo = true;
      }
      trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
        refreshPending = savedInstanceState.getBoolean(REFRESH_PENDING);
        needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
        playlistExpandable = savedInstanceState.getBoolean(SHOULD_EXPAND_PLAYLIST);
    }

    final Intent intent = getIntent();
    if (intent != null) {
      // The default of -1 means no specific track.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;
    // When the manager isn't already loading, an expandable playlist is requested from storage and
    // the reply comes through PlaylistManagerReceiver.
    if (!Audio61531_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio61531_track_types, R.array.Audio61531_track_files);
      if (playlistExpandable) {
          needsRefresh = true;
        long maxAgeMillis;
        // A track-info dialog showing or pending sets max age 0; otherwise it is 86,400,000 ms,
        // which is 24 hours.
        if (showingTrackInfo || gettingInfo) {
          maxAgeMillis = 0L;
        } else {
          maxAgeMillis = 86400000L;
        }
        Intent loadIntent = new Intent("com.garravel.characters.Audio61531.PlaylistManager.action.LOAD",
                                       null,
                                       this,
                                       Audio61531_PlaylistManager.class);
        loadIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);

      } else {
        // A fixed playlist is built straight from the resource arrays with the stored modes and
        // shown at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetPath = "Audio61531/playlist_463227_492409_61531";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                  R.array.Audio61531_track_files,
                  R.array.Audio61531_track_titles,
                  R.array.Audio61531_track_descriptions,
                  R.array.Audio61531_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshList();
      }
    } else {
        // A load is already under way: expandability is decided only on a fresh start, and a
        // running expansion restarts the spinner.
        if (savedInstanceState == null) {
          playlistExpandable = Playlist.isExpandable(this, R.array.Audio61531_track_types, R.array.Audio61531_track_files);
            needsRefresh = playlistExpandable;
        }
      if (Audio61531_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd();

    // Retrieve the WINDOW_SERVICE for getting the display rotation
    WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    applyThemeColors(-1);
  }

  private void applyThemeColors(int themeColor) {
    View existingView;

    // -1 takes the primary color from the toolbar theme when one resolves; any other value is used
    // as is. accentColor starts equal to primaryColor and becomes the theme's secondary color when
    // the theme resolves. Transport buttons and texts get primaryColor, shuffle and repeat get
    // accentColor.
    if (themeColor == -1) {
      int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
          primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
      }
    } else {
      primaryColor = themeColor;
    }
    accentColor = primaryColor;

    int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
        accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId), primaryColor);
    }

    existingView = (ImageView)findViewById(R.id.play);
    if (existingView != null) {
      ImageView imageView = (ImageView)existingView;
        imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    existingView = (ImageView)findViewById(R.id.pause);
    if (existingView != null) {
      ImageView imageView = (ImageView)existingView;
        imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    existingView = (TextView)findViewById(R.id.track_title);
    if (existingView != null) {
        ((TextView)existingView).setTextColor(primaryColor);
    }
    existingView = (TextView)findViewById(R.id.time_current);
    if (existingView != null) {
        ((TextView)existingView).setTextColor(primaryColor);
    }
    existingView = (ImageView)findViewById(R.id.prev);
    if (existingView != null) {
      ImageView imageView = (ImageView)existingView;
        imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    existingView = (ImageView)findViewById(R.id.next);
    if (existingView != null) {
      ImageView imageView = (ImageView)existingView;
        imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    existingView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (existingView != null) {
      ImageView imageView = (ImageView)existingView;
        imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    existingView = (ImageView)findViewById(R.id.indicator_repeat);
    if (existingView != null) {
      ImageView imageView = (ImageView)existingView;
        imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

      existingView = (TextView)findViewById(R.id.time_total);
      if (existingView != null) {
          ((TextView)existingView).setTextColor(primaryColor);
      }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      // The OK button and cancelling both clear showingTrackInfo, so onPrepareDialog and the saved
      // state know the dialog is closed.
      case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(trackInfoView);
        builder.setPositiveButton(
          android.R.string.ok,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          }
        );
        builder.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          }
        );
        return builder.create();
      }

      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog gettingInfoDialog = new ProgressDialog(this);
        gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
        gettingInfoDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running fetch and removes the dialog; with no
        // task there is nothing to undo.
        gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              infoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });

        return gettingInfoDialog;
      }

      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Refills dialog 2 from the track fields each time it is shown, and for dialog 3 starts the info
   * fetch for infoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      // Nothing is filled while showingTrackInfo is false or before the view is inflated.
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView textView;
        View headingView;
        View lineView;

        textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          // An empty or null title falls back to the no-title string.
          String title = (trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title);
          textView.setText(title);
        }

        headingView = (View)trackInfoView.findViewById(R.id.artist_heading);
        lineView = (View)trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // A section's heading, divider and text show together only when its field is non-empty,
        // otherwise all three are GONE; the same pattern repeats for album, year, stream text and
        // description.
        if ((trackArtist != null) && (trackArtist.length() > 0)) {
          if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackArtist);
              textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
              headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
              lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
              textView.setVisibility(View.GONE);
          }
        }

        headingView = (View)trackInfoView.findViewById(R.id.album_heading);
        lineView = (View)trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
          if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackAlbum);
              textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
              headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
              lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
              textView.setVisibility(View.GONE);
          }
        }

        headingView = (View)trackInfoView.findViewById(R.id.year_heading);
        lineView = (View)trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackYear != null) && (trackYear.length() > 0)) {
          if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackYear);
              textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
              headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
              lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
              textView.setVisibility(View.GONE);
          }
        }

        headingView = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = (View)trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
          if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackShoutcast);
              textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
              headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
              lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
              textView.setVisibility(View.GONE);
          }
        }

        headingView = (View)trackInfoView.findViewById(R.id.description_heading);
        lineView = (View)trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackDescription != null) && (trackDescription.length() > 0)) {
          if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackDescription);
              textView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the text is laid out, restoring the offset
            // held in trackInfoScrollY.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(
                new Runnable() {
                  @Override
                  public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                  }
                }
              );
            }
          }
        } else {
          if (headingView != null) {
              headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
              lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
              textView.setVisibility(View.GONE);
          }
        }
      }

    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      AudioItem item = infoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // Live streams use a StreamInfoTask unless their URI equals lastBadHtml, in which case
          // empty stream info is shown at once.
          if (isNewBadHtml(item.uri)) {
            infoItem = item;

            Audio61531TrackInfoLoadListener activityTask = new Audio61531TrackInfoLoadListener(Audio61531.this, item);
            StreamInfoTask streamTask = new StreamInfoTask(activityTask);
            infoTask = streamTask;
            streamTask.execute(new String[]{item.uri});

          } else {
            StreamInfo nullTrackInfo = StreamInfo.empty();
            showTrackInfo(item, nullTrackInfo);
          }

        } else {
          infoItem = item;

          Audio61531TrackInfoReadyCallback activityTask = new Audio61531TrackInfoReadyCallback(Audio61531.this, item);
          // Assets are opened under the playlist folder when one is set: folder "music" and uri
          // "a.mp3" open "music/a.mp3".
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(activityTask);
            infoTask = assetTask;
            try {
              String fileName = item.uri;
              String folder = (playlist != null) ? playlist.folder : null;
              if ((folder != null) &&
                  (!"".equals(folder))) {
                fileName = folder + '/' + fileName;
              }
              AssetFileDescriptor assetDescriptor = getAssets().openFd(fileName);
              assetTask.execute(new AssetFileDescriptor[]{assetDescriptor});

            } catch (IOException e) {
              // If the asset can't be opened, the fetch state is cleared and
              // Audio61531ShowTrackInfoTask is posted to the handler.
              e.printStackTrace();
              infoTask = null;
              infoItem = null;
                if (handler != null) {
                    handler.post(new Audio61531ShowTrackInfoTask(Audio61531.this, item));
                }
            }
          } else {
            // Items that are neither live streams nor assets go to a LocalInfoTask with their URI.
            LocalInfoTask localTask = new LocalInfoTask(activityTask);
            infoTask = localTask;
            localTask.execute(new String[]{item.uri});
          }
        }

      } else {
          // With no item recorded, Audio61531TrackInfoFailedTask is posted instead.
          if (handler != null) {
              handler.post(new Audio61531TrackInfoFailedTask(Audio61531.this));
          }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater inflater = getMenuInflater();
    // The share item is pinned to the action bar or removed according to shareActionEnabled; the
    // refresh item is kept only when needsRefresh is set.
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    MenuItem item;
    if (shareActionEnabled) {
      item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // A spinner asked for before the menu existed starts now that refreshItem is set.
    if (needsRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean result = true;

    // Check shuffle mode menu item
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    // Checks the submenu entries matching the stored shuffle and repeat modes.
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
            R.id.shuffle_mode_off :
            R.id.shuffle_mode_on;
        MenuItem subMenuItem = subMenu.findItem(itemId);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }

    // Check repeat mode menu item
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF: {
            itemId = R.id.repeat_mode_off;
            break;
          }

          case ALL_TRACKS: {
            itemId = R.id.repeat_mode_all;
            break;
          }

          case ONE_TRACK: {
            itemId = R.id.repeat_mode_single;
            break;
          }
        }
        MenuItem subMenuItem = subMenu.findItem(itemId);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }
    return result && super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;

    switch (item.getItemId()) {
      case R.id.refresh: {
        // Refresh saves the list position first, then rebuilds the playlist through the manager.
        savePlaybackState();
        openPlaylistManager();
        getEventName();
        getActivityTitleForAnalytics();
        result = true;
        break;
      }

      case R.id.goto_current_track: {
        // Always answers with the no-current-track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      }

      case R.id.repeat_mode_off: {
        // Repeat choices need a playlist; shuffle choices don't, and they leave result false, so
        // super.onOptionsItemSelected also sees them.
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          String msgText = null;
          setRepeatMode(repeatMode, msgText);
          result = true;
        }
        break;
      }

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          String msgText = null;
          setRepeatMode(repeatMode, msgText);
          result = true;
        }
        break;
      }

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          String msgText = null;
          setRepeatMode(repeatMode, msgText);
          result = true;
        }
        break;
      }

      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        String msgText = null;
        setShuffleMode(shuffleMode, msgText);
        break;
      }

      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        String msgText = null;
        setShuffleMode(shuffleMode, msgText);
        break;
      }

      case R.id.share: {
        // With a prepared player, the message is its now-playing text (unless it is the no-track
        // text) plus the URI for remote items; otherwise the playlist's current item is described.
        // An empty message falls back to the app label.
        String message = "";

        boolean isPrepared = ((audioService != null) && audioService.isPrepared());
        if (isPrepared) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null) {
            if ((nowPlaying.length() > 0) &&
                (!nowPlaying.equals(getString(R.string.no_track)))) {
              message = getString(R.string.listening_to, nowPlaying);
            }
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && currentItem.isRemote()) {
            if (message.length() > 0) {
              message = message + " ";
            }
            message = message + currentItem.uri;
          }
        } else if (playlist != null) {
          int position = playlist.getCurrentIndex();
          if (position != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            message = buildNowPlayingText(currentItem);
          }
        }
        if (message.length() == 0) {
          Object[] formatArgs = {AppColors.getLabel(this, themeColor)};
          message = getString(R.string.listening_to, formatArgs);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
        result = true;
        break;
      }
      case R.id.stop: {         // Stop the playback
        // Stop is sent only when a service is known, but the item counts as handled either way.
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        result = true;
        break;
      }

    }

    return result || super.onOptionsItemSelected(item);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // infoItem is saved only while a fetch is pending, and the dialog's scroll offset is captured
    // only while it shows.
    if (infoItem != null) {
      outState.putParcelable("GettingTrackInfo", infoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", needsRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Binds with a START intent unless a bind is done or already requested; each receiver is
    // registered once and cleared in onStop, so the next onStart registers it again.
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent intent = new Intent("com.garravel.characters.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garravel.characters.broadcast.STATE_CHANGED");
      filter.addAction("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.garravel.characters.broadcast.POSITION_CHANGED");
      filter.addAction("com.garravel.characters.broadcast.TRACK_CHANGED");
      filter.addAction("com.garravel.characters.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garravel.characters.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.garravel.characters.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garravel.characters.Audio61531.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.garravel.characters.Audio61531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.garravel.characters.Audio61531.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.garravel.characters.Audio61531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.garravel.characters.Audio61531.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Ends by syncing the controls with whatever state is known.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved on stop unless a save is already running.
    if (playlistExpandable && !Audio61531_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so they are looked up again after a restart.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    // A background of -1 leaves the controls' background as it is; the foreground color goes to
    // applyThemeColors, where -1 means the theme's own color.
    if (backgroundColor != -1) {
      controlsBackgroundColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyThemeColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {}
}
