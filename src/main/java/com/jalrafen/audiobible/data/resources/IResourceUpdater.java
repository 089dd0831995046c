package com.jalrafen.audiobible.data.resources;

import com.jalrafen.resourcelib.ExternalResource;

/**
 * A resource screen told by ResourceActivityHelper about loads, refreshes, downloads and audio.
 */
public interface IResourceUpdater {
    void onLoad();

    void onRefresh();

    void onResourceDownloaded(ExternalResource resource);

    void onResourceDownloadError(ExternalResource resource, int errorCode, String errorMessage);

    void onAudioServiceConnected();

    void onAudioCommand(String action, String type, String track, String audioID);
}
