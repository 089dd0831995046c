/*
 * Connects a resource screen to the audio service, billing and login broadcasts and the download
 * manager, and opens audio, video and eBook resources. The constructor creates an
 * AudioServiceHelper for AUDIO_TYPE, registers a local broadcast receiver and asks for a price
 * refresh. stop() unregisters the receiver and disconnects the service, and start() registers and
 * connects them again. Results go back through IResourceUpdater: broadcasts trigger onLoad or
 * onRefresh, and downloads report success or error. Every audio-service command is also passed on,
 * after pause, stop and finish positions are saved in UserSettings under the command's tag.
 */
package com.jalrafen.audiobible.data.resources;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MediaPlayerActivity;
import com.jalrafen.audiobible.app.AudioServiceHelper;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceActivityHelper implements AudioServiceHelper.IAudioServiceHelper {
    /**
     * Type handed to AudioServiceHelper and compared in onAudioServiceCommand to pick the commands
     * whose positions this class saves.
     */
    public static final String  AUDIO_TYPE = "resourceAudio";
    private final IResourceUpdater  _updater;
    private final Context _context;
    private final AudioServiceHelper    _audioServiceHelper;
    private LocalBroadcastReceiver  _localBroadcastReceiver;
    private Logger _logger;

    /**
     * Created lazily on first use. getClass() gives the runtime class, so a subclass logs under
     * its own name.
     */
    protected Logger getLogger() {
        if (_logger == null)
            _logger = LoggerFactory.getLogger(getClass());

        return _logger;
    }

    public ResourceActivityHelper(final IResourceUpdater updater, final Context context) {
        _updater = updater;
        _context = context;

        // Created once per helper; start() connects it and stop() disconnects it.
        _audioServiceHelper = new AudioServiceHelper(this, AUDIO_TYPE);

        initBroadcastReceiver();

        // Skipped when no billing manager exists.
        BillingManager manager = BillingManager.manager();
        if(manager != null)
            manager.refreshPrices(false);
    }

    private void initBroadcastReceiver() {
        // The null guard keeps the receiver from being registered twice when start() follows the
        // constructor with no stop() in between. One receiver instance is registered for all six
        // actions.
        if (_localBroadcastReceiver == null) {
            _localBroadcastReceiver = new LocalBroadcastReceiver();

            LocalBroadcastManager bm = LocalBroadcastManager.getInstance(_context);
            bm.registerReceiver(_localBroadcastReceiver, new IntentFilter("resourcesLoaded"));
            bm.registerReceiver(_localBroadcastReceiver, new IntentFilter("BillingPricesUpdated"));
            bm.registerReceiver(_localBroadcastReceiver, new IntentFilter("BillingProductRestoredNotification"));
            bm.registerReceiver(_localBroadcastReceiver, new IntentFilter("BillingProductPurchasedNotification"));
            bm.registerReceiver(_localBroadcastReceiver, new IntentFilter("BillingPurchasesReset"));
            bm.registerReceiver(_localBroadcastReceiver, new IntentFilter("UserloggedInNotification"));
        }
    }

    public void stop() {
        if(_localBroadcastReceiver != null) {
            // Unregistering the single instance removes all six filters. Clearing the field lets a
            // later start() register a fresh receiver.
            LocalBroadcastManager.getInstance(_context).unregisterReceiver(_localBroadcastReceiver);
            _localBroadcastReceiver = null;
        }

        if (_audioServiceHelper != null && _context != null)
            _audioServiceHelper.disconnect(_context);
    }

    /**
     * Reverses stop(): it re-registers the receiver if it was removed and reconnects the audio
     * service with this as the listener.
     */
    public void start() {
        initBroadcastReceiver();
        if (_context != null && _audioServiceHelper != null)
            _audioServiceHelper.connect(_context, this);
    }

    public void deleteResource(final ExternalResource resource, final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Delete Item")
                .setMessage(String.format("Do you to want delete %s?", resource.getName()))
                .setPositiveButton("Delete", (dialog, which) -> {
            // Runs only after the user confirms. When there is no content or no local path nothing
            // happens, not even a reload. Otherwise the list is reloaded whether or not the file
            // had been downloaded.
            ExternalResource.ContentLink content = resource.getContent();
            if (content != null && content.getLocalFilePath() != null) {
                if (content.isDownloaded()) {
                    // Audio is stopped only when it belongs to this resource; another item's
                    // playback keeps going while the file is deleted.
                    if (_audioServiceHelper != null) {
                        if (_audioServiceHelper.isMyAudioPlaying(resource.getId())) {
                            _audioServiceHelper.stopPlaying();
                        }
                    }
                    final File file = new File(content.getLocalFilePath());
                    file.delete();
                }
                // reload data
                if (_updater != null)
                    _updater.onLoad();
            }
        })
                .setNegativeButton(activity.getString(R.string.cancel), null)
                .show();
    }

    public void downloadResource(final ExternalResource resource, final Activity activity) {
        // The dialog cannot be cancelled and spans 0 to 100, so it stays on screen until onSuccess
        // or onError dismisses it.
        final ProgressDialog _downloadProgressDialog = new ProgressDialog(activity);
        _downloadProgressDialog
                .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        _downloadProgressDialog.setMessage("Preparing download.");
        _downloadProgressDialog.setIndeterminate(false);
        _downloadProgressDialog.setCancelable(false);
        _downloadProgressDialog.setMax(100);
        _downloadProgressDialog.show();

        Managers.get(ResourceManager.class).downloadResourceContent(resource, new ManagerHelper.CallbackUIWithProgressAndResult<ExternalResource>() {
            @Override
            public void onStart(ExternalResource object) {
                // The message switches from the preparing text to the downloading text once the
                // manager reports the start.
                _downloadProgressDialog.setMessage(activity.getString(R.string.downloading_bible_message_format, object.getName()));
            }

            @Override
            public void onProgress(ExternalResource object,
                                   float progress) {
                // The float is truncated toward zero, so 42.7 shows as 42. Values are treated as
                // percent, matching setMax(100).
                _downloadProgressDialog.setProgress((int) progress);
            }

            @Override
            public void onSuccess(final ExternalResource object) {
                _downloadProgressDialog.dismiss();
                if (_updater != null) {
                    _updater.onResourceDownloaded(object);
                }
            }

            @Override
            public void onError(final int nErrorCode, final String error) {
                _downloadProgressDialog.dismiss();
                // The updater hears of the failure only when the user taps OK; closing the alert
                // another way, such as with Back, skips that call.
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.error_downloading_bible))
                        .setMessage(error)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(activity.getString(R.string.ok), (dialog, which) -> {
                    if (_updater != null)
                        _updater.onResourceDownloadError(resource, nErrorCode, error);

                }).show();
            }
        });
    }

    public void openContent(final ExternalResource resource, final Product product, final Activity activity) {
        // Dispatch matches the exact, case-sensitive type strings, and any other type does
        // nothing.
        String type = resource.getResourceType();
		switch (type) {
			case "Audio":
				playAudio(resource);
				break;
			case "Video":
				playVideo(resource, product, activity);
				break;
			case "eBook":
				openEBook(resource, activity);
				break;
		}
    }

    private void playVideo(final ExternalResource resource,
                                 final Product product, final Activity activity) {
        ExternalResource.ContentLink content = resource.getContent();
        // With a non-empty streaming link, the playable URL is first fetched from ResourceManager
        // through a callback. Otherwise the local file path is played directly.
        if(content.getStreamingLink().length() > 0) {
            ResourceManager.manager().getStreamingLink(product, resource, new ManagerHelper.CallbackUIWithResult<String>() {
                @Override
                public void onSuccess(String object) {
                    _playVideo(object, resource, product, activity);
                }

                // On failure no player is opened and the error is shown.
                @Override
                public void onError(int nErrorCode, String error) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Unable to play video")
                            .setMessage(error)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(activity.getString(R.string.ok), null)
                            .show();
                }

            });
        } else
            _playVideo(content.getLocalFilePath(), resource, product, activity);
    }

    private void _playVideo(String videoURL, final ExternalResource resource,
                            final Product product, final Activity activity) {
        // startTimeKey carries the resource id, and rentalId is added only for rented products.
        Intent intent = new Intent(activity, MediaPlayerActivity.class);
        intent.putExtra("videoURL", videoURL);
        intent.putExtra("startTimeKey", resource.getId());
        intent.putExtra("mediaTitle", resource.getName());
        if(product.isRented()) {
            intent.putExtra("rentalId", product.getRentalSku());
        }
        if(resource.getArtwork() != null)
            intent.putExtra("placeHolderImageURL", resource.getArtwork().getDownloadLink());

        activity.startActivity(intent);
        // The stream event is sent right after the player is launched, for local files as well as
        // streamed ones.
        AnalyticsTracker.Tracker().sendEventWithCategory("media", "stream", resource.getName(), 0L);
    }

    private void openEBook(ExternalResource resource, final Activity activity) {
        ExternalResource.ContentLink content = resource.getContent();

        // Without a local file there is nothing to hand to a reader, so the method returns with no
        // message.
        if (content == null || content.getLocalFilePath() == null)
            return;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The file is exposed as a content URI through the app's FileProvider, whose authority
            // is the package name followed by .fileprovider. The read-permission flag lets the
            // chosen reader open that URI.
            intent.setDataAndType(
                    FileProvider.getUriForFile(
                            _context,
                            String.format("%s.fileprovider", BibleApplication.getContext().getPackageName()),
                            new File(content.getLocalFilePath())),
                    resource.getContent().getMimeType());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, "Choose an eBook reader..."));

            AnalyticsTracker.Tracker().sendEventWithCategory("media", "read", resource.getName(), 0L);

        } catch (Exception e) {
            // Any exception thrown above leads to this install prompt, for example FileProvider
            // rejecting a path outside its configured roots.
            new AlertDialog.Builder(activity)
                    .setTitle("eBook reader not found")
                    .setMessage("You need to install an eBook reader (like FBReader) to view this content.\nWould you like to install a reader now?")
                    .setPositiveButton("Yes", (dialog, which) -> {
                // If no app can handle the store search link, the exception is ignored and nothing
                // more is shown.
                try {
                    activity.startActivity(new Intent(
                            Intent.ACTION_VIEW).setData(Uri
                            .parse("market://search?q=ebook%20reader%20app")));
                } catch (Exception activityNotFound) {
                }
            }).setNegativeButton("No", null).create()
                    .show();
        }
    }

    public void playAudio(final ExternalResource resource) {
        if (_audioServiceHelper == null)
            return;

        if (_audioServiceHelper.isPlaying()) {
            _audioServiceHelper.pausePlaying();
        }

        // Key for the saved position, made of source and id joined by an underscore: source "web"
        // and id "42" give "web_42".
        String keyID = String.format("%s_%s", resource.getSource(), resource.getId());

        // Playback starts only when load returns true. It resumes from the position stored under
        // keyID, or from 0 when none is stored.
        if (_audioServiceHelper.load(resource.getContent().getLocalFilePath(), resource.getId(), keyID, "media player", resource.getName(), null, true)) {
            int nLastSavedPosition = UserSettings.getInt(keyID, 0);
            _audioServiceHelper.play(nLastSavedPosition, resource.getName());

            AnalyticsTracker.Tracker().sendEventWithCategory("media", "play", resource.getName(), 0L);
        }
    }

    /**
     * Pauses whatever the service is currently playing, whichever item it is.
     */
    public void stopAudio() {
        if (_audioServiceHelper != null && _audioServiceHelper.isPlaying()) {
            _audioServiceHelper.pause(true);
        }
    }

    public void stopAudio(final ExternalResource resource) {
        // Acts only when this resource's audio is the loaded one, so another item's playback is
        // left alone.
        if (_audioServiceHelper != null && _audioServiceHelper.isMyAudioLoaded(resource.getId())) {
            _audioServiceHelper.pausePlaying();
        }
    }

    public boolean isPlaying(ExternalResource resource) {
        return _audioServiceHelper != null && _audioServiceHelper.isMyAudioPlaying(resource.getId());
    }

    @Override
    public void onAudioServiceConnected() {
        if(_updater != null) {
            _updater.onAudioServiceConnected();
        }
    }

    @Override
    public void onAudioServiceDisconnected() {
    }

    /**
     * Positions are saved only for this class's audio type and a non-empty tag, keyed by that tag.
     * A finished track resets the saved value to 0, while the pause and stop actions store
     * positionSeconds.
     */
    @Override
    public void onAudioServiceCommand(String action, String type, String track,
                                      String audioID, String tag, int positionSeconds) {
        // save media position
        if (type.equalsIgnoreCase(AUDIO_TYPE)) {
            if (tag != null && tag.length() > 0) {
                if (action.equalsIgnoreCase("audioPause")
                        || action.equalsIgnoreCase("audioPaused")
                        || action.equalsIgnoreCase("audioStop")
                        || action.equalsIgnoreCase("audioStopping")
                        || action.equalsIgnoreCase("audioFinished")) {
                    if (action.equalsIgnoreCase("audioFinished"))
                        UserSettings.setInt(tag, 0);
                    else
                        UserSettings.setInt(tag, positionSeconds);
                }
            }
        }

        // Every command is forwarded, whatever its type or tag, after any save above.
        if (_updater != null)
            _updater.onAudioCommand(action, type, track, audioID);
    }

    /**
     * This and the following media accessors fall back to 0, or null for the id, when there is no
     * audio helper.
     */
    public int getMediaDuration() {
        return _audioServiceHelper != null ? _audioServiceHelper.getDuration() : 0;
    }

    public int getMediaCurrentPosition() {
        return _audioServiceHelper != null ? _audioServiceHelper.getCurrentPosition() : 0;
    }

    public void setMediaCurrentPosition(int position) {
        if(_audioServiceHelper != null)
            _audioServiceHelper.setCurrentPosition(position);
    }


    public String getMediaId() {
        return _audioServiceHelper != null ? _audioServiceHelper.getCurrentAudioID() : null;
    }

    /**
     * Every billing and login action leads to onRefresh, and resourcesLoaded leads to onLoad. Only
     * the six actions named in initBroadcastReceiver's filters reach this receiver.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action != null) {
                switch (action) {
                    case "BillingPricesUpdated":
                    case "BillingProductRestoredNotification":
                    case "BillingProductPurchasedNotification":
                    case "UserloggedInNotification":
                    case "BillingPurchasesReset":
                        getLogger().info(String.format("updating items: %s", action));
                        if (_updater != null)
                            _updater.onRefresh();
                        break;
                    case "resourcesLoaded":
                        if(_updater != null)
                            _updater.onLoad();
                        break;
                }
            }
        }
    }
}
