/*
 * Runs one file download at a time and acts on the result. The start intent's extras supply the
 * URL, the target directory, the file name, whether a progress notification is shown, and a file
 * type. handleIntent hands the work to a DownloadTask, which reports back through the listener
 * methods below. Those methods share the showProgress, fileType and builder fields that are set
 * before the download starts. On success a splash image or an APK has its path and MD5 saved to
 * shared storage, or the APK is installed at once when progress was shown. The service then stops
 * itself either way.
 */
package com.mireno.pinche.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.mireno.android.service.TXAbsService;
import com.mireno.android.util.TXMd5Util;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.R;
import com.mireno.pinche.activity.HomeActivity;
import com.mireno.pinche.util.Debug;
import com.mireno.pinche.util.DownloadTask;

import java.io.File;

public class DownloadService extends TXAbsService implements DownloadTask.DownloadListener {
    private boolean showProgress;
    /**
     * True from onPreExecute until onPostExecute. While it is set, new start commands only show a
     * wait message and are dropped, not queued.
     */
    private boolean isDownloading;
    /**
     * Created in showNotification and reused by updateNotication, so it is non-null only when
     * showProgress was true at start.
     */
    private Notification.Builder builder;
    /**
     * 1 marks a splash image and 2 an APK. 0, the default when the extra is absent, and any other
     * value skip all post-download handling.
     */
    private int fileType;
    
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public boolean handleAsynMsg(Message msg) {
        return false;
    }

    @Override
    public void registerListener() {
    }

    @Override
    public void unregisterListener() {
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent starts nothing, so only the parent's start handling runs.
        if (intent != null) {
            if (isDownloading) {
                TXToastUtil.getInstatnce().showMessage(R.string.wait_a_while_for_donwloanding);
            } else {
                handleIntent(intent);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleIntent(Intent intent) {
        // These fields are overwritten on each accepted start, which is why a second start is
        // refused while a task still depends on them.
        showProgress = intent.getBooleanExtra("show_progress", false);
        fileType = intent.getIntExtra("file_type", 0);
        String url = intent.getStringExtra("file_url");
        String dir = intent.getStringExtra("file_dir");
        String filename = intent.getStringExtra("file_name");
        DownloadTask task = new DownloadTask();
        task.setDownloadListener(this);
        // Arguments go in the order url, dir, filename; a missing extra arrives as null.
        task.execute(url, dir, filename);
    }

    @Override
    public void onPreExecute() {
        isDownloading = true;
        if (showProgress) {
            showNotification();
        }
    }

    @Override
    public void onProgressUpdate(int progress) {
        if (showProgress) {
            // Progress is drawn against a maximum of 100, so a callback value of 45 shows the bar
            // 45 percent full.
            updateNotication(progress);
        }
    }

    @Override
    public void onPostExecute(String file) {
        isDownloading = false;
        if (showProgress) {
            hideNotification();
        }
        
        // A null or empty path means the download failed; that case is only logged.
        if (!TextUtils.isEmpty(file)) {
            switch (fileType) {
                // splash image
                case 1:
                    String md5 = TXMd5Util.getFileMD5(new File(file));
                    TXShareFileUtil.getInstance().putString("splash_image_url", file);
                    TXShareFileUtil.getInstance().putString("splash_image_md5", md5);
                    break;
                // apk: install right away when the download was shown, otherwise remember it
                case 2:
                    if (showProgress) {
                        installApk(file);
                    } else {
                        // md5 was declared in case 1, and switch cases share one scope, so it is
                        // reused here and assigned before use.
                        md5 = TXMd5Util.getFileMD5(new File(file));
                        TXShareFileUtil.getInstance().putString("apk_url", file);
                        TXShareFileUtil.getInstance().putString("apk_md5", md5);
                    }
                    break;
                default:
                    break;
            }
        } else {
            Debug.o(new Exception(), "download failed");
        }
        
        // Reached on both success and failure, so the service does not outlive one download.
        stopSelf();
    }
    
    private void showNotification() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification opens HomeActivity in a new task, or clears the activities
        // above it in an existing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        builder = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.file_downloading))
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.app_logo)
                .setContentIntent(pendingIntent)
                .setProgress(100, 0, false);
        // Id 1 is shared with updateNotication and hideNotification, so each call replaces or
        // removes this same notification.
        mNotificationManager.notify(1, builder.build());
    }
    
    private void updateNotication(int progress) {
        builder.setProgress(100, progress, false);
        mNotificationManager.notify(1, builder.build());
    }
    
    private void hideNotification() {
        mNotificationManager.cancel(1);
    }
    
    private void installApk(String file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromFile(new File(file));
        Debug.o(new Exception(), "uri = " + uri);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        try {
            // If no app handles the package archive, the exception is printed and the APK is left
            // uninstalled.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEventMainThread(Object evt) {
    }
}
