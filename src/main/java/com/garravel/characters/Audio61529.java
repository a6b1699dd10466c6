/*
 * Shows an audio playlist with play, pause, previous and next buttons, a seek bar, shuffle and
 * repeat toggles, and a per-track context menu for track info, ringtone, notification and alarm
 * sounds, sharing and cache actions. The activity binds to the playback service in onStart and
 * unbinds in onStop, and on connection it reconciles its own playlist with the service's and runs
 * any pending auto-play. The playlist is built from resource arrays in onCreate, or, when
 * expandable, loaded or expanded by the playlist manager service, whose broadcasts replace the
 * list and pass it on to the playback service. Playback broadcasts drive the buttons, seek bar,
 * title and the blinking paused time. Shuffle and repeat choices persist in shared preferences and
 * are read back on demand, and track-info dialog state is carried across recreation in the
 * instance bundle.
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
 * Acts as click listener for the music control buttons and as both item-click and context-menu
 * listener of the PlaylistAdapter that refreshList creates, which is why the activity is passed to
 * that adapter's constructor more than once.
 */
public class Audio61529
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    private static boolean enabled = true;
    /**
     * Static and shared by every instance of this screen; isParentReachable asks it whether the
     * parent screen is reachable for the key "material".
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog: SHOW_TRACK_INFO
     * builds the info alert and PROGRESS_DIALOG the indeterminate wait dialog whose preparation
     * starts the info fetch.
     */
    private static final int SHOW_TRACK_INFO = 2;
    private static final int PROGRESS_DIALOG = 3;

    //**************************************************************************
    //** Member Variables
    //**************************************************************************

    // UI Component Variables
    private View trackInfoView;
    /**
     * Set in onCreate from R.id.recycler and dereferenced without a null check in playTrack,
     * refreshPlaybackUi and the receivers, so it must be found before any of those run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cached views: each setter looks its view up by id on first use and then reuses it; onStop
     * clears trackTitleView and seekBar so they are fetched again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private MenuItem refreshMenuItem;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the current one instead
     * of queueing another toast.
     */
    private Toast toast = null;

    // Main Member Variables
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Tint colors used until applyThemeColor resolves them; primaryColor tints play, pause,
     * previous, next and the text views, secondaryColor the shuffle and repeat indicators in their
     * off state.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; compared with the
     * no_track string to decide whether a title may be overwritten, and saved as StatusText across
     * recreation.
     */
    private String statusText;
    /**
     * Flipped on every blink tick; the tick shows the time view when it is true and hides it when
     * false, so two ticks make one on and off cycle.
     */
    private boolean blinkVisible = false;
    /**
     * Rotation of the default display read in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * The list this screen shows; it can be a different object from the service's list, so isSame
     * comparisons decide whether the service is playing this screen's tracks.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Timer & Handler Variables
    private final Handler handler = new Handler();

    // Settings that control context menu items
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with a share icon; when
     * false, the share item is removed from the menu.
     */
    private boolean shareAction = true;

    // Track info dialog state
    int trackInfoScrollY;
    /**
     * Text for the track info dialog: fillTrackInfo writes these fields, onPrepareDialog reads
     * them into the dialog, and onSaveInstanceState and onCreate carry them across recreation so
     * an open dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment showTrackInfo displays the dialog until its OK button or cancel;
     * onCreate uses it to choose a maximum age of 0 for the saved playlist.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is saved as GettingTrackInfo, and when restored
     * non-null onCreate treats info as pending; onPrepareDialog for the progress dialog reads it
     * to pick the task.
     */
    AudioItem pendingItem;
    /**
     * Task currently fetching track info; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask currentTask;
    /**
     * A uri for which stream metadata is not fetched again: isNewHtml returns false when a uri
     * equals it, so onPrepareDialog shows empty stream info at once. Saved under LastBad7Html
     * across recreation.
     */
    volatile String lastBadHtml;

    // Audio Service Variables
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called and cleared when onStop unbinds, so onStart does not
     * issue a second bind while a connection is still pending.
     */
    private boolean bindRequested = false;
    /**
     * Taken from the binder's serviceRef in onServiceConnected; null before the first connection
     * and after onDestroy, hence the null checks around nearly every use.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so at most one registration of each exists per started
     * period.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    // Audio Cache Variables
    private boolean cacheBound;
    /**
     * Set by cacheConnection. Where it is null, the context-menu cache actions send DOWNLOAD or
     * DELETE intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private CacheConnectionHolder cacheHelper;

    // Refresh and Activity State Variables
    private boolean refreshPending;
    private boolean needRefresh;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays; it decides whether the
     * list is loaded through the manager, whether onStop saves it, and whether onRestart resumes
     * ads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are available; cleared by
     * refreshList or by the connection callback.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 for none. It is consumed once by
     * whichever of refreshList or onServiceConnected first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    // Pending ringtone request
    private int pendingRequestCode = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and list position kept while a permission
     * prompt is open; -1 in either means nothing pending. pendingRingtoneType carries the position
     * chosen in the context menu, which setRingtoneForItem uses as its playlist index.
     */
    private int pendingRingtoneType = -1;

    // AsyncTask Variables
    private PlaylistCacheSyncTask loadTask;

    //**************************************************************************
    //** Service Connection Setup
    //**************************************************************************

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to ServiceBinder and its serviceRef to AudioService, so this
            // connection works only with a binder of that shape.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Sync UI to current playback state
            refreshPlaybackUi();

            // Start blinking if paused
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Sync with audio service playlist if needed
            if (playlist != null && audioService != null)
            {
                // Three cases follow. If the service holds a non-empty list that isSame as ours,
                // this screen adopts the service's instance; if it holds a different non-empty
                // list, that list is left playing and ours is kept; if it holds none or an empty
                // one, it is given ours.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    if (playlist.isSame(audioServicePlaylist))
                    {
                        // Keeps the instance returned by the service, with its current index and
                        // player state, in place of the separately built list.
                        playlist = audioServicePlaylist;
                        // The retry counter is zeroed and service auto-play switched off each time
                        // a playlist is assigned from this activity; most setPlaylist calls below
                        // repeat the same pair.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    // Initialize audio service with our playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Handle auto-play after playlist sync
                if (autoPlayTrack >= 0)
                {
                    // An explicit track index wins over autoPlayPending; clearing both here keeps
                    // refreshList from starting playback a second time.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Runs even without a playlist; the modes come from preferences first.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // Sets the shared cache file name first, then passes this screen's own cache file name
            // to loadAndMerge.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio61529_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The cache helper is dropped along with the bound flag.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    //**************************************************************************
    //** Timers
    //**************************************************************************

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The timer can tick before the time view has been looked up; there is nothing to
            // toggle then.
            if (currentTimeView == null)
            {
                return;
            }

            if (blinkVisible)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Polls the service position once a second. Each run reposts itself on the seek bar only while
     * the service reports playing, so a pause ends the loop and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // A position of -1 means unknown: the bar is still given -1, which SeekBar clamps
                // to its minimum, and the time text reads 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Continue updating if still playing
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    //**************************************************************************
    //** Helper Methods
    //**************************************************************************

    private String buildNowPlayingText(AudioItem item)
    {
        // Builds share text for an item. With every field set the title becomes "Song (Album,
        // Artist, 1999)"; without an album "Song (Artist, 1999)"; with only a year "Song (1999)";
        // with none of the three the title stays bare.
        String nowPlaying = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean isAlbum = album != null && album.length() > 0;
                boolean isArtist = artist != null && artist.length() > 0;
                boolean isYear = year != null && year.length() > 0;

                // Album leads when present, then artist, then year, each joined by ", " inside one
                // pair of parentheses.
                if (isAlbum || isArtist || isYear)
                {
                    String albumArtist = title + " (";
                    if (isAlbum)
                    {
                        albumArtist = albumArtist + album;
                        if (isArtist)
                        {
                            albumArtist = albumArtist + ", " + artist;
                        }
                        if (isYear)
                        {
                            albumArtist = albumArtist + ", " + year;
                        }
                    }
                    else if (isArtist)
                    {
                        albumArtist = albumArtist + artist;
                        if (isYear)
                        {
                            albumArtist = albumArtist + ", " + year;
                        }
                    }
                    else if (isYear)
                    {
                        albumArtist = albumArtist + year;
                    }
                    title = albumArtist + ")";
                }

                // Append the item's URI when it can be shared
                if (item.isRemote())
                {
                    // Remote items get their uri appended after a space, so a title "Song" and uri
                    // u give "Song u"; other items share the title alone.
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    nowPlaying = title;
                }
            }
            else
            {
                // Fallback to URI only
                if (item.uri != null && item.uri.length() > 0)
                {
                    // Without a title only a non-empty uri is used; otherwise the text stays
                    // empty.
                    nowPlaying = item.uri;
                }
            }
        }

        // The result is always passed through the listening_to format resource with the text as
        // its argument.
        return getString(R.string.listening_to, nowPlaying);
    }

    private void setTypeWithPermission(int requestCode, int ringtoneType)
    {
        // The request is recorded before any prompt so the permission callbacks can finish it.
        // Without storage permission it either shows a rationale dialog, whose OK re-requests with
        // the saved code, or requests directly; the outcome arrives in onRequestPermissionsResult.
        // With permission it applies the sound at once and clears the pending pair.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // Rationale path: negative, any other button or cancel clears the pending pair so a
            // later callback does not act on stale values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio61529.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);
                return;
            }

            // The requestCode doubles as the permission request code, so
            // onRequestPermissionsResult switches on the same 1, 2 and 3.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Maps the request code to a RingtoneManager type; for example code 2 with position 5 sets
        // item 5 as the notification sound.
        switch (requestCode)
        {
            case 1:
                setRingtoneForItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneForItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneForItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    // Fills the track info fields from stream metadata
    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo)
    {
        String shoutcast;
        // Stream info counts as present only when it is non-null and not the very object returned
        // by StreamInfo.empty(); the test compares references.
        if (streamInfo != null && streamInfo != StreamInfo.empty())
        {
            String separator = System.getProperty("line.separator");

            if (streamInfo.getSongTitle().length() > 0)
            {
                // The current song is added below the item title after a blank line: title
                // "Radio", song "Tune" gives "Radio", an empty line, then "Tune".
                trackInfoTitle = item.title + separator + separator + streamInfo.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Statistics block, one entry per line: online when status is non-zero and offline
            // when it is 0, current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            streamInfo.currentListeners, streamInfo.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            streamInfo.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            streamInfo.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            streamInfo.bitrate)).toString();
        }
        else
        {
            // No Shoutcast data available
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        // Artist, album and year are set empty here, so onPrepareDialog hides those sections for
        // info prepared by this method; only title, stream statistics and description can show.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completes an info request: the task and pending item are cleared at once, then on the
     * handler the progress dialog is removed, the fields filled, the scroll reset to the top and
     * the info dialog shown. The handler was created on the activity's thread, so the dialog work
     * runs there whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        currentTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(PROGRESS_DIALOG);
                    fillTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int iconColor;
            // SEQUENTIAL shows the shuffle icon in secondaryColor and SHUFFLE tints the current
            // drawable with primaryColor; any other mode falls back to the sequential look.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = secondaryColor;
                    break;
                case SHUFFLE:
                    iconColor = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The list here and the service's list are updated separately because they can be
        // different objects; this screen's list is reshuffled every time SHUFFLE is chosen.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist playlist1 = null;
        if (audioService != null)
        {
            playlist1 = audioService.getPlaylist();
        }
        if (playlist1 != null)
        {
            playlist1.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Avoids a second shuffle: when the service's list already has the order just
                // produced for ours, as when both fields hold the same object, it is left alone;
                // otherwise, or with no list here, it is shuffled.
                boolean doShuffle = false;
                if (playlist != null)
                {
                    if (!playlist1.hasSameOrder(playlist))
                    {
                        doShuffle = true;
                    }
                }
                else
                {
                    doShuffle = true;
                }

                if (doShuffle)
                {
                    playlist1.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored as the enum name under PLAYLIST_MODE, which getShuffleMode turns back with
        // valueOf; commit writes the change synchronously.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        // The options menu passes null, so only the toolbar toggle shows a toast.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int iconColor;
            // OFF uses the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
            // primaryColor, ALL_TRACKS the plain icon in primaryColor. In ALL_TRACKS the theme
            // colorPrimary filter set first is replaced by the primaryColor filter at the end, so
            // primaryColor is what shows.
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The mode goes to the service, then to this screen's list, then to the icon and the
        // REPEAT_MODE preference; a null or empty message means no toast.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both OK and Cancel and tells them apart by its which argument;
        // dismissing with back or an outside touch reaches cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Even while the service plays, the Play button shows unless the service is playing this
        // screen's list; when both views exist exactly one of them is visible.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        // Play visibility
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause visibility
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False with no cache service or a null or empty path; otherwise true only if a file exists at
     * the path the cache service derives from it.
     */
    private boolean isCachedFile(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * True for any non-null string that differs from lastBadHtml, which includes every non-null
     * string while lastBadHtml is null.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(int requestCode, int ringtoneType)
    {
        // Used on M and later when Settings.System.canWrite is false. OK opens the system
        // write-settings screen for this package with request code 50, and onActivityResult
        // resumes through setTypeWithPermission if access was given; any other choice or a cancel
        // clears the pending pair.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garravel.characters"));
                        startActivityForResult(intent, 50);
                        return;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        return;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(message, dialogOnClickListener, cancelListener);
    }

    // Hands the new playlist to the audio service, keeping the current track if it is the same list
    private void updateQueueFromPlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.checkState();
                // Here playlist already refers to newPlaylist. If the service's list neither
                // matches it nor isSame as it, the method returns without touching the service, so
                // an unrelated list keeps playing.
                if (!audioServicePlaylist.matches((Object)playlist))
                {
                    if (!audioServicePlaylist.isSame(newPlaylist))
                    {
                        return;
                    }
                    // Carries the playing position over: the service list's current index is kept
                    // if it still points at the service's current item; otherwise the item is
                    // looked up in the new list with indexOf, then by uri. Example: the service
                    // plays index 3 and that item sits at index 5 in the reloaded list, so index
                    // becomes 5.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new list before the hand-over.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list, in which case the new list is handed over
            // unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored; otherwise the shared Toast is created on first use,
        // given the text and shown.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int color)
    {
        // -1 means take the color from the toolbar theme; if that theme attribute resolves to 0,
        // primaryColor keeps its previous value.
        if (color == -1)
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }

        // Secondary starts equal to primary and is derived from the toolbar theme when one is set.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }

        // Transport buttons and text take primaryColor while the shuffle and repeat indicators
        // take secondaryColor, matching the off state drawn by the update methods.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(primaryColor);
        }
    }

    private void setRingtoneForItem(int index, int ringtoneType)
    {
        // Confirm external storage is writeable
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Checks in order: storage mounted, playlist present, index valid, item not a live
            // stream and, for ringtones only, a phone radio; each failure shows a long toast and
            // stops.
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneServiceAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The work is done by SetRingtoneService, which gets the item, the
                        // playlist folder and the RingtoneManager type as extras; its result comes
                        // back as a local broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garravel.characters.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garravel.characters.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garravel.characters.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void playTrack(int trackIndex)
    {
        // The current index moves first, so the list handed to the service already points at the
        // chosen track.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is read through the adapter; with no adapter, or a null item, nothing is
        // played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem activeItem = null;
        if (adapter != null)
        {
            activeItem = (AudioItem)adapter.getItem(trackIndex);
        }

        if (activeItem != null && audioService != null)
        {
            // The service gets this screen's list, then a play intent with the track index via
            // startService, which also keeps the service started beyond the binding.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.garravel.characters.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // Not bound yet: bind with the same intent and let onServiceConnected refresh the UI.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }

            // Already connected, refresh UI immediately
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private static String getAnalyticsEventName()
    {
        // Lowercases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                // Only TYPE_ALARM, TYPE_RINGTONE and TYPE_NOTIFICATION are accepted; any other
                // value throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view is not found, so later comparisons see what was
        // last requested.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist()
    {
        // Asks the playlist manager to expand this screen's list. A seed list with the asset path
        // and current modes is handed over through the manager's static current playlist, set
        // before startService so it is in place when the intent is handled, while the resource
        // arrays go as extras; the result returns as a PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent("com.garravel.characters.Audio61529.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio61529_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.assetPath = "Audio61529/playlist_463227_492409_61529";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        // The seed list is built without track data; the resource ids below tell the manager where
        // to find the tracks.
        Audio61529_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILES_RES_ID", R.array.Audio61529_track_files);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio61529_track_titles);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio61529_track_descriptions);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio61529_track_types);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61529_playlist.json");
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        updateRefreshMenuItem();
    }

    private void refreshList()
    {
        // Nothing to do before onCreate has found the recycler view.
        if (recyclerView == null)
        {
            return;
        }

        // Inject playlist into the adapter
        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as context and as both
            // listeners; later calls only swap the list in.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio61529));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list index if we saved it
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls back to the first fully visible row saved by savePlaybackState, or to row 0
            // if none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Check if we should auto-play a specific track
        if (playlist != null && audioService != null)
        {
            // Auto-play happens only if the service is stopped, or paused on a different list; a
            // service that is playing, or paused on this list, is left alone. Example:
            // AutoPlayTrack 4 while the service is paused on another list starts track 4.
            if (autoPlayTrack >= 0)
            {
                boolean isCorrectList = playlist.isSame(audioService.getPlaylist());

                // Not playing, or paused on a different list
                if (audioService.isStopped() || (audioService.isPaused() && !isCorrectList))
                {
                    playTrack(autoPlayTrack);
                }

                // The requested track is consumed whether or not it was played.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isCorrectList = playlist.isSame(audioService.getPlaylist());

                // Not playing, or paused on a different list
                if (audioService.isStopped() || (audioService.isPaused() && !isCorrectList))
                {
                    playTrack(0);
                }
            }

            // autoPlayPending is cleared whenever both a playlist and a service are present.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // A fixed preference file name holding REPEAT_MODE and PLAYLIST_MODE, separate from the
        // activity-private preferences used for the list position.
        return getSharedPreferences("com.garravel.characters.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            // Preferences win; with nothing stored the OFF default name comes back. valueOf never
            // returns null and throws for an unknown stored name, so the fallback chain below runs
            // only when getAudioPreferences returns null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            // Same rule as getRepeatMode: the stored name, SEQUENTIAL by default, decides, and the
            // fallbacks apply only without preferences.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Records the first fully visible row, turning -1, meaning no row is fully visible,
            // into 0; nothing is saved without a layout manager.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // Player state name and current index are written alongside; refreshList
                        // reads back only listIndex.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True whenever the service's list isSame as this screen's, whatever the playback state;
        // most UI updates are gated on it.
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Check if we can modify system settings like ringtone
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        // Before M the write-settings permission is granted at install time, so no check is
        // needed.
        return true;
    }

    private boolean isPhoneServiceAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE, a device without a
        // phone radio, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateRefreshMenuItem()
    {
        // Without the menu item yet, the request is remembered in refreshPending and
        // onCreateOptionsMenu replays it once the item is found.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * refreshPending is cleared even when there is no menu item, so a later menu creation does not
     * replay a finished refresh.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        refreshPending = false;
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call because onStop nulls it. Two paths follow: the
        // service holds this screen's list, so the bar is enabled and filled and seeking is wired,
        // or it does not, so everything resets to 0:00 and no_track.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                // Duration and position are read only once the service reports prepared; before
                // that the bar just shows 0.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // Update title text if it's empty or contains the default message
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        // The title is replaced only when the view was not looked up yet, nothing
                        // was set, or it shows no_track, so a different status such as an error
                        // message stays.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String positionDisplay;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionDisplay = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionDisplay = "0:00";
                    }
                    setCurrentTimeText(positionDisplay);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Start progress updates if playing
                    if (audioService.isPlaying())
                    {
                        // Starts progressUpdater, which then reposts itself each second while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is installed on each refresh. Only user drags act: they seek only
                // while the service plays this screen's list, and the time text follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                // If service is playing, hide Play & show Pause
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Not playing
            seekBar.setEnabled(false);
            // Not the service's list: disable the bar, show Play, zero both times, show no_track
            // and stop any blinking.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Update list to clear any playing state
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Rows are redrawn so none keeps a playing state.
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist()
    {
        // As in expandPlaylist, the list travels through the manager's static current playlist set
        // before startService, and the intent names only the file; completion arrives as
        // PLAYLIST_SAVED.
        Intent intent = new Intent("com.garravel.characters.Audio61529.PlaylistManager.action.SAVE", null, this,
                Audio61529_PlaylistManager.class);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61529_playlist.json");
        Audio61529_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void stopBlinking()
    {
        // Stops only once the time view exists, then forces it visible because the last tick may
        // have hidden it.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        // Both modes are read through the preference-first getters, then the two icons are
        // redrawn.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    //**************************************************************************
    //** Playlist Adapter Callbacks
    //**************************************************************************

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as -1 for a row no longer bound, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
                // share) and the item id carries the list position; onContextItemSelected decodes
                // both. Info is offered only for a non-null item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both its flag and a phone radio; the others need only their
            // flag.
            if (ringtoneAllowed && isPhoneServiceAvailable())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //**************************************************************************
    //** Activity Configuration
    //**************************************************************************

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio61529_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentChecker with the key "material".
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    //**************************************************************************
    //** Activity Lifecycle Methods
    //**************************************************************************

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            // 50 is the write-settings screen opened by requestWriteSettingsPermission. If access
            // is now granted and a request is pending, it resumes through setTypeWithPermission,
            // which may still ask for storage permission; otherwise the pending pair is dropped.
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    {
                        setTypeWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }

        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play/pause/stop/prev/next button handling
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        // Play hands this screen's list to the service and starts it at the list's current index,
        // or 0 with no list, through startService.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Example: with current index 2 the service is asked to play track 2 with player
                // type 0.
                playIntent.putExtra("com.garravel.characters.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service when it holds this screen's list; otherwise they
            // only move the list's current index and redraw rows, without starting playback.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other than SEQUENTIAL
            // switches to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            switch (getRepeatMode())
            {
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
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the list position set in onCreateItemContextMenu; -1 marks an item that
        // does not belong to a list row.
        final int id = item.getItemId();

        // Return immediately if this isn't a list item
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6, track info: the item is remembered and the progress dialog shown;
        // onPrepareDialog then starts the matching info task. The item is consumed even without a
        // playlist.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem item1 = playlist.getItem(id);
                if (item1 != null)
                {
                    item1.type.isLiveStream();
                    pendingItem = item1;
                    showDialog(PROGRESS_DIALOG);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:
                // Groups 1 to 3: on M and later without write-settings access the system screen is
                // requested first; otherwise the storage permission check runs at once. The
                // position travels in the ringtoneType argument.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setTypeWithPermission(1, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setTypeWithPermission(2, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setTypeWithPermission(3, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            case 4:
                // Share sends plain text from buildNowPlayingText through ACTION_SEND; an empty
                // result falls back to listening_to with the accent color's label.
                if (shareAllowed)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null)
                        {
                            String nowPlaying = buildNowPlayingText(item1);
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            // Download then play, for cacheable non-live items: a play intent for AudioService
            // carries the position, playlist id, manager prefix, title and a PendingIntent that
            // reloads the saved playlist, and is itself wrapped in a PendingIntent given to the
            // download as its auto-play intent.
            case 11:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream())
                    {
                        int requestCode = RequestCodes.next();
                        Playlist playlist1 = playlist;
                        String title = item1.title;

                        Intent playIntent = new Intent("com.garravel.characters.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.garravel.characters.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
                        if (playlist1 != null)
                        {
                            playIntent.putExtra("com.garravel.characters.extra.PLAYLIST_ID", playlist1.id);
                        }
                        playIntent.putExtra("com.garravel.characters.extra.PLAYLIST_MANAGER_PREFIX", Audio61529_PlaylistManager.actionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.garravel.characters.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio61529_PlaylistManager.createLoadIntent(this, "Audio61529_playlist.json");
                        playIntent.putExtra("com.garravel.characters.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (audioCacheService != null)
                        {
                            // Calls the cache service directly when it is available; otherwise the
                            // same request goes as a DOWNLOAD intent with AUTOPLAY true.
                            audioCacheService.download(item1.uri, false, true, pendingPlayIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.garravel.characters.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garravel.characters.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("com.garravel.characters.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.garravel.characters.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Queue a download with no auto-play, directly or via a DOWNLOAD intent with AUTOPLAY
            // false.
            case 12:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(item1.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.garravel.characters.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garravel.characters.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("com.garravel.characters.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the cache service itself; there is no intent route for it here.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null)
                    {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            // Groups 14 and 15 both simply play the item.
            case 14:
            case 15:
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only when the service holds this screen's list and the
            // item is its current one.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart, group 18: for the current item the service seeks to 0 and the item's cached
            // progress is zeroed; for another item only the progress is zeroed, which needs the
            // cache service. Rows are redrawn only if something was done.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean handled = false;

                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        // Rewind the current track
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        handled = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        handled = true;
                    }

                    if (handled)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete the cached copy, directly or via a DELETE intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(item1.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.garravel.characters.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.garravel.characters.extra.FROM_URI", item1.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class; handled groups return true below.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts are used throughout, so only senders in this process reach the
        // receivers registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio61529_activity_title);

        // Setup the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // Inflates the music controls layout into the stub; setInflatedId(-1), View.NO_ID,
            // leaves the inflated root with the id from its own layout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Listeners are attached after the stub is inflated, so views from its layout can be
        // found.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }

        // Setup the recycler view & layout manager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The recycler must exist in the content layout; it is dereferenced here without a check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent color falls back to the app default when no other value was set.
        if (accentColor == -1)
        {
            accentColor = AppColors.getDefaultColor(this);
        }

        // Restore via saved instance
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            // Restores the track-info state. A saved pendingItem means a fetch was in progress,
            // which also counts as pending, so the playlist load below uses a maximum age of 0.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title text is put back into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Refresh flags from the bundle; the manager branch below may overwrite
            // playlistExpandable.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // Handle intent extras
        Intent intent = getIntent();
        if (intent != null)
        {
            // A non-negative AutoPlayTrack extra schedules that track; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is idle, work starts now: an expandable list loads from the saved JSON
        // file and arrives by broadcast, any other list is built at once from resource arrays. If
        // the manager is already busy, only the flags are set and its later broadcast delivers the
        // list.
        if (!Audio61529_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio61529_track_types, R.array.Audio61529_track_files);
            if (playlistExpandable)
            {
                // Load the saved playlist; a day old copy is accepted unless track info is shown
                needRefresh = true;
                // 86400000 ms is 24 x 60 x 60 x 1000, one day; 0 is used while the info dialog is
                // shown or pending.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.garravel.characters.Audio61529.PlaylistManager.action.LOAD", null,
                        this, Audio61529_PlaylistManager.class);
                loadIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61529_playlist.json");
                loadIntent.putExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
            else
            {
                // Create the playlist from resources
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.assetPath = "Audio61529/playlist_463227_492409_61529";
                // fromResources returns the builder that the source, modes and owner name are then
                // set on.
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio61529_track_files,
                        R.array.Audio61529_track_titles, R.array.Audio61529_track_descriptions, R.array.Audio61529_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();

                // The list is shown at once; auto-play in refreshList waits for the service, so on
                // a first start the connection callback handles it instead.
                playlist = playlistBuilder.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only on a fresh start; after recreation these flags came from the bundle.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio61529_track_types, R.array.Audio61529_track_files);
            }

            // An expansion already in progress: updateRefreshMenuItem is called, deferring through
            // refreshPending until the menu exists.
            if (Audio61529_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenuItem();
            }
        }

        // Set initial volume control to music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        // Records the rotation of the default display in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 resolves the tint colors from the toolbar theme; onToolbarSwatchReady may apply them
        // again later with a swatch color.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case SHOW_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both end showingTrackInfo, so a later save no
                                // longer records an open dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case PROGRESS_DIALOG:
            {
                // Indeterminate wait dialog shown while onPrepareDialog's task fetches info.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling cancels the running info task, clears the pending item and
                        // removes the dialog so the next request builds a fresh one; with no task
                        // running nothing more is done.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareAction the share item is pinned to the toolbar with its icon; without it the
        // share item is removed.
        if (shareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set; a refresh requested before the
        // menu existed, tracked by refreshPending, is replayed now.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending)
            {
                updateRefreshMenuItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    protected void onDestroy()
    {
        // Cancel any pending async tasks
        if (currentTask != null)
        {
            // Cancels any running info fetch and drops the pending item and the service reference;
            // unbinding already happened in onStop.
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        // Later callbacks on this instance see no service and skip their service work.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int id = item.getItemId();
        if (id == R.id.goto_current_track)
        {
            // Going to the current track only reports that there is none.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.refresh)
        {
            // Refresh saves the scroll position first, then expands the playlist again through the
            // manager.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.repeat_mode_all)
        {
            // The repeat options need a playlist; without one, handled stays false and the base
            // class gets the item.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.share)
        {
            // Build shared message
            String nowPlaying = "";

            // Prefers the service's now-playing text unless it is empty or no_track, and appends
            // the uri for remote items. Example: service text "Song" and remote uri u give the
            // listening_to text for "Song", a space, then u.
            if (audioService != null && audioService.isPrepared())
            {
                String serviceTitle = audioService.getNowPlayingText();
                if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track)))
                {
                    nowPlaying = getString(R.string.listening_to, serviceTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                // Without a prepared service, this screen's current item is used.
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }

            // With nothing gathered, the accent color's label fills the listening_to text.
            if (nowPlaying.length() == 0)
            {
                nowPlaying = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);

            handled = true;
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // The shuffle choices still report unhandled, so the base class also receives them.
            handled = false;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if (id == R.id.stop)
        {
            // Stop is sent to the service only while it is connected, but the item counts as
            // handled either way.
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving on every pause keeps the scroll position and player state whichever way the
        // screen is left.
        savePlaybackState();

        // Clears the flag that onRetainCustomNonConfigurationInstance sets.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == SHOW_TRACK_INFO)
        {
            // Each of artist, album, year, stream statistics and description shows its heading,
            // divider and text only when non-empty; otherwise all three views are GONE.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position after layout
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out;
                            // ScrollView clamps scrollTo to the current content height. The saved
                            // position is applied only when a description is shown.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == PROGRESS_DIALOG)
        {
            // Preparing the wait dialog starts the fetch. Live streams fetch stream metadata
            // unless the uri matches lastBadHtml, in which case empty info is shown at once;
            // assets open a file descriptor under the playlist folder; any other item reads local
            // info by uri.
            AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Fetch stream metadata unless this stream failed before
                    if (isNewHtml(item.uri))
                    {
                        // The task is recorded in currentTask so a cancel of the wait dialog or
                        // onDestroy can stop it; its listener holds this activity and the item.
                        pendingItem = item;
                        Audio61529TrackInfoLoadListener callback = new Audio61529TrackInfoLoadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A uri marked in lastBadHtml skips the network and shows the item with empty
                    // stream info.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                // Callback shared by the asset and local tasks below.
                pendingItem = item;
                Audio61529TrackInfoReadyCallback callback = new Audio61529TrackInfoReadyCallback(this, item);
                // Assets are read through an AssetFileDescriptor; other items pass only their uri
                // to LocalInfoTask.
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    currentTask = task;
                    try
                    {
                        String assetName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves the uri alone.
                        String fileName = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        return;
                    }
                    catch (IOException ioe)
                    {
                        ioe.printStackTrace();

                        // The asset could not be opened: the task state is cleared and
                        // Audio61529ShowTrackInfoTask is posted for the item instead.
                        currentTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Audio61529ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }

                LocalInfoTask task = new LocalInfoTask(callback);
                currentTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // No pending item, for example after recreation without one:
            // Audio61529TrackInfoFailedTask is posted.
            if (handler != null)
            {
                handler.post(new Audio61529TrackInfoFailedTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle mode
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null)
        {
            SubMenu shuffleModeSubmenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubmenu != null)
            {
                // Each time the menu opens, the submenu item matching the stored shuffle mode is
                // checked: off for SEQUENTIAL, on for anything else.
                MenuItem shuffleModeItem = shuffleModeSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu repeatModeSubmenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubmenu != null)
            {
                // OFF is the default, covering any mode not listed in the switch.
                int itemId = R.id.repeat_mode_off;

                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatModeItem = repeatModeSubmenu.findItem(itemId);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // Codes 1, 2 and 3 match setTypeWithPermission; on a grant the saved position is
                // applied as ringtone, notification or alarm sound. A denial, an empty result
                // array from an interrupted request, or another code does nothing here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including codes handled by the base
        // class.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Ads resume only for expandable playlists.
        if (playlistExpandable)
        {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // onPause clears this flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The saved keys mirror the reads in onCreate. The scroll position is read from the dialog
        // only while it is shown; otherwise the key is left out and onCreate defaults it to 0.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Reads the live scroll offset so the rebuilt dialog can return to it.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        // Refresh-related flags travel too, so a recreated screen keeps its refresh item and
        // expansion state.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the current status text (track title) to preserve it across restarts
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Fetch preferred player
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service (starts if needed)
        if (!serviceBound && !bindRequested)
        {
            // Binds with a START action intent; BIND_AUTO_CREATE creates the service if needed,
            // and onServiceConnected finishes the setup later.
            bindRequested = true;
            Intent startIntent = new Intent("com.garravel.characters.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Register audio service receiver
        if (audioServiceReceiver == null)
        {
            // Playback broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.garravel.characters.broadcast.STATE_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.POSITION_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.TRACK_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register set ringtone receiver
        if (setRingtoneReceiver == null)
        {
            // Outcome broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.garravel.characters.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garravel.characters.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register playlist manager receiver
        if (playlistManagerReceiver == null)
        {
            // Load, not-loaded, save, expand and error broadcasts from this screen's playlist
            // manager.
            IntentFilter filter = new IntentFilter("com.garravel.characters.Audio61529.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garravel.characters.Audio61529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garravel.characters.Audio61529.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garravel.characters.Audio61529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garravel.characters.Audio61529.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Sync UI with current playback state when activity starts
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio61529_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancels a running cache sync task and drops the reference.
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbind from playback service
        if (serviceBound)
        {
            // Unbinds and clears both flags so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister communication receivers
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up fresh after a restart.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshPending, so a stopped screen does not replay a refresh indicator.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor)
    {
        // Apply toolbar color to music controls background if specified
        if (toolbarColor != -1)
        {
            // A toolbar color other than -1 also paints the controls bar background.
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // The theme color is passed on as is; -1 makes applyThemeColor resolve the colors from the
        // toolbar theme.
        applyThemeColor(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView()
    {
        // Supplies audio_main as the content layout, in which onCreate finds the recycler, the
        // music_controls stub and the control buttons.
        setContentView(R.layout.audio_main);
    }

    //**************************************************************************
    //** Broadcast Receivers
    //**************************************************************************

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garravel.characters.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Success
            }
            else if ("com.garravel.characters.SetRingtoneService.ERROR".equals(action))
            {
                // Error
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded list replaces this screen's list, keeps
     * the user's modes and is passed to the service; a failed load starts an expansion; an
     * expansion error ends the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garravel.characters.Audio61529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Check if the audio service is already playing this playlist
                boolean isPlayingThisPlaylist = true;
                // False with no service, or when the service's list differs from this screen's
                // previous list; a service with no list counts as playing it. This is computed
                // before the list is replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist))
                {
                    isPlayingThisPlaylist = false;
                }

                // Always preserve repeat/shuffle mode from user's current selection
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the list is replaced, so a fallback would use the old
                // list's modes.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result back through its static current playlist; a null
                // there leaves everything as it was.
                Playlist loadedPlaylist = Audio61529_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update UI
                    updateQueueFromPlaylist(playlist);
                    // refreshList also runs any pending auto-play now that a list exists.
                    refreshList();
                    updateModeIndicators();

                    // Save playlist with preserved repeat/shuffle mode
                    savePlaylist();

                    if (isPlayingThisPlaylist)
                    {
                        // If the service was on the previous version of this list, it gets the new
                        // object too, with its retry count reset.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    // The blinking time resumes when the service is paused on this list.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.garravel.characters.Audio61529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved copy could be loaded, so the list is expanded afresh from the resource
                // arrays.
                expandPlaylist();
                return;
            }

            if ("com.garravel.characters.Audio61529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Check if the audio service is already playing this playlist
                boolean isPlayingThisPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist))
                {
                    isPlayingThisPlaylist = false;
                }

                // Always preserve repeat/shuffle mode from user's current selection
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio61529_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update UI
                    updateQueueFromPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Unlike the loaded branch, no save is requested here, and the refresh indicator
                // stops whether or not a list arrived.
                stopRefreshAnimation();
                return;
            }

            // Only ERROR broadcasts carrying a status extra reach the switch;
            // PlaylistStatus.valueOf throws for an unknown status name, and only an expansion
            // error changes the UI.
            if (!"com.garravel.characters.Audio61529.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garravel.characters.Audio61529.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.STATUS");
                if (error != null)
                {
                    switch (PlaylistStatus.valueOf(error))
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns playback broadcasts into UI updates: state changes switch buttons, blinking and title,
     * position changes move the bar, text changes replace the title, and errors show their
     * message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts unless the service is playing this playlist
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.garravel.characters.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.garravel.characters.extra.STATE");
                intent.getIntExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
                // valueOf throws when STATE is missing or unknown, so the service has to send a
                // valid state name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing already shows Pause, resets the time to 0:00 and shows the
                    // service's current text.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar, shows Play, and blanks a real title while leaving
                    // no_track in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which restarts the progress loop and reinstalls
                    // the seek listener.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows Play and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Update list to show playing state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // After any state change the rows are redrawn so the playing marker follows the
                // service.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            // Player position changed
            else if ("com.garravel.characters.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.garravel.characters.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            // Incoming track title
            else if ("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.garravel.characters.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and a real title is
                // shown, incoming text is blanked instead.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    // Clear the title while stopped
                    text = "";
                }
                setTrackTitle(text);
            }
            else if (!"com.garravel.characters.broadcast.TRACK_CHANGED".equals(action)
                    && "com.garravel.characters.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; TRACK_CHANGED broadcasts lead to no action
                // here.
                String errorMsg = intent.getStringExtra("com.garravel.characters.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    //**************************************************************************
    //** Background Tasks
    //**************************************************************************

    // Syncs the cache state of each playlist item with the files on disk and the player state
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the activity's list and services
         * through it off the main thread.
         */
        Audio61529 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // doInBackground runs on a worker thread and reads the activity's fields directly.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Needs both a list and the cache service; otherwise the result is false and no row is
            // redrawn.
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // With a service, the item it plays from this list is the active one; when it
                    // plays another list, each item is compared against AudioItem.empty() instead.
                    boolean isPlayingThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem audioServiceItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled before each item so a cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isActive = item.isSameTrack(audioServiceItem);

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Reconciles flags with the disk: a downloaded item whose file is
                                // gone, or with caching off, loses its downloaded flag; an item in
                                // DOWNLOADED state without the flag is flagged again if the file
                                // exists, or reset to NONE.
                                if (cacheItem.downloaded)
                                {
                                    // Detect cached file removal
                                    if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Detect restored cached file
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items that are cacheable and not
                                // live are queued again; items left PLAYING or STREAMING that are
                                // not the active track of this list become STOPPED.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Queue the item
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                // Detect items stuck in playing or streaming state
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isActive))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Detect active item
                            if (isPlayingThisPlaylist && isActive)
                            {
                                // The active item becomes STREAMING or PLAYING by the service's
                                // streaming flag, or PAUSED; any other service state leaves it as
                                // it is.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the disk reconciliation runs; each continue skips an
                    // item needing no change, so changed is set only after a status was written.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;
                        if (!activity.audioCacheService.hasItem(uri))
                        {
                            continue;
                        }

                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.downloaded)
                        {
                            if (cacheEnabled && activity.isCachedFile(cacheItem.fileName))
                            {
                                continue;
                            }
                            activity.audioCacheService.setItemDownloaded(uri, false);
                        }
                        else
                        {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                            {
                                continue;
                            }
                            if (cacheEnabled && activity.isCachedFile(cacheItem.fileName))
                            {
                                activity.audioCacheService.setItemDownloaded(uri, true);
                            }
                            else
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // The Boolean reaches onPostExecute on the main thread.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
