/*
 * Gives managers shared plumbing for running work off the caller's thread and delivering results
 * through callbacks. doWork starts a new thread per worker; the handleCallback methods then invoke
 * the matching callback either directly on the calling thread or, when the callback also
 * implements the UI marker interface, by posting it to a Handler on the main looper. Exceptions
 * thrown by callbacks are logged rather than propagated to the caller. Event syncs are registered
 * with a notifier that each subclass supplies through createNotifier, built lazily on first use.
 */
package com.jalrafen.audiobible.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.jalrafen.audiobible.login.LoginManagerHelper;
import com.jalrafen.audiobible.util.EventNotifier;
import com.jalrafen.audiobible.util.EventSync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for Managers, contains basic common infrastructure
 * @param <S> event sync type
 * @param <N> notifier type for the event syncs
 */
public abstract class ManagerHelper<S extends EventSync, N extends EventNotifier<S>>
{
    // ****************************************
    // Threading and Callbacks
    // ****************************************

    // ****************************************
    // interfaces for working and callbacks
    // ****************************************

    // doWork Worker interface
    public interface Worker {
        public abstract void run ();
    }

    // callback interfaces used for callbacks
    private interface BaseCallback
    {
        /**
         * Shared by every callback kind, so handleCallbackError can accept any of them.
         */
        public abstract void onError ( int errorCode, String error);
    }
    public interface CallbackWithResult<T> extends BaseCallback
    {
        public abstract void onSuccess ( T result );
    }
    public interface Callback extends BaseCallback
    {
        public abstract void onSuccess ();
    }
    public interface CallbackWithProgressAndResult<T> extends CallbackWithResult<T>
    {
        public abstract void onStart ( T result );
        public abstract void onProgress ( T result, float progressPercent );
    }

    // callback interfaces indicating they should be run on the UI thread
    public interface CallbackUIWithResult<T> extends BaseUICallback, CallbackWithResult<T> {}
    /**
     * Marker with no methods: implementing it is what makes the handle methods post the callback
     * to the main thread instead of calling it inline.
     */
    private interface BaseUICallback {}
    public interface CallbackUI extends Callback, BaseUICallback {}
    public interface CallbackUIWithProgressAndResult<T> extends BaseUICallback, CallbackWithProgressAndResult<T> {}

    // ****************************************
    // notifications
    // ****************************************

    private N _notifier;
    /**
     * If createNotifier throws, the stack trace is printed and null is returned, so addEventSync
     * and removeEventSync then throw NullPointerException; the next call tries creating the
     * notifier again.
     */
    protected N getNotifier () {
        if ( _notifier == null ) {
            try {
                _notifier = createNotifier();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return _notifier;
    }
    protected abstract N createNotifier ();

    public void addEventSync ( S eventSync) { getNotifier().addSync(eventSync); }
    public void removeEventSync ( S eventSync) { getNotifier().removeSync(eventSync); }

    private Logger _logger;
    /**
     * getClass() gives the concrete subclass, so log entries carry the actual manager's class
     * name.
     */
    protected Logger getLogger ()
    {
        if ( _logger == null )
            _logger = LoggerFactory.getLogger(getClass());
        return _logger;
    }

    /**
     * Created lazily by getCallbackHandler and bound to the main looper, so callbacks posted to it
     * run on the UI thread.
     */
    private Handler _callbackHandler;

    // ****************************************
    // working
    // ****************************************

    protected void doWork ( final Worker worker)
    {
        // Uses the subclass name as the thread's log tag and runs at background priority.
        doWork(worker, getClass().getName(),false);
    }

    protected void doWork ( final Worker worker, String logTag)
    {
        doWork(worker, logTag, false);
    }

    /**
     * Each call starts a fresh, unpooled thread, and a null worker is ignored. The priority is set
     * inside the new thread because Process.setThreadPriority with one argument applies to the
     * calling thread.
     */
    protected void doWork ( final Worker worker, String logTag, final boolean bHigherPriority)
    {
        if ( worker != null )
        {
            // run the work on a new thread with the requested priority
            Thread workThread = new Thread(() -> {
                        // Higher priority here means the default priority, raised from the
                        // background level used otherwise.
                        if ( bHigherPriority ) {
                                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT );
                        } else {
                                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND );
                        }
                        worker.run();
                    },
                    String.format("doWork(%s) thread.", logTag));

            workThread.start();
        }
    }

