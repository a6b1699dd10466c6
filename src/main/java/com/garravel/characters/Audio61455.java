/*
 * Runs an Android audio screen that lists one playlist in a RecyclerView and drives the shared
 * AudioService through intents, while a bound connection lets it read the service's state
 * directly. The playlist is either built at once from resource arrays or requested from
 * Audio61455_PlaylistManager with LOAD, EXPAND and SAVE intents. The manager's replies, and the
 * player's state, position and title broadcasts, come back through local receivers. onStart binds
 * and registers these receivers and onStop undoes both, so UI updates happen only while the screen
 * is started. Context menus assign tracks as ringtone, notification or alarm sound after the
 * needed permission round trips, share tracks, manage cached downloads and open a track-info
 * dialog that is filled in the background.
 */
package com.garravel.characters;

import android.Manifest;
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garravel.characters.AudioService.PlaybackState;
import com.garravel.characters.CacheItem.CacheState;
import com.garravel.characters.Playlist.AdvanceReason;
import com.garravel.characters.Playlist.PlaylistSource;
import com.garravel.characters.Playlist.RepeatMode;
import com.garravel.characters.Playlist.ShuffleMode;
import com.garravel.characters.PlaylistAdapter.ContextMenuListener;
import com.garravel.characters.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, item-click and context-menu listener: refreshPlaylistView passes this
 * three times to PlaylistAdapter, so row taps reach onItemClick, long presses reach
 * onCreateItemContextMenu and the player buttons reach onClick.
 */
public class Audio61455 extends AndromoActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {
  /**
   * Asset path that both expandPlaylist and the non-expandable branch of onCreate give to
   * PlaylistBuilder.assetPath, so changing it moves where both builders look for the bundled
   * tracks.
   */
  private static final String ROOT_FOLDER = "Audio61455/playlist_463227_492409_61455";
  /**
   * Dialog ids for showDialog. DIALOG_WAIT_FOR_INFO is shown first, and its onPrepareDialog starts
   * the metadata load; showTrackInfo then removes it and shows DIALOG_TRACK_INFO.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_WAIT_FOR_INFO = 3;
  /**
   * The three sound groups map to permission codes 1, 2 and 3 in onContextItemSelected. The same
   * numbers are the request codes that setRingtoneWithPermission and onRequestPermissionsResult
   * switch on, so the three sets must stay aligned.
   */
  private static final int MENUGROUP_SETSELECTASRINGTONE_1 = 1;
  private static final int MENUGROUP_SETSELECTASRINGTONE_2 = 2;
  private static final int MENUGROUP_SETSELECTASRINGTONE_3 = 3;
  /**
   * Every context menu entry puts the track position in its item id, and onContextItemSelected
   * reads it back with getItemId and picks the action by group id.
   */
  private static final int MENUGROUP_SHAREITEM = 4;
  private static final int MENUGROUP_SELECTITEMINFO = 6;
  private static final int MENUGROUP_PLAYTRACK = 11;
  private static final int MENUGROUP_DOWNLOADTRACK = 12;
  private static final int MENUGROUP_REMOVETRACK = 13;
  private static final int MENUGROUP_PLAYSELECTED_1 = 14;
  private static final int MENUGROUP_PLAYSELECTED_2 = 15;
  private static final int MENUGROUP_PAUSETRACK = 16;
  private static final int MENUGROUP_STOPTRACK = 17;
  private static final int MENUGROUP_RESETPLAYBACK = 18;
  private static final int MENUGROUP_REMOVEDOWNLOAD = 19;
  /**
   * Request code for the system write-settings screen that requestWriteSettingsPermission opens;
   * onActivityResult matches on it to resume a pending sound assignment.
   */
  private static final int MY_PERMISSION_REQUEST_WRITE_SETTINGS = 50;
  /**
   * Extra key for the playlist position sent with play intents; playTrack, onClick and the
   * download-then-play intent all set it.
   */
  private static final String EXTRA_TRACK_INDEX = "com.garravel.characters.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = "com.garravel.characters.extra.PLAYER_TYPE";
  private static boolean enabled = true;
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * -1 means not yet resolved: onCreate then takes AppColors.getDefaultColor, and both share
   * fallbacks pass the value to AppColors.getLabel.
   */
  int defaultColor = -1;
  private int toolbarColor;
  /**
   * Both stay -1 while nothing is pending. They carry the requested sound code (1, 2 or 3) and the
   * track position across the confirmation dialogs, the runtime permission request and the
   * settings screen, and each exit path resets them to -1.
   */
  private int pendingPermissionCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Tint colors for the controls; applyThemeColors overwrites both, and the shuffle and repeat
   * icons pick primaryColor when their mode is active and secondaryColor when it is not.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * playerBound is set by the connection callback. playerBinding marks a bind already requested,
   * so onStart does not issue a second bindService while one is in flight; onStop clears both
   * after unbinding.
   */
  private boolean playerBound = false;
  private boolean playerBinding = false;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is absent. It is compared
   * with the no_track string to decide whether a real title is on screen, and it is saved under
   * StatusText across recreation.
   */
  private String statusText;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private SeekBar seekBar;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  private CacheSyncTask cacheSyncTask;
  private CacheConnectionHolder cacheLoadTask;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Menu switches read by onCreateItemContextMenu and checked again in onContextItemSelected;
   * shareActionEnabled instead decides whether the toolbar share action is shown or removed.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Visibility that the next blink tick will apply to the current time view; each tick flips it.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted to it from background
   * track-info work run on the UI thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track info dialog contents: filled by fillTrackInfo, saved and restored through the instance
   * state bundle, and read by onPrepareDialog each time DIALOG_TRACK_INFO is shown.
   * trackInfoScrollY restores the description scroll.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; non-null means a load is under way. It is saved as
   * GettingTrackInfo, and onCreate uses it to keep the saved playlist from aging out.
   */
  AudioItem pendingItem;
  /**
   * True while the track info dialog is up; cleared by its OK button or by cancel, and saved so a
   * recreated activity repopulates the dialog.
   */
  boolean showingTrackInfo;
  /**
   * Running metadata task, kept so canceling the wait dialog and onDestroy can stop it;
   * showTrackInfo clears it when a result arrives.
   */
  TrackInfoTask metadataTask;
  private View trackInfoView;
  // Stream address for which no track info is fetched
  volatile String lastBadHtml;
  private LocalBroadcastManager broadcastManager;
  /**
   * Playlist the list shows. It may be replaced by the service's own instance on connect, or by a
   * newly loaded or expanded playlist from the manager.
   */
  private Playlist playlist;
  /**
   * Track position from the AutoPlayTrack intent extra, -1 when absent. It is honored once, by
   * whichever of onServiceConnected or refreshPlaylistView runs with both a playlist and a
   * service, then reset to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * When true, track 0 is started on the same occasions as autoPlayTrack, and both flags are then
   * cleared.
   */
  private boolean playFirstOnConnect;
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  private MenuItem refreshMenuItem;
  /**
   * Set when a refresh animation is requested before the menu item exists; onCreateOptionsMenu
   * replays it, and it survives recreation as StartProgressWhenActionReady.
   */
  private boolean progressPending;
  /**
   * Keeps the refresh action in the options menu; it is set only when the playlist is expandable.
   */
  private boolean refreshNeeded;
  /**
   * Whether the track list is built by the playlist manager service rather than directly from
   * resource arrays; it decides load versus direct build in onCreate and whether onStop saves the
   * playlist.
   */
  private boolean playlistExpandable;
  // Makes the current time indicator blink on and off
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

