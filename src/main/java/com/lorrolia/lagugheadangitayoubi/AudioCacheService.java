package com.lorrolia.lagugheadangitayoubi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the audio cache within a service, so that downloads can continue in the background.
 */

public class AudioCacheService extends Service implements CacheManager
{
    /**
     * State file the current cacheMap belongs to; the empty string means none. It is the default
     * name for SAVE_CACHE and LOAD_CACHE and the tag on every download started here.
     */
    String currentFilename = "";
    /**
     * Number of downloads counted as running in the foreground; the receivers never leave it below
     * zero.
     */
    private int activeDownloads;
    /**
     * URIs started here or reported as downloading. Set to null whenever the last one is removed,
     * so every reader checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * State file currently being saved; the empty string means none.
     */
    private String savingFilename;
    private long lastSaveTime;
    private String loadingFilename;
    private long lastLoadTime;
    /**
     * Load to start once the current save ends; the empty string means none.
     */
    private String pendingLoadFilename = "";
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Static, so maps registered here outlive this service instance and can be reached by other
     * components by filename through getMap. ConcurrentHashMap cannot hold null values, which is
     * why registerMap removes the entry instead of storing a null map.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private CacheManager.StatusListener statusListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Turns the map's deletion results into DELETED or ERROR broadcasts. onCreate, setCurrentCache
     * and the loader receiver attach it to each map made current, and onDestroy detaches it.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback()
    {
        @Override
        public final void onDeleted(String filename, String path, boolean isDeleted)
        {
            if (isDeleted)
            {
                broadcastDeleted(filename, path);
            }
            else
            {
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorFor(filename, message);
            }
        }
    };

