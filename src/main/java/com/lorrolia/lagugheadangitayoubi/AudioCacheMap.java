package com.lorrolia.lagugheadangitayoubi;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps audio URIs to their CacheItem, least recently used first. Its methods are synchronized,
 * since the state-file services read and write a map on their worker threads.
 */

public class AudioCacheMap
{
    public interface CacheDeleteCallback
    {
        void onDeleted(String filename, String path, boolean isDeleted);
    }

    /**
     * Stands for no map at all; nothing is ever set on it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheManager.StatusListener statusListener;
    CacheDeleteCallback deleteCallback;
    private final Map<String,CacheItem> items;

    public AudioCacheMap(final int capacity, CacheDeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
        // Access order makes the eldest entry the least recently used one
        items = new LinkedHashMap<String,CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest)
            {
                if (size() > capacity)
                {
                    evict(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * The dropped entry's file goes with it, and the outcome goes to deleteCallback. An entry
     * marked saved without a file name has no file, and path would name the cache folder itself.
     */
    private void evict(String key, CacheItem item)
    {
        if (item.isSaved && !item.filename.isEmpty())
        {
            String path = pathOf(item);
            File file = new File(path);
            boolean isDeleted = !file.exists() || file.delete();
            if (deleteCallback != null)
            {
                deleteCallback.onDeleted(key, path, isDeleted);
            }
        }
    }

    /**
     * Adds the entries of other that this map lacks.
     */
    public final synchronized void merge(AudioCacheMap other)
    {
        synchronized (other)
        {
            for (Map.Entry<String,CacheItem> entry : other.items.entrySet())
            {
                if (!items.containsKey(entry.getKey()))
                {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public final synchronized boolean isCached(String uri)
    {
        CacheItem item = items.get(uri);
        return (item != null && item.isSaved);
    }

    public final synchronized boolean hasEntry(String uri)
    {
        return items.containsKey(uri);
    }

    public final synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        return (item != null ? item : CacheItem.empty());
    }

    /**
     * The empty string when the URI has no local file name yet.
     */
    public final synchronized String getPath(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null || item.filename.isEmpty())
        {
            return "";
        }
        return pathOf(item);
    }

    private String pathOf(CacheItem item)
    {
        return getCacheDir() + File.separator + item.filename;
    }

    /**
     * The URI whose local file is at path; the empty string when there is none.
     */
    public final synchronized String getKeyFor(String path)
    {
        for (Map.Entry<String,CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            if (!item.filename.isEmpty() && pathOf(item).equals(path))
            {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Known without a Context, so a map can be made before its service has one.
     */
    public final String getCacheDir()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lorrolia.lagugheadangitayoubi/audio_cache").getAbsolutePath();
    }

    /**
     * A name derived from the whole URI, so URIs with the same last segment get different files.
     */
    public final String makeFilename(String uri)
    {
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        String segment = Uri.parse(uri).getLastPathSegment();
        return (segment != null ? name + "_" + segment.replace('/', '_') : name);
    }

    private CacheItem entry(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public final synchronized void setFilename(String uri, String filename)
    {
        entry(uri).filename = filename;
    }

    public final synchronized void setSaved(String uri, boolean isSaved)
    {
        entry(uri).isSaved = isSaved;
    }

    public final synchronized void setProgress(String uri, int progress)
    {
        entry(uri).progress = progress;
    }

    public final void setStatus(String uri, CacheItem.CacheStatus status)
    {
        synchronized (this)
        {
            entry(uri).status = status;
        }
        notifyStatus(uri, status);
    }

    public final void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status)
    {
        synchronized (this)
        {
            CacheItem item = entry(uri);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(uri, status);
    }

    private void notifyStatus(String uri, CacheItem.CacheStatus status)
    {
        CacheManager.StatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(uri, status);
        }
    }

    /**
     * Writes every entry, least recently used first, so read restores the order too.
     */
    public final synchronized void write(OutputStream stream) throws IOException
    {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String,CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filename);
            out.writeBoolean(item.isSaved);
            out.writeInt(item.progress);
            out.writeUTF(item.status.name());
        }
        out.flush();
    }

    public final synchronized void read(InputStream stream) throws IOException
    {
        DataInputStream in = new DataInputStream(stream);
        for (int count = in.readInt(); count > 0; count--)
        {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.filename = in.readUTF();
            item.isSaved = in.readBoolean();
            item.progress = in.readInt();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            items.put(uri, item);
        }
    }
}