    @Override
    public void run() {
      // Each tick applies blinkVisible and then flips it. It starts false, so the first tick hides
      // the time and the second shows it again. Ticks do nothing until the time view has been
      // looked up.
      if (Audio61455.this.currentTimeView != null) {
        Audio61455.this.currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
       blinkVisible = !blinkVisible;
      }
    }
  });
  // Set while the activity is being recreated for a configuration change
  private boolean configChanging;
  // Service connection for audio player
  private ServiceConnection playerConnection = new ServiceConnection() {

    // Runs once the bind from onStart or playTrack completes. The order matters: audioService is
    // set first so updatePlayerUi and isPlayingCurrentPlaylist can see it, then the playlists are
    // reconciled, and only after that is an autoplay track started, so playTrack hands the service
    // the reconciled playlist.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder holds the service through serviceRef. If get returns null, audioService stays
      // null and the playlist and autoplay blocks below are skipped.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      playerBound = true;
      // Refresh UI now that we're connected to the playback service
      updatePlayerUi();
      if (audioService != null) {
        // Set blinking indicator if we're paused
        if (isPlayingCurrentPlaylist()) {
          if (audioService.getState() == AudioService.PlaybackState.Paused) {
            // Start blinking the current time
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      }
      if (playlist != null && audioService != null) {
        // Tell the audio player service about the current playlist
        Playlist currentPlaylist = audioService.getPlaylist();
        if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
          // Playback service has a current playlist with items, compare against the one we have
          if (playlist.isSame(currentPlaylist)) {
            // Use the playlist from the playback service
            playlist = currentPlaylist;
            // The retry counter is reset and autoplay turned off whenever the service is given or
            // confirmed a playlist; the same pair recurs before service commands throughout this
            // class.
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(currentPlaylist);
            }
          }
        } else {
          // Playback service has no current playlist, so give it one
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
        }
        // playTrack binds only when not bound; playerBound is already true here, so it sends the
        // play intent and just refreshes the UI.
        if (autoPlayTrack >= 0) {
          // The AutoPlay track was set when our activity was created, honor it after binding to the audio player service
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstOnConnect = false;
        } else if (playFirstOnConnect) {
          playTrack(0);
          playFirstOnConnect = false;
        }
      }
      // The icons are refreshed even when the service reference is null, using the modes stored in
      // preferences.
      updateShuffleIcon(Audio61455.this.getShuffleMode());
      updateRepeatIcon(Audio61455.this.getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the bound flag is cleared; audioService keeps its last reference.
      playerBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Uses the same binder scheme as the player connection. The cache service's current file
      // name is set before it is asked to load and merge this screen's own cache file.
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheServiceBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.loadAndMerge("Audio61455_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Clears cacheLoadTask along with the bound flag.
      cacheServiceBound = false;
      cacheLoadTask = null;
    }
  };
  // Updates the seek bar and the current time once a second while playing
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      // Reposts itself every 1000 ms only while isPlaying is true, so a pause or stop ends the
      // loop and updatePlayerUi has to start it again. A position of -1 is shown as 0:00.
      if (audioService != null) {
        if (seekBar != null) {
          int newPosition = audioService.getCurrentPosition();
          if (newPosition != -1) {
            seekBar.setProgress(newPosition);
            Audio61455.this.setCurrentTimeText(TimeFormatter.format(newPosition));
          } else {
            seekBar.setProgress(newPosition);
            Audio61455.this.setCurrentTimeText("0:00");
          }
          // Update only if playback is in progress
          if (audioService.isPlaying()) {
            // Check back in a bit...
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for one item. Example: title Song, album Live, artist Band and no year
   * give Song (Live, Band), and a remote item then gets a space and its uri appended. With no
   * title the bare uri is used. With neither, listening_to receives an empty argument.
   */
  private String describeItem(AudioItem item) {
    String s = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // The parts are joined with a comma and space in album, artist, year order, and the
        // parenthesis is added only if at least one of them is present.
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasArtist) {
            title += artist;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }
        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        s = title;
      } else {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          s = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, s);
  }

  /**
   * Stores the request first so the dialog and permission callbacks can find it. Without storage
   * write permission, it either explains and then asks, or asks at once, using permissionCode as
   * the request code. With the permission already granted, it assigns the sound immediately and
   * clears the pending state.
   */
  private void setRingtoneWithPermission(final int permissionCode, final int trackIndex) {
    pendingPermissionCode = permissionCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            // OK and Cancel share this listener, so it switches on which: OK requests the
            // permission, while Cancel or any other button clears the pending request.
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio61455.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                break;
              default:
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        // The request code is the sound code, so onRequestPermissionsResult can map the grant back
        // to the sound type.
        ActivityCompat.requestPermissions(Audio61455.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionCode);
      }
    } else {
      // Codes 1, 2 and 3 are ringtone, notification and alarm; any other code assigns nothing but
      // still clears the pending state.
      switch (permissionCode) {
        case 1:
          setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garravel.characters.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.garravel.characters.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Without stream info, the title is the item title and the listener block is empty. With info, a
   * nonblank song title is added below the item title after a blank line, and the stream block
   * lists status, current and unique listeners, peak, maximum and bitrate on five lines. The
   * comparison with StreamInfo.empty() is by reference. Artist, album and year are cleared on both
   * paths, so onPrepareDialog hides those rows.
   */
  private void fillTrackInfo(AudioItem item, StreamInfo info) {
    String lineSeparator = System.getProperty("line.separator");
    if ((info != null) && (info != StreamInfo.empty())) {
      trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                                                        : item.title;
      // A status of 0 reads as offline, and any other value as online.
      trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
          + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
          + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
          + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
          + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clearing metadataTask and pendingItem first marks the load as finished, so canceling the wait
   * dialog no longer cancels anything. All dialog work is posted to the main-thread handler, so
   * this may be called from a worker callback; the wait dialog is removed before the info dialog
   * is filled and shown.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info) {
    metadataTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {

        @Override
        public void run() {
          removeDialog(DIALOG_WAIT_FOR_INFO);
          fillTrackInfo(item, info);
          // A fresh result always starts the description at the top; only a dialog restored after
          // recreation keeps its saved scroll.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Entries are added only for a valid position, and that position becomes each entry's item id.
    // The ringtone entry also requires a phone radio, while the notification and alarm entries do
    // not.
    if ((playlist != null) && (playlist.isValidIndex(position))) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENUGROUP_SELECTITEMINFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(MENUGROUP_SETSELECTASRINGTONE_1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(MENUGROUP_SETSELECTASRINGTONE_2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(MENUGROUP_SETSELECTASRINGTONE_3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(MENUGROUP_SHAREITEM, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Checks run in this order: mounted external storage, a playlist, a valid index, not a live
   * stream, and a phone radio when the type is ringtone. Each failure shows a toast and stops. On
   * success, the work goes to SetRingtoneService with the item, the playlist folder and the
   * RingtoneManager type.
   */
  private void setItemAsSound(int trackIndex, int ringtoneType) {
    // mounted is the value of Environment.MEDIA_MOUNTED, meaning external storage is present with
    // read and write access.
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) { 
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent serviceIntent = new Intent(this, SetRingtoneService.class);
          serviceIntent.putExtra("com.garravel.characters.SetRingtoneService.AUDIO_ITEM", item);
          serviceIntent.putExtra("com.garravel.characters.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          serviceIntent.putExtra("com.garravel.characters.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(serviceIntent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The title view is looked up lazily; playTrack and onStop null the cached view so it is found
   * again later.
   */
  private void setTrackTitle(String trackTitle) {
    statusText = trackTitle;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(trackTitle);
    }
  }

  private void setCurrentTimeText(String timeString) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeString);
    }
  }

  private void setTotalTimeText(String timeString) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeString);
    }
  }

  /**
   * Returns audio_event, built from literals.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_" + "event";
  }

  /**
   * Only the three RingtoneManager types have names and any other value throws, so callers must
   * pass one of those three.
   */
  private String getSoundTypeName(int ringtoneType) {
    int id = 0;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(id);
  }

  /**
   * Starts a playlist expansion in Audio61455_PlaylistManager. The builder only seeds the asset
   * path, the modes and the owner class, and is placed in the manager's static current playlist
   * before the intent is sent. The intent carries the ids of the four resource arrays, the JSON
   * file name and a request to save after expanding. The refresh animation starts here and stops
   * when PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, reaches PlaylistManagerReceiver.
   */
  private void expandPlaylist() {
    // Launch intent to expand the playlist
    Intent expandPlaylistIntent = new Intent("com.garravel.characters.Audio61455.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio61455_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.assetPath = ROOT_FOLDER;
    builder.source = PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    // This local variable shadows the field; the field itself is replaced only when
    // PLAYLIST_EXPANDED arrives.
    Playlist playlist = builder.build();
    Audio61455_PlaylistManager.setCurrentPlaylist(playlist);
    expandPlaylistIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILES_RES_ID", R.array.Audio61455_track_files);
    expandPlaylistIntent.putExtra("com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio61455_track_titles);
    expandPlaylistIntent.putExtra("com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio61455_track_descriptions);
    expandPlaylistIntent.putExtra("com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio61455_track_types);
    expandPlaylistIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61455_playlist.json");
    expandPlaylistIntent.putExtra("com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandPlaylistIntent);
    startRefreshAnimation();
  }

  /**
   * The adapter is created once, with this activity as its listeners, and afterwards only rebound
   * to the current playlist. The saved listIndex scroll is reapplied on every call. Pending
   * autoplay then runs only if the service is stopped, or paused on a different playlist: a pause
   * on this playlist keeps the paused track, and active playback is not interrupted. The request
   * is cleared whether or not it ran.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    // Set up list view adapter to provide rows corresponding to the tracks in our playlist
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio61455));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    // getPreferences is the activity's own private file, separate from getPrefs;
    // savePlaylistPosition writes listIndex there.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    // Automatically scroll to previously-viewed playlist position
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((playlist == null) || (audioService == null)) {
      return;
    }
    if (autoPlayTrack >= 0) {
      boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
      playFirstOnConnect = false;
    } else if (playFirstOnConnect) {
      boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
        playTrack(0);
      }
      playFirstOnConnect = false;
    }
  }

  /**
   * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is read by getRepeatMode and
   * getShuffleMode and written by setRepeatMode and setShuffleMode.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.garravel.characters.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Returns the stored mode, or OFF when nothing was saved; the stored string must name a
   * RepeatMode constant for valueOf. The playlist, service and OFF fallbacks apply only when no
   * preferences object is returned.
   */
  private RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    String repeatMode = null;
    RepeatMode mode = null;
    if (prefs != null) {
      repeatMode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
      mode = RepeatMode.valueOf(repeatMode);
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      return RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same scheme as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
   */
  private ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getPrefs();
    String shuffleMode = null;
    ShuffleMode mode = null;
    if (prefs != null) {
      shuffleMode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
      mode = ShuffleMode.valueOf(shuffleMode);
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      return ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Stores the first fully visible row, falling back to 0 when no row is fully visible, along with
   * the playlist's player state and current index. commit writes synchronously, so the values are
   * on disk before onPause returns.
   */
  private void savePlaylistPosition() {
    if (layoutManager != null) {
      int firstVisible = 0;
      firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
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
   * The playlist index is set before the item lookup, and the item comes from the adapter, so
   * recyclerView must exist. Nothing is sent when the adapter has no item or no service is
   * connected. If not yet bound, the play intent is also used to bind, and onServiceConnected
   * refreshes the UI when the bind completes.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(position);
    }
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra(EXTRA_TRACK_INDEX, position);
      startService(intent);
      // Nulling the cached title view makes the next setTrackTitle look it up again.
      titleView = null; 
      if (!playerBound) {
        playerBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlayerUi();
      }
    }
  }

  /**
   * True only when the service exists, this activity has a playlist, and the service's playlist
   * isSame as it; broadcasts and several controls are gated on this check.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null) && (playlist != null) && (playlist.isSame(audioService.getPlaylist()));
  }

  /**
   * Before API 23 (M), writing system settings needs no separate grant, so this reports true.
   */
  private boolean canWriteSettings() {
    boolean permitted = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      permitted = Settings.System.canWrite(this);
    }
    return permitted;
  }

  /**
   * A missing TelephonyManager counts as telephony present; only a phone type of NONE reports
   * false.
   */
  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
      return true;
    }
    return false;
  }

  /**
   * Static, with the activity passed in, so CacheSyncTask can call it. True only when the cache
   * service is known, the name is nonempty and the cached path exists on disk.
   */
  private static boolean isCachedFile(Audio61455 activity, String fileName) {
    return (activity.cacheService != null) && (fileName != null) && (fileName.length() > 0)
        && new File(activity.cacheService.getCachedPath(fileName)).exists();
  }

  /**
   * If the refresh menu item does not exist yet, only progressPending is set, and
   * onCreateOptionsMenu starts the animation once the item is built.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * progressPending is cleared even when there is no menu item, so a stopped refresh is not
   * replayed when the menu is built.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
    }
    progressPending = false;
  }

  /**
   * Reacts to the player service's local broadcasts, but only while the service is playing this
   * screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Ignore any broadcasts about other playlists
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.garravel.characters.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.garravel.characters.extra.STATE");
        intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        // The state string must name a PlaybackState constant. Playing refreshes the whole UI;
        // Paused shows the play button and blinks the time; Preparing shows the service's
        // now-playing text and resets the time; Stopped resets the bar and time.
        switch (PlaybackState.valueOf(state)) {
          case Playing: {
            Audio61455.this.updatePlayerUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          }
          case Paused: {
            updatePlayPauseButtons(false);
            // Start blinking the current time
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          }
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          case Stopped: {
            // seekBar may be null here because onStop clears it, so it is looked up again before
            // being reset.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // A null statusText or the no_track text leaves the title as it is; any real title is
            // blanked.
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          }
        }
        // Update any list view items currently displayed
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.garravel.characters.broadcast.POSITION_CHANGED".equals(action)) {
        // Moves the bar and time label to the broadcast position, or to 0 when the extra is
        // missing.
        if (seekBar != null) {
          int newProgress = intent.getIntExtra("com.garravel.characters.extra.SEEK_POSITION", 0);
          seekBar.setProgress(newProgress);
          setCurrentTimeText(TimeFormatter.format(newProgress));
        }
      } else if ("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.garravel.characters.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. While the player is stopped, a nonempty text is blanked
        // unless no_track is already on screen, so a stopped player does not show a stale title.
        if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
          nowPlaying = getString(R.string.no_track);
        } else {
          if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped)) {
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              nowPlaying = "";
            }
          }
        }
        setTrackTitle(nowPlaying);
      } else if (!"com.garravel.characters.broadcast.TRACK_CHANGED".equals(action)
          && "com.garravel.characters.broadcast.ERROR".equals(action)) {
        // TRACK_CHANGED and any other action fall through with no effect; only ERROR reaches here,
        // and a missing message leaves the title unchanged.
        String errorMessage = intent.getStringExtra("com.garravel.characters.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Brings the controls in line with the service. With this playlist active and the media
   * prepared, the bar range becomes the duration, the position and both times are shown, and the
   * one-second loop starts if playing; when the media is not prepared, only the bar resets.
   * Otherwise everything resets to 0:00 and no_track.
   */
  private void updatePlayerUi() {
    // Set the seek bar maximum, current time, and total time
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && (isPlayingCurrentPlaylist())) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // A title already on screen is kept; the service text is used only when there is no
          // title, no status or the no_track text.
          if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          // Update the progress bar
          int seekPosition = audioService.getCurrentPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // Check back in a bit...
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // The listener is reinstalled on every call. It seeks only for user drags and only while
        // this playlist is the service's, but the time label follows the drag whenever a service
        // is connected.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                  audioService.seekTo(progress);
                }
                Audio61455.this.setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        // Make sure the play and pause buttons are displayed properly
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // Clear any progress and time displays, show "No track", hide the playing icon
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The playlist is passed through the manager's static current playlist rather than the intent,
   * so it is set just before the SAVE intent is sent.
   */
  private void savePlaylist() {
    // Launch intent to save the playlist
    Intent savePlaylistIntent = new Intent("com.garravel.characters.Audio61455.PlaylistManager.action.SAVE", null, this, Audio61455_PlaylistManager.class);
    savePlaylistIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61455_playlist.json");
    Audio61455_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(savePlaylistIntent);
  }

  /**
   * Does nothing until the time view has been looked up. Otherwise it stops the timer and makes
   * the time visible, because the last tick may have hidden it.
   */
  private void stopBlinking() {
    if ((blinkTimer != null) && (currentTimeView != null)) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  // Hands a newly loaded playlist to the player service, keeping the service's current track selected
  private void updateServicePlaylist(Playlist newPlaylist) {
    // Does nothing without a service or a new playlist. When the service has no playlist, the new
    // one is simply handed over with its state untouched.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.checkState();
        // Index remapping happens only when the service's playlist does not match the activity's
        // field. If the service's playlist is also not isSame as the new one, it belongs to other
        // content and the method returns without handing anything over.
        if (!currentPlaylist.matches(playlist)) {
          if (!currentPlaylist.isSame(newPlaylist)) {
            return;
          }
          // The service's index is kept while it still points at the service's current item;
          // otherwise that item is searched by identity, then by uri. Example: the playing item
          // was at 5 and sits at 3 in the new list, so 3 becomes current. -1, or an index out of
          // range, leaves the new playlist's index unchanged.
          int newIndex = currentPlaylist.getCurrentIndex();
          if ((newIndex == -1) || (!AudioItem.areSame(currentPlaylist.getItem(newIndex), audioService.getCurrentItem()))) {
            // Search the new playlist for the service's currently-playing item
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              newIndex = newPlaylist.indexOf(currentItem);
              if (newIndex == -1) {
                newIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              newIndex = -1;
            }
          }
          // If we found a matching index, select that item in the new playlist so playback can continue on it
          if (newPlaylist.isValidIndex(newIndex)) {
            newPlaylist.setCurrentIndex(newIndex);
          }
        }
        // The service's playback state is copied onto the new playlist so its rows show the right
        // playing or paused state.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  /**
   * Handles the manager's replies to the LOAD, EXPAND and SAVE intents sent by onCreate,
   * expandPlaylist and savePlaylist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garravel.characters.Audio61455.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // wasPlaying is computed against the old playlist before it is replaced. It is true when a
        // service exists and either has no playlist or shows this one, and in that case the new
        // playlist is handed to the service again later, so it also guards that use of
        // audioService.
        boolean wasPlaying = false;
        if (audioService != null) {
          if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSame(playlist))) { 
            wasPlaying = true;
          }
        }
        // The modes come from preferences, not from the loaded file, so the user's last choice
        // wins over what was saved.
        ShuffleMode shuffleMode = getShuffleMode();
        RepeatMode repeatMode = getRepeatMode();
        final Playlist newPlaylist = Audio61455_PlaylistManager.getCurrentPlaylist();
        // If the manager has no current playlist, nothing on screen changes.
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Only the load path saves here; expansion already asked the manager to save through
          // SAVE_AFTER_EXPANDING.
          savePlaylist();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          updatePlayerUi();
          // Set blinking indicator if we're paused
          if (Audio61455.this.isPlayingCurrentPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              // Start blinking the current time
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.garravel.characters.Audio61455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // There was no saved playlist, so build a new one
        expandPlaylist();
      } else if ("com.garravel.characters.Audio61455.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean wasPlaying = false;
        if (audioService != null) {
          if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSame(playlist))) { 
            wasPlaying = true;
          }
        }
        ShuffleMode shuffleMode = getShuffleMode();
        RepeatMode repeatMode = getRepeatMode();
        final Playlist newPlaylist = Audio61455_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        // The animation stops even when no playlist came back.
        stopRefreshAnimation();
      } else if (!"com.garravel.characters.Audio61455.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.garravel.characters.Audio61455.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status must name a PlaylistStatus constant. Only ERROR_EXPANDING needs handling, to
        // stop the animation that expandPlaylist started.
        String status = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            case ERROR_SAVING:
            case ERROR_LOADING:
            default:
              break;
          }
        }
      }
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * A default color of -1 means there is no swatch color, so the control bar keeps its background.
   * The text color goes on to applyThemeColors, where -1 also means the color is resolved from the
   * theme.
   */
  @Override
  protected void onToolbarSwatchReady(int defaultColor, int primaryTextColor) {
    if (defaultColor != -1) {
      toolbarColor = defaultColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(primaryTextColor);
  }

  /**
   * SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL and any other
   * mode reset the drawable and use secondaryColor.
   */
  private void updateShuffleIcon(ShuffleMode mode) {
    ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      int drawableId = R.drawable.ic_shuffle_black_24dp;
      int color;
      switch (mode) {
        case SEQUENTIAL:
          drawableId = R.drawable.ic_shuffle_black_24dp;
          indicatorShuffle.setImageDrawable(getResources().getDrawable(drawableId));
          color = secondaryColor;
          break;
        case SHUFFLE:
          color = primaryColor;
          break;
        default:
          drawableId = R.drawable.ic_shuffle_black_24dp;
          indicatorShuffle.setImageDrawable(getResources().getDrawable(drawableId));
          color = secondaryColor;
      }
      indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Updates the activity's playlist, the service's playlist, the icon and the stored
   * PLAYLIST_MODE. Turning shuffle on reshuffles the activity's playlist. The service's playlist
   * is shuffled only if its order now differs, which is not the case when it is the same object,
   * since that object already carries the new order.
   */
  private void setShuffleMode(ShuffleMode mode, String message) {
    Playlist currentPlaylist = null;
    if (playlist != null) {
        playlist.shuffleMode = mode;
        if (mode == ShuffleMode.SHUFFLE) {
          playlist.shuffle();
        }
    }
      if (audioService != null) {
        currentPlaylist = audioService.getPlaylist();
      }
      if (currentPlaylist != null) {
        currentPlaylist.shuffleMode = mode;
        if (mode == ShuffleMode.SHUFFLE) {
          boolean samePlaylist = false;
          if (playlist != null) {
            samePlaylist = currentPlaylist.hasSameOrder(playlist);
          }
          if (!samePlaylist) {
            currentPlaylist.shuffle();
          }
        }
      }
      updateShuffleIcon(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          // Save the new mode
          editor.putString("PLAYLIST_MODE", mode.name());
          editor.commit();
        }
      }
      // A null or empty message, as the options menu passes, updates silently without a toast.
      if ((message != null) && (message.length() > 0)) {
        showToast(message);
      }
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable, and the other modes use the plain repeat
   * drawable. ONE_TRACK and ALL_TRACKS tint with primaryColor, while OFF and other modes use
   * secondaryColor; the final setColorFilter decides the tint.
   */
  private void updateRepeatIcon(RepeatMode mode) {
    ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      int color;
      int drawableId = R.drawable.ic_repeat_black_24dp;
      switch (mode) {
        case OFF:
          drawableId = R.drawable.ic_repeat_black_24dp;
          indicatorRepeat.setImageDrawable(getResources().getDrawable(drawableId));
          color = secondaryColor;
          break;
        case ONE_TRACK:
          drawableId = R.drawable.ic_repeat_one_black_24dp;
          indicatorRepeat.setImageDrawable(getResources().getDrawable(drawableId));
          color = primaryColor;
          break;
        case ALL_TRACKS:
          drawableId = R.drawable.ic_repeat_black_24dp;
          indicatorRepeat.setImageDrawable(getResources().getDrawable(drawableId));
          color = primaryColor;
          indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          break;
        default:
          drawableId = R.drawable.ic_repeat_black_24dp;
          indicatorRepeat.setImageDrawable(getResources().getDrawable(drawableId));
          color = secondaryColor;
      }
      indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Unlike shuffle, the service receives the mode directly. The stored REPEAT_MODE makes
   * getRepeatMode return this mode from now on.
   */
  private void setRepeatMode(RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Save the new mode
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Null is never new; any other value is new unless it equals lastBadHtml, and a stream address
   * that is not new skips the network lookup in onPrepareDialog.
   */
  private boolean isNewHtml(String html) {
    return (html != null) && (!html.equals(lastBadHtml));
  }

  /**
   * One Toast is reused, so quick successive mode changes replace its text instead of queueing
   * toasts.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * OK and Cancel share clickListener, which tells them apart by its which argument; a back press
   * or outside tap goes to cancelListener.
   */
  private void showConfirmDialog(String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
    AlertDialog d = builder.create();
    d.show();
  }

  /**
   * Stores the request, then on OK opens the system write-settings screen for this package;
   * onActivityResult with MY_PERMISSION_REQUEST_WRITE_SETTINGS resumes it. Declining or canceling
   * clears the request.
   */
  private void requestWriteSettingsPermission(final int requestWhat, final int trackIndex) {
    pendingPermissionCode = requestWhat;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.garravel.characters"));
            startActivityForResult(intent, MY_PERMISSION_REQUEST_WRITE_SETTINGS);
            break;
          default:
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * The playing look is used only if requested and this playlist is the service's: then pause is
   * visible and play gone, otherwise the reverse. Exactly one button shows when both views exist.
   */
  private void updatePlayPauseButtons(boolean showPlaying) {
    boolean localShowPlaying = (showPlaying) && (Audio61455.this.isPlayingCurrentPlaylist());
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (localShowPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (localShowPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * -1 means the primary color is taken from the toolbar theme; any other value is used as given.
   * The secondary color starts equal to the primary and is derived from it when a toolbar theme
   * exists. Play, pause, prev, next and the text views use the primary color; the shuffle and
   * repeat indicators start with the secondary color until their update methods retint them.
   */
  private void applyThemeColors(int menuIconColor) {
    int theme = 0;
    if (menuIconColor == -1) {
      theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
      }
    } else {
      primaryColor = menuIconColor;
    }
    secondaryColor = primaryColor;
    theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), primaryColor);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    play = (ImageView) findViewById(R.id.pause);
    if (play != null) {
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView track = (TextView) findViewById(R.id.track_title);
    if (track != null) {
      track.setTextColor(primaryColor);
    }
    track = (TextView) findViewById(R.id.time_current);
    if (track != null) {
      track.setTextColor(primaryColor);
    }
    play = (ImageView) findViewById(R.id.prev);
    if (play != null) {
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    play = (ImageView) findViewById(R.id.next);
    if (play != null) {
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    play = (ImageView) findViewById(R.id.indicator_shuffle);
    if (play != null) {
      play.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    play = (ImageView) findViewById(R.id.indicator_repeat);
    if (play != null) {
      play.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    track = (TextView) findViewById(R.id.time_total);
    if (track != null) {
      track.setTextColor(primaryColor);
    }
  }

  /**
   * Cancels a running metadata task with interruption and drops the references it holds; unbinding
   * and receiver removal happen in onStop.
   */
  @Override
  protected void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Names of the activities treated as possible parents, read from the activity_000_classes
    // array.
    Resources res = getResources();
    String[] parentClassNames = res.getStringArray(R.array.activity_000_classes);
    return parentClassNames;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Share is either promoted to an always-visible action or removed. The refresh item is kept only
   * when refreshNeeded is set, and an animation requested earlier starts now that the item exists.
   * Otherwise refreshMenuItem is nulled so the animation methods skip it.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater(); inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Add "Share" as a top-level action if the setting is enabled
    if (shareActionEnabled) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // Add "Refresh" as a top-level action if a refresh attempt is planned
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return (super.onCreateOptionsMenu(inflater, menu, false));
  }

  /**
   * Items not marked handled go to the superclass, whose result becomes the return value.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.refresh: {
        // The scroll position is saved first, so refreshPlaylistView can restore it after the
        // expanded playlist arrives.
        savePlaylistPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.share: {
        // The share text is chosen in this order: the service's now-playing line plus a remote uri
        // when the service is prepared, then the playlist's current item through describeItem,
        // then the app label from AppColors, so it is never empty.
        String sendText = "";
        if ((audioService != null) && (audioService.isPrepared())) {
          String line = audioService.getNowPlayingText();
          if ((line != null) && (line.length() > 0) && (!line.equals(getString(R.string.no_track)))) {
            sendText = getString(R.string.listening_to, line);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (currentItem.isRemote()) {
              if (sendText.length() > 0) {
                sendText += " ";
              }
              sendText += currentItem.uri;
            }
          }
        } else if (playlist != null) {
          // INVALID_POSITION (-1) means the playlist has no current track, and the text stays
          // empty until the fallback below.
          if (playlist.getCurrentIndex() != AdapterView.INVALID_POSITION) {
            AudioItem currentTrack = playlist.getCurrentItem();
            sendText = describeItem(currentTrack);
          }
        }
        // Make sure the post isn't completely empty
        if (sendText.length() == 0) { 
          sendText = getString(R.string.listening_to, AppColors.getLabel(this, defaultColor));
        }
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, sendText);
        startActivity(sharingIntent);
        handled = true;
        break;
      }
      case R.id.stop: {
        // Stop goes to the service whatever playlist it is playing.
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off: {
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        setShuffleMode(mode, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        ShuffleMode mode = ShuffleMode.SHUFFLE;
        setShuffleMode(mode, null);
        break;
      }
      case R.id.repeat_mode_off: {
        // Repeat changes from the menu are accepted only when a playlist is loaded.
        if (playlist != null) {
          RepeatMode mode = RepeatMode.OFF;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          RepeatMode mode = RepeatMode.ONE_TRACK;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          RepeatMode mode = RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      }
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * Checks the submenu entry that matches the stored modes: shuffle counts as on for anything
   * other than SEQUENTIAL, and repeat falls back to the off entry for unknown modes.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Set the correct checkbox option for the shuffle mode
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu menuShuffle = menuItem.getSubMenu();
      if (menuShuffle != null) {
        int subMenuId;
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) { 
          subMenuId = R.id.shuffle_mode_off;
        } else { 
          subMenuId = R.id.shuffle_mode_on;
        }
        menuItem = menuShuffle.findItem(subMenuId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    // Set the correct checkbox option for the repeat mode
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu menuRepeat = menuItem.getSubMenu();
      if (menuRepeat != null) {
        RepeatMode mode = getRepeatMode();
        int subMenuId = R.id.repeat_mode_off;
        switch (mode) {
          case ALL_TRACKS:
            subMenuId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            subMenuId = R.id.repeat_mode_single;
            break;
          default:
            break;
        }
        menuItem = menuRepeat.findItem(subMenuId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the track position set in onCreateItemContextMenu; -1 belongs to other
    // menus and goes to the superclass.
    final int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      // Only records the item and shows the wait dialog; onPrepareDialog starts the actual load.
      case MENUGROUP_SELECTITEMINFO: {
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null) {
            selectedItem.type.isLiveStream();
            pendingItem = selectedItem;
            showDialog(DIALOG_WAIT_FOR_INFO);
          }
        }
        break;
      }
      case MENUGROUP_SETSELECTASRINGTONE_1: {
        if (ringtoneMenuEnabled) {
          // Without system write-settings access, the settings screen comes first and
          // onActivityResult continues from there; with it, the storage permission check follows
          // at once.
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
          break;
        }
        break;
      }
      case MENUGROUP_SETSELECTASRINGTONE_2: {
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
          break;
        }
        break;
      }
      case MENUGROUP_SETSELECTASRINGTONE_3: {
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
          break;
        }
        break;
      }
      case MENUGROUP_SHAREITEM: {
        if (shareMenuEnabled) {
          Intent sharingIntent = null;
          if (this.playlist != null) {
            AudioItem item2 = this.playlist.getItem(position);
            if (item2 != null) {
              String sendText = describeItem(item2);
              // Make sure the post isn't completely empty
              if (sendText.length() == 0) { 
                sendText = getString(R.string.listening_to, AppColors.getLabel(this, defaultColor));
              }
              sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
              sharingIntent.setType("text/plain");
              sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, sendText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sharingIntent != null) {
            startActivity(sharingIntent);
          }
        }
        break;
      }
      case MENUGROUP_PLAYTRACK: {
        if (this.playlist != null) {
          AudioItem item2 = this.playlist.getItem(position);
          // Only cacheable, non-live items qualify. A play intent for AudioService is wrapped in a
          // PendingIntent and handed to the cache download together with the autoplay flag, along
          // with a second PendingIntent that reloads the playlist from its JSON file. Each
          // PendingIntent gets its own request code from RequestCodes.next(). Without a connected
          // cache service, the same request goes out as a DOWNLOAD intent.
          if ((item2 != null) && (item2.isCacheable()) && (!item2.type.isLiveStream())) {
            int downloadTransactionId = RequestCodes.next();
            Playlist localPlaylist = playlist;
            String title = item2.title;
            Intent downloadIntent = new Intent("com.garravel.characters.audio.action.PLAY", null, this, AudioService.class);
            downloadIntent.putExtra(EXTRA_TRACK_INDEX, position);
            downloadIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            if (localPlaylist != null) {
              downloadIntent.putExtra("com.garravel.characters.extra.PLAYLIST_ID", localPlaylist.id);
            }
            downloadIntent.putExtra("com.garravel.characters.extra.PLAYLIST_MANAGER_PREFIX", Audio61455_PlaylistManager.getActionPrefix());
            if ((title != null) && (!title.isEmpty())) {
              downloadIntent.putExtra("com.garravel.characters.extra.TITLE", title);
            }
            Intent playlistLoadIntent = Audio61455_PlaylistManager.createLoadIntent(this, "Audio61455_playlist.json");
            downloadIntent.putExtra("com.garravel.characters.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(this, downloadTransactionId, downloadIntent, 0);
            if (pendingIntent != null) {
              if (cacheService != null) {
                cacheService.download(item2.uri, false, true, pendingIntent);
              } else {
                Intent intent = new Intent("com.garravel.characters.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.garravel.characters.extra.FROM_URI", item2.uri);
                intent.putExtra("com.garravel.characters.extra.AUTOPLAY", true);
                intent.putExtra("com.garravel.characters.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
            break;
          }
        }
        break;
      }
      case MENUGROUP_DOWNLOADTRACK: {
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(position);
          if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
            // A connected cache service is called directly; otherwise a DOWNLOAD intent with
            // AUTOPLAY false starts the download.
            if (cacheService != null) {
              cacheService.queueDownload(audioItem.uri);
            } else {
              Intent intent = new Intent("com.garravel.characters.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.garravel.characters.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.garravel.characters.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      }
      case MENUGROUP_REMOVETRACK: {
        // Needs a connected cache service; the item's download is canceled by its uri.
        if ((this.playlist != null) && (cacheService != null)) {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }
      case MENUGROUP_PLAYSELECTED_1:
      case MENUGROUP_PLAYSELECTED_2: {
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case MENUGROUP_PAUSETRACK: {
        if ((audioService != null) && (playlist != null)) {
          // Pause acts only when the row is the current track of the playlist the service is
          // playing.
          if ((playlist.isSame(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(stopIntent);
            break;
          }
        }
        break;
      }
      case MENUGROUP_STOPTRACK: {
        if ((audioService != null) && (playlist != null)) {
          // Stop follows the same rule as pause: only the current track of the service's playlist
          // is affected.
          if ((playlist.isSame(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
            break;
          }
        }
        break;
      }
      case MENUGROUP_RESETPLAYBACK: {
        // For the current track of the service's playlist, this seeks to 0 and also zeroes the
        // stored progress; for other rows it zeroes only the stored progress, which needs the
        // cache service. Rows are redrawn only if something changed.
        boolean audioServiceVoid = false;
        if ((audioService != null) && (playlist != null)) {
          if ((playlist.isSame(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            audioServiceVoid = true;
            if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(position), 0);
            }
          } else if (cacheService != null) {
            cacheService.setItemProgress(playlist.getUri(position), 0);
            audioServiceVoid = true;
          }
          if (audioServiceVoid) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case MENUGROUP_REMOVEDOWNLOAD: {
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCached(audioItem.uri);
            } else {
              // Without a connected cache service, a DELETE intent removes the cached file by uri
              // instead.
              Intent intent = new Intent("com.garravel.characters.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.garravel.characters.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Managed dialogs are created once per id and then reused until removeDialog, while
   * onPrepareDialog fills them on every show. The info view is kept in trackInfoView so later
   * preparations and onSaveInstanceState can reach it.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        AlertDialog dialog = builder.create();
        return dialog;
      }
      case DIALOG_WAIT_FOR_INFO: {
        ProgressDialog waitDialog = new ProgressDialog(this);
        waitDialog.setMessage(getString(R.string.getting_track_info));
        waitDialog.setIndeterminate(true);
        waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface di) {
            // Cancel does something only while a task runs: it stops the task, forgets the item
            // and removes the dialog so the next showDialog builds a fresh one.
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(DIALOG_WAIT_FOR_INFO);
            }
          }
        });
        return waitDialog;
      }
    }
    return super.onCreateDialog(id);
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // DIALOG_TRACK_INFO copies the stored strings into the view, while DIALOG_WAIT_FOR_INFO starts
    // loading info for pendingItem.
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO: {
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            View headingLayout;
            View valueText;
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
              if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                tv.setText(trackInfoTitle);
              } else {
                tv.setText(getString(R.string.track_has_no_title));
              }
            }
            // Each optional field has a heading view, a line view and a text view. All three are
            // shown when the value is nonempty and set to GONE otherwise, so empty fields take no
            // space.
            headingLayout = trackInfoView.findViewById(R.id.artist_heading);
            valueText = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
              if (headingLayout != null) {
                headingLayout.setVisibility(View.VISIBLE);
              }
              if (valueText != null) {
                valueText.setVisibility(View.VISIBLE);
              }
              if (tv != null) {
                tv.setText(trackInfoArtist);
                tv.setVisibility(View.VISIBLE);
              }
            } else {
              if (headingLayout != null) {
                headingLayout.setVisibility(View.GONE);
              }
              if (valueText != null) {
                valueText.setVisibility(View.GONE);
              }
              if (tv != null) {
                tv.setVisibility(View.GONE);
              }
            }
            headingLayout = trackInfoView.findViewById(R.id.album_heading);
            valueText = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
              if (headingLayout != null) {
                headingLayout.setVisibility(View.VISIBLE);
              }
              if (valueText != null) {
                valueText.setVisibility(View.VISIBLE);
              }
              if (tv != null) {
                tv.setText(trackInfoAlbum);
                tv.setVisibility(View.VISIBLE);
              }
            } else {
              if (headingLayout != null) {
                headingLayout.setVisibility(View.GONE);
              }
              if (valueText != null) {
                valueText.setVisibility(View.GONE);
              }
              if (tv != null) {
                tv.setVisibility(View.GONE);
              }
            }
            headingLayout = trackInfoView.findViewById(R.id.year_heading);
            valueText = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
              if (headingLayout != null) {
                headingLayout.setVisibility(View.VISIBLE);
              }
              if (valueText != null) {
                valueText.setVisibility(View.VISIBLE);
              }
              if (tv != null) {
                tv.setText(trackInfoYear);
                tv.setVisibility(View.VISIBLE);
              }
            } else {
              if (headingLayout != null) {
                headingLayout.setVisibility(View.GONE);
              }
              if (valueText != null) {
                valueText.setVisibility(View.GONE);
              }
              if (tv != null) {
                tv.setVisibility(View.GONE);
              }
            }
            headingLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
            valueText = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
              if (headingLayout != null) {
                headingLayout.setVisibility(View.VISIBLE);
              }
              if (valueText != null) {
                valueText.setVisibility(View.VISIBLE);
              }
              if (tv != null) {
                tv.setText(trackInfoShoutcast);
                tv.setVisibility(View.VISIBLE);
              }
            } else {
              if (headingLayout != null) {
                headingLayout.setVisibility(View.GONE);
              }
              if (valueText != null) {
                valueText.setVisibility(View.GONE);
              }
              if (tv != null) {
                tv.setVisibility(View.GONE);
              }
            }
            headingLayout = trackInfoView.findViewById(R.id.description_heading);
            valueText = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
              if (headingLayout != null) {
                headingLayout.setVisibility(View.VISIBLE);
              }
              if (valueText != null) {
                valueText.setVisibility(View.VISIBLE);
              }
              if (tv != null) {
                tv.setText(trackInfoDescription);
                tv.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  // Scrolling is posted so it runs after layout, when the description's height is
                  // known; trackInfoScrollY is 0 for new results and the saved offset after
                  // recreation.
                  scrollView.post(new Runnable() {

                    @Override
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            } else {
              if (headingLayout != null) {
                headingLayout.setVisibility(View.GONE);
              }
              if (valueText != null) {
                valueText.setVisibility(View.GONE);
              }
              if (tv != null) {
                tv.setVisibility(View.GONE);
              }
            }
          }
        }
        break;
      }
      case DIALOG_WAIT_FOR_INFO: {
        if (pendingItem != null) {
          final AudioItem item = pendingItem;
          // Live streams get stream info fetched from their uri, unless that uri equals
          // lastBadHtml, in which case the dialog opens at once with empty info.
          if (item.type.isLiveStream()) {
              if (isNewHtml(item.uri)) {
                pendingItem = item;

                        TrackInfoLoadListener listener = new TrackInfoLoadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[] { item.uri });

              } else {
                showTrackInfo(item, StreamInfo.empty());
              }
          } else {
            pendingItem = item;

              TrackInfoReadyCallback listener = new TrackInfoReadyCallback(this, item);
              // Assets are opened relative to the playlist folder: folder a/b and uri t.mp3 give
              // a/b/t.mp3, and with no folder the uri is used as is.
              if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(listener);
                metadataTask = task;
                try {
                  String filename = item.uri;
                  String trackFolder = playlist != null ? playlist.folder : null;
                  if ((trackFolder != null) && (!"".equals(trackFolder))) {
                    filename = trackFolder + "/" + filename;
                  }
                  AssetFileDescriptor afd = getAssets().openFd(filename);
                  task.execute(new AssetFileDescriptor[] { afd });
                } catch (IOException e) {
                  e.printStackTrace();
                  metadataTask = null;
                  pendingItem = null;
                  if (handler != null) {
                    handler.post(new ShowTrackInfoTask(this, item));
                  }
                }
              } else {
                // Items that are neither live nor assets are read by LocalInfoTask from their uri.
                LocalInfoTask task = new LocalInfoTask(listener);
                metadataTask = task;
                task.execute(new String[] { item.uri });
              }

          }
        } else {
          // With no pending item, TrackInfoFailedTask is posted instead of starting a load.
          if (handler != null) {
            handler.post(new TrackInfoFailedTask(this));
          }
        }
        break;
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // After the write-settings screen, the pending request resumes through
    // setRingtoneWithPermission, which checks storage access next. If write access is still
    // missing, the request is dropped. Only canWriteSettings is consulted, not resultCode.
    switch (requestCode) {
      case MY_PERMISSION_REQUEST_WRITE_SETTINGS: {
        if (canWriteSettings()) {
          if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
            setRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
          }
        } else {
          pendingPermissionCode = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1, 2 and 3 are the sound codes from setRingtoneWithPermission, and a grant
    // assigns that sound to pendingTrackIndex. The pending request is cleared after every result,
    // granted or not.
    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    // A null view is ignored; each case maps one control id from the inflated music_controls
    // layout.
    if (view != null) {
      int viewId = view.getId();
      switch (viewId) {
        case R.id.play:
          // Play resumes from the playlist's current index, or from 0 without a playlist.
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            // Pause is sent to the service whatever playlist it is playing.
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
          break;
        case R.id.prev:
          // When the service plays this playlist, previous and next go to the service; otherwise
          // only the local selection moves and the rows redraw, without starting playback.
          if (isPlayingCurrentPlaylist()) {
            Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(prevIntent);
          } else {
            if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        case R.id.next:
          if (isPlayingCurrentPlaylist()) {
            Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(nextIntent);
          } else {
            if (playlist != null) {
              playlist.next(AdvanceReason.MANUAL);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        case R.id.indicator_shuffle:
          // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
          ShuffleMode mode = getShuffleMode();
          if (mode == ShuffleMode.SEQUENTIAL) {
            setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        case R.id.indicator_repeat:
          RepeatMode repeatMode = getRepeatMode();
          // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
          // each step.
          switch (repeatMode) {
            case OFF:
              repeatMode = RepeatMode.ONE_TRACK;
              setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              repeatMode = RepeatMode.ALL_TRACKS;
              setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              repeatMode = RepeatMode.OFF;
              setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
              break;
          }
          break;
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Sets up the controls and the list and restores the track-info and menu state, then obtains
    // the playlist. An expandable playlist is requested from the manager service and arrives
    // through PlaylistManagerReceiver; a fixed one is built from the resource arrays and shown at
    // once. When the manager is already loading, only the menu flags and the animation are
    // restored.
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio61455_activity_title);
    // Inflate the player controls
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated layout keep its own id instead of taking the stub's id; a null
      // inflate result hides the stub.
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
    ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      indicatorShuffle.setOnClickListener(this);
    }
    ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      indicatorRepeat.setOnClickListener(this);
    }
    // Set up the track list
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The layout must provide the recycler view, since it is used here without a null check.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (defaultColor == -1) {
      defaultColor = AppColors.getDefaultColor(this);
    }
    boolean isGettingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // These keys mirror onSaveInstanceState; LastBad7Html is just the key name used on both
      // sides.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A load in progress at save time makes isGettingTrackInfo true, which changes the playlist
      // age limit below.
      isGettingTrackInfo = pendingItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // Fill in the parameters from the intent that started us, if any
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    playFirstOnConnect = false;
    if (!Audio61455_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio61455_track_types, R.array.Audio61455_track_files);
      String trackFolder = ROOT_FOLDER;
      if (playlistExpandable) {
        refreshNeeded = true;
        // Don't let the saved playlist age out if the user could possibly be looking at track info
        long maxAge = ((showingTrackInfo) || (isGettingTrackInfo)) ? 0 : 86400000L;
        // Launch intent to start loading the saved playlist
        Intent loadPlaylistIntent = new Intent("com.garravel.characters.Audio61455.PlaylistManager.action.LOAD", null, this, Audio61455_PlaylistManager.class);
        // MAX_AGE is 86400000 ms, which is 24 hours, or 0 while track info is shown or loading, as
        // the comment above explains.
        loadPlaylistIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61455_playlist.json");
        loadPlaylistIntent.putExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetPath = trackFolder;
        // Non-expandable playlists are built straight from the four resource arrays and shown at
        // once; autoplay then waits for the service connection.
        builder = builder.fromResources(this, R.array.Audio61455_track_files, R.array.Audio61455_track_titles, R.array.Audio61455_track_descriptions, R.array.Audio61455_track_types);
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
          builder.ownerClassName = getClass().getName();
          playlist = builder.build();
          refreshPlaylistView();
      }
    } else {
      // On a fresh start while the manager is busy, the expandable flag and the refresh action are
      // recomputed; after recreation they come from the bundle instead.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio61455_track_types, R.array.Audio61455_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Audio61455_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Make volume keys adjust media volume by default
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Load and display ads
    findViewById(R.id.contentAdLayout); AdManager.loadContentAd();
    // Remember the current display rotation
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display actDisplay = wm.getDefaultDisplay();
      if (actDisplay != null) {
        displayRotation = actDisplay.getRotation();
      }
    // -1 makes the control colors come from the toolbar theme; onToolbarSwatchReady may apply a
    // swatch color later.
    applyThemeColors(-1);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Load and display ads
    findViewById(R.id.contentAdLayout); AdManager.loadContentAd();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio61455_activity_title);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the scroll position and player state whenever the activity leaves the foreground, so
    // refreshPlaylistView can restore the position later.
    savePlaylistPosition();
    configChanging = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set while the activity is being retained for recreation; the next onPause clears it.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Keys must match the reads in onCreate; pendingItem is written only when a load is in
    // progress.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The live scroll offset is read only while the dialog is showing; otherwise the key is not
    // written and onCreate reads 0.
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // playerType is refreshed from PodcastPreferences on every start.
    playerType = PodcastPreferences.getPlayerType(this);
    // Binds with a START intent unless already bound or binding; onStop unbinds.
    if (!playerBound && !playerBinding) {
      playerBinding = true;
      Intent intent = new Intent("com.garravel.characters.audio.action.START", null, this, AudioService.class);
      intent.putExtra(EXTRA_PLAYER_TYPE, 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only if not already held, and onStop unregisters and nulls it,
    // so registration stays paired with start and stop.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garravel.characters.broadcast.STATE_CHANGED");
      filter.addAction("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.garravel.characters.broadcast.POSITION_CHANGED");
      filter.addAction("com.garravel.characters.broadcast.TRACK_CHANGED");
      filter.addAction("com.garravel.characters.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garravel.characters.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.garravel.characters.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garravel.characters.Audio61455.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.garravel.characters.Audio61455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.garravel.characters.Audio61455.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.garravel.characters.Audio61455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.garravel.characters.Audio61455.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // If the service is not connected yet, this shows the no-track state; onServiceConnected
    // refreshes the UI again once it is.
    updatePlayerUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Expandable playlists are saved on stop unless a save is already under way.
    if (playlistExpandable && !Audio61455_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding resets both bind flags, so the next onStart binds again.
    if (playerBound) {
      unbindService(playerConnection);
      playerBound = false;
      playerBinding = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // The cached views are dropped so they are looked up again after the next start.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Brings the cache service's per-track records in line with the files on disk and with the
   * player's state, off the main thread. The activity field must be set before execute. Without a
   * player service it only reconciles download flags; with one it also resumes queued downloads
   * and marks the current item's state. The result tells onPostExecute whether rows need
   * redrawing, and cancellation is checked between tracks.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio61455 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean madeChanges = false;
      if ((currentPlaylist != null) && (activity.cacheService != null)) {
          boolean cacheEnabled = CacheSettings.isCacheEnabled();
          boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService == null) {
          // The audio player service isn't available - only keep the cache entries in sync with the cached files
          int trackCount = activity.playlist.size();
          for (int trackIndex = 0; (trackIndex < trackCount) && (!isCancelled()); trackIndex++) {
            AudioItem trackItem = activity.playlist.getItem(trackIndex);
            if (trackItem != null) {
              String trackUri = trackItem.uri;
              if (activity.cacheService.hasItem(trackUri)) {
                      CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                // A downloaded record whose file is gone, or whose caching is disabled, loses its
                // flag. Example: downloaded true with the file missing gives setItemDownloaded
                // false.
                if (cacheItem.downloaded) {
                  boolean cachedFile = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                  if (!cachedFile) {
                    // The file isn't cached, clear the cached flag
                    activity.cacheService.setItemDownloaded(trackUri, false);
                    madeChanges = true;
                  }
                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                  // Update the cache item to reflect the cached file's existence
                  boolean cachedFile = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                  // State DOWNLOADED without the flag is settled by the file: a present file sets
                  // the flag, and a missing one resets the state to NONE.
                  if (cachedFile) {
                    activity.cacheService.setItemDownloaded(trackUri, true);
                  } else {
                    activity.cacheService.setItemStatus(trackUri, CacheState.NONE);
                  }
                  madeChanges = true;
                }
              }
            }
          }
        } else {
          // Make sure the audio cache and playlist are in sync with URIs
          boolean samePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
          AudioItem currentItem = null;
          if (samePlaylist) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            // A placeholder current item. Every use below also requires samePlaylist, so with
            // another playlist no row counts as current.
            currentItem = AudioItem.empty();
          }
          int trackCount = activity.playlist.size();
          for (int trackIndex = 0; (trackIndex < trackCount) && (!isCancelled()); trackIndex++) {
            AudioItem trackItem = activity.playlist.getItem(trackIndex);
            if (trackItem != null) {
              String trackUri = trackItem.uri;
              boolean isCurrentItem = trackItem.isSameTrack(currentItem);
              if (activity.cacheService.hasItem(trackUri)) {
                    CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                if (cacheItem.downloaded) {
                  boolean cachedFile = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                  if (!cachedFile) {
                    // The file isn't cached, clear the cached flag
                    activity.cacheService.setItemDownloaded(trackUri, false);
                    madeChanges = true;
                  }
                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                  // Update the cache item to reflect the cached file's existence
                  boolean cachedFile = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                  if (cachedFile) {
                    activity.cacheService.setItemDownloaded(trackUri, true);
                  } else {
                    activity.cacheService.setItemStatus(trackUri, CacheState.NONE);
                  }
                  madeChanges = true;
                }
                CacheState state = cacheItem.state;
                // Queued downloads are resumed only when auto download is enabled and the track is
                // cacheable and not live.
                if (resumeQueued && (state == CacheState.QUEUED)) {
                  // Resume queued downloads
                  if ((trackItem.isCacheable()) && (!trackItem.type.isLiveStream())) {
                    activity.cacheService.queueDownload(trackItem.uri);
                  }
                } else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && (!samePlaylist || !isCurrentItem)) {
                  // Items other than the current one are no longer playing
                  activity.cacheService.setItemStatus(trackUri, CacheState.STOPPED);
                  madeChanges = true;
                }
              }
              // The current item's record follows the player: STREAMING or PLAYING while playing,
              // and PAUSED when paused; a stopped player leaves the record unchanged.
              if (samePlaylist && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  // Update the audio cache to show the currently-playing item
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(trackUri, CacheState.STREAMING);
                  } else {
                    activity.cacheService.setItemStatus(trackUri, CacheState.PLAYING);
                  }
                  madeChanges = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(trackUri, CacheState.PAUSED);
                  madeChanges = true;
                }
              }
            }
          }
        }
      }
      // Boxed because the untyped AsyncTask returns an Object.
      return (new Boolean(madeChanges));
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean madeChanges = (Boolean) result;
      // Rows are redrawn only when something changed and the task was not cancelled.
      if ((!isCancelled() && (madeChanges) && (activity.recyclerView != null))) { 
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }

}
