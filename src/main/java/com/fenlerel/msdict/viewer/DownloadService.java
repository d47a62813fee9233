/*
 * Runs at most one download at a time, driven by three intent actions. START picks the source and
 * target on the main thread and starts a worker thread, which streams the file into a ".part" file
 * beside the target. The worker posts each result it reports (progress, the size warning, ready,
 * or a failure) through handler back to the main thread, where finish resets the state and stops
 * the service. The static running flag stays set across the pause while the user decides on a
 * large file, so a second START is ignored. The volatile stopped flag is how STOP and a failed
 * write reach the worker's read loop.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the selected dictionary's whole file and installs it under the app's files, where
 * the dictionary manager uses it instead of the bundled sample.
 *
 * The file is fetched from the base URL setting (preference "download_base_url", by default
 * R.string.download_base_url; it ends with '/') followed by the file name of the dictionary's
 * URL. Actions: com.fenlerel.msdict.START starts; a file larger than WARNING_SIZE first asks
 * through MainActivity.showDownloadWarning, whose buttons send com.fenlerel.msdict.RESUME
 * (go on) or com.fenlerel.msdict.STOP (cancel). Progress shows in a notification; at the end
 * MainActivity.showDownloadReady is called.
 */
public class DownloadService extends Service {

    /**
     * Downloads larger than this (in bytes) are confirmed by the user first.
     */
    public static final long WARNING_SIZE = 10L * 1024 * 1024;

    /**
     * Shared by every progress update and by finish's cancel, so each update replaces the same
     * single notification.
     */
    private static final int NOTIFICATION_ID = 100;

    /**
     * Written only on the main thread, in onStartCommand and finish, and kept static so isRunning
     * works without a service instance.
     */
    private static boolean running = false;

    private Handler handler;
    /**
     * Non-null while a worker thread owns the download; the warning post clears it so a later
     * RESUME may start a new worker.
     */
    private Thread worker = null;
    private volatile boolean stopped = false;
    /**
     * Set by RESUME so the next worker skips the size check; START clears it again.
     */
    private boolean confirmed = false;
    private String sourceUrl;
    private File target;

    /**
     * True from START until the download is installed, fails or is stopped.
     */
    public static boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;

        if ("com.fenlerel.msdict.START".equals(action)) {
            // A START while a download runs, or while its size warning waits, is ignored.
            if (!running) {
                running = true;
                stopped = false;
                confirmed = false;
                prepare();
                startWorker();
            }
        } else if ("com.fenlerel.msdict.RESUME".equals(action)) {
            // RESUME continues only a running download that paused for the warning; a repeated
            // RESUME after the new worker started does nothing.
            if (running && worker == null) {
                confirmed = true;
                startWorker();
            }
        } else if ("com.fenlerel.msdict.STOP".equals(action)) {
            // stopped is set before finish, so a worker still reading sees it and deletes its part
            // file, and a pending warning post shows nothing.
            stopped = true;
            finish();
        }

