/*
 * Queues audio downloads and runs them one after another on a single background worker thread. A
 * bound client calls download(), which has createRequest build a POST body of purchase, device and
 * quality fields and puts the request on a priority queue. The worker takes each request, POSTs it
 * to the media endpoint to get an audio link, streams that link to a temp file and copies the file
 * to its destination. Progress and results go out as local broadcasts and a foreground
 * notification, and failures also raise a separate error notification. NetworkAvailable and
 * NetworkNOTAvailable broadcasts restart and stop the worker, and _downloadingRequest and
 * _downloadProgress are written by the worker and read from caller threads.
 */
package com.jalrafen.audiobible.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.LoginManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.network.PAAEndpoint;
import com.jalrafen.audiobible.network.PAAManager;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.billing.Product;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.PriorityBlockingQueue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadService extends Service
{
    /**
     * Local broadcast actions. STARTED, FINISHED, QUEUED and PROGRESS carry the request extras
     * below. FAILED carries only EXTRA_MESSAGE, and the queue actions carry no extras.
     */
    public static final String ACTION_DOWNLOAD_STARTED = "downloadStarted";
    public static final String ACTION_DOWNLOAD_FAILED = "downloadFailed";
    public static final String ACTION_DOWNLOAD_FINISHED = "downloadFinished";
    public static final String ACTION_DOWNLOAD_PROGRESS = "downloadProgress";
    public static final String ACTION_DOWNLOAD_QUEUED = "downloadQueued";
    public static final String ACTION_DOWNLOAD_QUEUE_EMPTIED = "downloadQueueEmptied";
    public static final String ACTION_DOWNLOAD_QUEUE_PAUSED = "downloadQueuePaused";
    public static final String ACTION_DOWNLOAD_QUEUE_RESUMED = "downloadQueueResumed";
    /**
     * EXTRA_FILE holds the destination path. EXTRA_PROGRESS is an int percent that is always a
     * multiple of PROGRESS_INTERVAL.
     */
    public static final String EXTRA_FILE = "downloadingFile";
    public static final String EXTRA_PRODUCT_ID = "downloadingProductID";
    public static final String EXTRA_NAME = "downloadingName";
    public static final String EXTRA_DISPLAY_NAME = "downloadingDisplayName";
    public static final String EXTRA_MESSAGE = "downloadingMessage";
    public static final String EXTRA_PROGRESS = "downloadProgressValue";

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes of free space are required before anything is queued.
     * Each file's own Content-Length is checked separately in executeRequest.
     */
    private static final long MIN_STORAGE_SPACE_BYTES = 1024 * 1024 * 10L;
    private static final String CHANNEL_ID = "bible_audio_download_channel";
    /**
     * The progress notification ID is also passed to startForeground. Errors use their own ID, so
     * an error notice stays visible after dismissNotification cancels the progress one.
     */
    private static final int NOTIFICATION_ID = 12321;
    private static final int ERROR_NOTIFICATION_ID = 102002;
    /**
     * A sentinel the worker compares by identity. When take() returns this exact instance, the
     * loop ends without downloading.
     */
    private static final PriorityRequest SHUTDOWN_REQUEST = new PriorityRequest("", "", "", "", "", null, PriorityRequest.Priority.HIGH);

    private final Logger _logger = LoggerFactory.getLogger(DownloadService.class);
    /**
     * The comparator orders by priority only, and PriorityBlockingQueue gives no fixed order among
     * equal elements. Requests of the same priority may therefore come out in any order. The
     * initial capacity of 1 grows as needed, so put() never blocks.
     */
    private final PriorityBlockingQueue<PriorityRequest> _downloadQueue = new PriorityBlockingQueue<>(1, new PriorityRequestComparator());
    private Thread _downloadThread;
    /**
     * Fraction from 0 to 1 of the current file. saveContent writes it, getDownloadProgress reads
     * it, and the worker's finally block resets it to 0.
     */
    private float _downloadProgress;
    private NotificationCompat.Builder _notificationBuilder;
    private NotificationCompat.Builder _errorNotificationBuilder;
    private final DownloadServiceBinder _binder = new DownloadServiceBinder(this);
    /**
     * Limits logging to the first failed notify per notification session. startNotification clears
     * it again.
     */
    private boolean _notificationUpdateExceptionCaught = false;
    /**
     * The request the worker is handling right now, set from take(). It is null between items and
     * is cleared on every loop pass by the finally block.
     */
    private PriorityRequest _downloadingRequest;
    private LocalBroadcastReceiver _localBroadcastReceiver;
    /**
     * Read and written only through the synchronized accessors. It becomes true when a stop begins
     * and false again only when startDownloadThread creates a new worker.
     */
    private boolean _bStoppingDownload = false;
    /**
     * Monitor for the timed back-off wait in the worker. The wait ends when its timeout passes or
     * when stopDownloadThread interrupts the thread.
     */
    final Object _pauseLock = new Object();

    /**
     * Needs API 26 or later, so both callers check Build.VERSION first. IMPORTANCE_LOW shows the
     * notice without sound. Calling this again with the same CHANNEL_ID does not create a second
     * channel.
     */
    private void createChannel()
    {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (mNotificationManager != null)
        {
            CharSequence name = "Audio download";
            String description = "Audio download notification";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Listens for the app's local network-state actions; registered in onCreate and unregistered
     * in onDestroy. LocalBroadcastManager delivers on the main thread, so stopDownloads can block
     * that thread for up to the 5-second join.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context localContext, Intent intent)
        {
            String action = intent.getAction();
            if (action != null)
            {
                switch (action)
                {
                    case "NetworkAvailable":
                        _logger.info("Network available");
                        resumeDownloads();
                        break;

                    case "NetworkNOTAvailable":
                        _logger.info("Network NOT available");
                        stopDownloads();
                        break;
                }
            }
        }
    }

    /**
     * RESUMED is broadcast even when startDownloadThread does nothing because a worker exists or
     * the network is down.
     */
    private void resumeDownloads()
    {
        startDownloadThread();
        sendBroadcast(ACTION_DOWNLOAD_QUEUE_RESUMED);
    }

    /**
     * PAUSED is broadcast even when no worker was running. Queued requests are kept for the next
     * start.
     */
    private void stopDownloads()
    {
        stopDownloadThread();
        sendBroadcast(ACTION_DOWNLOAD_QUEUE_PAUSED);
    }

    @Override
    public void onCreate()
    {
        // The same receiver is registered once per action, with one IntentFilter for each.
        _localBroadcastReceiver = new LocalBroadcastReceiver();
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).registerReceiver(_localBroadcastReceiver, new IntentFilter("NetworkAvailable"));
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).registerReceiver(_localBroadcastReceiver, new IntentFilter("NetworkNOTAvailable"));

        // The worker starts with the service when the network is connected. Otherwise a later
        // download() call or a NetworkAvailable broadcast starts it.
        startDownloadThread();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (_localBroadcastReceiver != null)
        {
            LocalBroadcastManager.getInstance(BibleApplication.getContext()).unregisterReceiver(_localBroadcastReceiver);
        }

        // Interrupts and joins the worker. Queued requests are not cleared here.
        stopDownloads();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every client gets the same binder, and through getService a direct reference to this
        // instance. That works only inside the app's own process.
        return _binder;
    }

    public boolean isDownloading(String file)
    {
        // The field is read once into a local, so the null checks and the comparison use the same
        // object even if the worker clears the field in between. The path match ignores case, so
        // "/a/Gen.mp3" matches "/A/gen.MP3".
        PriorityRequest request = _downloadingRequest;
        return file != null && request != null && request.getDestinationURI() != null && request.getDestinationURI().getPath().compareToIgnoreCase(file) == 0;
    }

    public boolean isQueued(String file)
    {
        // Only waiting requests count. The one being downloaded has already been removed by
        // take(), so isDownloading covers it. A null or empty file gives false.
        boolean result = false;

        if (file != null && !file.isEmpty())
        {
            // PriorityBlockingQueue's iterator is weakly consistent, so items the worker takes or
            // puts back during the scan may or may not be seen.
            Iterator<PriorityRequest> iterator = _downloadQueue.iterator();
            while (iterator.hasNext())
            {
                PriorityRequest item = iterator.next();
                if (item.getDestinationURI().getPath().equalsIgnoreCase(file))
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * True when nothing is queued and nothing is downloading.
     */
    public boolean isQueueEmpty()
    {
        // On a retry the request is put back into the queue before _downloadingRequest is cleared.
        // This therefore stays false across that hand-off.
        return _downloadQueue.isEmpty() && _downloadingRequest == null;
    }

    public int getDownloadProgress(String file)
    {
        int progress = 0;
        if (isDownloading(file))
        {
            // The fraction is truncated to a percent, for example 0.457 * 100 gives 45. A file
            // that is only queued reports 0.
            progress = (int) (_downloadProgress * 100);
        }
        return progress;
    }

    public boolean download(String productID, String file, String name, String displayName, Bible bible)
    {
        // Queues at NORMAL priority.
        return download(productID, file, name, displayName, bible, false);
    }

    /**
     * Returns true only when a request was queued. That needs a non-empty file, a connected
     * network and at least MIN_STORAGE_SPACE_BYTES free. Every other non-empty-file case
     * broadcasts ACTION_DOWNLOAD_FAILED, while a null or empty file returns false silently.
     * Nothing here checks isQueued, so the same file can be queued more than once.
     */
    public boolean download(String productID, String file, String name, String displayName, Bible bible, boolean highPriority)
    {
        boolean bRV = false;

        if (file != null && !file.isEmpty() && NetworkUtils.isConnected())
        {
            StorageManager storageManager = Managers.get(StorageManager.class);
            long availableSpace = storageManager.getAvailableSpace();

            _logger.info("Adding " + file + " to download queue.");
            if (availableSpace >= MIN_STORAGE_SPACE_BYTES)
            {
                try
                {
                    // The worker is made sure of before the put. If it already exists this does
                    // nothing, and it sits blocked in take() until the request arrives.
                    startDownloadThread();

                    // Returns null when billing has no authorizing product for productID. A
                    // JSONException from building the body falls into the catch below.
                    PriorityRequest request = createRequest(productID, file, name, displayName, bible, highPriority, getApplicationContext());

                    if (request != null)
                    {
                        addToQueue(request);
                        // QUEUED is sent after the put, so the worker may already have taken the
                        // request by the time receivers see it.
                        sendBroadcast(request, ACTION_DOWNLOAD_QUEUED, null);
                        bRV = true;
                    }
                    else
                    {
                        _logger.error("Failed to add " + file + " to download queue - request not created.");
                        sendBroadcast(ACTION_DOWNLOAD_FAILED, getString(R.string.network_download_error));
                    }
                }
                catch (Exception ex)
                {
                    _logger.error("Failed to add " + file + " to download queue", ex);
                    String msg = getString(R.string.network_download_error) + " " + ex.getMessage();
                    sendBroadcast(ACTION_DOWNLOAD_FAILED, msg);
                }
            }
            else
            {
                // This detailed text only goes to the log. Receivers get the localized storage
                // message.
                String msg = "Unable to add " + file + " to download queue. Not enough free space.";
                msg += "\nRequired: " + MIN_STORAGE_SPACE_BYTES;
                msg += "\nAvailable: " + availableSpace;

                //noinspection UsePlural
                String errorMessage = getString(R.string.not_enough_storage_space_to_download);
                sendBroadcast(ACTION_DOWNLOAD_FAILED, errorMessage);
                _logger.error(msg);
            }
        }
        else
        {
            // Not connected: a non-empty file gets a generic network error broadcast, and nothing
            // is queued.
            if (file != null && !file.isEmpty())
            {
                String errorMessage = getString(R.string.network_error);
                sendBroadcast(ACTION_DOWNLOAD_FAILED, errorMessage);
            }
        }

        return bRV;
    }

    /**
     * A negative result puts x ahead of y, so EXTREME goes before HIGH and HIGH before NORMAL. For
     * example, x HIGH against y NORMAL gives -1, so x is taken first. Two NORMAL requests give 0.
     */
    private static class PriorityRequestComparator implements Comparator<PriorityRequest>
    {
        @Override
        public int compare(PriorityRequest x, PriorityRequest y)
        {
            PriorityRequest.Priority priorityX = x.getPriority();
            PriorityRequest.Priority priorityY = y.getPriority();

            if (priorityX == PriorityRequest.Priority.EXTREME)
            {
                return -1;
            }
            if (priorityY == PriorityRequest.Priority.EXTREME)
            {
                return 1;
            }
            if (priorityX == PriorityRequest.Priority.HIGH && priorityY == PriorityRequest.Priority.NORMAL)
            {
                return -1;
            }
            if (priorityY == PriorityRequest.Priority.HIGH && priorityX == PriorityRequest.Priority.NORMAL)
            {
                return 1;
            }

            return 0;
        }

        @Override
        public boolean equals(Object _other)
        {
            return false;
        }
    }

    /**
     * Describes one download. _url is the link-lookup endpoint, not the audio file, and the
     * destination string is parsed with URI.create. That throws IllegalArgumentException for a
     * path that is not a legal URI, for example one containing a space.
     */
    private static class PriorityRequest
    {
        /**
         * A static counter bumped on each construction. SHUTDOWN_REQUEST is built while
         * DownloadService initializes, so it gets 0 and the first real request gets 1. The
         * comparator never looks at it.
         */
        private static int _totalInstanceCount = 0;

        private final String _url;
        private final URI _destination;
        private final String _name;
        private final String _displayName;
        private final String _productID;
        private final Bible _bible;
        private final Priority _priority;
        /**
         * The only mutable field. createRequest sets it right after construction, and connect()
         * sends it as the POST body.
         */
        private JSONObject _parameters;
        private final int _instanceNumber;

        /**
         * Only the comparator gives these values meaning. createRequest produces NORMAL or HIGH
         * only.
         */
        public enum Priority
        {
            NORMAL,
            HIGH,
            EXTREME
        }

        public PriorityRequest(String productID, String src, String dest, String name, String displayName, Bible bible, Priority priority)
        {
            _url = src;
            _destination = URI.create(dest);
            _productID = productID;
            _displayName = displayName;
            _name = name;
            _priority = priority;
            _bible = bible;
            _instanceNumber = _totalInstanceCount++;
        }

        public Priority getPriority()
        {
            return _priority;
        }

        public URI getDestinationURI()
        {
            return _destination;
        }

        public String getName()
        {
            return _name;
        }

        public String getDisplayName()
        {
            return _displayName;
        }

        public String getProductID()
        {
            return _productID;
        }

        public Bible getBible()
        {
            return _bible;
        }

        public int getInstanceNumber()
        {
            return _instanceNumber;
        }

        public String getUrl()
        {
            return _url;
        }

        public void setParameters(JSONObject parameters)
        {
            this._parameters = parameters;
        }

        public JSONObject getParameters()
        {
            return this._parameters;
        }

        /**
         * Each call opens a new POST connection with the stored JSON body and the "userAgent"
         * setting. The caller reads the response and must disconnect.
         */
        public HttpURLConnection connect() throws IOException
        {
            return NetworkUtils.openUrlPOSTConnection(getUrl(), AppSettings.getString("userAgent"), getParameters());
        }
    }

    /**
     * Holds a strong reference to the service. Bound clients in the same process call getService()
     * and then the public methods directly.
     */
    public static class DownloadServiceBinder extends Binder
    {
        private final DownloadService _service;

        public DownloadServiceBinder(DownloadService service)
        {
            _service = service;
        }

        public DownloadService getService()
        {
            return _service;
        }
    }

    /**
     * Synchronized on the service, the same monitor as start/stopDownloadThread. Those methods
     * already hold it when they call this, and Java monitors are re-entrant.
     */
    private synchronized void setStoppingDownload(boolean bStopping)
    {
        _bStoppingDownload = bStopping;
    }

    private synchronized boolean isStoppingDownload()
    {
        return _bStoppingDownload;
    }

    /**
     * Interrupting the worker makes take() or the back-off wait throw InterruptedException, which
     * ends the loop. A blocking network read may not react to the interrupt, so the join waits at
     * most 5 s. The caller, often the main thread, keeps the service monitor for that whole time.
     */
    private synchronized void stopDownloadThread()
    {
        // The stopping flag stays true after a stop until startDownloadThread clears it, so a
        // second stop in between does nothing.
        if (_downloadThread != null && !isStoppingDownload())
        {
            setStoppingDownload(true);
            _logger.info("Stopping download thread");
            _downloadThread.interrupt();
            try
            {
                _downloadThread.join(5000);

                if(_downloadThread != null && _downloadThread.isAlive())
                {
                    _logger.error("Download thread taking too long to finish.");
                }

                // The reference is dropped whether or not the thread has finished, so the next
                // startDownloadThread can create a worker.
                _downloadThread = null;
            }
            catch (Exception ex)
            {
                _logger.error(String.format("Error stopping download: %S", ex.getMessage()));
                _downloadThread = null;
            }
        }
    }

    /**
     * Creates a worker only when none exists and the network is connected. When offline with
     * requests waiting, it reports failure through a broadcast and an error notice instead.
     */
    private synchronized void startDownloadThread()
    {
        if (_downloadThread == null)
        {
            if (NetworkUtils.isConnected())
            {
                // Start thread
                setStoppingDownload(false);
                // Removes an error notice left by an earlier run before work resumes.
                dismissErrorNotification();

                _downloadThread = new Thread(() ->
                {
                    _logger.info("Download thread started.");

                    // Created lazily on the first request handled while on Wi-Fi. It is not
                    // reference counted, so one release() frees it however many times acquire()
                    // ran.
                    WifiManager.WifiLock wifiLock = null;

                    // Counts network failures in a row across all requests and resets only after a
                    // successful download. It sets the back-off delay and the give-up point.
                    int consecutiveNetworkErrors = 0;
                    while (true)
                    {
                        try
                        {
                            // Checked before blocking, so QUEUE_EMPTIED is sent each time the
                            // worker is about to wait with nothing queued, including right after
                            // it starts.
                            if (_downloadQueue.isEmpty())
                            {
                                dismissNotification();
                                sendBroadcast(ACTION_DOWNLOAD_QUEUE_EMPTIED);
                            }

                            // take() will wait for queue to have elements.

                            _downloadingRequest = _downloadQueue.take();
                            if (_downloadingRequest != null)
                            {
                                // Checked again after take(), because the request may have waited
                                // a long time for the network.
                                if (NetworkUtils.isConnected())
                                {
                                    // An identity comparison with the sentinel, so only that exact
                                    // object stops the loop.
                                    if (_downloadingRequest != SHUTDOWN_REQUEST)
                                    {
                                        if (wifiLock == null)
                                        {
                                            if (NetworkUtils.isNetworkWifi())
                                            {
                                                // Get a wifi lock that prevents wifi connection from going down while we download.
                                                WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                                                wifiLock = wifi.createWifiLock(DownloadService.class.getName());
                                                wifiLock.setReferenceCounted(false);
                                            }
                                        }

                                        if (wifiLock != null)
                                        {
                                            // Acquired only while currently on Wi-Fi. It is
                                            // released after a success and at thread exit, and
                                            // stays held through a retry wait.
                                            if (NetworkUtils.isNetworkWifi() && !wifiLock.isHeld())
                                            {
                                                wifiLock.acquire();
                                            }
                                        }

                                        _logger.info("Downloading " + _downloadingRequest.getName() + " (" + _downloadingRequest.getProductID() + ")" + " to " + _downloadingRequest.getDestinationURI().toString());

                                        // Each request starts with a STARTED broadcast and a
                                        // progress notice titled with the display name at 0%. Any
                                        // earlier error notice is cleared first.
                                        sendBroadcast(_downloadingRequest, ACTION_DOWNLOAD_STARTED, null);
                                        updateNotificationMessage(_downloadingRequest.getDisplayName());
                                        dismissErrorNotification();
                                        updateNotificationProgress(0);
                                        // Kept outside the catch so the give-up branch below can
                                        // use the failed attempt's message and URL.
                                        NetworkDownloadException networkException;
                                        try
                                        {
                                            executeRequest(_downloadingRequest);
                                            _logger.info("Download finished.");
                                            consecutiveNetworkErrors = 0;
                                            sendBroadcast(_downloadingRequest, ACTION_DOWNLOAD_FINISHED, null);

                                            if (wifiLock != null && wifiLock.isHeld())
                                            {
                                                wifiLock.release();
                                            }

                                            // Goes straight to the next item. The finally block
                                            // still clears _downloadingRequest and the progress.
                                            continue;
                                        }
                                        catch (NetworkDownloadException e)
                                        {
                                            networkException = e;
                                            _logger.error("Network error during download", e);
                                            consecutiveNetworkErrors++;
                                            _logger.info("Current consecutive network errors = " + consecutiveNetworkErrors);
                                        }
                                        catch (DownloadException e)
                                        {
                                            _logger.info("Download failed.", e);

                                            String msg = e.getLocalizedMessage();

                                            sendBroadcast(ACTION_DOWNLOAD_FAILED, msg);
                                            showErrorNotification(getString(R.string.download_error), msg);
                                            dismissNotification();
                                            clearQueue();

                                            // Only exceptions that carry a URL are reported. The
                                            // storage and file errors from executeRequest and
                                            // saveContent are created without one.
                                            if (!TextUtils.isEmpty(e.url))
                                            {
                                                PAAManager.reportError("AudioDownload", e.url, e.getLocalizedMessage(), PAAManager.ErrorType.Network);
                                            }

                                            break;
                                        }

                                        dismissNotification();

                                        // With 1, 2 and 3 errors in a row the request is retried
                                        // after 2, 4 and 6 seconds. The fourth consecutive error,
                                        // even on a different request, clears the queue and ends
                                        // the thread.
                                        if (consecutiveNetworkErrors >= 4)
                                        {
                                            String msg = networkException.getLocalizedMessage();
                                            showErrorNotification(getString(R.string.download_error), getString(R.string.network_download_error) + msg);
                                            sendBroadcast(ACTION_DOWNLOAD_FAILED, getString(R.string.network_error) + msg);
                                            clearQueue();
                                            PAAManager.reportError("AudioDownload", networkException.url, networkException.getLocalizedMessage(), PAAManager.ErrorType.Network);
                                            break;
                                        }
                                        else
                                        {
                                            // Add the failed request back into the queue for retry once we let a few seconds go by.
                                            String title = getString(R.string.download_retry_title);
                                            String msg = getString(R.string.download_retry_format, consecutiveNetworkErrors);
                                            showErrorNotification(title, msg);
                                            // Put back at its original priority, so it comes out
                                            // ahead of any lower-priority waiting items.
                                            addToQueue(_downloadingRequest);
                                            _downloadingRequest = null;
                                            _downloadProgress = 0;

                                            // The delay grows linearly: 2 seconds for each
                                            // consecutive error.
                                            int delaySec = consecutiveNetworkErrors * 2;

                                            _logger.info(String.format(Locale.US, "Pausing download attempt for %d seconds.", delaySec));

                                            // Back off before the next attempt.
                                            synchronized (_pauseLock)
                                            {
                                                // wait() must run while holding _pauseLock. An
                                                // interrupt from stopDownloadThread ends it early
                                                // with InterruptedException, which ends the thread.
                                                _pauseLock.wait(delaySec * 1000L);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        break;
                                    }
                                }
                                else
                                {
                                    // The network dropped after take(). The request goes back into
                                    // the queue and the thread ends, so a later NetworkAvailable
                                    // broadcast can restart it.
                                    sendBroadcast(ACTION_DOWNLOAD_FAILED, getString(R.string.network_not_available));
                                    dismissNotification();
                                    showErrorNotification(getString(R.string.download_error), getString(R.string.network_not_available));

                                    if (_downloadingRequest != null)
                                    {
                                        addToQueue(_downloadingRequest);
                                    }

                                    break;
                                }
                            }
                            else
                            {
                                break;
                            }
                        }
                        catch (InterruptedException ex)
                        {
                            // expected when thread is shutdown.
                            break;
                        }
                        catch (RuntimeException ex)
                        {
                            _logger.error("Unexpected error in download thread", ex);
                            break;
                        }
                        finally
                        {
                            // Runs on every pass, including continue and break, so no stale
                            // request or progress survives an iteration.
                            _downloadingRequest = null;
                            _downloadProgress = 0;
                        }
                    }

                    _logger.info("Download thread stopped.");
                    // dismissNotification also calls stopForeground, so the service leaves the
                    // foreground when the worker exits.
                    dismissNotification();

                    if (wifiLock != null && wifiLock.isHeld())
                    {
                        wifiLock.release();
                    }

                    // The worker clears the reference when it exits on its own, unless it already
                    // names a newer thread. That lets the
                    // next startDownloadThread, for example from a NetworkAvailable broadcast,
                    // create a new thread.
                    if (_downloadThread == Thread.currentThread())
                    {
                        _downloadThread = null;
                    }
                }, "DownloadThread");

                _downloadThread.start();
            }
            else
            {
                _logger.info("Not starting download thread - network NOT available.");
                // Only reports when something is waiting. An empty queue just logs.
                if (_downloadQueue.size() > 0)
                {
                    String msg = getString(R.string.network_not_available);
                    sendBroadcast(ACTION_DOWNLOAD_FAILED, msg);
                    showErrorNotification(getString(R.string.download_error), msg);
                }
            }
        }
    }

    private void dismissErrorNotification()
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancelling an ID that is not shown has no effect.
        notificationManager.cancel(ERROR_NOTIFICATION_ID);
    }

    /**
     * The builder is kept between calls and uses the same ID, so a new error replaces the previous
     * one in place. A tap opens the app's launch activity through an immutable PendingIntent with
     * request code 0.
     */
    private void showErrorNotification(String title, String msg)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            createChannel();
        }

        if(_errorNotificationBuilder == null)
        {
            _errorNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        }
        _errorNotificationBuilder.setContentTitle(title);
        _errorNotificationBuilder.setContentText(msg);
        _errorNotificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_app));
        _errorNotificationBuilder.setSmallIcon(android.R.drawable.stat_notify_error);

        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null)
        {
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

            _errorNotificationBuilder.setContentIntent(pendingIntent);
        }

        Notification notification = _errorNotificationBuilder.build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(ERROR_NOTIFICATION_ID, notification);
    }

    /**
     * Works in two steps. First the POST returns JSON whose "url" field is the audio link, then
     * that link is fetched over HTTPS and streamed by saveContent. Any IOException becomes a
     * retryable NetworkDownloadException. A non-200 status, unparsable JSON or a null body throws
     * DownloadException, which is not an IOException, passes the outer catch and is not retried.
     */
    private void executeRequest(PriorityRequest request) throws DownloadException
    {
        HttpURLConnection connection = null;

        // Holds the endpoint first, then the audio download url once it is known.
        String url = request.getUrl();
        try
        {
            connection = request.connect();
            try
            {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    InputStream is = connection.getInputStream();
                    String resp = FileUtils.read(is);

                    if (resp != null)
                    {
                        try
                        {
                            JSONObject json = new JSONObject(resp);
                            url = json.optString("url");
                        }
                        catch (JSONException ex)
                        {
                            DownloadException downloadException = new DownloadException(getString(R.string.network_error));
                            downloadException.url = url;
                            throw downloadException;
                        }

                        // Make a second connection to the given audio download url
                        HttpsURLConnection audioConnection = null;
                        try
                        {
                            // The cast requires the returned link to use https.
                            audioConnection = (HttpsURLConnection) new URL(url).openConnection();
                            // 20-second limits apply to connecting and to each blocking read.
                            audioConnection.setReadTimeout(20000);
                            audioConnection.setConnectTimeout(20000);
                            audioConnection.connect();

                            if (audioConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                            {
                                // getContentLength() returns -1 when the size is unknown. -1 never
                                // exceeds the free space, so the check passes, and saveContent
                                // then skips its size comparison. For example, 30 MB expected with
                                // 20 MB free throws NotEnoughSpaceDownloadException, which clears
                                // the queue.
                                long expectedSize = audioConnection.getContentLength();

                                StorageManager storageManager = StorageManager.manager();
                                long availableSpace = storageManager.getAvailableSpace();
                                if(expectedSize > availableSpace)
                                {
                                    String msg = "Unable to save download. Insufficient storage space.";
                                    msg += "\nRequired: " + expectedSize;
                                    msg += "\nAvailable: " + availableSpace;
                                    throw new NotEnoughSpaceDownloadException(msg);
                                }

                                // The 64 KiB buffer matches saveContent's read chunk.
                                InputStream cis = new BufferedInputStream(audioConnection.getInputStream(), 65536);
                                saveContent(request, cis, expectedSize);
                            }
                            else
                            {
                                DownloadException downloadException = new DownloadException(audioConnection.getResponseMessage());
                                downloadException.url = url;
                                throw downloadException;
                            }
                        }
                        finally
                        {
                            if (audioConnection != null)
                            {
                                audioConnection.disconnect();
                            }
                        }
                    }
                    else
                    {
                        // Thrown without a URL, so the worker does not report it.
                        throw new DownloadException(getString(R.string.network_error));
                    }
                }
                else
                {
                    DownloadException downloadException = new DownloadException(connection.getResponseMessage());
                    downloadException.url = url;
                    throw downloadException;
                }
            }
            finally
            {
                // The lookup connection stays open until the audio transfer ends, and is closed on
                // every path.
                connection.disconnect();
            }
        }
        catch (IOException ex)
        {
            // Also catches IOExceptions from reading the lookup response and from opening the
            // audio stream. The url attached is the last one reached, the endpoint or the audio
            // link.
            NetworkDownloadException networkException = new NetworkDownloadException(getString(R.string.network_error) + " : " + ex.getLocalizedMessage(), ex);
            networkException.url = url;
            throw networkException;
        }
    }

    /**
     * Writes to a temp file first, so the destination never holds a partial download. The
     * destination is replaced only after the byte count equals expectedSize, when that is known.
     */
    private void saveContent(PriorityRequest request, InputStream is, long expectedSize) throws DownloadException
    {
        FileOutputStream fos;
        try
        {
            String name = "ab_audio_";
            String extension = "";
            // Created in the JVM temp directory. The finally block below deletes it on every path.
            File tmpFile = File.createTempFile(name, extension);
            fos = new FileOutputStream(tmpFile);

            try
            {
                byte[] data = new byte[65536];
                // total is an int, so it can count up to 2,147,483,647 bytes.
                int total = 0, nRead;
                float lastProgress = 0f;
                float progress;
                // read() returns -1 at end of stream. Zero-byte reads are skipped.
                while ((nRead = is.read(data, 0, data.length)) > -1)
                {
                    if (nRead > 0)
                    {
                        fos.write(data, 0, nRead);
                        total += nRead;

                        // For example, 65,536 of 1,000,000 bytes gives about 0.0655. With an
                        // unknown size (-1) progress is negative, so the check below is never true
                        // and no progress is reported.
                        progress = (float) total / (float) expectedSize;
                        _downloadProgress = progress;
                        // Reports only when the floored percent passes the last reported percent.
                        // For example, last 0.05 (5) and now 0.0655 (floor 6) gives an update,
                        // while 0.058 (floor 5) does not.
                        if (Math.floor(progress * 100) > 100 * lastProgress)
                        {
                            updateNotificationProgress(progress);
                            sendBroadcast(request, progress);
                            lastProgress = progress;
                        }
                    }
                }

                // Closed before the size check and the copy so every byte is on disk. Closing
                // again in the finally block has no effect.
                fos.flush();
                fos.close();

                // Compared only when the server sent a length. For example, expected 1,000,000 and
                // actual 999,424 throws a non-retried DownloadException.
                if (expectedSize >= 0 && total != expectedSize)
                {
                    String msg = "Expected size and actual size not equal.";
                    msg += "\nExpected: " + expectedSize;
                    msg += "\nActual: " + total;
                    throw new DownloadException(msg);
                }

                File dest = new File(request.getDestinationURI().getPath());
                // An existing destination is removed before the copy. A failed delete aborts with
                // a file error and leaves the old file in place.
                if (dest.exists() && !dest.delete())
                {
                    throw new FileIODownloadException("Failed to delete " + dest.getAbsolutePath() + ".");
                }

                try
                {
                    FileUtils.copy(tmpFile.getAbsolutePath(), dest.getAbsolutePath(), true);
                }
                catch (IOException fileEx)
                {
                    throw new FileIODownloadException("Failed to move " + tmpFile.getAbsolutePath() + " to " + dest.getAbsolutePath() + ".");
                }
            }
            catch (SSLException | SocketException | SocketTimeoutException ex)
            {
                NetworkDownloadException downloadException = new NetworkDownloadException(getString(R.string.network_error), ex);
                downloadException.url = request.getUrl();
                throw downloadException;
            }
            catch (IOException ex)
            {
                // Other I/O failures, such as a disk write error, are file errors and are not
                // retried.
                throw new FileIODownloadException("Failed to read/write data.", ex);
            }
            finally
            {
                try
                {
                    if (is != null)
                    {
                        is.close();
                    }
                    fos.close();
                }
                catch (Exception ex2)
                {
                    //Do nothing
                }
                //noinspection ResultOfMethodCallIgnored
                tmpFile.delete();
            }
        }
        catch (IOException ex)
        {
            throw new FileIODownloadException("Failed to create tmp file.", ex);
        }
    }

    /**
     * Both methods are called on the main thread of the given context.
     */
    public interface AudioUrlForFileCallback
    {
        void onSuccess(String url);

        void onError(String error);
    }

    /**
     * Resolves the audio link only; nothing is queued or downloaded, and this service instance is
     * not needed. Each call runs on its own background-priority thread. Failures are reported to
     * PAAManager under the Media endpoint type, then passed to callback.onError.
     */
    public static void getAudioUrlForFile(final String file, final Bible bible, final Book book, final Context context, final AudioUrlForFileCallback callback)
    {
        new Thread(() ->
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            HttpURLConnection connection = null;
            String url = null;

            try
            {
                // The product ID passed to createRequest is the audio ID of the book's testament.
                // The request is built at HIGH priority, but it is never queued here.
                final PriorityRequest request = createRequest(book.getTestament().getAudioID(), file, book.getStandardName(), book.getName(), bible, true, context);
                if (request != null)
                {
                    url = request.getUrl();
                    connection = request.connect();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                    {
                        InputStream is = connection.getInputStream();
                        String resp = FileUtils.read(is);

                        if (resp != null)
                        {
                            // A malformed body throws JSONException. The generic catch below
                            // reports it as an Other error.
                            JSONObject json = new JSONObject(resp);
                            String finalPath = json.optString("url");

                            new Handler(context.getMainLooper()).post(() ->
                            {
                                callback.onSuccess(finalPath);
                            });
                        }
                    }
                    else
                    {
                        String error = connection.getResponseMessage();
                        PAAManager.reportError(PAAEndpoint.EndpointType.Media, request.getUrl(), error, PAAManager.ErrorType.Network);

                        new Handler(context.getMainLooper()).post(() ->
                        {
                            callback.onError(error);
                        });
                    }
                }
                else
                {
                    String msg = "Unable to create request";
                    PAAManager.reportError(PAAEndpoint.EndpointType.Media, null, msg, PAAManager.ErrorType.Other);

                    new Handler(context.getMainLooper()).post(() ->
                    {
                        callback.onError(msg);
                    });
                }
            }
            catch (IOException e)
            {
                PAAManager.reportError(PAAEndpoint.EndpointType.Media, url, e.getMessage(), PAAManager.ErrorType.Network);

                new Handler(context.getMainLooper()).post(() ->
                {
                    callback.onError(e.getLocalizedMessage());
                });

            }
            catch (Exception e)
            {
                PAAManager.reportError(PAAEndpoint.EndpointType.Media, url, e.getMessage(), PAAManager.ErrorType.Other);

                new Handler(context.getMainLooper()).post(() ->
                {
                    callback.onError(e.getLocalizedMessage());
                });
            }
            finally
            {
                if (connection != null)
                {
                    connection.disconnect();
                }
            }
        })
        .start();
    }

    private static class NotEnoughSpaceDownloadException extends DownloadException
    {
        public NotEnoughSpaceDownloadException(String message)
        {
            this(message, null);
        }

        public NotEnoughSpaceDownloadException(String message, Exception innerException)
        {
            super(message, innerException);
        }
    }

    /**
     * The worker retries this subtype with back-off. Every other DownloadException ends the worker
     * and clears the queue.
     */
    private static class NetworkDownloadException extends DownloadException
    {
        public NetworkDownloadException(String message)
        {
            this(message, null);
        }

        public NetworkDownloadException(String message, Exception innerException)
        {
            super(message, innerException);
        }
    }

    /**
     * Base of the download failures. url is filled in only where a network step is involved, and
     * it decides whether the worker reports the failure to PAAManager.
     */
    private static class DownloadException extends Exception
    {
        public String url;

        public DownloadException(String message)
        {
            this(message, null);
        }

        public DownloadException(String message, Exception innerException)
        {
            super(message, innerException);
        }
    }

    private static class FileIODownloadException extends DownloadException
    {
        public FileIODownloadException(String message)
        {
            this(message, null);
        }

        public FileIODownloadException(String message, Exception innerException)
        {
            super(message, innerException);
        }
    }

    /**
     * put() on this unbounded queue never blocks. Null is ignored.
     */
    private void addToQueue(PriorityRequest request)
    {
        if (request != null)
        {
            _downloadQueue.put(request);
        }
    }

    /**
     * Drops waiting requests only. The request in progress, if any, is unaffected.
     */
    private void clearQueue()
    {
        _downloadQueue.clear();
    }

    /**
     * In free-audio mode every product shares the "audio_free_token" setting. Otherwise the
     * product's own token is used, or "" when it has none. The product must not be null unless
     * free mode is on.
     */
    private static String getDownloadToken(Product product)
    {
        String downloadToken = "";

        if (AppSettings.getBoolean("audio_free"))
        {
            //get the token for the free download
            downloadToken = AppSettings.getString("audio_free_token");

        }
        else
        {
            //get the token for the specific download

            if (product.getDownloadToken() != null)
            {
                downloadToken = product.getDownloadToken();
            }

        }
        return downloadToken;
    }

    /**
     * Takes the first value that applies: the free token in free-audio mode, else the product
     * receipt, else the product's download token, else "".
     */
    private static String getDownloadReceipt(Product product)
    {

        String downloadReceipt = "";

        if (AppSettings.getBoolean("audio_free"))
        {
            //get the token for the free download
            downloadReceipt = AppSettings.getString("audio_free_token");

        }
        else
        {

            if (product.getReceipt() != null)
            {
                downloadReceipt = product.getReceipt();
            }
            else
            {
                //reuse the download token if there is no prod receipt
                downloadReceipt = getDownloadToken(product);
            }
        }

        return downloadReceipt;
    }

    /**
     * Returns null when billing has no authorizing product for productID. Otherwise it fills a
     * JSON body of purchase, device, app and user fields and points the request at the media
     * endpoint's GetBibleAudioLink path. The priority is HIGH or NORMAL from the flag.
     */
    public static PriorityRequest createRequest(String productID, String file, String name, String displayName, Bible bible, boolean highPriority, Context context)
            throws JSONException
    {
        PriorityRequest bRV = null;

        BillingManager manager = BillingManager.manager();
        Product product = manager.getAuthorizingProduct(productID);

        if (product != null)
        {
            //quality setting
            boolean bUseHQQuality = UserSettings.getBoolean("useHighQualityAudio");
            String audioQuality = "sq";
            if (bUseHQQuality)
            {
                audioQuality = "hq";
            }

            // An empty list leaves the user's choice unchanged. Otherwise a choice that is missing
            // is swapped only when the other quality is listed.
            List<String> aQualityList = bible.getAvailableAudioQuality();

            if (aQualityList.size() > 0)
            {
                // "EQ" marks high quality and "STD" standard, matched case-sensitively. For
                // example, a preference of "hq" with the list ["STD"] becomes "sq". With neither
                // entry listed, the preference is sent as is.
                boolean bIsHQAvail = aQualityList.contains("EQ");
                boolean bIsStandardAvail = aQualityList.contains("STD");

                //if standard is selected and standard is not available select high
                if (audioQuality.equalsIgnoreCase("sq") && !bIsStandardAvail && bIsHQAvail)
                {
                    audioQuality = "hq";
                }

                //if HQ audio is selected and HQ is not available select standard
                if (audioQuality.equalsIgnoreCase("hq") && !bIsHQAvail && bIsStandardAvail)
                {
                    audioQuality = "sq";
                }
            }

            String sku = product.getPurchaseSku();
            String bibleType = bible.getBibleType();

            if (bibleType == null || bibleType.isEmpty())
            {
                bibleType = AppSettings.getString("bibleType");
            }

            // Built as "device [model (product)]" from the Build constants.
            String deviceType = Build.DEVICE + " [" + Build.MODEL + " (" + Build.PRODUCT + ")]";
            String deviceID = PAAManager.getInstallId();
            String deviceOS = System.getProperty("os.version") + " (" + Build.VERSION.RELEASE + ") API v" + Build.VERSION.SDK_INT;
            String appVersion = AppSettings.getString("webServiceAppName") + " v" + AppSettings.getString("currentVersion");
            String appID = LoginManagerHelper.getAppLoginServerID();
            String downloadToken = getDownloadToken(product);
            String downloadReceipt = getDownloadReceipt(product);
            String organizationID = OrganizationSettings.getOrganizationID();
            String storeName = manager.getStoreName();
            // The session client ID when logged in, otherwise the install ID that is also sent as
            // DeviceID.
            String userID;
            if (LoginManager.manager().isLoggedIn())
            {
                userID = LoginManager.manager().getUserSession().getClientID();
            }
            else
            {
                userID = deviceID;
            }

            JSONObject body = new JSONObject();
            body.put("Receipt", downloadReceipt);
            body.put("DownloadToken", downloadToken);
            // Only the file name is sent, for example "/x/y/Gen_01.mp3" becomes "Gen_01.mp3".
            body.put("AudioFile", new File(file).getName());
            body.put("AudioQuality", audioQuality);
            body.put("Translation", bible.getTranslation());
            body.put("Sku", sku);
            body.put("OrgID", organizationID);
            body.put("BookName", name);
            body.put("BibleType", bibleType);
            body.put("DeviceType", deviceType);
            body.put("DeviceID", deviceID);
            body.put("DeviceOS", deviceOS);
            body.put("AppVersion", appVersion);
            body.put("AppID", appID);
            body.put("UserID", userID);
            body.put("Store", storeName);

            String endpoint = PAAManager.getActiveEndpoint(PAAEndpoint.EndpointType.Media) + "/api/BibleAudio/GetBibleAudioLink";
            PriorityRequest.Priority priority = highPriority ? PriorityRequest.Priority.HIGH : PriorityRequest.Priority.NORMAL;
            bRV = new PriorityRequest(productID, endpoint, file, name, displayName, bible, priority);
            bRV.setParameters(body);
        }

        return bRV;
    }

    private String getResponseError(InputStream is)
    {
        // Returns "" when the stream is null, and the exception message if reading fails.
        String error = "";
        if (is != null)
        {
            try
            {
                String s = FileUtils.read(is);
                if (s.getBytes().length < 200)
                {
                    error = new String(s.getBytes(), StandardCharsets.UTF_16LE);
                }
                else
                {
                    error = s;
                }
            }
            catch (Exception e)
            {
                error = e.getMessage();
            }
        }
        return error;
    }

    private void sendBroadcast(String action)
    {
        sendBroadcast(action, null);
    }

    /**
     * EXTRA_MESSAGE is added only when a message is given.
     */
    private void sendBroadcast(String action, String message)
    {
        Intent intent = new Intent(action);
        if (message != null)
        {
            intent.putExtra(EXTRA_MESSAGE, message);
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * EXTRA_MESSAGE is always put here, even when null. A missing request or destination is only
     * logged.
     */
    private void sendBroadcast(PriorityRequest request, String action, String message)
    {
        if (request != null && request.getDestinationURI() != null)
        {
            Intent intent = new Intent(action);
            intent.putExtra(EXTRA_FILE, request.getDestinationURI().getPath());
            intent.putExtra(EXTRA_PRODUCT_ID, request.getProductID());
            intent.putExtra(EXTRA_NAME, request.getName());
            intent.putExtra(EXTRA_DISPLAY_NAME, request.getDisplayName());
            intent.putExtra(EXTRA_MESSAGE, message);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
        else
        {
            _logger.error(String.format("Invalid request, unable to send broadcast for %s:%s", action, message));
        }
    }

    /**
     * Progress broadcasts go out only at whole multiples of this percent.
     */
    private static final int PROGRESS_INTERVAL = 10;

    private void sendBroadcast(PriorityRequest request, float progress)
    {
        if (request != null && request.getDestinationURI() != null)
        {
            int progressPercent = (int) (progress * 100);

            // saveContent calls this only when the percent rises. On a small file, one 64 KiB
            // chunk can jump from 8% to 13%, in which case no 10% broadcast is sent.
            if (progressPercent % PROGRESS_INTERVAL == 0)
            {
                Intent intent = new Intent(ACTION_DOWNLOAD_PROGRESS);
                intent.putExtra(EXTRA_FILE, request.getDestinationURI().getPath());
                intent.putExtra(EXTRA_PRODUCT_ID, request.getProductID());
                intent.putExtra(EXTRA_NAME, request.getName());
                intent.putExtra(EXTRA_DISPLAY_NAME, request.getDisplayName());
                intent.putExtra(EXTRA_PROGRESS, progressPercent);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        }
        else
        {
            _logger.error("Invalid request, unable to update progress");
        }
    }

    /**
     * Notifies and enters the foreground only when the "showDownloadStatusNotifications" user
     * setting is on. Otherwise the builder stays null, the progress updates do nothing, and each
     * new title calls this again.
     */
    private void startNotification(String message)
    {
        dismissNotification();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            createChannel();
        }

        if (UserSettings.getBoolean("showDownloadStatusNotifications"))
        {
            _notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
            _notificationBuilder.setContentTitle(message);
            _notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_app));
            _notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification notification = _notificationBuilder.build();
            notificationManager.notify(NOTIFICATION_ID, notification);
            // Shares NOTIFICATION_ID, so this foreground notice is the same one later updated with
            // progress.
            startForeground(NOTIFICATION_ID, notification);
        }

        _notificationUpdateExceptionCaught = false;
    }

    /**
     * Starts the notification lazily on the first title. If starting is turned off by the setting,
     * nothing is shown.
     */
    private void updateNotificationMessage(String message)
    {
        if (_notificationBuilder == null)
        {
            startNotification(message);
        }

        if (_notificationBuilder != null)
        {
            _notificationBuilder.setContentTitle(message);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            try
            {
                notificationManager.notify(NOTIFICATION_ID, _notificationBuilder.build());
            }
            catch (Exception e)
            {
                if (!_notificationUpdateExceptionCaught)
                {
                    _notificationUpdateExceptionCaught = true;

                    _logger.error("Failed to update download notification.", e);
                }
            }
        }
    }

    private void updateNotificationProgress(float progress)
    {
        if (_notificationBuilder != null)
        {
            _notificationBuilder.setContentText(null);
            // The bar has a maximum of 100. For example, 0.457 sets it to 45.
            _notificationBuilder.setProgress(100, (int) (progress * 100), false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            try
            {
                notificationManager.notify(NOTIFICATION_ID, _notificationBuilder.build());
            }
            catch (Exception e)
            {
                if (!_notificationUpdateExceptionCaught)
                {
                    _notificationUpdateExceptionCaught = true;

                    _logger.error("Failed to update download notification.", e);
                }
            }
        }
    }

    /**
     * Clearing the builder makes the next updateNotificationMessage start a new notification.
     * stopForeground(true) runs even when no notification was shown.
     */
    private void dismissNotification()
    {
        if (_notificationBuilder != null)
        {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);
            _notificationBuilder = null;
        }

        stopForeground(true);
    }
}
