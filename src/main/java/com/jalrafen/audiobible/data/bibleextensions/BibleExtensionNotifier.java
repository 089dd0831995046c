/*
 * Announces that stored Bible extensions changed in two ways: first a local broadcast with the
 * bibleExtensionsUpdated action, then onBibleExtensionUpdated through notifyEvent to the event
 * syncs.
 */
package com.jalrafen.audiobible.data.bibleextensions;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.util.EventNotifier;

public class BibleExtensionNotifier extends EventNotifier<BibleExtensionManager.BibleExtensionEventSync> {

    public void notifyBibleExtensionsUpdated() {

        Intent intent = new Intent(BibleExtensionManager.BibleExtensionEventSync.BIBLE_EXTENSIONS_UPDATED);
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);
        notifyEvent(BibleExtensionManager.BibleExtensionEventSync::onBibleExtensionUpdated);
    }
}
