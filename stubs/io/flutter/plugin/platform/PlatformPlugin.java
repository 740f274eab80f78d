/*
 * Stand-in for Flutter's PlatformPlugin: as the engine does, it watches the activity's system UI
 * visibility and posts each change for the platform channel (SystemUiRunnable kind 1).
 */
package io.flutter.plugin.platform;

import android.app.Activity;
import android.view.View;

import app.lorbeto.SystemUiRunnable;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

public class PlatformPlugin {
    public final PlatformChannel platformChannel;

    public PlatformPlugin(Activity activity, PlatformChannel platformChannel) {
        this.platformChannel = platformChannel;
        View decorView = activity.getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> decorView.post(new SystemUiRunnable(this, visibility, 1)));
    }
}
