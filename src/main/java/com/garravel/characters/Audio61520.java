/*
 * Runs a screen that lists audio tracks, drives a separately running playback service through
 * intents, and mirrors that service's state in a bottom bar of controls, a seek bar and a title
 * line. The playlist is built either straight from resource arrays or by a playlist-manager
 * service that loads, expands and saves it, with results arriving as local broadcasts. A bound
 * connection supplies the live player object, so most handlers check audioService for null and
 * compare playlists with isSame before acting. Long-press menus lead to track-info dialogs,
 * sharing, caching actions and setting a track as a system sound through a chain of permission
 * checks whose pending request is kept in two fields. Binding and receiver registration happen in
 * onStart and are undone in onStop, so service events only reach the screen while it is visible.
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

public class Audio61520 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /** Identifiers for storing data in the android.app.Activity bundles. */
    private static final String BUNDLE_LAST_ERROR_HTML = "LastBad7Html";
    private static final String BUNDLE_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Saved under this key is refreshPending, which records that refresh progress was asked for
     * before the refresh menu item existed, so a recreated screen can start it again once
     * onCreateOptionsMenu has run.
     */
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    // Analytics identifiers.
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";

    /** Identifiers for dialogs. */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Managed-dialog ids for showDialog. The platform calls onCreateDialog once per id until
     * removeDialog drops it, and onPrepareDialog every time the dialog is shown, which is why the
     * lookup for DIALOG_GETTING_TRACK_INFO starts in onPrepareDialog rather than where the dialog
     * is requested.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;

    /** Identifiers for requesting permissions. */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    /**
     * The first three codes also tell which sound to set: requestRingtoneAccess and
     * onRequestPermissionsResult map 1, 2 and 3 to RingtoneManager's ringtone, notification and
     * alarm types. The settings code is only handled in onActivityResult, after the system
     * write-settings screen returns.
     */
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    private static final int REQUEST_PERMISSION_WRITE_SYSTEM_SETTINGS = 50;

    /** Identifiers for Shared Preferences. */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys inside the com.garravel.characters.AudioActivity preferences file; the stored values
     * are enum constant names, which getShuffleMode and getRepeatMode turn back into enums with
     * valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // Private members for state retention
    volatile String lastHtml;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * this is set, and it is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Set by startRefreshProgress when no refresh menu item exists yet; onCreateOptionsMenu sees
     * it and calls startRefreshProgress again once the item is found, and stopRefreshProgress
     * always clears it.
     */
    private boolean refreshPending;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel; it is saved so the dialog's
     * text survives recreation, it makes onCreate request a playlist load with a zero maximum age,
     * and onSaveInstanceState only records the scroll offset while it holds.
     */
    boolean infoShowing;

    // Private members for accessing dialogs and cached data
    private View trackInfoView;
    /**
     * Text for the track-info dialog sections; onPrepareDialog hides a section's heading, divider
     * and text together whenever its field is null or empty.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), read by onPrepareDialog to pick the lookup, saved
     * across recreation, and cleared when the result is shown, the lookup is cancelled or the
     * screen is destroyed.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    // Private members for playlist
    private Playlist playlist;
    /**
     * Asks refreshPlaylistView or the service connection to start track 0; onCreate sets it false,
     * and every branch that acts on it resets it to false.
     */
    private boolean playFirstTrack;
    private PlayerType streamType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the resource id returned by AppColors.getDefaultColor, which in the shown code is the
     * application's label resource; the share handlers turn it into text with AppColors.getLabel.
     * -1 means not resolved yet.
     */
    int themeStyle = -1;

    // Private members for requesting and receiving permissions.
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    // Private members for controlling the audio service.
    private AudioService audioService;
    /**
     * serviceBindRequested stops onStart and playTrackAt from binding twice while a bind is still
     * in flight; serviceBound only turns true in onServiceConnected. onStop clears both after
     * unbinding, so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Local broadcasts stay within the app's process; the three receivers below are registered
     * through this manager in onStart and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Private members for cache service, if any.
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheConnectionHolder pendingTask;
    private CacheSyncTask cacheTask;

    // Private members for UI elements and supporting data
    private Toast toast = null;
    /**
     * Colours for the bottom bar: the active tint goes to play, pause, skip buttons, title and
     * times, the inactive tint to the shuffle and repeat indicators when they are off. Both start
     * as a mostly opaque white and are replaced in applyToolbarTheme.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    private int toolbarColor;
    /**
     * Switches for the long-press and options menu entries; onCreateItemContextMenu adds an entry
     * only when its switch is on, and onContextItemSelected checks the same switch again before
     * acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the platform calls while the activity
     * is being recreated for a configuration change, and cleared again in onPause.
     */
    private boolean retainingInstance;

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each tick shows or hides the current-time text and then flips blinkVisible, so
                // two ticks make one on-off cycle; stopBlinking halts the timer and forces the
                // view back to visible so it never stays hidden.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from lookup results run on the UI thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display at creation time, read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // Private members for the playlist view, controls, and status display
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // getCurrentPosition returns -1 when no position is known; the bar is then set
                    // to -1, which a SeekBar keeps at its minimum of 0, and the time reads 0:00.
                    int pos = audioService.getCurrentPosition();

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // The runnable reposts itself one second later only while the service is
                    // playing; once paused or stopped the chain ends, and updatePlaybackUi starts
                    // a new chain when a Playing state arrives.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Private members for misc other state
    private int autoPlayTrack = -1;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean sEnabled = true;

    /**
     * Builds the share text for one item: the title, then whichever of artist, album and year
     * exist in parentheses joined by commas, then for remote items a space and the uri. Example:
     * title Intro, no artist, album Live, year 1999 gives Intro (Live, 1999). An item without a
     * title falls back to its uri alone, and a null item or one with neither gives empty inner
     * text. The result always passes through the listening_to format string.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses appear only when at least one of the three fields is non-empty,
                // so a bare title stays as it is; with artist A and year Y the suffix is (A, Y).
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    } else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    } else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items also carry their address so the shared text points at the stream;
                // local items share only the description.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    text = title + item.uri;
                } else
                {
                    text = title;
                }
            } else
            {
                // Used when the item has no title: the uri alone, or empty inner text when that is
                // missing too.
                String url = item.uri;

                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Second step of setting a sound: makes sure WRITE_EXTERNAL_STORAGE is held, then starts the
     * set-ringtone service. requestCode is one of the three REQUEST_PERMISSION codes and
     * ringtoneType is the playlist position. Both are stored first because the permission answer
     * or the rationale dialog's buttons arrive later and read them back; when the permission is
     * already held the service starts at once and the pending pair is cleared.
     */
    private void requestRingtoneAccess(int requestCode, final int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show dialog explaining why we need to save files to disk
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // Uses the stored pendingRequestCode, which still equals
                                // requestCode because it was saved at the start of this method;
                                // onRequestPermissionsResult then maps the code to a sound type.
                                ActivityCompat.requestPermissions(Audio61520.this, perms, pendingRequestCode);
                                // We'll set the ringtone type in onRequestPermissionsResult()
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                String why = getString(R.string.file_save_permission_request);
                showConfirmDialog(why, listener, onCancelListener);
            } else
            {
                // We can request the permission.
                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, perms, requestCode);
                // We'll set the ringtone type in onRequestPermissionsResult()
            }
        } else
        {
            // We have the needed permission, start the service to set the ringtone.
            switch (requestCode)
            {
                case REQUEST_PERMISSION_ALARM:
                    startSetRingtoneService(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    startSetRingtoneService(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_RINGTONE:
                    startSetRingtoneService(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Shows the result of a track-info lookup for item, with info carrying stream details or null
     * or StreamInfo.empty(); onPrepareDialog calls it with the empty instance when a live URL is
     * not new. It clears the task fields first, then posts the dialog work to the handler so it
     * runs on the UI thread after the current call returns.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds a fresh one with a new cancel listener for the next lookup.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newline = System.getProperty("line.separator");

                    // Comparison with the empty instance is by reference; both cases show only the
                    // item's title and leave the Shoutcast section blank, which hides it in
                    // onPrepareDialog.
                    if (info == null || info == StreamInfo.empty())
                    {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    } else
                    {
                        // A current song title from the stream is placed two line breaks below the
                        // item's own title; an empty song title leaves the item title alone.
                        if (info.getSongTitle().length() > 0)
                        {
                            infoTitle = item.title + newline + newline + info.getSongTitle();
                        } else
                        {
                            infoTitle = item.title;
                        }

                        // Five lines of stream details: online or offline from info.status being
                        // nonzero, current and unique listeners, peak, maximum and bitrate, each
                        // followed by the platform line separator except the last.
                        String scText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        scText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                        scText += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        scText += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        scText += getString(R.string.metadata_bitrate, info.bitrate);

                        infoShoutcast = scText;
                    }

                    // Artist, album and year are always blanked on this path, so only the title,
                    // stream details and description sections can appear in the dialog.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    // A new result starts at the top; only a restored dialog uses a saved offset.
                    trackInfoScrollY = 0;
                    infoShowing = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Builds the long-press menu for row pos. Each entry's group id encodes the action and its
     * item id carries the row position, which onContextItemSelected reads back. Example:
     * long-pressing row 3 with every switch on and a phone-capable device adds groups 6, 1, 2, 3
     * and 4, all with item id 3. An out-of-range position adds nothing at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        if (playlist != null && playlist.isValidIndex(pos))
        {
            AudioItem item = playlist.getItem(pos);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is only offered when the row has an item; otherwise the header falls
                // back to a generic title and the remaining entries still appear.
                menu.add(6 , pos, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device that can take calls, as hasTelephony reports;
            // notification and alarm sounds do not.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, while the
     * cancel listener covers back presses and outside taps that pick no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when isPlaying is true and the service is playing this
     * screen's playlist; every other case shows play. The buttons are looked up once and cached,
     * and a layout lacking either one is skipped.
     */
    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        boolean controlTarget = false;

        if (isPlaying && isPlayingPlaylist())
        {
            controlTarget = true;
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (controlTarget)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (controlTarget)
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
     * True only for a non-null url that differs from lastHtml; a null url gives false.
     */
    private boolean isNewUrl(String url)
    {
        if (url != null && !url.equals(lastHtml))
        {
            // url not equals lastHtml, so go ahead and get the info!
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * True only with a bound cache service, a non-empty key and an existing file at the path the
     * service gives for that key; CacheSyncTask passes a cache item's fileName as the key.
     */
    private boolean isCachedFileAvailable(String key)
    {
        return cacheService != null && key != null && key.length() > 0 && new File(cacheService.getCachedPath(key)).exists();
    }

    /**
     * Applies the mode to both the screen's playlist and the service's, persists it and optionally
     * shows a toast. Shuffling reorders a list; when the service holds a playlist already in the
     * same order as ours, for instance the same object just shuffled above, it is not shuffled a
     * second time, which would leave the screen and the player with different orders.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        boolean isSame = false;

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist playlist2 = null;

        if (audioService != null)
        {
            playlist2 = audioService.getPlaylist();
        }

        if (playlist2 != null)
        {
            playlist2.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    isSame = playlist2.hasSameOrder(playlist);
                }

                if (!isSame)
                {
                    playlist2.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Store shared preference so we remember previous play mode
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                // commit writes synchronously, so the next getShuffleMode, for example in
                // onPrepareOptionsMenu, already reads the new mode.
                edit.putString(PLAYLIST_MODE, shuffleMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL, and any unlisted mode through the shared default label, resets the shuffle
     * drawable with the inactive tint; SHUFFLE keeps whatever drawable is set and uses the active
     * tint. A layout without the indicator is left untouched.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        int tint;

        // Get reference to the image view.
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleView == null)
        {
            return;
        }

        switch (shuffleMode)
        {
            default:
            case SEQUENTIAL:
                // Set the appropriate icon.
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = inactiveTint;
                break;
            case SHUFFLE:
                tint = activeTint;
                break;
        }
        shuffleView.setColorFilter(tint, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * Chooses the indicator drawable per mode: the repeat-one icon for ONE_TRACK and the plain
     * repeat icon for the rest, with the active tint for ONE_TRACK and ALL_TRACKS and the inactive
     * tint for OFF or any other value.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // Get references to the image and text boxes.
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatView == null)
        {
            return;
        }

        int tint;

        switch (repeatMode)
        {
            case OFF:
                // Set the appropriate icon.
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = inactiveTint;
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = activeTint;
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                repeatView.setColorFilter(tint);
                tint = activeTint;
                break;
            default:
                // Set the appropriate icon.
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = inactiveTint;
                break;
        }
        repeatView.setColorFilter(tint, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on the service player, then on the screen's playlist, redraws the icon,
     * persists the name and optionally shows a toast; each target is skipped when it is null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Store shared preference so we remember previous play mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                String modeName = repeatMode.name();
                edit.putString(REPEAT_MODE, modeName);
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Empty or null messages show nothing, which lets setShuffleMode and setRepeatMode be called
     * with null from the options menu without a toast.
     */
    private void showToast(String message)
    {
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

    /**
     * First step when the app may not change system settings: explains why, then on OK opens the
     * system screen for this package's write-settings right with
     * REQUEST_PERMISSION_WRITE_SYSTEM_SETTINGS. The code and position are stored beforehand
     * because the answer comes back in onActivityResult, which then continues with
     * requestRingtoneAccess.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // We can ask the user to launch the Settings activity to grant the permission.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri makes the system screen open directly on this app's
                        // entry instead of a list of all apps.
                        intent.setData(Uri.parse("package:com.garravel.characters"));

                        // We'll start the new activity and continue onActivityResult().
                        startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SYSTEM_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, onClickListener, onCancelListener);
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

    /**
     * Works out the bottom bar colours and applies them. With primaryColor -1 the toolbar_theme
     * attribute is resolved and, if present, its primary colour becomes the active tint; otherwise
     * the current active tint stays. The inactive tint starts equal to the active one and is then
     * replaced by the theme's secondary colour when a toolbar theme exists. Example: -1 with a
     * theme present gives active = theme primary and inactive = its secondary colour derived from
     * that primary.
     */
    private void applyToolbarTheme(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeResourceId != 0)
            {
                Context themedContext = ThemeUtils.createThemedContext(this, themeResourceId);
                primaryColor = ThemeUtils.getPrimaryColor(themedContext);
                activeTint = primaryColor;
            }

        } else
        {
            activeTint = primaryColor;
        }

        // Without a toolbar theme both tints end up equal, so the shuffle and repeat indicators
        // look the same whether on or off.
        inactiveTint = activeTint;

        int secondaryColor;
        int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeResourceId != 0)
        {
            Context themedContext = ThemeUtils.createThemedContext(this, themeResourceId);
            secondaryColor = ThemeUtils.getSecondaryColor(themedContext, activeTint);
            inactiveTint = secondaryColor;
        }

        // Playback buttons, title and both time labels take the active tint, while the shuffle and
        // repeat indicators take the inactive one; any view missing from the layout is skipped.
        ImageView control = (ImageView)findViewById(R.id.play);

        if (control != null)
        {
            control.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView)findViewById(R.id.pause);

        if (control != null)
        {
            control.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);

        if (tv != null)
        {
            tv.setTextColor(activeTint);
        }

        tv = (TextView)findViewById(R.id.time_current);

        if (tv != null)
        {
            tv.setTextColor(activeTint);
        }

        control = (ImageView)findViewById(R.id.prev);

        if (control != null)
        {
            control.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView)findViewById(R.id.next);

        if (control != null)
        {
            control.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView)findViewById(R.id.indicator_shuffle);

        if (control != null)
        {
            control.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView)findViewById(R.id.indicator_repeat);

        if (control != null)
        {
            control.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);

        if (tv != null)
        {
            tv.setTextColor(activeTint);
        }
    }

    /**
     * Gives audio_event: the lower-cased activity type followed by _event.
     */
    private static String getAnalyticsEventName()
    {
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its display name for error toasts; any other value throws
     * IllegalArgumentException, and the callers in this class only pass the three supported types.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that trackIndex
     * names an item, that the item is not a live stream, and that a ringtone is not requested on a
     * device without telephony; each failure shows its own long toast. Only when all pass does
     * SetRingtoneService start, with the item, the playlist's folder and the RingtoneManager type
     * as extras.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else
            {
                // An out-of-range index yields null, reported as a failure to get the selected
                // item rather than throwing.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item == null)
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.type.isLiveStream())
                {
                    String typePart = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typePart), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else
                {
                    // SetRingtoneReceiver listens for the RINGTONE_SET and ERROR broadcasts that
                    // carry the outcome of this request.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.garravel.characters.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.garravel.characters.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.garravel.characters.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                }
            }
        } else
        {
            String typePart = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typePart), Toast.LENGTH_LONG).show();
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

    /**
     * Starts row itemIndex: moves the playlist's current index, hands the playlist to the service
     * with retries reset and auto-play off, and sends the play action with the index. Nothing is
     * sent when the adapter has no item at that row or the service is not connected yet.
     * trackTitleView is cleared so updatePlaybackUi looks the view up again and rewrites the title
     * from the service's now-playing text.
     */
    private void playTrackAt(int itemIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(itemIndex);
        }

        // Start playing audio with the service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.garravel.characters.extra.TRACK_INDEX", itemIndex);

                startService(intent);

                trackTitleView = null;

                // After a lost connection, binds again with the same play intent and lets
                // onServiceConnected refresh the screen; while bound, the screen is refreshed at
                // once.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // A negative position means the click did not map to a row and is ignored.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio61520_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The base class sends Up to the first class name in this array, and isParentReachable checks
     * that same first entry.
     */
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

    /**
     * ParentChecker answers true when activity_000_classes has a first entry that is not this
     * class's own name, which turns on the toolbar's Up arrow.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The result code is not read: whether the user granted the right is taken from
     * canWriteSettings. When it is granted and a request is still pending, the flow continues with
     * the storage permission step; otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_WRITE_SYSTEM_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    {
                        requestRingtoneAccess(pendingRequestCode, pendingRingtoneType);
                    }
                } else
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the bottom bar. Play, pause and stop are only sent while the service is connected;
     * previous and next go to the service when it plays this playlist and otherwise just move the
     * local selection; the two indicators change the stored modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int id = v.getId();

        // Plays the playlist's current index, or 0 without a playlist, after handing the playlist
        // to the service with retries reset.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.garravel.characters.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev)
        {
            // When the service is not playing this list, the playlist's own index moves and the
            // rows are redrawn, so the next play starts from the new track.
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle)
        {
            // Toggles between the two modes; any mode other than SEQUENTIAL switches back to
            // sequential.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced by a
            // toast.
            final Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches on the entry's group id, with the row position read from its item id. Groups 1 to
     * 4 and 6 match those added by onCreateItemContextMenu; 11 to 19 handle download, cache and
     * playback actions for the row. An item id of -1 or an unknown group goes to the superclass.
     * Most branches return true even when nothing could be done, so the event is consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int pos = menuItem.getItemId();

        if (pos == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int type = menuItem.getGroupId();
        Intent shareIntent = null;
        AudioItem item;

        switch (type)
        {
            // Shares the row's description as plain text through the system chooser; a missing
            // playlist or item gets an error toast and falls through to the final return true.
            case 4:
                // Share.
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        item = playlist.getItem(pos);
                        if (item != null)
                        {
                            String text = describeItem(item);
                            String theme = "";

                            // Falls back to the app label from themeStyle when the description
                            // comes out empty.
                            if (text.length() == 0)
                            {
                                theme = AppColors.getLabel(this, themeStyle);
                                text = getString(R.string.listening_to, theme);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Checks the system write-settings right first; without it the user is sent to grant
            // it, and the flow continues from onActivityResult. Groups 2 and 3 below follow the
            // same path with their own request codes.
            case 1:
                // Ringtone.
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneAccess(REQUEST_PERMISSION_RINGTONE, pos);
                    } else
                    {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, pos);
                    }
                    return true;
                }
                break;
            case 2:
                // Notification.
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneAccess(REQUEST_PERMISSION_NOTIFICATION, pos);
                    } else
                    {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, pos);
                    }
                    return true;
                }
                break;
            case 3:
                // Alarm.
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneAccess(REQUEST_PERMISSION_ALARM, pos);
                    } else
                    {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, pos);
                    }
                    return true;
                }
                break;
            // Stores the item and opens the progress dialog; the lookup itself starts in
            // onPrepareDialog, which reads trackInfoItem.
            case 6:
                // Track info.
                if (playlist != null)
                {
                    item = playlist.getItem(pos);
                    if (item != null)
                    {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Downloads a cacheable, non-live track and plays it when done. It builds the play
            // intent to be fired later, with the row, the playlist id, the playlist manager's
            // action prefix, the title and a pending intent that reloads Audio61520_playlist.json.
            // Each PendingIntent gets a fresh code from RequestCodes.next(), since one with the
            // same code and an equal intent would be reused with its old extras.
            case 11:
                // Play (download).
                if (playlist != null)
                {
                    item = playlist.getItem(pos);

                    if (item != null && item.isCacheable() && !item.type.isLiveStream())
                    {
                        int requestCode = RequestCodes.next();
                        Playlist curPlaylist = playlist;
                        String title = item.title;
                        Intent intent = new Intent("com.garravel.characters.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.garravel.characters.extra.TRACK_INDEX", pos);
                        intent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
                        if (curPlaylist != null)
                        {
                            intent.putExtra("com.garravel.characters.extra.PLAYLIST_ID", curPlaylist.id);
                        }
                        intent.putExtra("com.garravel.characters.extra.PLAYLIST_MANAGER_PREFIX", Audio61520_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.garravel.characters.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio61520_PlaylistManager.createLoadIntent(this, "Audio61520_playlist.json");

                        intent.putExtra("com.garravel.characters.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (autoPlayPendingIntent != null)
                        {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with the uri, auto-play on and the pending play
                            // intent starts the service.
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri, false, true, autoPlayPendingIntent);
                            } else
                            {
                                intent = new Intent("com.garravel.characters.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garravel.characters.extra.FROM_URI", item.uri);
                                intent.putExtra("com.garravel.characters.extra.AUTOPLAY", true);
                                intent.putExtra("com.garravel.characters.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);

                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Queues a plain download with auto-play off, again directly when the cache service is
            // bound and through a DOWNLOAD intent otherwise; live and non-cacheable items are
            // ignored.
            case 12:
                // Download.
                if (playlist != null)
                {
                    item = playlist.getItem(pos);

                    if (item != null && item.isCacheable() && !item.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(item.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.garravel.characters.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.garravel.characters.extra.FROM_URI", item.uri);
                        intent.putExtra("com.garravel.characters.extra.AUTOPLAY", false);

                        startService(intent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                // Cancel download.
                if (playlist != null && cacheService != null)
                {
                    item = playlist.getItem(pos);

                    if (item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                // Play.
                playTrackAt(pos);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause, like stop below, only acts when the service is playing this playlist and pos
            // is its current index, so a long-press on another row never interrupts the playing
            // track.
            case 16:
                // Pause
                if (audioService != null)
                {
                    boolean controlTarget = false;

                    if (playlist != null && playlist.isSame(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(pos))
                        {
                            controlTarget = true;
                        }
                    }
                    if (controlTarget)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                // Stop
                if (audioService != null)
                {
                    boolean controlTarget = false;

                    if (playlist != null && playlist.isSame(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(pos))
                        {
                            controlTarget = true;
                        }
                    }
                    if (controlTarget)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // On the track that is playing, seeks to 0 and resets the stored progress; on any
            // other row only the stored progress in the cache is reset. Rows are redrawn only when
            // something changed.
            case 18:
                // Restart (seek to 0)
                if (audioService != null && playlist != null)
                {
                    boolean progressChanged = false;

                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(pos), 0);
                        }
                        progressChanged = true;
                    } else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(pos), 0);
                        progressChanged = true;
                    }
                    if (progressChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the row's cached file, directly or through a DELETE intent to the cache
            // service.
            case 19:
                // Delete from cache.
                if (playlist != null)
                {
                    item = playlist.getItem(pos);
                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCached(item.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.garravel.characters.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.garravel.characters.extra.FROM_URI", item.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Called when the Activity is first started.
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate sets the layout through setContentView() and the toolbar, so every
        // findViewById below can find views.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio61520_activity_title);

        // Inflate the bottom music control section.
        ViewStub bottomStub = (ViewStub)findViewById(R.id.music_controls);

        // Swaps the stub for the music_controls layout; an inflated id of -1, the value of
        // View.NO_ID, leaves the inflated root with the id its own layout gives it.
        if (bottomStub != null)
        {
            // Set the layout.
            bottomStub.setLayoutResource(R.layout.music_controls);

            // Set the inflated layout ID. Currently there isn't one.
            bottomStub.setInflatedId(-1);

            // Finally, inflate the view stub.
            if (bottomStub.inflate() == null)
            {
                bottomStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton control = (ImageButton)findViewById(R.id.prev);

        if (control != null)
        {
            control.setOnClickListener(this);
        }

        control = (ImageButton)findViewById(R.id.next);

        if (control != null)
        {
            control.setOnClickListener(this);
        }

        control = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (control != null)
        {
            control.setOnClickListener(this);
        }

        control = (ImageButton)findViewById(R.id.indicator_repeat);

        if (control != null)
        {
            control.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the label resource id is what the share fallback turns into
        // text.
        if (themeStyle == -1)
        {
            themeStyle = AppColors.getDefaultColor(this);
        }

        boolean doRefresh = false;

        // Restore state from the saved bundle.
        if (savedInstanceState != null)
        {
            // Restores the track-info dialog's state; a restored trackInfoItem means a lookup was
            // still running, and doRefresh makes the playlist load below ignore any cached copy.
            infoShowing = savedInstanceState.getBoolean(BUNDLE_IS_SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(BUNDLE_LAST_ERROR_HTML);

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(BUNDLE_TRACK_INFO_ITEM);

            if (trackInfoItem != null)
            {
                doRefresh = true;
            }

            infoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);

            // Puts the saved status line back at once, before the service connects and
            // updatePlaybackUi may rewrite it.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);

            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        // Get arguments from Intent.
        Intent intent = getIntent();

        if (intent != null)
        {
            // AutoPlayTrack names a row to start once the playlist and service are both ready; -1
            // means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // When the playlist manager is idle the playlist is either loaded or built here; when it
        // is busy, its broadcasts will deliver the playlist later.
        if (!Audio61520_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio61520_track_types, R.array.Audio61520_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Cached playlists up to 86,400,000 ms, one day, old are accepted; with a dialog
                // showing or a restored lookup the maximum age is 0. The result arrives as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                long maxSecs = 86400000L;

                if (infoShowing || doRefresh)
                {
                    maxSecs = 0L;
                }

                Intent loadIntent = new Intent("com.garravel.characters.Audio61520.PlaylistManager.action.LOAD", null, this, Audio61520_PlaylistManager.class);
                loadIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61520_playlist.json");
                loadIntent.putExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSecs);

                startService(loadIntent);
            } else
            {
                // File system playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A fixed playlist comes straight from the resource arrays of files, titles,
                // descriptions and types, with the stored shuffle and repeat modes, and is shown
                // at once.
                builder.assetPath = "Audio61520/playlist_463227_492409_61520";
                builder = builder.fromResources(this, R.array.Audio61520_track_files, R.array.Audio61520_track_titles, R.array.Audio61520_track_descriptions, R.array.Audio61520_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        } else
        {
            // On a fresh start the expandable flag is worked out again; after recreation the
            // restored values stand. A running expansion shows refresh progress.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio61520_track_types, R.array.Audio61520_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio61520_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Runs the theme path for the bar colours; the toolbar colour handed over later through
        // onToolbarSwatchReady applies them again.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the two managed dialogs: an indeterminate progress dialog for a running lookup and an
     * alert that hosts the inflated track-info layout.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog ret = null;

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Backing out of the progress dialog interrupts the running lookup task and clears
                // it, and removes the dialog so the next lookup starts with a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                ret = progress;
                break;
            case DIALOG_SHOW_TRACK_INFO:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                // OK and cancel both clear infoShowing, so a recreated screen does not show the
                // dialog again.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        infoShowing = false;
                    }
                });

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        infoShowing = false;
                    }
                };
                builder.setOnCancelListener(cancelListener);

                ret = builder.create();
                break;
            default:
                ret = super.onCreateDialog(id);
        }

        return ret;
    }

    /**
     * Inflates the list menu; the share item becomes an always-visible action with its own icon
     * when shareAsAction is set and is removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; its reference is kept so
        // startRefreshProgress and stopRefreshProgress can reach it, and a pending start is
        // applied now.
        if (!needRefreshAction)
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending)
            {
                startRefreshProgress();
            }
        }

        // The base method adds the About entry; showSettings is false here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * Interrupts a running lookup so its result does not arrive for a destroyed screen, and drops
     * the item and the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; items not marked handled go to the base class, which covers Up and
     * About.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int id = item.getItemId();

        // Refresh stores the scroll position and player state first, then asks the playlist
        // manager to expand the playlist again.
        if (id == R.id.refresh)
        {
            savePlaybackState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;
        } else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.goto_current_track)
        {
            handled = true;

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.share)
        {
            Intent shareIntent = null;
            String text = "";

            if (audioService != null && audioService.isPrepared())
            {
                String trackTitle = audioService.getNowPlayingText();

                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem currentItem = playlist.getCurrentItem();
                text = describeItem(currentItem);
            }

            // With nothing known, the text falls back to the app label wrapped in listening_to, so
            // the share never sends empty text.
            if (text.length() == 0)
            {
                String theme = AppColors.getLabel(this, themeStyle);

                text = getString(R.string.listening_to, theme);
            }

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(shareIntent);

            handled = true;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            } else
            {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list scroll position, player state and current track whenever the screen
        // leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * For the info dialog, fills every section from the cached fields; for the progress dialog,
     * starts the lookup that ends in showTrackInfo. This runs each time a dialog is shown,
     * including when a recreated screen shows it again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView tv;

        if (id == DIALOG_SHOW_TRACK_INFO)
        {
            if (infoShowing && trackInfoView != null)
            {

                // An empty title shows the track_has_no_title text instead.
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    tv.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, Shoutcast and description sections all follow one pattern:
                // heading, divider and text are shown together when the field has text and hidden
                // together otherwise, and each view may be absent from the layout.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(infoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(infoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(infoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (infoShoutcast != null && infoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(infoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (infoDescription != null && infoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(infoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable because the scroll view
                        // has no content height until after layout; scrolling sooner would be
                        // clamped to 0.
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            scrollview.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // A null trackInfoItem means there is nothing to look up, and the error runnable is
            // posted instead of starting a task.
            AudioItem item = trackInfoItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A live stream is queried only when isNewUrl says its address is new;
                    // otherwise showTrackInfo runs at once with the empty info, showing just the
                    // title.
                    if (isNewUrl(item.uri))
                    {
                        trackInfoItem = item;
                        AudioItemListener callback = new AudioItemListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else
                {
                    trackInfoItem = item;
                    AudioTrackInfoCallback callback = new AudioTrackInfoCallback(this, item);

                    // Asset items are opened relative to the playlist's folder when one is set:
                    // folder f with uri a.mp3 opens f/a.mp3. AssetInfoTask closes the descriptor
                    // when it finishes.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                url = folder + "/" + url;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                            // Opening the asset failed; retry.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new AudioItemRunnable(this, item));
                            }
                        }
                    } else
                    {
                        // Items that are neither live nor assets are read from their uri by
                        // LocalInfoTask.
                        LocalInfoTask localTask = new LocalInfoTask(callback);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
            } else
            {
                if (handler != null)
                {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Runs before each showing of the menu and ticks the radio items that match the stored shuffle
     * and repeat modes; OFF and unknown repeat modes tick the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                int checkItemId = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL)
                {
                    checkItemId = R.id.shuffle_mode_on;
                }

                MenuItem item = subMenu.findItem(checkItemId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                int checkItemId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                    default:
                        break;
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(checkItemId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the request code to a RingtoneManager type and sets the sound for the pending position
     * when the first result is granted; an empty result array counts as denied. The pending pair
     * is cleared after every answer, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists call AdManager.resume when the screen comes back from being
        // stopped.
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
        retainingInstance = true;

        Object o = super.onRetainCustomNonConfigurationInstance();

        return o;
    }

    /**
     * Saves the dialog fields, refresh flags and status line; onCreate reads them back under the
     * same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable(BUNDLE_TRACK_INFO_ITEM, trackInfoItem);
        }
        outState.putString(BUNDLE_LAST_ERROR_HTML, lastHtml);

        outState.putBoolean(BUNDLE_IS_SHOWING_TRACK_INFO, infoShowing);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is written and onCreate restores 0.
        if (infoShowing && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_TRACK_INFO_TITLE, infoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, infoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, infoDescription);

        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type preference, binds the playback service if no bind is active or
     * pending, registers the three local receivers, and refreshes the controls, which show the
     * idle state until the service connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the desired stream type from the preferences.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound)
        {
            if (!serviceBindRequested)
            {
                serviceBindRequested = true;

                // Start AudioService.
                Intent intent = new Intent("com.garravel.characters.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, so there is at most one registration per start-stop cycle.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garravel.characters.broadcast.STATE_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.POSITION_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.TRACK_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garravel.characters.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garravel.characters.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garravel.characters.Audio61520.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garravel.characters.Audio61520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garravel.characters.Audio61520.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garravel.characters.Audio61520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garravel.characters.Audio61520.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, unbinds
     * without stopping playback, and unregisters every receiver, so no broadcasts reach a hidden
     * screen.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio61520_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the playback service, but don't stop playback -- the activity has left the foreground.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // Cached views are dropped so the next updatePlaybackUi and setTrackTitle look them up
        // again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Receives the toolbar's background colour, or -1 when it is not a plain colour, and paints
     * the music bar with it; the base class passes -1 as the text colour, which sends
     * applyToolbarTheme down its theme path. An opaque white background has the int value -1 too
     * and is treated as unknown.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int txtColor)
    {
        if (bgColor != -1)
        {
            toolbarColor = bgColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(txtColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before Android 6.0 changing system settings needs no runtime grant, so the answer is true
     * there; from 6.0 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        } else
        {
            return true;
        }
    }

    private boolean hasTelephony()
    {
        // Determine if the device can make calls. It could be false with Wi-Fi only devices.
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // With no telephony service available the device is assumed to take calls, so the ringtone
        // entry stays.
        if (telManager == null)
        {
            return true;
        } else
        {
            return (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
    }

    /**
     * Starts the refresh indicator through MenuItemCompat.b when the refresh item exists;
     * otherwise only records the request in refreshPending for onCreateOptionsMenu to replay.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.b(refreshMenuItem);
            refreshPending = false;
        } else
        {
            refreshPending = true;
        }
    }

    /**
     * Calls MenuItemCompat.a on the refresh item when it exists and clears refreshPending in every
     * case.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.a(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The manager first receives an empty playlist carrying the asset path, source,
     * stored modes and owner class; the result comes back as PLAYLIST_EXPANDED or an ERROR
     * broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.garravel.characters.Audio61520.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio61520_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetPath = "Audio61520/playlist_463227_492409_61520";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio61520_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILES_RES_ID", R.array.Audio61520_track_files);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio61520_track_titles);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio61520_track_descriptions);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio61520_track_types);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61520_playlist.json");
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the list adapter on first use or hands it the current playlist, scrolls to the saved
     * row, and then may start playback once both a playlist and the service exist.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio61520);
            recyclerView.setAdapter(adapter);
        } else
        {
            PlaylistAdapter customAdapter = (PlaylistAdapter)adapter;

            if (customAdapter != null)
            {
                customAdapter.setPlaylist(playlist);
            }
        }

        // listIndex lives in the activity's own preferences, written by savePlaybackState, not in
        // the shared modes file from getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);

            if(layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        // Auto-play starts a track only when the service is stopped, or paused on another
        // playlist, so a paused track of this playlist is never restarted. Example: AutoPlayTrack
        // 2 with the service stopped plays row 2, and the request is cleared either way.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isService = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isService))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else
            {
                if (!playFirstTrack)
                {
                    return;
                }

                boolean isService = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isService))
                {
                    playTrackAt(0);
                }
            }
            playFirstTrack = false;
        }
    }

    /**
     * The shared file for shuffle and repeat modes; the name is fixed, not tied to this screen, so
     * the modes are shared with any other screen that uses the same name.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("com.garravel.characters.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored; valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The fallback chain of
     * playlist, service and OFF is used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // Get shared preferences so we can retrieve the user's preferred play mode.
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // Load the play mode preference.
            String modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            } else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        // Get shared preferences so we can retrieve the user's preferred play mode.
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // Load the play mode preference.
            String modeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            } else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Records the first fully visible row, 0 when none is fully visible, plus the playlist's
     * player state and current index; without a layout manager nothing is written.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            // Save scroll position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null)
                {
                    edit.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, this screen has a playlist, and the service's
     * playlist isSame as it; the play, pause, seek and broadcast handlers all gate on this.
     */
    private boolean isPlayingPlaylist()
    {
        if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()))
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Rebuilds the bottom bar from the service. When the service plays this playlist the seek bar
     * is enabled, its maximum set to the duration, times and title refreshed and the one-second
     * updater started; otherwise everything is reset to 0:00, the no_track title and the play
     * button. Without a seek bar in the layout nothing changes.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is only overwritten when no view is cached yet, no status exists,
                    // or it still shows no_track, so error text set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total.
                    int dur = audioService.getDuration();
                    String timeStr;
                    if (dur != -1)
                    {
                        timeStr = TimeFormatter.format(dur);
                    } else
                    {
                        timeStr = "0:00";
                    }
                    setTotalTimeText(timeStr);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call; only user drags seek, and
                // only while this playlist is playing, though the time text follows the drag in
                // either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser)
                    {
                        if (fromuser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static holder, so it is set before the SAVE intent
     * is sent; the outcome arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        // Save the playlist.
        Intent intent = new Intent("com.garravel.characters.Audio61520.PlaylistManager.action.SAVE", null, this, Audio61520_PlaylistManager.class);
        intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61520_playlist.json");

        Audio61520_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Only acts once the time view is known, leaving that view visible whenever blinking stops.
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
     * statusText is updated even when the view is missing, because it is what onSaveInstanceState
     * stores and updatePlaybackUi compares against.
     */
    private void setTrackTitle(String text)
    {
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

    /**
     * Hands the given playlist to the audio service, keeping the service's current track if it
     * belongs to the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service's playlist does not match the screen's but is the same list as
        // newPlaylist, the service's position is carried over: its current index is kept if it
        // still points at the playing item, otherwise the playing item is searched in newPlaylist
        // first by identity and then by uri. An index not found leaves newPlaylist's own current
        // index. Then the service's state is copied and newPlaylist handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.checkState();

                if (!servicePlaylist.matches((Object)playlist))
                {
                    if (!servicePlaylist.isSame(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        index = -1;

                        if (audioItem != null)
                        {
                            index = newPlaylist.indexOf(audioItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                    }
                    // Only a valid index is applied, so -1 from a failed search leaves
                    // newPlaylist's current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    // Private classes

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garravel.characters.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // A ringtone was set.
            } else if ("com.garravel.characters.SetRingtoneService.ERROR".equals(action))
            {
                // Could not set the ringtone.
            }
        }
    }

    // Nested classes.

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    /**
     * Applies playback broadcasts to the bottom bar; every event is ignored unless the service is
     * playing this screen's playlist, so another screen's playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.garravel.characters.broadcast.STATE_CHANGED".equals(action))
            {
                String info = intent.getStringExtra("com.garravel.characters.extra.STATE");
                intent.getIntExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
                // valueOf throws for a state name it does not know, and a missing extra throws
                // NullPointerException.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(info);

                switch (playerState)
                {
                    // Preparing shows the new now-playing title, the pause button and a reset seek
                    // bar and time, and stops any blink.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();

                        break;
                    // Paused shows the play button and starts blinking the current time until the
                    // next state change.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();

                        break;
                    // Stopped resets the bar and time and clears the title to empty text unless it
                    // already shows no_track; the seek bar is looked up again because onStop
                    // dropped it.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            info = "";
                            setTrackTitle(info);
                        }
                        break;
                    default:
                        break;
                }

                // Each state change redraws the rows so the adapter can show the current track's
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garravel.characters.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int progress = intent.getIntExtra("com.garravel.characters.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Show the new now-playing text.
                String info = intent.getStringExtra("com.garravel.characters.extra.NOW_PLAYING_TEXT");

                // Empty now-playing text shows no_track; new text that arrives while the player is
                // stopped and a title is already showing clears the title to empty text instead.
                if (info == null || info.length() == 0)
                {
                    info = getString(R.string.no_track);
                } else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        info = "";
                    }
                }
                setTrackTitle(info);
            } else if ("com.garravel.characters.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            } else if ("com.garravel.characters.broadcast.ERROR".equals(action))
            {
                // Error text from the service replaces the title line; an error without text
                // changes nothing.
                String text = intent.getStringExtra("com.garravel.characters.extra.ERROR_MESSAGE");

                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Audio service connection handling.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Stores the live service, refreshes the bar and resumes blinking for a paused track of
        // this playlist. Then it settles the playlist: an empty service gets ours, a service
        // holding the same list becomes the source of ours, and a different list is left playing.
        // A pending AutoPlayTrack row wins over playFirstTrack.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service object, read with get(); the cast
            // assumes AudioService.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null)
            {
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null)
            {
                // Get the playlist from the service, if it has one. Otherwise pass it ours.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSame(servicePlaylist))
                {
                    // Adopting the service's playlist object keeps the screen's current index and
                    // order in step with what is actually playing.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter customAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (customAdapter != null)
                    {
                        customAdapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack)
                {
                    playTrackAt(0);
                    playFirstTrack = false;
                }
            }

            // The indicators are redrawn from the stored preferences, not from either playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection handling.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Stores the cache service, then selects audio_cache.dat as its current file and loads and
        // merges the entries from Audio61520_cache.dat.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio61520_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Disconnecting also drops any pending cache task holder.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Handles the playlist manager's broadcasts: LOADED and EXPANDED install the manager's
     * playlist with the stored modes, NOT_LOADED starts an expansion, and an expansion error stops
     * the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garravel.characters.Audio61520.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Set the playlist for this activity.
                boolean fixPlaylist = false;

                // fixPlaylist is decided before the screen's playlist is replaced, comparing the
                // service against the old list; when the service had none, or had the old one, it
                // is given the new list afterwards.
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null)
                    {
                        fixPlaylist = true;
                    } else if (servicePlaylist.isSame(playlist))
                    {
                        fixPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over the loaded list through its static holder; a null holder
                // leaves the screen unchanged.
                Playlist curPlaylist = Audio61520_PlaylistManager.getCurrentPlaylist();

                if (curPlaylist != null)
                {
                    playlist = curPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving right after a load writes the list back with the current shuffle and
                    // repeat modes applied.
                    savePlaylist();

                    if (fixPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null)
                    {
                        if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.garravel.characters.Audio61520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved copy was usable, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.garravel.characters.Audio61520.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The playlist has been expanded. Get it from the Audio61520_PlaylistManager.
                boolean fixPlaylist = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null)
                    {
                        fixPlaylist = true;
                    } else if (servicePlaylist.isSame(playlist))
                    {
                        fixPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist curPlaylist = Audio61520_PlaylistManager.getCurrentPlaylist();

                if (curPlaylist != null)
                {
                    playlist = curPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (fixPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The indicator stops after any expansion result, even when the manager had no
                // playlist to hand over.
                stopRefreshProgress();
            } else if ("com.garravel.characters.Audio61520.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Playlist saved.
            } else if ("com.garravel.characters.Audio61520.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String info = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.STATUS");
                if (info != null)
                {
                    // The status names a PlaylistStatus constant; only an expansion error needs
                    // the indicator stopped, and a name that is not a constant makes valueOf
                    // throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(info);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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

    /**
     * Reconciles the cache service's records with the playlist in the background: download flags
     * are checked against files on disk and playing states against what the player is doing. It
     * returns whether any record changed so onPostExecute can redraw the rows on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio61520 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            String url;
            boolean itemsChanged = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                boolean matchesCurrent, sameAsCurrent;

                if (activity.audioService != null)
                {
                    sameAsCurrent = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // For a playlist the service is not playing, AudioItem.empty() is compared
                    // instead, which no real item is expected to match as the same track.
                    AudioItem audioItem = sameAsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            url = item.uri;
                            matchesCurrent = item.isSameTrack(audioItem);

                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                CacheItem.CacheState itemState;

                                // A record marked downloaded keeps that mark only while caching is
                                // enabled and its file exists; otherwise the mark is removed.
                                if (cacheItem.downloaded)
                                {
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                                itemState = cacheItem.state;

                                // With auto-download on, queued cacheable non-live items are
                                // queued again; a record left PLAYING or STREAMING for a track
                                // that is no longer the current one becomes STOPPED.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!sameAsCurrent || !matchesCurrent))
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                            // The current track of the playing list gets STREAMING, PLAYING or
                            // PAUSED from the player.
                            if (sameAsCurrent && matchesCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                } else
                                {
                                    // Neither playing nor paused: the record is left alone and no
                                    // change is counted.
                                    continue;
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                } else
                {
                    // audioService not available.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            url = item.uri;

                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                if (cacheItem.downloaded)
                                {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(url, false);
                                } else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // The result is boxed because the untyped task passes Object to onPostExecute.
            return new Boolean(itemsChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object param)
        {
            Boolean itemsChanged = (Boolean)param;

            // The rows are redrawn only when the task finished uncancelled, something changed, and
            // the list still exists.
            if (!isCancelled() && itemsChanged && activity.recyclerView != null)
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
