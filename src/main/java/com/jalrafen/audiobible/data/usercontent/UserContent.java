package com.jalrafen.audiobible.data.usercontent;

/**
 * Common base of the items UserContentManager stores and tags. A negative id marks an item that is
 * not stored yet. The dates are epoch milliseconds; they stay package-private because Playlist
 * exposes its own Date getters under the same names.
 */
public abstract class UserContent {
    public long id = -1;
    long dateCreated;
    long dateModified;
}
