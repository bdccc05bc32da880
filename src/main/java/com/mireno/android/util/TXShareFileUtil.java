package com.mireno.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/** App-wide key/value settings; the Application calls getInstance().init(context) first. */
public class TXShareFileUtil {

    private static final String FILE_NAME = "tx_share_file";
    private static TXShareFileUtil instance;

    private SharedPreferences mPrefs;

    public static synchronized TXShareFileUtil getInstance() {
        if (instance == null) {
            instance = new TXShareFileUtil();
        }
        return instance;
    }

    private TXShareFileUtil() {
    }

    public void init(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private SharedPreferences prefs() {
        if (mPrefs == null) {
            throw new IllegalStateException("TXShareFileUtil.init(Context) was not called");
        }
        return mPrefs;
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    public void clear() {
        prefs().edit().clear().commit();
    }
}