    /**
     * Declared after deleteCallback so that callback is already set when this initializer runs.
     * statusChangeListener is declared below and is still null here, which is why onCreate
     * attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);

    /**
     * Rebroadcasts every item status change as STATUS_CHANGE and forwards it to statusListener.
     * Setting lastLoadTime here means any status change makes needsSave true until the next SAVED
     * reply moves lastSaveTime past it.
     */
    private CacheManager.StatusListener statusChangeListener = new CacheManager.StatusListener()
    {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheStatus status)
        {
            // Send the service's own broadcast for the status update
            lastLoadTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lorrolia.lagugheadangitayoubi.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.STATUS", status.name());
            intent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            // Also send to listener, if any
            if (statusListener != null)
            {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * On Android 8 and later the channel must exist before any notification is posted to it. Its
     * id "audio_cache" has to match the id used in getNotificationBuilder.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Create notification channel if Android Oreo or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // If no internal cache map, start with an empty one
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        }
        // Always set the status change listener
        cacheMap.statusListener = statusChangeListener;
        // Each receiver is registered once per instance, then unregistered and nulled in
        // onDestroy. The filters include CATEGORY_DEFAULT because an intent matches a filter only
        // when the filter lists every category the intent carries.
        if (downloaderReceiver == null)
        {
            // Create a downloader receiver that receives status events from FileDownloader
            IntentFilter filter = new IntentFilter("com.lorrolia.lagugheadangitayoubi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lorrolia.lagugheadangitayoubi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lorrolia.lagugheadangitayoubi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lorrolia.lagugheadangitayoubi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lorrolia.lagugheadangitayoubi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null)
        {
            // Create a saver receiver that receives status events from AudioCacheSaver
            IntentFilter filter = new IntentFilter("com.lorrolia.lagugheadangitayoubi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lorrolia.lagugheadangitayoubi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lorrolia.lagugheadangitayoubi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            // Reset the saving state
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The empty string lets the first save of any name through startSaver's duplicate
                // check.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null)
        {
            // Create a loader receiver that receives status events from AudioCacheLoader
            IntentFilter filter = new IntentFilter("com.lorrolia.lagugheadangitayoubi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lorrolia.lagugheadangitayoubi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lorrolia.lagugheadangitayoubi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lorrolia.lagugheadangitayoubi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            // Reset the loading state
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise lets the first load of any name through startLoader's check.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null)
        {
            // Create an updater receiver that receives status events from AudioCacheUpdater
            IntentFilter filter = new IntentFilter("com.lorrolia.lagugheadangitayoubi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lorrolia.lagugheadangitayoubi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lorrolia.lagugheadangitayoubi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The intent and its action must be non-null and name one of the actions below; actions not
     * listed are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (action.equals("com.lorrolia.lagugheadangitayoubi.AudioCache.action.START"))
        {
            // Nothing to do for this action
        }
        else if (action.equals("com.lorrolia.lagugheadangitayoubi.AudioCache.action.SAVE_CACHE"))
        {
            // Save current map, via AudioCacheSaver (if not recently saved)
            String filename = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.FILENAME");
            // A null or empty FILENAME falls back to currentFilename; with both empty, startSaver
            // ignores the save.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null &&currentFilename.length() > 0)
            {
                // Non-empty _currentFilename_ is what we use if we don't specify any name
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED, the save is skipped unless something changed since the last
            // confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.lorrolia.lagugheadangitayoubi.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || needsSave()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.lorrolia.lagugheadangitayoubi.AudioCache.action.LOAD_CACHE"))
        {
            // Load from _filename_ via AudioCacheLoader
            String filename = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.FILENAME");
            // Same fallback as SAVE_CACHE; with both empty, startLoader ignores the request.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
            {
                // Non-empty _currentFilename_ is what we use if we don't specify any name
                filename = currentFilename;
            }
            // Another state file is made current first, so that its LOADED reply is adopted
            if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
            {
                setCurrentCache(filename, false);
            }
            startLoader(filename);
        }
        else if (action.equals("com.lorrolia.lagugheadangitayoubi.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do for this action

        }
        else if (action.equals("com.lorrolia.lagugheadangitayoubi.AudioCache.action.DOWNLOAD"))
        {
            // Download from _fromURI_ via FileDownloader
            String fromURI = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lorrolia.lagugheadangitayoubi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lorrolia.lagugheadangitayoubi.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra(
                    "com.lorrolia.lagugheadangitayoubi.extra.AUTOPLAY_INTENT");
            startDownload(fromURI, overwrite, autoplay, playIntent);

        }
        else if (action.equals("com.lorrolia.lagugheadangitayoubi.AudioCache.action.DELETE"))
        {
            String fromURI = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.FROM_URI");
            deleteCache(fromURI);

        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver this command.
        return START_NOT_STICKY;
    }

    /**
     * Each call adds one to activeDownloads. The receivers subtract one for each of this service's
     * downloads that finishes, is cancelled or fails, and leave the foreground state when the
     * count reaches zero. PROGRESS updates reuse this notification id, so they replace this
     * notification.
     */
    private void showForegroundNotification(Notification notification)
    {
        // Count the active download and keep the service in the foreground
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFilename; startSaver ignores the call while currentFilename is empty.
     */
    private void saveCurrentIfNeeded()
    {
        // Do this if and only if the cache is at least slightly different from before it was
        // loaded in the first place
        if (needsSave())
        {
            // Resave all of this
            startSaver(currentFilename, cacheMap);
        }
    }

    final void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * The map is put into the static registry before AudioCacheSaver starts, because the intent
     * carries only the filename and the saver finds the map by that name. A second request for the
     * name already in savingFilename is dropped until a SAVED, CANCELLED or ERROR reply clears it.
     * Started with startForegroundService, so on Android 8 and later AudioCacheSaver has to call
     * startForeground soon after it starts.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(savingFilename))
        {
            // Start the save cache operation via AudioCacheSaver
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerMap(filename, map);
            intent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Empty names and a repeat of the load already in loadingFilename are ignored. A load of the
     * state file being saved is held back in pendingLoadFilename until the save ends. The loader
     * is started with startService, not as a foreground service.
     */
    final void startLoader(String filename)
    {
        if (filename != null && filename.length() > 0 && filename.equals(savingFilename))
        {
            pendingLoadFilename = filename;
        }
        else if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // See if the loading is being withheld
            if (filename.equals(pendingLoadFilename))
            {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * Null or empty filenames are ignored. A null map removes the registration; a non-null map
     * replaces any map already held under that name.
     */
    public static void registerMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
            {
                // Create the static map of maps on first use
                cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (cacheMaps != null)
            {
                if (map != null)
                {
                    cacheMaps.put(filename, map);
                }
                else
                {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, or one with nothing registered.
     */
    public static AudioCacheMap getMap(String filename)
    {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps != null)
            {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * With no map registered under filename, a new empty map is registered, becomes current at
     * once, and the loader is started; when LOADED arrives for the same name this method runs
     * again and finds the registered map. With a registered map, this service's callback and
     * listener are attached to it, the previous map is merged into it when asked, and it becomes
     * current. currentFilename changes in both cases.
     */
    final void setCurrentCache(String filename, boolean mergeWithPrevious)
    {
        AudioCacheMap map = getMap(filename);
        if (map == null)
        {
            // Create a new empty map, register it under the given filename, make it the
            // current _cacheMap_ and load it
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            cacheMap.statusListener = statusChangeListener;
            registerMap(filename, cacheMap);
            startLoader(filename);
        }
        else
        {
            // Change the current cache map, and reset the delete callback and listener for us
            map.deleteCallback = deleteCallback;
            map.statusListener = statusChangeListener;

            // Optionally merge the previous _cacheMap_ into the new map
            if (mergeWithPrevious && cacheMap != null)
            {
                if (map != cacheMap)
                {
                    // Entries of the previous map go into the adopted map; merging a map into
                    // itself is skipped.
                    map.merge(cacheMap);
                }
            }

            // Make this the current _cacheMap_
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity()
    {
        return 1024;
    }

    /**
     * True when a load or status change came after the last confirmed save. Example: a change at
     * 1000 ms and a save at 900 ms give true; a SAVED at 1200 ms then gives false until the next
     * change.
     */
    private boolean needsSave()
    {
        // Do this if the last load occurred later than the last save
        return lastLoadTime > lastSaveTime;
    }

    /**
     * The set is created lazily because it is dropped to null whenever it empties. ArraySet keeps
     * one copy of a repeated URI.
     */
    private void addPendingDownload(String uri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    final boolean isPendingDownload(String uri)
    {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    public final boolean download(String fromURI)
    {
        return startDownload(fromURI, false, false, null);
    }

    /**
     * One builder is reused for every download notification, so content text and progress set on
     * it carry over between builds. setOnlyAlertOnce keeps progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Lazily initiate the standard builder and only when needed
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true).setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, is cached with its file still on disk
     * (ALREADY_IN_CACHE is broadcast), or the downloader was started. Returns false when there is
     * no map, the URI is null or empty, or there is no network connection.
     */
    public final boolean startDownload(String fromURI, boolean overwrite, boolean autoplay,
                                       PendingIntent playIntent)
    {
        // A URI already in pendingDownloads returns true without raising another notification or
        // adding to activeDownloads.
        if (isPendingDownload(fromURI))
        {
            // Simply ignore starting the same download again
            return true;
        }
        boolean result = false;
        // We must have cacheMap and a non-empty fromURI
        if (cacheMap != null && fromURI != null && fromURI.length() > 0)
        {
            // See if the URI is still cached
            if (!overwrite && cacheMap.isCached(fromURI))
            {
                // Only report it as cached if the file is still there
                String path = cacheMap.getPath(fromURI);
                // A cached entry whose file has gone from disk is not reported as cached and falls
                // through to a fresh download.
                if (new File(path).exists())
                {
                    cacheMap.setStatus(fromURI, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromURI, path);
                    result = true;
                }
            }
            // If not, we will attempt to download
            if (!result)
            {
                // Do we have a connection?
                if (NetworkChecker.isConnected())
                {
                    // Show the foreground notification while downloading
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    showForegroundNotification(builder.setContentText("").build());
                    // Set status to queued just so we know it's on the way
                    cacheMap.setStatus(fromURI, CacheItem.CacheStatus.QUEUED);
                    // Make sure the directory for this filename exists
                    File dir = new File(cacheMap.getCacheDir());
                    dir.mkdirs();
                    // Make sure we have a local filename for the URI...
                    String filename = cacheMap.makeFilename(fromURI);
                    // ...and that we also set that to cacheMap
                    cacheMap.setFilename(fromURI, filename);
                    // Launch the file downloader for this
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.FROM_URI", fromURI);
                    intent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.TO_PATH", cacheMap.getPath(fromURI));
                    intent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.AUTOPLAY", autoplay);
                    // Tags the download with the state file that was current when it started. The
                    // receiver compares this tag with currentFilename to tell whether a result
                    // belongs to the current cache, even after the current file has changed.
                    intent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.TIMESTAMP", System.currentTimeMillis());
                    // Use extra 'supplier' intent for playing after download
                    if (playIntent != null)
                    {
                        intent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.AUTOPLAY_INTENT", playIntent);
                    }
                    // No force load here...
                    intent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.OVERWRITE", false);
                    // Do take note of mime types we are not interested in
                    ArrayList<String> unacceptableTypes = new ArrayList<String>();
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra(
                            "com.lorrolia.lagugheadangitayoubi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    startService(intent);
                    // Keep a list of pending downloads, so we could correctly update status later
                    addPendingDownload(fromURI);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Does nothing and returns false when there is no map, the key is null or empty, or there is
     * no network connection. True means only that the entry was cached. Deleting the file runs
     * asynchronously, and its outcome arrives as DELETED or ERROR. A cached entry whose file is
     * already gone is uncached at once with no broadcast.
     */
    public final boolean deleteCache(final String filename)
    {
        boolean result = false;
        if (cacheMap != null && filename != null && filename.length() > 0)
        {
            if (NetworkChecker.isConnected())
            {
                // Delete the item from cache if it is cached
                if (cacheMap.isCached(filename))
                {
                    final String path = cacheMap.getPath(filename);
                    if (path != null && path.length() > 0)
                    {
                        File f = new File(path);
                        if (f.exists())
                        {
                            // Ask the FileDeleteTask to delete the path
                            // and if deletion is successful, make sure
                            // it gets uncached...
                            FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onComplete(boolean isDeleted)
                                {
                                    if (isDeleted)
                                    {
                                        cacheMap.setSaved(filename, false);
                                        // ...and that status is set
                                        cacheMap.setStatus(filename,
                                                CacheItem.CacheStatus.READY);
                                        broadcastDeleted(filename, path);
                                    }
                                    else
                                    {
                                        String message =
                                                getString(R.string.unable_to_delete_file, path);
                                        broadcastErrorFor(filename, message);
                                    }
                                }
                            };
                            FileDeleteTask task = new FileDeleteTask(callback);
                            task.execute(path);
                        }
                        else
                        {
                            // File doesn't exist, so simply uncache it
                            cacheMap.setSaved(filename, false);
                            // ...and make sure status is set too
                            cacheMap.setStatus(filename, CacheItem.CacheStatus.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * These accessors fall back to an empty string, an empty item or false once onDestroy has
     * cleared cacheMap.
     */
    public final String getCacheDirectory()
    {
        return (cacheMap != null ? cacheMap.getCacheDir() : "");
    }

    public final CacheItem getItem(String fromURI)
    {
        CacheItem result;
        if (cacheMap != null)
        {
            result = cacheMap.getItem(fromURI);
        }
        else
        {
            result = CacheItem.empty();
        }
        return result;
    }

    public final boolean hasEntry(String fromURI)
    {
        if (cacheMap != null)
        {
            return cacheMap.hasEntry(fromURI);
        }
        return false;
    }

    public final boolean isCached(String fromURI)
    {
        return (cacheMap != null ? cacheMap.isCached(fromURI) : false);
    }

    public final void setFlag(String fromURI, boolean isSaved)
    {
        if (cacheMap != null)
        {
            cacheMap.setSaved(fromURI, isSaved);
        }
    }

    public final void setProgress2(String fromURI, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(fromURI, progress);
        }
    }

    public final void setStatus(String fromURI, CacheItem.CacheStatus status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(fromURI, status);
        }
    }

    public final void setProgressAndStatus(String fromURI, int progress,
                                           CacheItem.CacheStatus status)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgressAndStatus(fromURI, progress, status);
        }
    }

    public final String getPath(String fromURI)
    {
        return (cacheMap != null ? cacheMap.getPath(fromURI) : "");
    }

    public final String getKeyFor(String path)
    {
        return (cacheMap != null ? cacheMap.getKeyFor(path) : "");
    }

    /**
     * Receivers are unregistered before the final save, so the SAVED reply to that save is not
     * received here and lastSaveTime stays as it was. The save must run before cacheMap is set to
     * null, because startSaver needs the map. Detaching the listener and callback stops a map
     * still held in the static registry from calling into this destroyed service.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfNeeded();
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Binds the service but as the same AudioCacheService instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind gets a new binder, each wrapping this same instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    final void broadcastDownloaded(String fromURI, String toPath)
    {
        Intent intent = new Intent();
        // Inform download has happened
        intent.setAction("com.lorrolia.lagugheadangitayoubi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.FROM_URI", fromURI);
        intent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromURI, String toPath)
    {
        Intent intent = new Intent();
        // Inform that uri is already in the cache and has path
        intent.setAction("com.lorrolia.lagugheadangitayoubi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.FROM_URI", fromURI);
        intent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.lorrolia.lagugheadangitayoubi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.lorrolia.lagugheadangitayoubi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String toPath)
    {
        Intent intent = new Intent();
        // Broadcast this so our activities/fragments can be updated
        intent.setAction("com.lorrolia.lagugheadangitayoubi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.FROM_URI", fromURI);
        intent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * For errors not tied to an item; FILE is the empty string.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        // Broadcast anywhere where receivers are listening for it
        intent.setAction("com.lorrolia.lagugheadangitayoubi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this carries the affected URI in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String fromURI, String errorMessage)
    {
        Intent intent = new Intent();
        // Broadcast anywhere where receivers are listening for it
        intent.setAction("com.lorrolia.lagugheadangitayoubi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.FILE", fromURI);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * isCurrent is true when the download is tagged with the current state file. Events for other
     * files are still applied when their URI has an entry in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            String filename = intent.getStringExtra(
                    "com.lorrolia.lagugheadangitayoubi.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (filename != null && filename.equals(currentFilename));
            if ("com.lorrolia.lagugheadangitayoubi.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // Get the URI being downloaded
                String fromURI = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.FROM_URI");
                // Reject empty _fromURI_
                if (fromURI != null && fromURI.length() > 0)
                {
                    // Reject no longer cached downloader messages, that is, those whose fromURI
                    // cannot be found in _cacheMap_ anymore...unless we're working with the
                    // current cache
                    if (isCurrent || cacheMap.hasEntry(fromURI))
                    {
                        // Get the requested toPath
                        String path = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.TO_PATH");
                        // Mark the status of the currently downloading file
                        cacheMap.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADING);
                        // Downloads reported by the downloader are recorded as pending even when
                        // this service did not start them, so their later terminal events are
                        // recognised here.
                        addPendingDownload(fromURI);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.lorrolia.lagugheadangitayoubi.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.FROM_URI", fromURI);
                        downloadingIntent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.lorrolia.lagugheadangitayoubi.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // Get the URI that was downloaded
                String fromURI = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.FROM_URI");
                // Reject empty _fromURI_
                if (fromURI != null && fromURI.length() > 0)
                {
                    // Reject no longer cached downloader messages, that is, those whose fromURI
                    // cannot be found in _cacheMap_ anymore...unless we're working with the
                    // current cache
                    if (isCurrent || cacheMap.hasEntry(fromURI))
                    {
                        // Get the requested toPath
                        String path = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.TO_PATH");
                        // Once the file has been downloaded, update (only!) this flag for it
                        cacheMap.setSaved(fromURI, true);
                        // Mark the status is now just downloaded
                        cacheMap.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADED);
                        // If autoplay flag was set, attempt to play it
                        boolean autoplay = intent.getBooleanExtra("com.lorrolia.lagugheadangitayoubi.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent playIntent = intent.getParcelableExtra(
                                    "com.lorrolia.lagugheadangitayoubi.extra.AUTOPLAY_INTENT");
                            if (playIntent != null)
                            {
                                try
                                {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // Ignore a cancelled play intent
                                }
                            }
                        }
                        // Must be read before the URI is removed from pendingDownloads below,
                        // since the removal would make isPendingDownload false and skip the
                        // decrement.
                        boolean doDecrement = isCurrent || isPendingDownload(fromURI);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURI, path);
                        if (doDecrement)
                        {
                            // The downloads are done, so if there are no active ones pending,
                            // we should clear the notification
                            if (--activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                // Also save the current cache if it needs saving
                                saveCurrentIfNeeded();
                                // Since nothing else is downloading, we can
                                // stop the foreground service
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another state file is handed to AudioCacheUpdater so
                    // that file's map records it too. This runs whether or not the current map
                    // accepted the event above; a missing filename, URI or path skips it.
                    if (!isCurrent)
                    {
                        // Grab toPath
                        String path = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.TO_PATH");
                        // Make sure filename, fromURI and path are non-empty beyond this point
                        if (filename != null && !filename.isEmpty() &&
                                fromURI != null && !fromURI.isEmpty() &&
                                path != null && !path.isEmpty())
                        {
                            // Forward this intent to AudioCacheUpdater so that the matching
                            // AudioCache's cacheMap is updated
                            Intent updaterIntent = new Intent(
                                    "com.lorrolia.lagugheadangitayoubi.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // Pass along the intent's extras
                            updaterIntent.putExtras(intent.getExtras());
                            // These three extras are set after the copied ones, so they override
                            // any same-named extras from the downloader.
                            updaterIntent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.AUDIO_CACHE_FILENAME",
                                    filename);
                            updaterIntent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.KEY", fromURI);
                            updaterIntent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.PATH", path);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.lorrolia.lagugheadangitayoubi.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Get the URI being downloaded
                String fromURI = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.FROM_URI");
                // Reject empty _fromURI_
                if (fromURI != null && fromURI.length() > 0)
                {
                    // Reject no longer cached downloader messages, that is, those whose fromURI
                    // cannot be found in _cacheMap_ anymore, unless we're looking at the
                    // current cache
                    if (isCurrent || cacheMap.hasEntry(fromURI))
                    {
                        long progressBytes = intent.getLongExtra(
                                "com.lorrolia.lagugheadangitayoubi.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra(
                                "com.lorrolia.lagugheadangitayoubi.extra.TOTAL_BYTES", 0L);
                        // Take just the filename, not the full path
                        String path = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.TO_PATH");
                        String contentText = "";
                        if (path != null)
                        {
                            // Keeps only the last path segment, e.g. "/cache/audio/track.mp3"
                            // gives "track.mp3". Backslashes are tried when there is no slash, and
                            // a path with neither is shown whole.
                            int loc = path.lastIndexOf('/');
                            if (loc < 0)
                            {
                                loc = path.lastIndexOf('\\');
                            }
                            if (loc >= 0)
                            {
                                contentText = path.substring(loc + 1);
                            }
                            else
                            {
                                contentText = path;
                            }
                        }
                        // Update the notification with progress info
                        Notification notification = getNotificationBuilder()
                                .setContentText(contentText)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Same id as startForeground, so this updates the foreground notification
                        // instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }
            }
            else if ("com.lorrolia.lagugheadangitayoubi.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromURI = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.FROM_URI");
                // Reject empty _fromURI_
                if (fromURI != null && fromURI.length() > 0)
                {
                    // Reject no longer cached downloader messages, that is, those whose fromURI
                    // cannot be found in _cacheMap_ anymore, unless we're looking at the
                    // current cache
                    if (isCurrent || cacheMap.hasEntry(fromURI))
                    {
                        // Mark the file is now cancelled
                        cacheMap.setStatus(fromURI, CacheItem.CacheStatus.CANCELLED);
                        // Counters change only for downloads that are pending here or tagged with
                        // the current cache.
                        if (isCurrent || isPendingDownload(fromURI))
                        {
                            // The cancel was really meant for us, so we should stop the
                            // foreground service if no more downloads are active
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            // The downloads are done, so if there are no active ones pending,
                            // we should clear the notification
                            if (--activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                // Also save the current cache if it needs saving
                                saveCurrentIfNeeded();
                                // Since nothing else is downloading, we can
                                // stop the foreground service
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.lorrolia.lagugheadangitayoubi.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromURI = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.FROM_URI");
                // Reject empty _fromURI_
                if (fromURI != null && fromURI.length() > 0)
                {
                    // Reject no longer cached downloader messages, that is, those whose fromURI
                    // cannot be found in _cacheMap_ anymore, unless we're looking at the
                    // current cache
                    if (isCurrent || cacheMap.hasEntry(fromURI))
                    {
                        cacheMap.setStatus(fromURI, CacheItem.CacheStatus.ERROR);
                        String message = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                        {
                            // We have a specific message, so broadcast it instead of the
                            // generic error
                            broadcastErrorFor(fromURI, message);
                        }
                        else
                        {
                            // We don't have a specific message, so just broadcast a generic error
                            broadcastError();
                        }
                        if (isCurrent || isPendingDownload(fromURI))
                        {
                            // The error was really meant for us, so we should stop the
                            // foreground service if no more downloads are active
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            // The downloads are done, so if there are no active ones pending,
                            // we should clear the notification
                            if (--activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                // Also save the current cache if it needs saving
                                saveCurrentIfNeeded();
                                // Since nothing else is downloading, we can
                                // stop the foreground service
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replies for the name in loadingFilename clear it. Merge-and-delete replies are handled apart
     * and never touch loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.lorrolia.lagugheadangitayoubi.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                // Get filename
                String filename = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.FILENAME");
                // Reject empty / irrelevant filenames
                if (filename != null && filename.length() > 0)
                {
                    // If merge and delete flag is raised, we should attempt to merge
                    // the loaded map with the current map, if any, and also immediately
                    // delete the state file
                    boolean merged = false;
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.lorrolia.lagugheadangitayoubi.extra.MERGE_AND_DELETE", false);
                    // Merge-and-delete loads a secondary state file. Its map absorbs the current
                    // map, becomes the current map, is re-registered under currentFilename, and
                    // then its own file is deleted, marked not found and removed from the registry
                    // under its own name.
                    if (mergeAndDelete)
                    {
                        // Make sure the filename isn't empty or current
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFilename))
                        {
                            // This is not the current filename, so get from map and
                            // if it exists...
                            AudioCacheMap map = getMap(filename);
                            if (map != null)
                            {
                                // We can merge, so if loaded successfully...
                                // ...make this map send us the deleted callback,
                                // and pass status events within to our status listener
                                map.deleteCallback = deleteCallback;
                                map.statusListener = statusChangeListener;
                                // Merge existing map with our _cacheMap_
                                if (map != cacheMap && cacheMap != null)
                                {
                                    // The current map is merged into the loaded one, not the
                                    // other way round, and the loaded map is the one kept.
                                    map.merge(cacheMap);
                                }
                                // Make the currently loaded map the current map
                                cacheMap = map;
                                // Register it for only us
                                registerMap(currentFilename, cacheMap);
                                // ...and finally, delete this state file
                                File stateFile = getFileStreamPath(filename);
                                String path = stateFile.getAbsolutePath();
                                if (stateFile.exists())
                                {
                                    FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onComplete(boolean isDeleted)
                                        {
                                            // Nothing to do once the deletion has completed
                                        }
                                    };
                                    FileDeleteTask task = new FileDeleteTask(callback);
                                    task.execute(path);
                                }
                                // Recorded whether or not the state file still existed.
                                markNotFound(AudioCacheService.this, filename);
                                // Remove it from the static maps now
                                if (filename != null && filename.length() > 0)
                                {
                                    if (cacheMaps != null)
                                    {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                // This is merged from a different filename
                                merged = true;
                            }
                        }
                    }
                    // If we have merged, just broadcast as loaded for the secondary
                    // _filename_
                    if (merged)
                    {
                        // A merge counts as a change, so needsSave becomes true and the merged map
                        // is written on the next save.
                        lastLoadTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    else if (!mergeAndDelete)
                    {
                        // This is not a 'special' loading, so proceed as normal
                        // Make sure its current file anyway in order to claim its success!
                        if (filename.equals(currentFilename))
                        {
                            // This filename is still the current filename, so swap the current cache
                            setCurrentCache(filename, true);
                            // If the pending load filename is this same filename, then
                            // clear it from it being pending as it's no longer so since
                            // we are indeed loaded
                            if (filename.equals(pendingLoadFilename))
                            {
                                pendingLoadFilename = "";
                            }
                            // Broadcast this so other interested activities can reload as well
                            // Also note the time we set it for internal purposes
                            lastLoadTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared so a later request can load the same file again.
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.lorrolia.lagugheadangitayoubi.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Handle a loading cancelled event
                String filename = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.FILENAME");
                // Reject resolving filenames that are different from _loadingFilename_
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.lorrolia.lagugheadangitayoubi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // Handle this loading does not exist event
                String filename = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.FILENAME");
                // If merge flag is set, register the file as ever-notfound and nothing more
                if (intent.getBooleanExtra(
                        "com.lorrolia.lagugheadangitayoubi.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                // Otherwise, reject resolving filenames that are different from _loadingFilename_
                else if (filename != null && filename.equals(loadingFilename))
                {
                    // We broadcast "not-really-an-error" here
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.lorrolia.lagugheadangitayoubi.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // Handle a loading error event
                String filename = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.FILENAME");
                // If merge flag is set, do nothing
                if (intent.getBooleanExtra(
                        "com.lorrolia.lagugheadangitayoubi.extra.MERGE_AND_DELETE", false))
                {
                }
                // Otherwise, reject resolving filenames that are different from _loadingFilename_
                else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Only replies for the name in savingFilename count, and lastSaveTime moves only on SAVED.
     * Every accepted reply clears savingFilename and then starts any load held back in
     * pendingLoadFilename, so that load does not overlap the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.lorrolia.lagugheadangitayoubi.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                // Reject no longer cached receiver messages, that is, those whose filename
                // no longer is current
                String filename = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    lastSaveTime = System.currentTimeMillis();
                    // Broadcast this so our activities/fragments can be updated
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.lorrolia.lagugheadangitayoubi.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.lorrolia.lagugheadangitayoubi.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // See if we have something pending to be loaded
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.lorrolia.lagugheadangitayoubi.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // Reject no longer cached receiver messages, that is, those whose filename
                // no longer is current
                String filename = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Re-broadcast with the same meaning intact
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // See if we have something pending to be loaded
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.lorrolia.lagugheadangitayoubi.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // Reject no longer cached receiver messages, that is, those whose filename
                // no longer is current
                String filename = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Re-broadcast as a general error
                    broadcastError();
                    savingFilename = "";
                    // See if we have something pending to be loaded
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Stores a boolean under "notfound_" plus filename in the private "AudioCacheService"
     * preferences; e.g. "songs.dat" becomes the key "notfound_songs.dat". apply() writes
     * asynchronously. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Replies from AudioCacheUpdater are keyed by URI. Only keys still in pendingDownloads change
     * the counters and may leave the foreground state; a SAVED for any other key is still
     * rebroadcast as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.lorrolia.lagugheadangitayoubi.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // Grab the *non-empty* key for this item
                String key = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // Grab the path, which can be the empty string
                    String path = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.PATH");
                    // If it has the autoplay extra, we can handle it here
                    boolean autoplay = intent.getBooleanExtra(
                            "com.lorrolia.lagugheadangitayoubi.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent playIntent = intent.getParcelableExtra(
                                "com.lorrolia.lagugheadangitayoubi.extra.AUTOPLAY_INTENT");
                        if (playIntent != null)
                        {
                            try
                            {
                                playIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // Ignore a cancelled play intent
                            }
                        }
                    }
                    if (isPendingDownload(key))
                    {
                        // The update was really meant for us, so we should stop the
                        // foreground service if no more downloads are active
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // The downloads are done, so if there are no active ones pending,
                        // we should clear the notification
                        if (--activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            // Also save the current cache if it needs saving
                            saveCurrentIfNeeded();
                            // Since nothing else is downloading, we can
                            // stop the foreground service
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.lorrolia.lagugheadangitayoubi.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Grab the *non-empty* key for this item
                String key = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPendingDownload(key))
                    {
                        // The cancel was really meant for us, so we should stop the
                        // foreground service if no more downloads are active
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        // The downloads are done, so if there are no active ones pending,
                        // we should clear the notification
                        if (--activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            // Also save the current cache if it needs saving
                            saveCurrentIfNeeded();
                            // Since nothing else is downloading, we can
                            // stop the foreground service
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.lorrolia.lagugheadangitayoubi.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // Grab the *non-empty* key for this item
                String key = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPendingDownload(key))
                    {
                        // The error was really meant for us, so we should stop the
                        // foreground service if no more downloads are active
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        // The downloads are done, so if there are no active ones pending,
                        // we should clear the notification
                        if (--activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            // Also save the current cache if it needs saving
                            saveCurrentIfNeeded();
                            // Since nothing else is downloading, we can
                            // stop the foreground service
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
