package com.Torvevio.Tamer.Hossni;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts a player screen as Android's launcher would, with ServiceHost playing Android's part for
 * the services the screens bind; every track decodes as one second long, as a device would report
 * for the bundled tones.
 */
final class ScreenRunner {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceHost host = new ServiceHost(app);

    ScreenRunner() {
        // Every data source reports a 1000 ms length with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Bindings must be registered before launch, so the screen's bindService calls already
        // find the service.
        host.bindable(AudioService.class, "com.Torvevio.Tamer.Hossni.audio.action.START",
                "com.Torvevio.Tamer.Hossni.audio.action.PLAY");
        host.bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
    }

    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, screen);
        // Setup takes the screen through create, start and resume. The run afterwards delivers the
        // services it started.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        host.run();
        return controller;
    }
}
