/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * sends play, pause, seek, skip, shuffle and repeat commands to a bound AudioService. Local
 * broadcasts from that service update the seek bar, time labels and title. The audio and cache
 * services are bound, and the receivers registered, in onStart and released in onStop, so
 * playlist, audioService and audioCacheService can be null at many points and most methods check
 * them first. A separate playlist manager service loads, expands and saves the list in the
 * background and reports back through PlaylistManagerReceiver. Context menu group ids pick
 * per-track actions such as setting a ringtone, sharing, cache downloads or a track info dialog
 * filled by background tasks. Scroll position and shuffle and repeat modes persist in
 * SharedPreferences; track info and status text survive recreation through the instance-state
 * Bundle.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Implements the click listener for the control buttons wired in onCreate, plus the adapter's item
 * click and context menu callbacks. The PlaylistAdapter created in refreshPlaylistView receives
 * this activity as those listeners.
 */
public class Audio61521 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean enabled = true;
   /**
    * Static, so every instance shares one checker; isParentReachable is its only user here.
    */
   private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
   /**
    * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
    */
   private boolean retainingInstance;
   /**
    * The list shown and controlled by this screen. It is null until loaded or built. The service
    * connection can replace it with the service's own instance, and PlaylistManagerReceiver can
    * replace it with the manager's.
    */
   private Playlist playlist;
   private boolean needRefreshAction;                  // Set if action bar should have a refresh action
   private boolean playlistExpandable;                 // Set if the playlist can be expanded by the playlist manager
   /**
    * When true and no autoPlayTrack is waiting, track 0 is played once both the service and the
    * playlist are ready. onCreate clears it, and each consumer clears it after use.
    */
   private boolean autoPlayPending;
   private boolean progressWhenReady;                  // Used to start action bar refresh on first display
   private MenuItem refreshMenuItem;                   // Hold onto refresh menu item for later reference
   protected LinearLayoutManager layoutManager;
   protected RecyclerView recycler;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private int toolbarColor;                           // Bg color of the music controls
   /**
    * -1 means not yet chosen; onCreate fills it from AppColors, and the share fallback text uses
    * it to get the app label.
    */
   int themeColor = -1;
   /**
    * applyThemeColors overwrites it; this starting value survives only if no toolbar theme
    * resolves and no swatch text colour is passed in.
    */
   private int colorPrimary = 0xDFFFFFFF;              // Initial playlist icon/button color
   private int colorSecondary = 0xDFFFFFFF;            // Secondary (pressed/disabled) icon color
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   private AudioService audioService;
   /**
    * serviceBound becomes true in onServiceConnected. serviceBinding marks a bind request that is
    * still pending. onStart binds only when both are false, and onStop clears both after
    * unbinding, so the service is bound at most once per start.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private boolean cacheBound;
   private AudioCacheService audioCacheService;
   /**
    * These flags gate both which context menu rows are added and whether onContextItemSelected
    * acts on them.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareButtonEnabled = true;
   /**
    * Index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed on the
    * first chance to play and then reset to -1, so it plays only once.
    */
   private int autoPlayTrack = -1;
   /**
    * The pending sound request carried across the asynchronous permission flow. The request holds
    * the side code (1 ringtone, 2 notification, 3 alarm) and the type holds the playlist index; -1
    * in either means nothing is pending.
    */
   private int pendingPermissionRequest = -1;
   private int pendingPermissionType = -1;
   /**
    * The last text written to the title view. Code compares it with the no_track string to tell
    * whether a real status or error message is showing.
    */
   private String statusText;
   /**
    * Display rotation captured in onCreate.
    */
   private int lastRotation = -1;
   /**
    * One Toast reused by showToast, so a new message replaces the visible one instead of queueing
    * behind it.
    */
   private Toast toast = null;
   /**
    * The visibility the blink runnable applies on its next tick; it flips after each tick.
    */
   private boolean blinkVisible = false;
   /**
    * Cancelled and dropped in onStop.
    */
   private CacheUpdateTask cacheUpdateTask;
   /**
    * Cleared when the cache service disconnects.
    */
   private CacheConnectionHolder cacheSession;
   /**
    * Created with the activity, so it posts onto the looper of the thread that built the activity.
    * The track info steps that must touch dialogs are posted through it.
    */
   private final Handler handler = new Handler();
   /**
    * Inflated by onCreateDialog for dialog 2, and searched by onPrepareDialog and
    * onSaveInstanceState.
    */
   private View trackInfoView;
   /**
    * Vertical scroll offset of the track info text. It is saved across recreation and reset to 0
    * each time new info is shown.
    */
   int trackInfoScrollY;
   /**
    * The track info dialog's contents, written by setTrackInfo and saved and restored through the
    * instance state so the dialog can be rebuilt after recreation. A null or empty value hides
    * that row.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched. It is set before showDialog(3) and saved as a parcelable;
    * if it comes back non-null in onCreate, the activity counts as retained.
    */
   AudioItem pendingItem;
   /**
    * The running info fetch. It is cancelled when the progress dialog is cancelled or the activity
    * is destroyed.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Volatile, so a write from another thread is seen by the next read; isUntriedUrl refuses a
    * stream query for a URL equal to this.
    */
   volatile String lastFailedUrl;
   /**
    * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it, and
    * it is saved across recreation.
    */
   boolean showingTrackInfo;

   /**
    * Produces the listening_to string for an item. It uses the title, then a bracketed list of
    * whichever of album, artist and year are non-empty, joined by ", ", then the URI for remote
    * items. Example: title Song, empty album, artist Band, year 1999 gives Song (Band, 1999). An
    * item with no title falls back to its URI alone. A null item, or one with neither a title nor
    * a URI, passes an empty argument to the format string.
    */
   private String buildNowPlayingText(AudioItem item) {
      String s = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            // The brackets are added only when at least one of the three parts exists, so a bare
            // title stays as is.
            if(hasAlbum || hasArtist || hasYear) {
               title += " (";
               if(hasAlbum) {
                  title += album;
                  if(hasArtist) {
                     title += ", " + artist;
                  }
                  if(hasYear) {
                     title += ", " + year;
                  }
               }
               else {
                  if(hasArtist) {
                     title += artist;
                     if(hasYear) {
                        title += ", " + year;
                     }
                  }
                  else {
                     if(hasYear) {
                        title += year;
                     }
                  }
               }
               title += ")";
            }
            // Remote items also show their URI after a space, so a shared message carries the
            // link.
            if(item.isRemote()) {
               if(title.length() > 0) {
                  title += " ";
               }
               title += item.uri;
            }
            s = title;
         }
         else {
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               s = item.uri;
            }
         }
      }
      // The built text is an argument of the localized listening_to format, not the whole result.
      return getString(R.string.listening_to, s);
   }

   /**
    * Brings every playlist item's cache record in line with the files on disk and the audio
    * service's playback state, working on a background thread. It then refreshes the list on the
    * UI thread if anything changed. It reads all state through the activity field, which must be
    * set before execute.
    */
   final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
      Audio61521 activity;

      @Override
      protected final Boolean doInBackground(Void... params) {
         // Becomes true on any write to the cache service; onPostExecute uses it to decide whether
         // to redraw the list.
         boolean cacheDirty = false;
         // Check each playlist item against the cache and bring the cache states up to date.
         if((activity.playlist != null) && (activity.audioCacheService != null)) {
            // With verification off, no file counts as present. For example, an item flagged
            // downloaded has !(false && …) evaluate to true, so its flag is cleared.
            boolean verifyCache = CacheSettings.isCacheEnabled();
            boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
            if(activity.audioService != null) {
               // Audio service available. Check if service is playing this playlist.
               boolean isCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
               // If it is then the audio service's "current" track is the one that should be Playing/Streaming.
               AudioItem serviceItem;
               if(isCurrentPlaylist) {
                  serviceItem = activity.audioService.getCurrentItem();
               }
               else {
                  serviceItem = AudioItem.empty();
               }
               // The size is read once. The loop also stops as soon as the task is cancelled,
               // leaving the remaining items unchecked for this pass.
               int listSize = activity.playlist.size();

               // Loop each item in playlist.
               for(int i=0; (i<listSize) && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if(item != null) {
                     String path = item.uri;
                     boolean isCurrentTrack = item.isSameTrack(serviceItem);
                     // Get item's play state from cache.
                     if(activity.audioCacheService.hasItem(path)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                        if(cacheItem.downloaded == true) {
                           // Item is marked as downloaded; clear the flag unless its file is verified to exist.
                           if(!(verifyCache && activity.isCachedFilePresent(cacheItem.fileName))) {
                              activity.audioCacheService.setItemDownloaded(path, false);
                              cacheDirty = true;               // Item updated.
                           }
                        }
                        else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(verifyCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                              activity.audioCacheService.setItemDownloaded(path, true);
                           }
                           else {
                              // Item is not where it's supposed to be - start over.
                              activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                           }
                           cacheDirty = true;               // Item updated.
                        }

                        // If queuing is enabled and this item is queued, queue its download again.
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Only cacheable, non-live items are re-queued, and only when
                        // auto-download is on; live streams are never queued from here.
                        if((queueEnabled == true) && (cacheState == CacheItem.CacheState.QUEUED)) {
                           if(item.isCacheable() && !item.type.isLiveStream()) {
                              activity.audioCacheService.queueDownload(item.uri);
                           }
                        }
                        else {
                           // If this item has status of Playing or Streaming but it's not the one being
                           // played/streamed by the current playlist, fix it.
                           if((cacheState == CacheItem.CacheState.PLAYING)
                                   || (cacheState == CacheItem.CacheState.STREAMING)) {
                              if(!(isCurrentPlaylist && isCurrentTrack)) {
                                 activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                 cacheDirty = true;            // Item updated
                              }
                           }
                        }
                     }

                     // This runs whether or not the item already had a cache record. The current
                     // track's status is therefore rewritten on every pass while the service plays
                     // or is paused, which marks the list dirty each time.
                     if(isCurrentPlaylist && isCurrentTrack) {
                        // List item matches current playlist's item and that item is current for that playlist.
                        if(activity.audioService.isPlaying()) {
                           // Audio service is currently playing. Set to playing or streaming depending on type.
                           if(activity.audioService.isStreaming()) {
                              activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                           }
                           else {
                              activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                           }
                           cacheDirty = true;            // Item updated
                        }
                        else if(activity.audioService.isPaused()) {
                           //  Audio service is currently paused. Set as paused.
                           activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                           cacheDirty = true;            // Item updated
                        }
                     }
                  }
               }
            }
            else {
               // Audio service not available. Loop through anyway to make sure cache is consistent.
               int listSize = activity.playlist.size();

               // Loop each item in playlist.
               for(int i=0; (i<listSize) && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if(item != null) {
                     String path = item.uri;

                     // Get item's play state from cache.
                     if(activity.audioCacheService.hasItem(path)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                        if(cacheItem.downloaded == true) {
                           // Item is marked as downloaded; clear the flag unless its file is verified to exist.
                           if(!(verifyCache && activity.isCachedFilePresent(cacheItem.fileName))) {
                              activity.audioCacheService.setItemDownloaded(path, false);
                              cacheDirty = true;               // Item updated.
                           }
                        }
                        else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(verifyCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                              activity.audioCacheService.setItemDownloaded(path, true);
                           }
                           else {
                              // Item is not where it's supposed to be - start over.
                              activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                           }
                           cacheDirty = true;               // Item updated.
                        }
                     }
                  }
               }
            }
         }
         else {
            if(activity.playlist != null) {
               AudioCacheService service = activity.audioCacheService;
            }
         }

         return new Boolean(cacheDirty);
      }

      @Override
      protected final void onPostExecute(Boolean updated) {
         // The Boolean result is unboxed here. A cancelled task never redraws even if it changed
         // records.
         if(!isCancelled() && (updated == true)) {
            // notifyDataSetChanged redraws every row, since any row's cache state may have
            // changed.
            if(activity.recycler != null) {
               RecyclerView.Adapter adapter = activity.recycler.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      @Override
      protected final void onCancelled() {
         // No action.
      }
   }

   /**
    * Resolves the stored file name through getCachedPath and checks that the file exists. It
    * returns false for a null or empty name or when the cache service is not bound. It is called
    * from the background thread in CacheUpdateTask.
    */
   private boolean isCachedFilePresent(String fileName) {
      return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
              && new File(audioCacheService.getCachedPath(fileName)).exists();
   }

   /**
    * Entry point for setting a track as ringtone, notification or alarm sound once the
    * write-settings check has passed. It records the pending request first so
    * onRequestPermissionsResult or the rationale dialog can finish or cancel it. With storage
    * permission already granted it acts at once and clears the pending state.
    */
   private void setSoundWithPermission(int side, int which) {
      pendingPermissionRequest = side;
      pendingPermissionType = which;
      // Check if we have permission to write external storage; request it if not.
      if(android.support.v4.content.ContextCompat.checkSelfPermission(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // True after the user has refused the permission before; an explanation dialog is then
         // shown before asking again.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                       @Override
                       public final void onClick(DialogInterface dialog, int side) {
                          switch(side) {
                             case DialogInterface.BUTTON_POSITIVE:
                                // Request permission again.
                                ActivityCompat.requestPermissions(Audio61521.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                             case DialogInterface.BUTTON_NEGATIVE:
                             // Negative, or any other button, abandons the request by clearing
                             // both pending fields.
                             default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                          }
                       }
                    },
                    new DialogInterface.OnCancelListener() {
                       @Override
                       public final void onCancel(DialogInterface dialog) {
                          pendingPermissionRequest = -1;
                          pendingPermissionType = -1;
                       }
                    });
         }
         else {
            // The system prompt answers through onRequestPermissionsResult with requestCode equal
            // to side.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, side);
         }
      }
      else {
         // We have write permission; proceed.
         switch(side) {
            case 1:
               setAsRingtoneOrSound(which, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setAsRingtoneOrSound(which, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setAsRingtoneOrSound(which, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingPermissionRequest = -1;
         pendingPermissionType = -1;
      }
   }

   /**
    * Checks each precondition in turn, and each failure shows a long toast and returns: external
    * storage mounted, a playlist, a valid index, not a live stream, and telephony for ringtones.
    * The copy and system setting are then left to SetRingtoneService. type must be one of the
    * three RingtoneManager types, because getSoundTypeName throws for anything else.
    */
   private void setAsRingtoneOrSound(int index, int type) {
      if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                 Toast.LENGTH_LONG).show();
         return;
      }

      if(playlist == null) {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      AudioItem item = null;
      // The index can be stale when it comes from an old context menu or a permission round trip,
      // so it is checked before getItem.
      if(playlist.isValidIndex(index)) {
         item = playlist.getItem(index);
      }
      if(item == null) {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }

      if(item.type.isLiveStream()) {
         Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                 Toast.LENGTH_LONG).show();
         return;
      }

      // Only ringtones are refused on devices without a phone radio; notification and alarm sounds
      // still proceed.
      if(!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         return;
      }

      // Let the service copy the track and set it as the requested sound.
      Intent serviceIntent = new Intent(this, SetRingtoneService.class);
      // The item, the playlist's asset folder and the sound type travel as extras. The service's
      // result comes back as RINGTONE_SET or ERROR broadcasts, which onStart's receiver filter
      // listens for.
      serviceIntent.putExtra("com.garravel.characters.SetRingtoneService.AUDIO_ITEM", item);
      serviceIntent.putExtra("com.garravel.characters.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      serviceIntent.putExtra("com.garravel.characters.SetRingtoneService.RINGTONE_TYPE", type);
      startService(serviceIntent);
   }

   /**
    * On connect it stores the service, refreshes the controls, restarts the paused blink,
    * reconciles the activity's playlist with the service's, runs any pending auto-play and redraws
    * the mode indicators. The later steps check audioService for null before using it.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;
         refreshPlayerUi();
         traceSeekBar();

         // Sync the service and playlist states.
         if((audioService != null) && isPlayingCurrentPlaylist()) {
            AudioService.PlaybackState state = audioService.getState();
            if(state == AudioService.PlaybackState.Paused) {
               startTimeBlink();
            }
         }

         if(playlist != null) {
            // There's a playlist loaded.
            if(audioService != null) {
               // This local variable shadows the field; the activity's own list is reached as
               // Audio61521.this.playlist in this block.
               Playlist playlist = audioService.getPlaylist();
               if((playlist != null) && (playlist.size() != 0)) {
                  // Service is playing a playlist. See if it's the same as this one;
                  // replace this one with service's if it is.
                  if(Audio61521.this.playlist.isSame(playlist)) {
                     // Adopting the service's instance makes the activity and the service share
                     // one Playlist object, so index changes made by the service show in the list.
                     // The adapter is re-pointed to match.
                     Audio61521.this.playlist = playlist;
                     audioService.retryCount = 0;
                     audioService.setAutoPlay(false);
                     traceCache();

                     // Refresh player UI now that global playlist is current.
                     PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                     if(adapter != null) {
                        adapter.setPlaylist(playlist);
                     }
                  }
               } else {
                  // Audio service is not playing anything; set it to current so that it can be.
                  audioService.setPlaylist(Audio61521.this.playlist);
                  audioService.retryCount = 0;
                  audioService.setAutoPlay(false);
               }
               traceCache();

               // An explicit track from the intent takes priority over the generic pending
               // auto-play, and both are cleared so playback starts only once.
               if(autoPlayTrack >= 0) {
                  // Track from intent; auto-play it.
                  playTrack(autoPlayTrack);
                  autoPlayTrack = -1;
                  autoPlayPending = false;                  // Reset flag if it's still set.
               }
               else if(autoPlayPending == true) {
                  playTrack(0);
                  autoPlayPending = false;
               }
            }
         }

         updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the bound flag is cleared; the audioService reference is left as it was.
         serviceBound = false;
      }
   };

   /**
    * On connect it points the cache service at the shared cache file before merging this
    * activity's own file into it; the order matters because the merge loads into the current file.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         audioCacheService = (AudioCacheService) binder.serviceRef.get();
         cacheBound = true;

         // Get state from cache file to see what's cached already.
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.loadAndMerge("Audio61521" + "_cache.dat");
         traceCache();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         // The session holder is dropped together with the bound flag.
         cacheSession = null;
         traceCache();
      }
   };

   /**
    * Each tick toggles the elapsed-time label. Since blinkVisible starts false, the first tick
    * hides the label and the second shows it again. Tick timing belongs to BlinkTimer.
    */
   private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if(currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ?  View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Polls the service's position and reschedules itself one second later only while the service
    * is playing, so the chain ends on its own after pause or stop. A position of -1 shows 0:00.
    * Without a seek bar it does nothing more.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public final void run() {
         if(audioService != null) {
            if(seekBar != null) {
               int seek = audioService.getCurrentPosition();
               if (seek != -1) {
                  seekBar.setProgress(seek);
                  setCurrentTimeText(formatTime(seek));
               } else {
                  seekBar.setProgress(seek);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying()) {
                  // Still playing, update UI.
                  seekBar.postDelayed(this, 1000);
               }
            }
            else {
               traceSeekBar();
            }
         }
      }
   };

   private static boolean traceStateChanges() {
      return true;
   }

   private static boolean traceSeekBar() {
      return false;
   }

   private static boolean traceNowPlaying() {
      return true;
   }

   private static boolean traceCache() {
      return false;
   }

   private static String formatTime(int position) {
      return TimeFormatter.format(position);
   }

   /**
    * Both buttons share one click listener that switches on the button id; the cancel listener
    * covers dismissal by back press or an outside tap.
    */
   private void showPermissionDialog(String message,
                                     DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(
              android.R.string.ok, listener).setNegativeButton(
              android.R.string.cancel, listener).setOnCancelListener(
              cancelListener).create();
      dialog.show();
   }

   /**
    * Ignores every broadcast unless this activity's playlist is the one the service holds, so
    * playback started from another screen leaves these controls alone. After that it dispatches on
    * the action.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if(!isPlayingCurrentPlaylist()) return;
         if("com.garravel.characters.broadcast.STATE_CHANGED".equals(action)) {
            String stateExtra = intent.getStringExtra("com.garravel.characters.extra.STATE");
            intent.getIntExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
            // The STATE extra must hold the exact name of a PlaybackState constant, because
            // valueOf throws for a missing or unknown name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
            switch(state) {
               // Playing rebuilds the whole player UI, which also starts the one-second position
               // polling.
               case Playing:
                  traceStateChanges();
                  refreshPlayerUi();
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  // Turn on blinker.
                  startTimeBlink();
                  break;

               // Stopped resets the progress and shows the play button. It clears the title unless
               // it already shows the no_track text, so an earlier status line does not linger.
               case Stopped:
                  resetSeekBar();

                  updatePlayPauseButtons(false);
                  stopTimeBlink();
                  if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitleText("");
                  }
                  break;

               // Preparing shows the service's now-playing text, switches to the pause button and
               // zeroes the progress while the track loads.
               case Preparing:
                  // Audio service is preparing to play; show its now playing text.
                  if(audioService != null) {
                     String uri = audioService.getNowPlayingText();
                     setTrackTitleText(uri);
                  }

                  updatePlayPauseButtons(true);                                                      // Turns on pause button
                  stopTimeBlink();

                  if(seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;

               default:
                  break;
            }

            // Notify adapter that playlist may have changed.
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if("com.garravel.characters.broadcast.POSITION_CHANGED".equals(action)) {
            // Position broadcasts move the seek bar directly; a missing extra reads as 0.
            if(seekBar != null) {
               int seek = intent.getIntExtra("com.garravel.characters.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seek);
               setCurrentTimeText(formatTime(seek));
            }
            else {
               traceSeekBar();
            }
         }
         else if("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            traceNowPlaying();
            // Get the new text, set it in UI.
            String status = intent.getStringExtra("com.garravel.characters.extra.NOW_PLAYING_TEXT");
            if((status == null) || (status.length() == 0)) {
               status = getString(R.string.no_track);
            }
            else if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                    && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
               status = "";
            }

            setTrackTitleText(status);
         }
         else if("com.garravel.characters.broadcast.ERROR".equals(action)) {
            String msg = intent.getStringExtra("com.garravel.characters.extra.ERROR_MESSAGE");
            if(msg != null) {
               setTrackTitleText(msg);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         traceCache();
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if(!"com.garravel.characters.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.garravel.characters.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles the playlist manager's replies. LOADED and EXPANDED install its current playlist,
    * NOT_LOADED falls back to expanding from resources, and ERROR stops the spinner after a failed
    * expansion.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if("com.garravel.characters.Audio61521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // serviceActive is computed against the old playlist before the field is replaced. It
            // is true when the service holds no list or holds the same one, meaning the service
            // should receive the new list.
            boolean serviceActive = false;
            if(audioService != null) {
               Playlist current = audioService.getPlaylist();
               // Either there is no playlist loaded into the audio service or it is the current one.
               serviceActive = ((current == null) || current.isSame(playlist));
            }
            // The saved repeat and shuffle modes override whatever the loaded playlist carries.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

            Playlist newPlaylist = null;
            newPlaylist = Audio61521_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Sync playlist with service (if service active).
               mergePlaylistFromService(playlist);

               refreshPlaylistView();
               updateModeIndicators();

               // Save the open playlist, which may have been replaced.
               savePlaylistToFile();

               if(serviceActive == true) {
                  // Service exists and service's playlist is current, so hand it the new one.
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }

               traceStateChanges();
               refreshPlayerUi();
               traceSeekBar();

               // Turn on blinker.
               if((audioService != null) && isPlayingCurrentPlaylist()) {
                  AudioService.PlaybackState state = audioService.getState();
                  if(state == AudioService.PlaybackState.Paused) {
                     startTimeBlink();
                  }
               }
               traceCache();
            }
         }
         else if("com.garravel.characters.Audio61521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Expand the playlist instead.
            openPlaylistManager();
         }
         else if("com.garravel.characters.Audio61521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean serviceActive = false;
            if(audioService != null) {
               Playlist current = audioService.getPlaylist();
               // Either there is no playlist loaded into the audio service or it is the current one.
               serviceActive = ((current == null) || current.isSame(playlist));
            }
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

            Playlist newPlaylist = null;
            newPlaylist = Audio61521_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Sync playlist with service (if service active).
               mergePlaylistFromService(playlist);

               refreshPlaylistView();
               updateModeIndicators();

               if(serviceActive == true) {
                  // Service exists and service's playlist is current, so hand it the new one.
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
               traceCache();
            }
            stopRefreshAnimation();
         }
         else if("com.garravel.characters.Audio61521.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.STATUS");
            if(status != null) {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch(playlistStatus) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;

                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Shows exactly one of the play and pause buttons: pause while playing, play otherwise. The
    * playing state is forced false unless the service holds this playlist. Both buttons are looked
    * up lazily because onStop does not keep them.
    */
   private void updatePlayPauseButtons(boolean playing) {
      if(!playing || !isPlayingCurrentPlaylist()) {
         playing = false;
      }

      if(playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if(playButton != null) {
         if(playing) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if(pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if(pauseButton != null) {
         if(playing) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Sends the user to the system Manage Write Settings screen for this package after an
    * explanation dialog. The outcome arrives in onActivityResult with request code 50, where
    * canWriteSettings decides whether to resume.
    */
   private void requestWriteSettingsPermission(int side, int which) {
      pendingPermissionRequest = side;
      pendingPermissionType = which;

      showPermissionDialog(getString(R.string.write_settings_permission_request),
              new DialogInterface.OnClickListener() {
                 @Override
                 public final void onClick(DialogInterface dialog, int side) {
                    switch(side) {
                       case DialogInterface.BUTTON_POSITIVE:
                          // Let the user grant the write settings permission.
                          Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                          settingsIntent.setData(Uri.parse("package:com.garravel.characters"));
                          startActivityForResult(settingsIntent, 50);
                          break;

                       case DialogInterface.BUTTON_NEGATIVE:
                       default:
                          pendingPermissionRequest = -1;
                          pendingPermissionType = -1;
                          break;
                    }
                 }
              },
              new DialogInterface.OnCancelListener() {
                 @Override
                 public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                 }
              });
   }

   /**
    * Brings the given playlist in line with the service's. If the service holds a different,
    * non-matching list, it returns and leaves the service alone. Otherwise it finds the service's
    * current track in the given list, copies the service's player state, and hands the list to the
    * service with retries reset.
    */
   private void mergePlaylistFromService(Playlist playlist) {
      if((audioService != null) && (playlist != null)) {
         Playlist current = audioService.getPlaylist();
         if(current != null) {
            Playlist.checkState();
            if(!current.matches((Object) this.playlist)) {
               // If the service's playlist is not the same as the given one, leave the service alone.
               if(!current.isSame(playlist)) {
                  return;
               }

               // Find the service's current track in the given playlist.
               int playingIndex = current.getCurrentIndex();
               // Example: the service list's index is 4, but item 4 is not the service's current
               // item. The item is then searched in the given list, first by identity and then by
               // URI; if it is found at 2, index 2 is used. With no current item the index becomes
               // -1.
               if((playingIndex == -1)
                       || !AudioItem.areSame(current.getItem(playingIndex), audioService.getCurrentItem())) {
                  AudioItem item = audioService.getCurrentItem();
                  if(item != null) {
                     playingIndex = playlist.indexOf(item);
                     if(playingIndex == -1) {
                        playingIndex = playlist.indexOfUri(item.uri);
                     }
                  }
                  else {
                     playingIndex = -1;
                  }
               }

               // An index that is not found leaves the given playlist's own current index
               // unchanged.
               if(playlist.isValidIndex(playingIndex)) {
                  playlist.setCurrentIndex(playingIndex);
               }
            }

            // Set current state from service.
            playlist.playerState = audioService.getState();
         }

         // Reached when the service has no list, or its list matches or is the same; the given
         // list becomes the service's list.
         audioService.setPlaylist(playlist);
         audioService.retryCount = 0;
      }
   }

   /**
    * Null or empty text is ignored; otherwise the single shared toast is updated and shown.
    */
   private void showToast(String text) {
      if((text != null) && (text.length() > 0)) {
         if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }

   /**
    * appColor -1 means derive the primary colour from the toolbar theme; if no theme attribute
    * resolves, the current colorPrimary is kept. The secondary colour equals the primary unless a
    * toolbar theme supplies one derived from it. The primary colour goes on the play, pause,
    * previous and next icons and the time and title text, and the secondary colour on the shuffle
    * and repeat indicators.
    */
   private void applyThemeColors(int appColor) {
      if(appColor == -1) {
         int styleId = 0;
         styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(styleId != 0) {
            int tbc = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, styleId));
            colorPrimary = tbc;
         }
      }
      else {
         colorPrimary = appColor;
      }

      // Secondary color is derived from the toolbar bg when the toolbar theme is set,
      // and is the primary color otherwise.
      colorSecondary = colorPrimary;
      int styleId = 0;
      styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(styleId != 0) {
         int tbc = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, styleId), colorPrimary);
         colorSecondary = tbc;
      }

      // Set controls to app's primary color.
      ImageView img = (ImageView) findViewById(R.id.play);
      if(img != null) {
         img.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
      }

      img = (ImageView) findViewById(R.id.pause);
      if(img != null) {
         img.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
      }

      TextView text = (TextView) findViewById(R.id.track_title);
      if(text != null) {
         text.setTextColor(colorPrimary);
      }

      text = (TextView) findViewById(R.id.time_current);
      if(text != null) {
         text.setTextColor(colorPrimary);
      }

      img = (ImageView) findViewById(R.id.prev);
      if(img != null) {
         img.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
      }

      img = (ImageView) findViewById(R.id.next);
      if(img != null) {
         img.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
      }

      // The indicators start in the secondary colour here; updateModeIndicators later switches an
      // active mode to the primary colour.
      img = (ImageView) findViewById(R.id.indicator_shuffle);
      if(img != null) {
         img.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
      }

      img = (ImageView) findViewById(R.id.indicator_repeat);
      if(img != null) {
         img.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
      }

      text = (TextView) findViewById(R.id.time_total);
      if(text != null) {
         text.setTextColor(colorPrimary);
      }
   }

   /**
    * Builds a fresh default playlist from the bundled asset path with the saved modes and makes it
    * the manager's current list. It then starts the EXPAND action with the resource array ids, the
    * save file name and save-after-expanding, and starts the refresh spinner. The result arrives
    * as PLAYLIST_EXPANDED or ERROR, and either one stops the spinner.
    */
   private void openPlaylistManager() {
      Intent intent = new Intent("com.garravel.characters.Audio61521.PlaylistManager.action.EXPAND",
              null, getApplicationContext(), Audio61521_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.assetPath = "Audio61521/playlist_463227_492409_61521";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getSavedShuffleMode();
      builder.repeatMode = getSavedRepeatMode();
      builder.ownerClassName = getClass().getName();
      // The manager reads its static current playlist, so this must happen before startService.
      Audio61521_PlaylistManager.setCurrentPlaylist(builder.build());

      intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILES_RES_ID", R.array.Audio61521_track_files);
      intent.putExtra("com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio61521_track_titles);
      intent.putExtra("com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio61521_track_descriptions);
      intent.putExtra("com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio61521_track_types);
      intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61521_playlist.json");
      intent.putExtra("com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      startRefreshAnimation();
   }

   /**
    * Creates the adapter on the first call and re-points it at the current playlist afterwards. It
    * restores the saved scroll position, then runs any pending auto-play once the service exists.
    */
   private void refreshPlaylistView() {
      if(recycler == null) return;

      if(recycler.getAdapter() == null) {
         // First time around, create and set up the adapter.
         PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                 this, playlist, R.layout.audio_list_row_audio61521);
         recycler.setAdapter(adapter);
      }
      else {
         // Refresh list view.
         PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      // listIndex lives in this activity's private preferences written by savePlaylistPosition,
      // not in the shared file that holds the modes.
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if(preferences != null) {
         int listIndex = preferences.getInt("listIndex", 0);
         if(layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      if((playlist != null) && (audioService != null)) {
         // Auto-play fires only when the service is stopped, or paused on some other playlist, so
         // it never interrupts current playback or resumes this list's paused track.
         if(autoPlayTrack >= 0) {
            boolean serviceOwns = playlist.isSame(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !serviceOwns)) {
               playTrack(autoPlayTrack);
            }
            // The requested track is cleared even when it was not played.
            autoPlayTrack = -1;
         }
         else {
            // Nothing is pending, so the method returns here and leaves the flag as it is.
            if(autoPlayPending == false) return;

            boolean serviceOwns = playlist.isSame(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !serviceOwns)) {
               playTrack(0);
            }
         }
         autoPlayPending = false;
      }
   }

   /**
    * Negative indexes from the adapter are ignored; anything else starts that track.
    */
   @Override
   public final void onItemClick(int index) {
      // Handle item click to start playback.
      if(index < 0) return;

      playTrack(index);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   private static String getAnalyticsEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Sets the playlist's current index first, then fetches the item through the adapter. Nothing
    * is played without an item or a service. The service receives this playlist and a play intent
    * carrying TRACK_INDEX, and is bound if not yet bound.
    */
   private void playTrack(int index) {
      if(playlist != null) {
         playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
      AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
      if(item != null) {
         if((audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // Auto play the new item.
            Intent audioIntent = new Intent(audioService.getPlayAction(),
                    null, Audio61521.this, audioService.getClass());
            audioIntent.putExtra("com.garravel.characters.extra.TRACK_INDEX", index);
            // Launch track from playlist.
            startService(audioIntent);

            // Dropping the cached title view makes the next refreshPlayerUi treat the title as
            // unset and overwrite it with the service's now-playing text.
            trackTitleView = null;
            if(serviceBound == false) {
               serviceBinding = true;
               bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
               refreshPlayerUi();
            }
         }
      }
   }

   /**
    * Dispatches on the clicked view's id; the playback buttons do nothing without a service.
    */
   @Override
   public void onClick(View view) {
      if(view == null) return;

      int viewId = view.getId();
      if(viewId == R.id.play) {
         // Play last played or first in list.
         if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, Audio61521.this, audioService.getClass());
            // Play resumes at the playlist's current index, or index 0 without a playlist.
            int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
            audioIntent.putExtra("com.garravel.characters.extra.TRACK_INDEX", index);                            // Launch track from playlist.
            audioIntent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
            startService(audioIntent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if(viewId == R.id.pause) {
         // Pause/resume.
         if(audioService != null) {
            Intent audioIntent = new Intent(audioService.getPauseAction(),
                    null, Audio61521.this, audioService.getClass());
            startService(audioIntent);
         }
      }
      else if(viewId == R.id.stop) {
         // Stop...
         if(audioService != null) {
            Intent audioIntent = new Intent(audioService.getStopAction(),
                    null, Audio61521.this, audioService.getClass());
            startService(audioIntent);
         }
      }
      else if(viewId == R.id.prev) {
         // Go to previous track of currently playing playlist.
         if(isPlayingCurrentPlaylist()) {
            Intent audioIntent = new Intent(audioService.getPreviousAction(),
                    null, Audio61521.this, audioService.getClass());
            startService(audioIntent);
         }
         else {
            if(playlist != null) {
               playlist.previous();

               // Always refresh UI.
               RecyclerView.Adapter adapter = recycler.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if(viewId == R.id.next) {
         // Advance to next track in currently playing playlist.
         if(isPlayingCurrentPlaylist()) {
            Intent audioIntent = new Intent(audioService.getNextAction(),
                    null, Audio61521.this, audioService.getClass());
            startService(audioIntent);
         }
         else {
            if(playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);

               // Always refresh UI.
               RecyclerView.Adapter adapter = recycler.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if(viewId == R.id.indicator_shuffle) {
         // Toggle shuffle on/off.
         Playlist.ShuffleMode mode = getSavedShuffleMode();
         if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         }
         else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if(viewId == R.id.indicator_repeat) {
         // Cycle repeat mode.
         Playlist.RepeatMode repeat = getSavedRepeatMode();
         // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
         switch(repeat) {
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

   /**
    * Maps a RingtoneManager type to its display name for toasts and throws
    * IllegalArgumentException for any other type.
    */
   private String getSoundTypeName(int type) {
      int resId = R.string.ringtone;
       switch(type) {
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      return getString(resId);
   }

   /**
    * True only when both the service and the playlist exist and the service holds this same
    * playlist; most UI updates are gated on it.
    */
   private boolean isPlayingCurrentPlaylist() {
      if(audioService != null) {
         if(playlist != null) {
            return (playlist.isSame(audioService.getPlaylist()));
         }
      }
      return false;
   }

   /**
    * Below API 23 no runtime write-settings check exists, so true is returned.
    */
   private boolean canWriteSettings() {
      if(Build.VERSION.SDK_INT >= 23) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * Rebuilds the player controls from the service. When the service holds this playlist, the seek
    * bar is enabled and, once the track is prepared, shows its duration, position and total time
    * and starts polling while playing. Otherwise everything resets to 0:00, the no_track title and
    * the play button, and the rows are redrawn.
    */
   private void refreshPlayerUi() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if(seekBar != null) {
         if((audioService != null) && isPlayingCurrentPlaylist()) {
            // Audio service exists and its playlist is the current one.
            seekBar.setEnabled(true);
            if(audioService.isPrepared()) {
               seekBar.setMax(audioService.getDuration());
               // Show current track in UI unless a status message is showing.
               if((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitleText(audioService.getNowPlayingText());
               }

               if(audioService != null) {
                  int seek = audioService.getCurrentPosition();
                  if(seek != -1) {
                     seekBar.setProgress(seek);
                     setCurrentTimeText(TimeFormatter.format(seek));
                  }
                  else {
                     seekBar.setProgress(0);
                     setCurrentTimeText("0:00");
                  }

                  int endTime = audioService.getDuration();
                  setTotalTimeText((endTime != -1) ? TimeFormatter.format(endTime) : "0:00");

                  // The first poll runs one second later and keeps rescheduling itself while
                  // playback continues.
                  if(audioService.isPlaying()) {
                     // Playing, so start progress time updates.
                     seekBar.postDelayed(progressRunnable, 1000);
                  }
               }

            } else {
               seekBar.setProgress(0);
            }

            // Dragging seeks the service only when it holds this playlist; the elapsed label
            // follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
                  // No action.
               }

               @Override
               public final void onProgressChanged(SeekBar seekBar, int position, boolean isUser) {
                  if(isUser && (audioService != null)) {
                     if(isPlayingCurrentPlaylist()) {
                        audioService.seekTo(position);
                     }
                     setCurrentTimeText(formatTime(position));
                  }
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
                  // No action.
               }
            });

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
         }
         else {
            // Audio service is not running or this playlist does not own it.
            seekBar.setEnabled(false);

            // Reset seek bar and player time/status.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Zeroes the seek bar, looking it up again if onStop dropped it, and sets the elapsed time to
    * 0:00.
    */
   private void resetSeekBar() {
      if(seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if(seekBar != null) {
         seekBar.setProgress(0);
      }

      setCurrentTimeText("0:00");
   }

   /**
    * statusText is recorded even when the view is missing, so the value can be saved and restored
    * across recreation.
    */
   private void setTrackTitleText(String text) {
      statusText = text;
      if(trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if(trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   private void setCurrentTimeText(String time) {
      if(currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }

      if(currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   private void startTimeBlink() {
      if(blinkRunnable != null) {
         blinkRunnable.start();
      }
   }

   /**
    * The label is forced back to visible so stopping mid-blink does not leave the time hidden.
    */
   private void stopTimeBlink() {
      if((blinkRunnable != null) && (currentTimeView != null)) {
         blinkRunnable.stop();
         // Make sure time is visible.
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void setTotalTimeText(String time) {
      if(totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }

      if(totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }

   /**
    * Applies the mode to the service, then the playlist, then the indicator, then the saved
    * preference, and finally shows the feedback. commit writes synchronously. Menu callers pass
    * null feedback, so no toast appears.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
      // Set in service, playlist, updates UI, saved pref.
      if(audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if(playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);

      SharedPreferences prefs = getPreferences2();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if((feedback != null) && (feedback.length() > 0)) {
         showToast(feedback);
      }
   }

   /**
    * Active repeat modes use the primary colour and OFF the secondary colour. ONE_TRACK switches
    * to the repeat-one icon; the others use the plain repeat icon.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      // Make sure status image is correct.
      ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
      if(image != null) {
         int color;
         switch(mode) {
            case OFF:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = colorSecondary;
               break;

            case ONE_TRACK:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = colorPrimary;
               break;

            case ALL_TRACKS:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = colorPrimary;
               break;

            default:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               image.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
               return;
         }

         image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Both indicators are drawn from the saved preferences rather than the playlist's own fields.
    */
   private void updateModeIndicators() {
      updateShuffleIndicator(getSavedShuffleMode());
      updateRepeatIndicator(getSavedRepeatMode());
   }

   /**
    * Telephony is assumed when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
    * absent.
    */
   private boolean hasTelephony() {
      boolean hasTelephony = true;
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if(telephonyManager != null) {
         int phoneType = telephonyManager.getPhoneType();
         if(phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
         }
      }
      return hasTelephony;
   }
   /**
    * Makes this playlist the manager's current list before starting the SAVE action, since the
    * manager saves whatever list is current.
    */
   private void savePlaylistToFile() {
      Intent playlistIntent = new Intent("com.garravel.characters.Audio61521.PlaylistManager.action.SAVE",
              null, this, Audio61521_PlaylistManager.class);
      playlistIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME",
              "Audio61521_playlist.json");
      Audio61521_PlaylistManager.setCurrentPlaylist(playlist);
      startService(playlistIntent);
   }

   /**
    * Sets the mode on the local playlist, and shuffles it when the mode is SHUFFLE. It then does
    * the same for the service's list, updates the indicator, saves PLAYLIST_MODE and shows any
    * feedback.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
      // Set in service, playlist, updates UI, saved pref.
      if(playlist != null) {
         playlist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist serviceList = null;
      if(audioService != null) {
         serviceList = audioService.getPlaylist();
      }
      if(serviceList != null) {
         serviceList.shuffleMode = mode;
         // Re-shuffle the service's list unless it shares the order of this playlist.
         if((mode == Playlist.ShuffleMode.SHUFFLE) &&
                 ((playlist == null) || !serviceList.hasSameOrder(playlist))) {
            serviceList.shuffle();
         }
      }
      updateShuffleIndicator(mode);

      SharedPreferences prefs = getPreferences2();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if((feedback != null) && (feedback.length() > 0)) {
         showToast(feedback);
      }
   }

   /**
    * SHUFFLE keeps the current drawable and uses the primary colour; SEQUENTIAL resets the
    * drawable and uses the secondary colour.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
      if(image != null) {
         int color;
         switch(mode) {
            case SEQUENTIAL:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = colorSecondary;
               break;

            case SHUFFLE:
               color = colorPrimary;
               break;

            default:
               image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               image.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
               return;
         }
         image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Reads REPEAT_MODE, defaulting to OFF. valueOf throws on an unknown stored name instead of
    * returning null, so the fallback below (playlist, then service, then OFF) runs only when prefs
    * is null.
    */
   private Playlist.RepeatMode getSavedRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getPreferences2();
      if(prefs != null) {
         repeatMode = Playlist.RepeatMode.valueOf(
                 prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if(repeatMode == null) {
         // No saved setting; get from playlist's if there's one.
         if(playlist != null) {
            repeatMode = playlist.repeatMode;
         }
         else if(audioService != null) {
            repeatMode = audioService.getRepeatMode();
         }
         else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   /**
    * Same pattern under the key PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same fallback
    * chain when prefs is null.
    */
   private Playlist.ShuffleMode getSavedShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getPreferences2();
      if(prefs != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(
                 prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if(shuffleMode == null) {
         // No saved setting; get from playlist's if there's one.
         if(playlist != null) {
            shuffleMode = playlist.shuffleMode;
         }
         else if(audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         }
         else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   /**
    * A named private preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
    * the getPreferences file that stores listIndex.
    */
   private SharedPreferences getPreferences2() {
      return getSharedPreferences("com.garravel.characters.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Stores the first fully visible row, or 0 when no row is fully visible. The playlist's player
    * state name and current track index (possibly -1) go alongside it, and commit writes
    * synchronously.
    */
   private void savePlaylistPosition() {
      if(layoutManager != null) {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if(listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", listIndex);

               // Save playlist's current state/track.
               if(playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Each menu entry's group id encodes the action and its item id carries the row position, which
    * onContextItemSelected decodes. Without a valid index no entries are added at all.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if((playlist != null) && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(ringtoneMenuEnabled == true) {
            // Don't add ringtone option if phone service is not present (wifi-only tablets/etc.).
            if(hasTelephony()) {
               menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
         }

         if(notificationMenuEnabled == true) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(alarmMenuEnabled == true) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(shareMenuEnabled == true) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * If the refresh menu item does not exist yet, progressWhenReady asks onCreateOptionsMenu to
    * start the spinner later. The flag is also saved in the instance state across recreation.
    */
   private void startRefreshAnimation() {
      boolean startLater = false;
      if(refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
      }
      else {
         // Wait for menu to init, then start spinner.
         startLater = true;
      }

      progressWhenReady = startLater;
   }

   /**
    * Also cancels any deferred start, so a later menu creation does not start the spinner.
    */
   private void stopRefreshAnimation() {
      if(refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
      }
      progressWhenReady = false;
   }

   /**
    * The group id picks the action and the item id is the playlist position set by
    * onCreateItemContextMenu. Handled cases return true; other groups go to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if(itemId == -1) {
         return super.onContextItemSelected(item);
      }

      // The group id is the action and the item id is the position in the playlist.
      switch(item.getGroupId()) {
         case 1:        // Ringtone
            if(!ringtoneMenuEnabled) break;
            // Write-settings permission is needed first; setSoundWithPermission then checks
            // storage permission, so up to two prompts can come before the sound is set.
            if(canWriteSettings()) {
               setSoundWithPermission(1, itemId);
            }
            else {
               requestWriteSettingsPermission(1, itemId);
            }
            break;

         case 2:        // Notification sound
            if(!notificationMenuEnabled) break;
            if(canWriteSettings()) {
               setSoundWithPermission(2, itemId);
            }
            else {
               requestWriteSettingsPermission(2, itemId);
            }
            break;

         case 3:        // Alarm sound
            if(!alarmMenuEnabled) break;
            if(canWriteSettings()) {
               setSoundWithPermission(3, itemId);
            }
            else {
               requestWriteSettingsPermission(3, itemId);
            }
            break;

         case 4:        // Share
            // Share selected track via intent.
            if(!shareMenuEnabled) break;
            String text = "";
            Intent shareIntent = null;
               // Share the selected item in current playlist.
               if(playlist != null) {
                  AudioItem track = playlist.getItem(itemId);
                  if(track != null) {
                     // Shares the same formatted text used for the now-playing line; if it comes
                     // back empty, the app label is used instead.
                     text = buildNowPlayingText(track);
                     if(text.length() == 0) {
                        text = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
                     }

                     shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            if(shareIntent != null) {
               startActivity(shareIntent);
            }
            break;

         case 6:          // Show track info
            // Get track info.
            if(playlist != null) {
               AudioItem item1 = playlist.getItem(itemId);
               if(item1 != null) {
                  boolean remote = item1.type.isLiveStream();
                  // pendingItem must be set before showDialog(3), because onPrepareDialog reads it
                  // to choose which info task to start.
                  pendingItem = item1;
                  showDialog(3);
               }
            }
            break;

         // Downloads the track into the cache and plays it afterwards. A PendingIntent that starts
         // AudioService at this index is handed to the download, either directly to the bound
         // cache service or through a DOWNLOAD intent with AUTOPLAY.
         case 11:         // Download selected item, play afterward
            if(playlist != null) {
               AudioItem track = playlist.getItem(itemId);
               if((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
                  // Start service with delayed auto-play.
                  int requestCode = RequestCodes.next();
                  Playlist currentPlaylist = playlist;
                  String playlistName = track.title;
                  // Set up intent and pending intent for playlist tracks.
                  Intent playIntent = new Intent("com.garravel.characters.audio.action.PLAY",
                          null, Audio61521.this, AudioService.class);
                  playIntent.putExtra("com.garravel.characters.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
                  if(currentPlaylist != null) {
                     playIntent.putExtra("com.garravel.characters.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  String playlistPrefix = Audio61521_PlaylistManager.getActionPrefix();
                  playIntent.putExtra("com.garravel.characters.extra.PLAYLIST_MANAGER_PREFIX", playlistPrefix);
                  if(playlistName != null && !playlistName.isEmpty()) {
                     playIntent.putExtra("com.garravel.characters.extra.TITLE", playlistName);
                  }
                  // Include the load intent so the playlist can be loaded for playback.
                  Intent intent = Audio61521_PlaylistManager.newLoadIntent(this, "Audio61521_playlist.json");
                  PendingIntent playlistIntent = PendingIntent.getService(this, RequestCodes.next(), intent, 0);
                  playIntent.putExtra("com.garravel.characters.extra.PLAYLIST_LOAD_INTENT", playlistIntent);
                  PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if(pendingIntent != null) {
                     if(audioCacheService != null) {
                        audioCacheService.download(track.uri, false, true, pendingIntent);
                     } else {
                        Intent serviceIntent = new Intent("com.garravel.characters.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.garravel.characters.extra.FROM_URI", track.uri);
                        serviceIntent.putExtra("com.garravel.characters.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.garravel.characters.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(serviceIntent);
                     }
                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                  }
                  else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                             Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;

         // Queues the download without auto-play, through the bound cache service or else a
         // DOWNLOAD intent with AUTOPLAY false.
         case 12:         // Download selected item
            if(playlist != null) {
               AudioItem track = playlist.getItem(itemId);
               if((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
                  if(audioCacheService != null) {
                     audioCacheService.queueDownload(track.uri);
                  }
                  else {
                     Intent serviceIntent = new Intent("com.garravel.characters.AudioCache.action.DOWNLOAD",
                             null, getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("com.garravel.characters.extra.FROM_URI", track.uri);
                     serviceIntent.putExtra("com.garravel.characters.extra.AUTOPLAY", false);
                     startService(serviceIntent);
                  }
               }
            }
            break;

         // Cancelling needs the bound cache service; otherwise nothing happens.
         case 13:         // Cancel download of selected item
            if((playlist != null) && (audioCacheService != null)) {
               AudioItem track = playlist.getItem(itemId);
               if(track != null) {
                  audioCacheService.cancelDownload(track.uri);
               }
            }
            break;

         case 14:
         case 15:         // Start playing selected item
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

         // Pause and stop act only when the row is the current item of the playlist the service
         // holds; both reset the retry count and auto-play first.
         case 16:         // Pause/resume
            if((audioService != null) && (playlist != null)) {
               boolean playingList = playlist.isSame(audioService.getPlaylist());
               if(playingList && playlist.isCurrentIndex(itemId)) {
                  audioService.retryCount = 0;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;

         case 17:         // Stop
            if((audioService != null) && (playlist != null)) {
               boolean playingList = playlist.isSame(audioService.getPlaylist());
               if(playingList && playlist.isCurrentIndex(itemId)) {
                  audioService.retryCount = 0;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;

         // For the current track the service seeks to 0 and the cached progress is reset. For any
         // other track only the cached progress is reset, and only when the cache service is
         // bound. The rows are redrawn only if something changed.
         case 18:         // Reset progress
            boolean needsRefresh = false;
            if(audioService != null) {
               if(playlist != null) {
                  boolean sameList = (playlist.isSame(audioService.getPlaylist()));
                  if(sameList && playlist.isCurrentIndex(itemId)) {
                     audioService.retryCount = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     // Reset progress for both playlist and cached item.
                     if(audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                     }
                     needsRefresh = true;
                  }
                  else {
                     // Not the current track; reset the cached version of this item's data.
                     if(audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        needsRefresh = true;
                     }
                  }

                  if(needsRefresh == true) {
                     RecyclerView.Adapter adapter = recycler.getAdapter();
                     if(adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
            }
            break;

         // Deletes the cached copy, through the bound cache service or else a DELETE intent.
         case 19:         // Delete cached file
            if(playlist != null) {
               AudioItem track = playlist.getItem(itemId);
               if(track != null) {
                  if(audioCacheService != null) {
                     audioCacheService.deleteCached(track.uri);
                  }
                  else {
                     Intent serviceIntent = new Intent("com.garravel.characters.AudioCache.action.DELETE",
                             null, getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("com.garravel.characters.extra.FROM_URI", track.uri);
                     startService(serviceIntent);
                  }
               }
            }
            break;

         default:
            return super.onContextItemSelected(item);
      }

      return true;
   }

   /**
    * Cancels any running info fetch with interruption and drops the pending item and the service
    * reference before the superclass tears down.
    */
   @Override
   protected void onDestroy() {
      if(trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingItem = null;

      audioService = null;

      super.onDestroy();
   }

   /**
    * A background swatch of -1 leaves the controls' background as it is. The text swatch goes
    * straight to applyThemeColors, where -1 means derive the colours from the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchBg, int swatchText) {
      if(swatchBg != -1) {
         toolbarColor = swatchBg;

         // Get container holding controls and set its bg with toolbar's bg.
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }

      applyThemeColors(swatchText);
   }

   /**
    * Wires the controls and list, restores saved track info and flags, reads the auto-play extra,
    * and then either asks the playlist manager to load the list or builds it from resources right
    * away. It finishes with volume stream, ad, rotation and theme colour setup.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio61521_activity_title);

      // Inflates the music control layout into the stub; with NO_ID the inflated view keeps the id
      // from its own layout.
      ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
      if(controlStub != null) {
         controlStub.setLayoutResource(R.layout.music_controls);
         controlStub.setInflatedId(View.NO_ID);
         View controls = controlStub.inflate();
         if(controls == null) controlStub.setVisibility(View.GONE);
      }

      if(playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if(playButton != null) {
         playButton.setOnClickListener(this);
      }

      if(pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if(pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      ImageButton button = (ImageButton) findViewById(R.id.prev);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.next);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if(button != null) {
         button.setOnClickListener(this);
      }

      // The recycler uses a vertical LinearLayoutManager, which savePlaylistPosition and
      // refreshPlaylistView use for scroll position.
      recycler = (RecyclerView) findViewById(R.id.recycler);
      recycler.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recycler.setLayoutManager(layoutManager);

      if(themeColor == -1) {
         // Theme color not set yet; get it from prefs/theme.
         themeColor = AppColors.getDefaultColor(this);
      }

      boolean retained = false;
      // Restoring after recreation; a showing dialog or a pending fetch marks the instance as
      // retained, which disables the one-day maximum age below.
      if(savedInstanceState != null) {
         // If we've been destroyed and recreated while waiting for track info, restore it.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         retained = showingTrackInfo;
         lastFailedUrl = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if(pendingItem != null) {
            retained = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

         // Restore scroll position in case we were showing one.
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // Restore visible status text in case device was rotated while not playing.
         statusText = savedInstanceState.getString("StatusText");
         // Puts a restored status line back into the title so a rotation while stopped keeps it.
         if(statusText != null) {
            setTrackTitleText(statusText);
         }

         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      if(intent != null) {
         // -1 when the extra is absent.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);                   // This only auto plays once!
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;

      // Start with playlist from file...
      if(!Audio61521_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this,
                 R.array.Audio61521_track_types,
                 R.array.Audio61521_track_files);

         if(playlistExpandable == true) {
            // Only a fresh start, with no dialog shown and no fetch pending, gets a maximum age:
            // 24 × 60 × 60 × 1000 = 86,400,000 ms. Otherwise 0 is passed.
            boolean fade = ((showingTrackInfo == false) && !retained);
            long maxAge = 0L;
            if(fade) {
               maxAge = 86400000L;                  // One day
            }
            // Expandable playlists get the refresh action so the user can expand them again.
            needRefreshAction = true;
            Intent loadIntent = new Intent("com.garravel.characters.Audio61521.PlaylistManager.action.LOAD",
                    null, this, Audio61521_PlaylistManager.class);
            loadIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61521_playlist.json");
            loadIntent.putExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            startService(loadIntent);
         }
         else {
            // A fixed playlist is built synchronously with the saved modes and shown at once; no
            // manager round trip is needed.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.assetPath = "Audio61521/playlist_463227_492409_61521";
            Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Audio61521_track_files,
                    R.array.Audio61521_track_titles,
                    R.array.Audio61521_track_descriptions, R.array.Audio61521_track_types);
            loaded.source = Playlist.PlaylistSource.AUTOMATIC;
            loaded.shuffleMode = getSavedShuffleMode();
            loaded.repeatMode = getSavedRepeatMode();
            loaded.ownerClassName = getClass().getName();
            playlist = loaded.build();
            refreshPlaylistView();
         }
      }
      else {
         // Playlist manager is busy loading or expanding the playlist.
         if(savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio61521_track_types,
                    R.array.Audio61521_track_files);
            needRefreshAction = playlistExpandable;
         }

         boolean isExpanding = Audio61521_PlaylistManager.isExpanding(this);
         if(isExpanding) {
            startRefreshAnimation();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd();

      // Remember the display rotation.
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         int rotation = display.getRotation();
         lastRotation = rotation;
      }

      // Initial colours come from the theme; onToolbarSwatchReady may override them later.
      applyThemeColors(-1);
   }

   /**
    * Dialog 2 shows the track info and dialog 3 is the indeterminate progress shown while the info
    * is fetched.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch(id) {
         case 2:
            // Track info dialog.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                       @Override
                       public final void onClick(DialogInterface dialog, int which) {
                          showingTrackInfo = false;
                       }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                       @Override
                       public final void onCancel(DialogInterface dialog) {
                          showingTrackInfo = false;
                       }
                    }).create();

         case 3:
            // Progress dialog while getting track info.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch and discards the cached
            // dialog; this happens only when a task is present.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  if(trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            return progressDialog;

         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * For dialog 2 it fills the rows from the saved fields. For dialog 3 it starts the fetch for
    * pendingItem, choosing a stream, asset or local-file task.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         // The rows are filled only while info is meant to be showing and the view exists.
         if(showingTrackInfo && (trackInfoView != null)) {
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if(title != null) {
               // An empty or null title shows a placeholder instead of a blank row.
               title.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                       : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional section's heading, divider and text are shown together when the value
            // is non-empty and hidden together otherwise; the same rule repeats for album, year,
            // stream status and description.
            if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if(artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if(albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if(yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if(shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if(descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // Restore the saved scroll position once the text is laid out.
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     // Posting defers the scroll until the text has been laid out, so the restored
                     // offset is not clamped to an empty view.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      }
      else if(id == 3) {
         AudioItem item = pendingItem;
         if(item != null) {
            if(item.type.isLiveStream()) {
               // Live stream: query the stream status unless this url failed last time.
               if(isUntriedUrl(item.uri)) {
                  pendingItem = item;
                  Audio61521TrackInfoLoadListener callback = new Audio61521TrackInfoLoadListener(this, item);
                  StreamInfoTask task = new StreamInfoTask(callback);
                  trackInfoTask = task;
                  task.execute(new String[]{item.uri});
                  return;
               }
               showTrackInfo(item, StreamInfo.empty());
               return;
            }

            // Non-live items are read either from the asset bundle through a file descriptor or
            // from a local path.
            pendingItem = item;
            Audio61521TrackInfoReadyCallback callback = new Audio61521TrackInfoReadyCallback(this, item);
            if(item.isAsset()) {
               AssetInfoTask task = new AssetInfoTask(callback);
               trackInfoTask = task;
               try {
                  String uri = item.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  // Example: folder audio and URI t.mp3 give audio/t.mp3. A null or empty folder
                  // uses the URI alone.
                  String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                  task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               }
               catch(IOException e) {
                  e.printStackTrace();
                  trackInfoTask = null;
                  pendingItem = null;
                  if(handler != null) {
                     handler.post(new Audio61521ShowTrackInfoTask(this, item));
                  }
                  return;
               }
            }

            LocalInfoTask task = new LocalInfoTask(callback);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
            return;
         }

         // With no pending item, such as after a cancelled fetch, the failure task is posted
         // instead.
         if(handler != null) {
            handler.post(new Audio61521TrackInfoFailedTask(this));
         }
      }
   }

   /**
    * False for a null URL or one equal to lastFailedUrl; true otherwise.
    */
   private boolean isUntriedUrl(String url) {
      return (url != null) && !url.equals(lastFailedUrl);
   }

   /**
    * Clears the fetch state at once, then on the handler removes the progress dialog, fills the
    * info fields, resets the scroll, marks the info as showing and opens dialog 2.
    */
   void showTrackInfo(final AudioItem item, final StreamInfo status) {
      trackInfoTask = null;
      pendingItem = null;
      if(handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(3);
               setTrackInfo(item, status);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isUntriedUrl(item.uri);
            }
         });
      }
   }

   /**
    * When status is non-null and not the StreamInfo.empty() instance (compared by identity), the
    * title gains the current song after a blank line, and the stream text lists online status,
    * listeners, peak, maximum and bitrate on separate lines. Artist, album and year are set to
    * empty strings, so onPrepareDialog hides those rows.
    */
   private void setTrackInfo(AudioItem item, StreamInfo status) {
      String shoutcast;
      if((status != null) && (status != StreamInfo.empty())) {
         String separator = System.getProperty("line.separator");
         trackInfoTitle = (status.getSongTitle().length() > 0)
                 ? item.title + separator + separator + status.getSongTitle() : item.title;
         shoutcast = new StringBuilder()
                 .append(getString((status.status != 0) ? R.string.metadata_status_online
                         : R.string.metadata_status_offline)).append(separator)
                 .append(getString(R.string.metadata_current_listeners,
                         status.currentListeners, status.uniqueListeners)).append(separator)
                 .append(getString(R.string.metadata_peak_listeners,
                         status.peakListeners)).append(separator)
                 .append(getString(R.string.metadata_max_listeners,
                         status.maxListeners)).append(separator)
                 .append(getString(R.string.metadata_bitrate,
                         status.bitrate)).toString();
      }
      else {
         trackInfoTitle = item.title;
         shoutcast = "";
      }
      trackInfoShoutcast = shoutcast;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   @Override
   protected void onResume() {
      super.onResume();
	   }

   /**
    * Saves the scroll position and the playlist's state and track before the screen goes to the
    * background.
    */
   @Override
   protected void onPause() {
      super.onPause();

      // Save the list position and the playlist's track/playing state.
      savePlaylistPosition();

      retainingInstance = false;
   }

   /**
    * Saves the pending fetch, the last failed URL, the dialog flag and contents, the live scroll
    * offset of the info text, the refresh flags and the status text; onCreate reads the same keys
    * back.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      // If we're waiting for track info then save it.
      if(pendingItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
      }
      savedInstanceState.putString("LastBad7Html", lastFailedUrl);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // Save scroll position of the track info dialog.
      if(showingTrackInfo && (trackInfoView != null)) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            trackInfoScrollY = (scrollView.getScrollY());
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Supplies the layout that the base activity installs.
    */
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Refreshes the player type, binds the audio service if needed, registers the three local
    * receivers and syncs the controls; onStop undoes each step.
    */
   @Override
   protected void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);

      // The guard prevents a second bind while one is bound or still pending.
      if((serviceBound == false) && (serviceBinding == false)) {
         // Bind to the audio service.
         serviceBinding = true;
         Intent intent = new Intent("com.garravel.characters.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      // Make sure receivers are hooked up.
      if(audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.garravel.characters.broadcast.STATE_CHANGED");
         filter.addAction("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.garravel.characters.broadcast.POSITION_CHANGED");
         filter.addAction("com.garravel.characters.broadcast.TRACK_CHANGED");
         filter.addAction("com.garravel.characters.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         // We need to register a new receiver.
         audioServiceReceiver = new AudioServiceReceiver();
         if(audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if(setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.garravel.characters.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.garravel.characters.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         // We need to register a new receiver.
         setRingtoneReceiver = new SetRingtoneReceiver();
         if(setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if(playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.garravel.characters.Audio61521.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.garravel.characters.Audio61521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.garravel.characters.Audio61521.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.garravel.characters.Audio61521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.garravel.characters.Audio61521.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         // We need to register a new receiver.
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if(playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // Sync the player UI with the service.
      refreshPlayerUi();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
    * cache task, unbinds and unregisters, and drops cached views and the spinner.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if(playlistExpandable &&
              (Audio61521_PlaylistManager.isSavingOrExpanding(Audio61521.this) == false)) {
         savePlaylistToFile();
      }

      if(cacheUpdateTask != null) {
         cacheUpdateTask.cancel(true);
         cacheUpdateTask = null;
      }

      // Clearing serviceBinding together with serviceBound lets the next onStart bind again.
      if(serviceBound == true) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      if(audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if(setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if(playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Reset views so that they are looked up again.
      trackTitleView = null;
      // The seek bar and title view are looked up again on next use, because the layout may be
      // rebuilt.
      seekBar = null;

      stopRefreshAnimation();
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio61521_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean isParentReachable() {
      return parentHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Parent activity class names come from a string array resource.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Share, shuffle, repeat, refresh, stop and go-to-current are handled here; anything left
    * unhandled goes to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
         int itemId = item.getItemId();
      if(itemId == R.id.share) {
         // Share the currently playing or selected item.
         String text = "";
         // When the service has a prepared track, its now-playing text is shared even if it
         // belongs to another playlist; remote items add their URI.
         if((audioService != null) && audioService.isPrepared()) {
            // Share the service's current track.
            String status = audioService.getNowPlayingText();
            if((status != null) && (status.length() > 0) && !status.equals(getString(R.string.no_track))) {
               text = getString(R.string.listening_to, status);
            }

            AudioItem current = audioService.getCurrentItem();
            if((current != null) && current.isRemote()) {
               // Include the item's link in the message.
               if(text.length() > 0) {
                  text += " ";
               }
               text += current.uri;
            }
         }
         else {
            // Share the current item in the playlist.
            if(playlist != null) {
               int pos = playlist.getCurrentIndex();
               if(pos != -1) {
                  AudioItem track = playlist.getCurrentItem();
                  text = buildNowPlayingText(track);
               }
            }
         }

         if(text.length() == 0) {
            text = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
         }

         Intent intent = new Intent(android.content.Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
         startActivity(intent);
         handled = true;
      }
      else if(itemId == R.id.shuffle_mode_on) {
         // Menu mode changes pass null feedback, so no toast appears.
         Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
         setShuffleMode(mode, null);
      }
      else if(itemId == R.id.shuffle_mode_off) {
         Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
         setShuffleMode(mode, null);
      }
      else if(itemId == R.id.goto_current_track) {
            // Only a toast is shown; the list is not scrolled.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
      }
      else if(itemId == R.id.refresh) {
            // Saves the scroll position before expanding again, so refreshPlaylistView can restore
            // it when the new list arrives.
            savePlaylistPosition();
            // Expand the playlist again.
            openPlaylistManager();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
      }
      else if(itemId == R.id.repeat_mode_off) {
            // Turn off repeat.
            if(playlist != null) {
               Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
               setRepeatMode(mode, null);
               handled = true;
            }
      }
      else if(itemId == R.id.repeat_mode_single) {
            // Turn on repeat for single track only.
            if(playlist != null) {
               Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(mode, null);
               handled = true;
            }
      }
      else if(itemId == R.id.repeat_mode_all) {
            // Turn on repeat for all tracks in playlist.
            if(playlist != null) {
               Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(mode, null);
               handled = true;
            }
      }
      else if(itemId == R.id.stop) {
            // Stop...
            if(audioService != null) {
               Intent audioIntent = new Intent(audioService.getStopAction(),
                       null, this, audioService.getClass());
               startService(audioIntent);
            }
            // Stop is handled even without a service, so it never reaches the superclass.
            handled = true;
      }

      if(!handled) {
         // Pass any unhandled messages to base class.
         if(super.onOptionsItemSelected(item)) {
            handled = true;
         }
      }

      return handled;
   }

   /**
    * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
    * is shown.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Set the shuffle and repeat mode menu items' states.
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if(item != null) {
         SubMenu subMenu = item.getSubMenu();
         if(subMenu != null) {
            int stateId = (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

            item = subMenu.findItem(stateId);
            if(item != null) {
               item.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if(item != null) {
         SubMenu subMenu = item.getSubMenu();
         if(subMenu != null) {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            // OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks the off
            // entry.
            int stateId = R.id.repeat_mode_off;
            switch(repeatMode) {
               case ONE_TRACK:
                  stateId = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  stateId = R.id.repeat_mode_all;
                  break;

               default:
                  break;
            }

            item = subMenu.findItem(stateId);
            if(item != null) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // Only set share as action if enabled.
      if(shareButtonEnabled == true) {
         MenuItem item = menu.findItem(R.id.share);
         if(item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }

         if(item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // Only set refresh action if enabled.
      if(needRefreshAction == true) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if(progressWhenReady == true) {
            startRefreshAnimation();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      boolean result = super.onCreateOptionsMenu(inflater, menu, false);
      return result;
   }

   /**
    * Request codes 1 to 3 are the side codes used by setSoundWithPermission. A grant sets the
    * sound for the pending index; a denial does nothing. Pending state is cleared in every case,
    * including unknown codes passed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions, int[] grantResults) {
      switch(requestCode) {
         case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      pendingPermissionRequest = -1;
      pendingPermissionType = -1;
   }

   /**
    * Marks that a configuration change is retaining the instance before delegating.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Ads resume on restart only when the playlist is expandable.
      if(playlistExpandable) {
         AdManager.resume();
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onActivityResult(int request, int result, Intent data) {
      switch(request) {
         // Returning from the write-settings screen. If permission is now granted and a request is
         // pending, setSoundWithPermission runs again and may still prompt for storage; otherwise
         // the request is dropped.
         case 50:
            // Write Settings Activity result; check if permission was actually granted.
            if(canWriteSettings()) {
               if((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
                  setSoundWithPermission(pendingPermissionRequest, pendingPermissionType);
               }
            }
            else {
               pendingPermissionRequest = -1;
               pendingPermissionType = -1;
            }
            break;

         default:
            break;
      }
      super.onActivityResult(request, result, data);
   }
   /**
    * Reloads the content ad when the base class reports that a delayed ad load is due.
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd();
   }
}