        return START_NOT_STICKY;
    }

    /**
     * Keeps the text after the later of the last '/' or '='; for "a/b?f=x.dict" that is "x.dict".
     * With neither character, pos is -1 and the whole URL is returned.
     */
    static String fileNameOf(String url) {
        int pos = Math.max(url.lastIndexOf('/'), url.lastIndexOf('='));
        return url.substring(pos + 1);
    }

    // picks the selected dictionary, its source URL and its install file
    private void prepare() {
        DictionaryManager manager = DictionaryManager.getInstance(this);
        DictionaryInfo[] dicts = manager.getDictionaries();
        String selected = manager.getSelectedDictionary();
        // Needs at least one dictionary; when no path equals the selection the first is used, and
        // with several matches the last one wins.
        DictionaryInfo info = dicts[0];
        for (DictionaryInfo d : dicts) {
            if (d.getPath().equals(selected)) {
                info = d;
            }
        }

        String base = MSDictApp.getPreferences(this).getString("download_base_url",
                getString(R.string.download_base_url));
        sourceUrl = base + fileNameOf(info.getUrl());
        target = manager.getDictionaryFile(info.getPath());
    }

    private void startWorker() {
        // Read now rather than inside the thread: true for the worker START creates, false for the
        // one RESUME creates.
        final boolean askFirst = !confirmed;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                download(askFirst);
            }
        });
        worker.start();
    }

    private void download(boolean askFirst) {
        // Bytes go to the part file and replace target only after a complete read, so an
        // interrupted download leaves the installed file untouched.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(sourceUrl).openConnection();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + sourceUrl);
            }
            // getContentLength is -1 when the server sends no length; such a download is never
            // warned about and posts no progress.
            final long length = connection.getContentLength();

            // A 12 MiB file (12582912 bytes) exceeds 10485760, so on the first pass the connection
            // is dropped and this thread ends; RESUME later opens a fresh connection.
            if (askFirst && length > WARNING_SIZE) {
                // wait for RESUME or STOP
                connection.disconnect();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If no activity is there to show the warning, the download ends instead
                        // of waiting for an answer that cannot come.
                        worker = null;
                        MainActivity activity = MainActivity.getInstance();
                        if (stopped) {
                            return;
                        }
                        if (activity != null) {
                            activity.showDownloadWarning(length);
                        } else {
                            finish();
                        }
                    }
                });
                return;
            }

            InputStream in = connection.getInputStream();
            OutputStream out;
            // Failing to create the part file ends with the no-storage dialog rather than the
            // generic failure toast.
            try {
                target.getParentFile().mkdirs();
                out = new FileOutputStream(part);
            } catch (IOException e) {
                in.close();
                postNoStorage();
                return;
            }
            try {
                byte[] buffer = new byte[16 * 1024];
                long done = 0;
                int lastPercent = -1;
                int n;
                while (!stopped && (n = in.read(buffer)) >= 0) {
                    try {
                        out.write(buffer, 0, n);
                    } catch (IOException e) {
                        // A failed write is reported as a storage problem; the finally block below
                        // still closes both streams before the return completes.
                        stopped = true;
                        part.delete();
                        postNoStorage();
                        return;
                    }
                    done += n;
                    if (length > 0) {
                        // 5 MiB done of 20 MiB gives 25; a post happens only when the whole
                        // percent changes, so at most 101 progress posts are made.
                        int percent = (int) (done * 100 / length);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            postProgress(percent);
                        }
                    }
                }
            } finally {
                in.close();
                out.close();
            }

            // After a STOP nothing is posted, because finish already ran on the main thread.
            if (stopped) {
                part.delete();
                return;
            }
            // The old file is removed first so the rename has a free name; if the rename still
            // fails, the part file is dropped and a storage problem is reported.
            if (target.exists()) {
                target.delete();
            }
            if (!part.renameTo(target)) {
                part.delete();
                postNoStorage();
                return;
            }
            // Runs on the worker thread before the ready post, so the activity is told only after
            // the cache is cleared.
            DictionaryManager.clearCache(this);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                    MainActivity activity = MainActivity.getInstance();
                    if (activity != null) {
                        activity.showDownloadReady();
                    }
                }
            });
        } catch (final IOException e) {
            // Every IOException lands here, including the non-200 status thrown above, and ends
            // the download with a toast.
            part.delete();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                    Toast.makeText(DownloadService.this, R.string.message_download_failed,
                            Toast.LENGTH_LONG).show();
                }
            });
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void postProgress(final int percent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A progress post that arrives after finish is dropped, so the notification finish
                // cancelled does not reappear.
                if (!running) {
                    return;
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloadService.this);
                builder.setSmallIcon(android.R.drawable.stat_sys_download);
                builder.setContentTitle(getString(R.string.title_download_whole_dict));
                builder.setContentText(percent + "%");
                builder.setProgress(100, percent, false);
                builder.setOngoing(true);
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(NOTIFICATION_ID, builder.build());
            }
        });
    }

    private void postNoStorage() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                finish();
                MainActivity activity = MainActivity.getInstance();
                if (activity != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MSDictApp.getThemedContext(activity));
                    builder.setTitle(R.string.title_no_sd_card);
                    builder.setMessage(R.string.message_no_sd_card);
                    builder.setNeutralButton(android.R.string.ok, null);
                    builder.show();
                }
            }
        });
    }

    // ends the service; called on the main thread
    private void finish() {
        // Resetting running and worker lets the next START begin afresh; stopSelf ends the
        // service, which START_NOT_STICKY keeps from being restarted on its own.
        running = false;
        worker = null;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
        stopSelf();
    }
}
