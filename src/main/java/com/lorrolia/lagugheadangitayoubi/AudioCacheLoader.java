package com.lorrolia.lagugheadangitayoubi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private state file FILENAME into a new map, registers it with AudioCacheService
 * and replies LOADED, FILE_NOT_FOUND or ERROR. Every reply carries the request's extras back,
 * MERGE_AND_DELETE among them.
 */

public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.FILENAME");
        String action;
        try
        {
            AudioCacheService.registerMap(filename, load(this, filename));
            action = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            action = "FILE_NOT_FOUND";
        }
        catch (IOException | IllegalArgumentException e)
        {
            // Unreadable, or not a state file
            action = "ERROR";
        }
        Intent reply = new Intent("com.lorrolia.lagugheadangitayoubi.AudioCacheLoader.broadcast." + action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Throws FileNotFoundException when the state file does not exist.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (InputStream in = context.openFileInput(filename))
        {
            map.read(in);
        }
        return map;
    }
}
