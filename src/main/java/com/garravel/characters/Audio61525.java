/*
 * Shows a list of audio tracks with a play, pause and seek control bar, and drives playback
 * through a bound AudioService while cache downloads go through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * the Audio61525_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback changes arrive both through the bound service reference and
 * through AudioServiceReceiver broadcasts, and updatePlayerUi reconciles the controls with the
 * service for the displayed playlist. Shuffle and repeat modes are stored in preferences shared by
 * the audio activities and pushed into both the displayed and the service's playlist. Setting a
 * track as a sound runs a two-step permission flow whose state lives in pendingType and
 * pendingIndex. onStart binds the service and registers the receivers, and onStop undoes both and
 * saves the playlist.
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
 * Acts as the click listener for the control buttons and as the adapter's row and context menu
 * listener; refreshPlaylistAdapter passes this activity to the adapter three times when creating
 * it.
 */
public class Audio61525 extends AndromoActivity implements
		View.OnClickListener,PlaylistAdapter.ItemClickListener,PlaylistAdapter.ContextMenuListener
{

	/**
	 * Holds the swatch color delivered to onToolbarSwatchReady, which also paints it onto the
	 * music controls container.
	 */
	private int toolbarColor;

	/**
	 * The three receivers share one lifecycle: onStart creates and registers each with the local
	 * broadcast manager only while its field is null, and onStop unregisters it and sets the field
	 * back to null, so a non-null field means the receiver is registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheConnection when the cache service binds and cleared when it disconnects.
	 */
	private boolean cacheBound;
	/**
	 * Bound cache service; while it is null the cache and delete context actions fall back to
	 * starting AudioCacheService with an intent, and cancelling a download does nothing.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background cache reconciliation task; onStop cancels it and clears the field, so its loops
	 * stop at the next isCancelled check.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Ids for the managed dialogs passed to showDialog and removeDialog; onCreateDialog builds
	 * each dialog and onPrepareDialog fills it.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending sound request. It stays apart from the permission request codes 1 to 3 used for
	 * storage access.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 50;
	/**
	 * Context menu group ids choose the action while the item id carries the track index. The
	 * first three values equal the type codes that requestRingtonePermission and
	 * onRequestPermissionsResult map to ringtone, notification sound and alarm sound.
	 */
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_SHOW_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_CACHE_FOR_PLAYBACK = 11;
	private static final int CONTEXT_GROUP_CACHE = 12;
	private static final int CONTEXT_GROUP_CANCEL_CACHE = 13;
	private static final int CONTEXT_GROUP_LIST_PLAY = 14;
	private static final int CONTEXT_GROUP_PLAY = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_SEEK = 18;
	private static final int CONTEXT_GROUP_DELETE_CACHED = 19;
	/**
	 * Track info dialog content, written by storeTrackInfo and carried across recreation through
	 * the instance state bundle; trackInfoScrollY restores the scroll position of the dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; while non-null the progress dialog is active, and it is
	 * saved as the GettingTrackInfo parcelable so onCreate can tell that a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Last recorded bad text, compared by isNewHtml to decide whether a live stream's info is
	 * fetched; being volatile, a write from one thread is visible to reads from another.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes through Audio61525_PlaylistManager rather than straight from
	 * resource arrays; onStop saves the playlist to file and onRestart resumes ads only in that
	 * case.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play from track 0 once both the playlist and the service exist; onCreate sets it
	 * false and every autoplay attempt clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action of the options menu, or null while the menu has not been built or the refresh
	 * item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the spinner should start once refreshMenuItem exists; onCreateOptionsMenu
	 * honours it, and it is saved as StartProgressWhenActionReady.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True from when the track info dialog is shown until its OK button or a cancel; onCreate then
	 * requests the playlist with a maximum age of zero.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist displayed in the list. When the service already holds an equal playlist,
	 * onServiceConnected replaces this with the service's object so both read the same current
	 * index and state.
	 */
	private Playlist playlist;
	private CacheConnectionHolder audioCacheServiceRef;
	/**
	 * Cached views are looked up lazily with findViewById; onStop nulls seekBar and trackTitleView
	 * so they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the accent color has not been resolved yet; onCreate fills it from AppColors.
	 */
	int defaultAccentColor = -1;
	/**
	 * Sound type (1 to 3) and track index of a set-as-sound request that waits on a permission
	 * step; -1 means none is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Text last shown as the track title, kept even when the view is missing; compared with the
	 * no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;
	/**
	 * Player type read from PodcastPreferences in onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing another.
	 */
	private Toast toast = null;
	/**
	 * Tint colors for the controls; applyThemeColors replaces both during onCreate and again when
	 * a toolbar swatch arrives.
	 */
	private int lightColor = -536870913;
	private int darkColor = -536870913;
	/**
	 * serviceBound follows the audio connection; serviceStarted marks that a bind was already
	 * requested, so onStart does not bind again before the connection arrives. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * Feature switches, all true here, deciding which context menu entries appear and whether
	 * their actions run.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotificationSound = true;
	private boolean canSetAlarmSound = true;
	private boolean canShare = true;
	private boolean showShareMenu = true;
	/**
	 * Phase of the paused-time blink, flipped on every blinker tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there; the track
	 * info callbacks use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();
	private static boolean enabled = true;
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; used by whichever
	 * of onServiceConnected or refreshPlaylistAdapter first has both a playlist and the service,
	 * then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Service instance taken from the binder; null until the first connection and again after
	 * onDestroy, so most uses check it first.
	 */
	private AudioService audioService;



	/**
	 * Delegates to the shared static checker, passing the literal "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * On connection this stores the service, refreshes the controls, restores the pause blink,
	 * reconciles the displayed playlist with the service's, runs any pending autoplay, and
	 * repaints the shuffle and repeat indicators from saved preferences.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service)
		{
			// The binder carries a reference to the service; the null checks that follow allow for
			// get() returning null.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			// A service paused on this playlist is shown by blinking the current time.
			if( audioService != null && isPlayingCurrentPlaylist() )
			{
				if( audioService.getState() == AudioService.PlaybackState.Paused )
				{
					startBlinking();
				}
			}
			// Playlist reconciliation: a service with no playlist or an empty one gets the
			// displayed playlist; a service holding an equal playlist keeps its own object and the
			// activity adopts it; a service on some other playlist is left untouched.
			if( playlist != null && audioService != null )
			{
				Playlist newPlaylist = audioService.getPlaylist();
				if( newPlaylist == null || newPlaylist.size() == 0 )
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else if( playlist.isSame(newPlaylist) )
				{
					// Adopting the service's instance lets the adapter and the service see the
					// same current index, so the adapter is pointed at it too.
					playlist = newPlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if( adapter != null )
					{
						adapter.setPlaylist(newPlaylist);
					}
				}
				// An explicit track index wins over autoPlayPending, which plays from track 0;
				// both are cleared so autoplay fires once. This path plays regardless of the
				// service's state, whereas refreshPlaylistAdapter checks it first.
				if( autoPlayTrack >= 0 )
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if( autoPlayPending )
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// The indicators read the saved preferences rather than the service's modes.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * On connect the shared cache file is named first and this activity's own cache file is then
	 * loaded and merged, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio61525_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheServiceRef = null;
		}
	};

	/**
	 * Blink timer for the paused state; each tick shows or hides the current time and flips
	 * blinkVisible, and a tick does nothing until the time view has been looked up.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if( currentTimeView != null )
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Asynchronous task that brings the cache status of the playlist's items in line with the cached files
	 * and with the current state of the player.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Activity whose playlist and services are read; the task dereferences it without a check,
		 * so it must be set before execute.
		 */
		Audio61525 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Tells onPostExecute whether any cache entry changed and the list must be redrawn.
			boolean changed = false;
			if( activity.playlist != null && activity.audioCacheService != null )
			{
				// With caching disabled keepCached is false, so every downloaded entry below fails
				// the file check and loses its downloaded flag.
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean cacheQueued = CacheSettings.isAutoDownloadEnabled();
				if( activity.audioService != null )
				{
					// Playback marks only apply when the service holds this same playlist;
					// otherwise AudioItem.empty() is the item every track is compared with.
					boolean sameAsCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					AudioItem currentItem =  sameAsCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for( int i = 0; i < count; i++ )
					{
						// Checked before each item so a cancel from onStop ends the loop early.
						if( isCancelled() )
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if( item == null )
						{
							continue;
						}
						// Cache entries are keyed by the track uri.
						String key = item.uri;
						boolean currentItemMatch = item.isSameTrack(currentItem);
						if( activity.audioCacheService.hasItem(key) )
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
							// Two repairs keep the downloaded flag and the state in step with the
							// disk. A flagged entry whose file is gone, or any flagged entry while
							// caching is off, loses the flag. An entry in state DOWNLOADED without
							// the flag gets the flag if its file exists, or is reset to NONE if
							// not; this second repair always counts as a change.
							if( cacheItem.downloaded )
							{
								boolean isValidCacheFile = keepCached && isCachedFileExists(activity, cacheItem.fileName);
								if( !isValidCacheFile )
								{
									activity.audioCacheService.setItemDownloaded(key, false);
									changed = true;
								}
							}
							else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								boolean isValidCacheFile = keepCached && isCachedFileExists(activity, cacheItem.fileName);
								if( isValidCacheFile )
								{
									activity.audioCacheService.setItemDownloaded(key, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued entries are handed back to the download queue when auto
							// download is on, limited to cacheable tracks that are not live
							// streams.
							if( cacheQueued && state == CacheItem.CacheState.QUEUED )
							{
								if( item.isCacheable() && !item.type.isLiveStream() )
								{
									activity.audioCacheService.queueDownload(item.uri);
								}
							}
							else if( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
							{
								// A PLAYING or STREAMING mark on a track the service is not on is
								// stale and becomes STOPPED.
								if( !sameAsCurrentPlaylist || !currentItemMatch )
								{
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The service's current track gets STREAMING or PLAYING while playing and
						// PAUSED while paused; in any other state its mark is left as is.
						if( sameAsCurrentPlaylist && currentItemMatch )
						{
							if( activity.audioService.isPlaying() )
							{
								if( activity.audioService.isStreaming() )
								{
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
									changed = true;
								}
								else
								{
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							}
							else if( activity.audioService.isPaused() )
							{
								activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the disk repairs run and playback marks
					// are left alone.
					int count = activity.playlist.size();
					for( int i = 0; i < count; i++ )
					{
						if( isCancelled() )
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if( item == null )
						{
							continue;
						}
						String key = item.uri;
						if( activity.audioCacheService.hasItem(key) )
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
							if( cacheItem.downloaded )
							{
								boolean isValidCacheFile = keepCached && isCachedFileExists(activity, cacheItem.fileName);
								if( !isValidCacheFile )
								{
									activity.audioCacheService.setItemDownloaded(key, false);
									changed = true;
								}
							}
							else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								boolean isValidCacheFile = keepCached && isCachedFileExists(activity, cacheItem.fileName);
								if( isValidCacheFile )
								{
									activity.audioCacheService.setItemDownloaded(key, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				if( activity.playlist != null )
				{
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
			}
			// The result is boxed to fit the raw AsyncTask's Object return type.
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread; the whole adapter is redrawn when anything changed and the task
		 * was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if( !isCancelled() && changed && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds a "Listening to ..." string from the information available about an {@link AudioItem}.
	 * 
	 * @param item the {@link AudioItem} for which to build the announcement text
	 * @return the announcement text, e.g. "Listening to Title (Artist, Album, Year)".
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Starts empty, so a null item, or one with neither title nor uri, is formatted through
		// listening_to with an empty argument.
		String currentText = "";
		if( item != null )
		{
			String title = item.title;
			if( title != null && title.length() > 0 )
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Extra fields go in parentheses in the order artist, album, year, separated by
				// commas. Tracing title T with album A and year Y but no artist gives "T (A, Y)";
				// a title alone gives "T".
				if( hasArtist || hasAlbum || hasYear )
				{
					currentText = title + " (";
					if( hasArtist )
					{
						currentText += artist;
						if( hasAlbum )
						{
							currentText += (", " + album);
						}
						if( hasYear )
						{
							currentText += (", " + year);
						}
					}
					else if( hasAlbum )
					{
						currentText += album;
						if( hasYear )
						{
							currentText += (", " + year);
						}
					}
					else if( hasYear )
					{
						currentText += year;
					}
					currentText += ")";
				}
				else
				{
					currentText = title;
				}
				// Remote tracks also get their uri appended after a space, e.g. "T (A)" followed
				// by a space and the uri.
				if( item.isRemote() )
				{
					if( currentText.length() > 0 )
					{
						currentText += " ";
					}
					currentText += item.uri;
				}
			}
			else
			{
				// Without a title the uri alone is used.
				String url = item.uri;
				if( url != null && url.length() > 0 )
				{
					currentText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to,currentText);
	}

	/**
	 * The pending pair is stored first because the permission result and the rationale dialog
	 * arrive later and read it. The request code passed to requestPermissions is the sound type,
	 * which onRequestPermissionsResult maps back.
	 */
	private void requestRingtonePermission(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int result = ContextCompat.checkSelfPermission(this,permission);
		if( result != PackageManager.PERMISSION_GRANTED )
		{
			// When the system advises a rationale, a confirm dialog comes first; OK requests the
			// permission, while Cancel or back clears the pending request.
			if( ActivityCompat.shouldShowRequestPermissionRationale(this, permission) )
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio61525.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// Permission already granted: act at once and clear the pending pair. Type 1 is
			// ringtone, 2 notification sound, 3 alarm sound; other values do nothing.
			switch(type)
			{
				case 1:
					setAsSound(index,RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index,RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index,RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// handled starts true, so a known group whose conditions fail still reports the event as
		// consumed; only unknown groups and items with id -1 go to the superclass.
		boolean handled = true;
		int index = item.getItemId();
		if( index != -1 )
		{
			switch(item.getGroupId())
			{
				// Setting a sound takes two steps: without write-settings access the user is sent
				// to the system screen first and onActivityResult continues to the storage
				// permission step; with access it goes straight to that step.
				case CONTEXT_GROUP_RINGTONE:
					if( canSetRingtone )
					{
						if( canWriteSettings() )
						{
							requestRingtonePermission(1,index);
						}
						else
						{
							requestWriteSettingsPermission(1,index);
						}
					}
					break;
				case CONTEXT_GROUP_NOTIFICATION_SOUND:
					if( canSetNotificationSound )
					{
						if( canWriteSettings() )
						{
							requestRingtonePermission(2,index);
						}
						else
						{
							requestWriteSettingsPermission(2,index);
						}
					}
					break;
				case CONTEXT_GROUP_ALARM_SOUND:
					if( canSetAlarmSound )
					{
						if( canWriteSettings() )
						{
							requestRingtonePermission(3,index);
						}
						else
						{
							requestWriteSettingsPermission(3,index);
						}
					}
					break;
				// Sharing builds a plain-text send intent from the selected track's description; a
				// missing playlist or item shows a toast and starts nothing.
				case CONTEXT_GROUP_SHARE:
					if( canShare )
					{
						Intent intent = null;
						int messageId;
						if( playlist != null )
						{
							AudioItem selectedItem = playlist.getItem(index);
							if( selectedItem != null )
							{
								String title = buildNowPlayingText(selectedItem);
								if( title.length() == 0 )
								{
									title = getString(R.string.listening_to,
											AppColors.getLabel(
													this,defaultAccentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							}
							else
							{
								messageId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this,messageId, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							messageId = R.string.error_no_playlist;
							Toast.makeText(this,messageId, Toast.LENGTH_LONG).show();
						}
						if( intent != null )
						{
							startActivity(intent);
						}
					}
					break;
				case CONTEXT_GROUP_SHOW_TRACK_INFO:
					if( playlist != null )
					{
						AudioItem selectedItem = playlist.getItem(index);
						if( selectedItem != null )
						{
							selectedItem.type.isLiveStream();
							// Only the selection is recorded here; showing the progress dialog
							// triggers onPrepareDialog, which starts the matching info task.
							pendingItem = selectedItem;
							showDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
					break;
				// Queues a download without playback, directly through the bound cache service or,
				// when unbound, by starting AudioCacheService with a DOWNLOAD intent carrying the
				// uri and AUTOPLAY false. Live streams and uncacheable tracks are skipped.
				case CONTEXT_GROUP_CACHE:
					if( playlist != null )
					{
						AudioItem selectedItem = playlist.getItem(index);
						if( selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream() )
						{
							if( audioCacheService != null )
							{
								audioCacheService.queueDownload(selectedItem.uri);
								return true;
							}
							else
							{
								Intent iService = new Intent(
										"com.garravel.characters.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
										AudioCacheService.class);
								iService.putExtra("com.garravel.characters.extra.FROM_URI", selectedItem.uri);
								iService.putExtra("com.garravel.characters.extra.AUTOPLAY", false);
								startService(iService);
								return true;
							}
						}
					}
					break;
				// Download then play: a PLAY intent for AudioService, naming the track index,
				// player type 0, playlist id, manager prefix, title and a nested PendingIntent
				// that loads Audio61525_playlist.json, is wrapped in a PendingIntent and handed to
				// the cache service with the download request.
				case CONTEXT_GROUP_CACHE_FOR_PLAYBACK:
					if( playlist != null )
					{
						AudioItem selectedItem = playlist.getItem(index);
						if( selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream() )
						{
							// Each of the two PendingIntents gets its own request code from
							// RequestCodes.next().
							int pendingDownloadRequestCode = RequestCodes.next();
							Playlist listPlaylist = playlist;
							String currentTitle = selectedItem.title;
							Intent intent = new Intent(
									"com.garravel.characters.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.garravel.characters.extra.TRACK_INDEX", index);
							intent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
							if( listPlaylist != null )
							{
								intent.putExtra("com.garravel.characters.extra.PLAYLIST_ID", listPlaylist.id);
							}
							intent.putExtra("com.garravel.characters.extra.PLAYLIST_MANAGER_PREFIX", 
									Audio61525_PlaylistManager.getActionPrefix());
							if( currentTitle != null && !currentTitle.isEmpty() )
							{
								intent.putExtra("com.garravel.characters.extra.TITLE", currentTitle);
							}
							Intent loadPlaylistIntent = 
									Audio61525_PlaylistManager.createLoadIntent(this, "Audio61525_playlist.json");
							intent.putExtra("com.garravel.characters.extra.PLAYLIST_LOAD_INTENT", 
									PendingIntent.getService(this, RequestCodes.next(), 
											loadPlaylistIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, pendingDownloadRequestCode, 
									intent, 0);
							// When no PendingIntent is obtained, a toast is shown and no download
							// is requested.
							if( playPendingIntent != null )
							{
								if( audioCacheService != null )
								{
									audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
								}
								else
								{
									Intent iService = new Intent(
											"com.garravel.characters.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
											AudioCacheService.class);
									iService.putExtra("com.garravel.characters.extra.FROM_URI", selectedItem.uri);
									iService.putExtra("com.garravel.characters.extra.AUTOPLAY", true);
									iService.putExtra("com.garravel.characters.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(iService);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
										Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; there is no intent fallback.
				case CONTEXT_GROUP_CANCEL_CACHE:
					if( playlist != null && audioCacheService != null )
					{
						AudioItem selectedItem = playlist.getItem(index);
						if( selectedItem != null )
						{
							audioCacheService.cancelDownload(selectedItem.uri);
							return true;
						}
					}
					break;
				// Deletes the cached file, through the bound service or a DELETE intent to
				// AudioCacheService.
				case CONTEXT_GROUP_DELETE_CACHED:
					if( playlist != null )
					{
						AudioItem selectedItem = playlist.getItem(index);
						if( selectedItem != null )
						{
							if( audioCacheService != null )
							{
								audioCacheService.deleteCached(selectedItem.uri);
								return true;
							}
							else
							{
								Intent iService = new Intent(
										"com.garravel.characters.AudioCache.action.DELETE", null, getApplicationContext(), 
										AudioCacheService.class);
								iService.putExtra("com.garravel.characters.extra.FROM_URI", selectedItem.uri);
								startService(iService);
								return true;
							}
						}
					}
					break;
				// Both play groups start the track directly.
				case CONTEXT_GROUP_LIST_PLAY:
				case CONTEXT_GROUP_PLAY:
					playTrackAt(index);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current track; they are sent as intents to the service's class.
				case CONTEXT_GROUP_PAUSE:
					if( audioService != null && playlist != null && 
							playlist.isSame(audioService.getPlaylist()) && 
							playlist.isCurrentIndex(index) )
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				case CONTEXT_GROUP_STOP:
					if( audioService != null && playlist != null && 
							playlist.isSame(audioService.getPlaylist()) && 
							playlist.isCurrentIndex(index) )
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				// Rewind: for the service's current track the service seeks to 0 and the cached
				// progress is reset; for any other row only the cached progress is reset, which
				// needs the bound cache service. The list is redrawn after either.
				case CONTEXT_GROUP_SEEK:
					if( audioService != null && playlist != null )
					{
						boolean changed = false;
						if( playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index) )
						{
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if( audioCacheService != null )
							{
								audioCacheService.setItemProgress(playlist.getUri(index),0);
							}
							changed = true;
						}
						else if( audioCacheService != null )
						{
							audioCacheService.setItemProgress(playlist.getUri(index),0);
							changed = true; 
						}
						if( changed )
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if( adapter != null )
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by comparing which with
	 * BUTTON_POSITIVE; back or touching outside calls the cancel listener instead.
	 */
	@SuppressWarnings("SameParameterValue")
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listClickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listClickListener)
				.setNegativeButton(android.R.string.cancel,listClickListener)
				.setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * Shows the pause button while the displayed playlist is playing, and the play button otherwise.
	 * @param tracking whether playback is running
	 */
	private void updatePlayPauseButtons(boolean tracking)
	{
		// Playback of another playlist counts as not playing here, so the pause button shows and
		// the play button hides only while the displayed playlist is the one playing.
		tracking &= isPlayingCurrentPlaylist();
		if( playButton == null )
		{
			playButton = findViewById(R.id.play);
		}
		if( playButton != null )
		{
			if( tracking )
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if( pauseButton == null )
		{
			pauseButton = findViewById(R.id.pause);
		}
		if( pauseButton != null )
		{
			if( tracking )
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
	 * False when the cache service is unbound or the name is null or empty; otherwise the cache
	 * service resolves the name to a path that is checked on disk.
	 */
	private static boolean isCachedFileExists(Audio61525 activity, String cachePath)
	{
		boolean result = false;
		if( activity.audioCacheService != null && cachePath != null &&
				cachePath.length() > 0 )
		{
			File file = new File(activity.audioCacheService.getCachedPath(cachePath));
			result = file.exists();
		}
		return result;
	}

	private void showToast(String text)
	{
		// Null or empty text is ignored.
		if( text != null && text.length() > 0 )
		{
			if( toast == null )
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if( toast != null )
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Stores the pending pair, then asks for confirmation before opening the system write-settings
	 * screen for this package; the result returns to onActivityResult under
	 * REQUEST_CODE_SET_RINGTONE. Declining clears the pair.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.garravel.characters"));
						startActivityForResult(intent, REQUEST_CODE_SET_RINGTONE);
						break;
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		},new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	private void setTotalTime(String text)
	{
		if( totalTimeView == null )
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if( totalTimeView != null )
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * 0xFFFFFFFF is taken as a request for the theme color: the light color becomes the toolbar
	 * theme's primary color, and if no toolbar theme resolves the field keeps its previous value.
	 * Any other argument is used as is.
	 */
	private void applyThemeColors(int lightColor)
	{
		if( lightColor == 0xFFFFFFFF )
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme);
			if( toolbarThemeId != 0 )
			{
				lightColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this,toolbarThemeId));
				this.lightColor = lightColor;
			}
		}
		else
		{
			this.lightColor = lightColor;
		}
		// The dark color is the toolbar theme's secondary color derived from the light one, or the
		// light color itself without a toolbar theme. Playback buttons, title and times get the
		// light tint; shuffle and repeat indicators start with the dark tint.
		int darkColor = this.lightColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme);
		if( toolbarThemeId != 0 )
		{
			darkColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this,toolbarThemeId), this.lightColor);
		}
		this.darkColor = darkColor;
		// Views are looked up afresh here; these locals do not fill the cached view fields.
		ImageView playView = findViewById(R.id.play);
		if( playView != null )
		{
			playView.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if( pauseView != null )
		{
			pauseView.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById(R.id.track_title);
		if( titleView != null )
		{
			titleView.setTextColor(this.lightColor);
		}
		TextView currentTimeView = findViewById(R.id.time_current);
		if( currentTimeView != null )
		{
			currentTimeView.setTextColor(this.lightColor);
		}
		ImageView prevView = findViewById(R.id.prev);
		if( prevView != null )
		{
			prevView.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = findViewById(R.id.next);
		if( nextView != null )
		{
			nextView.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if( shuffleView != null )
		{
			shuffleView.setColorFilter(this.darkColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if( repeatView != null )
		{
			repeatView.setColorFilter(this.darkColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = findViewById(R.id.time_total);
		if( totalTimeView != null )
		{
			totalTimeView.setTextColor(this.lightColor);
		}
	}

	/**
	 * Queues a service request to set the specified track of the current playlist as a ringtone, notification
	 * sound, or alarm sound.
	 *
	 * @param trackIndex the index of the track in the current playlist
	 * @param type       the ringtone type, e.g. {@link RingtoneManager#TYPE_RINGTONE}
	 */
	private void setAsSound(int trackIndex, int type)
	{
		// Checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream and, for ringtones, a device with phone service; each failure shows its own
		// toast.
		if( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
		{
			if( playlist != null )
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if( item != null )
				{
					if( item.type.isLiveStream() )
					{
						Toast.makeText(this,getString(R.string.unable_to_set_live_stream,getSoundTypeName(type)),Toast.LENGTH_LONG).show();
						return;
					}
					else if( !hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE )
					{
						Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService receives the item, the playlist's folder and the
					// RingtoneManager type; SetRingtoneReceiver listens for its RINGTONE_SET and
					// ERROR broadcasts.
					Intent setRingtoneIntent = new Intent(this,SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.garravel.characters.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.garravel.characters.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.garravel.characters.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtoneIntent);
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
			Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,getSoundTypeName(type)),Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String text)
	{
		if( currentTimeView == null )
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if( currentTimeView != null )
		{
			currentTimeView.setText(text);
		}

	}

	private void playTrackAt(int index)
	{
		if( playlist != null )
		{
			// The playlist's current index moves even when nothing can be played below.
			playlist.setCurrentIndex(index);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
		// The item comes through the adapter, so recyclerView must already be set; playback needs
		// both an item and a bound service.
		AudioItem item = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(index) : null;
		if( item != null && audioService != null )
		{
			// The displayed playlist is handed over first so TRACK_INDEX refers to it.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, 
					audioService.getClass());
			intent.putExtra("com.garravel.characters.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			// When not yet bound, the same play intent is used to bind; otherwise the controls
			// refresh at once.
			if( !serviceBound )
			{
				serviceStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
		}
	}

	/**
	 * Returns the analytics event name for this activity type.
	 * 
	 * @return the analytics event string
	 */
	private static String getAnalyticsEvent()
	{
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

	private String getSoundTypeName(int type)
	{
		String name;
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				// Callers pass only the three RingtoneManager types; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Remembers the status text and shows it as the track title.
	 *
	 * @param title the text to display as the track title
	 */
	private void setTrackTitle(String title)
	{
		// statusText changes even if the view cannot be found.
		statusText = title;
		if( trackTitleView == null )
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if( trackTitleView != null )
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Queues a service request for {@link Audio61525_PlaylistManager} to expand the playlist with all resources
	 * of appropriate types named by a resource array.
	 */
	private void expandPlaylist()
	{
		// Builds a playlist describing the asset folder, saved modes and owning class with no
		// tracks added here, stores it as the manager's current playlist, then asks the manager to
		// expand it from the four resource arrays and save the result to Audio61525_playlist.json.
		// The answer arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
		Intent listLoadRequestIntent = new Intent("com.garravel.characters.Audio61525.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio61525_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.assetPath = "Audio61525/playlist_463227_492409_61525";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio61525_PlaylistManager.setCurrentPlaylist(builder.build());
		listLoadRequestIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILES_RES_ID", R.array.Audio61525_track_files);
		listLoadRequestIntent.putExtra("com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio61525_track_titles);
		listLoadRequestIntent.putExtra("com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio61525_track_descriptions);
		listLoadRequestIntent.putExtra("com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio61525_track_types);
		listLoadRequestIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61525_playlist.json");
		listLoadRequestIntent.putExtra("com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(listLoadRequestIntent);
		startRefreshSpinner();
	}

	/**
	 * Puts the displayed playlist into the RecyclerView's adapter, restores the saved scroll position and
	 * starts a pending autoplay request.
	 */
	private void refreshPlaylistAdapter()
	{
		if( recyclerView != null )
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if( adapter == null )
			{
				// The first call creates the adapter with the row layout; later calls swap in the
				// current playlist.
				adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio61525);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
				if( playlistAdapter != null )
				{
					playlistAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences savedState = getPreferences(MODE_PRIVATE);
			if( savedState != null )
			{
				// Scroll position saved by savePlaylistState under listIndex, defaulting to 0.
				int firstVisibleIndex = savedState.getInt("listIndex", 0);
				if( layoutManager != null )
				{
					layoutManager.scrollToPosition(firstVisibleIndex);
				}
			}
			if( playlist != null && audioService != null )
			{
				// autoplay
				boolean autoPlay = false;
				// Autoplay only starts when it would not interrupt: the service must be stopped,
				// or paused on a different playlist. Example: paused on this same playlist,
				// autoPlay stays false and the request is dropped. The request flags are cleared
				// whether or not it played.
				if( autoPlayTrack >= 0 )
				{
					boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
					autoPlay = audioService.isStopped();
					if( !autoPlay )
					{
						autoPlay = audioService.isPaused() && !samePlaylist;
					}
					if( autoPlay )
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if( autoPlayPending )
				{
					boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
					autoPlay = audioService.isStopped();
					if( !autoPlay )
					{
						autoPlay = audioService.isPaused() && !samePlaylist;
					}
					if( autoPlay )
					{
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Returns the SharedPreferences shared by the audio activities.
	 *
	 * @return SharedPreferences for the audio activities
	 */
	private SharedPreferences getPreferences3()
	{
		return getSharedPreferences("com.garravel.characters.AudioActivity",Context.MODE_PRIVATE);
	}

	/**
	 * Returns the saved {@link Playlist.RepeatMode}. If no saved repeat mode can be found, returns {@link Playlist.RepeatMode#OFF}.
	 *
	 * @return the saved {@link Playlist.RepeatMode}
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		// The stored name goes through valueOf, which throws if it is not a RepeatMode constant.
		// The fallback to the playlist, the service and then OFF runs only when no preferences
		// object is returned.
		SharedPreferences preferences = getPreferences3();
		Playlist.RepeatMode mode = preferences != null ?
				Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",Playlist.RepeatMode.OFF.name())) : null;
		if( mode == null )
		{
			if( playlist != null )
			{
				mode = playlist.repeatMode;
			}
			else if( audioService != null )
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Returns the last-saved {@link Playlist.ShuffleMode}. If no saved shuffle mode can be found, returns
	 * {@link Playlist.ShuffleMode#SEQUENTIAL}.
	 *
	 * @return the last-saved {@link Playlist.ShuffleMode}
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		// Same pattern under the PLAYLIST_MODE key, with SEQUENTIAL as the stored default; an
		// unknown stored name makes valueOf throw.
		SharedPreferences preferences = getPreferences3();
		Playlist.ShuffleMode mode = preferences != null ?
				Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if( mode == null )
		{
			if( playlist != null )
			{
				mode = playlist.shuffleMode;
			}
			else if( audioService != null )
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if( shuffleButton != null )
		{
			int color;
			// SEQUENTIAL shows the shuffle icon in the dark tint, SHUFFLE keeps the current icon
			// in the light tint, and any other mode falls back to the dark sequential look.
			switch(mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = darkColor;
					break;
				case SHUFFLE:
					color = lightColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// The mode goes to both the displayed playlist and the service's playlist and is saved
		// under PLAYLIST_MODE in the shared preferences. Turning shuffle on reorders the displayed
		// playlist here.
		if( playlist != null )
		{
			playlist.shuffleMode = mode;
			if( mode == Playlist.ShuffleMode.SHUFFLE )
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = mode;
			// shuffle the service's playlist too unless it is the displayed one, which was shuffled above
			if( mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.matches(playlist)) )
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// commit writes the preference synchronously before the toast is shown.
		SharedPreferences preferences = getPreferences3();
		if( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if( editor != null )
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if( message != null && message.length() > 0 )
		{
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if( repeatView != null )
		{
			int color;
			// OFF shows the repeat icon dark, ONE_TRACK the repeat-one icon light, ALL_TRACKS the
			// repeat icon light; any other mode falls back to the OFF look.
			switch(mode)
			{
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = darkColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = lightColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = lightColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the displayed playlist, repaints the indicator and saves
	 * it under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if( audioService != null )
		{
			audioService.setRepeatMode(mode);
		}
		if( playlist != null )
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getPreferences3();
		if( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if( editor != null )
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if( message != null && message.length() > 0 )
		{
			showToast(message);
		}
	}

	/**
	 * Saves into this activity's own preferences, only when the layout manager exists: the first
	 * fully visible row, and the displayed playlist's player state and current index.
	 */
	private void savePlaylistState()
	{
		if( layoutManager != null )
		{
			// -1 means no row is fully visible and is stored as 0.
			int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if( firstCompletelyVisibleItemPosition == -1 )
			{
				firstCompletelyVisibleItemPosition = 0;
			}
			SharedPreferences queuePrefs = getPreferences(MODE_PRIVATE);
			if( queuePrefs != null )
			{
				SharedPreferences.Editor editor = queuePrefs.edit();
				if( editor != null )
				{
					editor.putInt("listIndex",firstCompletelyVisibleItemPosition);
					if( playlist != null )
					{
						editor.putString("playerState",playlist.playerState.name());
						int currentIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack",currentIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the {@link AudioService}, carrying over the current track position and the
	 * playback state when the service already holds a matching playlist.
	 *
	 * @param newPlaylist the playlist to hand to the service
	 */
	private void playlistAdapterRefreshFix(Playlist newPlaylist)
	{
		// Before newPlaylist goes to the service, the playback position is carried over. Example:
		// the service's index 3 no longer holds its current item, which sits at 5 in newPlaylist,
		// so newPlaylist's index becomes 5. A service playlist unrelated to both playlists makes
		// the method return without changing the service.
		if( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if( servicePlaylist != null )
			{
				Playlist.checkState();
				// matches is tested against the displayed playlist and isSame against newPlaylist;
				// when the service already holds the displayed playlist the index transfer is
				// skipped.
				if( !servicePlaylist.matches(playlist) )
				{
					if( !servicePlaylist.isSame(newPlaylist) )
					{
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item; otherwise the current item is searched in newPlaylist by item and then
					// by uri.
					int index = servicePlaylist.getCurrentIndex();
					if( index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) )
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if( currentItem != null )
						{
							index = newPlaylist.indexOf(currentItem);
							if( index == -1 )
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves newPlaylist's own current index.
					if( newPlaylist.isValidIndex(index) )
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Unless the early return was taken, the new playlist takes over the service's
				// playback state whenever the service holds a playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Returns true if the {@link AudioService} holds the displayed playlist.
	 * 
	 * @return true if the service's playlist is the displayed playlist, false otherwise
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.isSame(audioService.getPlaylist());
	}

	/**
	 * Returns true if can the app can modify system settings that impact all applications.
	 *
	 * @return true if the app can change system settings
	 */
	private boolean canWriteSettings()
	{
		boolean result;
		// before Marshmallow can always write settings
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
		{
			result = true;
		}
		else
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Returns whether the current device has phone service, instead of being WiFi-only, judged by the phone type
	 * provided by TelephonyManager.
	 *
	 * @return true if the device has phone service
	 * @see TelephonyManager#getPhoneType()
	 */
	private boolean hasPhoneService()
	{
		// Defaults to true when no TelephonyManager is available; otherwise only PHONE_TYPE_NONE
		// counts as no phone service.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if( telephonyManager != null )
		{
			int phoneType = telephonyManager.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * Shows the refresh progress in the action bar, or remembers to do so once the menu item exists.
	 */
	private void startRefreshSpinner()
	{
		// Without the menu item yet, refreshSpinning records the request and onCreateOptionsMenu
		// calls this again once the item exists.
		if( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	/**
	 * Removes the refresh progress from the action bar.
	 */
	private void stopRefreshSpinner()
	{
		if( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
		}
		refreshSpinning = false;
	}
	
	/**
	 * Updates the playback buttons, seekbar position, and other UI elements so that they correspond to the current state
	 * of the audio service for the displayed playlist. If the service does not hold the displayed playlist, resets the
	 * UI to a neutral state.
	 */
	private void updatePlayerUi()
	{
		// The seek bar is looked up on every call.
		seekBar = findViewById(R.id.seekbar);
		if( seekBar != null )
		{
			if( audioService != null && isPlayingCurrentPlaylist() )
			{
				seekBar.setEnabled(true);
				// Until the service reports prepared, only the seek bar position is reset; times
				// and title keep their values.
				if( audioService.isPrepared() )
				{
					seekBar.setMax(audioService.getDuration());
					// The service's now playing text replaces the title only when no title view is
					// cached, nothing has been shown, or no_track is shown, so an error message in
					// the title is kept otherwise.
					if( trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) )
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					// -1 from the service means no position and is shown as 0:00.
					if( currentPosition != -1 )
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					String durationString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTime(durationString);
					// While playing, positionUpdater is scheduled one second later and keeps
					// rescheduling itself.
					if( audioService.isPlaying() )
					{
						seekBar.postDelayed(positionUpdater,1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// User drags seek the service only when it holds this playlist, but the
						// time label follows the thumb in either case.
						if( fromUser && audioService != null )
						{
							if( isPlayingCurrentPlaylist() )
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Neutral state when the service is absent or on another playlist: disabled seek
				// bar at 0, play button, 0:00 times, no_track title, blink stopped, list redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Reposts itself every 1000 ms while the service is playing; the chain ends once
			// playback stops or onStop clears seekBar.
			if( audioService != null )
			{
				if( seekBar != null )
				{
					int currentPosition = audioService.getCurrentPosition();
					if( currentPosition != -1 )
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if( audioService.isPlaying() )
					{
						seekBar.postDelayed(positionUpdater,1000);
					}
				}
			}
		}
	};

	/**
	 * Queues a service request for {@link Audio61525_PlaylistManager} to save the displayed playlist.
	 * {@link Audio61525_PlaylistManager} broadcasts an intent when it saves (or fails to save) the file.
	 */
	private void savePlaylistToFile()
	{
		// The displayed playlist is stored as the manager's current playlist before the SAVE
		// request starts; the manager answers with PLAYLIST_SAVED or ERROR.
		Intent listSaveRequestIntent = new Intent("com.garravel.characters.Audio61525.PlaylistManager.action.SAVE", null, this, 
				Audio61525_PlaylistManager.class);
		listSaveRequestIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME","Audio61525_playlist.json");
		Audio61525_PlaylistManager.setCurrentPlaylist(playlist);
		startService(listSaveRequestIntent);
	}

	private void startBlinking()
	{
		if( blinker != null )
		{
			blinker.start();
		}
	}

	private void stopBlinking()
	{
		// Stopping also forces the time visible, so a blink ending in the hidden phase does not
		// leave it hidden; nothing happens until the time view has been looked up.
		if( blinker != null && currentTimeView != null )
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if( position < 0 )
		{
			return;
		}
		playTrackAt(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Each entry's item id is the row index and its group id the action read back by
		// onContextItemSelected; the ringtone entry also needs phone service. A row without an
		// item still gets the sound and share entries under a generic header.
		if( playlist != null && playlist.isValidIndex(index) )
		{
			AudioItem item = playlist.getItem(index);
			if( item != null )
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_GROUP_SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if( canSetRingtone && hasPhoneService() )
			{
				menu.add(CONTEXT_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if( canSetNotificationSound )
			{
				menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if( canSetAlarmSound )
			{
				menu.add(CONTEXT_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if( canShare )
			{
				menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
        return getString(R.string.Audio61525_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the write-settings screen: with access now granted the pending request moves
		// on to the storage permission step; without it the request is dropped.
		if( requestCode == REQUEST_CODE_SET_RINGTONE )
		{
			if( canWriteSettings() )
			{
				if( pendingType != -1 && pendingIndex != -1 )
				{
					requestRingtonePermission(pendingType,pendingIndex);
				}
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if( v != null )
		{
			int id = v.getId();
			if( id == R.id.play )
			{
				// Play hands the displayed playlist to the service and plays its current index, or
				// index 0 without a playlist; nothing happens before the service binds.
				if( audioService != null )
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, 
							audioService.getClass());
					intent.putExtra("com.garravel.characters.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}    
			} 
			else if( id == R.id.pause )
			{
				if( audioService != null )
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, 
							audioService.getClass());
					startService(intent);
				}    
			} 
			else if( id == R.id.stop )
			{
				if( audioService != null )
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, 
							audioService.getClass());
					startService(intent);
				}
			}
			else if( id == R.id.prev )
			{
				// Previous and next go through the service when it holds this playlist; otherwise
				// they only move the displayed playlist's current index and redraw the list,
				// without starting playback.
				if( isPlayingCurrentPlaylist() )
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, 
							audioService.getClass());
					startService(intent);
				}    
				else if( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}    
			else if( id == R.id.next )
			{
				if( isPlayingCurrentPlaylist() )
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, 
							audioService.getClass());
					startService(intent);
				}    
				else if( playlist != null )
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if( id == R.id.indicator_shuffle )
			{
				// The shuffle button toggles from the saved mode, not from the playlist's own
				// field.
				Playlist.ShuffleMode currentMode = getSavedShuffleMode();
				if( currentMode == Playlist.ShuffleMode.SEQUENTIAL )
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if( id == R.id.indicator_repeat )
			{
				Playlist.RepeatMode currentMode = getSavedRepeatMode();
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch(currentMode)
				{
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio61525_activity_title);
		// The controls come from a ViewStub; with NO_ID the inflated root keeps the id given in
		// the music_controls layout.
		ViewStub controls = findViewById(R.id.music_controls);
		if( controls != null )
		{
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			if( inflated == null )
			{
				controls.setVisibility(View.GONE);
			}
		}
		if( playButton == null )
		{
			playButton = findViewById(R.id.play);
		}
		if( playButton != null )
		{
			playButton.setOnClickListener(this);
		}
		if( pauseButton == null )
		{
			pauseButton = findViewById(R.id.pause);
		}
		if( pauseButton != null )
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if( prevButton != null )
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if( nextButton != null )
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if( shuffleButton != null )
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if( repeatButton != null )
		{
			repeatButton.setOnClickListener(this);
		}
		// The recycler view is dereferenced without a check, so the layout must contain it; fixed
		// size lets RecyclerView skip relayout when only the items change.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if( defaultAccentColor == -1 )
		{
			defaultAccentColor = AppColors.getDefaultColor(this);
		}
		boolean gettingTrackInfo = false;
		// Restores the track info, refresh and expandability state written by onSaveInstanceState;
		// a restored pendingItem means a track info fetch was under way.
		if( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText = savedInstanceState.getString("StatusText");
			if( statusText != null )
			{
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if( intent != null )
		{
			// AutoPlayTrack is -1 when absent; autoPlayPending is reset below so only an explicit
			// track can autoplay from this launch.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
			intent.getBooleanExtra("fromNotification",false);
		}
		autoPlayPending = false;
		// When the manager is not already loading, an expandable playlist is requested from
		// Audio61525_PlaylistManager and arrives later as a broadcast; otherwise the playlist is
		// built at once from the resource arrays and shown.
		if( !Audio61525_PlaylistManager.isLoading(this) )
		{
			playlistExpandable = Playlist.isExpandable(this,R.array.Audio61525_track_types,R.array.Audio61525_track_files);
			if( playlistExpandable )
			{
				needRefreshAction = true;
				// one day
				long maxAge = 86400000L;
				// 86400000 ms is 24 × 60 × 60 × 1000; with track info showing or being fetched the
				// maximum age becomes 0.
				if( showingTrackInfo || gettingTrackInfo )
				{
					maxAge = 0;
				}
				// The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
				// the receiver start an expansion.
				Intent listLoadRequestIntent = new Intent(
						"com.garravel.characters.Audio61525.PlaylistManager.action.LOAD", null, Audio61525.this, Audio61525_PlaylistManager.class);
				listLoadRequestIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61525_playlist.json");
				listLoadRequestIntent.putExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(listLoadRequestIntent);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio61525.this);
				builder.assetPath = "Audio61525/playlist_463227_492409_61525";
				builder = builder.fromResources(Audio61525.this, R.array.Audio61525_track_files, 
						R.array.Audio61525_track_titles, R.array.Audio61525_track_descriptions, R.array.Audio61525_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// A load already in progress is not requested again; on a fresh start the
			// expandability flags are recomputed, and a running expansion restarts the spinner.
			if( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable(this,R.array.Audio61525_track_types,R.array.Audio61525_track_files);
				needRefreshAction = playlistExpandable;
			}
			if( Audio61525_PlaylistManager.isExpanding(this) )
			{
				startRefreshSpinner();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
		Display display = ((WindowManager)getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if( display != null )
		{
			lastRotation = display.getRotation();
		}
		// Passing 0xFFFFFFFF makes applyThemeColors take the toolbar theme's colors until
		// onToolbarSwatchReady supplies a title color.
		applyThemeColors(0xFFFFFFFF);
	}

    @Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog retVal;
		switch(id)
		{
			case TRACK_INFO_DIALOG_ID:
			{
				// The inflated view is kept in trackInfoView for onPrepareDialog to fill; OK and
				// cancel both clear showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				retVal = new android.support.v7.app.AlertDialog.Builder(Audio61525.this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).
						setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case GETTING_TRACK_INFO_DIALOG_ID:
			{
				// An indeterminate progress dialog shown while onPrepareDialog's task fetches the
				// track info.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the task and removes the dialog, so the next showDialog
						// builds a new one and onPrepareDialog starts a fresh fetch; nothing is
						// done when no task is running.
						if( trackInfoTask != null )
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							Audio61525.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				retVal = dialog;
				break;
			}
			default:
			{
				retVal = super.onCreateDialog(id);
				break;
			}
		}
		return retVal;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is pinned to the action bar when enabled. The refresh item is kept only
		// when needRefreshAction is set, and a deferred spinner request is honoured now that the
		// item exists.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if( showShareMenu )
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if( shareMenuItem != null )
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if( shareMenuItem != null )
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if( needRefreshAction )
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if( refreshSpinning )
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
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
		// Stops any info fetch and drops the item and service references before the base class
		// tears down.
		if( trackInfoTask != null )
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if( audioService != null )
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			// Refresh saves the scroll position and playlist state first, then starts an
			// expansion.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Shuffle menu items leave handled false, so the superclass also receives them; the
			// repeat items count as handled only when a playlist exists.
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				if( playlist != null )
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if( playlist != null )
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if( playlist != null )
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.share:
				String title = "";
				// Share text prefers the service's now playing text while it is prepared, plus the
				// uri for remote tracks; otherwise the displayed playlist's current track; if both
				// give nothing, listening_to with the label from AppColors.
				if( audioService != null && audioService.isPrepared() )
				{
					String metaTitle = audioService.getNowPlayingText();
					if( metaTitle != null && metaTitle.length() > 0 && !metaTitle.equals(getString(R.string.no_track)) )
					{
						title = getString(R.string.listening_to, metaTitle);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if( item1 != null && item1.isRemote() )
					{
						if( title.length() > 0 )
						{
							title += " ";
						}
						title += item1.uri;
					}
				}
				else if( playlist != null )
				{
					int index = playlist.getCurrentIndex();
					if( index != -1 )
					{
						AudioItem item2 = playlist.getCurrentItem();
						title = buildNowPlayingText(item2);
					}
				}
				if( title.length() == 0 )
				{
					title = getString(R.string.listening_to,AppColors.getLabel(this,defaultAccentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);
				handled = true;
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on pause keeps the scroll position and current track even if the activity is
		// later destroyed.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case TRACK_INFO_DIALOG_ID:
			{
				// Runs each time the dialog is shown. For artist, album, year, stream statistics
				// and description, the heading, divider and text are shown only when the value is
				// non-empty and hidden otherwise.
				if( showingTrackInfo && trackInfoView != null )
				{
					TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
					if( titleTextView != null )
					{
						String text;
						if( trackInfoTitle != null && trackInfoTitle.length() > 0 )
						{
							text = trackInfoTitle;
						}
						else
						{
							text = getString(R.string.track_has_no_title);
						}
						titleTextView.setText(text);
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistHeadingLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
					if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
					{
						if( artistHeadingView != null )
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if( artistHeadingLineView != null )
						{
							artistHeadingLineView.setVisibility(View.VISIBLE);
						}
						if( artistTextView != null )
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if( artistHeadingView != null )
						{
							artistHeadingView.setVisibility(View.GONE);
						}
						if( artistHeadingLineView != null )
						{
							artistHeadingLineView.setVisibility(View.GONE);
						}
						if( artistTextView != null )
						{
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumHeadingLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
					if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
					{
						if( albumHeadingView != null )
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if( albumHeadingLineView != null )
						{
							albumHeadingLineView.setVisibility(View.VISIBLE);
						}
						if( albumTextView != null )
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if( albumHeadingView != null )
						{
							albumHeadingView.setVisibility(View.GONE);
						}
						if( albumHeadingLineView != null )
						{
							albumHeadingLineView.setVisibility(View.GONE);
						}
						if( albumTextView != null )
						{
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearHeadingLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
					if( trackInfoYear != null && trackInfoYear.length() > 0 )
					{
						if( yearHeadingView != null )
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if( yearHeadingLineView != null )
						{
							yearHeadingLineView.setVisibility(View.VISIBLE);
						}
						if( yearTextView != null )
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if( yearHeadingView != null )
						{
							yearHeadingView.setVisibility(View.GONE);
						}
						if( yearHeadingLineView != null )
						{
							yearHeadingLineView.setVisibility(View.GONE);
						}
						if( yearTextView != null )
						{
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
					if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
					{
						if( shoutcastHeadingView != null )
						{
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if( shoutcastLineView != null )
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if( shoutcastTextView != null )
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if( shoutcastHeadingView != null )
						{
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if( shoutcastLineView != null )
						{
							shoutcastLineView.setVisibility(View.GONE);
						}
						if( shoutcastTextView != null )
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
					if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
					{
						if( descriptionHeadingView != null )
						{
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if( descriptionLineView != null )
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if( descriptionTextView != null )
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll restore is posted so it runs after the new text has been
							// laid out.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if( scrollView != null )
							{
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
						if( descriptionHeadingView != null )
						{
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if( descriptionLineView != null )
						{
							descriptionLineView.setVisibility(View.GONE);
						}
						if( descriptionTextView != null )
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case GETTING_TRACK_INFO_DIALOG_ID:
			{
				// The fetch starts here because onPrepareDialog runs on each showDialog of the
				// progress dialog.
				AudioItem item = pendingItem;
				if( item != null )
				{
					// Live streams fetch stream info only when isNewHtml says the uri differs from
					// lastBadHtml; otherwise the info dialog shows at once with empty stream info.
					if( item.type.isLiveStream() )
					{
						boolean isNewUrl = isNewHtml(item.uri);
						if( isNewUrl )
						{
							pendingItem = item;
							Audio61525TrackInfoLoadListener callback = new Audio61525TrackInfoLoadListener(this, item);
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							this.trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { item.uri });
						}
						else
						{
							showTrackInfo(item,StreamInfo.empty());
						}
					}
					else
					{
						pendingItem = item;
						Audio61525TrackInfoReadyCallback callback = new Audio61525TrackInfoReadyCallback(this, item);
						// Other tracks use the ready callback with an asset reader or a local file
						// reader.
						if( item.isAsset() )
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;
							try
							{
								String assetUrl = item.uri;
								// Assets sit under the playlist folder when one is set; folder f
								// and uri a.mp3 open f/a.mp3.
								String assetFolder = playlist != null ? playlist.folder : null;
								if( assetFolder != null && !"".equals(assetFolder) )
								{
									assetUrl = assetFolder + "/" + assetUrl;
								}
								assetInfoTask.execute(
										new AssetFileDescriptor[] { getAssets().openFd(assetUrl) });
							}
							catch(IOException e)
							{
								// If the asset cannot be opened the fetch is abandoned, and a task
								// for the item is still posted to the handler.
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if( handler != null )
								{
									handler.post(new Audio61525ShowTrackInfoTask(this, item));
								}
							}
						}
						else
						{
							LocalInfoTask localInfoTask = new LocalInfoTask(callback);
							trackInfoTask = localInfoTask;
							localInfoTask.execute(new String[] { item.uri });
						}
					}
				}
				else if( handler != null )
				{
					// Without a pending item a failure task is posted instead.
					handler.post(new Audio61525TrackInfoFailedTask(this));
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if( shuffleMenuItem != null )
		{
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if( shuffleMenu != null )
			{
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				int shuffleModeItemId;
				// Any mode other than SEQUENTIAL checks the "on" item.
				switch(mode)
				{
					case SEQUENTIAL:
						shuffleModeItemId = R.id.shuffle_mode_off;
						break;
					default:
						shuffleModeItemId = R.id.shuffle_mode_on;
						break;
				}
				MenuItem shuffleItem = shuffleMenu.findItem(shuffleModeItemId);
				if( shuffleItem != null )
				{
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if( repeatMenuItem != null )
		{
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if( repeatMenu != null )
			{
				int repeatModeItemId;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch(repeatMode)
				{
					case OFF:
						repeatModeItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeItemId = R.id.repeat_mode_all;
						break;
					default:
						repeatModeItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatModeItem = repeatMenu.findItem(repeatModeItemId);
				if( repeatModeItem != null )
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
		// Request codes here are the sound types passed by requestRingtonePermission; a grant
		// continues with the stored index. The pending pair is cleared afterwards for every code,
		// granted or not.
		switch(requestCode)
		{
			case 1:
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,permissions,grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Ad resuming is tied to the expandable playlist flag.
		if( playlistExpandable )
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
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keys mirror the reads in onCreate; the dialog's scroll offset is captured only while it
		// is showing.
		if( pendingItem != null )
		{
			outState.putParcelable("GettingTrackInfo",pendingItem);
		}
		outState.putString("LastBad7Html",lastBadHtml);
		outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
		if( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle",trackInfoTitle);
		outState.putString("TrackInfoAlbum",trackInfoAlbum);
		outState.putString("TrackInfoArtist",trackInfoArtist);
		outState.putString("TrackInfoYear",trackInfoYear);
		outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		outState.putString("TrackInfoDescription",trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",refreshSpinning);
		outState.putBoolean("NeedRefreshAction",needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
		outState.putString("StatusText",statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		// Binds with a START action unless already bound or a bind is in flight; the connection
		// callback then completes the setup.
		if( !serviceBound && !serviceStarted )
		{
			serviceStarted = true;
			Intent intent = new Intent("com.garravel.characters.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Local broadcasts from the audio service, the ringtone service and the playlist manager
		// are received only between onStart and onStop.
		if( audioServiceReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter("com.garravel.characters.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garravel.characters.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garravel.characters.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garravel.characters.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null )
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver,intentFilter);
			}
		}
		if( setRingtoneReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter("com.garravel.characters.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.garravel.characters.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if( setRingtoneReceiver != null )
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver,intentFilter);
			}
		}
		if( playlistManagerReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter("com.garravel.characters.Audio61525.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.garravel.characters.Audio61525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.garravel.characters.Audio61525.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.garravel.characters.Audio61525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.garravel.characters.Audio61525.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if( playlistManagerReceiver != null )
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver,intentFilter);
			}
		}
		// Refreshes the controls with whatever service reference is currently held.
		updatePlayerUi();
	}


	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is written to file on stop unless the manager is already saving.
		if( playlistExpandable )
		{
			if( !Audio61525_PlaylistManager.isSaving(this) )
			{
				savePlaylistToFile();
			}
		}
		if( cacheSyncTask != null )
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding resets both flags so the next onStart binds again.
		if( serviceBound )
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if( audioServiceReceiver != null )
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if( setRingtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if( playlistManagerReceiver != null )
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are released and the spinner stopped, so the next start looks them up
		// again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int titleRgb)
	{
		// -1 means no swatch; the title color always goes to applyThemeColors, where 0xFFFFFFFF
		// again selects the theme colors.
		if( swatchRgb != -1 )
		{
			this.toolbarColor = swatchRgb;
			LinearLayout container = findViewById(R.id.music_controls);
			if( container != null )
			{
				container.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleRgb);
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing the displayed playlist.
			if( !isPlayingCurrentPlaylist() )
			{
				return;
			}
			if( "com.garravel.characters.broadcast.STATE_CHANGED".equals(action) )
			{
				String playbackStateName = intent.getStringExtra("com.garravel.characters.extra.STATE");
				intent.getIntExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState constant name; valueOf throws for
				// anything else, including a missing extra.
				switch(AudioService.PlaybackState.valueOf(playbackStateName))
				{
					// Preparing shows the new title, the pause button and a zeroed position.
					case Preparing:
						if( audioService != null )
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if( seekBar != null )
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if( seekBar == null )
						{
							seekBar = findViewById(R.id.seekbar);
						}
						if( seekBar != null )
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped service blanks the title unless it already shows no_track.
						if( statusText != null &&
								!statusText.equals(getString(R.string.no_track)) )
						{
							setTrackTitle("");
						}
						break;
					// Playing does a full refresh, which also restarts the position updates.
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so rows can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if( "com.garravel.characters.broadcast.POSITION_CHANGED".equals(action) )
			{
				if( seekBar != null )
				{
					// The position extra defaults to 0 when missing.
					int position = intent.getIntExtra("com.garravel.characters.extra.SEEK_POSITION",0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if( "com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				String nowPlayingText = intent.getStringExtra("com.garravel.characters.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows no_track; a non-empty text arriving while the
				// service is stopped blanks the title instead, unless no_track is already shown.
				if( nowPlayingText != null && nowPlayingText.length() != 0 )
				{
					if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)) )
					{
						nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			}
			else if( "com.garravel.characters.broadcast.TRACK_CHANGED".equals(action) )
			{
				
			}
			else if( "com.garravel.characters.broadcast.ERROR".equals(action) )
			{
				String message = intent.getStringExtra("com.garravel.characters.extra.ERROR_MESSAGE");
				if( message != null )
				{
					// Service errors are shown in the title slot.
					setTrackTitle(message);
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

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if( "com.garravel.characters.Audio61525.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				// Computed before playlist is replaced, because it compares the service's playlist
				// with the previously displayed one.
				boolean updateService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// The loaded playlist takes the saved modes, is reconciled with the service, shown
				// and written back to file; the service gets it outright when it had none or held
				// the old displayed playlist.
				Playlist loadedPlaylist = Audio61525_PlaylistManager.getCurrentPlaylist();
				if( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					playlistAdapterRefreshFix(playlist);
					refreshPlaylistAdapter();

					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					savePlaylistToFile();
					if( updateService )
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlayerUi();
					if( audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused )
					{
						startBlinking();
					}
				}
			}
			else if( "com.garravel.characters.Audio61525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
				// No usable saved playlist, so it is built by expansion instead.
				expandPlaylist();
			}
			else if( "com.garravel.characters.Audio61525.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
				// Same as a load, except the file is not written here and the spinner stops even
				// when no playlist came back.
				boolean updateService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist expandedPlaylist = Audio61525_PlaylistManager.getCurrentPlaylist();
				if( expandedPlaylist != null )
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					playlistAdapterRefreshFix(playlist);
					refreshPlaylistAdapter();

					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if( updateService )
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if( "com.garravel.characters.Audio61525.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{
				
			}
			else if( "com.garravel.characters.Audio61525.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				String statusString = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.STATUS");
				if( statusString != null )
				{
					// The STATUS extra is a PlaylistStatus name; only an expansion error changes
					// the UI, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if( "com.garravel.characters.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
				
			}
			else if( "com.garravel.characters.SetRingtoneService.ERROR".equals(action) )
			{
				
			}
		}
	}

	/**
	 * Copies the title, stream statistics and description of a track into the fields shown by the track info dialog.
	 */
	private void storeTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcast;
		// StreamInfo.empty() is compared by reference, so only that exact object counts as no
		// info.
		if( info != null && info != StreamInfo.empty() )
		{
			String newLine = System.getProperty("line.separator");
			// Example: item title Radio and song title Song give "Radio", two line breaks, then
			// "Song"; an empty song title leaves just "Radio".
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
			// Stream statistics lines: online when status is non-zero, then current and unique
			// listeners, peak, maximum and bitrate.
			shoutcast = getString(info.status != 0 ?
					R.string.metadata_status_online : 
					R.string.metadata_status_offline ) + newLine
					+ getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + newLine
					+ getString( R.string.metadata_peak_listeners, info.peakListeners ) + newLine
					+ getString( R.string.metadata_max_listeners, info.maxListeners ) + newLine
					+ getString( R.string.metadata_bitrate, info.bitrate );
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are emptied so those sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Stores the loaded track info and shows it in the track info dialog.
	 */
	void showTrackInfo(final AudioItem item,final StreamInfo info)
	{
		// The fetch is marked finished at once; the dialog work is posted to the handler so it
		// runs on the main thread in order: remove the progress dialog, store the info, reset the
		// scroll, then show the info dialog.
		trackInfoTask = null;
		pendingItem = null;
		if( handler != null )
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					storeTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Returns whether the given text differs from the last recorded bad HTML.
	 * 
	 * @param html the text to compare
	 * @return true if the text is not null and differs from the last bad HTML
	 */
	private boolean isNewHtml(String html)
	{
		// Null is never new; any other text is new unless it equals lastBadHtml.
		boolean result = html != null && !html.equals(lastBadHtml);
		return result;
	}

}
