// Stand-in for the push SDK's PushManager.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.UUID;

public class PushManager {
    /** The action the app's push receiver declares in its intent-filter. */
    public static final String ACTION = "com.igexin.sdk.action.PUSH";

    private static final PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    /** Hands the app this install's client id (action 10002). */
    public void initialize(Context context) {
        // Makes up a random client id, keeps it in prefs and broadcasts it at once to the app's
        // own receivers, with no push service connection.
        SharedPreferences prefs = context.getSharedPreferences("push_sdk", Context.MODE_PRIVATE);
        String clientid = prefs.getString("clientid", null);
        if (clientid == null) {
            clientid = newId();
            prefs.edit().putString("clientid", clientid).commit();
        }
        Bundle extras = new Bundle();
        extras.putInt("action", 10002);
        extras.putString("clientid", clientid);
        send(context, extras);
    }

    /** Delivers a pass-through message as the SDK's broadcast (action 10001). */
    public void deliver(Context context, byte[] payload) {
        Bundle extras = new Bundle();
        extras.putInt("action", 10001);
        extras.putByteArray("payload", payload);
        extras.putString("taskid", newId());
        extras.putString("messageid", newId());
        send(context, extras);
    }

    /**
     * This and bindAlias always report success without contacting any push service.
     */
    public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
        return true;
    }

    public boolean bindAlias(Context context, String alias) {
        return true;
    }

    private void send(Context context, Bundle extras) {
        Intent query = new Intent(ACTION).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(query, 0)) {
            Intent intent = new Intent(ACTION);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            intent.putExtras(extras);
            context.sendBroadcast(intent);
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
