/*
 * Drives a screen that lists a packaged audio playlist, hands that list to a bound playback
 * service and keeps the on-screen transport controls in step with what the service reports.
 * onCreate builds the playlist directly from resource arrays, or asks the playlist manager service
 * to load or expand it and waits for its broadcast. onStart binds the playback service and
 * registers three local receivers, and onStop undoes both. The service connection either adopts
 * the service's matching playlist or gives the service this one, then plays any track the
 * launching intent asked for. List rows and their context menus start playback, sharing, cache
 * downloads, track information dialogs and the permission steps needed to make a track a system
 * sound.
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
 * Acts as the click listener for the transport buttons and as both adapter listeners: refreshList
 * passes this activity to PlaylistAdapter for row clicks and for building each row's context menu.
 */
public class Audio61523 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledFlag = true;

    /**
     * Parent activity checking subsystem.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();
    /**
     * Last toolbar ARGB color passed to onToolbarSwatchReady, also painted as the background of
     * the music controls bar; a value of -1 is never stored.
     */
    private int toolbarColor;
    /**
     * Text last placed in the title label by setTrackTitle, kept even when the label view is
     * missing so it can be saved under "StatusText" and restored. updateControls and the service
     * receiver compare it with the no_track string to decide whether the title should be replaced.
     */
    private String statusText;
    /**
     * Playback service taken from the binder in PlayServiceConnection; null until the first
     * connection and again after onDestroy, which is why almost every control path checks it
     * before use.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart, unregistered and set back to null in onStop; being
     * non-null therefore also means "currently registered".
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Cache service from CacheServiceConnection; the download, cancel, rewind and delete menu
     * actions use it directly when set and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Delivers only in-process broadcasts; all three receivers are registered and unregistered
     * through this one instance.
     */
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Layout of the track info dialog, inflated once in onCreateDialog(2) and filled from the
     * track* fields in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; saved only while the dialog is open, reset
     * to 0 when fresh info arrives, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Filled by fillTrackInfo and read by onPrepareDialog; each of these strings that is null or
     * empty hides its heading, divider and text row in the dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose information is being fetched; set before dialog 3 opens and cleared when the
     * fetch ends or is cancelled. It is saved as a parcelable so a recreated activity knows a
     * fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running information fetch, cancelled with interruption from the progress dialog's cancel
     * listener and from onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream address compared by isNewBadHtml; declared volatile, so a read on one thread sees the
     * latest write from any thread. Saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need the playlist manager to expand them; then the list is loaded
     * from the saved JSON file, saved again in onStop, and AdManager.resume runs in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are present; onCreate always
     * resets it to false, and refreshList or onServiceConnected consume it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set while the framework retains a non-configuration instance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, held only when needRefreshAction is true; null otherwise, so the
     * animation helpers fall back to the deferral flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu then starts it. Saved as "StartProgressWhenActionReady" so the request
     * survives recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether or not we need to show the Refresh action.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is open; cleared by its OK button or cancel, saved
     * across recreation, and used in onCreate to choose the playlist's maximum age.
     */
    boolean showingTrackInfo;
    /**
     * This screen's own playlist. It may be a different object from the service's list;
     * isPlayingPlaylist compares the two to decide whether service events and controls apply here.
     */
    private Playlist playlist;
    /**
     * Only ever cleared, when the cache service disconnects.
     */
    private CacheConnectionHolder cacheNotifier;
    /**
     * Seek bar
     */
    private SeekBar seekBar;
    /**
     * Current time label
     */
    private TextView currentTimeView;
    /**
     * Total time label
     */
    private TextView totalTimeView;
    /**
     * Title label
     */
    private TextView trackTitleView;
    /**
     * Play button
     */
    private ImageButton playButton;
    /**
     * Pause button
     */
    private ImageButton pauseButton;
    /**
     * -1 means unset; onCreate fills it from AppColors.getDefaultColor, and the share paths turn
     * it into fallback text with AppColors.getLabel when no track text is available.
     */
    int fallbackSourceId = -1;
    /**
     * Permission request in flight: request code 1, 2 or 3 (ringtone, notification, alarm) and the
     * playlist index it applies to. Both are -1 when nothing is pending and are reset on every
     * exit of the permission flow.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Current streaming player type.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused for every showToast call, so a new message replaces the text of the current
     * one.
     */
    private Toast toast = null;
    /**
     * Initial tints until applyThemeColors replaces them from the toolbar theme or swatch.
     */
    private int activeColor = (int) 0xdfffffff;
    private int inactiveColor = (int) 0xdfffffff;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested is set as soon as bindService
     * is called so onStart and playTrack do not bind twice. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches: the first four decide which context menu entries appear and whether their
     * handlers act, the last decides whether the toolbar share action is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareButtonEnabled = true;
    /**
     * Visibility the blinker applies to the time label on its next tick; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; used to move track info results onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by refreshList or by onServiceConnected, and reset to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playbackConnection = new PlayServiceConnection();
    private ServiceConnection cacheConnection = new CacheServiceConnection();

    /**
     * Each tick flips the current-time label between visible and invisible, so a paused track
     * shows a blinking time; stopBlink puts the label back to visible. Example: starting from
     * false, the first tick hides the label, the second shows it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    /**
     * Refreshes the seek bar and time label from the service's position and posts itself again one
     * second later only while the service is playing, so the chain ends on its own after a pause
     * or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                isSeekLoggingEnabled();
            }
        }
    };

    // Build-time switches; their results are not used.
    private static boolean isControlsLoggingEnabled() {
        return true;
    }

    private static boolean isSeekLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingLoggingEnabled() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Position in the unit used by the service and seek bar, formatted by TimeFormatter; used
     * wherever the label is set from a live position.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Builds share text of the form "title (artist, year, album) address" and wraps it in the
     * listening_to string. Example: title "Song", artist "A", empty year, album "B" and a remote
     * item with address "u" give "Song (A, B) u". A null item yields listening_to applied to an
     * empty string.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            // With no title the item's address is used alone, without the bracketed details or an
            // appended address.
            if (text == null || text.length() <= 0) {
                text = item.uri;
                if (text != null && text.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            } else {
                String artist = item.artist;
                // The middle detail is read from item.year under the local name genre.
                String genre = item.year;
                String album = item.album;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                // Brackets appear only if at least one detail is present; details are joined with
                // ", " in the fixed order artist, year, album.
                if (hasArtist || hasGenre || hasAlbum) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasGenre) {
                            text = text + ", " + genre;
                        }
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                    } else if (hasGenre) {
                        text = text + genre;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                    }
                    text = text + ")";
                }
                // Remote items also get their address appended, separated by a space when text
                // already exists.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
        }
        // Always passes through the format string, even when the text is empty, so the returned
        // string carries the listening_to wording around whatever was built.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Records the request so the permission callback can finish it later. With storage write
     * permission already granted it acts at once, mapping code 1, 2 or 3 to the ringtone,
     * notification or alarm type, then clears the pending pair. Without permission it either
     * explains first or asks directly; onRequestPermissionsResult receives the same request code
     * and completes the job from pendingItemIndex.
     */
    private void setRingtoneWithPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The explanation dialog's OK asks for the permission using the stored code;
                // Cancel, back and outside touches clear the pending pair so a later callback has
                // nothing stale to act on.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        ActivityCompat.requestPermissions(Audio61523.this,
                                                permissions,
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes other than 1 to 3 do nothing, but the pending pair is still cleared.
            switch (requestCode) {
                case 1:
                    setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Ends a track information fetch: it drops the task and item references, then on the main
     * thread removes the progress dialog, fills the dialog fields, resets the scroll offset and
     * opens dialog 2. Posting through the handler makes this safe to call from whatever thread
     * delivers the result.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the cached progress dialog, so the next showDialog(3)
                    // builds it again through onCreateDialog.
                    removeDialog(3);
                    // Show the Track Information dialog.
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Missing stream info (null, or the same object StreamInfo.empty() returns, checked by
     * reference) leaves only the item title and a blank stream section. Otherwise a nonempty song
     * title is added after a blank line, and the stream section lists status, current and unique
     * listeners, peak, maximum and bitrate on separate lines. Artist, album and year are always
     * cleared, so those dialog rows stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo trackInfo) {
        if (trackInfo == null || trackInfo == StreamInfo.empty()) {
            trackTitle = item.title;
            trackShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackTitle = item.title + newline
                        + newline + trackInfo.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            // A non-zero status is shown as online, zero as offline.
            trackShoutcast = getString(trackInfo.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners,
                    trackInfo.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners,
                    trackInfo.maxListeners) + newline
                    + getString(R.string.metadata_bitrate,
                    trackInfo.bitrate);
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * The tint signals the mode: the active color while shuffling, the inactive color for
     * sequential order and any other mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list, shuffling each when shuffle is
     * switched on. The service list is not shuffled again if hasSameOrder reports it already
     * matches this list. Then the icon is updated, the mode stored and, for a nonempty message, a
     * toast shown; the options menu passes null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameList = playlist == null ? false : serviceList.hasSameOrder(playlist);
                if (!sameList) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name and read back with valueOf in getShuffleMode, so renaming a
                // constant makes the stored value throw IllegalArgumentException on read.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The repeat-one drawable marks ONE_TRACK; ALL_TRACKS and OFF share the plain repeat drawable
     * and differ only in tint, active versus inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to this list, updates the icon, stores it under
     * REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the which argument; back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog
                = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Update the play and pause buttons.
     *
     * @param isPlaying Pass true if the media player is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible. Pause shows only if the service is playing
        // this screen's playlist, so playback started from another list leaves the play button
        // showing here. Both views are looked up lazily and cached.
        boolean showPlayNow = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlayNow) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlayNow) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Return true if the given address differs from the last one that failed.
     */
    private boolean isNewBadHtml(String html) {
        // A null address is never new; with no failure recorded (lastBadHtml null) every non-null
        // address counts as new.
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Changing system sounds from Android M on needs the user to grant settings write access on a
     * system screen. OK opens that screen for this package with request code 50, and
     * onActivityResult resumes from the stored pending pair; any other outcome discards it.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once explanation has been shown
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.garravel.characters"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Put transferred playlist data into the music service, if possible.
     *
     * @param transferPlaylist The playlist we received from the playlist manager
     */
    private void syncPlaylist(Playlist transferPlaylist) {
        // If the service's list does not match this list but isSame reports it matches the
        // incoming one, the playing position is carried over. The service list's current index is
        // kept if its item is still the service's current item; otherwise the item is looked up in
        // the new list, first as an object and then by address. Example: the service plays index 4
        // and the new list has a track inserted before it, so indexOf returns 5 and that becomes
        // current. A list that differs from both ends the method without touching the service.
        if (audioService != null && transferPlaylist != null) {
            Playlist ourList = audioService.getPlaylist();
            if (ourList != null) {
                Playlist.checkState();
                if (!ourList.matches((Object) this.playlist)) {
                    if (!ourList.isSame(transferPlaylist)) {
                        return;
                    }
                    int currentIndex = ourList.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(ourList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = transferPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = transferPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (transferPlaylist.isValidIndex(currentIndex)) {
                        transferPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the incoming list before the service
                // receives it.
                transferPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(transferPlaylist);
            // The retry counter restarts for the newly handed-over list.
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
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
     * -1 means no color was given: the active color is taken from the toolbar theme's primary
     * color and left unchanged if no toolbar theme is set. The inactive color starts equal to the
     * active one and, with a toolbar theme, becomes its secondary color relative to the active
     * color. Transport buttons, title and times take the active color; the shuffle and repeat
     * indicators take the inactive one.
     */
    private void applyThemeColors(int sourceColor) {
        if (sourceColor == -1) {
            // No color given; take it from the toolbar theme.
            int toolbarThemeResId
                    = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                sourceColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
                activeColor = sourceColor;
            }
        } else {
            activeColor = sourceColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeResId
                = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones only, that the device has telephony. Each
     * failure shows a long toast and returns. On success SetRingtoneService receives the item, the
     * playlist folder and the type, and reports back through the RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setSystemSound(int id, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String systemSound = getTypeLabel(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, systemSound),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem playlistItemCopy = null;
        // The playlist is read once into a local so the checks and the intent extras refer to the
        // same list.
        Playlist pListCopy = playlist;
        if (pListCopy != null) {
            AudioItem item = null;
            if (pListCopy.isValidIndex(id)) {
                item = pListCopy.getItem(id);
            }
            playlistItemCopy = item;
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The item we are referring to must be available.
        if (playlistItemCopy == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The item must not be a live stream.
        if (playlistItemCopy.type.isLiveStream()) {
            String systemSound = getTypeLabel(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, systemSound),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Without telephony only the ringtone is refused; notification and alarm sounds may still
        // be set.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            // If there is no telephony, we cannot set a ringtone.
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.garravel.characters.SetRingtoneService.AUDIO_ITEM", playlistItemCopy);
        intent.putExtra("com.garravel.characters.SetRingtoneService.AUDIO_FOLDER", pListCopy.folder);
        intent.putExtra("com.garravel.characters.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Looks the label up only once; later calls reuse the cached view.
     */
    private void setTotalTime(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    /**
     * Makes index current in this list, reads the item from the adapter and, when the service
     * exists, hands it this list, resets retries, turns autoplay off and sends the play action
     * with the track index. Nothing happens without an adapter item or a service. If the
     * connection is not established yet it binds with the same intent; otherwise the controls are
     * refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.garravel.characters.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next updateControls fetch the
                // now-playing text again, since it refreshes the title whenever this view is null.
                trackTitleView = null;
                if (!serviceBound) {
                    // Make sure the service is set up
                    bindRequested = true;
                    // bindRequested is set first so onStart does not start a second bind while
                    // this one is pending.
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getAnalyticsEventName() {
        // Always evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its display name; any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getTypeLabel(int type) {
        String systemSound = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                systemSound = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                systemSound = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                systemSound = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return systemSound;
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even if the label cannot be found, so the text is still saved and
        // restored.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Publishes an empty playlist template (asset path, stored modes, owning class) in the
     * manager's shared slot, then starts the EXPAND action with the resource array ids, the JSON
     * file name and the request to save afterwards. The result arrives as a PLAYLIST_EXPANDED or
     * ERROR broadcast, whose handlers stop the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garravel.characters.Audio61523.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio61523_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetPath = "Audio61523/playlist_463227_492409_61523";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist emptyPlaylist = builder.build();
        // The template goes into the shared slot before the intent is started, so it is already in
        // place whenever the manager handles that intent.
        Audio61523_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio61523_track_files);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio61523_track_titles);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio61523_track_descriptions);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio61523_track_types);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61523_playlist.json");
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // This animation must be stopped when the broadcast
        // is received or an error has occurred.
        startRefreshAnimation();
    }

    /**
     * Builds the adapter on the first call and only swaps its playlist afterwards, then scrolls to
     * the first visible row saved by savePlaybackState (0 if none). With the service present, a
     * requested autoplay track, or track 0 for pendingAutoPlay, starts only if the service is
     * stopped, or paused on a different list; playback already running is never interrupted. The
     * request is consumed either way. Example: launched with AutoPlayTrack 3 while the service is
     * paused on this list, nothing plays and the index goes back to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio61523));
        } else {
            PlaylistAdapter adapter
                    = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll position lives in this activity's own preferences, separate from the named file
        // getPrefs uses for modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean sameList = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; savePlaybackState uses the
     * activity-private file from getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.garravel.characters.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored name defaults to OFF; valueOf throws IllegalArgumentException if the stored name
     * is not a RepeatMode constant. Without preferences the mode comes from this list, then the
     * service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible, where the layout manager
     * reports -1), and, with a playlist, its player state name and current index. Nothing is
     * written before the layout manager exists. Called from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItem
                    = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItem == -1) {
                firstCompletelyVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItem);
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
     * Return true if the current playlist is the one loaded in the service.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        // False until the service is connected and this screen has a playlist.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlaying = playlist.isSame(servicePlaylist);
        }
        return isPlaying;
    }

    /**
     * Before Android M no grant is needed, so this is always true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing telephony manager counts as having telephony; only a phone type of PHONE_TYPE_NONE
     * means the device cannot receive calls.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present it is passed to MenuItemCompat at once and the deferral flag
     * is cleared; without it, refreshAnimating records the request and onCreateOptionsMenu makes
     * this call once the item is found.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // Start once the menu item exists.
            refreshAnimating = true;
        }
    }

    /**
     * Puts the seek bar at 0 and the time label at "0:00", looking the seek bar up if it is not
     * cached.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always clears the deferral flag, so a start requested before the menu existed is dropped as
     * well.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Update the controls.
     */
    private void updateControls() {
        // The seek bar is looked up on every call because onStop drops the cached view. When the
        // service is playing this list, the bar is enabled and, once prepared, takes the service's
        // duration, position and total time, with the per-second update started while playing.
        // Otherwise the controls are reset to an idle state with the no_track title, blinking
        // stopped and the list redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched from the service only if the label is not cached, no
                    // text is known, or it still shows no_track, so other text already on the
                    // label, such as an error message, stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the self-repeating progress update, which continues only while
                        // the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; calls to setProgress from the updater also
                        // reach this listener with fromUser false and are ignored, which keeps the
                        // updater from triggering seeks.
                        if (fromUser && audioService != null) {
                            // When the service is playing another list the drag only moves the
                            // time label.
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // NOP
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // NOP
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts this list in the manager's shared slot and starts the SAVE action for the same JSON
     * file the LOAD and EXPAND actions use; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garravel.characters.Audio61523.PlaylistManager.action.SAVE",
                null, this, Audio61523_PlaylistManager.class);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME",
                "Audio61523_playlist.json");
        Audio61523_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Start a timer to blink the current time
     * view.
     */
    private void startBlink() {
        // Started from pause notifications and when a connection or load finds this list paused in
        // the service.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlink() {
        // Does nothing until the time label has been found; otherwise it also forces the label
        // visible, since the blinker may have stopped while it was hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons are set from stored preferences rather than from the playlist objects.
     */
    private void refreshModeIcons() {
        Playlist.ShuffleMode mode = getShuffleMode();
        updateShuffleIcon(mode);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIcon(repeatMode);
    }

    /**
     * Called when the user clicks on an item of the list.
     *
     * @param position The position of the item clicked
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Create a context menu.
     *
     * @param menu     The target menu object
     * @param position The position of the item for which we want a context menu
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action (6 track info, 1 ringtone, 2 notification, 3
        // alarm, 4 share) and its item id carries the track index; onContextItemSelected decodes
        // both. An invalid index adds no entries, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio61523_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Return true if the activity is a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handle results returned to this Activity by other Activities we started with
     * startActivityForResult(Intent).
     *
     * @param requestCode The code that was passed - unique identifier of the activity
     * @param resultCode  The result code returned by the activity
     * @param intent      The data returned by the activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 comes from requestWriteSettings. If the grant is now present and a
        // request is pending, setRingtoneWithPermission runs again and goes on to the storage
        // permission step; if not, the pending pair is discarded.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Handle the back button press.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // Play was clicked
                if (audioService != null) {
                    // Play always hands this screen's list to the service first, so pressing play
                    // here takes the service over from any other list and starts at this list's
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.garravel.characters.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause was clicked
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                // Stop was clicked
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this list it moves to the previous track itself;
                // otherwise only this list's current index moves and the rows are redrawn, so the
                // next play starts there.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle based on the stored mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id chooses the action; an id of -1 or an
        // unknown group goes to the superclass. Cases that break out of the switch end up
        // returning true at the bottom.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            AudioItem trackItem = null;
            Intent intent = null;
            switch (groupId) {
                case 6:
                    // Display the Track Info dialog.
                    if (playlist != null) {
                        // The item is remembered and dialog 3 opened; onPrepareDialog then chooses
                        // and starts the right information fetch.
                        trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            trackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 1: {
                    if (!ringtoneEnabled) {
                        break;
                    }
                    // The settings write grant is checked first; setRingtoneWithPermission then
                    // handles the storage permission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                return true;

                case 2: {
                    if (!notificationEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                return true;

                case 3: {
                    if (!alarmEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                    break;
                }
                case 4: {
                    if (!shareEnabled) {
                        break;
                    }
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // Share text is built from the selected row, not from what the service
                            // is playing.
                            String nowListeningText = getListeningToText(selectedItem);
                            if (nowListeningText.length() == 0) {
                                nowListeningText =
                                        getString(R.string.listening_to, AppColors.getLabel(this, fallbackSourceId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowListeningText);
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
                    break;
                }
                case 14:
                case 15:
                    // Groups 14 and 15 both play the chosen track.
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 11:
                    // Download the track and play it when done.
                    if (playlist != null) {
                        trackItem = playlist.getItem(trackIndex);
                        // Download-then-play applies only to cacheable items that are not live
                        // streams; any other item is silently accepted.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            // A fresh request code per pending intent keeps it from being merged
                            // with earlier ones, since PendingIntent matching ignores extras.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String nowPlayingText = trackItem.title;
                            // The play intent carries the track index, playlist id, manager action
                            // prefix, optional title and a pending intent that reloads the saved
                            // playlist, so playback can start after the download completes.
                            intent = new Intent(
                                    "com.garravel.characters.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            intent.putExtra(
                                    "com.garravel.characters.extra.TRACK_INDEX",
                                    trackIndex
                            );
                            intent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra(
                                        "com.garravel.characters.extra.PLAYLIST_ID",
                                        playlist.id
                                );
                            }
                            intent.putExtra(
                                    "com.garravel.characters.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio61523_PlaylistManager.getActionPrefix()
                            );
                            if (nowPlayingText != null && !nowPlayingText.isEmpty()) {
                                intent.putExtra("com.garravel.characters.extra.TITLE", nowPlayingText);
                            }
                            Intent loadIntent = Audio61523_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio61523_playlist.json"
                            );
                            intent.putExtra(
                                    "com.garravel.characters.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodes.next(),
                                            loadIntent,
                                            0));
                            PendingIntent autoplayIntent = PendingIntent.getService(
                                    Audio61523.this, requestCode, intent, 0);

                            if (autoplayIntent != null) {
                                // A connected cache service receives the autoplay intent directly;
                                // otherwise the same request is sent to AudioCacheService as a
                                // DOWNLOAD intent with AUTOPLAY set.
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false, true,
                                            autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.garravel.characters.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.garravel.characters.extra.FROM_URI",
                                            trackItem.uri
                                    );
                                    downloadIntent.putExtra(
                                            "com.garravel.characters.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.garravel.characters.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(
                                        Audio61523.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                case 12:
                    // Download the track.
                    if (playlist != null) {
                        trackItem = playlist.getItem(trackIndex);
                        // Plain download uses the same eligibility test but queues the file
                        // without autoplay.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(trackItem.uri);
                                return true;
                            }
                            intent = new Intent(
                                    "com.garravel.characters.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.garravel.characters.extra.FROM_URI",
                                    trackItem.uri
                            );
                            intent.putExtra(
                                    "com.garravel.characters.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                case 13: {
                    // Cancelling needs the connected cache service; without it the case breaks and
                    // still returns true.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                            return true;
                        }
                    }
                }
                break;
                case 16:
                    // Pause applies only when the service is playing this list and the chosen row
                    // is the current one.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean fromSelectedTrack = playlist.isSame(servicePlaylist);
                        fromSelectedTrack = fromSelectedTrack &&
                                playlist.isCurrentIndex(trackIndex);
                        if (fromSelectedTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean fromSelectedTrack = playlist.isSame(servicePlaylist);
                        fromSelectedTrack = fromSelectedTrack &&
                                playlist.isCurrentIndex(trackIndex);
                        if (fromSelectedTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                case 18:
                    // Rewind the track to its start.
                    if (audioService != null && playlist != null) {
                        // For the current track of the active list the service seeks to 0 and any
                        // stored cache progress is reset; for other tracks only the cache progress
                        // is reset, and only if the cache service is connected.
                        boolean changed = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean fromSelectedTrack = playlist.isSame(servicePlaylist);
                        fromSelectedTrack = fromSelectedTrack &&
                                playlist.isCurrentIndex(trackIndex);
                        if (fromSelectedTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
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
                    break;
                case 19:
                    // Remove the track from the cache.
                    if (playlist != null) {
                        // Removes the cached copy, through the connected cache service or with a
                        // DELETE intent.
                        trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(trackItem.uri);
                                return true;
                            }
                            intent = new Intent(
                                    "com.garravel.characters.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.garravel.characters.extra.FROM_URI",
                                    trackItem.uri
                            );
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio61523_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // NO_ID lets the inflated controls keep the id from their own layout; if inflation
            // yields nothing the stub is hidden.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that item changes do not resize it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackSourceId == -1) {
            fallbackSourceId = AppColors.getDefaultColor(this);
        }

        // True when track info was shown or being fetched before recreation.
        boolean autocorrectInputMode;

        if (savedInstanceState != null) {
            autocorrectInputMode = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = autocorrectInputMode;
            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved fetch item also counts as track info being in progress.
            if (trackInfoItem != null) {
                autocorrectInputMode = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags are restored here so the menu and refresh animation come back as
            // they were.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            autocorrectInputMode = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack
                    = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 is never requested from onCreate; only the intent's explicit track
        // is honored.
        pendingAutoPlay = false;

        // If the playlist manager is currently loading or expanding a playlist,
        // we should not try to build a local playlist.
        if (!Audio61523_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable list is loaded by the playlist manager from the saved JSON file, which
            // answers with a broadcast. The maximum age is one day (24 × 60 × 60 × 1000 =
            // 86,400,000 ms) unless track info was showing or being fetched before recreation, in
            // which case 0 is passed.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio61523_track_types,
                            R.array.Audio61523_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (!showingTrackInfo && !autocorrectInputMode) ? (long) 24 * 60 * 60 * 1000 : 0L;
                Intent loadIntent = new Intent(
                        "com.garravel.characters.Audio61523.PlaylistManager.action.LOAD",
                        null, this, Audio61523_PlaylistManager.class);
                loadIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME",
                        "Audio61523_playlist.json");
                loadIntent.putExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(loadIntent);
            } else {
                // A list that needs no expansion is built synchronously from the resource arrays
                // with the stored modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.assetPath = "Audio61523/playlist_463227_492409_61523";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio61523_track_files,
                        R.array.Audio61523_track_titles,
                        R.array.Audio61523_track_descriptions,
                        R.array.Audio61523_track_types
                );
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // With the manager already busy no new request is sent; on a fresh start the flags are
            // computed from the arrays, and a running expansion gets its animation back.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio61523_track_types,
                                R.array.Audio61523_track_files);
            }
            if (Audio61523_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener neutralBtnClick
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear the flag, so a later recreation does not treat
                        // the dialog as open.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancel
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                neutralBtnClick)
                        .setOnCancelListener(onCancel)
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch with interruption, forgets the item so a
                        // recreation will not resume it, and removes the dialog so the next
                        // request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced onto the toolbar with its icon, or removed entirely.
        if (shareButtonEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action exists only for expandable lists; a start requested before this point
        // runs now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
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
    protected void onDestroy() {
        // The fetch is cancelled so no result arrives for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Repeat mode entries count as handled only when a playlist exists; unhandled items go to
        // the superclass.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio61523.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String shareText = "";
                // Share text comes from the service's now-playing text plus the stream address for
                // remote items, otherwise from this list's current item, and finally from the
                // fallback label when both are empty.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    boolean isStream = audioItem != null ? audioItem.isRemote() : false;
                    if (isStream && audioItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = getListeningToText(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText =
                            getString(R.string.listening_to, AppColors.getLabel(this, fallbackSourceId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // The list position is saved before expansion replaces the playlist, so
                // refreshList can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            if (superHandled) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saving here stores the list position and player state whenever the screen leaves the
        // foreground.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 shows each optional section only when its text is nonempty; a missing title
        // shows track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view;

                view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    view.setText((trackTitle == null || trackTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackTitle);
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // scrolling earlier would be clamped to the old content height.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts a fetch that matches the item: stream info for a live stream whose
            // address isNewBadHtml accepts (otherwise the empty info is shown at once), asset
            // metadata for packaged files, and local metadata for everything else. With no item, a
            // failure task is posted.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        Audio61523TrackInfoLoadListener cb = new Audio61523TrackInfoLoadListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(cb);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                trackInfoItem = item;
                Audio61523TrackInfoReadyCallback cb = new Audio61523TrackInfoReadyCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTrackTask = new AssetInfoTask(cb);
                    trackInfoTask = assetTrackTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "Audio61523" and uri "a.mp3" give "Audio61523/a.mp3"; a
                        // null or empty folder leaves the uri unchanged.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTrackTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioe) {
                        // If the asset cannot be opened, the fetch state is cleared and the dialog
                        // is shown through Audio61523ShowTrackInfoTask instead.
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio61523ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                LocalInfoTask localInfoTask
                        = new LocalInfoTask(cb);
                trackInfoTask = localInfoTask;
                localInfoTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Audio61523TrackInfoFailedTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleMenuItemId
                        = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = shuffleSubMenu.findItem(shuffleMenuItemId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatSubMenu = repeatModeMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS leaves the off entry
                // checked.
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatMenuItem = repeatSubMenu.findItem(repeatMenuItemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the ones setRingtoneWithPermission uses; an empty result array means
        // the request was cancelled. The pending pair is cleared after every result, including
        // codes passed to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads resume only for expandable playlists.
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
        // Marks that the instance is being carried across a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keys written here are read back in onCreate; the scroll offset is updated only while the
        // dialog is open.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(
                    "GettingTrackInfo",
                    trackInfoItem
            );
        }
        savedInstanceState.putString(
                "LastBad7Html",
                lastBadHtml
        );
        savedInstanceState.putBoolean(
                "ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Start and bind the music service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.garravel.characters.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garravel.characters.broadcast.STATE_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.POSITION_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.TRACK_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.garravel.characters.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garravel.characters.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Create a new intent filter for the playlist manager.
            IntentFilter filter = new IntentFilter(
                    "com.garravel.characters.Audio61523.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garravel.characters.Audio61523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garravel.characters.Audio61523.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garravel.characters.Audio61523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garravel.characters.Audio61523.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean isSaving = Audio61523_PlaylistManager.isSavingOrExpanding(this);
            if (!isSaving) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int argColor, int rgbColor) {
        // An argColor of -1 leaves the controls background as it was; rgbColor goes to
        // applyThemeColors, where -1 again means the toolbar theme.
        if (argColor != -1) {
            toolbarColor = argColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(rgbColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * On connection the activity reads the service from the binder, refreshes controls and resumes
     * blinking if its list is paused. A non-empty service list that isSame as this one replaces
     * this screen's object, so both share one instance; an empty or missing service list receives
     * this one; any other list is left alone. Then any pending autoplay is performed.
     */
    private class PlayServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            isSeekLoggingEnabled();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist transferPlaylist = audioService.getPlaylist();
                if (transferPlaylist != null && transferPlaylist.size() != 0) {
                    if (playlist.isSame(transferPlaylist)) {
                        // Same playlist
                        playlist = transferPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter
                                = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(transferPlaylist);
                        }
                    }
                } else {
                    // The service has no tracks yet; hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();
                // The explicit track from the intent takes priority over pendingAutoPlay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            refreshModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    }

    /**
     * Tells the cache service its working file and merges this screen's own cache file into it.
     */
    private class CacheServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio61523_cache.dat");
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheNotifier = null;
            isCachingEnabled();
        }
    }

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
     * LOADED and EXPANDED replace this screen's list with the manager's list, keep the stored
     * modes, pass it into the service and refresh the screen. NOT_LOADED starts an expansion
     * instead. An ERROR broadcast whose status is ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean same;
            if ("com.garravel.characters.Audio61523.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list or its
                // list isSame as the old one, false while the service is not connected.
                same = audioService == null ? false : audioService.getPlaylist() == null ? true :
                        audioService.getPlaylist().isSame(playlist);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio61523_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshList();
                    refreshModeIcons();
                    // A freshly loaded list is written back through the manager.
                    savePlaylist();
                    // When the service was on the old list, it is moved to the new one directly.
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isControlsLoggingEnabled();
                    updateControls();
                    isSeekLoggingEnabled();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                    isCachingEnabled();
                }
                return;
            }
            // The playlist could not be loaded; build it anew.
            if ("com.garravel.characters.Audio61523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.garravel.characters.Audio61523.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                same = audioService == null ? false : audioService.getPlaylist() == null ? true :
                        audioService.getPlaylist().isSame(playlist);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio61523_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshList();
                    refreshModeIcons();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isCachingEnabled();
                }
                // The animation started by expandPlaylist stops whether or not a new list was
                // delivered.
                stopRefreshAnimation();
                return;
            }
            if (!"com.garravel.characters.Audio61523.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garravel.characters.Audio61523.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName
                        = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Handles broadcasts from the playback service only while that service holds this screen's
     * list, so playback from another list never drives these controls. State changes update the
     * buttons, blinking and seek bar; position, now-playing text and error broadcasts update the
     * bar or the title label.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only listen to intents from the current playlist.
            boolean fromCurrentList = isPlayingPlaylist();

            if (!fromCurrentList) {
                return;
            }

            if ("com.garravel.characters.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.garravel.characters.extra.STATE");
                intent.getIntExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw, so the service must always
                // send a valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // On stop the title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isControlsLoggingEnabled();
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their per-track indicators follow the new
                // state.
                RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garravel.characters.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.garravel.characters.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }
                isSeekLoggingEnabled();
            } else if ("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingLoggingEnabled();
                String text = intent.getStringExtra("com.garravel.characters.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; nonempty text that arrives while the service is
                // stopped and the label shows something other than no_track is replaced by an
                // empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.garravel.characters.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.garravel.characters.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.garravel.characters.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Brings the cache service's records into line with the files on disk and with the playback
     * state, off the UI thread. It returns whether any record changed so onPostExecute redraws the
     * list only then, and the loops check isCancelled so onStop can stop them.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio61523 activity;

        private boolean isFileCached(String uri) {
            // A record counts as cached only when the cache service is connected and the file at
            // its cached path exists.
            boolean cached = false;
            if (activity.audioCacheService != null &&
                    uri != null && uri.length() > 0) {
                File file = new File(activity.audioCacheService.getCachedPath(uri));
                cached = file.exists();
            }
            return cached;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // autoCacheEnable comes from CacheSettings.isCacheEnabled and clearListEnabled
                // from CacheSettings.isAutoDownloadEnabled.
                boolean autoCacheEnable = CacheSettings.isCacheEnabled();
                boolean clearListEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    Playlist serviceList = activity.audioService.getPlaylist();
                    boolean sameList = activity.playlist.isSame(serviceList);
                    AudioItem currentItem;
                    // Without the same list in the service, an empty item stands in for the
                    // current one, so no track counts as current.
                    if (sameList) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    int i, n;
                    n = activity.playlist.size();
                    for (i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        String uri;
                        CacheItem cacheItem;
                        CacheItem.CacheState cacheState;
                        if (item == null) {
                            continue;
                        }
                        uri = item.uri;
                        boolean currentTrack = item.isSameTrack(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            cacheItem
                                    = activity.audioCacheService.getCacheItem(uri);
                            // A downloaded flag is kept only while caching is enabled and the file
                            // still exists; a DOWNLOADED state without the flag is confirmed when
                            // the file exists and reset to NONE otherwise.
                            if (cacheItem.downloaded) {
                                if (!autoCacheEnable
                                        || !isFileCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state
                                    == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCacheEnable
                                        && isFileCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            cacheState = cacheItem.state;
                            // Queued records are queued again when auto download is on and the
                            // item is cacheable and not a live stream.
                            if (clearListEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable()
                                        && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if (cacheState
                                    == CacheItem.CacheState.PLAYING || cacheState
                                    == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark left on a track that is not current
                                // in the active list becomes STOPPED.
                                if (!sameList || !currentTrack) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track is marked STREAMING, PLAYING or PAUSED to match the
                        // service; a stopped service leaves its record unchanged.
                        if (sameList && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the downloaded-file checks run.
                    int i, n;
                    n = activity.playlist.size();
                    for (i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        String uri;
                        CacheItem cacheItem;
                        if (item == null) {
                            continue;
                        }
                        uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            cacheItem
                                    = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (!autoCacheEnable
                                        || !isFileCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state
                                    == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCacheEnable
                                        && isFileCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task or one that changed nothing leaves the list as it is.
            if (!isCancelled() && result.booleanValue() &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter
                        = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
