package com.lorrolia.lagugheadangitayoubi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles SET_DOWNLOADED: records a finished download in the state file it was tagged with
 * (AUDIO_CACHE_FILENAME), when that file is no longer AudioCacheService's current one, and replies
 * SAVED or ERROR with the request's extras.
 */

public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.KEY");
        String path = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.PATH");
        String action = "ERROR";
        try
        {
            // The registered map, else the one in the state file, else a new one
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null)
            {
                try
                {
                    map = AudioCacheLoader.load(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            map.setFilename(key, new File(path).getName());
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            action = "SAVED";
        }
        catch (IOException | IllegalArgumentException e)
        {
            // Replied as ERROR
        }
        Intent reply = new Intent("com.lorrolia.lagugheadangitayoubi.AudioCacheUpdater.broadcast." + action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
