package com.lorrolia.lagugheadangitayoubi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP or HTTPS into TO_PATH, one request at a time. Every reply
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the request's extras back.
 */

public class FileDownloader extends IntentService
{
    /**
     * Set when the service is destroyed, which stops a download still running.
     */
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        File file = new File(intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.TO_PATH"));
        if (!intent.getBooleanExtra("com.lorrolia.lagugheadangitayoubi.extra.OVERWRITE", false) &&
                file.exists())
        {
            send(reply("DOWNLOADED", intent));
            return;
        }
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(
                    intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("com.lorrolia.lagugheadangitayoubi.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // The content type without parameters such as charset
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(
                    "com.lorrolia.lagugheadangitayoubi.extra.UNACCEPTABLE_MIME_TYPES");
            if (code / 100 != 2)
            {
                sendError(intent, getString(R.string.download_http_error, code));
            }
            else if (unacceptableTypes != null && unacceptableTypes.contains(mimeType))
            {
                sendError(intent, getString(R.string.download_unacceptable_type, mimeType));
            }
            else
            {
                receive(connection, file, intent);
            }
        }
        catch (IOException e)
        {
            sendError(intent, e.toString());
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Streams the body to file, reporting the bytes written so far after each read. A partial
     * file, from a failure or a cancel, is deleted.
     */
    private void receive(HttpURLConnection connection, File file, Intent request) throws IOException
    {
        send(reply("DOWNLOADING", request));
        long totalBytes = connection.getContentLength();
        long progressBytes = 0;
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
        {
            byte[] buffer = new byte[8192];
            int count;
            while (!cancelled && (count = in.read(buffer)) >= 0)
            {
                out.write(buffer, 0, count);
                progressBytes += count;
                Intent progress = reply("PROGRESS", request);
                progress.putExtra("com.lorrolia.lagugheadangitayoubi.extra.PROGRESS_BYTES", progressBytes);
                progress.putExtra("com.lorrolia.lagugheadangitayoubi.extra.TOTAL_BYTES", totalBytes);
                send(progress);
            }
            complete = !cancelled;
        }
        finally
        {
            if (!complete)
            {
                file.delete();
            }
        }
        send(reply(complete ? "DOWNLOADED" : "CANCELLED", request));
    }

    private void sendError(Intent request, String message)
    {
        Intent error = reply("ERROR", request);
        error.putExtra("com.lorrolia.lagugheadangitayoubi.extra.ERROR_MESSAGE", message);
        send(error);
    }

    private static Intent reply(String action, Intent request)
    {
        Intent intent = new Intent("com.lorrolia.lagugheadangitayoubi.FileDownloader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
