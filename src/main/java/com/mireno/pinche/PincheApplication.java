/*
 * Process-wide startup. On creation it records itself as the static instance and hands this
 * context to the prefs, toast and request singletons, then starts the image loader and the push
 * service.
 */
package com.mireno.pinche;

import android.app.Application;

import com.igexin.sdk.PushManager;
import com.mireno.android.activity.TXAbsActivity;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.manager.PincheManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Initialises prefs, toasts, the request manager and the image loader.
 */
public class PincheApplication extends Application {

    /**
     * Null until onCreate runs, so getInstance is only usable after the application has been
     * created.
     */
    private static PincheApplication instance;

    public static PincheApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that code run by the initialisers below can already call getInstance.
        instance = this;
        TXShareFileUtil.getInstance().init(this);
        TXToastUtil.getInstatnce().init(this);
        PincheManager.getInstance().init(this);
        // Skipped when the loader is already set up in this process, so an existing configuration
        // is kept.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }
        // Push starts before login: login uploads the client id that it hands over.
        PushManager.getInstance().initialize(this);
    }

    /**
     * Closes every open screen.
     */
    public void exitApp() {
        TXAbsActivity.finishAll();
    }
}
