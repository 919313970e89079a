/*
 * Drives AudioCacheService through onStartCommand with action intents, then plays the system's
 * part. Each helper service the cache starts (downloader, saver or loader) is taken from
 * Robolectric's list of started services, and its onHandleIntent is run on the test thread. The
 * main looper is then drained so that broadcasts and status changes land. A local HTTP server
 * sends 20000 bytes in two halves: "/slow" paths stall between the halves on a latch, "/broken"
 * paths answer 500 with no body, and ".html" paths are typed text/html. Results are read back
 * through getStatus, hasFile, getFilePath, isTracked and the recorded broadcasts.
 */
package com.zalmerex.mcmwmixfuleragem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalmerex.mcmwmixfuleragem.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The cache jobs as a screen uses them: AudioCacheService started with its actions, helpers run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, extra and broadcast name used below.
     */
    private static final String X = "com.zalmerex.mcmwmixfuleragem.";
    /**
     * The served body and the expected file contents; 20000 bytes so it can be sent as two halves
     * of 10000.
     */
    private static final byte[] AUDIO = new byte[20000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays at one, so a "/slow" reply stalls after its first half until the cancel test or
     * tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String accept;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // External storage is reported as mounted before the service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; base is built from the bound port once the
        // server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            accept = ex.getRequestHeaders().getFirst("Accept");
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 sends a chunked body of any size. A length of -1 sends none, so for
            // "/broken" the writes that follow throw and end in the catch below.
            ex.sendResponseHeaders(path.startsWith("/broken") ? 500 : 200, path.startsWith("/broken") ? -1 : 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(AUDIO, 0, 10000);
                // The flush puts the first half on the wire before a "/slow" reply waits, so the
                // download can reach DOWNLOADING while the rest is held back.
                out.flush();
                if (path.startsWith("/slow")) {
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(AUDIO, 10000, 10000);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The service is only created, not started; every job reaches it through start(), which
        // calls onStartCommand directly.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private void start(String action, String extra, String value) {
        // For example, start("DOWNLOAD", "FROM_URI", uri) sends action X +
        // "AudioCache.action.DOWNLOAD" with extra X + "extra.FROM_URI" set to uri, flags 0 and
        // start id 1.
        service.onStartCommand(new Intent(X + "AudioCache.action." + action).putExtra(X + "extra." + extra, value), 0, 1);
    }

    /** Runs the next helper service the cache started, as the system would, and delivers its broadcasts. */
    private Intent runNext() {
        Intent next = shadowOf(app).getNextStartedService();
        String name = next.getComponent().getClassName();
        if (name.equals(FileDownloader.class.getName())) {
            Robolectric.buildIntentService(FileDownloader.class, next).create().get().onHandleIntent(next);
        } else if (name.equals(AudioCacheSaver.class.getName())) {
            Robolectric.buildIntentService(AudioCacheSaver.class, next).create().get().onHandleIntent(next);
        } else {
            // Any component other than the downloader or the saver is run as AudioCacheLoader.
            Robolectric.buildIntentService(AudioCacheLoader.class, next).create().get().onHandleIntent(next);
        }
        // Delivers the broadcasts and main-thread work the helper posted, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }

    private boolean sent(String action) {
        // Searches every broadcast recorded since the test began, not only the latest.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> (X + action).equals(i.getAction()));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, and idles the main looper each round so work
        // posted from other threads runs.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * One whole download: the DOWNLOAD action, then the downloader run on this thread. Returns the
     * full URI, which is the key for the status calls.
     */
    private String download(String path) {
        String uri = base + path;
        start("DOWNLOAD", "FROM_URI", uri);
        runNext();
        return uri;
    }

    @Test
    public void downloadEndsDownloadedWithTheFileOnDisk() throws Exception {
        String uri = download("/track.mp3");
        assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.hasFile(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        // The request the downloader sent asked for audio of any subtype.
        assertEquals("audio/*", accept);
        assertTrue(sent("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        String uri = base + "/slow.mp3";
        start("DOWNLOAD", "FROM_URI", uri);
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // The download runs on its own thread, so this thread can cancel it while the server holds
        // back the second half.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        await(() -> service.getStatus(uri) == CacheState.DOWNLOADING);
        service.cancelDownload(uri);
        // cancelDownload started the downloader again; that start is handed to the instance
        // already downloading, with start id 2, as the system routes a start to a live service.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the server finish only after the cancel, so the worker's read can end and join
        // returns.
        release.countDown();
        worker.join(10000);
        // Applies whatever the worker posted to the main thread before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheTrackReady() throws Exception {
        String uri = download("/track.mp3");
        File file = new File(service.getFilePath(uri));
        start("DELETE", "FROM_URI", uri);
        // DELETE is not run through runNext; the test polls until the DELETED broadcast shows.
        await(() -> sent("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertEquals(CacheState.READY, service.getStatus(uri));
        assertFalse(service.hasFile(uri));
    }

    @Test
    public void saveThenLoadBringsTheIndexBack() {
        String uri = download("/track.mp3");
        start("SAVE_CACHE", "FILENAME", "test_cache.dat");
        runNext();
        assertTrue(sent("AudioCache.broadcast.SAVED"));

        // A fresh instance knows none of the earlier tracks until LOAD_CACHE reads the saved
        // index.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(service.isTracked(uri));
        start("LOAD_CACHE", "FILENAME", "test_cache.dat");
        runNext();
        assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.hasFile(uri));
    }

    @Test
    public void switchCacheSavesTheOldIndexBeforeLoadingTheNew() {
        service.switchCache("a.dat");
        // The first switch starts one helper, run here.
        runNext();
        String uri = download("/track.mp3");

        service.switchCache("b.dat");
        // Switching away runs two helpers in order: the saver for the old file, checked here to be
        // a.dat, then the loader.
        Intent saved = runNext();
        assertEquals(AudioCacheSaver.class.getName(), saved.getComponent().getClassName());
        assertEquals("a.dat", saved.getStringExtra(X + "extra.FILENAME"));
        Intent loaded = runNext();
        assertEquals(AudioCacheLoader.class.getName(), loaded.getComponent().getClassName());
        assertFalse(service.isTracked(uri));

        service.switchCache("a.dat");
        // Switching back saves b.dat and loads a.dat, so the download made under a.dat is tracked
        // again.
        runNext();
        runNext();
        assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
    }

    @Test
    public void refusedTypeAndServerErrorEndInError() {
        // One URL refused for its text/html type and one answered with a 500 status.
        for (String path : new String[] {"/page.html", "/broken.mp3"}) {
            String uri = download(path);
            // The path is the assertion message, so a failure names its case.
            assertEquals(path, CacheState.ERROR, service.getStatus(uri));
            assertFalse(path, new File(service.getFilePath(uri)).exists());
        }
        assertTrue(sent("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void trackAlreadyInCacheIsNotDownloadedAgain() {
        String uri = download("/track.mp3");
        start("DOWNLOAD", "FROM_URI", uri);
        // A second DOWNLOAD for a cached URI starts no helper; the status reads READY and
        // ALREADY_IN_CACHE is broadcast.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheState.READY, service.getStatus(uri));
        assertTrue(sent("AudioCache.broadcast.ALREADY_IN_CACHE"));
    }
}
