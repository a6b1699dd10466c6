/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and announces
 * each outcome through local broadcasts. onHandleIntent chooses the job from the intent action.
 * LOAD reads a file through loadPlaylist, EXPAND appends tracks from string-array resources to the
 * current playlist and may save the result, and SAVE writes the current playlist. The current
 * playlist lives in a static field that callers read after a broadcast. Progress is written to
 * SharedPreferences by setStatus, so the static status queries work without a service instance.
 * Cancel requests set flags in onStartCommand, and the worker checks those flags after each step.
 */
package com.garravel.characters;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio61532_PlaylistManager
  extends IntentService
{
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, which is why it is
   * volatile.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * A new expander and loader are made for each job, so these fields point at the job now running;
   * onStartCommand and onDestroy use them to cancel it.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Static, so it outlives any one service instance; LOAD and EXPAND replace it, and EXPAND and
   * SAVE read it.
   */
  private static Playlist sharedPlaylist;
  /**
   * Holds the same value that setStatus last persisted; broadcasts read this field, not the
   * preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio61532_PlaylistManager()
  {
    super("Audio61532_PlaylistManager");
  }

  /**
   * The maximum age is set to 0, and loadPlaylist accepts a playlist of any age when the limit is
   * not positive.
   */
  static Intent createLoadIntent(Context context, String path)
  {
    Intent intent = new Intent("com.garravel.characters.Audio61532.PlaylistManager.action.LOAD", null, context, Audio61532_PlaylistManager.class);
    intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", path);
    intent.putExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns a playlist only when it is read and fresh. Otherwise it returns null and leaves the
   * status at STALE, NOT_FOUND or ERROR_LOADING, or leaves it unchanged at LOADING when the loader
   * failed or was cancelled.
   */
  private Playlist loadPlaylist(String path, long maxAgeMillis)
  {
    boolean isFresh = false;
    Playlist result = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null)
      try
      {
        // Age is measured from before the load started. For example, timestamp 1000 and start 6000
        // give an age of 5000, which is stale for a limit of 3600. A timestamp later than the
        // start gives a negative age, which is also stale unless the limit is 0 or less.
        long beforeLoading = System.currentTimeMillis();
        loader.load(this, path);
        if (!loader.hasFailed() && !loader.isCancelled())
        {
          // A non-positive maximum age accepts a playlist of any age
          long playlistAge = beforeLoading - loader.timestamp;
          if ((maxAgeMillis <= 0L) || ((playlistAge >= 0L) && (playlistAge <= maxAgeMillis)))
            isFresh = true;
          if (isFresh)
          {
            result = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist here, before onHandleIntent checks for
            // cancellation and broadcasts.
            AudioService.onPlaylistLoaded(result);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return result;
  }

  public static String getActionPrefix()
  {
    return "com.garravel.characters.Audio61532.PlaylistManager.";
  }

  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }

  /**
   * A null or empty path, or a null playlist, ends in ERROR_SAVING and an error broadcast whose
   * filename may be absent.
   */
  private void savePlaylist(Playlist playlist, String path)
  {
    if ((playlist == null) || (path == null) || ("".equals(path)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(path, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);

    // Replacing the loader field lets a cancel request reach the save as well as a load.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null)
      return;
    try
    {
      loader.save(this, path);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.garravel.characters.Audio61532.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", path);
      broadcastManager.sendBroadcast(intent);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(path, null);
    }
  }

  /**
   * commit writes synchronously, so a status query made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.garravel.characters.Audio61532.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra comes from the field, so every caller sets the failure status before calling
   * this.
   */
  private void broadcastError(String path, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.garravel.characters.Audio61532.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.garravel.characters.PlaylistManager.extra.STATUS", status.name());
    if (path != null)
      intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", path);
    if (playlistId != null)
      intent.putExtra("com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Reads the persisted status, so it works from any context without a running service.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }

  /**
   * EXPANDING also counts as loading.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING also counts as saving.
   */
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  private static PlaylistStatus getStatus(ContextWrapper context)
  {
    // The status is UNKNOWN when no status has been stored yet. valueOf throws if the stored name
    // matches no constant.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.garravel.characters.Audio61532.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
    {
      String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast uses this manager, and the broadcasts all happen after onCreate.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // The loader's state is left alone while the status is SAVING.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isLoading()) || (loader.isSaving())))
    {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.garravel.characters.Audio61532.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is stored before the path is checked, so isLoading reports true for the whole job.
      setStatus(PlaylistStatus.LOADING);
      String playlistPath = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.FILENAME");
      // If the extra is absent, the default of 86400000 ms applies; intents from createLoadIntent
      // always carry 0.
      long maxAgeMillis = intent.getLongExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((playlistPath == null) || ("".equals(playlistPath)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(playlistPath, null);
        return;
      }
      Playlist sharedPlaylist = loadPlaylist(playlistPath, maxAgeMillis);

      // The cancellation check comes after the load, so a playlist that was already read is
      // dropped. loadPlaylist may already have set FRESH and notified AudioService by then.
      if ((this.cancelled) || (((this.loader != null) && (this.loader.isCancelled()))) || (((this.expander != null) && (this.expander.isCancelled()))))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(playlistPath, null);
        return;
      }
      if (sharedPlaylist != null)
      {
        Intent responseIntent = new Intent();
        responseIntent.setAction("com.garravel.characters.Audio61532.PlaylistManager.broadcast.PLAYLIST_LOADED");
        responseIntent.addCategory("android.intent.category.DEFAULT");
        // The static field is set before sending, so a receiver can fetch the playlist with
        // getSharedPlaylist; the broadcast itself carries only the id.
        Audio61532_PlaylistManager.sharedPlaylist = sharedPlaylist;
        responseIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", playlistPath);
        responseIntent.putExtra("com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID", sharedPlaylist.id);
        broadcastManager.sendBroadcast(responseIntent);
      }
      else {
        Intent responseIntent = new Intent();
        responseIntent.setAction("com.garravel.characters.Audio61532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        responseIntent.addCategory("android.intent.category.DEFAULT");
        // The status extra carries the reason that loadPlaylist recorded.
        responseIntent.putExtra("com.garravel.characters.PlaylistManager.extra.STATUS", status.name());
        responseIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", playlistPath);
        broadcastManager.sendBroadcast(responseIntent);
      }
    } else if ("com.garravel.characters.Audio61532.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // The playlist is captured once, so the rest of the job uses one base even if the static
      // field changes.
      Playlist baseSharedPlaylist = sharedPlaylist;
      if (baseSharedPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      Playlist expandedPlaylist = null;
      String baseListId = baseSharedPlaylist.id;
      // Missing resource ids default to 0, and getStringArray throws Resources.NotFoundException
      // for an id that does not exist.
      int fileNamesStringArrayResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesStringArrayResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsStringArrayResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesStringArrayResId = intent.getIntExtra("com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String playlistPath = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.FILENAME");
      // An empty path turns saving off. A null path passes this test, but savePlaylist then
      // rejects it with ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(playlistPath)) && (intent.getBooleanExtra("com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, baseSharedPlaylist.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expander = new Playlist.PlaylistExpander(baseSharedPlaylist.id, baseSharedPlaylist.name);
          if (this.expander != null)
          {
            String[] fileNames = resources.getStringArray(fileNamesStringArrayResId);
            String[] titles = resources.getStringArray(titlesStringArrayResId);
            String[] descriptions = resources.getStringArray(descriptionsStringArrayResId);
            String[] trackTypes = resources.getStringArray(trackTypesStringArrayResId);
            Playlist.PlaylistExpander expander = this.expander;
            // The expander starts from the base playlist's four lists. addTracks takes the four
            // resource arrays, and build produces the expanded playlist.
            expander.baseFiles = baseSharedPlaylist.fileList;
            expander.baseDescriptions = baseSharedPlaylist.descriptionList;
            expander.baseTitles = baseSharedPlaylist.titleList;
            expander.baseTrackTypes = baseSharedPlaylist.trackTypeList;
            expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
          }

        }

      }

      // A cancel that arrives during expansion wins over a playlist that was already built.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, baseListId);
      }
      else if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);

        AudioService.onPlaylistExpanded(baseSharedPlaylist);

        Intent responseIntent = new Intent();
        responseIntent.setAction("com.garravel.characters.Audio61532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        responseIntent.addCategory("android.intent.category.DEFAULT");
        // The shared playlist is replaced before the broadcast, for the same reason as in LOAD.
        Audio61532_PlaylistManager.sharedPlaylist = expandedPlaylist;
        responseIntent.putExtra("com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        broadcastManager.sendBroadcast(responseIntent);

        // Saving happens after the EXPANDED broadcast, so receivers hear about the expansion first
        // and then get PLAYLIST_SAVED or an error.
        if (saveAfterExpanding)
        {
          savePlaylist(expandedPlaylist, playlistPath);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, baseListId);
      }
    }
    else if ("com.garravel.characters.Audio61532.PlaylistManager.action.SAVE".equals(action))
    {
      // Saves whatever playlist is shared at this moment; a null playlist ends in ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      String playlistPath = intent.getStringExtra("com.garravel.characters.PlaylistManager.extra.FILENAME");
      savePlaylist(sharedPlaylist, playlistPath);
    }
    else if ("com.garravel.characters.Audio61532.PlaylistManager.action.CANCEL".equals(action));
  }

  // Cancel requests are handled here so they interrupt the work running in onHandleIntent
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread, so it can set the flags while the worker is still inside a
    // job.
    if ((intent != null) && ("com.garravel.characters.Audio61532.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
      {
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.expander != null)
      {
        this.expander.cancel();
      }
      stopSelf();
      // Passing the intent on still queues CANCEL, and onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
