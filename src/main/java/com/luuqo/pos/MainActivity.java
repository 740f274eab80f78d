/*
 * The app's start: a FlutterActivity whose engine gets every native plugin of the app on its
 * messenger. The launch intent and every later intent go to AuthTabHandler, which keeps the auth
 * deep link for Dart.
 */
package com.luuqo.pos;

import android.content.Intent;

import app.bridge.AuthTabHandler;
import app.lorbeto.DisplayChannelPlugin;
import app.lorbeto.PlatformCallHandler;
import app.lorbeto.PrinterPlugin;

import handlers.HandlerHolder;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

public class MainActivity extends FlutterActivity {
    public DisplayChannelPlugin displayPlugin;
    public PrinterPlugin printerPlugin;
    public AuthTabHandler authTab;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        displayPlugin = new DisplayChannelPlugin(this, messenger);
        printerPlugin = new PrinterPlugin(this, messenger);
        new PlatformCallHandler(this, messenger, 0);
        new PlatformCallHandler(this, messenger, 1);
        authTab = new AuthTabHandler(this, messenger);
        new HandlerHolder(this, messenger);
        authTab.handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        if (displayPlugin != null) displayPlugin.dispose();
        if (printerPlugin != null) printerPlugin.dispose();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        authTab.handleIntent(intent);
    }
}
