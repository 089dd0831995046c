/*
 * Keeps a process-wide registry of manager instances keyed by type name and drives their lifecycle
 * in bulk. Every method synchronizes on the class, so registration, lookup and the initialize,
 * post-initialize, update and shutdown passes never interleave. The passes iterate a HashMap, so
 * managers are visited in no defined order.
 */
package com.jalrafen.audiobible.manager;

import java.util.HashMap;

public class Managers
{
    private static final HashMap<String,IManager> _managers = new HashMap<>();

    public static synchronized <T extends IManager, E extends T> void set ( final Class<T> managerType, final E manager )
    {
        // Keyed by the type's name, so registering again for the same type replaces the earlier
        // manager.
        _managers.put(managerType.getName(), manager);
    }

    public static synchronized <T extends IManager> T get ( final Class<T> managerType )
    {
        // Unchecked cast of the stored manager; returns null when nothing is registered for the
        // type.
        return (T) _managers.get(managerType.getName());
    }

    public static synchronized void initializeManagers ()
    {
        for (IManager manager : _managers.values() ) {
            manager.initialize();
        }
    }

    public static synchronized void shutdownManagers ()
    {
        for (IManager manager : _managers.values() ) {
            manager.shutdown();
        }
    }

    public static synchronized boolean isInitialized ( Class<? extends IManager> managerType)
    {
        if ( _managers.size() > 0 ) {
            IManager manager = _managers.get(managerType.getName());
            if ( manager != null )
                return manager.isInitialized();
        }
        return false;
    }

    public static synchronized boolean areInitialized ()
    {
        // An empty registry counts as not initialized; otherwise every manager must report
        // initialized for the result to be true.
        boolean bInitialized = false;
        if ( _managers.size() > 0 ) {
            bInitialized = true;
            for (IManager manager : _managers.values() ) {
                bInitialized &= manager.isInitialized();
            }
        }
        return bInitialized;
    }

    public static synchronized void doPostInitialize ()
    {
        for (IManager manager : _managers.values() ) {
            manager.postInitialize();
        }
    }

    public static synchronized void doUpdates ()
    {
        for (IManager manager : _managers.values() ) {
            manager.doUpdate();
        }
    }

}
