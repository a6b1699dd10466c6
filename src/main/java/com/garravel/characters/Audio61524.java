/*
 * Runs one audio playlist screen: a list of tracks, transport controls (play, pause, previous,
 * next, shuffle, repeat, seek bar) and a per-track context menu for track info, sound settings,
 * sharing and cache actions. Playback runs in a bound AudioService and cached downloads in a bound
 * AudioCacheService. Local broadcasts from the audio service, the ringtone service and the
 * playlist manager drive list and control updates. The playlist is either built from resource
 * arrays in onCreate or loaded and expanded by Audio61524_PlaylistManager, then handed to the
 * service. Shuffle and repeat modes are stored in a named preferences file and reread on each
 * query, while list position and player state are saved on pause. Setting a sound moves through
 * write-settings and storage permission steps, with pending state kept in two fields.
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

public class Audio61524 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean loggingEnabled = true;
	/**
	 * One checker shared by every instance; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * -1 means unset; onCreate swaps in the app default color, which is later passed to
	 * AppColors.getLabel for fallback share text.
	 */
	int themeColor = -1;
	private int toolbarColor;
	/**
	 * Pending sound request while permission dialogs or system screens are open: 1 ringtone, 2
	 * notification, 3 alarm, -1 none. permissionTrack holds the playlist index. Every completion
	 * or refusal path resets both to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrack = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType currentPlayerType = PlayerType.STREAM;
	private String statusText;
	/**
	 * Track whose info is being fetched. It is saved under "GettingTrackInfo", so a recreated
	 * activity knows a fetch was under way and can reopen the info dialog.
	 */
	AudioItem pendingItem;
	private Toast toast = null;
	/**
	 * Both colors are overwritten by applyThemeColors, which onCreate and onToolbarSwatchReady
	 * call before the indicators are drawn.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private boolean cacheBound;
	/**
	 * serviceBound is set by the connection callback. bindRequested is set as soon as bindService
	 * is called, so onStart and playTrackAt do not bind twice while a connection is pending.
	 * onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches that decide which context menu entries exist and whether they act.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true, the share menu item is forced into the toolbar; when false, it is removed.
	 */
	private boolean shareAsAction = true;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Contents of track info dialog 2. They are kept in fields and saved in instance state so the
	 * dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * Volatile because it may be read off the main thread; hasNewHtml compares uris against it.
	 */
	volatile String lastHtml;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the playlist is managed by Audio61524_PlaylistManager (load, expand, save) rather
	 * than built directly from resources.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * When true, the first point where both the service and the playlist are ready plays track 0
	 * and clears the flag.
	 */
	private boolean startFromFirst;
	/**
	 * View references are looked up lazily by their setters and nulled in onStop, so they are
	 * found again after the activity restarts.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	/**
	 * Current background info task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheTask;
	private boolean textBlinkOn = false;
	/**
	 * Created on the main thread, so runnables posted from background callbacks touch views on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Index taken from the "AutoPlayTrack" intent extra, or -1 for none. It is consumed once, on
	 * connection or on the first adapter refresh that finds the service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Adopts the bound AudioService, reconciles its playlist with the local one and starts any
	 * requested autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			// The binder exposes the service through serviceRef.get(), which can be null, so later
			// code checks audioService before use.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			
			// Reconnecting to a paused session of this same playlist resumes the blinking time
			// display.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				
				// If the service holds a non-empty playlist that isSame as ours, its instance is
				// adopted so its current index and state win. If its playlist is empty or null,
				// ours is given to it. A different non-empty service playlist is left alone.
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (playlist.isSame(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
					
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				
				// A requested autoplay index takes priority over startFromFirst, and both are
				// cleared so the start happens only once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					startFromFirst = false;
					
				} else if (startFromFirst) {
					playTrackAt(0);
					startFromFirst = false;
				}
			}
			
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	/**
	 * Once connected, the cache service switches to the shared "audio_cache.dat" file and merges
	 * entries from this screen's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio61524_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingTask = null;
		}
	};
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheConnectionHolder pendingTask;
	// Blinks the current time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Flips visibility on each tick; textBlinkOn holds the state for the next tick.
				if (textBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
					
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				textBlinkOn = !textBlinkOn;
			}
		}
	});
	/**
	 * Refreshes the seek bar and elapsed time once a second while playing. A position of -1 shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
						
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					
					// Reposts itself only while the service reports playing, so the loop ends by
					// itself after pause or stop; updatePlayerUi restarts it.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * True only for a non-null value that differs from lastHtml; null never counts as new.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastHtml);
	}
	
	/**
	 * Before Android M there is no runtime write-settings grant, so true is returned there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;
	}
	
	/**
	 * Reconciles the cache service's per-uri records with the files on disk and, when the audio
	 * service is bound, with its live playback state. The caller must set activity before execute.
	 * doInBackground returns a Boolean telling whether any record changed, and onPostExecute
	 * redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio61524 activity;
		
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			
			if (activity.playlist != null && activity.cacheService != null) {
				// isDownloaded mirrors the cache-enabled setting and isQueued mirrors the
				// auto-download setting; both are read once per run.
				boolean isDownloaded = CacheSettings.isCacheEnabled();
				boolean isQueued = CacheSettings.isAutoDownloadEnabled();
				
				// Without a bound audio service, only the disk reconciliation runs. With one, the
				// queued and playing states are also brought in line.
				if (activity.audioService == null) {
					int n = activity.playlist.size();
					
					// isCancelled is checked on every item, so cancel(true) from onStop ends the
					// loop early.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null) {
							String key = item.uri;
							
							if (activity.cacheService.hasItem(key)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);
								
								// A record marked downloaded whose file is gone, or whose caching
								// is off, loses the flag. A record in state DOWNLOADED without the
								// flag gets the flag back if the file exists, or is reset to NONE.
								// For example, a deleted file with caching on clears downloaded
								// and sets changed.
								if (cacheItem.downloaded) {
									if (!isDownloaded || !activity.isCachedFile(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(key, false);
										changed = true;
									}
									
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isDownloaded && activity.isCachedFile(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(key, true);
									} else {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									
									changed = true;
								}
							}
						}
					}
					
				} else {
					// ss tells whether the service plays this playlist. If it does not, the
					// service's current item is replaced by AudioItem.empty() for the isSameTrack
					// checks.
					boolean ss = activity.playlist.isSame(activity.audioService.getPlaylist());
					AudioItem activeItem = ss ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null) {
							String key = item.uri;
							boolean isActive = item.isSameTrack(activeItem);
							
							if (activity.cacheService.hasItem(key)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);
								
								if (cacheItem.downloaded) {
									if (!isDownloaded || !activity.isCachedFile(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(key, false);
										changed = true;
									}
									
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isDownloaded && activity.isCachedFile(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(key, true);
									} else {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								
								// With auto-download on, items still QUEUED are queued again, but
								// only cacheable items that are not live streams.
								if (isQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
									
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on a track that is not the
									// service's active one is downgraded to STOPPED.
									if (!ss || !isActive) {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// This runs even for uris the cache does not hold yet. The active
							// track is marked STREAMING or PLAYING while playing, or PAUSED while
							// paused.
							if (ss && isActive) {
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.cacheService.setItemStatus(key, state);
									changed = true;
									
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			
			return new Boolean(changed);
		}
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			
			// A cancelled task does not touch the adapter, even if records changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected final void onCancelled() {}
	}
	
	/**
	 * Builds the "listening to" share text. A title with metadata gets a parenthesised suffix:
	 * title "Song", album "A", year "1999" gives "Song (A, 1999)". With no album, artist "B" gives
	 * "Song (B)". A remote item then gets " " plus its uri. Without a title, the uri alone is
	 * used.
	 */
	private String describeItem(AudioItem item) {
		String desc = "";
		
		if (item != null) {
			String title = item.title;
			
			if (title == null || title.length() <= 0) {
				String status = item.uri;
				
				if (status != null && status.length() > 0) {
					desc = item.uri;
				}
				
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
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
				
				desc = title;
				
				if (item.isRemote()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					
					desc += item.uri;
				}
			}
		}
		
		// Even when no description was found, the result goes through the listening_to format
		// string.
		return getString(R.string.listening_to, desc);
	}
	
	/**
	 * Stores the request, then checks storage permission. If granted, it maps request code 1, 2 or
	 * 3 to sound type 1, 2 or 4 and starts at once, then clears the pending state. If not granted,
	 * it shows the rationale dialog or asks the system directly, and the answer comes back to
	 * onRequestPermissionsResult under the same code.
	 */
	private void requestStoragePermissionAndSet(int q, int track) {
		permissionRequestCode = q;
		permissionTrack = track;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			
			if (showRationale) {
				String message = getString(R.string.file_save_permission_request);
				
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						// The one listener serves both buttons: only the positive button goes on
						// to the system request, and any other button drops the pending request.
						switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio61524.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							break;
							
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionTrack = -1;
							break;
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrack = -1;
					}
				};
				
				showPermissionDialog(message, okListener, cancelListener);
				
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, q);
			}
			
		} else {
			switch (q) {
			case 1:
				startSetRingtone(track, 1);
				break;
				
			case 2:
				startSetRingtone(track, 2);
				break;
				
			case 3:
				startSetRingtone(track, 4);
				break;
			}
			
			permissionRequestCode = -1;
			permissionTrack = -1;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int q, String[] p, int[] r) {
		boolean granted;
		
		switch (q) {
		case 1:
			granted = r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED;
			if (granted) {
				startSetRingtone(permissionTrack, 1);
			}
			break;
			
		case 2:
			granted = r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED;
			if (granted) {
				startSetRingtone(permissionTrack, 2);
			}
			break;
			
		case 3:
			granted = r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED;
			if (granted) {
				startSetRingtone(permissionTrack, 4);
			}
			break;
			
		default:
			super.onRequestPermissionsResult(q, p, r);
			break;
		}
		
		permissionRequestCode = -1;
		permissionTrack = -1;
	}
	
	/**
	 * The same click listener handles both buttons and tells them apart by the button constant.
	 * Dismissing the dialog by cancel goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and a ringtone (type 1) needs a phone radio. Only then is
	 * SetRingtoneService started with the item, the playlist folder and the type. Type must be 1,
	 * 2 or 4 for getSoundTypeName in the failure messages.
	 */
	private void startSetRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					
					if (!hasCellularRadio() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.garravel.characters.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.garravel.characters.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.garravel.characters.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Empty stream info is detected by reference against StreamInfo.empty(), and then no stream
	 * details are shown. Otherwise the song title follows the item title after a blank line
	 * ("Title" + br + br + "Song"), and the stream text lists status, listeners, peak, maximum and
	 * bitrate, one per line.
	 */
	private void setTrackInfoFields(AudioItem nowPlaying, StreamInfo value) {
		if (value == null || (value == StreamInfo.empty())) {
			trackInfoTitle = nowPlaying.title;
			trackInfoShoutcast = "";
			
		} else {
			String br = System.getProperty("line.separator");
			
			trackInfoTitle = nowPlaying.title;
			if (value.getSongTitle().length() > 0) {
				trackInfoTitle += br;
				trackInfoTitle += br + value.getSongTitle();
			}
			
			StringBuilder sb = new StringBuilder();
			// A non-zero status is shown as online and zero as offline.
			sb.append(getString((value.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
			sb.append(br);
			sb.append(getString(R.string.metadata_current_listeners, value.currentListeners, value.uniqueListeners));
			sb.append(br);
			sb.append(getString(R.string.metadata_peak_listeners, value.peakListeners));
			sb.append(br);
			sb.append(getString(R.string.metadata_max_listeners, value.maxListeners));
			sb.append(br);
			sb.append(getString(R.string.metadata_bitrate, value.bitrate));
			trackInfoShoutcast = sb.toString();
		}
		
		// Album, artist and year are always cleared here, so onPrepareDialog hides those sections.
		trackInfoAlbum = "";
		trackInfoArtist = "";
		trackInfoYear = "";
		trackInfoDescription = nowPlaying.description;
	}
	
	/**
	 * May be called from a task callback, so task and pending item are cleared at once and the
	 * dialog work is posted to the main handler. That work closes progress dialog 3, fills the
	 * fields, resets scrolling and opens info dialog 2.
	 */
	void showTrackInfo(final AudioItem nowPlaying, final StreamInfo value) {
		trackInfoTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfoFields(nowPlaying, value);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(nowPlaying.uri);
				}
			});
		}
	}
	
	/**
	 * False when the cache service is not bound or the name is null or empty. Otherwise the path
	 * comes from the cache service and the file must exist on disk.
	 */
	private boolean isCachedFile(String uriString) {
		return cacheService != null && uriString != null && uriString.length() > 0 && new File(cacheService.getCachedPath(uriString)).exists();
	}
	
	/**
	 * Stored preferences decide whenever they are available, with OFF as the default name;
	 * Enum.valueOf throws if a stored name matches no constant. The playlist, then the service,
	 * then OFF are used only when preferences come back null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.RepeatMode mode = preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
				
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
				
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	/**
	 * Same lookup as getRepeatMode, using "PLAYLIST_MODE" and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.ShuffleMode mode = preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
				
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
				
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist. It then
	 * restores the scroll row saved under "listIndex" by savePlaybackState.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio61524));
			
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		
		if (preferences != null) {
			int i = preferences.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(i);
			}
		}
		
		if (playlist != null && audioService != null) {
			// Autoplay starts only if the service is stopped, or paused on a different playlist,
			// so a session of this playlist already in progress is not restarted. The request is
			// cleared either way.
			if (autoPlayTrack >= 0) {
				boolean ss = playlist.isSame(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !ss)) {
					playTrackAt(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
				
			} else if (startFromFirst) {
				boolean ss = playlist.isSame(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !ss)) {
					playTrackAt(0);
				}
			}
			
			startFromFirst = false;
		}
	}
	
	/**
	 * Gives src to the service while keeping the service's position. If the service playlist
	 * neither matches the local one nor isSame as src, nothing changes. The index comes from the
	 * service playlist when its current item equals the service's current item. Otherwise the
	 * now-playing item is searched in src, first as an item and then by uri; with no match, -1
	 * fails isValidIndex and src keeps its index.
	 */
	private void mergePlaylist(Playlist src) {
		if (audioService != null && src != null) {
			Playlist target = audioService.getPlaylist();
			AudioItem nowPlaying;
			int index;
			
			if (target != null) {
				Playlist.checkState();
				
				if (!target.matches((Object) playlist)) {
					if (!target.isSame(src)) {
						return;
					}
					
					index = target.getCurrentIndex();
					
					if (index == -1 || !AudioItem.areSame(target.getItem(index), audioService.getCurrentItem())) {
						nowPlaying = audioService.getCurrentItem();
						index = -1;
						
						if (nowPlaying != null) {
							index = src.indexOf(nowPlaying);
							
							if (index == -1) {
								index = src.indexOfUri(nowPlaying.uri);
							}
						}
					}
					
					if (src.isValidIndex(index)) {
						src.setCurrentIndex(index);
					}
				}
				
				// Player state is copied whenever the service had a playlist, even when the index
				// step was skipped.
				src.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(src);
			audioService.retryCount = 0;
		}
	}
	
	/**
	 * Applies the mode to the service, the local playlist and the indicator, then stores it with a
	 * synchronous commit so the getRepeatMode that follows reads the new value. The toast appears
	 * only for non-empty messages.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}
	
	/**
	 * Switching to SHUFFLE shuffles the local playlist. The service playlist is shuffled only when
	 * there is no local playlist or when hasSameOrder says the two orders differ, so an order the
	 * two already share is not reshuffled.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist target = audioService != null ? audioService.getPlaylist() : null;
		
		if (target != null) {
			target.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !target.hasSameOrder(playlist))) {
				target.shuffle();
			}
		}
		
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable in the active color; any other mode resets the drawable
	 * and uses the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (icon != null) {
			int color;
			
			switch (mode) {
			case SEQUENTIAL:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
				
			case SHUFFLE:
				color = activeColor;
				break;
				
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			}
			
			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon and
	 * differ only by the inactive or active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (icon != null) {
			int iconRes;
			int color;
			
			switch (mode) {
			case OFF:
				iconRes = R.drawable.ic_repeat_black_24dp;
				color = inactiveColor;
				break;
				
			case ONE_TRACK:
				iconRes = R.drawable.ic_repeat_one_black_24dp;
				color = activeColor;
				break;
				
			case ALL_TRACKS:
				iconRes = R.drawable.ic_repeat_black_24dp;
				color = activeColor;
				icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				break;
				
			default:
				iconRes = R.drawable.ic_repeat_black_24dp;
				color = inactiveColor;
				break;
			}
			
			icon.setImageDrawable(getResources().getDrawable(iconRes));
			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Modes live in this named file, which is separate from the per-activity getPreferences file
	 * that holds list position and player state.
	 */
	private SharedPreferences getAudioPreferences() {
		SharedPreferences preferences = getSharedPreferences("com.garravel.characters.AudioActivity", MODE_PRIVATE);
		
		return preferences;
	}
	
	/**
	 * Stores the first fully visible row, where -1 (none fully visible) becomes 0, plus the player
	 * state name and current index when a playlist exists. Nothing is saved before the layout
	 * manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (pos == -1) {
				pos = 0;
			}
			
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				
				if (editor != null) {
					editor.putInt("listIndex", pos);
					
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
	 * True only when both service and playlist exist and the service's playlist isSame as the
	 * local one; most controls send commands to the service only then.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist());
	}
	
	/**
	 * statusText is updated even when the view is missing, since it is saved in instance state and
	 * compared against no_track elsewhere.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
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
	
	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}
	
	/**
	 * Zeroes the seek bar and the elapsed-time text together.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Leaves the elapsed time visible after blinking stops, whatever phase the blinker was in.
	 */
	private void resetBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The seek bar is looked up again on every call. If another playlist or no service is active,
	 * controls are disabled and reset to "no track". Otherwise, when prepared, it sets the bar
	 * maximum to the duration and fills times. The title is replaced only if it is empty or still
	 * no_track. The progress loop starts when playing.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else {
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int pos = audioService.getCurrentPosition();
					String timeText;
					
					if (pos != -1) {
						seekBar.setProgress(pos);
						timeText = TimeFormatter.format(pos);
						
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					
					setCurrentTimeText(timeText);
					pos = audioService.getDuration();
					setTotalTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
					
				} else {
					seekBar.setProgress(0);
				}
				
				// A fresh listener is set on each call. User drags always update the time text,
				// but reach the service only while this playlist is active.
				final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				};
				
				seekBar.setOnSeekBarChangeListener(seekBarListener);
				updatePlayPauseVisibility(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * The pause button shows only while playing this screen's playlist; in every other case the
	 * play button shows.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying) {
		boolean isCurrent = (isPlaying && isPlayingCurrentPlaylist());
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (isCurrent) {
				playButton.setVisibility(View.GONE);
				
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (isCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
				
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * If the refresh menu item does not exist yet, the request is remembered in
	 * startProgressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean startWhenReady = false;
		
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.b(refreshItem);
			
		} else {
			startWhenReady = true;
		}
		
		startProgressWhenReady = startWhenReady;
	}
	
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.a(refreshItem);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Moves the local index, then reads the item through the adapter; nothing is sent unless both
	 * the item and the service exist. The play intent carries the index, and trackTitleView is
	 * dropped so the next title update looks the view up again. The activity binds if it is not
	 * bound yet, and otherwise refreshes the controls at once.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.garravel.characters.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				
			} else {
				updatePlayerUi();
			}
		}
	}
	
	/**
	 * Accepts the sound types used here, 1, 2 and 4; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int titleId;
		switch (type) {
		case 1:
			titleId = R.string.ringtone;
			break;
			
		case 2:
			titleId = R.string.notification_sound;
			break;
			
		case 4:
			titleId = R.string.alarm_sound;
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(titleId);
	}
	
	/**
	 * A missing TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE means none.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Negative indexes, as from an unresolved row, are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each entry's item id is the playlist index and its group id selects the action (6 info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected reads back. The
	 * ringtone entry also requires a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasCellularRadio()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.resume();
		}
	}
	
	/**
	 * Binds to AudioService once per start, guarded by bindRequested, and registers the three
	 * local receivers if they are missing. onStop undoes both, so broadcasts arrive only while the
	 * activity is started.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		currentPlayerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent("com.garravel.characters.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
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
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garravel.characters.SetRingtoneService.RINGTONE_SET");
			
			filter.addAction("com.garravel.characters.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garravel.characters.Audio61524.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction("com.garravel.characters.Audio61524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garravel.characters.Audio61524.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garravel.characters.Audio61524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garravel.characters.Audio61524.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		updatePlayerUi();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Saves list position and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}
	
	/**
	 * Saves a manager-based playlist unless a save is already running, cancels the cache task,
	 * unbinds, unregisters the receivers and drops cached views. Because bindRequested is reset,
	 * the next onStart binds again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio61524_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	/**
	 * The info task is cancelled before super so its callback cannot run on a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	protected void onUserLeaveHint() {}
	
	/**
	 * Request 50 is the write-settings screen opened by requestWriteSettingsAndSet. If the grant
	 * is now present and a request is pending, the flow continues to the storage permission step;
	 * otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int q, int p, Intent intent) {
		if (q == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrack != -1) {
					requestStoragePermissionAndSet(permissionRequestCode, permissionTrack);
				}
				
			} else {
				permissionRequestCode = -1;
				permissionTrack = -1;
			}
		}
		
		super.onActivityResult(q, p, intent);
	}
	
	/**
	 * A single Toast is reused, so rapid toggles replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String message) {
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
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Stores the pending request, explains the need, and on OK opens the system write-settings
	 * screen for this package with request code 50; onActivityResult continues from there.
	 */
	private void requestWriteSettingsAndSet(int q, int track) {
		permissionRequestCode = q;
		permissionTrack = track;
		String message = getString(R.string.write_settings_permission_request);
		
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int button) {
				switch (button) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					
					intent.setData(Uri.parse("package:com.garravel.characters"));
					startActivityForResult(intent, 50);
					break;
					
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					permissionTrack = -1;
					break;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrack = -1;
			}
		};
		
		showPermissionDialog(message, okListener, cancelListener);
	}
	
	/**
	 * Share is either forced into the toolbar or removed. Refresh is kept only when
	 * needRefreshAction is set, and then any pending animation is replayed. Final menu handling is
	 * passed to the base class overload with the inflater.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
			
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
			
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Checks the shuffle and repeat radio items from the stored modes each time the menu opens, so
	 * they follow changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem submenu = menu.findItem(R.id.shuffle_mode);
		
		if (submenu != null) {
			SubMenu subMenu = submenu.getSubMenu();
			
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int modeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = subMenu.findItem(modeId);
				
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		
		submenu = menu.findItem(R.id.repeat_mode);
		
		if (submenu != null) {
			SubMenu repeatMenu = submenu.getSubMenu();
			
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeId = R.id.repeat_mode_off;
				
				switch (repeatMode) {
				case OFF:
					modeId = R.id.repeat_mode_off;
					break;
					
				case ONE_TRACK:
					modeId = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					modeId = R.id.repeat_mode_all;
					break;
				}
				
				MenuItem repeatItem = repeatMenu.findItem(modeId);
				
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Items left unhandled here are offered to super, and the result is true if super handles
	 * them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
		// List position is saved before expansion replaces the playlist and the adapter scrolls
		// back.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
			
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		// Prefers the service's now-playing text while prepared, then the local current item
		// through describeItem. If both give nothing, the app label fills the text.
		case R.id.share:
			String desc = "";
			String title;
			AudioItem item1;
			if (audioService != null && audioService.isPrepared()) {
				title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					desc = getString(R.string.listening_to, title);
				}
				
				item1 = audioService.getCurrentItem();
				if (item1 != null && item1.isRemote()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += item1.uri;
				}
				
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				item1 = playlist.getCurrentItem();
				desc = describeItem(item1);
			}
			
			if (desc.length() == 0) {
				desc = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
			}
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, desc);
			startActivity(intent);
			break;
			
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
			
		default:
			handled = false;
			break;
		}
		
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}
		
		return handled;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Inflates the controls stub and wires the buttons, sets up the list, restores saved dialog
	 * and menu state, and reads any autoplay index. It then starts a playlist load through the
	 * manager or builds the playlist from resources. If the manager is already loading, only the
	 * flags are refreshed and the refresh animation resumes while expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio61524_activity_title);
		boolean showTrackInfo = false;
		
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			View v = controls.inflate();
			
			if (v == null) {
				controls.setVisibility(View.GONE);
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
		
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		
		ImageButton next = (ImageButton) findViewById(R.id.next);
		
		if (next != null) {
			next.setOnClickListener(this);
		}
		
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		
		// The layout must contain the recycler view, since it is used without a null check here
		// and in many later methods.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeColor == -1) {
			themeColor = AppColors.getDefaultColor(this);
		}
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingItem != null) {
				showTrackInfo = true;
			}
			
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startFromFirst = false;
		
		// A load already in progress, for example from a previous instance, is not started again;
		// its broadcast delivers the playlist instead.
		boolean loaded = Audio61524_PlaylistManager.isLoading(this);
		
		if (!loaded) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio61524_track_types, R.array.Audio61524_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// The load accepts a saved file up to 86,400,000 ms (24 hours) old, but 0 is
				// passed when a track info dialog is showing or pending.
				long maxAge = 0;
				
				if (!showingTrackInfo && !showTrackInfo) {
					maxAge = 86400000;
				}
				
				Intent loadIntent = new Intent("com.garravel.characters.Audio61524.PlaylistManager.action.LOAD", null, this, Audio61524_PlaylistManager.class);
				loadIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61524_playlist.json");
				loadIntent.putExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
				
			} else {
				// Non-expandable playlists are built directly from the track resource arrays and
				// the stored modes, then shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.assetPath = "Audio61524/playlist_463227_492409_61524";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio61524_track_files, R.array.Audio61524_track_titles, R.array.Audio61524_track_descriptions, R.array.Audio61524_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
			
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio61524_track_types, R.array.Audio61524_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio61524_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Makes the volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		applyThemeColors(-1);
	}
	
	/**
	 * The parameter shadows the field themeColor, which stays unchanged. With -1, the active color
	 * comes from the toolbar theme's primary color, or keeps its previous value if that theme
	 * attribute resolves to 0. The inactive color comes from the theme's secondary color, given
	 * activeColor as an argument. Transport buttons and texts get the active color and the two
	 * indicators the inactive color.
	 */
	private void applyThemeColors(int themeColor) {
		if (themeColor == -1) {
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			
			if (themeRes != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeRes));
				activeColor = themeColor;
			}
			
		} else {
			activeColor = themeColor;
		}
		
		inactiveColor = activeColor;
		int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		
		if (themeRes != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeRes), activeColor);
		}
		
		ImageView icon = (ImageView) findViewById(R.id.play);
		
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		icon = (ImageView) findViewById(R.id.pause);
		
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView text = (TextView) findViewById(R.id.track_title);
		
		if (text != null) {
			text.setTextColor(activeColor);
		}
		
		text = (TextView) findViewById(R.id.time_current);
		
		if (text != null) {
			text.setTextColor(activeColor);
		}
		
		ImageView button = (ImageView) findViewById(R.id.prev);
		
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		button = (ImageView) findViewById(R.id.next);
		
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		text = (TextView) findViewById(R.id.time_total);
		
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}
	
	/**
	 * Tints the controls background with the toolbar color unless it is -1, then recolors the
	 * controls from the body color, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int bodyColor) {
		if (color != -1) {
			toolbarColor = color;
			
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(bodyColor);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * The dialog scroll offset is read only while the info dialog is showing; otherwise the last
	 * stored value stays in the field.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Dialog 2 fills each section (heading, rule, text) and hides any section whose text is null
	 * or empty. Dialog 3 starts the background fetch for pendingItem, and with no pending item it
	 * posts the failure task.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				
				if (tv != null) {
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
					
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
					
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
					
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
					
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null) {
							final ScrollView sv = scrollView;
							// Scrolling is posted so it runs after the dialog lays out its
							// content; an immediate scrollTo could be lost.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
					
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
			
		case 3:
			AudioItem item = pendingItem;
			
			if (item != null) {
				// A live stream is queried only when hasNewHtml accepts its uri; otherwise the
				// dialog opens with empty stream info at once.
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						pendingItem = item;
						Audio61524TrackInfoLoadListener streamHandler = new Audio61524TrackInfoLoadListener(this, item);
						StreamInfoTask infoTask = new StreamInfoTask(streamHandler);
						trackInfoTask = infoTask;
						infoTask.execute(new String[]{item.uri});
						
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
					
					return;
				}
				
				pendingItem = item;
				Audio61524TrackInfoReadyCallback resultHandler = new Audio61524TrackInfoReadyCallback(this, item);
				
				// Asset tracks are read through an asset file descriptor; other tracks pass their
				// uri to LocalInfoTask.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
					trackInfoTask = assetTask;
					
					try {
						String uriString = item.uri;
						String subFolder = playlist != null ? playlist.folder : null;
						
						// A non-empty playlist folder is prefixed, so folder "tracks" and uri
						// "a.mp3" open "tracks/a.mp3".
						if (subFolder != null && !("").equals(subFolder)) {
							uriString = subFolder + "/" + uriString;
						}
						
						AssetFileDescriptor afd = getAssets().openFd(uriString);
						assetTask.execute(new AssetFileDescriptor[]{afd});
						
					} catch (IOException ex) {
						ex.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						
						if (handler != null) {
							handler.post(new Audio61524ShowTrackInfoTask(this, item));
						}
					}
					
				} else {
					LocalInfoTask localTask = new LocalInfoTask(resultHandler);
					trackInfoTask = localTask;
					localTask.execute(new String[]{item.uri});
				}
				
				return;
			}
			
			if (handler != null) {
				handler.post(new Audio61524TrackInfoFailedTask(this));
			}
			break;
		}
	}
	
	/**
	 * Dialog 2 inflates the info view into trackInfoView, which onPrepareDialog fills; closing it
	 * either way clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling
	 * it cancels the task and removes the dialog so it is rebuilt fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		ProgressDialog progress;
		switch (id) {
		case 2:
			builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
			
		case 3:
			progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progress;
			break;
		}
		
		return (dialog == null) ? super.onCreateDialog(id) : dialog;
	}
	
	/**
	 * Play hands the playlist to the service and sends its current index, or 0 without a playlist.
	 * Previous and next go to the service while this playlist is active; otherwise they only move
	 * the local index and redraw the list. The shuffle indicator toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;
		
		if (view != null) {
			int id = view.getId();
			
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.garravel.characters.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
				
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
					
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
				
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				
			} else {
				String status;
				
				if (id == R.id.indicator_shuffle) {
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						status = getString(R.string.audio_shuffle_is_on);
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, status);
						
					} else {
						status = getString(R.string.audio_shuffle_is_off);
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, status);
					}
					
				} else if (id == R.id.indicator_repeat) {
					Playlist.RepeatMode repeatMode = getRepeatMode();
					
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
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio61524_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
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
	 * LOADED and EXPANDED adopt the manager's current playlist, reapply the stored modes, merge it
	 * into the service, and refresh the list and indicators. LOADED also saves the playlist,
	 * refreshes the controls and resumes blinking if paused. NOT_LOADED starts an expansion, and
	 * an ERROR_EXPANDING status stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean shouldResetSeekBar;
			
			if ("com.garravel.characters.Audio61524.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: true when the service exists and
				// either has no playlist or holds one that isSame as the old local playlist. The
				// new playlist is then pushed to the service, so a service that was playing
				// another screen's list is not taken over.
				shouldResetSeekBar = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio61524_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					
					if (shouldResetSeekBar) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					
					updatePlayerUi();
					
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				
			} else if ("com.garravel.characters.Audio61524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				
			} else {
				if ("com.garravel.characters.Audio61524.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					shouldResetSeekBar = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)));
					Playlist.RepeatMode repeatMode = getRepeatMode();
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					Playlist loadedPlaylist = Audio61524_PlaylistManager.getCurrentPlaylist();
					
					if (loadedPlaylist != null) {
						playlist = loadedPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						mergePlaylist(playlist);
						refreshPlaylistAdapter();
						updateShuffleIndicator(getShuffleMode());
						updateRepeatIndicator(getRepeatMode());
						
						if (shouldResetSeekBar) {
							audioService.setPlaylist(playlist);
							audioService.retryCount = 0;
						}
					}
					
					stopRefreshAnimation();
					
				} else if ("com.garravel.characters.Audio61524.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				} else {
					if ("com.garravel.characters.Audio61524.PlaylistManager.broadcast.ERROR".equals(action)) {
						String statusString = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.STATUS");
						
						if (statusString != null) {
							// Enum.valueOf throws if the status extra is not a PlaylistStatus
							// constant name.
							PlaylistStatus status = PlaylistStatus.valueOf(statusString);
							
							switch (status) {
							case ERROR_EXPANDING:
								stopRefreshAnimation();
								break;
								
							case ERROR_SAVING:
							case ERROR_LOADING:
								break;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * The playlist is handed over through the manager's static setCurrentPlaylist before the
	 * service starts, so the save reads it from there.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.garravel.characters.Audio61524.PlaylistManager.action.SAVE", null, this, Audio61524_PlaylistManager.class);
		intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61524_playlist.json");
		Audio61524_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Publishes a template playlist built from the asset path and stored modes, then asks the
	 * manager to expand it from the track resource arrays and save the result. The refresh
	 * animation runs until EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.garravel.characters.Audio61524.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio61524_PlaylistManager.class);
		Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(this);
		template.assetPath = "Audio61524/playlist_463227_492409_61524";
		template.source = Playlist.PlaylistSource.AUTOMATIC;
		template.shuffleMode = getShuffleMode();
		template.repeatMode = getRepeatMode();
		template.ownerClassName = getClass().getName();
		Audio61524_PlaylistManager.setCurrentPlaylist(template.build());
		intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILES_RES_ID", R.array.Audio61524_track_files);
		intent.putExtra("com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio61524_track_titles);
		intent.putExtra("com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio61524_track_descriptions);
		intent.putExtra("com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio61524_track_types);
		intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", "Audio61524_playlist.json");
		intent.putExtra("com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentLookup.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * The menu item id is the playlist index and the group id selects the action. Sound entries 1
	 * to 3 require the write-settings grant first and then storage permission. Cache entries 11 to
	 * 13 and 19 call the bound cache service directly, or send an intent to AudioCacheService when
	 * it is not bound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		AudioItem audioItem;
		
		int index = item.getItemId();
		
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId()) {
		case 6:
			if (playlist != null) {
				audioItem = playlist.getItem(index);
				
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
			
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(1, index);
					
				} else {
					requestWriteSettingsAndSet(1, index);
				}
			}
			return true;
			
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(2, index);
					
				} else {
					requestWriteSettingsAndSet(2, index);
				}
			}
			return true;
			
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(3, index);
					
				} else {
					requestWriteSettingsAndSet(3, index);
				}
			}
			return true;
			
		case 4:
			if (shareEnabled) {
				intent = null;
				
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					
					if (audioItem != null) {
						String text = describeItem(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
						
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;
			
		case 11:
			if (playlist != null) {
				audioItem = playlist.getItem(index);
				
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets its own code from RequestCodes.next, so the play
					// intent and the playlist load intent are not merged with other pending
					// intents for the same service.
					int statusRequestCode = RequestCodes.next();
					Playlist imprintedPlaylist = playlist;
					String audioTitle = audioItem.title;
					intent = new Intent("com.garravel.characters.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.garravel.characters.extra.TRACK_INDEX", index);
					intent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
					
					if (imprintedPlaylist != null) {
						intent.putExtra("com.garravel.characters.extra.PLAYLIST_ID", imprintedPlaylist.id);
					}
					
					intent.putExtra("com.garravel.characters.extra.PLAYLIST_MANAGER_PREFIX", Audio61524_PlaylistManager.getPrefix());
					
					if (audioTitle != null && !audioTitle.isEmpty()) {
						intent.putExtra("com.garravel.characters.extra.TITLE", audioTitle);
					}
					
					Intent loadIntent = Audio61524_PlaylistManager.createLoadIntent(this, "Audio61524_playlist.json");
					// The play intent carries a pending load intent so the service can reload this
					// playlist from its saved file when it starts playback after the download.
					intent.putExtra("com.garravel.characters.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, statusRequestCode, intent, 0);
					
					if (pendingIntent != null) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, pendingIntent);
							
						} else {
							Intent downloadIntent = new Intent("com.garravel.characters.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.garravel.characters.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.garravel.characters.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.garravel.characters.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			return true;
			
		case 12:
			if (playlist != null) {
				audioItem = playlist.getItem(index);
				
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.queueDownload(audioItem.uri);
						
					} else {
						intent = new Intent("com.garravel.characters.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.garravel.characters.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.garravel.characters.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;
			
		case 13:
			if (playlist != null && cacheService != null) {
				audioItem = playlist.getItem(index);
				
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;
			
		case 14:
		case 15:
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
			
		case 16:
			// Pause (16) and stop (17) act only on the current track of the playlist the service
			// is playing; other rows are ignored.
			if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index)) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
			
		case 17:
			if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index)) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
			
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				
				// On the current track, playback seeks to 0 and stored progress is reset. On other
				// rows, only the stored progress is reset, and that needs the cache service.
				if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(index), 0);
					}
					
					changed = true;
					
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(index), 0);
					changed = true;
				}
				
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
			
		case 19:
			if (playlist != null) {
				audioItem = playlist.getItem(index);
				
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCached(audioItem.uri);
						
					} else {
						intent = new Intent("com.garravel.characters.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.garravel.characters.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			return true;
			
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Ignores every broadcast while the service is not playing this screen's playlist.
	 * STATE_CHANGED maps Preparing, Stopped, Playing and Paused onto the controls and blinker,
	 * then redraws the list. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED updates
	 * the title, and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			if ("com.garravel.characters.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.garravel.characters.extra.STATE");
				intent.getIntExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the state extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				RecyclerView.Adapter adapter;
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					updatePlayPauseVisibility(true);
					resetBlink();
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					
					setCurrentTimeText("0:00");
					break;
					
				case Stopped:
					resetSeekBar();
					updatePlayPauseVisibility(false);
					resetBlink();
					
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
					
				case Playing:
					updatePlayerUi();
					updatePlayPauseVisibility(true);
					resetBlink();
					break;
					
				case Paused:
					updatePlayPauseVisibility(false);
					
					if (blinker != null) {
						blinker.start();
					}
					break;
				}
				adapter = recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else {
				if ("com.garravel.characters.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int pos = intent.getIntExtra("com.garravel.characters.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					
				} else {
					if ("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						String text = intent.getStringExtra("com.garravel.characters.extra.NOW_PLAYING_TEXT");
						
						// Empty text shows no_track. While the service is stopped, a title that
						// already shows something other than no_track is cleared rather than
						// replaced.
						if (text == null || text.length() == 0) {
							text = getString(R.string.no_track);
							
						} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
						
						setTrackTitle(text);
						
					} else {
						if ("com.garravel.characters.broadcast.TRACK_CHANGED".equals(action)) {
						} else {
							if ("com.garravel.characters.broadcast.ERROR".equals(action)) {
								String message = intent.getStringExtra("com.garravel.characters.extra.ERROR_MESSAGE");
								
								if (message != null) {
									setTrackTitle(message);
								}
							}
						}
					}
				}
			}
		}
	}
	
}
