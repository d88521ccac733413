package com.lorrolia.lagugheadangitayoubi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's private state file of that name, and
 * replies SAVED or ERROR to AudioCacheService.
 */

public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.ic_menu_save).build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String action = "ERROR";
        if (map != null)
        {
            try
            {
                save(this, filename, map);
                action = "SAVED";
            }
            catch (IOException e)
            {
                // Replied as ERROR
            }
        }
        Intent reply = new Intent("com.lorrolia.lagugheadangitayoubi.AudioCacheSaver.broadcast." + action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * The file is the one getFileStreamPath(filename) names.
     */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException
    {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
        {
            map.write(out);
        }
    }
}
