/*
 * Robolectric tests of the audio cache service against a local HTTP server. They cover downloads
 * that succeed, fail or are cancelled, deletion, saving and reloading of the cache file, and
 * merging of a second cache file. Each test resets shared statics, serves a fixed 300000-byte body
 * and records the cache, downloader and loader broadcasts before acting. Started helper services
 * are run through AppTestSupport, either by runStarted or by building one directly when the test
 * must act while it runs.
 */
package com.cyrevik.Fares_Abbad;

import static com.cyrevik.Fares_Abbad.AppTestSupport.X;
import static com.cyrevik.Fares_Abbad.AppTestSupport.finish;
import static com.cyrevik.Fares_Abbad.AppTestSupport.find;
import static com.cyrevik.Fares_Abbad.AppTestSupport.idle;
import static com.cyrevik.Fares_Abbad.AppTestSupport.record;
import static com.cyrevik.Fares_Abbad.AppTestSupport.runStarted;
import static com.cyrevik.Fares_Abbad.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String AC = "com.example.audioapp.AudioCache.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Served unchanged by every handler; downloaded files are compared against it byte for byte.
     */
    private final byte[] body = new byte[300000];
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> seen;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        // Port 0 lets the system choose a free port, and base takes the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a.mp3", "audio/mpeg");
        serve("/page", "text/html; charset=utf-8");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        body[7] = 42;
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Registered before any action, so that no broadcast of these actions is missed.
        seen = record(AC + "DOWNLOADED", AC + "ALREADY_IN_CACHE", AC + "ERROR", AC + "DELETED", AC + "SAVED",
                AC + "LOADED", "com.example.audioapp.FileDownloader.broadcast.PROGRESS",
                "com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, final String type) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Sends an action with one string extra to the service already created.
     */
    private void start(String action, String extra, String value) {
        controller.withIntent(new Intent("com.example.audioapp.AudioCache.action." + action).putExtra(X + extra, value))
                .startCommand(0, 1);
    }

    @Test
    public void downloadFetchesTheFilePlaysAndSavesTheCache() throws Exception {
        service.prepareCache("dl.dat", false);
        String uri = base + "/a.mp3";
        Intent download = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD")
                .putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT",
                        PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        // Delivered to the created service, which starts the download; runStarted then runs the
        // started helpers to their end.
        controller.withIntent(download).startCommand(0, 1);
        runStarted();

        CacheItem item = service.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertArrayEquals(body, Files.readAllBytes(new File(service.getLocalPath(item.localPath)).toPath()));
        assertNotNull(find(seen, "com.example.audioapp.FileDownloader.broadcast.PROGRESS"));
        assertEquals(item.localPath, find(seen, AC + "DOWNLOADED").getStringExtra(X + "TO_PATH"));
        // The autoplay PendingIntent fires as a global broadcast, not a local one, so it is read
        // from the application shadow.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("dl.dat", find(seen, AC + "SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(app.getFileStreamPath("dl.dat").exists());

        // A second request for a cached URI still returns true but only reports ALREADY_IN_CACHE.
        assertTrue(service.download(uri));
        idle();
        assertEquals(uri, find(seen, AC + "ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInErrorAndLeaveNoFile() throws Exception {
        service.prepareCache("err.dat", false);
        // The server answers 404 for the unregistered path, and "/page" serves HTML, which must
        // also end as an error.
        String[] uris = { base + "/missing.mp3", base + "/page" };
        for (String uri : uris) {
            assertTrue(service.download(uri));
            runStarted();
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        // Keeps only ERROR broadcasts, in arrival order; the test expects the 404 message at index
        // 1 and the HTML one at index 2.
        seen.removeIf(intent -> !(AC + "ERROR").equals(intent.getAction()));
        assertTrue(seen.get(1).getStringExtra(X + "FILE").contains("404"));
        assertTrue(seen.get(2).getStringExtra(X + "FILE").contains("text/html"));

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download refuses at once, starts no service and leaves the
        // foreground state.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "/a.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch go = new CountDownLatch(1);
        // Sends half of a declared double-length body, signals started, then blocks until go, so
        // the download is caught midway.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2 * body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                out.flush();
                started.countDown();
                go.await();
                out.write(body);
            } catch (Exception ex) {
                // the client may leave early
            }
        });
        String uri = base + "/slow.mp3";
        assertTrue(service.download(uri));
        // Built directly, not through runStarted, so that the cancel below reaches this same
        // running downloader.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        Intent cancel = new Intent("com.example.audioapp.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        // Uses startId 2 as the second intent to this service, and is sent while the server is
        // still blocked.
        downloader.withIntent(cancel.putExtra(X + "FROM_URI", uri)).startCommand(0, 2);
        // Releases the server; its catch absorbs a write to a client that has already left.
        go.countDown();
        finish(downloader);

        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        assertFalse(service.getItem(uri).downloaded);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        File dir = new File(service.cacheMap.getDirectory());
        File file = new File(dir, "a.mp3");
        File stuck = new File(dir, "stuck");
        // stuck is a directory holding a file, so File.delete on it fails, while a.mp3 is an empty
        // file that can be deleted.
        assertTrue(new File(stuck, "inside").mkdirs() && file.createNewFile());
        service.cacheMap.setPath("a", file.getPath());
        service.setDownloaded("a", true);
        service.cacheMap.setPath("b", stuck.getPath());

        // Deletion completes asynchronously, hence the waitFor below rather than runStarted.
        start("DELETE", "FROM_URI", "a");
        waitFor(() -> find(seen, AC + "DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.getItem("a").downloaded);
        assertEquals(CacheItem.Status.READY, service.getItem("a").status);

        start("DELETE", "FROM_URI", "b");
        waitFor(() -> find(seen, AC + "ERROR") != null);
        // The error message names the path that could not be removed.
        assertEquals(app.getString(R.string.unable_to_delete_file, stuck.getPath()),
                find(seen, AC + "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void savedCacheIsReadBackByANewService() throws Exception {
        service.prepareCache("s.dat", false);
        // s.dat does not exist yet, so loading it reports FILE_NOT_FOUND.
        runStarted();
        assertNotNull(find(seen, "com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
        service.cacheMap.setPath("k", "/music/k.mp3");
        service.setDownloaded("k", true);
        service.setStatus("k", CacheItem.Status.PAUSED);
        service.setProgress("k", 7);
        // Asks for a save only if something changed; the save itself runs in AudioCacheSaver,
        // which is built next from the started intent.
        controller.withIntent(new Intent("com.example.audioapp.AudioCache.action.SAVE_CACHE")
                .putExtra(X + "FILENAME", "s.dat").putExtra(X + "ONLY_IF_CHANGED", true)).startCommand(0, 1);
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Idles the saver's looper before the status changes to STOPPED; the reload below expects
        // STOPPED, so that later change must still reach the file.
        shadowOf((Looper) ReflectionHelpers.getField(saver.get(), "mServiceLooper")).idle();
        Thread.sleep(2);
        service.setStatus("k", CacheItem.Status.STOPPED);
        Thread.sleep(2);
        finish(saver);
        assertNotNull(find(seen, AC + "SAVED"));
        controller.destroy();
        // Runs any service started in the meantime before the cache is read again.
        runStarted();
        // Puts null under s.dat, so that the fresh service gets its values through LOAD_CACHE from
        // the file.
        AudioCacheService.putCacheMap("s.dat", null);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        start("LOAD_CACHE", "FILENAME", "s.dat");
        runStarted();
        service.prepareCache("s.dat", false);
        CacheItem item = service.getItem("k");
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.STOPPED, item.status);
        assertEquals("/music/k.mp3", item.localPath);
        assertEquals(7, item.progress);
    }

    @Test
    public void otherCacheFileTakesItsDownloadAndIsMergedThenDeleted() throws Exception {
        File dir = new File(service.cacheMap.getDirectory());
        File mine = new File(dir, "mine.mp3");
        File theirs = new File(dir, "theirs.mp3");
        // Both files must exist, so that the merge can keep one and delete the other.
        assertTrue(dir.mkdirs() && mine.createNewFile() && theirs.createNewFile());
        service.prepareCache("other.dat", false);
        service.cacheMap.setPath("k", theirs.getPath());
        service.setDownloaded("k", true);
        String uri = base + "/a.mp3";
        // Requested while other.dat is the current map, so the finished download is recorded there
        // and not in main.dat.
        assertTrue(service.download(uri));
        service.prepareCache("main.dat", false);
        service.cacheMap.setPath("k", mine.getPath());
        service.setDownloaded("k", true);
        runStarted();
        // main.dat, now current, has no entry for the URI even though the DOWNLOADED broadcast
        // went out.
        assertFalse(service.contains(uri));
        assertEquals(uri, find(seen, AC + "DOWNLOADED").getStringExtra(X + "FROM_URI"));

        // Merges other.dat into main.dat and then deletes it. The URI arrives as downloaded, and
        // for key k, present in both, main.dat keeps mine.mp3 while theirs.mp3 is deleted.
        service.startService(new Intent(service, AudioCacheLoader.class)
                .putExtra(X + "FILENAME", "other.dat").putExtra(X + "MERGE_AND_DELETE", true));
        runStarted();
        // Polls until both the file deletion and the DELETED broadcast have happened.
        waitFor(() -> !app.getFileStreamPath("other.dat").exists() && find(seen, AC + "DELETED") != null);
        assertNotNull(find(seen, AC + "LOADED"));
        assertTrue(AudioCacheService.isNotFound(app, "other.dat"));
        assertTrue(service.getItem(uri).downloaded);
        assertTrue(new File(service.getFilePath(uri)).exists());
        assertEquals(mine.getPath(), service.getFilePath("k"));
        assertTrue(mine.exists());
        assertFalse(theirs.exists());
    }
}
