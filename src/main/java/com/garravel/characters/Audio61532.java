/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist is either built from
 * resource arrays or, when it is expandable, loaded and expanded by Audio61532_PlaylistManager.
 * That manager hands the result back through its static shared playlist slot and local broadcasts.
 * Playback state comes back the same way: AudioServiceReceiver updates the title, seek bar and
 * buttons. The activity also fills a context menu per row, for setting a track as ringtone,
 * notification or alarm sound, sharing it, cache actions and a track info dialog. Shuffle and
 * repeat modes persist in a named preferences file, and the scroll position persists in the
 * activity's own preferences.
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

public class Audio61532 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing this activity and the key "material".
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    private static boolean sharedFlag = true;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio61532_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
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

    /**
     * Returns "audio_event": "Audio".toLowerCase() gives "audio", and the suffix is appended to
     * it.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Holds -1 until onCreate resolves the app default color. The share actions use it through
     * AppColors.getLabel to build fallback text when no track text exists.
     */
    int defaultThemeColor = -1;

    /**
     * Each of the three receivers is created and registered in onStart, then unregistered and
     * nulled in onStop. Null therefore means "not registered", which lets onStart register each
     * one exactly once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * All five switches start true and are never changed in this class. They decide which context
     * menu rows exist and whether the matching handlers act, and shareMenuEnabled keeps or removes
     * the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Stays true while track info dialog 2 is on screen. It is saved and restored across
     * recreation, and on restore onCreate asks for a playlist max age of zero.
     */
    boolean showingTrackInfo;

    /**
     * Holds the activity's playlist. onServiceConnected may replace it with the service's own
     * instance when the two are the same playlist, so that both sides then share one cursor and
     * order.
     */
    private Playlist playlist;

    /**
     * bindRequested stops onStart from binding twice while a bind is still pending. serviceBound
     * turns true only once the connection callback has run, and onStop resets both flags.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    private AudioService audioService;

    /**
     * While cacheService is null, every cache action falls back to starting AudioCacheService with
     * an explicit intent, and CacheSyncTask limits itself to a null check.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheConnectionHolder cacheNotice;
    private CacheSyncTask cacheSyncTask;

    /**
     * One file name serves the load, save and expand requests sent to the playlist manager, so all
     * three of them work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio61532_playlist.json";

    /**
     * Binding completes asynchronously, so this callback reconciles the activity's playlist with
     * whatever the service already holds, and it runs any auto-play request that was deferred
     * until the service existed.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef, so get() can return null; the
            // later steps check audioService before using it.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // When the service is paused on this same playlist, the current time starts blinking
            // as a paused indicator.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // An empty or missing service playlist is filled with ours without starting playback.
            // When the service already holds the same playlist, the activity adopts the service's
            // instance and points the adapter at it, so the current index shown matches the one
            // being played.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSame(servicePlaylist))
                {
                    // Adopting the service's object, rather than copying it, means later
                    // setCurrentIndex and shuffle calls act on the list the service plays.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An AutoPlayTrack index from the launching intent wins over startFromFirst, and
                // it is cleared after one use so that a reconnect does not replay it.
                // startFromFirst is cleared in either case.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
                else if (startFromFirst)
                    playTrack(0);
                startFromFirst = false;
            }

            // The icons are read from the preferences rather than from the service, because
            // getShuffleMode and getRepeatMode prefer the stored value.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * On connect, this connection points the cache service at "audio_cache.dat" and merges this
     * activity's own cache file "Audio61532_cache.dat" into it. onServiceDisconnected also drops
     * cacheNotice.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio61532_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheNotice = null;
        }
    };

    /**
     * Ringtone, notification and alarm requests all pass through here with menu type 1, 2 or 3.
     * The type doubles as the permission request code, so onRequestPermissionsResult can tell
     * which sound to set. The pending pair is stored first so that the asynchronous permission
     * paths can find the track later.
     */
    private void startSetSound(final int type, final int trackIndex)
    {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        // The sound is set at once only if external storage write permission is already held;
        // otherwise the system permission request must finish first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, an explanation dialog comes first.
            // Only its OK button goes on to request the permission, and both Cancel and dismissal
            // clear the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The OK and Cancel buttons share this listener, and the two are
                                // told apart by which.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Audio61532.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    default:
                                    {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No rationale is needed here, so the request goes straight to the system, still
                // using type as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Menu types are mapped to the codes that setAsSound and getSoundTypeName accept: 1
            // stays 1, 2 stays 2, and 3 (alarm) becomes 4. Any other type sets nothing.
            switch (type)
            {
                case 1: // Ringtone
                {
                    setAsSound(trackIndex, 1);
                    break;
                }
                case 2: // Notification sound
                {
                    setAsSound(trackIndex, 2);
                    break;
                }
                case 3: // Alarm sound
                {
                    setAsSound(trackIndex, 4);
                    break;
                }
            }
            // The pending pair is cleared only on this immediate path; the asynchronous paths
            // clear it in their own callbacks.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Takes the sound code 1, 2 or 4, not the menu type. It checks, in order, for mounted external
     * storage, a playlist, a valid index and a track that is not a live stream. It then hands the
     * item and the playlist folder to SetRingtoneService, and each failed check shows its own
     * toast instead.
     */
    private void setAsSound(int trackIndex, int type)
    {
        // Storage is checked before the playlist because the toast that names the sound type needs
        // no item.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);
            if (item != null)
            {
                // A live stream has no fixed file that could be set as a sound, so it is refused
                // with its own message.
                boolean isLiveStream = item.type.isLiveStream();
                if (isLiveStream)
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // A ringtone (code 1) needs a device with a phone radio, while notification and
                // alarm sounds are allowed on any device.
                if (hasTelephony() || type != 1)
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.garravel.characters.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.garravel.characters.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.garravel.characters.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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

    /**
     * Maps the setAsSound codes 1, 2 and 4 to display names. Passing menu type 3 directly would
     * throw IllegalArgumentException, which is why callers translate 3 to 4 first.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Remembers the last title text even when the title view is missing. It is saved in the
     * instance state and reapplied in onCreate.
     */
    private String statusText;
    private int toolbarColor;
    private View trackInfoView;
    /**
     * Stays non-null only between onCreateOptionsMenu and onStop, and only when the refresh action
     * is kept in the menu.
     */
    private MenuItem refreshItem;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * True means a refresh spinner was requested while the menu item did not exist yet.
     * onCreateOptionsMenu checks it and starts the spinner once the item appears.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is true exactly when the
     * playlist is expandable and so can be reloaded by the manager.
     */
    private boolean needsRefresh;
    /**
     * Set from Playlist.isExpandable on the track type and file arrays. It selects between the
     * manager-based load and the build straight from resources, and it gates saving the playlist
     * in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Asks for track 0 to start once both playlist and service exist. It is always false after
     * onCreate, so only code that sets it would trigger that start.
     */
    private boolean startFromFirst;
    /**
     * Index from the AutoPlayTrack extra; -1 means none. It is consumed once, by
     * onServiceConnected or by refreshPlaylistList.
     */
    private int autoPlayTrack = -1;

    /**
     * The sound request waiting on a permission, as menu type and playlist position. -1 in both
     * marks no request waiting, and every permission outcome resets them.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * A single Toast is reused so that quick shuffle or repeat toggles replace the text on screen
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Alternates on every blink tick; the runnable below reads it before flipping it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it (track info results,
     * failure tasks) run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Toggles the current time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Ticks that arrive before the time view has been found do nothing, and leave
            // blinkVisible unchanged.
            if (currentTimeView != null)
            {
                // The view takes the state the flag held before the flip, so successive ticks go
                // visible, invisible, visible and so on.
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Both colors keep this initial value until applyThemeColors runs at the end of onCreate; the
     * shuffle and repeat icon updates read whatever value they hold at that moment.
     */
    private int primaryColor = -0x20000001;
    private int secondaryColor = -0x20000001;

    /**
     * Stays -1 if no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Builds the controls, restores the saved UI state, and then starts one of three playlist
     * paths: loading through the manager service, building straight from resources, or waiting on
     * a manager that is already busy. Binding to the audio service is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every receiver registration and unregistration goes through this local manager, so only
        // broadcasts sent inside this app reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio61532_activity_title);

        // The music controls are inflated from a stub. If inflation returns nothing, the stub is
        // hidden so that it takes no space.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated root keep the id from its own layout, and
            // onToolbarSwatchReady later looks it up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain this RecyclerView, because it is used without a null check here
        // and in several handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once, since the field starts at -1 and is not reset.
        if (defaultThemeColor == -1)
        {
            defaultThemeColor = AppColors.getDefaultColor(this);
        }

        boolean haveInstanceState = savedInstanceState != null;
        boolean gettingTrackInfo = false;

        // Restores the values written by onSaveInstanceState, using the same keys.
        if (haveInstanceState)
        {
            // gettingTrackInfo also turns true when a track info fetch was still in flight, since
            // trackInfoItem is only saved while a fetch is pending. Either case makes the playlist
            // load use a max age of zero.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastStreamUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, so a saved state without the key opens the description at its top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplying the saved title keeps the text from before recreation until the service
            // sends something newer.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // A spinner that was pending survives recreation and is started once the new menu has
            // its refresh item.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was asked for; any other index is played once the service is
            // connected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // No path in this class sets startFromFirst to true, so a fresh create never plays track 0
        // unless AutoPlayTrack asks for it.
        startFromFirst = false;

        // Only when the manager is idle does this activity decide how to obtain the playlist.
        // While the manager is busy, its coming broadcast delivers the playlist instead.
        if (!Audio61532_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio61532_track_types, R.array.Audio61532_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;

                // A normal start asks for a file no older than 24 × 60 × 60 × 1000 = 86,400,000
                // ms. Restoring a track info dialog or fetch passes 0 instead.
                long maxAgeMillisecs = 0;
                if (!showingTrackInfo && !gettingTrackInfo)
                    maxAgeMillisecs = (24 * 60 * 60 * 1000);  // 1 day

                // The manager answers later with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR,
                // which PlaylistManagerReceiver handles.
                Intent loadIntent = new Intent("com.garravel.characters.Audio61532.PlaylistManager.action.LOAD", null,
                        this, Audio61532_PlaylistManager.class);
                loadIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                loadIntent.putExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
                startService(loadIntent);
            }
            else
            {
                // A playlist that is not expandable is built synchronously from the resource
                // arrays, and it gets the stored shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.assetPath = "Audio61532/" + "playlist_463227_492409_61532";
                // fromResources returns the builder that is actually built, so every later setting
                // is applied to trackBuilder rather than to builder.
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio61532_track_files, R.array.Audio61532_track_titles,
                        R.array.Audio61532_track_descriptions, R.array.Audio61532_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                // The list can be shown at once, since no manager round trip is needed here.
                playlist = trackBuilder.build();
                refreshPlaylistList();
            }
        }
        else
        {
            // On a fresh create while the manager is busy, the flags are computed again; after
            // recreation the restored values are kept.
            if (!haveInstanceState)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio61532_track_types, R.array.Audio61532_track_files);
                needsRefresh = playlistExpandable;
            }

            // refreshItem is still null at this point, so updateRefreshSpinner only sets
            // refreshSpinning, and onCreateOptionsMenu starts the spinner later.
            boolean bv = Audio61532_PlaylistManager.isExpanding(this);
            if (bv)
            {
                updateRefreshSpinner();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        // The rotation is recorded only when a display is returned; otherwise displayRotation
        // stays -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 selects the toolbar theme's own primary color, since no palette swatch exists yet.
        applyThemeColors(-1);
    }

    /**
     * Inflates the options menu, places or removes the share action and keeps the refresh action
     * only when the playlist can be refreshed, then lets the base class finish through its
     * three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result = true;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is pinned to the toolbar and given its share icon;
        // otherwise it is removed.
        if (shareMenuEnabled)
        {
            MenuItem miShare = menu.findItem(R.id.share);
            if (miShare != null)
            {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (miShare != null)
                {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here because the spinner helpers can only act on an item that
        // exists.
        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // Completes a spinner request made before the menu existed.
            if (refreshSpinning)
                updateRefreshSpinner();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The final argument is false; whatever the base returns is what this method returns.
        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * Items this method fully handles return true. Shuffle items, repeat items chosen without a
     * playlist, and unknown items set handled to false, so that the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        // Shuffle choices are applied here and still passed on to the base class, while repeat
        // choices are passed on only when no playlist exists.
        switch (item.getItemId())
        {
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            }

            // Always answers with the "no current track" toast, whatever is playing.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // The scroll position is saved before the reload starts, so refreshPlaylistList can
            // restore it when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Share text comes from the service when it has a prepared track; otherwise from the
            // playlist's current item; otherwise from the app label. For example, a remote track
            // titled T gives the listening_to text for T, a space and its URI.
            case R.id.share:
            {
                String shareText = "";

                String trackTitle = "";
                // Asking isPrepared ensures getNowPlayingText and getCurrentItem describe a loaded
                // track.
                if (audioService != null && audioService.isPrepared())
                {
                    String loadTitle = audioService.getNowPlayingText();
                    if (loadTitle != null)
                    {
                        // An empty title or the "no track" placeholder is left out, so the share
                        // text never quotes the placeholder.
                        if (loadTitle.length() > 0 && !loadTitle.equals(getString(R.string.no_track)))
                            trackTitle = getString(R.string.listening_to, loadTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        // Only remote items add their URI, since a local path would mean nothing
                        // to the receiver.
                        if (currentItem.isRemote())
                        {
                            if (trackTitle.length() > 0)
                                trackTitle += " ";
                            trackTitle += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        trackTitle = buildNowPlayingText(currentItem);
                    }
                }

                shareText += trackTitle;

                // With no track text at all, the share falls back to the listening_to string
                // filled with the app label.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppColors.getLabel(this, defaultThemeColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                break;
            }

            default:
            {
                handled = false;
            }
        }

        // Unhandled items go to the base class, and its result becomes this method's result.
        if (!handled)
        {
            handled = true;
            if (!super.onOptionsItemSelected(item))
                handled = false;
        }

        return handled;
    }

    /**
     * Before each display, the shuffle and repeat submenus check the entry that matches the stored
     * preference.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null)
            {
                // Any shuffle mode other than SEQUENTIAL checks the "shuffle on" entry.
                MenuItem selItem = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selItem != null)
                    selItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null)
            {
                // repeat_mode_off is preselected, so any mode other than ONE_TRACK or ALL_TRACKS
                // shows as off.
                int resId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                    {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem selItem = repeatSubmenu.findItem(resId);
                if (selItem != null)
                    selItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop are sent to the service as
     * start intents. Previous and next go to the service only when it plays this playlist, and
     * otherwise move the local cursor.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the whole playlist to the service and starts at the playlist's current
            // index. Without a playlist the index sent is 0, and without a service nothing
            // happens.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // A playlist with no current track sends -1 here.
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
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist, it moves the track itself. Otherwise only the
            // local cursor moves and the list is redrawn to show the new current row.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // With no service on this playlist, moving back only changes which row is marked
                // current; nothing is played.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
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
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Each tap flips between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each tap moves through the cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to
            // OFF; a mode outside these three changes nothing.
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

    /**
     * Menu groups mark the action: 6 for track info, then 1 ringtone, 2 notification, 3 alarm and
     * 4 share. Each item id is the row position, so onContextItemSelected can read the position
     * back from getItemId. An invalid position adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when an item was found, while the sound and share
                    // entries depend only on the enabled flags.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, matching the refusal in setAsSound.
                if (ringtoneEnabled && hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row position from the item id and acts by group id. Most groups return at once.
     * Groups 11 (once a download or its intent is started), 14 and 15 break out of the switch
     * instead, and reach the analytics calls before returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item id -1 means the item did not come from a playlist row, so the base class handles
        // it.
        int playlistPosition = item.getItemId();
        if (playlistPosition != -1)
        {
            Playlist playlist = this.playlist;
            int groupId = item.getGroupId();

            // Track info does no fetching here. It stores the item and shows progress dialog 3,
            // and onPrepareDialog starts the fetch.
            if (groupId == 6)
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(playlistPosition);
                    if (item2 != null)
                    {
                        item2.type.isLiveStream();
                        trackInfoItem = item2;
                        showDialog(3);
                    }
                }
                return true;
            }

            // Groups 1 to 3 first need permission to write system settings, which Android M and
            // later grant through a settings screen. Without it, the request is parked and resumed
            // in onActivityResult with request code 50.
            switch (groupId)
            {
                case 1: // Ringtone
                {
                    if (ringtoneEnabled)
                    {
                        // With permission already held, startSetSound goes on to the external
                        // storage permission step.
                        if (canWriteSettings())
                        {
                            startSetSound(1, playlistPosition);
                            return true;
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, playlistPosition);
                            return true;
                        }
                    }
                    return true;
                }

                case 2: // Notification Sound
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            startSetSound(2, playlistPosition);
                            return true;
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, playlistPosition);
                            return true;
                        }
                    }
                    return true;
                }

                case 3: // Alarm Sound
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            startSetSound(3, playlistPosition);
                            return true;
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, playlistPosition);
                            return true;
                        }
                    }
                    return true;
                }

                // Builds the share text with buildNowPlayingText for the chosen row rather than
                // for the playing track.
                case 4: // Share
                {
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem item2 = playlist.getItem(playlistPosition);
                            if (item2 != null)
                            {
                                String shareText = buildNowPlayingText(item2);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppColors.getLabel(this, defaultThemeColor));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    return true;
                }

                // Group 11 downloads a cacheable track that is not a live stream and plays it when
                // done. It wraps a play intent, carrying the playlist id, the manager's action
                // prefix and a pending playlist load intent, in a PendingIntent for the cache
                // service to fire.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(playlistPosition);
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream())
                        {
                            // Two separate request codes from RequestCodes.next keep the load and
                            // the play PendingIntents from replacing each other.
                            int requestCode = RequestCodes.next();
                            String title = item2.title;
                            Intent startIntent = new Intent("com.garravel.characters.audio.action.PLAY",
                                    null, this, AudioService.class);
                            startIntent.putExtra("com.garravel.characters.extra.TRACK_INDEX", playlistPosition);
                            startIntent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                startIntent.putExtra("com.garravel.characters.extra.PLAYLIST_ID", playlist.id);
                            // The manager prefix and the load intent let the service reload this
                            // playlist from PLAYLIST_FILENAME when it fires the play intent.
                            startIntent.putExtra("com.garravel.characters.extra.PLAYLIST_MANAGER_PREFIX", Audio61532_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                startIntent.putExtra("com.garravel.characters.extra.TITLE", title);
                            Intent loadIntent = Audio61532_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            startIntent.putExtra("com.garravel.characters.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent startPendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                            if (startPendingIntent != null)
                            {
                                // A bound cache service gets the download call directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // same URI and autoplay intent.
                                if (cacheService != null)
                                {
                                    cacheService.download(item2.uri, false, true, startPendingIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.garravel.characters.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.garravel.characters.extra.FROM_URI", item2.uri);
                                    cacheIntent.putExtra("com.garravel.characters.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.garravel.characters.extra.AUTOPLAY_INTENT", startPendingIntent);
                                    startService(cacheIntent);
                                }
                                // Breaking out, rather than returning, lets the analytics calls
                                // after the switch run for a started download.
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                }

                // Group 12 queues a download with autoplay off, under the same cacheable, not-live
                // check as group 11.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(playlistPosition);
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.queueDownload(item2.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.garravel.characters.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.garravel.characters.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.garravel.characters.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                }

                // Cancelling a download needs a bound cache service; without one, group 13 does
                // nothing.
                case 13:
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem item2 = playlist.getItem(playlistPosition);
                        if (item2 != null)
                            cacheService.cancelDownload(item2.uri);
                    }
                    return true;
                }

                // Groups 14 and 15 both simply play the chosen row.
                case 14:
                case 15:
                {
                    playTrack(playlistPosition);
                    break;
                }

                // Pause (16) and stop (17) act only when the service holds this playlist and the
                // chosen row is its current track, so an action on another row is ignored.
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        // Both conditions are needed: isSame checks the playlist, and
                        // isCurrentIndex checks that this row is the one playing.
                        boolean playingSelectedList = playlist.isSame(audioServicePlaylist) && playlist.isCurrentIndex(playlistPosition);
                        if (playingSelectedList)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    return true;
                }

                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean playingSelectedList = playlist.isSame(audioServicePlaylist) && playlist.isCurrentIndex(playlistPosition);
                        if (playingSelectedList)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    return true;
                }

                // Group 18 restarts a track from zero. On the playing row it seeks the player and
                // clears the stored progress; on any other row it only clears the stored progress,
                // and only when the cache service is bound. The list is redrawn after either
                // change.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean shouldUpdate = false;
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean playingSelectedList = playlist.isSame(audioServicePlaylist) && playlist.isCurrentIndex(playlistPosition);
                        if (playingSelectedList)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            // The stored progress is cleared too, so the cache and the player
                            // agree on position zero.
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(playlistPosition), 0);
                            shouldUpdate = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(playlistPosition), 0);
                            shouldUpdate = true;
                        }
                        if (shouldUpdate)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                }

                // Group 19 deletes the cached copy, directly when the cache service is bound,
                // otherwise with a DELETE intent.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(playlistPosition);
                        if (item2 != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCached(item2.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.garravel.characters.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.garravel.characters.extra.FROM_URI", item2.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                }

                // Unknown groups go to the base class and skip the analytics calls.
                default:
                    return super.onContextItemSelected(item);
            }

            // Reached only from the switch cases that break rather than return.
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Plays the tapped row; a negative index is ignored.
     */
    @Override
    public void onItemClick(int trackIndex)
    {
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the row current in the local playlist, then asks the service to play it. Playback
     * needs both an adapter item and a service. Without them only the current index changes, and
     * the play request is dropped.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        // The item comes through the adapter, so the adapter's playlist decides whether the index
        // is valid.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        // The service is handed the whole playlist so that next and previous work inside it.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            startIntent.putExtra("com.garravel.characters.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            // Dropping the cached title view makes setTrackTitle look it up again on the next
            // update.
            trackTitleView = null;

            // If not yet bound, the play intent is reused to bind, and onServiceConnected
            // refreshes the UI. When already bound, the refresh happens now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Attaches the playlist to the list, creating the adapter only the first time, and restores
     * the saved scroll row. Then, once both playlist and service exist, it runs a pending
     * auto-play.
     */
    private void refreshPlaylistList()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once and given this activity as its click and context menu
        // listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio61532));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Row 0 is the default when savePlaylistState has not stored a "listIndex" yet.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Without a service, the auto-play request stays in autoPlayTrack until onServiceConnected
        // consumes it.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist. A service paused on this playlist is left
                // paused, although the request is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Returns early when there is nothing to start; startFromFirst is already false in
                // that case.
                if (!startFromFirst)
                    return;
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            startFromFirst = false;
        }
    }

    /**
     * Dialog 2 shows track information from an inflated view kept in trackInfoView, and OK or
     * cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog shown while
     * info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so that onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            // Cancelling the progress dialog stops the fetch and forgets the item. removeDialog
            // ensures a fresh dialog next time; when no task is running, cancelling removes
            // nothing.
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // The cleanup only happens when a task exists, so cancelling before the
                        // fetch began leaves trackInfoItem set.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown. Preparing dialog 3
     * starts the fetch whose result later opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Filling runs only while showingTrackInfo is set and the view was inflated. Each
                // optional section below shows its heading, divider line and text only when its
                // text is non-empty, and otherwise hides all three.
                if (showingTrackInfo && trackInfoView != null)
                {
                    View view;
                    TextView textView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View linev = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, stream statistics and description sections all
                    // follow the same show-or-hide pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (linev != null)
                            linev.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (linev != null)
                            linev.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    linev = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (linev != null)
                            linev.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (linev != null)
                            linev.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    linev = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (linev != null)
                            linev.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (linev != null)
                            linev.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    linev = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (linev != null)
                            linev.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (linev != null)
                            linev.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    linev = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (linev != null)
                            linev.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout; scrolling earlier
                            // would be clamped to the old content height.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                // trackInfoScrollY is read when the runnable runs, so a value
                                // restored in onCreate is applied.
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (linev != null)
                            linev.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Chooses how to fetch info for trackInfoItem. Live streams use StreamInfoTask, assets
            // use AssetInfoTask on an opened file descriptor, and other items use LocalInfoTask.
            // Each task reports back through a listener that leads to showTrackInfo.
            case 3:
            {
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    // Streams are queried only when their URL differs from lastStreamUrl; the same
                    // URL shows an empty StreamInfo at once instead.
                    if (item.type.isLiveStream())
                    {
                        // For example, with lastStreamUrl unset and uri "u", isNewStreamUrl("u")
                        // is true, so a new StreamInfoTask fetches it.
                        if (isNewStreamUrl(item.uri))
                        {
                            trackInfoItem = item;
                            Audio61532TrackInfoLoadListener listener = new Audio61532TrackInfoLoadListener(this, item);

                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;

                        Audio61532TrackInfoReadyCallback listener = new Audio61532TrackInfoReadyCallback(this, item);

                        // Asset paths are relative to the playlist folder. With folder "f" and uri
                        // "t.mp3" the asset opened is "f/t.mp3"; an empty or null folder leaves
                        // the uri unchanged.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try
                            {
                                String assetPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    assetPath = folder + "/" + assetPath;
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, no task runs. The fetch state
                                // is cleared and the info dialog is posted with the item's own
                                // fields.
                                e.printStackTrace();

                                infoTask = null;
                                trackInfoItem = null;

                                // Posting through the handler runs the dialog change after
                                // onPrepareDialog has returned.
                                if (handler != null)
                                {
                                    handler.post(new Audio61532ShowTrackInfoTask(this, item));
                                }
                            }
                        }
                        else
                        {
                            LocalInfoTask localTask = new LocalInfoTask(listener);
                            infoTask = localTask;
                            localTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no item to look up, a failure task is posted to the handler instead of
                    // a fetch.
                    if (handler != null)
                    {
                        handler.post(new Audio61532TrackInfoFailedTask(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * The trackInfo text fields are what dialog 2 displays. They are saved and restored across
     * recreation, and showTrackInfo refills them for each lookup.
     */
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The fetch that is running, if any. It is cancelled when dialog 3 is cancelled or the
     * activity is destroyed, and it is cleared when showTrackInfo runs.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile, so the stream URL compared by isNewStreamUrl is seen consistently across threads.
     * It is saved under the key "LastBad7Html".
     */
    volatile String lastStreamUrl;

    /**
     * The scroll row and player state are saved on every pause, so they survive even if the
     * process is then killed.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Must run before the activity leaves the foreground, while layoutManager still reports
        // visible rows.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Content ads resume on restart only for an expandable playlist.
        if (playlistExpandable)
            AdManager.resume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingInstance;

    /**
     * Writes the keys that onCreate reads back. The track info item is written only while a fetch
     * is pending, so its presence on restore means a fetch was interrupted.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastStreamUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken only from an info dialog that is showing; otherwise the last
        // stored value is written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Saving refreshSpinning carries a pending or running spinner into the recreated activity.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to the audio service once per start, registers the three local
     * receivers, and refreshes the controls from whatever state is known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so that a bind still in progress, for example one started by
        // playTrack, is not requested a second time.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The START action with PLAYER_TYPE 0 is only used to create and bind the service;
            // binding does not deliver this intent as a start command.
            Intent startIntent = new Intent("com.garravel.characters.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The filters list exactly the actions each receiver compares against; CATEGORY_DEFAULT is
        // added to each filter.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garravel.characters.broadcast.STATE_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.POSITION_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.TRACK_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.garravel.characters.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.garravel.characters.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter setPlaylistFilter = new IntentFilter("com.garravel.characters.Audio61532.PlaylistManager.broadcast.PLAYLIST_LOADED");
            setPlaylistFilter.addAction("com.garravel.characters.Audio61532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            setPlaylistFilter.addAction("com.garravel.characters.Audio61532.PlaylistManager.broadcast.PLAYLIST_SAVED");
            setPlaylistFilter.addAction("com.garravel.characters.Audio61532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            setPlaylistFilter.addAction("com.garravel.characters.Audio61532.PlaylistManager.broadcast.ERROR");
            setPlaylistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, setPlaylistFilter);
        }

        // Runs even before binding completes, so the controls start disabled at 0:00 until the
        // service connects.
        refreshPlaybackUi();
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * the activity's own preferences. refreshPlaylistList reads "listIndex" back.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // -1 comes back when no row is fully visible, for example with an empty list, and it
            // is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // The playerState enum is written by name.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through its static shared slot and not as an extra. It has
     * to be placed there before startService so the SAVE request finds it.
     */
    private void savePlaylistToFile()
    {
        Intent saveIntent = new Intent("com.garravel.characters.Audio61532.PlaylistManager.action.SAVE", null,
                this, Audio61532_PlaylistManager.class);
        saveIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio61532_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Saves the playlist unless a save is already running, stops cache syncing, unbinds, and
     * unregisters every receiver. View references that the UI helpers look up lazily are dropped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Only an expandable playlist is saved to file; one built from resources is rebuilt on
        // every create.
        if (playlistExpandable)
        {
            if (!Audio61532_PlaylistManager.isSaving(this))
                savePlaylistToFile();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling progressBar also ends the progressUpdater loop, since that runnable only
        // reschedules itself while progressBar is set.
        trackTitleView = null;
        progressBar = null;

        stopRefreshSpinner();
    }

    /**
     * A running info fetch is cancelled so it cannot post a dialog to a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        // Done before super.onDestroy, so later callbacks see no service.
        audioService = null;

        super.onDestroy();
    }

    /**
     * A windowColor of -1 leaves the controls background unchanged; the swatch color is always
     * applied to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int swatchColor)
    {
        if (windowColor != -1)
        {
            toolbarColor = windowColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(swatchColor);
    }

    /**
     * Tints the playback controls. An argument of -1 takes the primary color from the toolbar
     * theme, and any other value is used directly. The secondary color is derived from the theme
     * and the primary color; shuffle and repeat use it, and everything else uses primary.
     */
    private void applyThemeColors(int color)
    {
        // If the theme attribute does not resolve, primaryColor keeps its previous value.
        if (color == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        }
        else
        {
            primaryColor = color;
        }

        // secondaryColor falls back to primaryColor when no toolbar theme resolves.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), primaryColor);
        }

        // Play, pause, prev and next plus both time labels and the title take the primary color.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(primaryColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(primaryColor);

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the secondary color. updateShuffleIcon and updateRepeatIcon
        // later switch them to primary when their mode is active.
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(primaryColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * Reacts to the playlist manager's replies. LOADED and EXPANDED both install the shared
     * playlist, keeping the stored shuffle and repeat modes and following the service's current
     * track. LOADED also saves it and refreshes playback, while EXPANDED stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Each action is compared against its full name; an action matching none of them falls
            // through with no effect.
            if ("com.garravel.characters.Audio61532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service follows this playlist is decided before the old playlist is
                // replaced. A service with no playlist also counts as a match.
                boolean servicePlaylistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                // The stored modes are read first and then written onto the loaded playlist, so
                // the modes kept in the file never override the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadPlaylist = Audio61532_PlaylistManager.getSharedPlaylist();
                if (loadPlaylist != null)
                {
                    playlist = loadPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // placeLoadedPlaylist runs before the list refresh, so the adapter sees the
                    // current index the service is on.
                    placeLoadedPlaylist(playlist);

                    refreshPlaylistList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written straight back to PLAYLIST_FILENAME.
                    savePlaylistToFile();

                    // Only a service that was following this playlist is switched to the new
                    // instance; one playing something else keeps its playlist.
                    if (servicePlaylistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.garravel.characters.Audio61532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable file was found, so the playlist is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.garravel.characters.Audio61532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as the LOADED case except that nothing is saved here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean servicePlaylistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadPlaylist = Audio61532_PlaylistManager.getSharedPlaylist();
                if (loadPlaylist != null)
                {
                    playlist = loadPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    placeLoadedPlaylist(playlist);

                    refreshPlaylistList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (servicePlaylistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when no shared playlist was returned.
                stopRefreshSpinner();
            }
            else if ("com.garravel.characters.Audio61532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // noop
            }
            else if ("com.garravel.characters.Audio61532.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must hold a PlaylistStatus constant name;
                // PlaylistStatus.valueOf throws on any other string. A missing extra is skipped.
                String status = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.STATUS");
                PlaylistStatus playlistStatus = null;
                if (status != null)
                {
                    // Only ERROR_EXPANDING changes the UI, by stopping the refresh spinner.
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }

        // Keeps the track the service is on selected in the newly loaded playlist
        private void placeLoadedPlaylist(Playlist playlistCopy2)
        {
            // With no service or no playlist, nothing is placed. When the service has no playlist,
            // the loaded one is simply handed to it.
            if (audioService != null && playlistCopy2 != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null)
                {
                    // The result of checkState is not used here.
                    Playlist.checkState();
                    // matches compares against the field playlist, which the caller has just set
                    // to this same object. The index search below runs only when the service's
                    // playlist does not match it.
                    if (!servicePlaylist.matches((Object)playlist))
                    {
                        // If the service plays some other playlist, the method returns before
                        // handing anything over, and the service keeps what it plays.
                        if (!servicePlaylist.isSame(playlistCopy2))
                        {
                            return;
                        }
                        // The service's own current index is trusted only if the item at that
                        // index is the item the service reports as current.
                        int loadTrackIndex = servicePlaylist.getCurrentIndex();
                        // For example, if the service list is at index 3 but reports item X, and X
                        // sits at index 5 in the loaded list, indexOf finds 5. If indexOf fails,
                        // the lookup is retried by URI.
                        if (loadTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(loadTrackIndex), audioService.getCurrentItem()))
                        {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (serviceItem != null)
                            {
                                loadTrackIndex = playlistCopy2.indexOf(serviceItem);
                                if (loadTrackIndex == -1)
                                    loadTrackIndex = playlistCopy2.indexOfUri(serviceItem.uri);
                            }
                            else
                            {
                                loadTrackIndex = -1;
                            }
                        }
                        // An index not found stays -1, fails isValidIndex, and leaves the loaded
                        // playlist's own current index.
                        if (playlistCopy2.isValidIndex(loadTrackIndex))
                            playlistCopy2.setCurrentIndex(loadTrackIndex);
                    }

                    // The player state is copied so the loaded playlist reports the same state as
                    // the service.
                    playlistCopy2.playerState = audioService.getState();
                }
                // In every case that gets this far, the service ends up holding the loaded
                // instance, with retries reset.
                audioService.setPlaylist(playlistCopy2);
                audioService.retryCount = 0;
            }
        }
    }

    /**
     * Receives the SetRingtoneService outcome broadcasts; both branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.garravel.characters.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.garravel.characters.SetRingtoneService.ERROR".equals(action))
            {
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
     * True only for a non-null URL that differs from lastStreamUrl. With lastStreamUrl "a": "b"
     * gives true, "a" gives false, and null always gives false.
     */
    private boolean isNewStreamUrl(String url)
    {
        boolean isNew = (url != null && !url.equals(lastStreamUrl));
        return isNew;
    }

    /**
     * A file counts as cached only when the cache service is bound, the name is non-empty, and the
     * cache service's path for that name exists on disk.
     */
    private boolean cacheFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Called by the info tasks with their results. It clears the fetch state at once, then posts
     * the dialog work to the main handler. There it closes the progress dialog, fills the
     * trackInfo fields, and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Cleared before posting, so a cancel arriving meanwhile finds no task to cancel.
        infoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog(3) discards the progress dialog instead of keeping it for
                    // reuse.
                    removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");
                    String value;

                    // StreamInfo.empty() is compared by reference, so only that exact instance
                    // counts as "no data"; other results go through the statistics branch.
                    if (info != null && info != StreamInfo.empty())
                    {
                        String trackTitle = item.title;

                        // A non-empty song title is placed two line breaks below the item title.
                        // With item title "T" and song title "S", the dialog title reads T, a
                        // blank line, then S.
                        value = info.getSongTitle();
                        if (value.length() > 0)
                            trackInfoTitle = trackTitle + lineSeparator + lineSeparator + value;
                        else
                            trackInfoTitle = trackTitle;

                        // A non-zero status shows as online and zero as offline; then come lines
                        // for current and unique listeners, peak, maximum and bitrate.
                        value = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        value += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        value += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        value += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        value += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = value;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked, so their sections stay hidden in
                    // dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog so that onPrepareDialog fills the view.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStreamUrl(item.uri);
                }
            });
        }
    }

    /**
     * Remembers the text even when no title view is present, so it survives recreation through the
     * saved state.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear currentTimeView.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Resets the seek bar and shows "0:00", looking the bar up first if onStop has dropped it.
     */
    private void resetProgress()
    {
        if (progressBar == null)
            progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null)
            progressBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Hands the manager an empty skeleton playlist through the shared slot, carrying the asset
     * path, the stored modes and the owner class. The intent carries the resource ids of the track
     * arrays and asks for a save after expansion. The reply arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.garravel.characters.Audio61532.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio61532_PlaylistManager.class);
        // The skeleton has no tracks; the manager fills it from the resource ids sent with the
        // intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetPath = "Audio61532/" + "playlist_463227_492409_61532";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist builderPlaylist = builder.build();
        // The shared slot must be set before startService, because the manager reads it when
        // handling EXPAND.
        Audio61532_PlaylistManager.setSharedPlaylist(builderPlaylist);
        expandIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILES_RES_ID", R.array.Audio61532_track_files);
        expandIntent.putExtra("com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio61532_track_titles);
        expandIntent.putExtra("com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio61532_track_descriptions);
        expandIntent.putExtra("com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio61532_track_types);
        expandIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Called after startService, so the spinner reflects a request already in flight.
        updateRefreshSpinner();
    }

    /**
     * When the refresh item exists the spinner starts now. Otherwise refreshSpinning records the
     * request, and onCreateOptionsMenu starts it once the item appears.
     */
    private void updateRefreshSpinner()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.b(refreshItem);
        // For example, with refreshItem null the flag turns true, and with the item present it
        // turns false, since the spinner is already running.
        refreshSpinning = refreshItem != null ? false : true;
    }

    /**
     * Stops the spinner when the item exists and always clears the pending flag.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.a(refreshItem);
        refreshSpinning = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. They are active only when the
     * service holds this playlist; otherwise everything resets to "no track" at 0:00 and the list
     * is redrawn.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again here because onStop nulls the cached reference.
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null)
        {
            // Active only when the service holds this playlist; another playlist playing leaves
            // these controls idle.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                progressBar.setEnabled(true);
                // Duration and position can only be read from a prepared player; until then the
                // bar shows 0.
                if (audioService.isPrepared())
                {
                    progressBar.setMax(audioService.getDuration());
                    // The service's title is used when the title view is not cached, no title was
                    // shown yet, or the placeholder is showing. Otherwise the current text is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int playbackPosition = audioService.getCurrentPosition();
                    String currentTimeDisplay;
                    // -1 from getCurrentPosition means no position, shown as 0:00.
                    if (playbackPosition != -1)
                    {
                        progressBar.setProgress(playbackPosition);
                        currentTimeDisplay = TimeFormatter.format(playbackPosition);
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        currentTimeDisplay = "0:00";
                    }
                    setCurrentTimeText(currentTimeDisplay);
                    int totalTimeSeconds = audioService.getDuration();
                    String totalTimeDisplay = totalTimeSeconds != -1 ? TimeFormatter.format(totalTimeSeconds) : "0:00";
                    setTotalTimeText(totalTimeDisplay);

                    // The ticker is started only while playing and repeats itself every 1000 ms.
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    progressBar.setProgress(0);
                }
                // The listener is set again on every refresh, so it always reads the current
                // audioService field.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; progress set by the ticker or by broadcasts
                        // reports fromUser false and is ignored.
                        if (fromUser && audioService != null)
                        {
                            // The service only seeks while it still holds this playlist, but the
                            // time label follows the drag in either case.
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // noop
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // noop
                    }
                });

                // The play or pause button is chosen from the playing state, whether or not the
                // track is prepared.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // This reset also stops blinking and redraws the list, so no row stays marked as
                // playing.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // recyclerView must exist here; it is used without a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns true when no TelephonyManager is available. Otherwise it is true for any phone type
     * except PHONE_TYPE_NONE, so a device with no phone radio cannot set a ringtone.
     */
    private boolean hasTelephony()
    {
        boolean result = true;

        // The default of true means the ringtone entry stays offered when the service cannot be
        // obtained.
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return result;
    }

    /**
     * Updates the seek bar and current time from the service, then posts itself again after 1000
     * ms while the service reports playing. The loop ends when playback stops, the service is
     * gone, or progressBar is null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // onStop nulls progressBar, which ends the loop on the next tick.
                if (progressBar != null)
                {
                    int playbackPosition = audioService.getCurrentPosition();
                    if (playbackPosition != -1)
                    {
                        progressBar.setProgress(playbackPosition);
                        String timeDisplay = TimeFormatter.format(playbackPosition);
                        setCurrentTimeText(timeDisplay);
                    }
                    else
                    {
                        progressBar.setProgress(playbackPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Only a playing service schedules the next tick; after pause or stop,
                    // refreshPlaybackUi must start the loop again.
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Shows the pause button only when playing and the service holds this playlist; otherwise it
     * shows play. Exactly one of the two buttons is visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showingPause = false;

        // A playing service on another playlist still shows play here, since this screen's
        // controls do not drive that playback.
        if (isPlaying)
        {
            if (isPlayingCurrentPlaylist())
                showingPause = true;
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showingPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showingPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the service's playlist isSame as this one, whatever the playback state. It is
     * false when either side is missing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean result = false;

        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // isSame receives null when the service has no playlist.
            result = playlist.isSame(servicePlaylist);
        }

        return result;
    }

    /**
     * Delegates to the shared navigation helper, using the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        boolean navigate = navigationHelper.isReachable(this, "material");
        return navigate;
    }

    /**
     * Starts the blink timer; stopBlinking ends it and forces the time view visible.
     */
    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stops the timer only when the time view has been found, then leaves the view visible so it
     * never stays hidden halfway through a blink.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
     * stores the mode name under "PLAYLIST_MODE", and shows the toast if one was given. Turning
     * shuffle on reshuffles.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Switching to SEQUENTIAL does not call shuffle; that work is left to the Playlist
            // class.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's playlist gets the same mode even when it is a different playlist from
        // ours.
        Playlist audioServicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // If the service holds the same object as ours, or one in the same order, it was
                // already shuffled above and is not shuffled a second time. A differently ordered
                // list is shuffled on its own.
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // getPrefs is the named file that getShuffleMode reads, so the choice survives restarts
        // and wins over any playlist's own mode.
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Sets the repeat mode on the service and on the playlist, updates the icon, and stores the
     * mode name under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in the secondary color. SHUFFLE keeps the current
     * drawable but uses the primary color, so the icon looks active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int colorNum = 0;

            // SEQUENTIAL and the default branch share one look, so an unexpected mode looks like
            // shuffle off.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    colorNum = secondaryColor;
                    indicator.setColorFilter(colorNum, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    colorNum = primaryColor;
                    indicator.setColorFilter(colorNum, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorNum = secondaryColor;
                    indicator.setColorFilter(colorNum, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF and unexpected modes show the plain repeat icon in the secondary color. ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int colorNum = 0;

            switch (repeatMode)
            {
                case OFF:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    colorNum = secondaryColor;

                    indicator.setColorFilter(colorNum, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    colorNum = primaryColor;
                    indicator.setColorFilter(colorNum, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    // The two-argument setColorFilter that follows replaces this filter, so the
                    // primary color is what shows.
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    colorNum = primaryColor;
                    indicator.setColorFilter(colorNum, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    colorNum = secondaryColor;

                    indicator.setColorFilter(colorNum, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes. It is separate from
     * getPreferences(MODE_PRIVATE), which holds the scroll row and player state for this activity.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences settings = getSharedPreferences("com.garravel.characters.AudioActivity", MODE_PRIVATE);
        return settings;
    }

    /**
     * The stored name wins, with SEQUENTIAL as the default. The fallback to the playlist, then the
     * service, then SEQUENTIAL applies only when no preferences object comes back. A stored name
     * that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            String shuffleName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        // Reached only when settings is null, since valueOf either returns a constant or throws.
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Follows the same rule as getShuffleMode: the stored REPEAT_MODE name wins with OFF as the
     * default, and the playlist, service and OFF fallbacks apply only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            String repeatName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Shows the text in the shared toast, creating it on first use. Empty or null text shows
     * nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // The toast is created once with empty text and reused, so each new message replaces
            // the one on screen.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Parks the sound request, then explains why the "modify system settings" permission is
     * needed. OK opens that system screen for this package with request code 50, and Cancel or
     * dismissal clears the parked request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The data URI points the settings screen at this app's own entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.garravel.characters"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant; dismissing
     * outside the buttons calls cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * On returning from the settings screen (request code 50), the parked request continues only
     * if the permission is now granted and both pending values are set. Otherwise it is dropped.
     * Every result still reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // startSetSound may in turn ask for external storage permission, which keeps the
                // same pending pair.
                if (pendingRequestType != -1)
                    if (pendingTrackIndex != -1)
                    {
                        startSetSound(pendingRequestType, pendingTrackIndex);
                    }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        // Called for every request code, including 50, after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M there is no runtime check for writing settings, so it is treated as
     * granted.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * Request codes 1 to 3 are the menu types from startSetSound. A grant sets the parked track,
     * with type 3 translated to sound code 4. A denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared after every result, including denials and codes handled by
        // the base class.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Formats an item for sharing and wraps it in the listening_to string. Album, artist and year
     * go in brackets, comma-separated and in that order, and a remote item's URI follows after a
     * space. With title "T", album "A" and year "Y" the inner text is "T (A, Y)"; with no title it
     * is just the URI.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            boolean haveTrackTitle = item.title != null && item.title.length() > 0;
            if (haveTrackTitle)
            {
                nowPlaying = item.title;
                boolean haveAlbum = item.album != null && item.album.length() > 0;
                boolean haveArtist = item.artist != null && item.artist.length() > 0;
                boolean haveDetails = item.year != null && item.year.length() > 0;

                // Brackets appear only when at least one detail exists, so a title with no details
                // gets none.
                boolean haveAlbumOrArtistText = haveAlbum || haveArtist || haveDetails;
                if (haveAlbumOrArtistText)
                {
                    nowPlaying += " (";

                    if (haveAlbum)
                    {
                        nowPlaying += item.album;
                        if (haveArtist)
                        {
                            nowPlaying += ", " + item.artist;
                        }
                        if (haveDetails)
                        {
                            nowPlaying += ", " + item.year;
                        }
                    }
                    else if (haveArtist)
                    {
                        nowPlaying += item.artist;
                        if (haveDetails)
                        {
                            nowPlaying += ", " + item.year;
                        }
                    }
                    else
                    {
                        if (haveDetails)
                        {
                            nowPlaying += item.year;
                        }
                    }

                    nowPlaying += ")";
                }

                // The URI is appended only for remote items, and only when a title exists.
                boolean haveUrl = item.isRemote();
                if (haveUrl)
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            }
            else
            {
                // Without a title any non-empty URI is used, remote or not; a null item leaves the
                // inner text empty.
                boolean haveUrl = item.uri != null && item.uri.length() > 0;
                if (haveUrl)
                {
                    nowPlaying = item.uri;
                }
            }
        }

        // The result is always the formatted listening_to string, even when the inner text is
        // empty.
        String desc = getString(R.string.listening_to, nowPlaying);
        return desc;
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with what the player is doing. It returns whether any record changed, and onPostExecute then
     * redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground reads the playlist and services
         * through it.
         */
        Audio61532 activity;

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Works only with a playlist and a bound cache service. With a service, it also aligns the
         * playback states and queues pending downloads; without one, it only corrects the
         * downloaded flags. The loops check isCancelled on each item, so onStop's cancel ends them
         * early.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean cacheEnabled;
            boolean autoDownload;
            boolean isPlayerRunning;
            AudioItem nowPlaying;
            int count;
            boolean updated = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null)
            {
                cacheEnabled = CacheSettings.isCacheEnabled();
                autoDownload = CacheSettings.isAutoDownloadEnabled();

                // Without the audio service, the second loop below handles only the downloaded
                // flags.
                if (activity.audioService != null)
                {
                    isPlayerRunning = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another playlist, nowPlaying is AudioItem.empty(), so
                    // no item here counts as playing.
                    nowPlaying = isPlayerRunning ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();

                    updated = false;
                    // count is taken once, so the loop covers the items present when it started.
                    for (int ix = 0; ix < count && !isCancelled(); ix++)
                    {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isPlayingItem = item.isSameTrack(nowPlaying);
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // An entry marked downloaded is cleared when caching is disabled
                                // or its file has gone missing.
                                if (cacheItem.downloaded)
                                {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An entry in DOWNLOADED state without the flag gets the flag
                                    // if its file exists, and is reset to NONE otherwise; either
                                    // way it counts as a change.
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // With auto-download on, a QUEUED item that is cacheable and not a
                                // live stream is queued again. An item marked PLAYING or STREAMING
                                // that is not the one being played becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                // This state was read from cacheItem after any status changes
                                // above.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayerRunning || !isPlayingItem))
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The item the service is playing is marked STREAMING or PLAYING
                            // according to isStreaming, or PAUSED when paused; a stopped service
                            // changes nothing here.
                            if (isPlayerRunning && isPlayingItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else
                                {
                                    if (activity.audioService.isPaused())
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Same file checks as the loop above, with no playback states, since no
                    // service exists to report them.
                    count = activity.playlist.size();

                    updated = false;
                    for (int ix = 0; ix < count && !isCancelled(); ix++)
                    {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // A downloaded entry whose file is present with caching on is
                                // skipped, and so is any entry that is neither downloaded nor in
                                // DOWNLOADED state. Every other entry is corrected and counts as a
                                // change.
                                if (cacheItem.downloaded)
                                {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setItemDownloaded(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed for the untyped AsyncTask; onPostExecute unboxes it.
            return new Boolean(updated);
        }

        /**
         * Runs on the main thread, where touching the adapter is allowed.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            boolean updated = ((Boolean)result).booleanValue();

            // A cancelled task leaves the list untouched even if records changed.
            boolean cancelled = isCancelled();
            if (!cancelled)
            {
                if (updated)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies playback broadcasts from the audio service to the controls. Every broadcast is
     * ignored unless the service holds this playlist, so playback of another playlist never
     * changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // The check runs before the action is read, so ignored broadcasts cost nothing
            // further.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.garravel.characters.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.garravel.characters.extra.STATE");
                intent.getIntExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; valueOf throws for any
                // other value, including a missing extra.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // While preparing, the pause button already shows and the progress resets to
                    // 0:00, because the track is about to play.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // refreshPlaybackUi reads duration and position and restarts the one-second
                    // ticker.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Pausing shows play and blinks the current time, which stays frozen because
                    // the ticker stops.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    // On stop the title is blanked unless the "no track" placeholder is already
                    // showing.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    default:
                        break;
                }

                // The list is redrawn after every state change so the row markers follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.garravel.characters.broadcast.POSITION_CHANGED".equals(action))
            {
                // Seek positions are applied only while the seek bar reference exists, that is
                // between refreshPlaybackUi and onStop.
                if (progressBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.garravel.characters.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the "no track" placeholder.
                String nowPlayingText = intent.getStringExtra("com.garravel.characters.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    // A title arriving while stopped is blanked unless the placeholder is showing,
                    // so a stopped player shows no stale title.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.garravel.characters.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.garravel.characters.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title text; a missing message leaves the title as
                // it was.
                String errorMessage = intent.getStringExtra("com.garravel.characters.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
}
