package com.renvodor.common.ResearchActivity.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;

import com.renvodor.common.ResearchActivity.ResearchItem;
import com.renvodor.common.app.CommonApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads research files in the background, one thread per URL, into
 * Download/<name>.<extension> on external storage, where ResearchActivity opens them. Each step is
 * reported by local broadcast with the row's position and a ResearchItem holding the status
 * (1 connecting, 3 downloading, 4 paused, 5 download error, 6 downloaded), the progress (0-100)
 * and the downloaded size. A paused download keeps its partial file and continues from its end
 * when started again.
 */
public class DownloadService extends Service {

    private static final String ACTION_DOWNLOAD = "com.renvodor.common:action_download";
    private static final String ACTION_PAUSE = "com.renvodor.common:action_pause";
    private static final String ACTION_DOWNLOAD_BROAD_CAST = "com.renvodor.common:action_download_broad_cast";
    private static final String EXTRA_POSITION = "extra_position";
    private static final String EXTRA_APP_INFO = "extra_app_info";
    private static final String EXTRA_URL = "extra_url";

    // Running downloads by URL, read and written on the main thread only.
    private final Map<String, DownloadTask> tasks = new HashMap<>();
    private Handler handler;
    private int lastStartId;

    /**
     * Downloads url into the file named after the item. A URL that is already downloading is left
     * as it is. The caller's extras are not needed by the download.
     */
    public static void startDownload(Context context, int position, String url, ResearchItem item, Bundle extras) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_APP_INFO, item);
        context.startService(intent);
    }

    /**
     * Stops the download of url, keeping what has been saved; its row then gets status 4.
     */
    public static void pauseDownload(Context context, String url) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_PAUSE);
        intent.putExtra(EXTRA_URL, url);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null) {
            String url = intent.getStringExtra(EXTRA_URL);
            if (ACTION_DOWNLOAD.equals(intent.getAction())) {
                if (!tasks.containsKey(url)) {
                    DownloadTask task = new DownloadTask(intent.getIntExtra(EXTRA_POSITION, -1), url,
                            (ResearchItem) intent.getSerializableExtra(EXTRA_APP_INFO));
                    tasks.put(url, task);
                    new Thread(task).start();
                }
            } else if (ACTION_PAUSE.equals(intent.getAction())) {
                DownloadTask task = tasks.get(url);
                if (task != null) task.paused = true;
            }
        }
        if (tasks.isEmpty()) stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * One file's download, run on its own thread.
     */
    private class DownloadTask implements Runnable {
        final int position;
        final String url;
        final ResearchItem item;
        volatile boolean paused;

        DownloadTask(int position, String url, ResearchItem item) {
            this.position = position;
            this.url = url;
            this.item = item;
        }

        @Override
        public void run() {
            File dir = new File(Environment.getExternalStorageDirectory(), "Download");
            File file = new File(dir, item.getName() + "." + item.getExtension());
            // Only a paused download continues its partial file; any other start begins again.
            long downloaded = item.getStatus() == 4 && file.exists() ? file.length() : 0;
            long total = -1;
            int progress = 0;
            int status;
            HttpURLConnection connection = null;
            InputStream input = null;
            FileOutputStream output = null;

            send(1, 0, "");
            try {
                dir.mkdirs();
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                if (downloaded > 0) connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
                int code = connection.getResponseCode();
                // 206 continues the partial file; 200 sends the whole file again.
                if (code == HttpURLConnection.HTTP_OK) {
                    downloaded = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                int length = connection.getContentLength();
                if (length >= 0) total = downloaded + length;
                input = connection.getInputStream();
                output = new FileOutputStream(file, downloaded > 0);
                if (total > 0) progress = (int) (downloaded * 100 / total);
                send(3, progress, sizeText(downloaded, total));

                byte[] buffer = new byte[8192];
                int count;
                while (!paused && (count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    downloaded += count;
                    // One broadcast per percent, not per buffer.
                    if (total > 0 && (int) (downloaded * 100 / total) != progress) {
                        progress = (int) (downloaded * 100 / total);
                        send(3, progress, sizeText(downloaded, total));
                    }
                }
                status = paused ? 4 : 6;
            } catch (IOException e) {
                CommonApplication.logDebug("DownloadService", e.getMessage());
                status = 5;
            } finally {
                try {
                    if (input != null) input.close();
                    if (output != null) output.close();
                } catch (IOException e) {
                    CommonApplication.logDebug("DownloadService", e.getMessage());
                }
                if (connection != null) connection.disconnect();
            }

            // The task leaves the map before the last broadcast is delivered (both run on the main
            // thread in this order), so a tap on the updated row starts a new download.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tasks.remove(url);
                    if (tasks.isEmpty()) stopSelf(lastStartId);
                }
            });

            if (status == 6) {
                send(6, 100, Formatter.formatFileSize(DownloadService.this, downloaded));
            } else if (status == 4) {
                send(4, progress, sizeText(downloaded, total));
            } else {
                send(5, progress, "");
            }
        }

        /**
         * Broadcasts the row's state in a new ResearchItem, so that the receiver reads the values
         * of this step and not those of a later one.
         */
        private void send(int status, int progress, String downloadedSize) {
            ResearchItem info = new ResearchItem();
            info.setStatus(status);
            info.setProgress(progress);
            info.setDownloadedSize(downloadedSize);

            Intent intent = new Intent(ACTION_DOWNLOAD_BROAD_CAST);
            intent.putExtra(EXTRA_POSITION, position);
            intent.putExtra(EXTRA_APP_INFO, info);
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);
        }

        /**
         * "1.2 MB / 3.4 MB", or only the downloaded size when the total is unknown.
         */
        private String sizeText(long downloaded, long total) {
            String text = Formatter.formatFileSize(DownloadService.this, downloaded);
            if (total > 0) text += " / " + Formatter.formatFileSize(DownloadService.this, total);
            return text;
        }
    }
}
