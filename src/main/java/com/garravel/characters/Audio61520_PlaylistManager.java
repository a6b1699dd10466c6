/*
 * An Android IntentService that loads, expands and saves one playlist on its worker thread, tracks
 * progress as a status, and reports each outcome through local broadcasts. Requests arrive as
 * intents whose action is getActionPrefix() plus a name: LOAD, EXPAND, SAVE or CANCEL. CANCEL is
 * caught in onStartCommand on the main thread, where it sets flags that the worker checks after
 * each step. The static currentPlaylist is shared between requests: LOAD and EXPAND replace it,
 * and EXPAND and SAVE read it. setStatus writes each status to shared preferences, so the static
 * helpers can report progress without a service instance.
 */
package com.garravel.characters;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio61520_PlaylistManager extends IntentService
{

  /**
   * Set by CANCEL on the main thread and read on the worker thread, hence volatile. It is never
   * reset, so it stays true for every later request this instance handles.
   */
  private volatile boolean cancelled;
  /**
   * Replaced for every load and save. onStartCommand and onDestroy reach it from the main thread
   * to mark it cancelled.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * Created for each expansion and kept afterwards, so a later LOAD's cancellation check still
   * sees whether that expansion was cancelled.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Static, so it survives the service being stopped and recreated between requests.
   */
  private static Playlist currentPlaylist;
  /**
   * In-memory copy of the last status set; broadcastError and PLAYLIST_NOT_LOADED read it for
   * their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Audio61520_PlaylistManager()
  {
    super("Audio61520_PlaylistManager");
  }

  /**
   * A maximum age of 0 turns off the age check in loadPlaylist, so a playlist from this intent is
   * accepted however old its saved timestamp is.
   */
  static Intent createLoadIntent(final Context context, String pFileName)
  {
    Intent intent =
        new Intent(getActionPrefix() + "action.LOAD", null, context, Audio61520_PlaylistManager.class);
    intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", pFileName);
    intent.putExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the file is missing, unreadable or too old, or when the loader reports
   * cancelled or failed. In the last two cases the status is left as LOADING.
   */
  private Playlist loadPlaylist(String pFileName, long pMaxAgeMillisecs)
  {
    Playlist result = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null)
    {
      try
      {
        long startMsecs = System.currentTimeMillis();
        playlistLoader.load(this, pFileName);
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
        {
          long endMsecs = playlistLoader.timestamp;
          long durationMillisecs = startMsecs - endMsecs;
          // A positive maximum age rejects playlists saved too long ago (or in the future)
          if (pMaxAgeMillisecs > 0)
          {
            // Example: with a maximum age of 5000 ms and a loader timestamp 1000 ms before
            // startMsecs, the age is 1000, so the playlist is FRESH. A timestamp 6000 ms back, or
            // any time after startMsecs, gives STALE.
            if ((durationMillisecs >= 0) && (durationMillisecs <= pMaxAgeMillisecs))
            {
              result = playlistLoader.readPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              // AudioService is notified here, before onHandleIntent replaces currentPlaylist and
              // broadcasts PLAYLIST_LOADED.
              AudioService.onPlaylistLoaded(result);
            }
            else
            {
              setStatus(PlaylistStatus.STALE);
              result = null;
            }
          }
          else
          {
            result = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          }
        }
      }
      catch (FileNotFoundException fileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * The shared preferences file name is this string without its trailing dot:
   * com.garravel.characters.Audio61520.PlaylistManager.
   */
  public static String getActionPrefix()
  {
    return "com.garravel.characters.Audio61520.PlaylistManager.";
  }

  /**
   * Replaces the playlist that later EXPAND and SAVE requests operate on.
   */
  static void setCurrentPlaylist(Playlist pValue)
  {
    currentPlaylist = pValue;
  }

  /**
   * A null playlist, or a null or empty file name, is reported as ERROR_SAVING with an error
   * broadcast. A successful save ends in SAVED and a PLAYLIST_SAVED broadcast that carries the
   * file name.
   */
  private void savePlaylist(Playlist pPlaylistToSave, String pOutputFileName)
  {
    if ((pPlaylistToSave == null) || (pOutputFileName == null) || ("".equals(pOutputFileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(pOutputFileName, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(pPlaylistToSave);
      if (playlistLoader == null) {
        return;
      }
      try
      {
        playlistLoader.save(this, pOutputFileName);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent
            .setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", pOutputFileName);
        // Sent only after save returns without an IOException.
        broadcastManager.sendBroadcast(broadcastIntent);
      }
      catch (IOException e)
      {
        e.printStackTrace();

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(pOutputFileName, null);
      }
    }
  }

  private void setStatus(PlaylistStatus pStatus)
  {
    // The field is updated before the preference write, so a broadcast sent right after this call
    // carries the new status.
    status = pStatus;

    SharedPreferences sharedPrefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
    if (sharedPrefs != null)
    {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", pStatus.name());
        // commit writes synchronously on the worker thread, so a static helper called right
        // afterwards reads the new value.
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra comes from the current field, so callers set the failure status first to
   * report the right reason.
   */
  private void broadcastError(String pFileName, String pPlaylistId)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");

    intent.putExtra("com.garravel.characters.PlaylistManager.extra.STATUS", status.name());
    if (pFileName != null) {
      intent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", pFileName);
    }
    if (pPlaylistId != null) {
      intent.putExtra("com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID", pPlaylistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Reads the persisted status, which can still hold a value written by an earlier service
   * instance.
   */
  static boolean isExpanding(ContextWrapper pContextWrapper)
  {
    return getStatus(pContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isLoadingOrExpanding(ContextWrapper pContextWrapper)
  {
    PlaylistStatus status = getStatus(pContextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper pContextWrapper)
  {
    PlaylistStatus status = getStatus(pContextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns UNKNOWN when nothing is stored. PlaylistStatus.valueOf throws IllegalArgumentException
   * if the stored string is not a constant name.
   */
  private static PlaylistStatus getStatus(ContextWrapper pContextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs = pContextWrapper.getSharedPreferences(getActionPrefix()
        .substring(0, getActionPrefix().length() - 1), 0);
    if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS"))) {
      result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before onHandleIntent runs, because every broadcast goes through it.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Marks an unfinished loader cancelled when the service is destroyed, except while the status
    // is SAVING.
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.isLoading()) || (playlistLoader.isSaving()))) {
      playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((playlistExpander != null) && ((playlistExpander.isRunning()) || (playlistExpander.isPending()))) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the IntentService worker thread and handles one intent at a time, in arrival order.
   */
  @Override
  protected void onHandleIntent(Intent pIntent)
  {
    if (pIntent != null)
    {
      String action = pIntent.getAction();

      String fileName;

      Playlist cachedModel;

      int filesResId;

      int titlesResId;
      if ((getActionPrefix() + "action.LOAD").equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        fileName = pIntent.getStringExtra("com.garravel.characters.PlaylistManager.extra.FILENAME");
        // If the extra is absent, 86400000 ms is used. Intents built by createLoadIntent always
        // carry 0 instead.
        long maxAgeMsecs = pIntent.getLongExtra("com.garravel.characters.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          Playlist model = loadPlaylist(fileName, maxAgeMsecs);
          // Cancellation is checked only after loadPlaylist returns, and it takes precedence. A
          // playlist that did load is still reported as CANCELLED_LOADING, and a cancelled
          // expander left by an earlier EXPAND also counts.
          if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (model != null)
          {
            if (model != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");

              // Assigned before the broadcast, so receivers that call getCurrentPlaylist get the
              // new playlist.
              currentPlaylist = model;

              broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", fileName);

              broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID", model.id);

              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");

            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
            // LOADING if the loader failed.
            broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.FILENAME", fileName);

            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if ((getActionPrefix() + "action.EXPAND").equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion works on currentPlaylist, so a LOAD or setCurrentPlaylist must come before
        // EXPAND.
        cachedModel = currentPlaylist;
        if (cachedModel == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          filesResId = pIntent.getIntExtra("com.garravel.characters.PlaylistManager.extra.FILES_RES_ID", 0);
          titlesResId = pIntent.getIntExtra("com.garravel.characters.PlaylistManager.extra.TITLES_RES_ID", 0);

          int descriptionsResId = pIntent.getIntExtra("com.garravel.characters.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = pIntent.getIntExtra("com.garravel.characters.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

          String cachedModeKey = pIntent.getStringExtra("com.garravel.characters.PlaylistManager.extra.FILENAME");
          // Saving needs a non-empty file name extra and also the SAVE_AFTER_EXPANDING flag. A
          // missing name passes this test, and savePlaylist then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(cachedModeKey);
          saveAfterExpanding = saveAfterExpanding && (pIntent.getBooleanExtra("com.garravel.characters.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          Playlist outputPlaylist = null;
          // This flag is checked only before the work starts. A cancel that arrives during
          // addTracks is caught by the expander check further down.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, cachedModel.id);
            return;
          }
          else if (cachedModel != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              playlistExpander = new Playlist.PlaylistExpander(cachedModel.id, cachedModel.name);
              if (playlistExpander != null)
              {
                String[] files = res.getStringArray(filesResId);

                String[] titles = res.getStringArray(titlesResId);

                String[] descriptions = res.getStringArray(descriptionsResId);

                String[] trkTypes = res.getStringArray(trackTypesResId);

                // Copies the metadata so the rebuilt playlist keeps the source playlist's
                // description, version, author and modification time.
                playlistExpander.description = cachedModel.description;
                playlistExpander.version = cachedModel.version;
                playlistExpander.author = cachedModel.author;
                playlistExpander.lastModified = cachedModel.lastModified;
                outputPlaylist = playlistExpander.addTracks(files, titles, descriptions, trkTypes).build();
              }
            }
          }
          // A null expander means getResources returned null. outputPlaylist is then still null,
          // so the request ends as ERROR_EXPANDING.
          if ((playlistExpander == null) || (!playlistExpander.isCancelled()))
          {
            if (outputPlaylist != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService receives cachedModel, the playlist as it was before expansion.
              AudioService.onPlaylistExpanded(cachedModel);
              if (outputPlaylist != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");

                // Replaced before the optional save, although savePlaylist is passed
                // outputPlaylist directly.
                currentPlaylist = outputPlaylist;

                broadcastIntent.putExtra("com.garravel.characters.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);

                broadcastManager.sendBroadcast(broadcastIntent);
              }
              if (saveAfterExpanding) {
                savePlaylist(outputPlaylist, cachedModeKey);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, cachedModel.id);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, cachedModel.id);
          }
        }
      }
      else if ((getActionPrefix() + "action.SAVE").equals(action))
      {
        // savePlaylist sets SAVING again, then saves whatever currentPlaylist holds at this
        // moment.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, pIntent
            .getStringExtra("com.garravel.characters.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        // CANCEL is handled in onStartCommand
        (getActionPrefix() + "action.CANCEL").equals(action);
      }
    }
  }

  @Override
  public int onStartCommand(Intent pIntent, int pFlags, int pStartId)
  {
    // This runs on the main thread before the intent is queued, so a cancel takes effect while the
    // worker is busy. The CANCEL intent is still passed to super, so it is also queued and reaches
    // onHandleIntent, where no branch acts on it.
    if ((pIntent != null) && ((getActionPrefix() + "action.CANCEL").equals(pIntent.getAction())))
    {
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(pIntent, pFlags, pStartId);
  }
}
