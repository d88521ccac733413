/*
 * Runs playlist jobs one at a time on an IntentService worker thread. Clients send LOAD, EXPAND,
 * SAVE or CANCEL intents, and results come back as local broadcasts. The playlist being worked on
 * is held in a static field that is shared with callers: a successful load or expand replaces it,
 * and EXPAND and SAVE read it. Each job records its progress through setStatus(), which also
 * writes the status to shared preferences so that other components can poll it with getStatus().
 * CANCEL is caught in onStartCommand() on the main thread, because a queued intent would only
 * reach onHandleIntent() after the running job has finished.
 */
package com.lorrolia.lagugheadangitayoubi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
Client can load and save to disk a single Playlist at a time, and request on-demand expansion of that playlist
by means of sending the appropriate Intents to this service.
  */

public class Audioplayer_1600589117_5d49fc18b4_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with managerName followed by a dot, so
     * getActionPrefix() matches all of them. The extra keys below use a different prefix, built
     * from packageName plus ".PlaylistManager.extra".
     */
    private final static String packageName = "com.lorrolia.lagugheadangitayoubi";
    private final static String managerName = packageName + ".Audioplayer_1600589117_5d49fc18b4.PlaylistManager";
    private final static String action = managerName + ".action";
    private final static String extra = packageName + ".PlaylistManager.extra";
    private final static String broadcast = managerName + ".broadcast";
    private final static String ACTION_LOAD = action + ".LOAD";
    private final static String ACTION_EXPAND = action + ".EXPAND";
    private final static String ACTION_SAVE = action + ".SAVE";
    private final static String ACTION_CANCEL = action + ".CANCEL";
    private final static String PLAYLIST_LOADED = broadcast + ".PLAYLIST_LOADED";
    private final static String PLAYLIST_EXPANDED = broadcast + ".PLAYLIST_EXPANDED";
    private final static String PLAYLIST_SAVED = broadcast + ".PLAYLIST_SAVED";
    private final static String PLAYLIST_NOT_LOADED = broadcast + ".PLAYLIST_NOT_LOADED";
    private final static String ERROR = broadcast + ".ERROR";

    private final static String EXTRA_STATUS = extra + ".STATUS";
    private final static String EXTRA_FILENAME = extra + ".FILENAME";
    private final static String EXTRA_PLAYLIST_ID = extra + ".PLAYLIST_ID";
    private final static String EXTRA_MAX_AGE_MILLISECS = extra + ".MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID  = extra + ".FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID  = extra + ".TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID  = extra + ".DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID  = extra + ".TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = extra + ".SAVE_AFTER_EXPANDING";

    /**
     * Assigned in onCreate() and used by every broadcast method, so it must be set before any
     * intent is handled.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Key under which the status name is stored, in the preferences file named after managerName.
     */
    private final static String STATUS = "STATUS";

    // "current" playlist
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread and read in onDestroy() on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader during LOAD and also the file object built during a save, which is why
     * onDestroy() checks for SAVING before cancelling it.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a CANCEL intent on the main thread and checked by the load and expand paths on the
     * worker thread.
     */
    private volatile boolean cancelled;

    /**
     * The field is static, so a value set here is seen by every instance of the service and by
     * later jobs.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1600589117_5d49fc18b4_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1600589117_5d49fc18b4_PlaylistManager() {
        // The name is passed to the IntentService superclass, which uses it for its worker thread.
        super("Audioplayer_1600589117_5d49fc18b4_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a pending or running load is cancelled; while status is SAVING the same field holds
        // a save, and that is left to finish.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
                ((playlistLoader.state == Playlist.PlaylistFile.LoadState.PENDING) ||
                        (playlistLoader.state == Playlist.PlaylistFile.LoadState.RUNNING)))
            playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        // An expansion still pending or running is cancelled, so that a build in progress can
        // notice the change of state.
        if ((playlistExpander != null) && ((playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING) ||
                (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)))
            playlistExpander.cancel();
        super.onDestroy();
    }

    // need to override parent onStartCommand() for processing statically-defined actions (currently, CANCEL only)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread while onHandleIntent() may still be busy with an
            // earlier job, so setting these flags here is what reaches the running job.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // the cancelled state makes a running load or expansion return no playlist,
                // so that broadcastError() gets invoked with the right status
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();

                // immediately stop the service
                stopSelf();
            }
        }
        // The superclass still queues the intent, including a CANCEL; when a CANCEL reaches
        // onHandleIntent() its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work starts, so isLoadingOrExpanding() reports
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the maximum age defaults to one day. createLoadIntent()
                // passes 0, which turns off the age check in loadPlaylist().
                final long maxAgeMillisecs = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading: the job ends with ERROR_LOADING, and the
                // error broadcast carries a filename extra only when the name is non-null.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load and takes priority, so even a
                    // playlist that loaded successfully is reported as CANCELLED_LOADING and is
                    // not made current.
                    if (cancelled ||
                            ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null)
                       broadcastLoaded(filename, playlist);
                    else {
                        // No playlist and no cancellation: the broadcast carries whatever status
                        // loadPlaylist() left, such as STALE or NOT_FOUND.
                        broadcastNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is read once into a local, so a later change to the field
                // does not affect this run.
                Playlist playlistToBeExpanded = currentPlaylist;
                if (playlistToBeExpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToBeExpanded.id;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                // Each resource id defaults to 0 when its extra is missing, and all four ids are
                // passed to getStringArray(), so callers must supply every one of them.
                filesResId = intent
                        .getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent
                        .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent
                        .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent
                        .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // A save is requested only when the flag is set and the filename is not empty. A
                // null filename still passes this test, and savePlaylist() then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = ((!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false));
                String[] filesArray, titlesArray, descriptionsArray, trackTypesArray;
                Playlist updatedPlaylist = null;
                // Checked before any resources are read, so a CANCEL that arrived earlier aborts
                // the expansion without building anything.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToBeExpanded.id);
                    return;
                } else if (playlistToBeExpanded != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field rather than a local, so that onStartCommand() and
                        // onDestroy() can cancel this expander.
                        playlistExpander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.name);
                        if (playlistExpander != null) {
                            filesArray = resources.getStringArray(filesResId);
                            titlesArray = resources.getStringArray(titlesResId);
                            descriptionsArray = resources.getStringArray(descriptionsResId);
                            trackTypesArray = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            // Carries the current playlist's metadata over, so that only the track
                            // list changes in the rebuilt playlist.
                            expander.title = playlistToBeExpanded.title;
                            expander.author = playlistToBeExpanded.author;
                            expander.description = playlistToBeExpanded.description;
                            expander.albumArtUrl = playlistToBeExpanded.albumArtUrl;
                            updatedPlaylist = expander
                                    .withTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                    .build();
                        }
                    }
                }
                // A cancelled expander is reported as CANCELLED_EXPANDING even if it returned a
                // playlist.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                // if expander not in "cancelled" state AND updatedPlaylist == null -> error
                else if (updatedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, and then broadcastExpanded() makes the new
                    // playlist current before receivers are notified.
                    AudioService.onPlaylistExpanded(updatedPlaylist);
                    broadcastExpanded(updatedPlaylist);
                    // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first
                    // and then SAVED or an ERROR_SAVING error.
                    if (saveAfterExpanding)
                        savePlaylist(updatedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // If no playlist is current, savePlaylist() ends with ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // CANCEL is handled in onStartCommand(), here it is too late
                ;
            }
        }
    }

    // blocking method: runs on the IntentService's worker thread
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)  {
        // A new loader is created for each load and kept in the field so that a cancel can reach
        // it while load() blocks.
        playlistLoader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // The time is taken before load(), so the time spent reading the file does not
                // count toward the playlist's age.
                long tNow = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // a cancelled or failed load yields no playlist
                if (playlistLoader.isCancelled() ||
                        (playlistLoader.state == Playlist.PlaylistFile.LoadState.ERROR))
                    playlist = null;
                else {
                    // Example: with tNow at 100000 and a timestamp of 40000, the age is 60000 ms,
                    // which is within the one-day default, so the playlist is fresh. A timestamp
                    // in the future gives a negative age, which counts as stale. A maxAgeMillisecs
                    // of 0 or less skips the check entirely.
                    long playlistAgeMillisecs = tNow - playlistLoader.timestamp;
                    if ((maxAgeMillisecs > 0) && ((playlistAgeMillisecs < 0) ||
                            (playlistAgeMillisecs > maxAgeMillisecs))) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is built and AudioService is notified here. The static
                        // current playlist is set later, in broadcastLoaded(), and only if the job
                        // was not cancelled.
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fe) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // blocking method: runs on the IntentService's worker thread
    private void savePlaylist(Playlist playlist, String filename)  {
        // There are three failure paths: a null playlist, a null or empty filename, and an
        // IOException. All three set this flag and end in the single error report below.
        boolean error = false;
        if (playlist != null)
            if ((filename != null) && (!"".equals(filename))) {
                setStatus(PlaylistStatus.SAVING);
                // This reuses the loader field, so while status is SAVING onDestroy() leaves the
                // save alone.
                playlistLoader = new Playlist.PlaylistFile(playlist);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, filename);
                        // SAVED is set and broadcast only if save() returns without throwing.
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);
                    } catch (IOException e) {
                        e.printStackTrace();
                        error = true;
                    }
                }
            } else
                error = true;
        else
            error = true;
        // The error broadcast carries ERROR_SAVING, plus the filename when it is non-null.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Keeps the in-memory field, used by the broadcasts, in step with the persisted copy that
        // other components read.
        this.status = status;
        persistStatus(STATUS, status);
    }

    private void persistStatus(String preferenceName, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(managerName, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(preferenceName, status.name());
                // commit() writes synchronously, which is acceptable here because every caller
                // runs on the worker thread, and a getStatus() call right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    // read the status persisted by the service into its shared preferences
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored. Enum.valueOf() throws if the stored text
        // is not one of the PlaylistStatus names.
        PlaylistStatus  status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(managerName, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS)) {
            String s = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * This and the two checks below test the last persisted status, not whether the service is
     * actually running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The prefix matches every action and broadcast name defined above, but none of the extra
     * keys.
     */
    public static String getActionPrefix() {
        // should end with '.'
        return managerName + ".";
    }

    /**
     * The intent names this service explicitly. A maximum age of 0 turns off the staleness check,
     * so a saved file is loaded no matter how old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600589117_5d49fc18b4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS , 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets a receiver tell which job failed and why, for example NOT_FOUND
        // compared with CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Making the loaded playlist current is what gives a later EXPAND or SAVE something to
            // work on.
            Audioplayer_1600589117_5d49fc18b4_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one before the broadcast, so receivers
            // that read getCurrentPlaylist() see the new tracks.
            Audioplayer_1600589117_5d49fc18b4_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
