/*
 * A Handler on the main looper that holds its activity only through a weak reference, and passes
 * messages to onHandleMessage only while that activity is still reachable.
 */
package com.jalrafen.audiobible.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler<T extends Activity> extends Handler {
    private final WeakReference<T> _owner;

    public WeakHandler(T owner) {
        super(Looper.getMainLooper());
        _owner = new WeakReference<>(owner);
    }

    public T getOwner() {
        return _owner.get();
    }

    /**
     * Empty by default; subclasses override it to act on messages.
     */
    protected void onHandleMessage(Message msg) {
    }

    @Override
    public void handleMessage(Message msg) {
        if (_owner.get() != null) {
            onHandleMessage(msg);
        }
    }
}
