package com.zalmerex.mcmwmixfuleragem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;

/**
 * What the device does for the app under Robolectric: runs the services the app starts and
 * binds, its background tasks, and gives its player the length of each track (2 s).
 */
final class Host {
    static AudioService audioService;
    static AudioCacheService cacheService;

    private Host() {
    }

    static void install() {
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
}
