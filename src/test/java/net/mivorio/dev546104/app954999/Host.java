package net.mivorio.dev546104.app954999;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

/**
 * Plays Android's part for the app under Robolectric: the player service that screens bind to,
 * and each service that the app starts, run as Android runs it (an IntentService's intent on its
 * own instance, a started service's intent through onStartCommand).
 */
final class Host {
    static AudioService player;

    private Host() {
    }

    static void install() {
        Application app = RuntimeEnvironment.getApplication();
        player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(null));
    }

    /** Runs the services that the app has started, and those that they start, until none is left. */
    static void run() throws Exception {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                player.onStartCommand(intent, 0, 1);
            } else {
                IntentService service = Robolectric.buildIntentService(type.asSubclass(IntentService.class)).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
