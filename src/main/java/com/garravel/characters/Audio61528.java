/*
 * Lists one audio playlist and drives a bound AudioService to play it, with play, pause, previous,
 * next, seek, shuffle and repeat controls, plus per-track context actions for ringtones, sharing,
 * track info and cache downloads. The playlist is either built at once from resource arrays or
 * loaded, expanded and saved by Audio61528_PlaylistManager, which passes it back through a static
 * slot and a local broadcast. onStart binds the service and registers three local receivers, and
 * onStop undoes both, so service and manager updates only reach the screen between those calls.
 * Shuffle and repeat choices are kept in shared preferences and copied into both the local and the
 * service playlist. Track details are fetched by background tasks behind managed dialog 3
 * (progress) and shown in dialog 2.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio61528 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar swatch that was not -1, painted behind the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Text last given to setTitleText, kept even when the title view is missing. It is compared
     * with the no_track string to decide whether a new now-playing text may replace it, and it is
     * saved and restored across recreation.
     */
    private String statusText;
    /**
     * Set when the bind completes and cleared in onDestroy. Nearly every action checks it for null
     * because binding is asynchronous and user input can arrive first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Flag and service set by audioCacheConnection; the cache actions fall back to sending intents
     * to AudioCacheService while the service is null.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Audio61528.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation of cache records against files on disk; cancelled in onStop so it
     * cannot touch the activity afterwards.
     */
    private Audio61528.CacheSyncTask cacheSyncTask;
    /**
     * View inflated for dialog 2 in onCreateDialog and filled on every onPrepareDialog;
     * onSaveInstanceState also reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState,
     * restored through a posted scrollTo, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Track info fields filled by fillTrackInfo and read by onPrepareDialog; all of them are saved
     * and restored so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means dialog 3 is in progress; it is saved across
     * recreation, and onCreate treats a restored value as pending info.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed; cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * Volatile because it may be read from other threads; isNewStatusHtml compares a stream URI
     * against it to decide whether a network fetch is needed.
     */
    volatile String lastStatusHtml;
    /**
     * True when the playlist comes from Audio61528_PlaylistManager rather than straight from
     * resources; it enables saving in onStop, the refresh action and the ad resume in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are ready;
     * refreshPlaylistAdapter and onServiceConnected clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is created, and also null when the refresh item was removed;
     * progress calls go through the pending flag while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu existed, so onCreateOptionsMenu
     * can start it; saved across recreation.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the refresh item stays in the options menu; true only for an expandable playlist.
     */
    private boolean refreshAction;
    /**
     * True while dialog 2 is on screen. OK and cancel clear it, and on recreation a true value
     * forces a fresh playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The screen's own playlist. onServiceConnected may swap it for the service's instance when
     * both describe the same list, so both then share one cursor and state.
     */
    private Playlist playlist;
    private CacheConnectionHolder cacheConnectionRef;
    /**
     * Views looked up lazily on first use. playTrack and onStop null some of them so the next use
     * looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate fills it from AppColors.getDefaultColor; the share actions pass it
     * to AppColors.getLabel for their fallback text.
     */
    int stationId = -1;
    /**
     * Request code 1, 2 or 3 for ringtone, notification or alarm while a permission dialog or the
     * settings screen is pending; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index chosen in the context menu (not a sound type) while a permission step
     * is pending; -1 means none.
     */
    private int pendingPermissionCode = -1;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One reused Toast, so quick successive messages replace each other instead of queueing.
     */
    private Toast toast = null;
    /**
     * Starting tints; applyThemeColors replaces both once the theme or toolbar colours are known,
     * deriving the secondary tint from the primary.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    private boolean serviceBound = false;
    /**
     * Set when bindService is issued so onStart does not bind a second time while a bind is
     * pending; onStop clears it only when the service was bound.
     */
    private boolean serviceBinding = false;
    /**
     * Gate the context menu entries and the share action; each flag is checked both when the menu
     * is built and when an entry is handled.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Current phase of the blinking elapsed-time label, flipped on each blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity on its main thread; background info callbacks post their
     * dialog work here so views are touched on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once by
     * refreshPlaylistAdapter or onServiceConnected, whichever runs first with a playlist and a
     * service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Connection for AudioService; on connect it syncs controls, reconciles playlists and runs any
     * pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceRef; the activity keeps a direct
            // reference until onDestroy.
            Audio61528.this.audioService = (AudioService) binder.serviceRef.get();
            Audio61528.this.serviceBound = true;
            Audio61528.this.updatePlaybackControls();
            Audio61528.isLoggingEnabled();
            // A service already paused on this playlist makes the time label blink at once,
            // matching what AudioServiceReceiver does for a Paused broadcast.
            if (Audio61528.this.audioService != null && Audio61528.this.isPlayingCurrentPlaylist() && Audio61528.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio61528.this.blinkTask != null) {
                Audio61528.this.blinkTask.start();
            }

            // Reconciles playlists only when both sides exist; otherwise the pending autoplay
            // waits for refreshPlaylistAdapter.
            if (Audio61528.this.playlist != null && Audio61528.this.audioService != null) {
                Playlist servicePlaylist = Audio61528.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent list, the activity adopts the
                    // service's instance, which keeps the service's current index and state, and
                    // points the adapter at it.
                    if (Audio61528.this.playlist.isSame(servicePlaylist)) {
                        Audio61528.this.playlist = servicePlaylist;
                        Audio61528.this.audioService.retryCount = 0;
                        // isCacheEnabled() returns false, so the service's autoplay is switched
                        // off here.
                        Audio61528.this.audioService.setAutoPlay(Audio61528.isCacheEnabled());
                        Audio61528.isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio61528.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given this screen's
                    // list.
                    Audio61528.this.audioService.setPlaylist(Audio61528.this.playlist);
                    Audio61528.this.audioService.retryCount = 0;
                    Audio61528.this.audioService.setAutoPlay(Audio61528.isCacheEnabled());
                }

                Audio61528.isCacheEnabled();
                // An explicit track index wins over the generic pending flag; each is consumed
                // once. For example, AutoPlayTrack=3 plays track 3 and resets the index to -1.
                if (Audio61528.this.autoPlayTrackIndex >= 0) {
                    Audio61528.this.playTrack(Audio61528.this.autoPlayTrackIndex);
                    Audio61528.this.autoPlayTrackIndex = -1;
                    Audio61528.this.autoPlayPending = false;
                } else if (Audio61528.this.autoPlayPending) {
                    Audio61528.this.playTrack(0);
                    Audio61528.this.autoPlayPending = false;
                }
            }

            // Indicators are refreshed from the saved preferences because the connection can
            // complete after the menu and layout were set up.
            Audio61528.this.updateShuffleIndicator(Audio61528.this.getShuffleMode());
            Audio61528.this.updateRepeatIndicator(Audio61528.this.getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            Audio61528.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; once bound, the service is told its current cache file and
     * merges in this screen's own cache file.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio61528.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
            Audio61528.this.audioCacheBound = true;
            Audio61528.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio61528.this.audioCacheService.loadAndMerge("Audio61528_cache.dat");
            Audio61528.isCacheEnabled();
        }

        public final void onServiceDisconnected(ComponentName name) {
            Audio61528.this.audioCacheBound = false;
            Audio61528.this.cacheConnectionRef = null;
            Audio61528.isCacheEnabled();
        }
    };
    /**
     * Each tick toggles the elapsed-time label between visible and invisible; showTimeLabel stops
     * the timer and leaves the label visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public final void run() {
            if (Audio61528.this.currentTimeView != null) {
                if (Audio61528.this.blinkVisible) {
                    Audio61528.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio61528.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio61528.this.blinkVisible = !Audio61528.this.blinkVisible;
            }

        }
    });
    /**
     * Moves the seek bar and elapsed time from the service position and posts itself again after
     * 1000 ms while the service is playing, so the chain ends when playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (Audio61528.this.audioService != null) {
                if (Audio61528.this.seekBar != null) {
                    int position = Audio61528.this.audioService.getCurrentPosition();
                    // -1 means the service has no position, shown as 0:00.
                    if (position != -1) {
                        Audio61528.this.seekBar.setProgress(position);
                        Audio61528.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio61528.this.seekBar.setProgress(position);
                        Audio61528.this.setCurrentTimeText("0:00");
                    }

                    if (Audio61528.this.audioService.isPlaying()) {
                        Audio61528.this.seekBar.postDelayed(Audio61528.this.progressUpdater, 1000L);
                    }

                    return;
                }

                Audio61528.isLoggingEnabled();
            }
        }
    };

    /**
     * Fixed answers for the features these helpers stand for.
     */
    private static boolean shouldRefreshControls() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Always false; onServiceConnected passes this value as the service's autoplay flag.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the cached path for it
     * exists on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }

    // Hands the given playlist to the service, carrying over the service's current track and player state
    private void applyServicePlaylistState(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. When the service has no playlist,
        // the new one is handed over directly with no state carried across.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers pass this.playlist itself, so this check asks whether the service's list
                // already matches the one being installed; if so, its index stays as is and only
                // the player state is copied.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    // A service playing an unrelated playlist keeps it; the new list is not handed
                    // over.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }

                    // The service list's current index is trusted only if its item is the item
                    // actually playing. Otherwise the playing item is looked up in the new list by
                    // identity and then by URI, giving -1 when nothing is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that doesn't fit the new list, including -1, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies Playing, Paused and similar state so the list rows can show it.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Builds the share text from title, album, artist and year, leaving out empty parts. Example:
     * title Song, album A, artist B, year 1999 gives Song (A, B, 1999); only artist and year give
     * Song (B, 1999); only year gives Song (1999). A remote item gets a space and its URI
     * appended. With no title the URI alone is used, and with neither an empty string is
     * formatted.
     */
    private String getListeningToText(AudioItem audioItem) {
        String addItem = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String trackString = audioItem.title;
            String albumName = audioItem.album;
            String bandName = audioItem.artist;
            String year = audioItem.year;
            boolean addAlbum = albumName != null && albumName.length() > 0;
            boolean addBand = bandName != null && bandName.length() > 0;
            boolean addYear = year != null && year.length() > 0;
            if (addAlbum || addBand || addYear) {
                trackString = trackString + " (";
                if (addAlbum) {
                    trackString = trackString + albumName;
                    if (addBand) {
                        trackString = trackString + ", " + bandName;
                    }

                    if (addYear) {
                        trackString = trackString + ", " + year;
                    }
                } else if (!addBand) {
                    if (addYear) {
                        trackString = trackString + year;
                    }
                } else {
                    trackString = trackString + bandName;
                    if (addYear) {
                        trackString = trackString + ", " + year;
                    }
                }

                trackString = trackString + ")";
            }

            if (audioItem.isRemote()) {
                if (trackString.length() > 0) {
                    trackString = trackString + " ";
                }

                trackString = trackString + audioItem.uri;
            }

            addItem = trackString;
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            addItem = audioItem.uri;
        }

        // The assembled text is inserted into the listening_to string resource.
        return this.getString(R.string.listening_to, addItem);
    }

    /**
     * Second step for setting a sound: it needs the storage write permission. requestCode 1, 2 or
     * 3 picks ringtone, notification or alarm, and type carries the track index. Both are stored
     * so the dialog, the settings round trip and onRequestPermissionsResult can finish the job.
     */
    private void requestRingtonePermission(int requestCode, int type) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionCode = type;
        // 0 is PERMISSION_GRANTED, so this branch runs when the storage permission is missing.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // When the system wants a rationale, the user must confirm first; cancel, the back
                // key or any other button drops the pending request.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio61528.this.pendingRequestCode = -1;
                                Audio61528.this.pendingPermissionCode = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code so onRequestPermissionsResult can
                                // map the grant back to the sound type.
                                ActivityCompat.requestPermissions(Audio61528.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio61528.this.pendingRequestCode);
                                return;
                            default:
                                Audio61528.this.pendingRequestCode = -1;
                                Audio61528.this.pendingPermissionCode = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio61528.this.pendingRequestCode = -1;
                        Audio61528.this.pendingPermissionCode = -1;
                    }
                });
            } else {
                // No rationale needed, so the system dialog is shown directly; the result arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission already held: request codes 1, 2 and 3 map to sound types 1, 2 and 4, the
            // values getTypeName accepts, and the pending state is cleared.
            switch(requestCode) {
                case 1:
                    this.setRingtone(type, 1);
                    break;
                case 2:
                    this.setRingtone(type, 2);
                    break;
                case 3:
                    this.setRingtone(type, 4);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingPermissionCode = -1;
        }

    }

    /**
     * Fills the track info fields for dialog 2. Stream info contributes the song title and a
     * status block; artist, album and year are always blanked, and the description comes from the
     * item.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo trackInfo) {
        // The empty marker is compared by identity, so only StreamInfo.empty() itself counts as no
        // info.
        if (trackInfo != null && trackInfo != StreamInfo.empty()) {
            String nl = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                // Example: item title Radio and song Tune give Radio, two line separators, then
                // Tune.
                this.trackInfoTitle = item.title + nl + nl + trackInfo.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            StringBuilder longText = new StringBuilder();
            // status 0 reads as offline and any other value as online; listener counts and bitrate
            // follow, one per line.
            longText.append(this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            longText.append(nl).append(this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
            longText.append(nl).append(this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
            longText.append(nl).append(this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
            longText.append(nl).append(this.getString(R.string.metadata_bitrate, trackInfo.bitrate));
            this.trackInfoShoutcast = longText.toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called by the info callbacks when a fetch ends. It clears the task state at once and posts
     * the dialog switch to the main-thread handler, since the caller may be on another thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
        this.currentTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    // Removes the progress dialog rather than only dismissing it, so the next
                    // showDialog(3) calls onCreateDialog again.
                    Audio61528.this.removeDialog(3);
                    Audio61528.this.fillTrackInfo(item, trackInfo);
                    Audio61528.this.trackInfoScrollY = 0;
                    Audio61528.this.showingTrackInfo = true;
                    // Dialog 2 is filled from the trackInfo fields in onPrepareDialog.
                    Audio61528.this.showDialog(2);
                    String s = item.uri;
                    Audio61528.this.isNewStatusHtml(s);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other value show the plain shuffle icon in the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only switches to the primary tint and keeps whatever icon is already
                // set.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Sets the mode on the local list and on the service's list, shuffling each where needed, then
     * updates the indicator, stores the mode under PLAYLIST_MODE and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audioPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when its order differs from the freshly shuffled
            // local list, so a shared instance is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !audioPlaylist.hasSameOrder(this.playlist))) {
                audioPlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * OFF shows the repeat icon in the secondary tint; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch(repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter call replaces this one, so the icon ends up in
                    // primaryIconColor.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies the mode to the service and the local list, updates the indicator, stores it under
     * REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener covers the back key.
     */
    private void showConfirmDialog(String promptText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(promptText).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown and play hidden only while playing and the service is on this screen's
     * playlist; in every other case the reverse.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean active = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (active) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (active) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True for a non-null message that differs from lastStatusHtml; a null message gives false.
     */
    private boolean isNewStatusHtml(String message) {
        boolean bl = message != null && !message.equals(this.lastStatusHtml);
        return bl;
    }

    /**
     * Creates the shared Toast on first use and replaces its text; null or empty text shows
     * nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * First step when the app may not change system settings: after the user confirms, the system
     * write settings screen opens and onActivityResult with code 50 continues with
     * requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionCode = type;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio61528.this.pendingRequestCode = -1;
                        Audio61528.this.pendingPermissionCode = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // A package URI opens the settings page for this app alone.
                        intent.setData(Uri.parse("package:com.garravel.characters"));
                        Audio61528.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio61528.this.pendingRequestCode = -1;
                        Audio61528.this.pendingPermissionCode = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio61528.this.pendingRequestCode = -1;
                Audio61528.this.pendingPermissionCode = -1;
            }
        });
    }

    /**
     * Lazily finds the total time label; text is dropped if the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Sets the two icon tints and paints the controls. swatchAlt -1 means no toolbar colour: the
     * primary tint then comes from the theme that the toolbar_theme attribute points at, and stays
     * unchanged if that attribute isn't set.
     */
    private void applyThemeColors(int swatchAlt) {
        if (swatchAlt == -1) {
            int pal = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (pal != 0) {
                swatchAlt = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, pal));
                this.primaryIconColor = swatchAlt;
            }
        } else {
            this.primaryIconColor = swatchAlt;
        }

        // The secondary tint defaults to the primary one and is derived from the toolbar theme
        // when available.
        this.secondaryIconColor = this.primaryIconColor;
        int pal = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (pal != 0) {
            this.secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, pal), this.primaryIconColor);
        }

        // Play, pause, previous, next, title and both time labels take the primary tint; the
        // shuffle and repeat indicators take the secondary one.
        ImageView buttonPlay = (ImageView)this.findViewById(R.id.play);
        if (buttonPlay != null) {
            buttonPlay.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView buttonPause = (ImageView)this.findViewById(R.id.pause);
        if (buttonPause != null) {
            buttonPause.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.primaryIconColor);
        }

        TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.primaryIconColor);
        }

        ImageView buttonPrev = (ImageView)this.findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView buttonNext = (ImageView)this.findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryIconColor);
        }

    }

    /**
     * index is the playlist position and type is 1, 2 or 4 for ringtone, notification or alarm.
     * Each failed check shows a toast and stops; otherwise SetRingtoneService does the work and
     * reports back through local broadcasts.
     */
    private void setRingtone(int index, int type) {
        String storageState = Environment.getExternalStorageState();
        // Requires external storage in the mounted state.
        if ("mounted".equals(storageState)) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    // Live streams have no file to install as a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone (type 1) needs telephony hardware; notification and alarm sounds
                    // don't.
                    if (!this.hasCellularPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist's asset folder and the sound
                    // type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.garravel.characters.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.garravel.characters.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.garravel.characters.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Stores the text before touching the view, so statusText stays current even when the view is
     * absent.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Moves the local cursor, hands the list to the service with autoplay off and starts the
     * service with the track index. Nothing is sent when the adapter has no item at that index or
     * the service is not bound yet.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The adapter position is taken to be the playlist index, since both come from the same
        // list.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.garravel.characters.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Dropping the cached title view makes the next updatePlaybackControls rewrite the
            // title for the new track.
            this.titleView = null;
            // A play request before the bind completes also starts a bind; otherwise the controls
            // are refreshed at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.audioServiceConnection, 1);
            } else {
                this.updatePlaybackControls();
            }
        }

    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            Audio61528.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem menuTitle = this.playlist.getItem(position);
            if (menuTitle != null) {
                menu.setHeaderTitle(menuTitle.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony hardware, matching the check in setRingtone.
            if (this.showRingtoneMenu && this.hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio61528_activity_title);
    }

    /**
     * Lower-cases the type name and adds a suffix, giving audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its label: 1 ringtone, 2 notification sound, 4 alarm sound; any other
     * value throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int resId;
        switch(type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resId);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Asks the playlist manager to rebuild the list from resource arrays. The template playlist,
     * with the asset path and the saved shuffle and repeat modes, goes through the manager's
     * static slot, and the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void startPlaylistManager() {
        Intent intent = new Intent("com.garravel.characters.Audio61528.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio61528_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetPath = "Audio61528/playlist_463227_492409_61528";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist templatePlaylist = builder.build();
        // The manager reads this static slot instead of an intent extra, so it must be set before
        // the service starts.
        Audio61528_PlaylistManager.setCurrentPlaylist(templatePlaylist);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILES_RES_ID", R.array.Audio61528_track_files);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio61528_track_titles);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio61528_track_descriptions);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio61528_track_types);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61528_playlist.json");
        // The manager also saves the expanded list, which is why the EXPANDED handler doesn't call
        // savePlaylist.
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Creates the adapter on first call and afterwards swaps in the current playlist, scrolls to
     * the row saved by savePlaybackState, and then runs any pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio61528));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // listIndex is the first fully visible row recorded in onPause or before a refresh; 0
            // when none was saved.
            SharedPreferences regularPreferences = this.getPreferences(0);
            if (regularPreferences != null) {
                int index = regularPreferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                // Autoplay only takes over a stopped service, or one paused on another playlist.
                // For example, the service paused on this same list keeps its track and the
                // request is dropped.
                if (this.autoPlayTrackIndex >= 0) {
                    boolean samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrackIndex);
                    }

                    // The explicit index is consumed whether or not it played.
                    this.autoPlayTrackIndex = -1;
                } else {
                    if (!this.autoPlayPending) {
                        return;
                    }

                    boolean samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }
        }

    }

    /**
     * Named preferences holding PLAYLIST_MODE and REPEAT_MODE; getPreferences(0), used for list
     * position, is the per-activity file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.garravel.characters.AudioActivity", 0);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant; a missing key gives OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // valueOf never returns null, so this fallback runs only when the preferences object is
        // null.
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 if none) and, when a playlist exists, its player state
     * name and current index in this activity's own preferences.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences regularPreferences = this.getPreferences(0);
            if (regularPreferences != null) {
                SharedPreferences.Editor editor = regularPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when the service is bound and holds a playlist that isSame as the local one; most
     * controls act on the service only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 the system settings permission is granted with the app, so no check is
        // needed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * PHONE_TYPE_NONE (0) means no telephony. A null manager is counted as having a phone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != 0;
        return hasPhone;
    }

    /**
     * Before the menu exists the request is only remembered, and onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.b(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        this.refreshProgressPending = pending;
    }

    /**
     * Also clears the pending flag, so a later menu creation does not restart progress.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.a(this.refreshMenuItem);
        }

        this.refreshProgressPending = false;
    }

    /**
     * Syncs seek bar, title and time labels with the service. The seek bar is looked up again
     * every call because onStop drops the reference.
     */
    private void updatePlaybackControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Live controls only when the service is on this screen's playlist; otherwise
            // everything resets to 0:00 and no_track.
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    // The seek bar's range is the duration in the service's units, so progress
                    // values and seekTo share one scale.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // Keeps a title already shown and fills it only when the view was dropped,
                    // nothing was shown yet, or no_track is showing.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    position = this.audioService.getDuration();
                    String duration = "0:00";
                    if (position != -1) {
                        duration = TimeFormatter.format(position);
                    }

                    this.setTotalTimeText(duration);
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second progress chain; progressUpdater renews it while
                        // playback continues.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service plays this list; the elapsed
                // label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio61528.this.audioService != null) {
                            if (Audio61528.this.isPlayingCurrentPlaylist()) {
                                Audio61528.this.audioService.seekTo(progress);
                            }

                            Audio61528.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTitleText(getString(R.string.no_track));
                this.showTimeLabel();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Saves the current list through the manager's static slot; the manager answers with a
     * PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garravel.characters.Audio61528.PlaylistManager.action.SAVE", null, this, Audio61528_PlaylistManager.class);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61528_playlist.json");
        Audio61528_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops blinking and forces the elapsed time visible.
     */
    private void showTimeLabel() {
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes the fixed key material to the shared checker.
     */
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 returns from the system write settings screen. If permission is now granted, the
     * stored request moves on to the storage permission step; otherwise it is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPermissionCode != -1) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingPermissionCode);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons and indicators, matched by view id.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local list to the service and resumes at the list's current index, or
            // 0 without a list; without a bound service the tap is ignored.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    serviceIntent.putExtra("com.garravel.characters.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);
                    Audio61528.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else {
                // Previous and next go to the service while it plays this list; otherwise they
                // only move the local cursor and redraw, so the next play starts from the moved
                // position.
                if (id == R.id.prev) {
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    return;
                }

                if (id == R.id.next) {
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    return;
                }

                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the list's
                // own field.
                if (id == R.id.indicator_shuffle) {
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }

                    return;
                }

                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                }
            }
        }

    }

    /**
     * The item id holds the row position set in onCreateItemContextMenu; -1 and unknown groups go
     * to the superclass. Every handled group returns true, even when it did nothing.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            Intent intent;
            switch(item.getGroupId()) {
                // Groups 1 to 3 share one flow: the system settings permission first if needed,
                // then the storage permission, then setRingtone with the matching sound type.
                case 1:
                    if (this.showRingtoneMenu) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(1, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(1, trackIndex);
                        }

                        return true;
                    }
                    return true;
                case 2:
                    if (this.showNotificationMenu) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(2, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(2, trackIndex);
                        }

                        return true;
                    }
                    return true;
                case 3:
                    if (this.showAlarmMenu) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(3, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(3, trackIndex);
                        }

                        return true;
                    }
                    return true;
                // Share sends the track's listening text as plain text; the label fallback applies
                // when that text is empty.
                case 4:
                    if (this.showShareMenu) {
                        intent = null;
                        if (this.playlist != null) {
                            AudioItem item1 = this.playlist.getItem(trackIndex);
                            if (item1 != null) {
                                String subjectText = this.getListeningToText(item1);
                                if (subjectText.length() == 0) {
                                    subjectText = this.getString(R.string.listening_to, AppColors.getLabel(this, this.stationId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", subjectText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    return true;
                // Track info only remembers the item and opens dialog 3; onPrepareDialog starts
                // the fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem mediaItem = this.playlist.getItem(trackIndex);
                        if (mediaItem != null) {
                            mediaItem.type.isLiveStream();
                            this.gettingTrackInfoItem = mediaItem;
                            this.showDialog(3);
                        }
                    }

                    return true;
                // Download-and-play for a cacheable, non-stream track: a service PendingIntent
                // that plays this index is handed to the cache service, which can fire it once the
                // file is ready.
                case 11:
                    if (this.playlist != null) {
                        AudioItem mediaItem = this.playlist.getItem(trackIndex);
                        if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist audioPlaylist = this.playlist;
                            String trackTitle = mediaItem.title;

                            Intent notificationIntent = new Intent("com.garravel.characters.audio.action.PLAY", null, this, AudioService.class);
                            notificationIntent.putExtra("com.garravel.characters.extra.TRACK_INDEX", trackIndex);
                            notificationIntent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
                            if (audioPlaylist != null) {
                                notificationIntent.putExtra("com.garravel.characters.extra.PLAYLIST_ID", audioPlaylist.id);
                            }

                            // Also passes an intent that reloads this playlist file, so playback
                            // can start even if the list is no longer in memory.
                            notificationIntent.putExtra("com.garravel.characters.extra.PLAYLIST_MANAGER_PREFIX", Audio61528_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                notificationIntent.putExtra("com.garravel.characters.extra.TITLE", trackTitle);
                            }

                            Intent playlistIntent = Audio61528_PlaylistManager.createLoadIntent(this, "Audio61528_playlist.json");
                            // A fresh request code from RequestCodes.next() keeps this
                            // PendingIntent from being merged with earlier ones.
                            notificationIntent.putExtra("com.garravel.characters.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                            PendingIntent notification = PendingIntent.getService(this, requestCode, notificationIntent, 0);
                            if (notification != null) {
                                if (this.audioCacheService != null) {
                                    // With the cache service bound the call is made directly;
                                    // otherwise the same download is requested by intent.
                                    this.audioCacheService.download(mediaItem.uri, false, true, notification);
                                } else {
                                    Intent serviceIntent = new Intent("com.garravel.characters.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.garravel.characters.extra.FROM_URI", mediaItem.uri);
                                    serviceIntent.putExtra("com.garravel.characters.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.garravel.characters.extra.AUTOPLAY_INTENT", notification);
                                    this.startService(serviceIntent);
                                }

                                // Leaves the switch to the shared ending after it, which returns
                                // true.
                                break;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                            return true;
                        }
                    }
                    return true;
                // Queues a plain download with no autoplay, under the same cacheable and
                // non-stream rule.
                case 12:
                    if (this.playlist != null) {
                        AudioItem mediaItem = this.playlist.getItem(trackIndex);
                        if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(mediaItem.uri);
                            } else {
                                intent = new Intent("com.garravel.characters.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garravel.characters.extra.FROM_URI", mediaItem.uri);
                                intent.putExtra("com.garravel.characters.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }

                            return true;
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem mediaItem = this.playlist.getItem(trackIndex);
                        if (mediaItem != null) {
                            this.audioCacheService.cancelDownload(mediaItem.uri);
                            return true;
                        }
                    }
                    return true;
                // Both groups simply play the row.
                case 14:
                case 15:
                    this.playTrack(trackIndex);
                    break;
                // Pause and stop apply only when the row is the current track of the list the
                // service plays.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                        return true;
                    }
                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                        return true;
                    }
                    return true;
                // Restart: for the playing track, seek to 0 and zero its stored progress; for any
                // other row, only the stored progress is zeroed, which needs the cache service.
                // Rows are redrawn when something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                            }

                            consumed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                            consumed = true;
                        }

                        if (consumed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                // Deletes the cached copy, directly or by intent when the cache service isn't
                // bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem mediaItem = this.playlist.getItem(trackIndex);
                        if (mediaItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCached(mediaItem.uri);
                            } else {
                                intent = new Intent("com.garravel.characters.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garravel.characters.extra.FROM_URI", mediaItem.uri);
                                this.startService(intent);
                            }

                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }

            Audio61528.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls and list, restores saved dialog and menu state, reads the autoplay
     * request and then either asks the playlist manager to load the saved list or builds the list
     * from resources at once.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio61528_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) keeps the inflated layout's own id instead of replacing it.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton view_prev = (ImageButton)this.findViewById(R.id.prev);
        if (view_prev != null) {
            view_prev.setOnClickListener(this);
        }

        ImageButton view_next = (ImageButton)this.findViewById(R.id.next);
        if (view_next != null) {
            view_next.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code uses recyclerView without null checks.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = AppColors.getDefaultColor(this);
        }

        boolean pendingTrackInfo = false;
        // Restores the info dialog state; a restored gettingTrackInfoItem means a fetch was in
        // progress, and the refresh and expandable flags restore menu state.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackInfo = this.gettingTrackInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // A load already in flight is not repeated; its broadcast will deliver the list.
        boolean managerEnqueued = Audio61528_PlaylistManager.isLoading(this);
        if (!managerEnqueued) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio61528_track_types, R.array.Audio61528_track_files);
            if (this.playlistExpandable) {
                this.refreshAction = true;
                long maxAge = 0L;
                // With the info dialog showing or pending, maximum age 0 is requested; otherwise a
                // saved list up to 86,400,000 ms (one day) old is accepted.
                if (!this.showingTrackInfo && !pendingTrackInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                Intent loadIntent = new Intent("com.garravel.characters.Audio61528.PlaylistManager.action.LOAD", null, this, Audio61528_PlaylistManager.class);
                loadIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61528_playlist.json");
                loadIntent.putExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(loadIntent);
            } else {
                // A list that can't be expanded is built straight from the four resource arrays
                // and shown without a broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.assetPath = "Audio61528/playlist_463227_492409_61528";
                builder = builder.fromResources(this, R.array.Audio61528_track_files, R.array.Audio61528_track_titles, R.array.Audio61528_track_descriptions, R.array.Audio61528_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // While a load is running only a fresh start recomputes the flags; after recreation
            // they come from the saved state.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio61528_track_types, R.array.Audio61528_track_files);
                this.refreshAction = this.playlistExpandable;
            }

            if (Audio61528_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // 3 is STREAM_MUSIC, so the volume keys control media volume on this screen.
        this.setVolumeControlStream(3);
        this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the tint from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it loads;
     * both are managed, so onPrepareDialog runs before each showing.
     */
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio61528.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio61528.this.showingTrackInfo = false;
                    }
                }).create();
            // Cancelling the progress dialog cancels the running task and removes the dialog, so a
            // later request builds a new one.
            case 3:
                ProgressDialog dialog1 = new ProgressDialog(this);
                dialog1.setMessage(this.getString(R.string.getting_track_info));
                dialog1.setIndeterminate(true);
                dialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio61528.this.currentTask != null) {
                            Audio61528.this.currentTask.cancel(true);
                            Audio61528.this.currentTask = null;
                            Audio61528.this.gettingTrackInfoItem = null;
                            Audio61528.this.removeDialog(3);
                        }

                    }
                });
                return dialog1;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps the share item as an always-shown action when enabled, and keeps the refresh item only
     * for expandable lists, replaying any refresh progress requested before the menu existed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS.
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressPending) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * Cancels any info fetch so its callback doesn't post dialogs for a destroyed screen.
     */
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }

        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * selected marks items handled here; everything else, including the two shuffle items, also
     * reaches the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        byte selected = 0;
        switch(id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                selected = 1;
                break;
            // Refresh stores the scroll position first, then rebuilds the list through the
            // playlist manager.
            case R.id.refresh:
                this.savePlaybackState();
                this.startPlaylistManager();
                Audio61528.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                selected = 1;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selected = 1;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selected = 1;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selected = 1;
                }
                break;
            // Share prefers the service's now-playing text, appending the URI for a remote item;
            // without a prepared service it describes the local current item; if the text is still
            // empty it falls back to the label for stationId.
            case R.id.share:
                String listeningToText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        listeningToText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item1 = this.audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (listeningToText.length() > 0) {
                            listeningToText = listeningToText + " ";
                        }

                        listeningToText = listeningToText + item1.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningToText = this.getListeningToText(this.playlist.getCurrentItem());
                }

                String shareText = listeningToText;
                if (listeningToText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppColors.getLabel(this, this.stationId));
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(sendIntent);
                selected = 1;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                selected = 1;
        }

        return selected != 0 ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Persists scroll position and playback state each time the screen loses focus.
     */
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainedInstance = false;
    }

    /**
     * For dialog 2, each info section's heading, divider and text are shown only when its field is
     * non-empty. For dialog 3, the fetch task matching the item's kind is started.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the
                        // dialog has laid out its text.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Audio61528.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A null item means nothing to fetch, and the failure task is posted instead.
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                // Live streams are queried only when their URI differs from lastStatusHtml;
                // otherwise the dialog opens right away with empty stream info.
                if (item.type.isLiveStream()) {
                    if (this.isNewStatusHtml(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        Audio61528TrackInfoLoadListener callback = new Audio61528TrackInfoLoadListener(this, item);
                        StreamInfoTask infoTask = new StreamInfoTask(callback);
                        this.currentTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.gettingTrackInfoItem = item;
                    Audio61528TrackInfoReadyCallback callback = new Audio61528TrackInfoReadyCallback(this, item);
                    TrackInfoTask infoTask;
                    // Assets are read through a file descriptor, prefixed with the playlist folder
                    // when one is set; for example folder a and uri b.mp3 open a/b.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        this.currentTask = assetInfoTask;

                        try {
                            String filename = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(filename);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.currentTask = null;
                            this.gettingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio61528ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        // Any other item is read from its URI by LocalInfoTask.
                        infoTask = new LocalInfoTask(callback);
                        this.currentTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Audio61528TrackInfoFailedTask(this));
            }
        }

    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if (shuffleItem != null) {
            subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        shuffleItem = menu.findItem(R.id.repeat_mode);
        if (shuffleItem != null) {
            subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int menuid = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        menuid = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuid = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuid = R.id.repeat_mode_all;
                }

                MenuItem subMenuItem = subMenu.findItem(menuid);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps request codes 1, 2 and 3 to sound types 1, 2 and 4 and calls setRingtone with the
     * stored track index only when the first permission was granted (0).
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionCode, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionCode, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionCode, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared whatever the outcome.
        this.pendingRequestCode = -1;
        this.pendingPermissionCode = -1;
    }

    protected void onRestart() {
        super.onRestart();
        // Ads resume only for expandable playlists.
        if (this.playlistExpandable) {
            AdManager.resume();
        }

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info fetch and dialog fields, menu flags and status text for onCreate to restore;
     * the scroll offset is read from the dialog only while it is showing.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastStatusHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the service unless bound or binding, registers the service,
     * ringtone and playlist manager receivers, and syncs the controls.
     */
    protected void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // BIND_AUTO_CREATE (1) creates the service if needed.
            Intent intent = new Intent("com.garravel.characters.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, 1);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so registrations stay paired.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garravel.characters.broadcast.STATE_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.POSITION_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.TRACK_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garravel.characters.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garravel.characters.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio61528.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garravel.characters.Audio61528.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garravel.characters.Audio61528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garravel.characters.Audio61528.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garravel.characters.Audio61528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garravel.characters.Audio61528.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio61528.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updatePlaybackControls();
    }

    /**
     * Saves an expandable list unless a save is already running, then releases everything onStart
     * set up and drops the cached views.
     */
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio61528_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the icon tints are still recomputed
     * from swatchAlt.
     */
    protected void onToolbarSwatchReady(int swatch, int swatchAlt) {
        if (swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(swatchAlt);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.garravel.characters.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garravel.characters.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the new list with the saved
     * modes, NOT_LOADED starts an expansion from resources, and only the expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedPlaylist;
            boolean autoPlay;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.garravel.characters.Audio61528.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced: true when the service has no list or
                // holds one equal to the old local list, so the new list may take over.
                autoPlay = Audio61528.this.audioService != null && (Audio61528.this.audioService.getPlaylist() == null || Audio61528.this.audioService.getPlaylist().isSame(Audio61528.this.playlist));
                repeatMode = getRepeatMode();
                shuffleMode = Audio61528.this.getShuffleMode();
                loadedPlaylist = Audio61528_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The saved repeat and shuffle modes override whatever the loaded file
                    // contains.
                    Audio61528.this.playlist = loadedPlaylist;
                    Audio61528.this.playlist.repeatMode = repeatMode;
                    Audio61528.this.playlist.shuffleMode = shuffleMode;
                    Audio61528.this.applyServicePlaylistState(Audio61528.this.playlist);
                    refreshPlaylistAdapter();
                    Audio61528.this.updateShuffleIndicator(Audio61528.this.getShuffleMode());
                    Audio61528.this.updateRepeatIndicator(Audio61528.this.getRepeatMode());
                    // The loaded list is saved again right away, unlike the EXPANDED path, whose
                    // manager was asked to save.
                    savePlaylist();
                    if (autoPlay) {
                        Audio61528.this.audioService.setPlaylist(Audio61528.this.playlist);
                        Audio61528.this.audioService.retryCount = 0;
                    }

                    Audio61528.shouldRefreshControls();
                    Audio61528.this.updatePlaybackControls();
                    Audio61528.isLoggingEnabled();
                    // A service paused on this list makes the time label blink, as in
                    // onServiceConnected.
                    if (Audio61528.this.audioService != null && Audio61528.this.isPlayingCurrentPlaylist() && Audio61528.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio61528.this.blinkTask != null) {
                        Audio61528.this.blinkTask.start();
                    }

                    Audio61528.isCacheEnabled();
                }
            } else if ("com.garravel.characters.Audio61528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list to load, so the list is rebuilt from resources.
                startPlaylistManager();
            } else if ("com.garravel.characters.Audio61528.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, without the extra save, and the refresh
                // progress ends whether or not a list arrived.
                autoPlay = Audio61528.this.audioService != null && (Audio61528.this.audioService.getPlaylist() == null || Audio61528.this.audioService.getPlaylist().isSame(Audio61528.this.playlist));
                repeatMode = getRepeatMode();
                shuffleMode = Audio61528.this.getShuffleMode();
                loadedPlaylist = Audio61528_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio61528.this.playlist = loadedPlaylist;
                    Audio61528.this.playlist.repeatMode = repeatMode;
                    Audio61528.this.playlist.shuffleMode = shuffleMode;
                    Audio61528.this.applyServicePlaylistState(Audio61528.this.playlist);
                    refreshPlaylistAdapter();
                    Audio61528.this.updateShuffleIndicator(Audio61528.this.getShuffleMode());
                    Audio61528.this.updateRepeatIndicator(Audio61528.this.getRepeatMode());
                    if (autoPlay) {
                        Audio61528.this.audioService.setPlaylist(Audio61528.this.playlist);
                        Audio61528.this.audioService.retryCount = 0;
                    }

                    Audio61528.isCacheEnabled();
                }

                Audio61528.this.hideRefreshProgress();
            } else if (!"com.garravel.characters.Audio61528.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.garravel.characters.Audio61528.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String errorString = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.STATUS");
                    if (errorString != null) {
                        // valueOf throws IllegalArgumentException for a status string that is not
                        // a PlaylistStatus name.
                        PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorString);
                        switch(errorStatus) {
                            case ERROR_EXPANDING:
                                Audio61528.this.hideRefreshProgress();
                                return;
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                return;
                            default:
                                return;
                        }
                    }
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            Audio61528.isCacheEnabled();
        }
    }

    /**
     * Mirrors service broadcasts in the controls. Broadcasts are ignored unless the service plays
     * this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio61528.this.isPlayingCurrentPlaylist()) {
                if ("com.garravel.characters.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.garravel.characters.extra.STATE");
                    intent.getIntExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be present and a valid PlaybackState name; valueOf
                    // throws otherwise.
                    switch(AudioService.PlaybackState.valueOf(stateString)) {
                        case Playing:
                            Audio61528.shouldRefreshControls();
                            Audio61528.this.updatePlaybackControls();
                            Audio61528.this.updatePlayPauseButtons(true);
                            Audio61528.this.showTimeLabel();
                            break;
                        case Paused:
                            Audio61528.this.updatePlayPauseButtons(false);
                            if (Audio61528.this.blinkTask != null) {
                                Audio61528.this.blinkTask.start();
                            }
                            break;
                        // Preparing shows the new track text and the pause button, and resets
                        // position to 0:00.
                        case Preparing:
                            if (Audio61528.this.audioService != null) {
                                Audio61528.this.setTitleText(Audio61528.this.audioService.getNowPlayingText());
                            }

                            Audio61528.this.updatePlayPauseButtons(true);
                            Audio61528.this.showTimeLabel();
                            if (Audio61528.this.seekBar != null) {
                                Audio61528.this.seekBar.setProgress(0);
                            }

                            Audio61528.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the position and blanks a real track title; a no_track
                        // message stays.
                        case Stopped:
                            if (Audio61528.this.seekBar == null) {
                                Audio61528.this.seekBar = (SeekBar)Audio61528.this.findViewById(R.id.seekbar);
                            }

                            if (Audio61528.this.seekBar != null) {
                                Audio61528.this.seekBar.setProgress(0);
                            }

                            Audio61528.this.setCurrentTimeText("0:00");
                            Audio61528.this.updatePlayPauseButtons(false);
                            Audio61528.this.showTimeLabel();
                            if (Audio61528.this.statusText != null && !Audio61528.this.statusText.equals(Audio61528.this.getString(R.string.no_track))) {
                                Audio61528.this.setTitleText("");
                            }
                    }

                    // Rows are redrawn after every state change so they show the new state.
                    RecyclerView.Adapter adapter = Audio61528.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.garravel.characters.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates only move the seek bar when it is currently attached.
                    if (Audio61528.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.garravel.characters.extra.SEEK_POSITION", 0);
                        Audio61528.this.seekBar.setProgress(seekPosition);
                        Audio61528.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        Audio61528.isLoggingEnabled();
                    }
                } else if ("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    Audio61528.isNowPlayingTextEnabled();
                    String nowPlaying = intent.getStringExtra("com.garravel.characters.extra.NOW_PLAYING_TEXT");
                    // Empty now-playing text becomes no_track; after a stop a real title already
                    // shown is blanked instead of replaced.
                    boolean ready = nowPlaying != null && nowPlaying.length() != 0;
                    if (ready) {
                        if (Audio61528.this.audioService != null && Audio61528.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio61528.this.statusText != null && !Audio61528.this.statusText.equals(Audio61528.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio61528.this.getString(R.string.no_track);
                    }

                    Audio61528.this.setTitleText(nowPlaying);
                } else if (!"com.garravel.characters.broadcast.TRACK_CHANGED".equals(action) && "com.garravel.characters.broadcast.ERROR".equals(action)) {
                    // Errors replace the title with the message; a missing message changes
                    // nothing.
                    String errorMessage = intent.getStringExtra("com.garravel.characters.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio61528.this.setTitleText(errorMessage);
                    }
                }

            }
        }
    }

    /**
     * Background pass that brings cache records in line with files on disk and with what the
     * service is playing; onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio61528 activity;

        /**
         * Nothing is checked without both a playlist and a bound cache service, and the result is
         * then false.
         */
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean useCacheFiles = CacheSettings.isCacheEnabled();
                boolean doAutoQueue = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // The playing item counts only when the service plays this list; otherwise an
                    // empty item is used, which matches no row.
                    boolean activeOurs = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
                    AudioItem audio = activeOurs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;

                    // The loop checks cancellation before each item, so cancelling in onStop stops
                    // it early.
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean equalsCurrent = audioItem.isSameTrack(audio);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded loses that mark when caching is off
                                // or its file is missing; a DOWNLOADED state without the mark is
                                // confirmed if the file exists, otherwise reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(useCacheFiles && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCacheFiles && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED items are queued again if
                                // cacheable and not live streams.
                                if (doAutoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!activeOurs || !equalsCurrent)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // current track is set to STOPPED.
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track is marked STREAMING, PLAYING or PAUSED from the
                            // service. In any other service state it is skipped without marking a
                            // change.
                            if (activeOurs && equalsCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; the play states are left alone.
                    int count = this.activity.playlist.size();
                    changed = false;

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (useCacheFiles && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (useCacheFiles && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            // false also covers the case with no cache service bound.
            return changed;
        }

        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for an uncancelled task that changed something and while the
         * recycler still exists.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
