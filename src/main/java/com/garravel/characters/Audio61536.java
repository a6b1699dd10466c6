/*
 * Runs an audio playlist screen. It builds or loads a playlist, lists it in a RecyclerView, and
 * drives AudioService for playback, which it reaches through a binding or through started intents.
 * It shows playback state in the seek bar, the time labels, the play and pause buttons and the
 * shuffle and repeat indicators. User actions from buttons, the options menu and context-menu
 * groups become intents started on the services, and state comes back through local broadcasts
 * that the inner receivers turn into view updates. The activity's playlist and the service's
 * playlist are kept in step through isSame checks, setPlaylist hand-overs and syncServicePlaylist.
 * Shuffle and repeat modes are stored in shared preferences and read back from there first.
 * Receivers and the player binding are set up in onStart and released in onStop, and permission
 * flows park a request code and track index in fields until the answer arrives.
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
 * Implements the control-button click listener and the adapter's item-click and context-menu
 * callbacks. refreshPlaylistView passes this activity to the PlaylistAdapter constructor three
 * times, and those callbacks land in onClick, onItemClick and onCreateItemContextMenu.
 */
public class Audio61536 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing this activity and the key string "material".
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * Holds -1 until onCreate fills it from AppColors.getDefaultColor. Both share paths pass it to
     * AppColors.getLabel to build fallback text when no track text is available.
     */
    int titleResId;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The track-info fields below hold the content of dialog 2. onSaveInstanceState writes them
     * and onCreate reads them back, so the dialog can be rebuilt after recreation. onPrepareDialog
     * hides any section whose string is null or empty.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog
     * to start the fetch, and saved as a parcelable so that a fetch in progress is detected after
     * recreation. showTrackInfo and the cancel paths clear it.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is kept so that the progress dialog's cancel listener and
     * onDestroy can cancel it, and it is cleared when the result is shown.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with a stream uri by isNewHtml. When they are equal, onPrepareDialog skips the
     * network fetch and shows empty stream info instead. Being volatile, a write on one thread is
     * visible to reads on another. It is saved and restored with the instance state.
     */
    volatile String lastBad7Html;
    /**
     * Last text written to the track title view. refreshPlaybackUi and the service receiver
     * compare it with the no_track string to decide whether to replace or blank it.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) parked while a confirmation dialog, the
     * permission prompt or the write-settings screen is open. -1 means nothing is pending. Every
     * refusal or cancel path resets it to -1.
     */
    private int pendingRequestCode;
    /**
     * Track index for the parked request, paired with pendingRequestCode. onActivityResult
     * continues only when both fields are not -1.
     */
    private int pendingRequestType;
    /**
     * Starts as STREAM and is overwritten on each onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType;
    /**
     * A single Toast that showToast creates on first use and then reuses, changing only its text
     * for each later message.
     */
    private Toast toast;
    /**
     * Accent color for active controls; applyControlColors sets it from the toolbar theme or from
     * a supplied color.
     */
    private int themeColor;
    /**
     * Color for switched-off shuffle and repeat indicators; applyControlColors derives it from the
     * toolbar theme with themeColor as the second argument, and uses themeColor when no theme is
     * found.
     */
    private int inactiveColor;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays. When true, the playlist
     * comes from the playlist manager service instead of being built in place, onStop saves it,
     * and onRestart resumes ads. It survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set by onRetainCustomNonConfigurationInstance and reset by onPause.
     */
    private boolean retainingInstance;
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop's unbind. playTrackAt binds only when it is
     * false, and refreshPlaybackUi runs directly when it is true.
     */
    private boolean serviceBound;
    /**
     * Guards against a second bind while one is in progress. onStart binds only when this and
     * serviceBound are both false, and onStop resets both after unbinding.
     */
    private boolean serviceStarting;
    /**
     * When set, the first point where both a playlist and a service exist starts track 0.
     * autoPlayTrack, when 0 or more, takes priority. onCreate resets this flag to false.
     */
    private boolean autoPlayPending;
    /**
     * Dropped to null when the cache service disconnects.
     */
    private CacheConnectionHolder pendingTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the cache connection completes. Context-menu cache actions call it directly when it
     * is non-null and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Visibility to apply on the next blink tick; the blinker runnable flips it after each tick.
     */
    private boolean blinkVisible;
    /**
     * The options-menu refresh item. It is null until onCreateOptionsMenu finds it, and null again
     * when needRefresh is false and the item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred spinner request. It is true when startRefreshAnimation ran before the menu item
     * existed, so onCreateOptionsMenu can start the spinner once the item is found. It is saved
     * across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh item stays in the options menu. It is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefresh;
    /**
     * The playlist this screen shows. After the service connects it can be the very object the
     * service holds, so changes to its index or modes can reach playback directly.
     */
    private Playlist playlist;
    /**
     * The view fields below are looked up lazily and cached. onStop drops trackTitleView and
     * seekBar so that they are found again against the current layout.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Created in the constructor, so it uses the looper of the thread that builds the activity,
     * which is the main thread for a framework-created activity. showTrackInfo and the asset error
     * path post dialog work through it.
     */
    private final Handler handler;
    /**
     * Display rotation captured in onCreate; it is -1 when no default display is returned.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Either the
     * service connection or refreshPlaylistView uses it once, and the user of it resets it to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Timer that runs the blink runnable built in the constructor. It is started on pause and
     * stopped by resetTrackBlink.
     */
    private BlinkTimer blinker;
    /**
     * Seek-bar updater built in the constructor and first posted by refreshPlaybackUi.
     */
    private Runnable progressUpdater;
    /**
     * Background cache-state sync; onStop cancels it and drops the reference.
     */
    private Audio61536.CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Sets all defaults and builds the two service connections, the blink runnable and the
     * progress runnable once per activity instance. Each of them reaches the activity through
     * Audio61536.this.
     */
    public Audio61536() {
        this.titleResId = -1;
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.themeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceStarting = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Player binding. On connect it refreshes the controls, reconciles the activity's and the
        // service's playlists, consumes any pending auto-play, and repaints both mode indicators.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder carries a reference to the service. Everything below null-checks
                // audioService before using it, apart from the refresh call, which does its own
                // check.
                Audio61536.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                Audio61536.this.serviceBound = true;
                // Runs before the playlist work, so the controls reflect the service even when the
                // activity has no playlist yet.
                Audio61536.this.refreshPlaybackUi();
                // A paused session of this playlist restarts the time blink here. The Paused
                // broadcast that normally starts it only reaches a receiver registered in onStart.
                if (Audio61536.this.audioService != null && Audio61536.this.isPlayingThisPlaylist() && Audio61536.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio61536.this.blinker != null) {
                    Audio61536.this.blinker.start();
                }

                // Reconciles the playlists. If the service holds a non-empty list that isSame as
                // ours, the activity adopts the service's object so both share the current index
                // and state. If the service holds none or an empty one, ours is handed over. A
                // non-empty, different list is left alone.
                if (Audio61536.this.playlist != null && Audio61536.this.audioService != null) {
                    Playlist playlist = Audio61536.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        if (Audio61536.this.playlist.isSame(playlist)) {
                            Audio61536.this.playlist = playlist;
                            // Each hand-over to the service in this class is followed by
                            // retryCount = 0; most also switch autoplay off before any new play
                            // command is sent.
                            Audio61536.this.audioService.retryCount = 0;
                            Audio61536.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Audio61536.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        Audio61536.this.audioService.setPlaylist(Audio61536.this.playlist);
                        Audio61536.this.audioService.retryCount = 0;
                        Audio61536.this.audioService.setAutoPlay(false);
                    }

                    // Auto-play runs only after the playlist is in place. A specific track from
                    // the intent wins over the generic pending flag, and both are cleared, so a
                    // later reconnection does not start playback again.
                    if (Audio61536.this.autoPlayTrack >= 0) {
                        Audio61536.this.playTrackAt(Audio61536.this.autoPlayTrack);
                        Audio61536.this.autoPlayTrack = -1;
                        Audio61536.this.autoPlayPending = false;
                    } else if (Audio61536.this.autoPlayPending) {
                        Audio61536.this.playTrackAt(0);
                        Audio61536.this.autoPlayPending = false;
                    }
                }

                // The modes are read back through getShuffleMode and getRepeatMode, which consult
                // preferences first, so the saved modes are what the indicators show after each
                // connection.
                Audio61536.this.updateShuffleIndicator(Audio61536.this.getShuffleMode());
                Audio61536.this.updateRepeatIndicator(Audio61536.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the bound flag is cleared here; the audioService reference is left as it is
                // until onDestroy.
                Audio61536.this.serviceBound = false;
            }
        };
        // Cache binding. On connect it selects the service's current cache file and merges this
        // activity's own cache file into it.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Audio61536.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Audio61536.this.cacheBound = true;
                // setCurrentFile runs before loadAndMerge, so the merge happens with
                // audio_cache.dat already selected on the service.
                Audio61536.this.cacheService.setCurrentFile("audio_cache.dat");
                Audio61536.this.cacheService.loadAndMerge("Audio61536_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio61536.this.cacheBound = false;
                // pendingTask is dropped together with the binding flag.
                Audio61536.this.pendingTask = null;
            }
        };
        // Each tick flips the current-time label between visible and invisible. blinkVisible
        // starts false, so the first tick hides the label and the second shows it again. Nothing
        // happens until currentTimeView has been looked up.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio61536.this.currentTimeView != null) {
                    if (Audio61536.this.blinkVisible) {
                        Audio61536.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio61536.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio61536.this.blinkVisible = !Audio61536.this.blinkVisible;
                }
            }
        });
        // Refreshes the seek bar and the current-time label from the service, then reposts itself
        // 1000 ms later only while the service reports playing. It therefore stops by itself after
        // a pause or stop. A position of -1 shows 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio61536.this.audioService != null && Audio61536.this.seekBar != null) {
                    int posMs = Audio61536.this.audioService.getCurrentPosition();
                    if (posMs != -1) {
                        Audio61536.this.seekBar.setProgress(posMs);
                        Audio61536.this.setCurrentTimeText(TimeFormatter.format(posMs));
                    } else {
                        Audio61536.this.seekBar.setProgress(posMs);
                        Audio61536.this.setCurrentTimeText("0:00");
                    }

                    if (Audio61536.this.audioService.isPlaying()) {
                        Audio61536.this.seekBar.postDelayed(this, 1000L);
                    }
                }

            }
        };
    }

    /**
     * Builds share text for a track. Title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)". A remote item then gets a space and its uri appended. With an empty title the uri
     * alone is used. The result is always passed through the listening_to format string.
     */
    private String getShareText(AudioItem item) {
        String trackInfo = "";
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // Parts join with ", " inside one pair of parentheses, in the order artist, album,
                // year. With album "B" only, the text is "Song (B)"; with artist and album it is
                // "Song (A, B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // Only remote items carry their uri. title is non-empty on this path, so the space
                // is always added before the uri.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                trackInfo = title;
            } else {
                // A missing title falls back to the bare uri, whether or not the item is remote.
                // If the uri is also null or empty, trackInfo stays empty.
                String description = item.uri;
                if (description != null && description.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, trackInfo);
    }

    /**
     * Parks the request before anything else, because the answer can arrive later in the dialog
     * listener, in onRequestPermissionsResult or in onActivityResult, and all of these read the
     * fields. A non-zero result from checkSelfPermission means not granted, since
     * PERMISSION_GRANTED is 0.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, the prompt is preceded by a
            // confirmation dialog. Only its positive button goes on to requestPermissions, using
            // the parked code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String rationaleMessage = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(rationaleMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio61536.this.pendingRequestCode = -1;
                                Audio61536.this.pendingRequestType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio61536.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio61536.this.pendingRequestCode);
                                return;
                            default:
                                // Any other button value clears the parked request in the same way
                                // as cancel does.
                                Audio61536.this.pendingRequestCode = -1;
                                Audio61536.this.pendingRequestType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio61536.this.pendingRequestCode = -1;
                        Audio61536.this.pendingRequestType = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is raised directly. Its answer
                // comes back in onRequestPermissionsResult under the same requestCode.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Already granted, so the request code is mapped to a sound type and applied now: 1→1,
            // 2→2, 3→4, the same mapping onRequestPermissionsResult uses. getSoundTypeName throws
            // for 3, so code 3 must never be passed through unmapped.
            int ringtoneType = 0;
            switch(requestCode) {
                case 1:
                    ringtoneType = 1;
                    this.setSoundFromItem(trackIndex, ringtoneType);
                    break;
                case 2:
                    ringtoneType = 2;
                    this.setSoundFromItem(trackIndex, ringtoneType);
                    break;
                case 3:
                    ringtoneType = 4;
                    this.setSoundFromItem(trackIndex, ringtoneType);
            }

            // The request is finished, so the parked values are cleared. An unknown request code
            // also ends up here and does nothing.
            this.pendingRequestCode = -1;
            this.pendingRequestType = -1;
        }

    }

    /**
     * Shows the fetched info for a track. The task and item fields are cleared at once, so the
     * progress dialog's cancel listener no longer cancels anything. The view work is posted to the
     * handler: it removes progress dialog 3, fills the info fields and opens dialog 2. Artist,
     * album and year are reset to empty here, so those sections stay hidden for this result.
     */
    void showTrackInfo(final AudioItem track, final StreamInfo info) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio61536.this.removeDialog(3);
                    String shoutcast = "";
                    // Stream info is compared by reference with StreamInfo.empty(). Any other
                    // non-null info adds the current song below the title and builds a status
                    // block of online or offline state, current and unique listeners, peak
                    // listeners, maximum listeners and bitrate, with lines joined by the platform
                    // line separator.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Track "Radio" with song "Tune" gives "Radio", a blank line, then "Tune".
                        // An empty song title leaves just "Radio".
                        Audio61536.this.trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + newline + newline + info.getSongTitle() : track.title;
                        // A non-zero info.status selects the online string and zero selects
                        // offline.
                        shoutcast = Audio61536.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + Audio61536.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + Audio61536.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + Audio61536.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newline + Audio61536.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio61536.this.trackInfoTitle = track.title;
                    }

                    Audio61536.this.trackInfoShoutcast = shoutcast;
                    Audio61536.this.trackInfoArtist = "";
                    Audio61536.this.trackInfoAlbum = "";
                    Audio61536.this.trackInfoYear = "";
                    Audio61536.this.trackInfoDescription = track.description;
                    // The scroll position resets to the top for a new result; it is only restored
                    // from saved state after recreation.
                    Audio61536.this.trackInfoScrollY = 0;
                    Audio61536.this.showingTrackInfo = true;
                    Audio61536.this.showDialog(2);
                    Audio61536.this.isNewHtml(track.uri);
                }
            });
        }

    }

    /**
     * Recolors the shuffle indicator for a mode. SEQUENTIAL resets the icon and dims it with
     * inactiveColor. SHUFFLE keeps the icon and tints it with themeColor. Any other value resets
     * and dims it. It does nothing when the layout has no indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch(mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.themeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, then repaints the
     * indicator, stores the mode under PLAYLIST_MODE and optionally shows a toast. Switching to
     * SEQUENTIAL only changes the field and does not restore any earlier order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when hasSameOrder reports that its order differs
            // from the local list just shuffled. A list already in that order, such as the same
            // object adopted on connect, is left untouched.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSame = false;
                if (this.playlist != null) {
                    isSame = audioServicePlaylist.hasSameOrder(this.playlist);
                }

                if (!isSame) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // getShuffleMode reads this key before anything else, so the stored name decides
                // the mode on later reads and after restarts.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Recolors the repeat indicator. OFF shows the plain repeat icon dimmed. ONE_TRACK shows the
     * repeat-one icon in themeColor. ALL_TRACKS shows the plain icon in themeColor. Any other
     * value resets and dims the indicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch(mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.themeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.themeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Sets the mode on the service first and then on the local playlist, repaints the indicator,
     * stores the mode under REPEAT_MODE and optionally shows a toast. A missing service or
     * playlist is skipped, but the preference is still written.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * The same listener is attached to both buttons, so it has to switch on which (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE). cancelListener covers dismissal of the dialog by cancel.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible whenever both views exist. Pause shows only when
     * playing is true and the service holds this activity's playlist, so playback started from
     * another list leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean play = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (play) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (play) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only for a non-null string that differs from lastBad7Html; null gives false. With
     * lastBad7Html null, any non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBad7Html);
    }

    /**
     * Used when Settings.System.canWrite is false. The positive button opens the system
     * write-settings screen for this app's package with request code 50. onActivityResult then
     * checks the permission again and continues with the parked request.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = trackIndex;
        String rationaleMessage = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(rationaleMessage, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio61536.this.pendingRequestCode = -1;
                        Audio61536.this.pendingRequestType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.garravel.characters"));
                        Audio61536.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio61536.this.pendingRequestCode = -1;
                        Audio61536.this.pendingRequestType = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio61536.this.pendingRequestCode = -1;
                Audio61536.this.pendingRequestType = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared Toast is created with empty text
     * once and then updated and shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * A color of -1 means none was supplied. themeColor then comes from the primary color of the
     * toolbar_theme attribute, or stays unchanged if that attribute does not resolve.
     * inactiveColor starts equal to themeColor and is replaced by the theme's secondary color when
     * the theme resolves. Play, pause, prev, next and the three text views get themeColor, and
     * both indicators get inactiveColor.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeIndex != 0) {
                this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeIndex));
            }
        } else {
            this.themeColor = color;
        }

        this.inactiveColor = this.themeColor;
        int themeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeIndex != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeIndex), this.themeColor);
        }

        ImageView playImageView = (ImageView)this.findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        playImageView = (ImageView)this.findViewById(R.id.pause);
        if (playImageView != null) {
            playImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.themeColor);
        }

        trackTitleView = (TextView)this.findViewById(R.id.time_current);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.themeColor);
        }

        playImageView = (ImageView)this.findViewById(R.id.prev);
        if (playImageView != null) {
            playImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        playImageView = (ImageView)this.findViewById(R.id.next);
        if (playImageView != null) {
            playImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start dimmed here. updateShuffleIndicator and updateRepeatIndicator later
        // tint them with themeColor when a mode is active.
        ImageView shuffleRepeatIndicatorView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleRepeatIndicatorView != null) {
            shuffleRepeatIndicatorView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        shuffleRepeatIndicatorView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (shuffleRepeatIndicatorView != null) {
            shuffleRepeatIndicatorView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.themeColor);
        }

    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * index is valid and gives an item, that the item is not a live stream, and, for ringtone type
     * 1, that the device has a phone. Each failure shows a long toast and returns. On success the
     * item, playlist folder and type go to SetRingtoneService.
     */
    private void setSoundFromItem(int trackIndex, final int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = this.getSoundTypeName(soundType);
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // still allowed on devices without a phone.
                    if (!this.hasPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.garravel.characters.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.garravel.characters.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.garravel.characters.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        String typeName = this.getSoundTypeName(soundType);
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }

    }

    /**
     * Moves the local current index first. The item is then fetched through the adapter, not the
     * playlist. With no adapter, no item or no service, nothing is sent, although the index has
     * already moved. Otherwise the playlist is handed over and a PLAY intent with TRACK_INDEX is
     * started.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            boolean resume = false;
            this.audioService.setAutoPlay(resume);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.garravel.characters.extra.TRACK_INDEX", trackIndex);
            // startService makes the service a started one, so it keeps running after onStop
            // unbinds.
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi treat the status as unset and
            // take the now-playing text from the service.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                // Flag 1 is BIND_AUTO_CREATE. serviceStarting blocks onStart from binding again
                // before the connection arrives.
                this.bindService(intent, this.playerConnection, 1);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps 1 to the ringtone string, 2 to notification and 4 to alarm. Type 3 and any other value
     * throw IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName = "";
        int resId;
        switch(type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                resId = R.string.alarm_sound;
        }

        typeName = this.getString(resId);
        return typeName;
    }

    /**
     * Stores the text even when the title view cannot be found, so saved state and later
     * comparisons still see it.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Asks the playlist manager service to rebuild the playlist. The builder's playlist is stored
     * with setCurrentPlaylist before the intent is started, so the service finds it, and the
     * resource array ids and file name travel in the extras. The PLAYLIST_EXPANDED or ERROR
     * broadcast later stops the spinner that starts here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garravel.characters.Audio61536.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio61536_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetPath = "Audio61536/playlist_463227_492409_61536";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio61536_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILES_RES_ID", R.array.Audio61536_track_files);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio61536_track_titles);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio61536_track_descriptions);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio61536_track_types);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61536_playlist.json");
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps in the current playlist. It then scrolls
     * to the listIndex saved by saveListPosition and handles any pending auto-play. With no
     * auto-play pending, the method returns before clearing autoPlayPending.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio61536);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // listIndex lives in the activity's own preferences from getPreferences, which is a
            // separate file from the one getPrefs opens for the modes.
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist;
                if (this.autoPlayTrack >= 0) {
                    isSamePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                    // && binds tighter than ||: playback starts when the service is stopped, or
                    // when it is paused on a different playlist. A paused session of this same
                    // list is left to resume. autoPlayTrack is cleared either way.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    isSamePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrackAt(0);
                    }
                } else {
                    return;
                }

                this.autoPlayPending = false;
            }

        }
    }

    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.garravel.characters.AudioActivity", 0);
    }

    /**
     * Returns the stored repeat mode, with OFF as the default name. valueOf never yields null, so
     * the fallbacks to the playlist, then the service, then OFF apply only when getPrefs returns
     * null. An unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeatModePref = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModePref);
        }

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
     * Works the same way for shuffle under PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode playlistMode = null;
        if (prefs != null) {
            String playlistModePref = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistModePref);
        }

        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible
     * (findFirstCompletelyVisibleItemPosition returns -1, for instance for an empty list). It also
     * stores the player state and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position;
            position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }

        }
    }

    /**
     * False whenever the service or the local playlist is missing; otherwise it reports isSame
     * between the two lists.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (this.audioService != null && this.playlist != null) {
            isPlaying = this.playlist.isSame(this.audioService.getPlaylist());
        }

        return isPlaying;
    }

    /**
     * Below API 23 there is no runtime check, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A device counts as having a phone unless the TelephonyManager reports phone type 0
     * (PHONE_TYPE_NONE). A missing manager also counts as having one.
     */
    private boolean hasPhone() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        if (manager != null && manager.getPhoneType() == 0) {
            result = false;
        }

        return result;
    }

    /**
     * When the refresh item exists the call is made at once and the deferred flag is cleared.
     * Otherwise refreshAnimating records the request for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(this.refreshMenuItem);
            this.refreshAnimating = false;
        } else {
            this.refreshAnimating = true;
        }

    }

    /**
     * Clears the deferred flag even when there is no menu item, so a stopped refresh is not
     * replayed later.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(this.refreshMenuItem);
        }

        this.refreshAnimating = false;
    }

    /**
     * Finds the seek bar again on each call and sets the controls for one of three cases. If the
     * service holds this playlist and is prepared, the seek bar gets the duration, position and
     * times, and the progress updater is posted while playing. If the service holds this playlist
     * but is not prepared, progress is 0. Otherwise every control is reset to the idle state.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The status is replaced only when the title view is not cached, when no
                    // status has been set, or when it still reads no_track. Text that arrived by
                    // broadcast is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setStatusText(this.audioService.getNowPlayingText());
                    }

                    String timeText;
                    int length;
                    int posMs = this.audioService.getCurrentPosition();
                    if (posMs != -1) {
                        this.seekBar.setProgress(posMs);
                        timeText = TimeFormatter.format(posMs);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTimeText(timeText);
                    length = this.audioService.getDuration();
                    // A duration of -1 shows 0:00; otherwise the duration is formatted with
                    // TimeFormatter.
                    timeText = length != -1 ? TimeFormatter.format(length) : "0:00";
                    this.setTotalTimeText(timeText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is attached on each refresh. Dragging the bar seeks the service
                // only when it holds this playlist, but the time label follows the drag in every
                // case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio61536.this.audioService != null) {
                            if (Audio61536.this.isPlayingThisPlaylist()) {
                                Audio61536.this.audioService.seekTo(progress);
                            }

                            Audio61536.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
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
                // The idle case also stops the blink and redraws the list, so no row keeps a
                // playing state.
                this.setStatusText(this.getString(R.string.no_track));
                this.resetTrackBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * The playlist to save is handed over through the static setCurrentPlaylist before the SAVE
     * intent is started, with the same file name that loading uses.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garravel.characters.Audio61536.PlaylistManager.action.SAVE", null, this, Audio61536_PlaylistManager.class);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61536_playlist.json");
        Audio61536_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Does nothing until currentTimeView has been looked up. Otherwise it stops the timer and
     * leaves the label visible.
     */
    private void resetTrackBlink() {
        if (this.blinker != null) {
            if (this.currentTimeView != null) {
                this.blinker.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }

    }

    // Hands the given playlist to the service, keeping the service's current track when both lists match.
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                // matches is checked against the activity's field, and isSame against the
                // argument. A different service list that is not the same playlist stops here,
                // before setPlaylist.
                if (!currentPlaylist.matches(this.playlist)) {
                    if (!currentPlaylist.isSame(playlist)) {
                        return;
                    }

                    int mergeIndex = currentPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is playing. Otherwise the playing item is located in the new list,
                    // first with indexOf and then by uri. Example: the index points at X while Y
                    // plays; if Y is at position 5 of the new list, index 5 is used.
                    if (mergeIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(mergeIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            mergeIndex = playlist.indexOf(currentItem);
                            if (mergeIndex == -1) {
                                mergeIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            mergeIndex = -1;
                        }
                    }

                    // An index that is not found (-1) leaves the argument's current index as it
                    // was.
                    if (playlist.isValidIndex(mergeIndex)) {
                        playlist.setCurrentIndex(mergeIndex);
                    }
                }

                // The service's playback state is copied onto the list before the hand-over,
                // whether or not the index was merged.
                playlist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.retryCount = 0;
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            this.playTrackAt(index);
            String eventName = getEventName();
            String activityTitle = this.getActivityTitleForAnalytics();
        }

    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio61536_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingRequestType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            Intent serviceIntent;
            String eventName;
            String activityTitle;
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index = 0;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }

                    serviceIntent.putExtra("com.garravel.characters.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);
                    eventName = getEventName();
                    activityTitle = this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else {
                Playlist.RepeatMode repeatMode;
                String repeatMessage;
                if (viewId == R.id.prev) {
                    if (this.isPlayingThisPlaylist()) {
                        serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (viewId == R.id.next) {
                    if (this.isPlayingThisPlaylist()) {
                        serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass
                                ());
                        this.startService(serviceIntent);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (viewId == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, judged from the stored mode
                    // rather than the indicator.
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        repeatMessage = this.getString(R.string.audio_shuffle_is_on);
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, repeatMessage);
                    } else {
                        repeatMessage = this.getString(R.string.audio_shuffle_is_off);
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, repeatMessage);
                    }
                } else if (viewId == R.id.indicator_repeat) {
                    repeatMode = this.getRepeatMode();
                    // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows its
                    // own toast.
                    switch(repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            repeatMessage = this.getString(R.string.repeating_current_song);
                            this.setRepeatMode(repeatMode, repeatMessage);
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            repeatMessage = this.getString(R.string.repeating_all_songs);
                            this.setRepeatMode(repeatMode, repeatMessage);
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            repeatMessage = this.getString(R.string.repeat_is_off);
                            this.setRepeatMode(repeatMode, repeatMessage);
                    }
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isConsumed = false;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            Intent serviceIntent;
            Intent intent;
            switch(groupId) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // Setting a sound needs two grants in sequence: write-settings first, on
                        // API 23 and later, then storage. The write-settings path picks up again
                        // in onActivityResult with the same parked code and index.
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, trackIndex);
                        } else {
                            this.requestWriteSettings(1, trackIndex);
                        }
                    }

                    isConsumed = true;
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, trackIndex);
                        } else {
                            this.requestWriteSettings(2, trackIndex);
                        }
                    }

                    isConsumed = true;
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, trackIndex);
                        } else {
                            this.requestWriteSettings(3, trackIndex);
                        }
                    }

                    isConsumed = true;
                    break;
                case 4:
                    if (this.shareEnabled) {
                        int errorId = 0;
                        intent = null;
                        if (this.playlist != null) {
                            AudioItem item1 = this.playlist.getItem(trackIndex);
                            if (item1 != null) {
                                String shareText = this.getShareText(item1);
                                // Fallback share text made from the label that titleResId refers
                                // to.
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppColors.getLabel(this, this.titleResId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errorId = R.string.error_no_playlist;
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }

                    isConsumed = true;
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(trackIndex);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to pick and start the fetch task.
                            this.pendingItem = item2;
                            this.showDialog(3);
                        }
                    }

                    isConsumed = true;
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(trackIndex);
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                            // Each PendingIntent gets its own RequestCodes.next() value. The
                            // system otherwise treats PendingIntents with matching intents and
                            // request codes as the same one.
                            int serviceRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = item2.title;
                            // Download-then-play. The PLAY intent carries the track index, player
                            // type 0, the playlist id, the manager's action prefix, the title when
                            // present, and a nested PendingIntent that reloads the saved playlist
                            // file. The cache service fires it once the download completes.
                            Intent playIntent = new Intent("com.garravel.characters.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.garravel.characters.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.garravel.characters.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.garravel.characters.extra.PLAYLIST_MANAGER_PREFIX", Audio61536_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.garravel.characters.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio61536_PlaylistManager.newLoadIntent(this, "Audio61536_playlist.json");
                            playIntent.putExtra("com.garravel.characters.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, serviceRequestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A connected cache service is called directly. Otherwise a
                                // DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if (this.cacheService != null) {
                                    this.cacheService.download(item2.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.garravel.characters.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.garravel.characters.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.garravel.characters.extra.AUTOPLAY", true);
                                    intent.putExtra("com.garravel.characters.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(intent);
                                }

                                String eventName = getEventName();
                                String activityTitle = this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    isConsumed = true;
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(trackIndex);
                        // Queues a download without playback. Only cacheable items that are not
                        // live streams are queued, and the intent fallback sends AUTOPLAY false.
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.queueDownload(item2.uri);
                            } else {
                                intent = new Intent("com.garravel.characters.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garravel.characters.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.garravel.characters.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }

                    isConsumed = true;
                    break;
                case 13:
                    // Cancelling needs a connected cache service; there is no intent fallback.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item3 = this.playlist.getItem(trackIndex);
                        if (item3 != null) {
                            this.cacheService.cancelDownload(item3.uri);
                        }
                    }

                    isConsumed = true;
                    break;
                case 14:
                case 15:
                    this.playTrackAt(trackIndex);
                    String eventName = getEventName();
                    String activityTitle = this.getActivityTitleForAnalytics();
                    isConsumed = true;
                    break;
                case 16:
                    // Pause applies only when the service holds this playlist and the chosen row
                    // is its current track. Autoplay is switched off first.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }

                    isConsumed = true;
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }

                    isConsumed = true;
                    break;
                // Restarts a track from zero. For the track now playing, the service seeks to 0
                // and any cached progress is reset. For other tracks only the cached progress is
                // reset, which needs the cache service. The list is redrawn only when something
                // changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean cacheUpdated = false;
                        if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                            }

                            cacheUpdated = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                            cacheUpdated = true;
                        }

                        if (cacheUpdated) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    isConsumed = true;
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem item3 = this.playlist.getItem(trackIndex);
                        if (item3 != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCached(item3.uri);
                            } else {
                                intent = new Intent("com.garravel.characters.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garravel.characters.extra.FROM_URI", item3.uri);
                                this.startService(intent);
                            }
                        }
                    }

                    isConsumed = true;
                    break;
                default:
                    // Unknown groups return super's answer directly rather than falling through to
                    // isConsumed.
                    return super.onContextItemSelected(item);
            }
        } else {
            isConsumed = super.onContextItemSelected(item);
        }

        return isConsumed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio61536_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout instead of
            // taking a new one.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.titleResId == -1) {
            this.titleResId = AppColors.getDefaultColor(this);
        }

        // Set when a fetch was in progress before recreation; together with showingTrackInfo it
        // decides the max age sent to the manager.
        boolean isTrackInfoShowing = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                isTrackInfoShowing = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // While the manager is already loading, no second LOAD is sent. On a fresh start the flags
        // are recomputed, and the spinner resumes if an expansion is running.
        if (!Audio61536_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio61536_track_types, R.array.Audio61536_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86,400,000 ms is 24 hours. The value drops to 0 when the info dialog was open or
                // a fetch was pending before recreation.
                long maxAge = !this.showingTrackInfo && !isTrackInfoShowing ? 86400000L : 0L;
                intent = new Intent("com.garravel.characters.Audio61536.PlaylistManager.action.LOAD", null, this, Audio61536_PlaylistManager.class);
                intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61536_playlist.json");
                intent.putExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(intent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.assetPath = "Audio61536/playlist_463227_492409_61536";
                // fromResources returns the builder used from here on, so the assignment is kept.
                builder = builder.fromResources(this, R.array.Audio61536_track_files, R.array.Audio61536_track_titles, R.array.Audio61536_track_descriptions, R.array.Audio61536_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio61536_track_types, R.array.Audio61536_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if (Audio61536_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music volume
        // on this screen.
        this.setVolumeControlStream(3);
        View adView = this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies an
        // accent.
        this.applyControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        Audio61536.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio61536.this.showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // removeDialog discards the managed dialog, so the next showDialog(3)
                        // creates it again through this method.
                        if (Audio61536.this.currentTask != null) {
                            Audio61536.this.currentTask.cancel(true);
                            Audio61536.this.currentTask = null;
                            Audio61536.this.pendingItem = null;
                            Audio61536.this.removeDialog(3);
                        }

                    }
                });
                dialog = progressDialog;
                return dialog;
            default:
                dialog = super.onCreateDialog(id);
                return dialog;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (this.shareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        View adView = this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean actionHandled = false;
        Playlist.RepeatMode mode;
        Playlist.ShuffleMode shuffleMode;
        String message;
        switch(itemId) {
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                actionHandled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so that refreshPlaylistView can
                // scroll back to it when the expanded list arrives.
                this.saveListPosition();
                this.expandPlaylist();
                String eventName = getEventName();
                String activityTitle = this.getActivityTitleForAnalytics();
                actionHandled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = null;
                    this.setRepeatMode(mode, message);
                    actionHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    message = null;
                    this.setRepeatMode(mode, message);
                    actionHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    message = null;
                    this.setRepeatMode(mode, message);
                    actionHandled = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                // A prepared service supplies its now-playing text, excluding the no_track string,
                // plus the uri of a remote current item. Otherwise the local current item goes
                // through getShareText. Empty text falls back to the screen label.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.getShareText(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppColors.getLabel(this, this.titleResId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                actionHandled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = null;
                this.setShuffleMode(shuffleMode, message);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = null;
                this.setShuffleMode(shuffleMode, message);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                actionHandled = true;
        }

        if (!actionHandled) {
            boolean consumed = super.onOptionsItemSelected(item);
            return consumed;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        // Saving here lets refreshPlaylistView restore the scroll position when the list is
        // rebuilt.
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        String titleMessage = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                        titleText.setText(titleMessage);
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that the saved scroll offset is applied after the view
                                // has been laid out with the new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio61536.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                    // Returns once the dialog is filled. When info is not being shown, the case
                    // breaks and the dialog keeps its previous content.
                    return;
                }
                break;
            case 3:
                AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null) {
                    // Live streams use StreamInfoTask unless isNewHtml rejects the uri, in which
                    // case empty info is shown at once. Assets use AssetInfoTask on an opened
                    // descriptor, and other items use LocalInfoTask.
                    boolean isStream = pendingItem.type.isLiveStream();
                    if (isStream) {
                        if (this.isNewHtml(pendingItem.uri)) {
                            this.pendingItem = pendingItem;
                            Audio61536TrackInfoLoadListener listener = new Audio61536TrackInfoLoadListener(this, pendingItem);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            this.currentTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        } else {
                            StreamInfo info = StreamInfo.empty();
                            this.showTrackInfo(pendingItem, info);
                        }
                    } else {
                        this.pendingItem = pendingItem;
                        Audio61536TrackInfoReadyCallback listener = new Audio61536TrackInfoReadyCallback(this, pendingItem);
                        if (pendingItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            this.currentTask = task;

                            try {
                                String assetPath = pendingItem.uri;
                                // A non-empty playlist folder prefixes the asset path: folder
                                // "sounds" and uri "x.mp3" open "sounds/x.mp3".
                                String audioFolder = this.playlist != null ? this.playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetPath = audioFolder + "/" + assetPath;
                                }

                                AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.currentTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Audio61536ShowTrackInfoTask(this, pendingItem));
                                }
                            }
                        } else {
                            LocalInfoTask task = new LocalInfoTask(listener);
                            this.currentTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else if (this.handler != null) {
                    // With no pending item, a failure task is posted instead, for example when the
                    // dialog is prepared again without a fetch.
                    this.handler.post(new Audio61536TrackInfoFailedTask(this));
                }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int subMenuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(subMenuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int subMenuItemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                menuItem = subMenu.findItem(subMenuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int trackIndex;
        int ringtoneType;
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.pendingRequestType;
                    ringtoneType = 1;
                    this.setSoundFromItem(trackIndex, ringtoneType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.pendingRequestType;
                    ringtoneType = 2;
                    this.setSoundFromItem(trackIndex, ringtoneType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.pendingRequestType;
                    ringtoneType = 4;
                    this.setSoundFromItem(trackIndex, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads resume only for an expandable playlist.
        if (this.playlistExpandable) {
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBad7Html);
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.garravel.characters.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, 1);
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garravel.characters.broadcast.STATE_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.POSITION_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.TRACK_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garravel.characters.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garravel.characters.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garravel.characters.Audio61536.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garravel.characters.Audio61536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garravel.characters.Audio61536.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garravel.characters.Audio61536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garravel.characters.Audio61536.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio61536_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant_color, int accent_color) {
        if (vibrant_color != -1) {
            this.toolbarColor = vibrant_color;
            LinearLayout musicControlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyControlColors(accent_color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.garravel.characters.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garravel.characters.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's playlist with the
     * stored modes and sync it to the service. LOADED also saves it and may restart the blink.
     * NOT_LOADED starts an expansion. EXPANDED and an ERROR with ERROR_EXPANDING stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSamePlaylist;
            if ("com.garravel.characters.Audio61536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so the service's list is
                // compared with the previous local list. A service holding no list counts as the
                // same, and a missing service gives false.
                isSamePlaylist = false;
                if (Audio61536.this.audioService != null) {
                    Playlist servicePlaylist = Audio61536.this.audioService.getPlaylist();
                    isSamePlaylist = servicePlaylist == null || servicePlaylist.isSame(Audio61536.this.playlist);
                }

                // The modes are read from preferences before the swap, so the loaded list takes
                // the saved modes rather than the ones stored in the file.
                Playlist.RepeatMode repeatMode = Audio61536.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio61536.this.getShuffleMode();
                Playlist playlist = Audio61536_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio61536.this.playlist = playlist;
                    Audio61536.this.playlist.repeatMode = repeatMode;
                    Audio61536.this.playlist.shuffleMode = shuffleMode;
                    Audio61536.this.syncServicePlaylist(Audio61536.this.playlist);
                    Audio61536.this.refreshPlaylistView();
                    Audio61536.this.updateShuffleIndicator(Audio61536.this.getShuffleMode());
                    Audio61536.this.updateRepeatIndicator(Audio61536.this.getRepeatMode());
                    // Writes the adopted playlist straight back through the manager.
                    Audio61536.this.savePlaylist();
                    if (isSamePlaylist) {
                        // isSamePlaylist can only be true when audioService was non-null above, so
                        // this hand-over does not need its own null check.
                        Audio61536.this.audioService.setPlaylist(Audio61536.this.playlist);
                        Audio61536.this.audioService.retryCount = 0;
                    }

                    Audio61536.this.refreshPlaybackUi();
                    if (Audio61536.this.audioService != null && Audio61536.this.isPlayingThisPlaylist() && Audio61536.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio61536.this.blinker != null) {
                        Audio61536.this.blinker.start();
                    }
                }
            } else if ("com.garravel.characters.Audio61536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio61536.this.expandPlaylist();
            } else if ("com.garravel.characters.Audio61536.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isSamePlaylist = false;
                if (Audio61536.this.audioService != null) {
                    Playlist servicePlaylist = Audio61536.this.audioService.getPlaylist();
                    isSamePlaylist = servicePlaylist == null || servicePlaylist.isSame(Audio61536.this.playlist);
                }

                Playlist.RepeatMode repeatMode = Audio61536.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio61536.this.getShuffleMode();
                Playlist playlist = Audio61536_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio61536.this.playlist = playlist;
                    Audio61536.this.playlist.repeatMode = repeatMode;
                    Audio61536.this.playlist.shuffleMode = shuffleMode;
                    Audio61536.this.syncServicePlaylist(Audio61536.this.playlist);
                    Audio61536.this.refreshPlaylistView();
                    Audio61536.this.updateShuffleIndicator(Audio61536.this.getShuffleMode());
                    Audio61536.this.updateRepeatIndicator(Audio61536.this.getRepeatMode());
                    if (isSamePlaylist) {
                        Audio61536.this.audioService.setPlaylist(Audio61536.this.playlist);
                        Audio61536.this.audioService.retryCount = 0;
                    }
                }

                Audio61536.this.stopRefreshAnimation();
            } else if (!"com.garravel.characters.Audio61536.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garravel.characters.Audio61536.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio61536.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist, so another
     * screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionService = intent.getAction();
            if (Audio61536.this.isPlayingThisPlaylist()) {
                int position;
                String title;
                if ("com.garravel.characters.broadcast.STATE_CHANGED".equals(actionService)) {
                    String state = intent.getStringExtra("com.garravel.characters.extra.STATE");
                    position = intent.getIntExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
                    // Preparing resets the time and shows pause; Stopped resets the controls and
                    // blanks the status unless it reads no_track; Playing refreshes everything;
                    // Paused shows play and starts the blink.
                    switch(AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (Audio61536.this.audioService != null) {
                                Audio61536.this.setStatusText(Audio61536.this.audioService.getNowPlayingText());
                            }

                            Audio61536.this.updatePlayPauseButtons(true);
                            Audio61536.this.resetTrackBlink();
                            if (Audio61536.this.seekBar != null) {
                                Audio61536.this.seekBar.setProgress(0);
                            }

                            Audio61536.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (Audio61536.this.seekBar == null) {
                                Audio61536.this.seekBar = (SeekBar)Audio61536.this.findViewById(R.id.seekbar);
                            }

                            if (Audio61536.this.seekBar != null) {
                                Audio61536.this.seekBar.setProgress(0);
                            }

                            Audio61536.this.setCurrentTimeText("0:00");
                            Audio61536.this.updatePlayPauseButtons(false);
                            Audio61536.this.resetTrackBlink();
                            if (Audio61536.this.statusText != null && !Audio61536.this.statusText.equals(Audio61536.this.getString(R.string.no_track))) {
                                Audio61536.this.setStatusText("");
                            }
                            break;
                        case Playing:
                            Audio61536.this.refreshPlaybackUi();
                            Audio61536.this.updatePlayPauseButtons(true);
                            Audio61536.this.resetTrackBlink();
                            break;
                        case Paused:
                            Audio61536.this.updatePlayPauseButtons(false);
                            if (Audio61536.this.blinker != null) {
                                Audio61536.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Each state change redraws the list so that the rows reflect the new state.
                    RecyclerView.Adapter adapterService = Audio61536.this.recyclerView.getAdapter();
                    if (adapterService != null) {
                        adapterService.notifyDataSetChanged();
                    }
                } else if ("com.garravel.characters.broadcast.POSITION_CHANGED".equals(actionService)) {
                    if (Audio61536.this.seekBar != null) {
                        position = intent.getIntExtra("com.garravel.characters.extra.SEEK_POSITION", 0);
                        Audio61536.this.seekBar.setProgress(position);
                        Audio61536.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionService)) {
                    title = intent.getStringExtra("com.garravel.characters.extra.NOW_PLAYING_TEXT");
                    // An empty title becomes no_track. A non-empty title is blanked while the
                    // service is stopped and the status is not no_track, which matches the text
                    // the Stopped case leaves.
                    if (title != null && title.length() != 0) {
                        if (Audio61536.this.audioService != null && Audio61536.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio61536.this.statusText != null && !Audio61536.this.statusText.equals(Audio61536.this.getString(R.string.no_track))) {
                            title = "";
                        }
                    } else {
                        title = Audio61536.this.getString(R.string.no_track);
                    }

                    Audio61536.this.setStatusText(title);
                } else if (!"com.garravel.characters.broadcast.TRACK_CHANGED".equals(actionService) && "com.garravel.characters.broadcast.ERROR".equals(actionService)) {
                    title = intent.getStringExtra("com.garravel.characters.extra.ERROR_MESSAGE");
                    if (title != null) {
                        Audio61536.this.setStatusText(title);
                    }
                }
            }

        }
    }

    // Brings the cache service's per-track states in line with the playlist and the player.
    final class CacheSyncTask extends AsyncTask<Playlist, Integer, Boolean> {
        /**
         * Must be assigned before execute, because doInBackground dereferences it; the params
         * passed to execute are not read.
         */
        Audio61536 activity;

        @Override
        protected final Boolean doInBackground(Playlist... params) {
            boolean anyChanged = false;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean enqueueEnabled = CacheSettings.isAutoDownloadEnabled();
                int count;
                int index;
                AudioItem item;
                boolean cacheChanged;
                boolean isCurrentPlayer;
                boolean isStreamingPlayer;
                if (activity.audioService != null) {
                    String audioURI;
                    CacheItem.CacheState newState;
                    boolean matchesCurrent = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as current,
                    // so no track here matches it.
                    AudioItem currentItem = matchesCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    anyChanged = false;
                    index = 0;

                    while(index < count && !isCancelled()) {
                        item = activity.playlist.getItem(index);
                        cacheChanged = false;
                        if (item != null) {
                            audioURI = item.uri;
                            isCurrentPlayer = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(audioURI)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioURI);
                                boolean fileExists;
                                // A downloaded flag is cleared when caching is off or the cached
                                // file is missing. A DOWNLOADED state without the flag gets the
                                // flag when the file exists, and falls back to NONE when it does
                                // not.
                                if (cacheItem.downloaded) {
                                    fileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachedPath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemDownloaded(audioURI, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachedPath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        activity.cacheService.setItemDownloaded(audioURI, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioURI, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED items are queued again if they are
                                // cacheable and not live streams. PLAYING or STREAMING left on any
                                // item other than the current one becomes STOPPED.
                                if (enqueueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!matchesCurrent || !isCurrentPlayer)) {
                                    activity.cacheService.setItemStatus(audioURI, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, depending on isStreaming, and PAUSED while paused. A
                            // stopped service leaves the state as it is.
                            if (matchesCurrent && isCurrentPlayer) {
                                if (activity.audioService.isPlaying()) {
                                    isStreamingPlayer = activity.audioService.isStreaming();
                                    if (isStreamingPlayer) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }

                                    activity.cacheService.setItemStatus(audioURI, newState);
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(audioURI, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }

                        if (cacheChanged) {
                            anyChanged = true;
                        }

                        ++index;
                    }
                } else {
                    // Without a service, only the file checks run; no play states are touched.
                    count = activity.playlist.size();
                    anyChanged = false;
                    index = 0;

                    while(index < count && !this.isCancelled()) {
                        AudioItem item2 = activity.playlist.getItem(index);
                        cacheChanged = false;
                        if (item2 != null) {
                            String audioURI = item2.uri;
                            if (activity.cacheService.hasItem(audioURI)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioURI);
                                boolean fileExists;
                                if (cacheItem.downloaded) {
                                    fileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachedPath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemDownloaded(audioURI, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachedPath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        activity.cacheService.setItemDownloaded(audioURI, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioURI, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }
                            }
                        }

                        if (cacheChanged) {
                            anyChanged = true;
                        }

                        ++index;
                    }
                }
            }

            return anyChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean playlistChanged) {
            if (!this.isCancelled()) {
                if (playlistChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }
}
