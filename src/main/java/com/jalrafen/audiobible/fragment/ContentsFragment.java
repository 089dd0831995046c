/*
 * Extends the card list with a bound DownloadService and local broadcasts. onCreateView binds to
 * the service with BIND_AUTO_CREATE. Once connected, it stores the service, registers one receiver
 * for the three actions, then calls onDownloadServiceAttached, so getDownloadService is only set
 * from that hook onward. The receiver passes download finished and progress intents to
 * onDownloadUpdate only while the activity exists and is not finishing, and bible-change intents
 * to onBibleChanged. onDestroyView unbinds and unregisters, while onDestroy disposes the shared
 * CompositeDisposable.
 */
package com.jalrafen.audiobible.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.app.ServiceConnection;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ContentsFragment extends CardListFragment {
    // Intents
    protected static final String DOWNLOAD_FINISHED = "downloadFinished";

    protected static final String DOWNLOAD_PROGRESS = "downloadProgress";

    protected static final String BIBLE_CHANGED = "bibleChanged";

    public ContentsFragment() {
    }

    /**
     * Duplicates are kept, and hasAudioID does a linear search.
     */
    protected void addAudioID(String audioID) {
        _audioIDs.add(audioID);
    }

    protected boolean hasAudioID(String audioID) {
        return _audioIDs.contains(audioID);
    }

    /**
     * Created on first use and named after the runtime subclass rather than ContentsFragment.
     */
    protected Logger getLogger() {
        if (_logger == null) {
            _logger = LoggerFactory.getLogger(getClass());
        }
        return _logger;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The broadcast receiver is created and registered only inside onServiceConnected, so no
        // download or bible-change updates arrive before the service connects.
        _downloadServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                _downloadService = ((DownloadService.DownloadServiceBinder)service).getService();

                final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(requireActivity());
                _localBroadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        final String intentAction = intent.getAction();
                        if (intentAction != null) {
                            switch (intentAction) {
                                case DOWNLOAD_FINISHED:
                                case DOWNLOAD_PROGRESS:
                                    if ((getActivity() != null) && !getActivity().isFinishing()) {
                                        onDownloadUpdate(intent);
                                    }
                                    break;

                                case BIBLE_CHANGED:
                                    onBibleChanged();
                                    break;
                            }
                        }
                    }
                };

                // The same receiver is registered three times, once per action, and the switch in
                // onReceive tells the actions apart.
                broadcastManager.registerReceiver(_localBroadcastReceiver,
                        new IntentFilter(DOWNLOAD_FINISHED));
                broadcastManager.registerReceiver(_localBroadcastReceiver,
                        new IntentFilter(DOWNLOAD_PROGRESS));
                broadcastManager.registerReceiver(_localBroadcastReceiver,
                        new IntentFilter(BIBLE_CHANGED));

                onDownloadServiceAttached();
            }
        };

        // Binding here pairs with the unbind in onDestroyView, so each view creation holds exactly
        // one binding.
        requireActivity().bindService(new Intent(getActivity(), DownloadService.class),
                _downloadServiceConnection, Context.BIND_AUTO_CREATE);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disposal happens in onDestroy, not onDestroyView, so subscriptions outlive a recreated
        // view. Anything added after disposal is disposed immediately, as RxJava's
        // CompositeDisposable does.
        _compositeDisposable.dispose();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        requireActivity().unbindService(_downloadServiceConnection);

        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(requireActivity());
        broadcastManager.unregisterReceiver(_localBroadcastReceiver);
    }

    /**
     * True when the fragment is detached or its activity is missing, finishing or destroyed.
     */
    protected boolean isFinished() {
        Activity activity = getActivity();

        return isDetached() || activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * The hooks below are empty defaults that subclasses override to react to broadcasts and to
     * the service connecting.
     */
    protected void onBibleChanged() {
    }

    protected void onDownloadServiceAttached() {
    }

    protected void onDownloadUpdate(Intent intent) {
    }

    protected DownloadService getDownloadService() {
        return _downloadService;
    }

    private final List<String> _audioIDs = new ArrayList<>();
    private Logger _logger;
    private ServiceConnection _downloadServiceConnection;
    private DownloadService _downloadService;
    /**
     * Protected so subclasses can add their own subscriptions and have them disposed in onDestroy.
     */
    protected final CompositeDisposable _compositeDisposable = new CompositeDisposable();
    private BroadcastReceiver _localBroadcastReceiver;
}
