/*
 * Drives a media-player screen for one bundled playlist. It binds to AudioService for playback,
 * shows the playlist in a RecyclerView, and keeps the seek bar, time labels, play/pause buttons
 * and shuffle/repeat indicators in step with the service. The playlist is either built straight
 * from resource arrays or, when expandable, loaded and expanded through Audio61530_PlaylistManager
 * requests whose results return as local broadcasts to PlaylistManagerReceiver. Playback commands
 * go out as startService intents using action strings the bound service supplies, while state,
 * position, now-playing text and errors come back through AudioServiceReceiver. onStart binds and
 * registers the receivers and onStop undoes both, so the binding flags and receiver fields are
 * live only between those calls. Shuffle and repeat modes persist in a shared preferences file,
 * and the per-row context menu routes ringtone, share, track-info and cache actions through
 * permission checks and dialogs.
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

public class Audio61530 extends AndromoActivity implements
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener, View.OnClickListener {
	private boolean retainedInstance;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean useBroadcastManager = true;
	/**
	 * Stays -1 until onCreate fills it from AppColors.getDefaultColor; it is then passed to
	 * AppColors.getLabel to build the fallback share text when nothing better is known.
	 */
	int defaultColor = -1;
	/**
	 * Ringtone request in flight: pendingRequestCode holds the menu kind (1, 2 or 3) and
	 * pendingRequestType holds the playlist position of the chosen track; -1 in either means none
	 * is pending. Both survive the trip through the permission dialogs and the system settings
	 * screen and are cleared once the request ends.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused by showToast, so tapping shuffle or repeat repeatedly replaces its text
	 * rather than queueing a new toast each time.
	 */
	private Toast toast = null;
	/**
	 * Tints for active controls (accentColor) and inactive indicators (secondaryColor); they keep
	 * this initial value until applyThemeColors replaces them.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;
	/**
	 * serviceBound is true only between onServiceConnected and an unbind or disconnect;
	 * serviceBinding marks a bindService call already issued, so onStart does not bind a second
	 * time while the connection is still pending. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	/**
	 * A non-null receiver field means that receiver is registered with broadcastManager; onStart
	 * registers only null ones and onStop unregisters and nulls them, keeping registration and
	 * field in step.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Gates for the context-menu entries and their handlers; onContextItemSelected rechecks each
	 * flag, so a false value blocks the action even if the entry was shown.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * Read only by onCreateOptionsMenu: true pins the share item to the action bar with an icon,
	 * false removes it.
	 */
	private boolean showShareAction = true;
	
	private AudioService audioService;
	/**
	 * Phase of the time-label blink, flipped on every blinker tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it;
	 * showTrackInfo and the track info error paths post their dialog work through it.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
	
	private int displayRotation = -1;
	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing. Comparing it
	 * with the no_track string tells refreshPlayerState and the receivers whether the title may be
	 * overwritten; it is also saved and restored with the instance state.
	 */
	private String statusText;
	
	/**
	 * Local broadcast channel for all three receivers; assigned first thing in onCreate, before
	 * onStart can register anything.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Binding callbacks for AudioService. onServiceConnected takes the service object out of the
	 * binder, refreshes the player UI, reconciles the two playlists and performs any auto-play
	 * that was waiting for the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The null checks that follow cover the case where the binder yields no service
			// object.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Refreshing first makes the controls reflect the service at once; refreshPlayerState
			// itself resets the UI when the service holds some other playlist.
			refreshPlayerState();
			// A paused service on this playlist makes the time label blink, as a Paused broadcast
			// would.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) blinker.start();
			}
			
			// Give the service this activity's playlist, or adopt the one
			// it already holds when both describe the same playlist.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// An empty or missing service playlist is replaced by ours, with retries reset and
				// auto-play off so the service does not start playing on its own.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSame(p)) {
					playlist = p;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(p);
					}
				}

				// autoPlayTrack comes from the AutoPlayTrack intent extra read in onCreate. It is
				// consumed here once and reset to -1, so a later rebind does not restart the
				// track; pendingAutoPlay is cleared as well because one auto-play is enough.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			
			// Icons come from the stored preferences, which decide both modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the audioService field keeps its last reference until
			// onDestroy nulls it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio61530_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheConnectionHolder = null;
		}
	};

	private CacheConnectionHolder cacheConnectionHolder;

	/**
	 * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
	 * starts the animation once it finds the item. Saved in the instance state so the request
	 * survives recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Null until the options menu is built, or whenever the refresh action was removed;
	 * startRefreshAnimation checks it to decide between acting now and deferring.
	 */
	private MenuItem refreshItem;

	/**
	 * True only for expandable playlists; onCreateOptionsMenu uses it to decide whether the
	 * refresh action stays in the menu.
	 */
	private boolean needRefreshAction;

	/**
	 * When true, the next chance to play (service connection or playlist view refresh) starts
	 * track 0 and clears the flag.
	 */
	private boolean pendingAutoPlay;

	
	/**
	 * Lower-cases the base name and appends a suffix, giving "audio_event".
	 */
	private static String getEventName() {
		String eventName = "Audio";
		return eventName.toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio61530_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Delegates to the shared static checker with this screen's "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the current playlist, so
	 * the RecyclerView keeps one adapter across playlist reloads. It then scrolls to the list
	 * index saved by savePlaylistPosition and finally runs any pending auto-play against the bound
	 * service.
	 */
	private void refreshPlaylistView() {
		if (recycler == null) return;
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio61530));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			// Defaults to 0 when no position has been saved yet, so a first launch shows the top
			// of the list.
			int p = settings.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(p);
			}
		}
		
		// Without a service nothing happens here; onServiceConnected performs the same auto-play
		// once the binding completes.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylistPlaying = playlist.isSame(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped or paused on some other
				// playlist, so it never interrupts playback and never restarts a track the user
				// paused in this playlist.
				if (audioService.isStopped() || 
						(audioService.isPaused() && !isPlaylistPlaying)) {
					playTrackAt(autoPlayTrack);
				}
				// Cleared whether or not playback started, so the request from the launching
				// intent is used at most once.
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean isPlaylistPlaying = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || 
						(audioService.isPaused() && !isPlaylistPlaying)) {
					playTrackAt(0);
				}
			} else {
				// Nothing was pending, so the reset below is skipped.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * The activity's playlist; null until built from resources or delivered by the playlist
	 * manager, and possibly replaced by the service's own instance when both describe the same
	 * list.
	 */
	private Playlist playlist;
	/**
	 * Position to play automatically once the service is ready; -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Hands the playlist to Audio61530_PlaylistManager through its static current-playlist slot
	 * and starts a SAVE request naming the JSON file. The intent carries only the file name, so
	 * the slot must be set before startService; completion is reported by a PLAYLIST_SAVED
	 * broadcast.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.garravel.characters.Audio61530.PlaylistManager.action.SAVE", null, 
				this, Audio61530_PlaylistManager.class);
		intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", 
				"Audio61530_playlist.json");
		Audio61530_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void savePlaylistPosition() {
		if (layoutManager == null) return;
		// -1 means no row is fully visible, for instance with an empty list, so 0 is stored
		// instead.
		int p = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (p == -1) p = 0;
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				// listIndex is read back by refreshPlaylistView; the player state name and current
				// index are stored beside it whenever a playlist exists.
				prefsEditor.putInt("listIndex", p);
				if (playlist != null) {
					prefsEditor.putString("playerState", 
							playlist.playerState.name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are stored before this pause callback
				// returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Rebuilds the player controls from the service. The seek bar is looked up afresh each time
	 * because onStop clears the field, and without it there is nothing to refresh. A missing
	 * service or a service on another playlist resets everything to zeros and the no_track title;
	 * otherwise position, duration and title are copied from the prepared player and a
	 * once-per-second updater is scheduled while playback runs.
	 */
	private void refreshPlayerState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) { return; }

		if (audioService == null || ! isPlaylistPlaying()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlinker();
			// Rows are redrawn too so per-track indicators drop any playing state.
			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
			return;
		} else {
			seekBar.setEnabled(true);
		}
		
		// Duration and position are read only once the player is prepared; before that the bar
		// just sits at 0.
		if (audioService.isPrepared()) {
			int max = audioService.getDuration();
			seekBar.setMax(max);
			
			// The title is replaced only when nothing meaningful is shown, so error messages and
			// other text set by the receivers survive a refresh.
			if (trackTitleView == null || statusText == null || 
					statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			
			int position = audioService.getCurrentPosition();        	
			String time;
			// -1 signals that the service has no position; the bar and label then fall back to
			// zero.
			if (position != -1) {
				seekBar.setProgress(position);
				time = TimeFormatter.format(position);
			} else {
				seekBar.setProgress(0);
				time = "0:00";
			}
			setCurrentTime(time);
			
			int duration = audioService.getDuration();
			if (duration != -1) {
				time = TimeFormatter.format(duration);
			} else {
				time = "0:00";
			}
			setTotalTime(time);

			// progressUpdater reposts itself while the service keeps playing, so this post starts
			// a one-second loop that ends on its own when playback stops.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
        } else {
			seekBar.setProgress(0);
		}
		// Reattached on every refresh. Only user drags act: they seek the service when this
		// playlist is loaded, and always move the time label so the drag shows where it will land.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {        	
			@Override
        	public void onProgressChanged(SeekBar seekBar, int progress, 
        			boolean fromUser) {
        		if (fromUser && audioService != null) {
        			if (isPlaylistPlaying()) {
        				audioService.seekTo(progress);
        			}
        			setCurrentTime(TimeFormatter.format(progress));       
        		}
    		}
        	
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
        });
		
		// Final button state follows the service, with updatePlayPauseButtons also requiring this
		// playlist to be the one loaded.
		if (audioService.isPlaying()) {
			updatePlayPauseButtons(true);
		} else {
			updatePlayPauseButtons(false);
		}
	}

	/**
	 * Looks the label up once and caches it; later calls reuse the cached view and silently skip
	 * when the layout has none.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			 currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Runs on the seek bar's message queue: copies the current position to the bar and label, then
	 * posts itself again one second later as long as the service reports playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar == null) { return; }
			int position = audioService.getCurrentPosition();
			String time;
			if (position != -1) {
				seekBar.setProgress(position);
				time = TimeFormatter.format(position);
			} else {
				seekBar.setProgress(position);
				time = "0:00";
			}
			setCurrentTime(time);
			
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * Shows exactly one of play and pause: pause only when the service is playing and holds this
	 * playlist, play in every other case, including playback of another playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingThisPodcast = false;
		if (playing && isPlaylistPlaying()) {
			playingThisPodcast = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisPodcast) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisPodcast) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrackAt(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the per-row menu. Each entry stores the action in its group id and the row position
	 * in its item id, which is how onContextItemSelected recovers both: 6 track info, 1 ringtone,
	 * 2 notification sound, 3 alarm sound, 4 share. An invalid position or a missing playlist adds
	 * nothing.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || ! playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// Ringtones are offered only on devices with telephony; isPhoneCapable treats an
		// unavailable TelephonyManager as capable.
		if (ringtoneAllowed && isPhoneCapable()) {
			menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed) {
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(4, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * Decodes the entry built by onCreateItemContextMenu: the item id is the row position and the
	 * group id selects the action. Groups 1 to 3 set a ringtone, notification or alarm sound after
	 * a write-settings check; 4 shares; 6 opens track info; 11 to 13 drive the cache; 14 and 15
	 * play; 16 to 18 pause, stop or rewind the current track; 19 deletes a cached file. Other
	 * groups go to the superclass, and handled groups return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// An item id of -1 carries no row position, so the superclass handles it.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

        int groupId = item.getGroupId();

        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // With write-settings access the request goes straight on to the
                    // storage-permission step; otherwise the user is first sent to the system
                    // settings screen and onActivityResult resumes from there.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1,
                                position);
                    }
                }
				break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2,
                                position);
                    } else {
                        requestWriteSettingsPermission(2,
                                position);
                    }
                }
				break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
				break;
            case 4: {
                if (shareAllowed) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem == null) {
                            Toast.makeText(this, R.string.
								error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
                        } else {
                            // buildNowPlayingText wraps title, details and any remote URI in the
                            // listening_to string.
                            String urlToShare =
                                    buildNowPlayingText(audioItem);
                            if (urlToShare.length() == 0) {
                                urlToShare = getString(
										R.string.listening_to,
                                        AppColors.getLabel(this, defaultColor));
                            }
                            sharingIntent = new
                                    Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT,
                                    urlToShare);
                        }
                    } else {
                        Toast.makeText(this, R.string.
								error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
				break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is parked in pendingTrackItem for onPrepareDialog, which starts
                        // the matching info task when dialog 3 is shown.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable()
                            && ! audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct from others built
                        // for the same service, since PendingIntents with equal intents and
                        // request codes are shared.
                        int pendingIntentId = RequestCodes.next();
                        if (startCachedAudioService(playlist, audioItem,
								position, pendingIntentId)) {
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable()
                            && ! audioItem.type.isLiveStream()) {
                        // A bound cache service queues the download directly; otherwise a DOWNLOAD
                        // intent with autoplay off starts the service to do it.
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
									"com.garravel.characters.AudioCache.action.DOWNLOAD",
									null,
                                    getApplicationContext(),
									AudioCacheService.class);
                            intent.putExtra(
									"com.garravel.characters.extra.FROM_URI",
									audioItem.uri);
                            intent.putExtra(
									"com.garravel.characters.extra.AUTOPLAY",
									false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
				if (audioService == null || playlist == null) { break; }
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlaylistLoaded = playlist.isSame(servicePlaylist);
				// Pause, stop and rewind apply only when this row is the current track of the
				// playlist the service has loaded; other rows are ignored.
				boolean playThisItem = isPlaylistLoaded && playlist.isCurrentIndex(position);
                if (playThisItem) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent =
							new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
				if (audioService == null || playlist == null) { break; }
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlaylistLoaded = playlist.isSame(servicePlaylist);
				boolean stopThisItem = isPlaylistLoaded && playlist.isCurrentIndex(position);
                if (stopThisItem) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent =
							new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                if (audioService == null || playlist == null) { break; }
                boolean updateIcon = false;
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlaylistLoaded = playlist.isSame(servicePlaylist);
				boolean stopThisItem = isPlaylistLoaded && playlist.isCurrentIndex(position);
                if (stopThisItem) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    // Rewinds the playing track and zeroes its saved cache progress; for any other
                    // row only the cache progress is reset, which needs a cache service.
                    audioService.seekTo(0);
                    updateIcon = true;
                    if (cacheService != null) {
                        String streamUri =
                            playlist.getUri(position);
                        cacheService.setItemProgress(streamUri, 0);
                    }
                } else if (cacheService != null) {
                    String streamUri = playlist.getUri(position);
                    cacheService.setItemProgress(streamUri, 0);
                    updateIcon = true;
                }
                // Rows are redrawn only when something was reset.
                if (updateIcon) {
                    RecyclerView.Adapter adapter =
                            recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
									"com.garravel.characters.AudioCache.action.DELETE",
									null,
                                    getApplicationContext(),
									AudioCacheService.class);
                            intent.putExtra(
									"com.garravel.characters.extra.FROM_URI",
									audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
	}

	/**
	 * Prepares playback of a track that is downloaded first. The PLAY intent carries track index,
	 * player type 0, playlist id, the manager's action prefix and a title when present, plus a
	 * PendingIntent for a LOAD of the playlist file so the service can rebuild the playlist. The
	 * PLAY intent is itself wrapped as a PendingIntent and given to the cache service to fire
	 * later. Returns false with a toast only when that PendingIntent cannot be created.
	 */
	private boolean startCachedAudioService(Playlist playlist, AudioItem audioItem,
                                         int position, int pendingIntentId) {
        Intent playIntent = new Intent("com.garravel.characters.audio.action.PLAY", null,
                this, AudioService.class);
        playIntent.putExtra("com.garravel.characters.extra.TRACK_INDEX", position);
		playIntent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
        if (playlist != null) {
            playIntent.putExtra("com.garravel.characters.extra.PLAYLIST_ID",
                    playlist.id);
        }
        playIntent.putExtra("com.garravel.characters.extra.PLAYLIST_MANAGER_PREFIX",
                Audio61530_PlaylistManager.getActionPrefix());
        String title = audioItem.title;
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.garravel.characters.extra.TITLE", title);
        }
        Intent loadPlaylistIntent = Audio61530_PlaylistManager
                .createLoadIntent(this, "Audio61530_playlist.json");
        PendingIntent loadPlaylistPendingIntent = PendingIntent
                .getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
        playIntent.putExtra("com.garravel.characters.extra.PLAYLIST_LOAD_INTENT",
                loadPlaylistPendingIntent);
        PendingIntent autoplayPendingIntent =
				PendingIntent.getService(this, pendingIntentId,
						playIntent, 0);
        if (autoplayPendingIntent != null) {
            if (cacheService != null) {
                // Bound cache service: the download call receives the autoplay PendingIntent
                // directly.
                cacheService.download(
						audioItem.uri, false, true,
                        autoplayPendingIntent);
            } else {
                // Unbound: the same request travels in a DOWNLOAD intent with AUTOPLAY true and
                // the PendingIntent as an extra.
                Intent cacheIntent =
						new Intent("com.garravel.characters.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
						AudioCacheService.class);
                cacheIntent.putExtra(
						"com.garravel.characters.extra.FROM_URI",
						audioItem.uri);
                cacheIntent.putExtra(
						"com.garravel.characters.extra.AUTOPLAY", true);
                cacheIntent.putExtra(
						"com.garravel.characters.extra.AUTOPLAY_INTENT",
						autoplayPendingIntent);
                startService(cacheIntent);
            }
            return true;
		} else {
            Toast.makeText(this, R.string.
					error_unable_to_start_audio_service,
					Toast.LENGTH_LONG).show();
            return false;
        }
    }

	/**
	 * Handles the transport and indicator buttons. Play, pause and stop need the service; play
	 * also hands it this playlist and starts from the playlist's current index, or 0 without a
	 * playlist. Previous and next go to the service only when it holds this playlist; otherwise
	 * they just move the local cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) { return; }
		int viewId = view.getId();
		
		Intent intent = null;
		switch (viewId) {
			case R.id.play:
				if (audioService != null) {
		    		audioService.setPlaylist(playlist);
		    		audioService.retryCount = 0;
		    		intent = new Intent(audioService.getPlayAction(), null,
		    				Audio61530.this,  
		    				audioService.getClass());
		    		intent.putExtra("com.garravel.characters.extra.TRACK_INDEX", 
		    				(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
		    		startService(intent);
				 	
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
				
			case R.id.pause:
				if (audioService != null) {
		    		intent = new Intent(audioService.getPauseAction(), null,
		    				Audio61530.this,  
		    				audioService.getClass());
		    		startService(intent);
				}
				break;
				
			case R.id.stop:
				if (audioService != null) {
		    		intent = new Intent(audioService.getStopAction(), null,
		    				Audio61530.this,  
		    				audioService.getClass());
		    		startService(intent);
				}
				break;
				
			case R.id.prev:
				if (isPlaylistPlaying()) {
					intent = new Intent(audioService.getPreviousAction(), null,
							Audio61530.this,
							audioService.getClass());

					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter pa =
								recycler.getAdapter();
						if (pa != null) {
							pa.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.
										error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isPlaylistPlaying()) {
					intent = new Intent(audioService.getNextAction(), null,
							Audio61530.this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter pa =
								recycler.getAdapter();
						if (pa != null) {
							pa.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.
										error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Toggles between the two shuffle modes, with a toast naming the new one.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
	    		break;

			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF on each tap.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;					
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
				break;

		}
	}
	
	/**
	 * True whenever the service holds a playlist that isSame reports as ours, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null &&
					playlist.isSame(audioService.getPlaylist()));
	}
	
	/**
	 * Write-settings access is a runtime check only from API 23; on older versions it is granted
	 * at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	/**
	 * A missing TelephonyManager counts as phone-capable, so only a reported PHONE_TYPE_NONE
	 * disables ringtone features.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Records the pending ringtone request and asks for confirmation. OK opens the system screen
	 * for managing this package's write-settings access with request code 50, whose result arrives
	 * in onActivityResult; cancel, any other button or dismissing the dialog clears the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int requestType) {
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(
                                "android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.garravel.characters"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// Request 50 comes from requestWriteSettingsPermission; access is re-checked because the
		// user may leave the settings screen without enabling it. With access, the stored request
		// continues into the storage-permission step; without it, the pending request is dropped.
		switch (requestCode) {
		case 50: {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					setRingtoneWithPermission(pendingRequestCode, 
							pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Inflates the options menu, then pins share to the action bar or removes it, and keeps the
	 * refresh action only for expandable playlists. Finding the refresh item is also when a
	 * deferred refresh animation finally starts.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
	    MenuInflater inflater = getMenuInflater();
		int menuId = R.menu.audio_list_options_menu;
	    inflater.inflate(menuId, menu);
	    
	    if (showShareAction) {
		    MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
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
	 * Mirrors onStart: saves an expandable playlist unless a save is already running, cancels
	 * cache syncing, unbinds from the audio service and unregisters every receiver. Cached seek
	 * bar and title views are dropped so the next start looks them up again, and the refresh
	 * animation is stopped, which also clears any deferred request.
	 */
	@Override
	protected void onStop() {
		super.onStop();
        if (playlistExpandable && ! Audio61530_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
        if (audioReceiver != null) {
           broadcastManager.unregisterReceiver(audioReceiver);
           audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
           broadcastManager.unregisterReceiver(ringtoneReceiver);
           ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
           broadcastManager.unregisterReceiver(playlistReceiver);
           playlistReceiver = null;
        }
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

    /**
     * Reads the player type, binds to AudioService if no binding exists or is pending, and
     * registers each receiver that is not registered yet. BIND_AUTO_CREATE creates the service
     * when it is not running, and onServiceConnected completes the setup asynchronously.
     */
    @Override
	protected void onStart() {
		super.onStart();
		Intent intent;
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			intent = new Intent("com.garravel.characters.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.garravel.characters.extra.PLAYER_TYPE", 0);
			bindService(intent,  audioConnection, Context.BIND_AUTO_CREATE);
		}

        // Playback state, now-playing text, position, track change and error broadcasts all go to
        // one receiver.
        if (audioReceiver == null) {
           IntentFilter intentFilter =
					new IntentFilter("com.garravel.characters.broadcast.STATE_CHANGED");
           intentFilter.addAction("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED");

           intentFilter.addAction("com.garravel.characters.broadcast.POSITION_CHANGED");

           intentFilter.addAction("com.garravel.characters.broadcast.TRACK_CHANGED");
           intentFilter.addAction("com.garravel.characters.broadcast.ERROR");

           intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
           audioReceiver = new AudioServiceReceiver();
           if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
				 new IntentFilter(
					"com.garravel.characters.SetRingtoneService.RINGTONE_SET");
			 intentFilter.addAction(
					 "com.garravel.characters.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
           if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		 }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
				 new IntentFilter(
					 "com.garravel.characters.Audio61530.PlaylistManager.broadcast.PLAYLIST_LOADED");
			 intentFilter.addAction(
					 "com.garravel.characters.Audio61530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			 intentFilter.addAction(
					 "com.garravel.characters.Audio61530.PlaylistManager.broadcast.PLAYLIST_SAVED");
			 intentFilter.addAction(
					 "com.garravel.characters.Audio61530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			 intentFilter.addAction(
					 "com.garravel.characters.Audio61530.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
           if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
					intentFilter);
			}
		 }

		// Runs before the connection callback, so the controls reflect whatever the audioService
		// field currently holds; onServiceConnected refreshes them again.
		refreshPlayerState();
	}

    @Override
	protected void onPause() {
		super.onPause();
        // The list position is stored on every pause and restored by refreshPlaylistView.
        savePlaylistPosition();
        retainedInstance = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// AdManager.resume runs only for expandable playlists.
		if (playlistExpandable) {
			AdManager.resume();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops any unfinished track info lookup before the activity goes away; the pending item
		// and service reference are dropped with it.
		if (currentTask != null) {
        	currentTask.cancel(true);
        	currentTask = null;
        }
		
		pendingTrackItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Repeat items need a playlist and otherwise fall through to the
	 * superclass; shuffle items change the mode and still return the superclass result; stop sends
	 * the service's stop action; refresh saves the list position and re-expands the playlist;
	 * share builds text from the service's now-playing data, else from the playlist's current
	 * item, else a generic label.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		
	    switch (item.getItemId()) {
		    case R.id.repeat_mode_off:
				if (playlist == null) {
					return super.onOptionsItemSelected(item);
				}
				repeatMode = Playlist.RepeatMode.OFF;
				// A null toast text keeps menu changes silent, unlike the indicator buttons.
				setRepeatMode(repeatMode, null);
	    		break;
		    case R.id.repeat_mode_single:
				if (playlist == null) {
					return super.onOptionsItemSelected(item);
				}
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
	    		break;
		    case R.id.repeat_mode_all:
				if (playlist == null) {
					return super.onOptionsItemSelected(item);
				}
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
	    		break;
		    case R.id.shuffle_mode_on:
		    	shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				return super.onOptionsItemSelected(item);
		    case R.id.shuffle_mode_off:
		    	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				return super.onOptionsItemSelected(item);
		    case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							Audio61530.this,
							audioService.getClass());
					startService(intent);
				}
				return true;
			}
			case R.id.refresh: {
				savePlaylistPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case R.id.share: {
				String textToShare = "";
				
				// Service data is used only when its player is prepared; a remote item's URI is
				// appended after the text with a space.
				if (audioService != null && audioService.isPrepared()) {
					String s = audioService.getNowPlayingText();
					if (s != null && s.length() > 0 && ! s.equals(getString(R.string.no_track))) {
						textToShare = getString(R.string.listening_to, s);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (textToShare.length() > 0) {
							textToShare = textToShare + " ";
						}
						textToShare = textToShare + audioItem.uri;
					}
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					textToShare = buildNowPlayingText(audioItem);
				}
				// Fallback when neither source yielded text: the listening_to string filled with
				// the app label.
				if (textToShare.length() == 0) {
					textToShare =
						getString(R.string.listening_to,
								AppColors.getLabel(this, defaultColor));
				}
				
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");

				sharingIntent.putExtra(Intent.EXTRA_TEXT, 
						textToShare);
				startActivity(sharingIntent);
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Formats an item as its title followed by any of artist, album and year in parentheses,
	 * comma-separated in that order, then a space and the URI for remote items; with no title, the
	 * URI alone is used. For example title "Song", artist "Ann", year "1999" and no album give
	 * "Song (Ann, 1999)". The result is always wrapped in the listening_to string, with an empty
	 * body when the item is null or has neither title nor URI.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = audioItem.artist;
				String trackAlbum = audioItem.album;
				String trackYear = audioItem.year;
				
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbumName = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasTrackYear = trackYear != null && trackYear.length() > 0;
				
				nowPlayingText = trackTitle;
				
				if (hasArtist || hasAlbumName || hasTrackYear) {
					nowPlayingText = nowPlayingText + " (";
					if (hasArtist) {
						nowPlayingText = nowPlayingText + trackArtist;
						if (hasAlbumName) {
							nowPlayingText = nowPlayingText + ", " + trackAlbum;
						} 
						if (hasTrackYear) {
							nowPlayingText = nowPlayingText + ", " + trackYear;
						}
					} else if (hasAlbumName) {
						nowPlayingText = nowPlayingText + trackAlbum;
						if (hasTrackYear) {
							nowPlayingText = nowPlayingText + ", " + trackYear;
						}
					} else if (hasTrackYear) {
						nowPlayingText = nowPlayingText + trackYear;
					}
					nowPlayingText = nowPlayingText + ")";
				}
				
				if (audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + audioItem.uri;
				}
			} else {
				String f = audioItem.uri;
				if (f != null && f.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
    }
	
	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. The builder here
	 * gets no tracks, only asset path, source, modes and owner, and goes through the static
	 * current-playlist slot; the intent names the four resource arrays and the JSON file and asks
	 * for a save afterwards. A PLAYLIST_EXPANDED or expansion ERROR broadcast later stops the
	 * refresh animation started at the end.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.garravel.characters.Audio61530.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio61530_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist
				.PlaylistBuilder(this);
		builder.assetPath =
				"Audio61530/playlist_463227_492409_61530";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio61530_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio61530_track_files); 
		intent.putExtra("com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio61530_track_titles); 
		intent.putExtra("com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio61530_track_descriptions); 
		intent.putExtra("com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio61530_track_types); 
		intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", 
				"Audio61530_playlist.json"); 
		intent.putExtra("com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();
	}

	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Without the refresh menu item the request is only remembered, and onCreateOptionsMenu starts
	 * the animation when the item appears.
	 */
	private void startRefreshAnimation() {
		if (refreshItem == null) {
			startProgressWhenReady = true;
		} else {
			android.support.v4.view.MenuItemCompat.b(refreshItem);
			startProgressWhenReady = false;
		}
	}

	/**
	 * Always clears the deferred request, even when no menu item exists.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.a(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Moves the playlist cursor, then starts that track on the service with auto-play off and
	 * retries reset. The item comes from the adapter, so without an adapter item or a service
	 * nothing is sent. The title view cache is dropped so the next setTrackTitle looks it up
	 * again. If the service is not bound, the same intent is used to bind and the connection
	 * callback does the refresh.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.garravel.characters.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (! serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerState();
		}
	}
	
	/**
	 * Managed dialogs: id 2 is the track info dialog, whose view is kept in trackInfoView for
	 * onPrepareDialog to fill; id 3 is the progress dialog shown while info loads. Cancelling 3
	 * stops the loading task and removes the dialog so it is created afresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(
						R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder =
						new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the dialog either way clears showingTrackInfo, which
								// onSaveInstanceState uses to decide whether it comes back after
								// recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			}
			
			case 3: {
				ProgressDialog progressDialog = 
						new ProgressDialog(Audio61530.this);
				progressDialog.setMessage(
						getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				
				dialog = progressDialog;
				break;
			}
			
			default:
				return super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown. For 2 it fills the saved trackInfo fields, hiding
	 * empty groups and restoring the description scroll. For 3 it starts the lookup for
	 * pendingTrackItem: live streams use StreamInfoTask unless the URI matches lastHtml, assets
	 * use AssetInfoTask on a descriptor from the assets folder, and anything else uses
	 * LocalInfoTask. Without a pending item, a failure task is posted.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title falls back to the track_has_no_title string, so the title
					// line is never blank.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				bindTrackInfoField(R.id.artist_heading, R.id.artist_line,
						R.id.artist_text, trackInfoArtist);
				bindTrackInfoField(R.id.album_heading, R.id.album_line,
						R.id.album_text, trackInfoAlbum);
				bindTrackInfoField(R.id.year_heading, R.id.year_line,
						R.id.year_text, trackInfoYear);
				bindTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line,
						R.id.shoutcast_text, trackInfoShoutcast);
				if (bindTrackInfoField(R.id.description_heading, R.id.description_line,
						R.id.description_text, trackInfoDescription)) {
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Restore the scroll position saved with the instance state
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3) {
			AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isDifferentFromLastHtml(audioItem.uri)) {
						pendingTrackItem = audioItem;
						Audio61530TrackInfoLoadListener callback = new Audio61530TrackInfoLoadListener(this, audioItem);
						StreamInfoTask task = new StreamInfoTask(callback);
						currentTask = task;
						task.execute(new String[]{audioItem.uri});
						return;
					}
					// Same URI as lastHtml: skip the stream lookup and show the item with empty
					// stream info.
					showTrackInfo(audioItem, StreamInfo.empty());
					return;
				}
				pendingTrackItem = audioItem;
				Audio61530TrackInfoReadyCallback callback = new Audio61530TrackInfoReadyCallback(this, audioItem);
				if (audioItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					currentTask = task;
					try {
						String fileName = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset names are resolved under the playlist folder when one is set, for
						// example folder "a" and file "b.mp3" give "a/b.mp3"; otherwise the bare
						// file name is used.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						currentTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Audio61530ShowTrackInfoTask(this, audioItem));
						}
						return;
					}
				}
				LocalInfoTask task = new LocalInfoTask(callback);
				currentTask = task;
				task.execute(new String[]{audioItem.uri});
				return;
			}
			if (handler != null) {
				handler.post(new Audio61530TrackInfoFailedTask(this));
			}
		}
	}

	// Shows or hides one heading/line/text group of the track info dialog;
	// returns true when the text view is shown.
	private boolean bindTrackInfoField(int headingId, int lineId, int textId, String value) {
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		boolean hasValue = value != null && value.length() > 0;
		int visibility = hasValue ? View.VISIBLE : View.GONE;
		if (heading != null) {
			heading.setVisibility(visibility);
		}
		if (line != null) {
			line.setVisibility(visibility);
		}
		if (text != null) {
			if (hasValue) {
				text.setText(value);
			}
			// With an empty value the old text stays, but the view is hidden, so it never shows.
			text.setVisibility(visibility);
		}
		return hasValue && text != null;
	}

	/**
	 * Completion point of the info tasks. It clears the task state at once, then on the main
	 * handler swaps the progress dialog for the track info dialog with fresh fields and the scroll
	 * reset to the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
		currentTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(audioItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields. With real stream info, the title gets two line separators and the
	 * current song appended, and the stream block lists status, current and unique listeners,
	 * peak, maximum and bitrate, one per line. Artist, album and year are always emptied, so those
	 * groups stay hidden; the description comes from the item.
	 */
	private void setTrackInfo(AudioItem audioItem, StreamInfo info) {
		String shoutcastText;
		// StreamInfo.empty() is compared by identity, so only that exact instance counts as no
		// info.
		if (info != null && info != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? audioItem.title + lineSeparator + lineSeparator + info.getSongTitle()
					: audioItem.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							info.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							info.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							info.bitrate)).toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * A null URL is never reported as different, so it never triggers a lookup.
	 */
	private boolean isDifferentFromLastHtml(String url) {
		return url != null && !url.equals(lastHtml);
	}
    
	private View trackInfoView;
	
	/**
	 * Scroll offset of the description, saved in onSaveInstanceState and applied by
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * True while the track info dialog is meant to be visible; saved and restored so the dialog
	 * can come back after recreation.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
	 * shows.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id =  (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? 
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuitem = submenu.findItem(id);
				if (menuitem !=  null) {
					menuitem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem menuitem = submenu.findItem(id);
				if (menuitem !=  null) {
					menuitem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Result of the storage-permission request made in setRingtoneWithPermission. Request codes 1,
	 * 2 and 3 become ringtone types 1, 2 and 4, the same mapping that method applies, and the
	 * stored pendingRequestType supplies the track position. A denial does nothing, and the
	 * pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestType, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestType, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}
	
	/**
	 * The stored preference decides; the getString default of SEQUENTIAL means a value is found
	 * whenever the preferences object exists, so the playlist, service and constant fallbacks
	 * apply only when getPrefs returns null. An unknown stored name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) { 
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(
					PREFERENCE_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Same lookup order as getShuffleMode, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) { 
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString(
					PREFERENCE_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name()));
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

	private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * A named preferences file rather than getPreferences, so the modes are shared with any other
	 * code opening the same name, while listIndex stays private to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.garravel.characters.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator and persists
	 * it, so getRepeatMode returns it afterwards; a toast appears only for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFERENCE_REPEAT_MODE,
						repeatMode.name());
                prefsEditor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * Sets the mode on the local playlist and on the service's playlist, shuffling each when
	 * SHUFFLE is chosen, then updates the icon and persists the mode. The service playlist is
	 * shuffled only when hasSameOrder reports that its order differs from ours, or when there is
	 * no local playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist =
				(audioService != null) ? audioService.getPlaylist() :
						null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean v = (playlist != null) ? ! servicePlaylist.hasSameOrder(playlist) : true;
				if (v) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(shuffleMode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFERENCE_PLAYLIST_MODE,
						shuffleMode.name());
                prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}	

	/**
	 * Creates the toast lazily and afterwards only changes its text, so consecutive messages
	 * replace one another.
	 */
	private void showToast(String text) {
		if (text == null || text.length() <= 0) return;
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Both buttons share one click listener that tells them apart by the which argument;
	 * dismissing without a button goes to the cancel listener.
	 */
	private void showConfirmDialog(String prompt,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = 
				new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);
		
		Dialog dialog = builder.create();
		dialog.show();
	}	
	
    /**
     * Active shuffle keeps the current drawable and takes the accent tint; sequential and any
     * other value reset the drawable and use the secondary tint. A missing indicator is skipped.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton iv =
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (iv == null) { return; }
		
		switch (shuffleMode) {
			case SHUFFLE: {
				iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SEQUENTIAL: {
				iv.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				iv.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Off uses the plain repeat drawable with the secondary tint; one-track switches to the
	 * repeat-one drawable and all-tracks keeps the plain one, both ending with the accent tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView iv =
			(ImageView) findViewById(R.id.indicator_repeat);
		if (iv == null) { return; }

		switch (repeatMode) {
			case OFF: {
				iv.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ONE_TRACK: {
				iv.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ALL_TRACKS: {
				iv.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				iv.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}	
	
	/**
	 * Saves what is needed to rebuild the track info state: the item whose lookup was running,
	 * lastHtml, whether the dialog was showing and its scroll offset read from the live view, plus
	 * all dialog fields, the refresh flags, the expandable flag and the status text. onCreate
	 * reads the same keys back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change recreation; onPause resets the flag.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A swatch of -1 means none is available: the accent then comes from the toolbar theme's
	 * primary color when that theme attribute resolves, otherwise it stays unchanged. The
	 * secondary color is derived from the accent through the toolbar theme, or equals the accent.
	 * Transport buttons and time and title text take the accent; the shuffle and repeat indicators
	 * take the secondary color.
	 */
	private void applyThemeColors(int swatch) {
		if (swatch == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryColor(
					  ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			accentColor = swatch;
		}

        secondaryColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
				ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, 
					PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
	}
	
    /**
     * Non-null while a track info lookup runs; cleared by showTrackInfo, dialog cancellation and
     * onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Item whose info is being loaded; saved as a Parcelable so an interrupted lookup resumes
     * after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Volatile, so a write on one thread is visible to reads on another; compared against stream
     * URIs to skip repeated lookups.
     */
    volatile String lastHtml;

	/**
	 * Applies palette colors: a background swatch other than -1 becomes the music controls'
	 * background, and the foreground swatch goes to applyThemeColors, where -1 selects the theme
	 * colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int mutedBackgroundSwatch,
			int mutedForegroundSwatch) {
		if (mutedBackgroundSwatch != -1) {
			toolbarColor = mutedBackgroundSwatch;
			LinearLayout view = (LinearLayout) 
					findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(mutedForegroundSwatch);
	}

	public class AudioCacheServiceReceiver extends 
			BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! "com.garravel.characters.SetRingtoneService.RINGTONE_SET".equals(
					action)) {
				"com.garravel.characters.SetRingtoneService.ERROR".equals(
						action);
			}
		}
	}

	// Moves the service onto the given playlist, keeping its current track
	// when the service was playing an equivalent playlist.
	private void syncServicePlaylist(Playlist p) {
		if (audioService != null && p != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();

				// A service playlist that matches ours needs no index fixing; one that is not even
				// the same playlist as p is left alone and the service keeps it.
				if (! servicePlaylist.matches((Object) playlist)) {
					if (! servicePlaylist.isSame(p)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					
					// When the service's own index no longer points at its current item, that item
					// is looked up in p, first as an item and then by URI. For example, if the
					// service's track sits at position 7 of p, p's cursor moves to 7; a failed
					// lookup leaves p's index unchanged.
					if (trackIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(trackIndex), 
							audioService.getCurrentItem())) {
						AudioItem servicePlaylistItem = audioService.getCurrentItem();
						if (servicePlaylistItem != null) {
							trackIndex = p.indexOf(servicePlaylistItem);
							if (trackIndex == -1) {
								trackIndex = p.indexOfUri(servicePlaylistItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (p.isValidIndex(trackIndex)) {
						p.setCurrentIndex(trackIndex);
					}
				}
				
				// p also takes the service's playback state before the service is switched to it.
				p.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist at all, in which case p is simply
			// handed over.
			audioService.setPlaylist(p);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Receives results from the playlist manager. Loaded and expanded both adopt the manager's
	 * current playlist with the stored modes, sync it to the service and refresh the list and
	 * icons; loaded also saves it and refreshes the player. Not loaded falls back to expanding,
	 * and errors stop the refresh animation only when expanding failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garravel.characters.Audio61530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service against the old
				// playlist; a service without a playlist counts as ours. It can only be true when
				// audioService is non-null.
				boolean playlistOnService = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					playlistOnService = p == null || p.isSame(playlist);
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio61530_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// Writes the adopted playlist, with the modes just applied, back to the JSON
					// file.
					savePlaylist();
					
					if (playlistOnService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlayerState();
					if (audioService != null && isPlaylistPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
				}

			} else if ("com.garravel.characters.Audio61530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist: rebuild it from the resource arrays.
				expandPlaylist();
			} else if ("com.garravel.characters.Audio61530.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistOnService = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					playlistOnService = p == null || p.isSame(playlist);
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio61530_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (playlistOnService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				
				// Runs even when the manager supplied no playlist.
				stopRefreshAnimation();
			} else if ("com.garravel.characters.Audio61530.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.garravel.characters.Audio61530.PlaylistManager.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.STATUS");
				if (s != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
							
						// Only a failed expansion has an animation to stop; load and save errors
						// are ignored.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Applies playback broadcasts to the controls, but only while the service holds this playlist,
	 * so playback of another playlist never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! isPlaylistPlaying()) { return; }
			
			if ("com.garravel.characters.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra(
						"com.garravel.characters.extra.STATE");
				intent.getIntExtra(
						"com.garravel.characters.extra.PLAYER_TYPE", 
						0);
				// Playing rebuilds the controls and stops blinking; Paused starts it; Stopped
				// zeroes the time and clears a title other than no_track; Preparing shows the
				// now-playing text and the pause button early. Rows are redrawn afterwards in
				// every case.
				switch (AudioService.PlaybackState.valueOf(playbackState)) {  
					case Playing:
						refreshPlayerState();
						updatePlayPauseButtons(true);
						resetBlinker();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.start();
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetBlinker();
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlinker();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
				}
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
						
			} else if ("com.garravel.characters.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position updates are skipped while the seek bar is not cached, as between
					// onStop and the next refresh.
					int position = intent.getIntExtra(
							"com.garravel.characters.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.garravel.characters.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra(
						"com.garravel.characters.extra.NOW_PLAYING_TEXT");
				// Empty text means no track; non-empty text arriving while stopped is blanked when
				// a title is already displayed, matching the Stopped handling.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && 
						audioService.getState() ==
						AudioService.PlaybackState.Stopped &&
						statusText != null &&
						! statusText.equals(
								getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
				
            } else if ("com.garravel.characters.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.garravel.characters.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
						"com.garravel.characters.extra.ERROR_MESSAGE");
				// Errors replace the title and stay until new text arrives, since
				// refreshPlayerState keeps titles other than no_track.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
            }
		}
	}

	/**
	 * Stops blinking and makes the label visible again, since a stop can land on an invisible
	 * phase; it does nothing until the label has been looked up.
	 */
	private void resetBlinker() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Each tick applies blinkVisible to the time label and then flips it, so the label alternates
	 * between visible and invisible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
				blinkVisible = ! blinkVisible;
			}
		}
	});

	/**
	 * Second step of setting a sound: checks storage permission. If it is missing, either explains
	 * with a confirmation dialog whose OK requests it, or requests it right away, with the request
	 * code carried into onRequestPermissionsResult. If it is granted, menu codes 1, 2 and 3 map to
	 * ringtone types 1, 2 and 4 and the request finishes here.
	 */
	private void setRingtoneWithPermission(int requestCode, int requestType) {
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		if (ContextCompat.checkSelfPermission(
				Audio61530.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					Audio61530.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.
								file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio61530.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingRequestType = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingRequestType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Audio61530.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsRingtone(requestType, 1);
					break;
				case 2:
					setAsRingtone(requestType, 2);
					break;
				case 3:
					setAsRingtone(requestType, 4);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Needs mounted external storage. Resolves the track by position and refuses live streams, and
	 * ringtones on devices without telephony, with a toast; otherwise SetRingtoneService receives
	 * the item, playlist folder and type. A missing playlist or invalid position only shows a
	 * toast.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			AudioItem item = null;
			if(playlist != null) {
				if(playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if(!isPhoneCapable() && ringtoneType == 1) {
						Toast.makeText(this, R.string.
										unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.garravel.characters.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(
								"com.garravel.characters.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.garravel.characters.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.
									error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only types 1, 2 and 4 have names; the callers here pass only these, and anything else throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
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
				throw new IllegalArgumentException(
						"Invalid type: " + type);
		}
		return getString(resId);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	 * Background reconciliation of cache records with files on disk and with playback. A record
	 * marked downloaded whose file is missing, or whose caching is disabled, loses the flag; a
	 * DOWNLOADED state gets the flag when the file exists or reverts to NONE. With a service,
	 * queued items are re-queued when auto-download is on, PLAYING or STREAMING states left on
	 * other tracks become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED. The
	 * Boolean result tells onPostExecute whether rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio61530 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
				return new Boolean(false);
			}
			boolean updateIcons = false;
			boolean cacheIsEnabled = CacheSettings.isCacheEnabled();
			boolean prefetchIsEnabled = CacheSettings.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				boolean playlistIsPlaying = 
						activity.playlist.isSame(
								activity.audioService.getPlaylist());
				// When another playlist is loaded, AudioItem.empty() is compared instead;
				// isCurrentTrack is only acted on together with playlistIsPlaying.
				AudioItem audioItem = playlistIsPlaying ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
				int len = activity.playlist.size();
				// The loop checks isCancelled on each item, so cancellation from onStop ends it
				// early.
				for (int i = 0; i < len && ! isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) continue;
					String streamUri = item.uri;
					boolean isCurrentTrack = item.isSameTrack(audioItem);
					if (activity.cacheService.hasItem(streamUri)) {
						CacheItem cacheItem = 
								activity.cacheService.getCacheItem(streamUri);
						if (cacheItem.downloaded) {
							boolean fileExists = cacheIsEnabled && 
									isFileCached(cacheItem);
							if (! fileExists) {
								activity.cacheService.setItemDownloaded(streamUri,
										false);
								updateIcons = true;
							}
						} else if (cacheItem.state ==
								CacheItem.CacheState.DOWNLOADED) {
							boolean fileExists = cacheIsEnabled && 
									isFileCached(cacheItem);
							if (fileExists) {
								activity.cacheService.setItemDownloaded(streamUri,
										true);
							} else {
								activity.cacheService.setItemStatus(streamUri,
										CacheItem.CacheState.NONE);	
							}
							updateIcons = true;
						}
						CacheItem.CacheState cacheItemCacheState =
								cacheItem.state;
						if (prefetchIsEnabled &&
								cacheItemCacheState ==
										CacheItem.CacheState.QUEUED) {
							if (item.isCacheable() && ! item.type.isLiveStream()) {
								activity.cacheService.queueDownload(item.uri);
							}
						} else if ((cacheItemCacheState == 
								CacheItem.CacheState.PLAYING || 
								cacheItemCacheState == 
										CacheItem.CacheState.STREAMING) &&
								(! playlistIsPlaying || ! isCurrentTrack)) {
							activity.cacheService.setItemStatus(streamUri,
									CacheItem.CacheState.STOPPED);
							updateIcons = true;
						}
					}
					if (playlistIsPlaying && isCurrentTrack) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.cacheService.setItemStatus(streamUri,
										CacheItem.CacheState.STREAMING);
							} else {
								activity.cacheService.setItemStatus(streamUri,
										CacheItem.CacheState.PLAYING);
							}
						} else if (activity.audioService.isPaused()) {
							activity.cacheService.setItemStatus(streamUri,
									CacheItem.CacheState.PAUSED);
						} else {
							// A current track that is neither playing nor paused leaves its status
							// and the redraw flag untouched.
							continue;
						}
						updateIcons = true;
					}
				}
			} else {
				// Without a service only the file reconciliation runs.
				int len = activity.playlist.size();
				for (int i = 0; i < len && ! isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) continue;
					String streamUri =
							item.uri;
					if (activity.cacheService.hasItem(streamUri)) {
						CacheItem cacheItem =
								activity.cacheService.getCacheItem(streamUri);
						boolean mismatch = false;
						if (cacheItem.downloaded) {
							boolean fileExists = cacheIsEnabled && 
									isFileCached(cacheItem);
							if (! fileExists) {
								mismatch = true;
								activity.cacheService.setItemDownloaded(streamUri, false);
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean fileExists = cacheIsEnabled && 
									isFileCached(cacheItem);
							if (fileExists) {
								activity.cacheService.setItemDownloaded(streamUri, true);
							} else {
								activity.cacheService.setItemStatus(streamUri, CacheItem.CacheState.NONE);
							}
							mismatch = true;
						}
						if (mismatch) updateIcons = true;
					}
				}
			}
			return new Boolean(updateIcons);
		}

		/**
		 * Cached means a non-empty file name whose path from the cache service exists on disk.
		 */
		private boolean isFileCached(CacheItem cacheItem) {
			return (activity.cacheService != null &&
					cacheItem.fileName != null &&
					cacheItem.fileName.length() > 0 && (
					new File(activity.cacheService.getCachedPath(cacheItem.fileName)))
							.exists());
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Rows are redrawn only when the task was not cancelled and something changed.
			boolean updateIcons = ((Boolean) result).booleanValue();

			if (! isCancelled() && updateIcons) {
				if (activity.recycler != null) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * List view and its layout manager, created in onCreate; the layout manager supplies the first
     * visible row when saving and scrolls back to it when restoring.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * True when Playlist.isExpandable says the resource arrays describe an expandable playlist;
     * selects loading through the manager, ad resuming and saving in onStop. Restored from the
     * instance state.
     */
    private boolean playlistExpandable;
    
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
	}

	@Override
    protected void onUserLeaveHint() {
    }

	/**
	 * Sets up the screen: inflates the music controls into their stub, wires the buttons to
	 * onClick, creates the list, restores track info and refresh state from savedInstanceState,
	 * and reads AutoPlayTrack from the launching intent. It then obtains the playlist: a load
	 * already running in the manager is left to finish, an expandable playlist is loaded from its
	 * JSON file, and a plain one is built from resources and shown at once.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio61530_activity_title);
        
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own id instead of taking one from the stub.
			stub.setInflatedId(View.NO_ID);
        	// A failed inflation hides the stub so no empty controls area remains.
        	if (stub.inflate() == null) {
        		stub.setVisibility(View.GONE);
        	}
        }
        
        if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this); 
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setOnClickListener(this); 
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this); 
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this); 
		
		ImageButton shuffleIndicator =
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator =
			(ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
        
		boolean restoredInstance = false;
		recycler =
            (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        
        if (defaultColor == -1) {
        	defaultColor = AppColors.getDefaultColor(this);
        }
        
        if (savedInstanceState != null) {
        	restoredInstance = savedInstanceState
					.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = restoredInstance;
        	lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
        	// A pending lookup also counts as restored state, which sets the maximum age passed
        	// with the load request below to 0.
        	if (pendingTrackItem != null) {
				restoredInstance = true;
			}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
        	
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
        	startProgressWhenReady = savedInstanceState.
					getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, meaning no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
 
		// A load already running reports its result through the receiver registered in onStart;
		// the expandable flags are computed only on a fresh start because a restored instance
		// already has them.
		if (Audio61530_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio61530_track_types,
						R.array.Audio61530_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio61530_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			// Load the saved playlist if it is expandable, otherwise build
			// it from the bundled resources
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio61530_track_types,
					R.array.Audio61530_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// 0 when restoring track info state, otherwise 24 * 60 * 60000 = 86,400,000 ms,
				// one day; sent as MAX_AGE_MILLISECS with the load request.
				long maxActualAgeMillis = 
						(showingTrackInfo || restoredInstance) ? 
						0 : 24 * 60 * 60000;
				Intent intent2 = new Intent(
						"com.garravel.characters.Audio61530.PlaylistManager.action.LOAD",
						null, this,
						Audio61530_PlaylistManager.class);
				intent2.putExtra(
						"com.garravel.characters.PlaylistManager.extra.FILENAME", 
						"Audio61530_playlist.json");
				intent2.putExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						maxActualAgeMillis);
				startService(intent2);
			
			} else {
				Playlist.PlaylistBuilder builder = new Playlist
						.PlaylistBuilder(this);
				builder.assetPath =
						"Audio61530/playlist_463227_492409_61530";
				builder = builder.fromResources(this,
						R.array.Audio61530_track_files,
						R.array.Audio61530_track_titles,
						R.array.Audio61530_track_descriptions,
						R.array.Audio61530_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

        Display defaultDisplay = ((WindowManager)
				getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
        	displayRotation = defaultDisplay.getRotation();
        }
        
        // Theme colors apply now; onToolbarSwatchReady replaces them with palette colors when
        // those are delivered.
        applyThemeColors(-1);
    }

}
