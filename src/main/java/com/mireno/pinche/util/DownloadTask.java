/*
 * AsyncTask that streams an HTTP response into a ".part" file on the worker thread and renames it
 * into place once it is complete. It relays start, progress and result to an optional listener on
 * the UI thread. The params are positional: url, directory, file name. Set the listener before
 * execute so that onPreExecute reaches it.
 */
package com.mireno.pinche.util;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads execute(url, dir, fileName) into dir + fileName, reporting progress in percent. The
 * result is the file path, or null when the download failed.
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {

    public interface DownloadListener {
        void onPreExecute();

        void onProgressUpdate(int progress);

        void onPostExecute(String path);
    }

    private DownloadListener listener;

    public void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onPreExecute();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        File dir = new File(params[1]);
        File file = new File(dir, params[2]);
        // Writing under a temporary name means the final file exists only when the whole body
        // arrived. A run that throws deletes the part file.
        File part = new File(dir, params[2] + ".part");
        HttpURLConnection conn = null;
        try {
            dir.mkdirs();
            conn = (HttpURLConnection) new URL(params[0]).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any status other than 200 returns null before the part file is opened.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // getContentLength is -1 when the server sends no length, and then no progress is
            // published.
            long total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buf = new byte[8192];
                long done = 0;
                int last = -1;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    if (total > 0) {
                        // For example, 8192 of 2000000 bytes is 0%. Publishing only when the
                        // percent changes caps the updates at 101.
                        int percent = (int) (done * 100 / total);
                        if (percent != last) {
                            last = percent;
                            publishProgress(percent);
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // File.renameTo does not replace an existing target on every platform, so an older
            // copy is removed first.
            if (file.exists()) {
                file.delete();
            }
            return part.renameTo(file) ? file.getPath() : null;
        } catch (Exception e) {
            Debug.o(e, "download " + params[0]);
            part.delete();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            listener.onProgressUpdate(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String path) {
        if (listener != null) {
            listener.onPostExecute(path);
        }
    }
}
