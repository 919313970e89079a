package com.zalmerex.mcmwmixfuleragem;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the device does for the app under Robolectric: runs the services the app starts and
 * binds, its background tasks, and gives its player the length of each track (2 s); and what a
 * user does on a screen: opens it from the launcher, taps, chooses menu items, answers the steps.
 */
final class Host {
    static AudioService audioService;
    static AudioCacheService cacheService;
    /** The local Shoutcast server of the running test, and how often its status page was asked for. */
    static HttpServer shoutcastServer;
    static int statusPageRequests;

    private Host() {
    }

    static void install() {
        // As on Android 14, a receiver registered without saying whether other apps may reach it is refused.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent audio = new Intent("com.zalmerex.mcmwmixfuleragem.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audio, new ComponentName(app, AudioService.class), audioService.onBind(audio));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, new ComponentName(app, AudioCacheService.class), cacheService.onBind(cache));
    }

    /** Runs the services started so far (Robolectric lists a bind as a start: those are skipped), and what they start in turn, then the main looper. */
    static void run() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<?> type = Class.forName(next.getComponent().getClassName());
                if (type == AudioService.class) {
                    audioService.onStartCommand(next, 0, 1);
                } else if ((type == AudioCacheService.class) && (next.getAction() != null)) {
                    cacheService.onStartCommand(next, 0, 1);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    IntentService service = Robolectric.buildIntentService(type.asSubclass(IntentService.class), next).create().get();
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, next);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the screen as a user does: taps the launcher row with the screen's title; checks the launcher started that screen. */
    static <T extends Activity> ActivityController<T> openFromLauncher(Class<T> screen) {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView titles = (ListView)((ViewGroup)launcher.findViewById(android.R.id.content)).getChildAt(0);
        String title = launcher.getString(launcher.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", launcher.getPackageName()));
        for (int row = 0; row < titles.getCount(); row++) {
            if (title.equals(titles.getItemAtPosition(row))) {
                titles.performItemClick(null, row, row);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        run();
        return controller;
    }

    static RecyclerView trackList(Activity screen) {
        return (RecyclerView)screen.findViewById(R.id.recycler);
    }

    static void tapTrack(Activity screen, int row) {
        trackList(screen).getChildAt(row).performClick();
        run();
    }

    static String rowTitle(Activity screen, int row) {
        return ((TextView)trackList(screen).getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    static String textOf(Activity screen, int id) {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        run();
    }

    static void chooseMenuItem(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    /** The context menu a long press on the row builds. */
    private static ContextMenuBuilder contextMenuOfRow(Activity screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        trackList(screen).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /** "group:item:title" of each item in the context menu of the row. */
    static List<String> contextMenuItems(Activity screen, int row) {
        ContextMenuBuilder menu = contextMenuOfRow(screen, row);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i).getGroupId() + ":" + menu.getItem(i).getItemId() + ":" + menu.getItem(i).getTitle());
        }
        return items;
    }

    /** Chooses the item of the given group in the context menu of the row. */
    static void chooseContextMenuItem(Activity screen, int row, int group) {
        ContextMenuBuilder menu = contextMenuOfRow(screen, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                run();
                return;
            }
        }
        throw new AssertionError("no group " + group);
    }

    /** Gives the screen a playlist as its playlist manager (ScreenName_PlaylistManager) hands on a loaded one. */
    static void loadPlaylist(Activity screen, AudioItem... items) {
        String name = screen.getClass().getSimpleName();
        Playlist playlist = new Playlist(new ArrayList<>(Arrays.asList(items)));
        playlist.id = name + "/playlist_775909_245788_" + name.substring("Audio".length());
        try {
            Class.forName(screen.getClass().getName() + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        screen.sendBroadcast(new Intent("com.zalmerex.mcmwmixfuleragem." + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        run();
    }

    /** Tells the screen, as its playlist manager does, that no playlist could be loaded. */
    static void sendPlaylistNotLoaded(Activity screen) {
        screen.sendBroadcast(new Intent("com.zalmerex.mcmwmixfuleragem." + screen.getClass().getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
        run();
    }

    /** The text of the view in the latest dialog; "" when the view is hidden. */
    static String dialogText(int id) {
        TextView view = (TextView)ShadowDialog.getLatestDialog().findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "";
    }

    /** Gives every asset track the tag, as the metadata retriever reads it. */
    static void tagEveryAsset(int key, String value) {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", key, value);
    }

    /**
     * Starts a Shoutcast server on 127.0.0.1 and gives the address of its stream. Its status page /7.html
     * answers with the code and the given pages in turn, the last one again after; with no page there is no status page.
     */
    static String startShoutcastServer(int code, String... pages) throws IOException {
        statusPageRequests = 0;
        shoutcastServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        if (pages.length > 0) {
            shoutcastServer.createContext("/7.html", exchange -> {
                byte[] page = pages[Math.min(statusPageRequests++, pages.length - 1)].getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(code, (page.length == 0) ? -1 : page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
        }
        shoutcastServer.start();
        return "http://127.0.0.1:" + shoutcastServer.getAddress().getPort() + "/stream";
    }

    static void stopShoutcastServer() {
        if (shoutcastServer != null) {
            shoutcastServer.stop(0);
            shoutcastServer = null;
        }
    }

    /** Checks the screen asked for the storage permission with the request code, then grants it as the user does. */
    static void grantTheAskedStoragePermission(Activity screen, int requestCode) {
        assertEquals(requestCode, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        run();
    }

    /** The app may not change the system settings until the user allows it. */
    static void denyWriteSettings(Activity screen) {
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    /** Accepts the screen's question, checks it opened the write settings page, allows writing there and comes back. */
    static void allowWriteSettingsThroughTheSettingsPage(Activity screen) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    }
}
