/*
 * Runs queued downloads on the IntentService worker thread, one request at a time, and reports
 * each stage through local broadcasts. onHandleIntent reads the request extras and hands them to
 * downloadFile, which resolves the target file, holds a Wi-Fi lock and calls
 * DownloadUtils.download with a ProgressReporter; onHandleIntent then broadcasts DOWNLOADED,
 * CANCELLED or ERROR. A CANCEL action is handled in onStartCommand on the main thread, so it can
 * flag the download in progress. The volatile fields carry the running request's URI, timestamp
 * and cancel flag between those two threads, and every broadcast copies the request intent's
 * extras so receivers can match it.
 */
package com.garravel.characters;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    // 2 MB
    private static final int DEFAULT_REPORTING_STEP_SIZE = 1024 * 1024 * 2;
    /**
     * Listener for the download now running, replaced for each request and flagged from
     * onStartCommand or onDestroy so it stops reporting.
     */
    ProgressReporter reporter;
    LocalBroadcastManager broadcastManager;
    /**
     * Set by a matching cancel or by onDestroy; it is written on the main thread and read on the
     * worker thread, hence volatile, and nothing in this class clears it again.
     */
    private volatile boolean cancelled;
    /**
     * TIMESTAMP extra of the request being handled, 0 when absent; compared against a cancel
     * request's timestamp.
     */
    private volatile long timestamp;
    /**
     * FROM_URI of the request being handled, read by onStartCommand to decide whether a cancel
     * applies to it.
     */
    private volatile String sourceUri;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Returns the downloaded file, the existing file when overwrite is false and it already
     * exists, or null on missing arguments or an IOException (after an ERROR broadcast); throws
     * when a directory target yields no file name.
     */
    private File downloadFile(final String fromUri, String toPath, String acceptableMimeTypes, Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent sourceIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File toFile = new File(toPath);

        // When the target is a directory, the file name is derived from the source URI
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }

        // Skipping here sends no DOWNLOADING or progress broadcast, but onHandleIntent still
        // reports DOWNLOADED for the existing file.
        if (!overwrite && toFile.exists())
            return toFile;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL keeps the Wi-Fi radio active for the length of the download.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Builder-FileDownloader");

        try {

            if (wifiLock != null) {
                // Not reference-counted, so the single release in the finally block fully frees
                // the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String targetPath = toFile.getAbsolutePath();

            Intent intent = new Intent();
            // Announces the start with the resolved absolute path, which differs from toPath when
            // toPath was a directory.
            intent.setAction("com.garravel.characters.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null)
                intent.putExtras(sourceIntent.getExtras());
            intent.putExtra("com.garravel.characters.extra.FROM_URI", fromUri);
            intent.putExtra("com.garravel.characters.extra.TO_PATH", targetPath);
            broadcastManager.sendBroadcast(intent);

            // A new reporter per request, given a copy of the request intent for its extras; it is
            // stored in the field so a cancel can reach it.
            reporter = new ProgressReporter(fromUri, new Intent(sourceIntent));
            // Blocks until the transfer ends; progress and cancel checks run through the reporter
            // callbacks.
            DownloadUtils.download(fromUri, toFile, acceptableMimeTypes, unacceptableMimeTypes, reporter);

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), sourceIntent);
            return null;
        } finally {
            // isHeld covers the case where acquire threw and the lock was never taken.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        // onHandleIntent checks the cancel flag before trusting this result.
        return toFile;
    }

    private void broadcastCancelled(String fromUri, final Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.garravel.characters.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.garravel.characters.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, final Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.garravel.characters.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.garravel.characters.extra.FROM_URI", fromUri);
        intent.putExtra("com.garravel.characters.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops reporting for a download still running when the service is torn down, such as
        // after stopSelf from a cancel.
        cancelled = true;
        if (reporter != null)
            reporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fromUri;
        // Stored before any check so that a cancel arriving during this request can match it.
        sourceUri = fromUri = intent.getStringExtra("com.garravel.characters.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.garravel.characters.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.garravel.characters.extra.TO_PATH");
        final String acceptableMimeTypes = intent.getStringExtra("com.garravel.characters.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.garravel.characters.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is fetched again unless the caller
        // passes false.
        final boolean overwrite = intent.getBooleanExtra("com.garravel.characters.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptableMimeTypes, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result so that a cancelled download is reported as CANCELLED rather
        // than DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }

        // A null file here means downloadFile already broadcast ERROR, so nothing more is sent.
        if (file != null) {
            String sourceUri = fromUri;
            String targetPath = file.getAbsolutePath();

            Intent callingIntent = intent;
            Intent resultIntent = new Intent();
            resultIntent.setAction("com.garravel.characters.FileDownloader.broadcast.DOWNLOADED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (callingIntent != null)
                resultIntent.putExtras(callingIntent.getExtras());
            resultIntent.putExtra("com.garravel.characters.extra.FROM_URI", sourceUri);
            resultIntent.putExtra("com.garravel.characters.extra.TO_PATH", targetPath);
            broadcastManager.sendBroadcast(resultIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because the worker thread is busy with the download
            // being cancelled.
            if (action != null && action.equals("com.garravel.characters.FileDownloader.action.CANCEL")) {
                String matchUri = intent.getStringExtra("com.garravel.characters.extra.FROM_URI");
                long matchTimestamp = intent.getLongExtra("com.garravel.characters.extra.TIMESTAMP", 0);

                boolean match = false;

                // A cancel request older than the running download does not apply to it
                if (matchTimestamp == 0 || timestamp == 0 || matchTimestamp >= timestamp)
                    match = true;

                // A null URI cancels whatever is running; otherwise the URI must equal the running
                // one and the timestamps must pass the check above, e.g. a download with timestamp
                // 500 is cancelled by 500 or 600 but not by 400, and a 0 on either side always
                // matches. An empty URI never matches.
                if (matchUri == null || (matchUri.length() > 0 && matchUri.equals(sourceUri) && match)) {
                    cancelled = true;
                    if (reporter != null)
                        reporter.cancelled = true;
                    broadcastCancelled(sourceUri, intent);
                    // Ends the service; onDestroy then sets the same cancel flags.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives byte counts from DownloadUtils and rebroadcasts them as PROGRESS broadcasts
     * carrying the request extras.
     */
    private final class ProgressReporter implements DownloadUtils.ProgressListener {

        /**
         * Per-request cancel flag set from the service; onProgress hands it back to DownloadUtils.
         */
        boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;

        ProgressReporter(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        // Progress is reported every 5% of the total, but at least every 2 MB
        @Override
        public final int getProgressStep() {
            // E.g. a 100 MB total gives a 5 MB step, a 10 MB total gives 0.5 MB so the 2 MB floor
            // applies, and before setTotalBytes is called the total is 0 so the step is 2 MB.
            return Math.max((int) (0.05 * totalBytes), (int) DEFAULT_REPORTING_STEP_SIZE);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcast is sent and true is returned at once.
            if (cancelled)
                return true;

            String fromUri = this.fromUri;
            long totalBytes = this.totalBytes;

            Intent sourceIntent = this.sourceIntent;

            Intent intent = new Intent();
            intent.setAction("com.garravel.characters.FileDownloader.broadcast.PROGRESS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null)
                intent.putExtras(sourceIntent.getExtras());
            intent.putExtra("com.garravel.characters.extra.FROM_URI", fromUri);
            intent.putExtra("com.garravel.characters.extra.PROGRESS_BYTES", progressBytes);
            // TOTAL_BYTES is 0 if setTotalBytes was never called.
            intent.putExtra("com.garravel.characters.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(intent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
