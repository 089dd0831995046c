/*
 * Keeps a list of listeners and delivers each event to them on the main thread. addSync and
 * removeSync change the list under a lock on the list itself. notifyEvent posts one main-thread
 * task per listener, and a listener whose callback throws is logged and removed.
 */
package com.jalrafen.audiobible.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventNotifier<T extends EventSync>
{
    private final Logger _logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Also serves as the lock for every change and loop over the list.
     */
    private final ArrayList<T> _syncs = new ArrayList<>();

    protected Logger getLogger()
    {
        return _logger;
    }

    protected ArrayList<T> getSyncs()
    {
        return _syncs;
    }

    public EventNotifier(){}

    public void addSync(T sync)
    {
        synchronized (getSyncs())
        {
            // Uses equals, so adding the same listener twice keeps a single entry.
            if (!getSyncs().contains(sync))
            {
                getSyncs().add(sync);
            }
        }
    }

    public void removeSync(T sync)
    {
        synchronized (getSyncs())
        {
            getSyncs().remove(sync);
        }
    }

    public void notifyEvent(EventRunner<T> eventRunner)
    {
        if (eventRunner != null)
        {
            // The lock covers only the posting. The callbacks run later on the main thread,
            // outside the lock, so a callback may call addSync or removeSync without a deadlock.
            synchronized(getSyncs())
            {
                for (T sync : getSyncs())
                {
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Each task holds the listener it was posted for, so removing that listener
                    // afterwards does not cancel a task that is already queued.
                    handler.post(() -> {
                        try
                        {
                            eventRunner.run(sync);
                        }
                        catch (Exception ex)
                        {
                            getLogger().error("Error sending event notification", ex);
                            // A listener that throws once is dropped from all later notifications.
                            removeSync(sync);
                        }
                    });
                }
            }
        }
    }

    public interface EventRunner<T>
    {
        void run(T sync);
    }
}
