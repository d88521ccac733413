package com.lorrolia.lagugheadangitayoubi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PREFIX = "com.lorrolia.lagugheadangitayoubi.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final byte[] SONG = new byte[20000];

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < SONG.length; i++)
            SONG[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            byte[] body = path.endsWith("missing.mp3") ? new byte[0] : SONG;
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(PREFIX + "AudioCache.action.START")).create().startCommand(0, 1);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder =
                (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        service = binder.getService();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"LOADED", "SAVED", "ERROR", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "CANCELLED"})
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Plays Android's part: runs each service that was started, from the intent it was started with.
    private List<Intent> runStartedServices() throws Exception {
        List<Intent> started = new ArrayList<>();
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            started.add(intent);
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> worker = Robolectric.buildService(cls, intent).create();
            Method onHandleIntent = cls.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(worker.get(), intent);
            worker.destroy();
        }
        return started;
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent broadcast(String action) {
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action))
                found = intent;
        return found;
    }

    private Intent command(String action) {
        return new Intent(PREFIX + "AudioCache.action." + action);
    }

    private void download(String uri) throws Exception {
        service.onStartCommand(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri), 0, 2);
        runStartedServices();
    }

    private void writeStateFile(String filename, String uri, String localName) throws Exception {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        map.setFilename(uri, localName);
        map.setSaved(uri, true);
        AudioCacheSaver.save(app, filename, map);
    }

    @Test
    public void startCreatesTheNotificationChannel() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Audio downloads", manager.getNotificationChannel("audio_cache").getName());
    }

    @Test
    public void missingStateFileGivesEmptyMapAndError() throws Exception {
        writeStateFile("other.state", uri("a.mp3"), "a.mp3");
        service.setCurrentCache("other.state", false);
        runStartedServices();
        service.setCurrentCache("missing.state", false);
        List<Intent> started = runStartedServices();
        assertEquals(AudioCacheLoader.class.getName(), started.get(0).getComponent().getClassName());
        assertFalse(service.hasEntry(uri("a.mp3")));
        assertEquals("missing.state", service.currentFilename);
        assertEquals("", broadcast("ERROR").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void saveCacheWritesTheStateFileOnlyIfChanged() throws Exception {
        service.setCurrentCache("saved.state", false);
        runStartedServices();
        service.setFlag(uri("a.mp3"), true);
        service.setStatus(uri("a.mp3"), CacheItem.CacheStatus.DOWNLOADED);
        service.onStartCommand(command("SAVE_CACHE"), 0, 2);
        runStartedServices();
        assertEquals("saved.state", broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = AudioCacheLoader.load(app, "saved.state");
        assertTrue(saved.isCached(uri("a.mp3")));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getItem(uri("a.mp3")).status);

        service.onStartCommand(command("SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 3);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loadMakesTheStateFileCurrent() throws Exception {
        writeStateFile("songs.state", uri("a.mp3"), "a.mp3");
        service.setCurrentCache("songs.state", false);
        runStartedServices();
        assertEquals("songs.state", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(uri("a.mp3")));
        assertEquals(service.getCacheDirectory() + File.separator + "a.mp3", service.getPath(uri("a.mp3")));

        // LOAD_CACHE without a name reloads the current state file
        writeStateFile("songs.state", uri("b.mp3"), "b.mp3");
        broadcasts.clear();
        service.onStartCommand(command("LOAD_CACHE"), 0, 2);
        runStartedServices();
        assertNotNull(broadcast("LOADED"));
        assertTrue(service.isCached(uri("b.mp3")));
        assertTrue(service.isCached(uri("a.mp3")));
        // LOAD_CACHE of a state file that is not current makes it current, and can be repeated
        writeStateFile("other.state", uri("c.mp3"), "c.mp3");
        for (int i = 0; i < 2; i++) {
            broadcasts.clear();
            service.onStartCommand(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.state"), 0, 3);
            runStartedServices();
            assertEquals("other.state", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        }
        assertTrue(service.isCached(uri("c.mp3")));
    }

    @Test
    public void unreadableStateFileGivesError() throws Exception {
        try (OutputStream out = app.openFileOutput("broken.state", Context.MODE_PRIVATE)) {
            out.write(new byte[] {0, 0, 0, 1, 0, 1});
        }
        service.setCurrentCache("broken.state", false);
        runStartedServices();
        assertNotNull(broadcast("ERROR"));
        assertNull(broadcast("LOADED"));
    }

    @Test
    public void downloadFetchesIntoTheCacheAndAutoplays() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri("song.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 2);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        List<Intent> started = runStartedServices();

        assertEquals("audio/*", started.get(0).getStringExtra(EXTRA + "ACCEPT_HEADER"));
        String path = service.getPath(uri("song.mp3"));
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri("song.mp3")));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri("song.mp3")).status);
        assertNotNull(broadcast("DOWNLOADING"));
        assertEquals(path, broadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadOfACachedUriIsAlreadyInCache() throws Exception {
        download(uri("song.mp3"));
        int served = requests.get();
        download(uri("song.mp3"));
        assertEquals(served, requests.get());
        assertEquals(service.getPath(uri("song.mp3")),
                broadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsEndInError() throws Exception {
        for (String name : new String[] {"page.html", "missing.mp3"}) {
            broadcasts.clear();
            download(uri(name));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri(name)).status);
            assertFalse(service.isCached(uri(name)));
            assertFalse(new File(service.getPath(uri(name))).exists());
            assertNotNull(broadcast("ERROR"));
            assertNull(broadcast("DOWNLOADED"));
        }
    }

    @Test
    public void cancelledDownloadLeavesNoPartialFile() throws Exception {
        service.download(uri("song.mp3"));
        Intent intent = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
        downloader.onDestroy();
        downloader.onHandleIntent(intent);
        idle();
        assertFalse(new File(service.getPath(uri("song.mp3"))).exists());
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(uri("song.mp3")).status);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        download(uri("song.mp3"));
        String path = service.getPath(uri("song.mp3"));
        service.onStartCommand(command("DELETE").putExtra(EXTRA + "FROM_URI", uri("song.mp3")), 0, 3);
        waitUntil(() -> broadcast("DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri("song.mp3")));
        assertEquals(path, broadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void boundClientReadsAndSetsItems() throws Exception {
        String uri = uri("bound.mp3");
        assertFalse(service.hasEntry(uri));
        service.setProgressAndStatus(uri, 40, CacheItem.CacheStatus.DOWNLOADING);
        service.setProgress2(uri, 60);
        idle();
        assertTrue(service.hasEntry(uri));
        assertEquals(60, service.getItem(uri).progress);
        assertEquals("DOWNLOADING", broadcast("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals(uri, broadcast("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        service.setFlag(uri, true);
        assertTrue(service.isCached(uri));

        assertTrue(service.download(uri("other.mp3")));
        Intent started = shadowOf(app).getNextStartedService();
        String path = started.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(service.getPath(uri("other.mp3")), path);
        assertEquals(uri("other.mp3"), service.getKeyFor(path));
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(uri("other.mp3")).status);
        // A URI with the same last segment gets a file of its own
        service.download(uri("x/other.mp3"));
        assertFalse(path.equals(service.getPath(uri("x/other.mp3"))));
    }

    @Test
    public void downloadForAStateFileNoLongerCurrentIsRecordedThere() throws Exception {
        service.setCurrentCache("first.state", false);
        runStartedServices();
        service.download(uri("song.mp3"));
        Intent download = shadowOf(app).getNextStartedService();
        service.setCurrentCache("second.state", false);
        runStartedServices();
        shadowOf(app).clearStartedServices();
        broadcasts.clear();

        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        downloader.onHandleIntent(download);
        List<Intent> started = runStartedServices();

        assertEquals(AudioCacheUpdater.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(uri("song.mp3"), broadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.hasEntry(uri("song.mp3")));
        AudioCacheMap first = AudioCacheLoader.load(app, "first.state");
        assertTrue(first.isCached(uri("song.mp3")));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getItem(uri("song.mp3")).status);
        assertTrue(new File(first.getPath(uri("song.mp3"))).exists());
    }

    @Test
    public void mergeAndDeleteLoadMergesASecondStateFile() throws Exception {
        service.setCurrentCache("main.state", false);
        runStartedServices();
        service.setFlag(uri("a.mp3"), true);
        writeStateFile("extra.state", uri("b.mp3"), "b.mp3");

        shadowOf(app).clearStartedServices();
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "extra.state").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runStartedServices();
        waitUntil(() -> !app.getFileStreamPath("extra.state").exists());

        assertTrue(service.isCached(uri("a.mp3")));
        assertTrue(service.isCached(uri("b.mp3")));
        assertEquals("extra.state", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_extra.state", false));
        assertNull(AudioCacheService.getMap("extra.state"));
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedFileIsDeleted() throws Exception {
        download(uri("song.mp3"));
        String path = service.getPath(uri("song.mp3"));
        // Marked saved with no file of its own: evicting it must leave the cache folder alone
        service.setFlag(uri("flagged.mp3"), true);
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++)
            service.setFlag(uri("filler" + i), false);
        idle();
        assertFalse(service.hasEntry(uri("flagged.mp3")));
        assertTrue(new File(service.getCacheDirectory()).isDirectory());
        assertFalse(new File(path).exists());
        assertFalse(service.hasEntry(uri("song.mp3")));
        assertEquals(path, broadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(service.hasEntry(uri("filler0")));
    }

    @Test
    public void evictedFileThatCannotBeDeletedGivesError() throws Exception {
        download(uri("song.mp3"));
        File file = new File(service.getPath(uri("song.mp3")));
        file.delete();
        file.mkdir();
        new FileOutputStream(new File(file, "inside")).close();
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++)
            service.setFlag(uri("filler" + i), false);
        idle();
        assertEquals(uri("song.mp3"), broadcast("ERROR").getStringExtra(EXTRA + "FILE"));
        assertNull(broadcast("DELETED"));
    }
}