    // ****************************************
    // callbacks
    // ****************************************

    private synchronized Handler getCallbackHandler ()
    {
        // Synchronized so concurrent first calls share one Handler instead of each creating their
        // own.
        if ( _callbackHandler == null )
            _callbackHandler = new Handler(Looper.getMainLooper());
        return _callbackHandler;
    }

    // callback when no result needs to be sent
    protected void handleCallback ( final Callback callback)
    {
        if ( callback != null ) {
            // The marker check decides the thread: UI callbacks run later on the main thread, so
            // this method returns before onSuccess runs, while others run synchronously on the
            // caller's thread.
            if (callback instanceof ManagerHelper.BaseUICallback)
                getCallbackHandler().post(() -> {
                    try {
                        callback.onSuccess();
                    } catch (Exception e) {
                        getLogger().error("handleCallback", e);
                    }
                });
            else {
                try {
                    callback.onSuccess();
                } catch (Exception e) {
                    getLogger().error("handleCallback", e);
                }
            }
        }
    }

    // callback when progress started
    protected <T> void handleCallbackProgressStart( final CallbackWithProgressAndResult<T> callback,
                                                              final T object) {
        if (callback != null) {
            // Same dispatch rule as handleCallback, applied to onStart with the given object.
            if ( callback instanceof BaseUICallback )
                getCallbackHandler().post(() -> {
                    try {
                        callback.onStart(object);
                    } catch (Exception e) {
                        getLogger().error("handleCallbackProgressStart", e);
                    }
                });
            else {
                try {
                    callback.onStart(object);
                } catch (Exception e) {
                    getLogger().error("handleCallbackProgressStart", e);
                }
            }
        }
    }

    // callback with progress update for a request
    protected <T> void handleCallbackWithProgress( final CallbackWithProgressAndResult<T> callback,
                                               final T object,
                                               final float progress) {
        if (callback != null) {
            // With UI callbacks, posted progress updates run on the main looper in the order they
            // were posted.
            if ( callback instanceof BaseUICallback )
                getCallbackHandler().post(() -> {
                    try {
                        callback.onProgress(object, progress);
                    } catch (Exception e) {
                        getLogger().error("handleCallbackWithProgress", e);
                    }
                });
            else {
                try {
                    callback.onProgress(object, progress);
                } catch (Exception e) {
                    getLogger().error("handleCallbackWithProgress", e);
                }
            }
        }
    }

    // callback with a result
    protected <T> void handleCallbackWithResult( final CallbackWithResult<T> callback,
                                               final T result) {
        if (callback != null) {
            // The result is captured by the posted lambda, so a UI callback receives it after this
            // method has returned.
            if (callback instanceof BaseUICallback)
                getCallbackHandler().post(() -> {
                    try {
                        callback.onSuccess(result);
                    } catch (Exception e) {
                        getLogger().error("handleCallbackWithResult", e);
                    }
                });
            else {
                try {
                    callback.onSuccess(result);
                } catch (Exception e) {
                    getLogger().error("handleCallbackWithResult", e);
                }
            }
        }
    }

    // callback for errors
    protected void handleCallbackError ( final BaseCallback callback,
                                         final int nErrorCode,
                                         final String error)
    {
        if ( callback != null ) {
            // The message is resolved from the server code on the calling thread before dispatch,
            // so both paths receive the same text while nErrorCode is passed through unchanged.
            String message = LoginManagerHelper.getMessageFromServerCode(nErrorCode, error);
            if (callback instanceof BaseUICallback)
                getCallbackHandler().post(() -> {
                    try {
                        callback.onError(nErrorCode, message );
                    } catch (Exception e) {
                        getLogger().error("handleCallbackError", e);
                    }
                });
            else {
                try {
                    callback.onError(nErrorCode, message);
                } catch (Exception e) {
                    getLogger().error("handleCallbackError", e);
                }
            }
        }
    }


}
