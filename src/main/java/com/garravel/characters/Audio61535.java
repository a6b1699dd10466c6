/*
 * Shows one playlist of audio tracks in a list, with play, pause, previous, next, shuffle and
 * repeat controls, and leaves the actual playback to a bound AudioService. Downloads go to
 * AudioCacheService, and playlist loading, expanding and saving go to Audio61535_PlaylistManager
 * through started-service intents; their results come back as local broadcasts. onStart binds the
 * player service and registers the three broadcast receivers, and onStop unbinds and unregisters
 * them, so service-driven UI updates arrive only between those two calls. Shuffle and repeat modes
 * are persisted as enum names in one shared preferences file. A pending ringtone-type request
 * keeps its request code and row index in two fields until it completes or is abandoned.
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
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the control buttons, and it receives row clicks and
 * row context-menu requests from PlaylistAdapter through the two adapter interfaces.
 */
public class Audio61535 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Preference key under which setShuffleMode stores the ShuffleMode constant name and
     * getShuffleMode reads it back.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Preference key under which setRepeatMode stores the RepeatMode constant name and
     * getRepeatMode reads it back.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Request code passed with the system write-settings screen; onActivityResult matches on it to
     * retry the pending sound-setting action.
     */
    private static final int REQUEST_CODE_SAVE_SETTINGS = 50;

    private static boolean sEnabled = true;

    /**
     * Filled in by playerConnection from the binder and null until the first bind completes;
     * nearly every caller checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * When this is null, the download, queue and delete actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheConnectionHolder cacheHolder;
    /**
     * Set true when the activity hands off a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingInstance;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields feed dialog 2 in onPrepareDialog and are written to and read from the
     * saved instance state, so the open dialog keeps its content across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null only while a fetch is pending, and a saved
     * non-null value makes onCreate treat track info as showing.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream URL in isNewUrl; when they match, the stream-info fetch is skipped
     * and empty stream info is shown. Being volatile, a write on any thread is visible to later
     * reads.
     */
    volatile String lastBadHtml;
    /**
     * -1 means unset; onCreate replaces it with the app's default color, and the share actions use
     * it to pick a fallback label.
     */
    int themeColor = -1;

    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
     * the title line may be refreshed or blanked.
     */
    private String statusText;
    /**
     * True when the track resources need the playlist manager to expand them; it decides between
     * loading the saved list or building one directly, and whether stopping saves the list.
     */
    private boolean playlistExpandable;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean autoPlayFirst;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu replays the request once the item is found.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh action in the options menu; it is only set where the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private int lastRotation = -1;
    private Toast toast;
    /**
     * serviceBinding and serviceBound together stop onStart from issuing a second bindService
     * while one is pending or active.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    /**
     * Both tint colors start at this value and are replaced in applyThemeColor once the toolbar
     * theme or the swatch color is known.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * True while the track info dialog should be populated; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * The pending sound-setting request (1 ringtone, 2 notification, 3 alarm) and its row index;
     * -1 in either means nothing pending.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * These menu switches are assigned only here, so every context-menu entry and the share action
     * are enabled.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Visibility phase for the blinking current-time text while paused; the blink runnable flips
     * it on each tick.
     */
    private boolean blinkOn;

    // Always true
    private static boolean shouldRefreshControls()
    {
        return true;
    }

    // Always false
    private static boolean isProgressDebugEnabled()
    {
        return false;
    }

    // Always true
    private static boolean shouldShowNowPlayingText()
    {
        return true;
    }

    // Always false
    private static boolean isCacheSyncEnabled()
    {
        return false;
    }

    /**
     * Builds the share text for one item. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)"; a remote item then gets " " and its uri appended. An item with no
     * title uses its uri alone, and a null item leaves the inner text empty before it is wrapped
     * in the listening_to format.
     */
    private String getNowPlayingText(AudioItem trackInfo)
    {
        String nowPlaying = "";
        if(trackInfo != null)
        {
            String trackTitle = trackInfo.title;
            if(trackTitle != null && trackTitle.length() > 0)
            {
                String album = trackInfo.album;
                String artist = trackInfo.artist;
                String year = trackInfo.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesised part lists album, artist and year in that order, joined by ",
                // ", and only the fields that are non-empty.
                if(hasAlbum || hasArtist || hasYear)
                {
                    trackTitle += " (";

                    if(hasAlbum)
                    {
                        trackTitle += album;
                        if(hasArtist)
                            trackTitle += ", " + artist;
                        if(hasYear)
                            trackTitle += ", " + year;
                    }
                    else if(hasArtist)
                    {
                        trackTitle += artist;
                        if(hasYear)
                            trackTitle += ", " + year;
                    }
                    else if(hasYear)
                        trackTitle += year;

                    trackTitle += ")";
                }

                // Remote items also carry their address, so a shared message still points to the
                // stream even when the title is known.
                if(trackInfo.isRemote())
                {
                    if(trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += trackInfo.uri;
                }

                nowPlaying = trackTitle;
            }
            else
            {
                String fileName = trackInfo.uri;
                if(fileName != null && fileName.length() > 0)
                    nowPlaying = trackInfo.uri;
            }
        }

        // Every path goes through this format, so the result includes the format's own wording
        // even when the inner text is empty.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Records the code and row first, so the rationale dialog and onRequestPermissionsResult can
     * find them later. Codes 1, 2 and 3 mean ringtone, notification and alarm. If storage write is
     * already granted, setAsSound runs at once and the pending pair is cleared.
     */
    private void requestStoragePermission(int code, int menuItemIndex)
    {
        permissionRequestCode = code;
        permissionItemIndex = menuItemIndex;

        // Check for the appropriate permission
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionState != PackageManager.PERMISSION_GRANTED)
        {
            // If we should show an explanation...
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // This is where we'll explain why the permission is needed, prior to calling requestPermissions
                String explanation = getString(R.string.file_save_permission_request);

                // OK requests the permission using the stored code, so the answer arrives in
                // onRequestPermissionsResult; the other button abandons the request by clearing
                // both pending values.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio61535.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the rationale with back or an outside tap also abandons the request,
                // so no stale index survives.
                showConfirmDialog(explanation, listener, new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface arg0)
                    {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
            }
            else
            {
                // Explanation not needed, just request it
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
            }
        }
        else
        {
            // These codes match the context-menu group ids for the three sound types; any other
            // code does nothing here.
            switch (code)
            {
                case 1:
                    setAsSound(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(menuItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Permission granted -- nothing more to do
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Fills the track info fields for an item and opens dialog 2. The pending task and item are
     * cleared first, so saved state no longer records an in-flight fetch. The UI work is posted to
     * the activity's handler, which was created on the thread that constructed the activity.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                public final void run()
                {
                    // Dismisses and discards the "getting track info" progress dialog before the
                    // result dialog opens.
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // The empty StreamInfo is recognised by reference, so only a real fetch result
                    // adds listener and bitrate lines.
                    if(info != null && info != StreamInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the stream reports a current song, the title becomes the item
                        // title, a blank line, and then the song title.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                            lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                        trackInfoTitle = item.title;

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // only stream info and the description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top rather than at a position restored
                    // for an earlier item.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog for id 2, which copies the fields
                    // just set into the dialog views.
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the muted secondary tint, SHUFFLE keeps the current icon
     * with the primary tint, and any other value falls back to the muted look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        int tint;
        Drawable icon;

        ImageButton shuffleIndiator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndiator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndiator.setImageDrawable(icon);
                    tint = secondaryColor;
                    break;

                case SHUFFLE:
                    tint = primaryColor;
                    break;

                default:
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndiator.setImageDrawable(icon);
                    shuffleIndiator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndiator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list. Turning shuffle on
     * reshuffles the local list, but the service list is reshuffled only when its order differs
     * from the local one, so a list already in the same order is not shuffled twice. The mode is
     * then shown, persisted, and optionally announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = null;
        if(audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }

        if(serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean sameList = playlist != null ? serviceList.hasSameOrder(playlist) : false;
                if(!sameList)
                    serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getSettings();
        SharedPreferences.Editor editor;
        if(settings != null)
        {
            editor = settings.edit();
            if(editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit writes synchronously, so a following getShuffleMode reads the new value.
                editor.commit();
            }
        }

        // The options menu passes null to change the mode silently; the indicator button passes a
        // message to show.
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in the secondary tint, ONE_TRACK the repeat-one icon in the
     * primary tint, and ALL_TRACKS the plain icon in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        int tint;
        Drawable icon;

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
        {
            switch (mode)
            {
                case OFF:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    tint = secondaryColor;
                    break;

                case ONE_TRACK:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    tint = primaryColor;
                    break;

                case ALL_TRACKS:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = primaryColor;
                    break;

                default:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }


            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local list, updates the indicator, persists the
     * constant name for getRepeatMode, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences settings = getSettings();

        SharedPreferences.Editor editor;
        if(settings != null)
        {
            editor = settings.edit();
            if(editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * separate cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * The argument means "playing": true hides play and shows pause. It is forced to false unless
     * the service holds this activity's playlist, so another list's playback never shows a pause
     * button here.
     */
    private void setPlayPauseVisible(boolean visible)
    {
        boolean play = visible;
        if(play && !isCurrentPlaylist())
            play = false;

        if(playButton == null)    // just in case...
            playButton = (ImageButton) findViewById(R.id.play);

        if(playButton != null)
        {
            if(play)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)    // just in case...
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if(pauseButton != null)
        {
            if(play)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null url is never new; any other url is new unless it equals lastBadHtml.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and the file at the cache
     * service's mapped path exists.
     */
    private boolean isCachedFilePresent(String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * Asks the user to grant system write-settings access. OK opens the system screen for this
     * package, and its result returns to onActivityResult under REQUEST_CODE_SAVE_SETTINGS, which
     * then continues with requestStoragePermission using the stored code and row.
     */
    private void requestWriteSettings(int code, int itemIndex)
    {
        permissionRequestCode = code;
        permissionItemIndex = itemIndex;

        String explanation = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.garravel.characters"));
                        startActivityForResult(permissionIntent, REQUEST_CODE_SAVE_SETTINGS);
                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        };

        showConfirmDialog(explanation,
            onClickListener,
            new DialogInterface.OnCancelListener()
            {
                public final void onCancel(DialogInterface arg0)
                {
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                }
            });
    }

    /**
     * Gives the incoming list to the service while keeping the service's current track. If the
     * service list does not match the activity's list and is not the same list as the incoming
     * one, the method returns without touching the service. Otherwise it recovers the current
     * index: the service's own index if it still points at the current item, or else a search of
     * the incoming list by item and then by uri. The player state is copied too.
     */
    private void mergeWithServicePlaylist(Playlist incomingList)
    {
        if(audioService != null && incomingList != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if(serviceList != null)
            {
                Playlist.checkState();
                if(!serviceList.matches((Object) playlist))
                {
                    if(!serviceList.isSame(incomingList))
                        return;

                    int trackIndex = serviceList.getCurrentIndex();
                    // An index of -1 or one that no longer points at the playing item means the
                    // index cannot be reused and must be searched for.
                    if(trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            trackIndex = incomingList.indexOf(currentItem);
                            if(trackIndex == -1)
                                trackIndex = incomingList.indexOfUri(currentItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }

                    // An index that is not found stays -1, fails the validity check, and leaves
                    // the incoming list's own current index unchanged.
                    if(incomingList.isValidIndex(trackIndex))
                        incomingList.setCurrentIndex(trackIndex);
                }
                incomingList.playerState = audioService.getState();
            }
            // This handover also happens when the service has no playlist yet, since only the
            // outer null checks guard it.
            audioService.setPlaylist(incomingList);
            audioService.retryCount = 0;
        }
    }

    /**
     * The service counts as playing this activity's list only when both lists exist and isSame
     * holds; the receivers and controls rely on this to ignore other playlists.
     */
    private boolean isCurrentPlaylist()
    {
        return audioService != null && playlist != null &&
            playlist.isSame(audioService.getPlaylist());
    }

    /**
     * System write access needs a runtime grant only from API 23 (M); older versions always report
     * true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE disables
     * ringtone actions.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhoneService = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasPhoneService = false;

        return hasPhoneService;
    }

    /**
     * One Toast is reused, so a rapid series of messages replaces the shown text instead of
     * stacking toasts.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Without a refresh menu item yet, only progressPending is set, and onCreateOptionsMenu calls
     * this again once the item is found.
     */
    private void startRefreshAnimation()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.b(refreshItem);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Clears progressPending in every case, so an animation requested before the menu existed is
     * dropped too.
     */
    private void stopRefreshAnimation()
    {
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.a(refreshItem);
        progressPending = false;
    }

    /**
     * Syncs the seek bar, time labels, title and play/pause buttons with the service. The seek bar
     * is looked up again on each call because onStop drops the cached reference. When the service
     * is not on this playlist, everything resets to a "no track" state and the list is redrawn.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if(audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only when there is no title view yet
                    // or the status is empty or "no track", so a title set by a broadcast is not
                    // overwritten.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    // -1 means the service cannot report a position, so the bar and label fall
                    // back to zero.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if(duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // Starts the once-a-second progress loop; progressRunnable reposts itself for
                    // as long as playback continues.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {

                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek; progress set in code also fires this
                        // callback and is ignored. The time label follows the drag even when the
                        // service is on another playlist.
                        if(fromUser && audioService != null)
                        {
                            if(isCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {

                    }
                });

                setPlayPauseVisible(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // recyclerView is set in onCreate and dereferenced here without a check, so this
                // must not run before onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * On bind, stores the service and syncs the controls, then reconciles playlists. If the
     * service already holds the same non-empty list, the activity adopts that object so index and
     * state are shared; if the service list is empty or missing, the service gets the activity's
     * list. A different non-empty service list is left alone. Pending auto-play then starts, and
     * the indicators reflect the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName component, IBinder binder)
        {
            // The binder exposes the service through serviceRef, and the activity keeps whatever
            // that reference returns.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateControls();
            isProgressDebugEnabled();

            if(audioService != null)
            {
                if(isCurrentPlaylist())
                {
                    // Resumes the blink effect when the bound service is already paused on this
                    // playlist.
                    if(audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }

            if(playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if(serviceList != null && serviceList.size() != 0)
                {
                    // If the two playlists match, preserve the service playlist.
                    if(playlist.isSame(serviceList))
                    {
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        isCacheSyncEnabled();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(playlistAdapter != null)
                            playlistAdapter.setPlaylist(serviceList);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                isCacheSyncEnabled();

                // A specific auto-play track takes precedence over playing the first track, and
                // both requests are consumed here.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if(autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        public final void onServiceDisconnected(ComponentName component)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, stores the cache service and has it load its cache files; on disconnect, clears
     * the bound flag and the holder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio61535_cache.dat");
            isCacheSyncEnabled();
        }

        public final void onServiceDisconnected(ComponentName component)
        {
            cacheBound = false;
            cacheHolder = null;
            isCacheSyncEnabled();
        }
    };

    /**
     * Receives the playlist manager's broadcasts for load, expand, save and error results, and
     * routes each to the matching update.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.garravel.characters.Audio61535.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // whether to hand the loaded playlist to the service
                boolean playTrack = true;
                if(audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)))
                    playTrack = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is handed over through the manager's static current-playlist
                // slot, not through the broadcast intent.
                Playlist incomingList = Audio61535_PlaylistManager.getCurrentPlaylist();

                if(incomingList != null)
                {
                    playlist = incomingList;
                    // Stored modes win over whatever the loaded list carried, so the user's last
                    // choice persists across loads.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync with the service's playlist
                    mergeWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // After a load the list is saved again through the manager, so the saved copy
                    // carries the modes just applied.
                    savePlaylistState();

                    if(playTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    shouldRefreshControls();
                    updateControls();
                    isProgressDebugEnabled();

                    if(audioService != null)
                    {
                        if(isCurrentPlaylist())
                        {
                            if(audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if(blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }
                    isCacheSyncEnabled();
                }
            }
            else
            {
                if("com.garravel.characters.Audio61535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                    // No saved list could be loaded, so the list is rebuilt from the track
                    // resources.
                    expandPlaylist();
                }
                else
                {
                    if("com.garravel.characters.Audio61535.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                    {
                        // whether to hand the expanded playlist to the service
                        boolean playTrack = true;
                        if(audioService == null ||
                            (audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)))
                            playTrack = false;

                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        // Same handling as a load, but without the save, since the expand intent
                        // already asks the manager to save afterwards.
                        Playlist incomingList = Audio61535_PlaylistManager.getCurrentPlaylist();

                        if(incomingList != null)
                        {
                            playlist = incomingList;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;

                            // Sync with the service's playlist
                            mergeWithServicePlaylist(playlist);
                            refreshList();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());

                            if(playTrack)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.retryCount = 0;
                            }
                            isCacheSyncEnabled();
                        }

                        // The refresh animation stops even when no list came back, so the spinner
                        // cannot stay running.
                        stopRefreshAnimation();
                    }
                    else
                    {
                        if("com.garravel.characters.Audio61535.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                        {
                        }
                        else
                        {
                            if("com.garravel.characters.Audio61535.PlaylistManager.broadcast.ERROR".equals(action))
                            {
                                // The status extra holds a PlaylistStatus constant name; a name
                                // that matches no constant makes valueOf throw
                                // IllegalArgumentException.
                                String code = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.STATUS");
                                if(code != null)
                                {
                                    PlaylistStatus statusCode = PlaylistStatus.valueOf(code);
                                    switch (statusCode)
                                    {
                                        case ERROR_SAVING:
                                        case ERROR_LOADING:
                                            break;

                                        // Only an expand failure needs UI work, because only
                                        // expansion started the refresh animation.
                                        case ERROR_EXPANDING:
                                            stopRefreshAnimation();
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            isCacheSyncEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.garravel.characters.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            {
                if("com.garravel.characters.SetRingtoneService.ERROR".equals(action))
                {
                }
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. Every broadcast is ignored unless the
     * service is playing this activity's playlist, so another list's playback never moves this
     * screen's seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!isCurrentPlaylist())
                return;

            if("com.garravel.characters.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.garravel.characters.extra.STATE");
                int playerType = intent.getIntExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState constant name; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    case Preparing:
                    {
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // The pause button shows during preparation, so the user can cancel before
                        // audio starts.
                        setPlayPauseVisible(true);
                        resetBlink();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Playing:
                    {
                        shouldRefreshControls();
                        updateControls();
                        setPlayPauseVisible(true);
                        resetBlink();
                    }
                    break;

                    case Paused:
                    {
                        // Paused shows the play button and starts the blinking of the current-time
                        // text.
                        setPlayPauseVisible(false);
                        if(blinkTimer != null)
                            blinkTimer.start();
                    }
                    break;

                    case Stopped:
                    {
                        if(seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if(seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        resetBlink();
                        // The title is blanked on stop, unless it already reads "no track".
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    }
                    break;
                }

                // The rows are redrawn after every state change, so per-row playing state stays
                // current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                if("com.garravel.characters.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The seek bar is null after onStop, and position updates are then dropped.
                    if(seekBar != null)
                    {
                        int position = intent.getIntExtra("com.garravel.characters.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                        isProgressDebugEnabled();
                }
                else
                {
                    String trackTitle;
                    if("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                    {
                        shouldShowNowPlayingText();
                        trackTitle = intent.getStringExtra("com.garravel.characters.extra.NOW_PLAYING_TEXT");
                        // An empty text becomes "no track". A non-empty text arriving while the
                        // service is stopped and a title is still shown blanks the title instead,
                        // matching the stopped-state handling above.
                        if(trackTitle == null || trackTitle.length() == 0)
                            trackTitle = getString(R.string.no_track);
                        else
                        {
                            if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                                trackTitle = "";
                        }
                        setTrackTitle(trackTitle);
                    }
                    else
                    {
                        if("com.garravel.characters.broadcast.TRACK_CHANGED".equals(action))
                        {
                        }
                        else
                        {
                            if("com.garravel.characters.broadcast.ERROR".equals(action))
                            {
                                // The error message is shown in the title line, and only when the
                                // broadcast carries one.
                                String trackName = intent.getStringExtra("com.garravel.characters.extra.ERROR_MESSAGE");
                                if(trackName != null)
                                    setTrackTitle(trackName);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and later
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if(trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if(trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resources. A bare playlist
     * carrying only the asset path, source, modes and owner is published through the manager's
     * static slot first, and the intent carries the resource array ids and the save file name,
     * with saving requested after expansion. The result arrives as PLAYLIST_EXPANDED or ERROR, and
     * the refresh animation runs until then.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.garravel.characters.Audio61535.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio61535_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetPath = "Audio61535/" + "playlist_463227_492409_61535";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio61535_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILES_RES_ID", R.array.Audio61535_track_files);
        expandIntent.putExtra("com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio61535_track_titles);
        expandIntent.putExtra("com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio61535_track_descriptions);
        expandIntent.putExtra("com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio61535_track_types);
        expandIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61535_playlist.json");
        expandIntent.putExtra("com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved list position, and handles pending
     * auto-play. Auto-play starts only when the service is stopped, or paused on a different
     * playlist. Example: if the service is playing another list, the request is dropped without
     * playing, but autoPlayTrack is still reset to -1.
     */
    private void refreshList()
    {
        if(recyclerView == null)
            return;

        // The adapter is created once; later calls only swap in the current playlist.
        if(recyclerView.getAdapter() == null)
        {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio61535);
            recyclerView.setAdapter(playlistAdapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        // The activity's own private preferences hold "listIndex", written by savePosition; this
        // is separate from the file used for the modes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null)
        {
            int lastPosition = preferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(lastPosition);
        }

        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean playlistIsCurrent = playlist.isSame(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsCurrent))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without any auto-play request, the method returns before autoPlayFirst is
                // touched.
                if(!autoPlayFirst)
                    return;

                boolean playlistIsCurrent = playlist.isSame(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsCurrent))
                {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Named file holding the shuffle and repeat modes, separate from the activity-private
     * preferences used for list position.
     */
    private SharedPreferences getSettings()
    {
        return this.getSharedPreferences("com.garravel.characters.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored constant name, defaulting to OFF. The fallbacks to the local list, the
     * service, or OFF apply only when no settings object comes back. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getSettings();
        if(settings != null)
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));

        if(repeatMode == null)
        {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSettings();
        if(settings != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));

        if(shuffleMode == null)
        {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Each tick shows or hides the current-time label and flips the phase. Ticks run between start
     * on pause and stop in resetBlink, and resetBlink also forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created at construction on the activity's thread; showTrackInfo and onPrepareDialog post
     * dialog work to it.
     */
    private final Handler handler = new Handler();

    /**
     * Advances the seek bar and time label, then reposts itself after 1000 ms while the service is
     * playing. The loop ends once playback stops, when the service is gone, or when the seek bar
     * has been dropped in onStop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        public final void run()
        {
            if(audioService == null)
                return;

            if(seekBar == null)
            {
                isProgressDebugEnabled();
                return;
            }

            int position = audioService.getCurrentPosition();
            if(position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
                // A -1 position still goes to the seek bar, but the label reads "0:00".
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if(audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000L);
        }
    };

    /**
     * Saves the first fully visible row (0 if none is fully visible) for refreshList to scroll
     * back to, plus the list's player state and current index. Nothing is saved when the layout
     * manager is missing.
     */
    private void savePosition()
    {
        if(layoutManager != null)
        {
            int firstCompletlyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstCompletlyVisible == RecyclerView.NO_POSITION)
                firstCompletlyVisible = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstCompletlyVisible);

                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns "audio_event": "Audio" plus "_event", lower-cased.
     */
    private static String getEventName()
    {
        String eventName = "Audio" + "_event";

        return eventName.toLowerCase();
    }

    /**
     * On return from the write-settings screen, the pending sound action is retried only if access
     * was granted and both pending values are set; a refusal clears them. super is always called
     * so other request codes still reach the base class.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_CODE_SAVE_SETTINGS)
        {
            if(canWriteSettings())
            {
                // If there were any actions specified, retry
                if(permissionRequestCode != -1 && permissionItemIndex != -1)
                {
                    requestStoragePermission(permissionRequestCode, permissionItemIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The context item's id is the row position and its group id selects the action, as set up in
     * onCreateItemContextMenu and by the adapter. Groups 1 to 3 need write-settings access first.
     * Example: group 2 on row 5 without that access calls requestWriteSettings(2, 5), then
     * onActivityResult calls requestStoragePermission(2, 5), which ends in setAsSound(5,
     * TYPE_NOTIFICATION).
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // An id of -1 carries no row, so it goes straight to the base class.
        if(id != -1)
        {
            int menuItemIndex = id;
            int whichMenu = item.getGroupId();
            switch (whichMenu)
            {
                case 1:
                {
                    if(showRingtoneMenu)
                    {
                        if(canWriteSettings())
                            requestStoragePermission(whichMenu, menuItemIndex);
                        else
                            requestWriteSettings(whichMenu, menuItemIndex);
                    }
                }
                return true;

                case 2:
                {
                    if(showNotificationMenu)
                    {
                        if(canWriteSettings())
                            requestStoragePermission(whichMenu, menuItemIndex);
                        else
                            requestWriteSettings(whichMenu, menuItemIndex);
                    }
                }
                return true;

                case 3:
                {
                    if(showAlarmMenu)
                    {
                        if(canWriteSettings())
                            requestStoragePermission(whichMenu, menuItemIndex);
                        else
                            requestWriteSettings(whichMenu, menuItemIndex);
                    }
                }
                return true;

                case 4:
                {
                    if(showShareMenu)
                    {
                        int errorText = -1;
                        String nowPlayingText = "";
                        Intent shareIntent = null;

                        // Shares the chosen row's text, falling back to the app label when that
                        // text is empty; a missing playlist or row shows an error toast instead.
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(menuItemIndex);
                            if(audioItem != null)
                            {
                                nowPlayingText = getNowPlayingText(audioItem);
                                if(nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                                errorText = R.string.error_could_not_get_selected_item;
                        }
                        else
                            errorText = R.string.error_no_playlist;

                        if(errorText != -1)
                            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();

                        if(shareIntent != null)
                            startActivity(shareIntent);
                    }
                }
                return true;

                // Only stores the item and opens the progress dialog; onPrepareDialog for id 3
                // starts the actual fetch.
                case 6:    // Show track info
                {
                    if(playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(menuItemIndex);
                        if(item1 != null)
                        {
                            boolean isStream = item1.type.isLiveStream();
                            trackInfoItem = item1;
                            showDialog(3);
                        }
                    }
                }
                return true;

                // Downloads the track and plays it afterwards. A PendingIntent for the PLAY action
                // carries the row, the playlist id, the manager prefix, the title, and a nested
                // PendingIntent that reloads the saved playlist file, so the service can rebuild
                // the list if needed. Each PendingIntent gets its own code from
                // RequestCodes.next(), so the two do not collide. Live streams and items that are
                // not cacheable are skipped.
                case 11:    // Download
                {
                    if(playlist != null)
                    {
                        AudioItem trackInfo = playlist.getItem(menuItemIndex);
                        if(trackInfo != null && trackInfo.isCacheable())
                        {
                            if(!trackInfo.type.isLiveStream())
                            {
                                int requestCode = RequestCodes.next();

                                Playlist targetPlaylist = playlist;
                                String title = trackInfo.title;
                                int trackIndex = menuItemIndex;
                                Intent autoPlayServiceIntent = new Intent("com.garravel.characters.audio.action.PLAY",
                                    null, this, AudioService.class);
                                autoPlayServiceIntent.putExtra("com.garravel.characters.extra.TRACK_INDEX", trackIndex);
                                autoPlayServiceIntent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
                                if(targetPlaylist != null)
                                    autoPlayServiceIntent.putExtra("com.garravel.characters.extra.PLAYLIST_ID", targetPlaylist.id);
                                autoPlayServiceIntent.putExtra("com.garravel.characters.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio61535_PlaylistManager.getActionPrefix());
                                if(title != null && !title.isEmpty())
                                    autoPlayServiceIntent.putExtra("com.garravel.characters.extra.TITLE", title);
                                Intent loadIntent = Audio61535_PlaylistManager.loadIntent(this, "Audio61535_playlist.json");
                                autoPlayServiceIntent.putExtra("com.garravel.characters.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                int flags = 0;
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayServiceIntent, flags);

                                int errorMessage = -1;
                                if(pendingIntent == null)
                                    errorMessage = R.string.error_unable_to_start_audio_service;
                                else
                                {
                                    // Without a bound cache service, the same request goes out as
                                    // a DOWNLOAD intent with the auto-play flag and the
                                    // PendingIntent attached.
                                    if(cacheService == null)
                                    {
                                        Intent addServiceIntent = new Intent("com.garravel.characters.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        addServiceIntent.putExtra("com.garravel.characters.extra.FROM_URI",
                                            trackInfo.uri);
                                        addServiceIntent.putExtra("com.garravel.characters.extra.AUTOPLAY", true);
                                        addServiceIntent.putExtra("com.garravel.characters.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                        startService(addServiceIntent);
                                    }
                                    else
                                        cacheService.download(trackInfo.uri, false, true, pendingIntent);

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }

                                if(errorMessage != -1)
                                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;

                // Queues the download without auto-play, either directly or by intent when the
                // cache service is not bound.
                case 12:    // Add/queue for download
                {
                    if(playlist != null)
                    {
                        AudioItem trackInfo = playlist.getItem(menuItemIndex);
                        if(trackInfo != null && trackInfo.isCacheable())
                        {
                            if(!trackInfo.type.isLiveStream())
                            {
                                if(cacheService == null)
                                {
                                    Intent serviceIntent = new Intent("com.garravel.characters.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.garravel.characters.extra.FROM_URI",
                                        trackInfo.uri);
                                    serviceIntent.putExtra("com.garravel.characters.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                                else
                                    cacheService.queueDownload(trackInfo.uri);
                            }
                        }
                    }
                }
                return true;

                // Cancelling needs a bound cache service; without one, this does nothing.
                case 13:    // Remove from queue
                {
                    if(playlist != null)
                    {
                        if(cacheService != null)
                        {
                            AudioItem trackInfo = playlist.getItem(menuItemIndex);
                            if(trackInfo != null)
                            {
                                cacheService.cancelDownload(trackInfo.uri);
                            }
                        }
                    }
                }
                return true;

                case 14:    // Play
                {
                    playTrack(menuItemIndex);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;

                case 15:    // Play
                {
                    playTrack(menuItemIndex);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;

                // Pause and stop act only on the row the service is currently playing in this
                // playlist, and they turn off retries and auto-play first so the service does not
                // restart the track.
                case 16:    // Context Menu Pause
                {
                    if(audioService != null)
                    {
                        if(playlist != null)
                        {
                            if(playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                            {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);

                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                }
                return true;

                case 17:    // Context Menu Stop
                {
                    if(audioService != null)
                    {
                        if(playlist != null)
                        {
                            if(playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                            {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);

                                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                }
                return true;

                // For the track now playing, seeks to the start and clears its stored progress.
                // For any other row, clears only the stored progress, and only when the cache
                // service is bound. The list is redrawn when something was reset.
                case 18:    // context Menu Reset Progress
                {
                    boolean progressReset = false;
                    if(audioService != null)
                    {
                        if(playlist != null)
                        {
                            if(playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                            {
                                progressReset = true;

                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);

                                audioService.seekTo(0);

                                if(cacheService != null)
                                    cacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
                            }
                            else if(cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
                                progressReset = true;
                            }

                            if(progressReset)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if(adapter != null)
                                {
                                    adapter.notifyDataSetChanged();

                                    return true;
                                }
                            }
                        }
                    }
                }
                return true;

                // Deletes the cached file directly, or by a DELETE intent when the cache service
                // is not bound.
                case 19:    // Delete from cache
                {
                    if(playlist != null)
                    {
                        AudioItem trackInfo = playlist.getItem(menuItemIndex);
                        if(trackInfo != null)
                        {
                            if(cacheService == null)
                            {
                                Intent serviceIntent = new Intent("com.garravel.characters.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.garravel.characters.extra.FROM_URI",
                                    trackInfo.uri);
                                startService(serviceIntent);
                            }
                            else
                                cacheService.deleteCached(trackInfo.uri);
                        }
                    }
                }
                return true;

                default:
                    break;
            }

        }
        // Unknown groups and rows without an id fall through to the base class.
        return super.onContextItemSelected(item);
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the screen, then decides where the playlist comes from. The controls stub is
        // inflated and every button is wired to onClick, then the list is set up and saved dialog
        // and status state is restored. If the manager is not already loading, an expandable
        // playlist is loaded from its saved file in the background; otherwise it is built directly
        // from the resource arrays.
        boolean showCurrent = false;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio61535_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if(viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if(view == null)
                viewStub.setVisibility(View.GONE);
        }

        if(playButton == null)    // just in case...
            playButton = (ImageButton) findViewById(R.id.play);

        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)    // just in case...
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton backButton = (ImageButton) findViewById(R.id.prev);
        if(backButton != null)
            backButton.setOnClickListener(this);

        ImageButton forwardButton = (ImageButton) findViewById(R.id.next);
        if(forwardButton != null)
            forwardButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // Later code dereferences recyclerView without checking, so the layout must contain this
        // view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeColor == -1)
            themeColor = AppColors.getDefaultColor(this);

        // Determine whether we should show current track info
        if(savedInstanceState != null)
        {
            // A pending fetch item forces showCurrent even when the dialog itself was not showing.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showCurrent = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if(trackInfoItem != null)
                showCurrent = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Determine whether to load a new list, a backup copy, or expand the list
        Intent intent = getIntent();
        if(intent != null)
        {
            // The launching intent may name a track to play once the service and list are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        if(!Audio61535_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio61535_track_types,
                    R.array.Audio61535_track_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;

                // A one-day limit (86,400,000 ms) allows a recent saved list to be reused; with
                // track info showing, the limit is 0.
                long maxAgeMillis = !showingTrackInfo && !showCurrent ? 86400000L : 0L;

                // Load the existing playlist in the background
                Intent loadIntent = new Intent("com.garravel.characters.Audio61535.PlaylistManager.action.LOAD",
                    null, this, Audio61535_PlaylistManager.class);
                loadIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME",
                        "Audio61535_playlist.json");
                loadIntent.putExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.assetPath = "Audio61535/" + "playlist_463227_492409_61535";
                // Non-expandable lists are built synchronously from the four resource arrays and
                // shown at once.
                builder = builder.fromResources(this, R.array.Audio61535_track_files,
                        R.array.Audio61535_track_titles, R.array.Audio61535_track_descriptions,
                        R.array.Audio61535_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }

        }
        else
        {
            // The manager is already busy, typically after recreation. Expandability is recomputed
            // only on a fresh start, since saved state already restored it otherwise.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio61535_track_types,
                        R.array.Audio61535_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Audio61535_PlaylistManager.isExpanding(this))
            {
                // If expanding or refreshing...
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd();

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();

        // -1 makes applyThemeColor take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColor(-1);
    }

    /**
     * Creates the managed dialogs: id 2 is the track info view, id 3 an indeterminate "getting
     * track info" progress dialog. The base Activity caches a created dialog per id and calls
     * onPrepareDialog on every show; removeDialog(3) discards the progress dialog so the next use
     * builds it again.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
            }
            break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface arg0)
                    {
                        // Cancelling the spinner stops the running fetch and forgets the item, so
                        // the result dialog never opens for it.
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For id 2, fills the info view and hides each optional section whose text is empty. For id 3,
     * starts the fetch: a stream with a new URL uses StreamInfoTask, a stream whose URL equals
     * lastBadHtml shows empty info at once, an asset uses AssetInfoTask on an opened file
     * descriptor, and anything else uses LocalInfoTask on the uri.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog has laid out its text;
                            // scrolling earlier could find nothing to scroll.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        }
        else if(id == 3)
        {
            AudioItem item = trackInfoItem;
            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    if(isNewUrl(item.uri))
                    {
                        trackInfoItem = item;
                        Audio61535TrackInfoLoadListener callback = new Audio61535TrackInfoLoadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                trackInfoItem = item;
                Audio61535TrackInfoReadyCallback callback = new Audio61535TrackInfoReadyCallback(this, item);
                if(item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        return;
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if(handler != null)
                            handler.post(new Audio61535ShowTrackInfoTask(this, item));
                        return;
                    }
                }
                LocalInfoTask fileTask = new LocalInfoTask(callback);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{ item.uri });
                return;
            }
            // A prepare with no pending item posts the failure task instead.
            if(handler != null)
                handler.post(new Audio61535TrackInfoFailedTask(this));
        }
    }

    //region Options menu methods

    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share is kept as an always-visible action. The refresh item is kept only for expandable
        // lists, and an animation requested earlier starts now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(showShareAction)
        {
            // Add Share action
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if(progressPending)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries matching the stored modes, so the menu reflects the saved
        // choice rather than one local to the list.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu collapsibleMenu = shuffleItem.getSubMenu();
            if(collapsibleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleMenuItem = collapsibleMenu.findItem(menuItemId);
                if(shuffleMenuItem != null)
                    shuffleMenuItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu collapsibleMenu = repeatItem.getSubMenu();
            if(collapsibleMenu != null)
            {
                int repeatItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem repeatMenuItem = collapsibleMenu.findItem(repeatItemId);
                if(repeatMenuItem != null)
                    repeatMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle entries leave handled false, so they are also offered to the base class. Repeat
     * entries act only when a playlist exists. Share prefers the service's now-playing text with a
     * stream's uri appended, and otherwise uses the list's current item.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
            }
            break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
            }
            break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
            {
                // The scroll position is saved before expansion replaces the list, so refreshList
                // can return to it.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
            handled = true;
            break;

            case R.id.share:
            {
                String nowPlayingText = "";

                if(audioService != null && audioService.isPrepared())
                {
                    String statusText = audioService.getNowPlayingText();
                    // The service's text becomes part of the message only when it is a real title
                    // and not the "no track" placeholder.
                    if(statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, statusText);
                    AudioItem audioItem = audioService.getCurrentItem();
                    boolean isStream = audioItem != null && audioItem.isRemote();
                    if(isStream)
                    {
                        if(nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += audioItem.uri;
                    }
                }
                else
                {
                    if(playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = getNowPlayingText(audioItem);
                    }
                }

                // Without any track text, the message names the app label instead, so the share is
                // never empty.
                if(nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(shareIntent);
                handled = true;
            }
            break;

            case R.id.stop:
            {
                if(audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
            }
            break;

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
        }

        if(!handled)
        {
            boolean isHandled = super.onOptionsItemSelected(item);
            if(isHandled)
                handled = true;
        }
        return handled;
    }

    //endregion

    protected void onPause()
    {
        // The visible list position and player state are saved each time the activity leaves the
        // foreground.
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * Finishes a sound request using the row index stored earlier, since the callback carries only
     * the code. A denial does nothing, and the pending values are cleared for every code.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean granted;

        switch (requestCode)
        {
            case 1:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if(granted)
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if(granted)
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if(granted)
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    protected void onRestart()
    {
        super.onRestart();

        // Ad loading resumes only for expandable playlists.
        if(playlistExpandable)
            AdManager.resume();
    }

    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    protected void onResume()
    {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the same keys onCreate reads back. The dialog's scroll position is captured only
        // while it is showing, and otherwise the previous value stays in the field.
        super.onSaveInstanceState(outState);

        if(trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    protected void onStart()
    {
        super.onStart();


        // Refreshes the player type from the stored preferences before binding.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor binding, so repeated starts do not stack connections.
        if(!serviceBound && !serviceBinding)
        {
            int boundFlags;

            serviceBinding = true;
            Intent bindIntent = new Intent("com.garravel.characters.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
            boundFlags = Context.BIND_AUTO_CREATE;
            bindService(bindIntent, playerConnection, boundFlags);
        }

        // Attach broadcast receivers
        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garravel.characters.broadcast.STATE_CHANGED");

            filter.addAction("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.POSITION_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.TRACK_CHANGED");
            filter.addAction("com.garravel.characters.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garravel.characters.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garravel.characters.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garravel.characters.Audio61535.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garravel.characters.Audio61535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garravel.characters.Audio61535.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garravel.characters.Audio61535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garravel.characters.Audio61535.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Brings the controls up to date at once, without waiting for the next service broadcast.
        updateControls();
    }

    protected void onStop()
    {
        // Releases everything onStart set up. An expandable list is saved unless the manager is
        // already saving it, the sync task is cancelled, the service is unbound, the receivers are
        // unregistered, and the cached views are dropped.
        super.onStop();

        if(playlistExpandable)
        {
            if(!Audio61535_PlaylistManager.isSaving(this))
                savePlaylistState();
        }

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if(serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;

        // Prevent leaks
        seekBar = null;

        stopRefreshAnimation();
    }

    protected void onToolbarSwatchReady(int toolbarColor, int themeColor)
    {
        // A real toolbar color also paints the controls background, and the theme colors are
        // reapplied in either case.
        if(toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls  = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColor(themeColor);
    }

    protected void onUserLeaveHint()
    {

    }

    /**
     * Play hands the activity's playlist to the service and plays its current index. Previous and
     * next go through the service only when it is on this playlist; otherwise they move the local
     * selection without playing. Shuffle toggles between the two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    public void onClick(View parent)
    {
        Intent serviceIntent;

        if(parent != null)
        {
            int id = parent.getId();

            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    // trackIndex stays 0 only when there is no playlist; otherwise it is the
                    // list's current index.
                    int trackIndex = 0;

                    if(playlist != null)
                        trackIndex = playlist.getCurrentIndex();

                    serviceIntent.putExtra("com.garravel.characters.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else
            {
                if(id == R.id.pause)
                {
                    if(audioService != null)
                    {
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                else
                {
                    if(id == R.id.stop)
                    {
                        if(audioService != null)
                        {
                            serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    else
                    {
                        if(id == R.id.prev)
                        {
                            if(isCurrentPlaylist())
                            {
                                serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                                    audioService.getClass());
                                startService(serviceIntent);
                            }
                            else if(playlist != null)
                            {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if(adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                            else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            if(id == R.id.next)
                            {
                                if(isCurrentPlaylist())
                                {
                                    serviceIntent = new Intent(audioService.getNextAction(), null, this,
                                        audioService.getClass());
                                    startService(serviceIntent);
                                }
                                else if(playlist != null)
                                {
                                    playlist.next(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if(adapter != null)
                                        adapter.notifyDataSetChanged();
                                }
                                else
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                if(id == R.id.indicator_shuffle)
                                {
                                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                                    if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                                    {
                                        String message = getString(R.string.audio_shuffle_is_on);
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                                    }
                                    else
                                    {
                                        String message = getString(R.string.audio_shuffle_is_off);
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                                    }
                                }
                                else
                                {
                                    if(id == R.id.indicator_repeat)
                                    {
                                        Playlist.RepeatMode repeatMode = getRepeatMode();
                                        switch (repeatMode)
                                        {
                                            case OFF:
                                            {
                                                String message = getString(R.string.repeating_current_song);
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                                            }
                                            break;

                                            case ONE_TRACK:
                                            {
                                                String message = getString(R.string.repeating_all_songs);
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                                            }
                                            break;

                                            case ALL_TRACKS:
                                            {
                                                String message = getString(R.string.repeat_is_off);
                                                setRepeatMode(Playlist.RepeatMode.OFF, message);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio61535_activity_title);
    }

    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd();
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored, so only a real row starts playback.
        if(position < 0)
            return;

        playTrack(position);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Selects the row locally, then plays it through the service only when the adapter has an item
     * there and the service is known. The title view is dropped so it is looked up again. If the
     * service is not bound, the play intent also binds it, and playerConnection then refreshes the
     * controls.
     */
    private void playTrack(int position)
    {
        if(playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
        if(audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            serviceIntent.putExtra("com.garravel.characters.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            trackTitleView = null;
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateControls();
        }
    }

    /**
     * Publishes the current list through the manager's static slot, then asks the manager to write
     * it to the playlist file.
     */
    private void savePlaylistState()
    {
        Intent expandIntent = new Intent("com.garravel.characters.Audio61535.PlaylistManager.action.SAVE",
            null, this, Audio61535_PlaylistManager.class);
        expandIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61535_playlist.json");
        Audio61535_PlaylistManager.setCurrentPlaylist(playlist);
        startService(expandIntent);
    }

    /**
     * Stops the blink and forces the time label visible, so a blink cycle cannot leave it hidden.
     */
    private void resetBlink()
    {
        if(blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the row's track to SetRingtoneService as the given sound type. External storage must
     * be mounted, the row must be valid, and the item must not be a live stream. Only a ringtone
     * also needs phone service. Each failure shows a toast naming the sound type.
     */
    private void setAsSound(int itemIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem selectedItem = null;

            if(playlist != null)
            {
                if(playlist.isValidIndex(itemIndex))
                    selectedItem = playlist.getItem(itemIndex);

                if(selectedItem != null)
                {
                    if(!selectedItem.type.isLiveStream())
                    {
                        if(!hasPhoneService())
                        {
                            if(type == RingtoneManager.TYPE_RINGTONE)
                            {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garravel.characters.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.garravel.characters.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garravel.characters.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundName(type));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundName(int type)
    {
        int typeResId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeResId);
    }

    /**
     * -1 asks for the toolbar theme's primary color; if the theme cannot be resolved, primaryColor
     * keeps its previous value. The secondary color starts equal to the primary one and is
     * replaced by the theme's secondary color when the theme resolves. The main controls get the
     * primary tint and the two mode indicators the secondary tint.
     */
    private void applyThemeColor(int themeColor)
    {
        if(themeColor == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeResId != 0)
            {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResId));
                primaryColor = themeColor;
            }
        }
        else
            primaryColor = themeColor;
        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeResId != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), primaryColor);

        ImageView container = (ImageView) findViewById(R.id.play);
        if(container != null)
            container.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        container = (ImageView) findViewById(R.id.pause);
        if(container != null)
            container.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(primaryColor);

        container = (ImageView) findViewById(R.id.prev);
        if(container != null)
            container.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        container = (ImageView) findViewById(R.id.next);
        if(container != null)
            container.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        container = (ImageView) findViewById(R.id.indicator_shuffle);
        if(container != null)
        {
            container.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        container = (ImageView) findViewById(R.id.indicator_repeat);
        if(container != null)
        {
            container.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * Looks up the label lazily, so the time labels work once the controls have been inflated.
     */
    private void setTotalTimeText(String time)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if(totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTimeText(String time)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    //region AsyncTask calls to AudioCacheService to synchronize the list to the cache

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services the task reads; it must be set before the task
         * runs.
         */
        Audio61535 activity;

        protected final void onCancelled()
        {
        }

        /**
         * This does not run on the UI thread
         */
        protected final Object doInBackground(Object params[])
        {
            // Reconciles cache records with the playlist in the background. For each item with a
            // record, the downloaded flag is fixed against whether the cached file exists, QUEUED
            // items are re-queued when auto-download is on, and PLAYING or STREAMING marks on
            // tracks not now playing become STOPPED. The playing track is then marked STREAMING,
            // PLAYING or PAUSED from the service. The loops stop early once cancelled.
            boolean listChanged = false;

            if(activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null)
                {
                    boolean playlistIsCurrent = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service is on another list, the current item is the empty item, so
                    // no row counts as the current track.
                    AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    for(int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem == null)
                            continue;

                        String itemId = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameTrack(currentItem);

                        if(activity.cacheService.hasItem(itemId))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemId);
                            // A record marked downloaded whose file is gone, or whose cache is
                            // disabled, loses the flag.
                            if(cacheItem.downloaded)
                            {
                                // Clear the downloaded flag if the cached file is unavailable
                                if(!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)))
                                {
                                    activity.cacheService.setItemDownloaded(itemId, false);
                                    listChanged = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                    activity.cacheService.setItemDownloaded(itemId, true);
                                else
                                    activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                listChanged = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queue uncached items for download
                            if(autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if(audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    activity.cacheService.queueDownload(audioItem.uri);
                            }
                            else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                (!playlistIsCurrent || !isCurrentTrack))
                            {
                                // If the current item in the current playlist isn't playing,
                                // set it to STOPPED
                                activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
                                listChanged = true;
                            }
                        }

                        if(playlistIsCurrent && isCurrentTrack)
                        {
                            CacheItem.CacheState cacheState;
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                    cacheState = CacheItem.CacheState.STREAMING;
                                else
                                    cacheState = CacheItem.CacheState.PLAYING;
                            }
                            else if(activity.audioService.isPaused())
                                cacheState = CacheItem.CacheState.PAUSED;
                            else
                                continue;

                            activity.cacheService.setItemStatus(itemId, cacheState);
                            listChanged = true;
                        }
                    }
                }
                else
                {
                    int itemCount = activity.playlist.size();

                    for(int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem == null)
                            continue;

                        String itemId = audioItem.uri;
                        if(activity.cacheService.hasItem(itemId))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemId);
                            if(cacheItem.downloaded)
                            {
                                if(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                    continue;
                                activity.cacheService.setItemDownloaded(itemId, false);
                            }
                            else
                            {
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                    activity.cacheService.setItemDownloaded(itemId, true);
                                else
                                    activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                            }
                            listChanged = true;
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // The boxed result is unboxed in onPostExecute.
            return new Boolean(listChanged);
        }

        /**
         * This runs on the UI thread
         */
        protected final void onPostExecute(Object p)
        {
            // Runs on the UI thread; the list is redrawn only when the task was not cancelled and
            // it changed a record.
            boolean listChanged = (Boolean) p;

            if(!isCancelled())
            {
                if(listChanged && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        public CacheSyncTask()
        {
        }
    }

    //endregion

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int positionInList)
    {
        // Builds a row's context menu. Each entry uses the row position as its item id and a group
        // id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) that onContextItemSelected
        // switches on. The ringtone entry is added only on devices with phone service.
        if(playlist != null && playlist.isValidIndex(positionInList))
        {
            AudioItem audioItem = playlist.getItem(positionInList);
            if(audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, positionInList, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if(showRingtoneMenu)
            {
                if(hasPhoneService())
                    menu.add(1,
                            positionInList, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(showNotificationMenu)
                menu.add(2,
                    positionInList, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if(showAlarmMenu)
                menu.add(3,
                    positionInList, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if(showShareMenu)
                menu.add(4,
                    positionInList, Menu.NONE, R.string.audio_context_menu_share);

        }
    }
}
