package com.mireno.android.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.greenrobot.event.EventBus;

/**
 * Base service: a main-thread handler, the notification manager, listener hooks and EventBus
 * registration from onCreate to onDestroy.
 */
public abstract class TXAbsService extends Service implements Handler.Callback {

    protected Handler mMainHandler;
    protected NotificationManager mNotificationManager;

    public abstract boolean handleAsynMsg(Message msg);

    public abstract void registerListener();

    public abstract void unregisterListener();

    public void onEventMainThread(Object evt) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMainHandler = new Handler(Looper.getMainLooper(), this);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        EventBus.getDefault().register(this);
        registerListener();
    }

    @Override
    public void onDestroy() {
        unregisterListener();
        EventBus.getDefault().unregister(this);
        mMainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
