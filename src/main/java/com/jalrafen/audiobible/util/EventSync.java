package com.jalrafen.audiobible.util;

/**
 * Base of the listeners that an EventNotifier delivers events to. Each manager's listener type
 * extends it with its own event methods.
 */
public abstract class EventSync
{
    public EventSync() {}
}
