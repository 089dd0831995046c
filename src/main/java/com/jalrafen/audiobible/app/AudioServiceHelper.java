/*
 * Wraps a bound AudioService so one caller can load, play, pause, seek and query audio tagged with
 * the audio type fixed at construction. connect registers a local receiver for "audioNotification"
 * broadcasts and binds the service. Once the binding delivers the service object, the callback
 * hears onAudioServiceConnected and the playback methods start reaching the service. Until then,
 * and after disconnect, most methods do nothing or return null, false or 0, while load fails and
 * returns false. Analytics values given to load are kept and handed to the service on each later
 * play.
 */
package com.jalrafen.audiobible.app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

// Funnels all audio playback requests of a caller through the bound AudioService
public class AudioServiceHelper
{
	// Forwards 'audioNotification' broadcasts sent by the audio service to the callback
	private class LocalBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String strAction = intent.getAction();
			if (strAction != null)
			{
				if (strAction.equals("audioNotification"))
				{
					if (_callback != null)
					{
						// A missing position extra defaults to 0, while the string extras arrive
						// as null when absent.
						int nLastPosition = intent.getIntExtra("audioActionAudioLastPosition", 0);

						_callback.onAudioServiceCommand(intent.getStringExtra("audioActionCommand"),
								intent.getStringExtra("audioActionAudioType"),
								intent.getStringExtra("audioActionAudioTrack"),
								intent.getStringExtra("audioActionAudioID"),
								intent.getStringExtra("audioCurrentTag"),nLastPosition);
					}
				}
			}
		}
	}

	public interface IAudioServiceHelper
	{
		void onAudioServiceConnected();
		void onAudioServiceDisconnected();
		void onAudioServiceCommand(String strAudioAction, String strAudioType, String strAudioTrack, String strAudioID, String strAudioTag, int nLastStreamingPosition);
	}

	/**
	 * Fixed per instance and compared case-insensitively with the type the shared service
	 * currently holds, so several helpers with different types can tell whose audio is loaded.
	 */
	private final String _audioType;

	/**
	 * Set by the constructor and again by connect; disconnect clears it after the final
	 * notification, so a helper reused after disconnect needs connect to supply a callback again.
	 */
	private IAudioServiceHelper _callback;

	private ServiceConnection _audioServiceConnection;
	private BroadcastReceiver _localBroadcastReceiver;
	/**
	 * Null until onServiceConnected runs and again after disconnect, which is why the playback and
	 * query methods test it before each call.
	 */
	private AudioService _audioService;

	private String _analyticsCategory;
	private String _analyticsLabel;
	private Bundle _analyticsExtraParams;

	public AudioServiceHelper(IAudioServiceHelper callback, String strAudioType)
	{
		_callback = callback;
		_audioType = strAudioType; //We can create different instances of the AudioServiceHelper object with different audio type strings
	}

	public void connect(Context context, IAudioServiceHelper callback)
	{
		// A non-null connection means connect already ran, so repeated calls are ignored until
		// disconnect clears it.
		if ((_audioServiceConnection == null) && (context != null))
		{
			_callback = callback;

			//Receive notifications from the AudioService through the local LocalBroadcastReceiver
			_localBroadcastReceiver = new LocalBroadcastReceiver();
			LocalBroadcastManager.getInstance(context).registerReceiver(
					_localBroadcastReceiver,
					new IntentFilter("audioNotification"));

			//Connect to the audio service
			_audioServiceConnection = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName name, IBinder binder)
				{
					// Binding is asynchronous, so this is the first point at which calls such as
					// load and play actually reach the service.
					_audioService = ((AudioService.AudioServiceBinder)binder).getService();

					//Notify the callback that the audio service has been connected
					if (_callback != null)
						_callback.onAudioServiceConnected();
				}
			};
			// BIND_AUTO_CREATE creates the service if it is not running; the service object only
			// arrives later in onServiceConnected.
			context.bindService(new Intent(context, AudioService.class), _audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public void disconnect(Context context)
	{
		if ((_audioServiceConnection != null) && (context != null))
		{
			// Unbinding and unregistering before the callback is told and cleared means no further
			// audio notifications reach that callback.
			context.unbindService(_audioServiceConnection);
			if (_localBroadcastReceiver != null)
			{
				LocalBroadcastManager.getInstance(context).unregisterReceiver(_localBroadcastReceiver);
				_localBroadcastReceiver = null;
			}
			_audioServiceConnection = null;
			_audioService = null;
			if (_callback != null)
			{
				_callback.onAudioServiceDisconnected();
				_callback = null;
			}
		}
	}

	public boolean load(String strAudioFilePath, String strAudioID, String strAudioTag, String strAnalyticsCategory, String strAnalyticsLabel, Bundle extraParams, boolean bAutoHandleNotificationEvents)
	{
		try
		{
			// If the service is not bound yet this dereference throws, and the catch path unloads
			// and returns false.
			_audioService.load(strAudioFilePath, _audioType, strAudioID, strAudioTag, bAutoHandleNotificationEvents);

			//Save analytics items so we can pass the same info to the audio service when we play the item
			_analyticsCategory = strAnalyticsCategory;
			_analyticsLabel = strAnalyticsLabel;
			_analyticsExtraParams = extraParams;

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// unload also wipes analytics values kept from an earlier successful load, so a later
			// play sends nulls.
			unload();
			return false;
		}
	}

	public void unload()
	{
		if (_audioService != null)
			_audioService.unload();
		_analyticsCategory = null;
		_analyticsLabel = null;
		_analyticsExtraParams = null;
	}

	//Set the playback rate
	public void setPlaybackRate(AudioServicePlaybackRate audioServicePlaybackRate)
	{
		if (_audioService != null)
			_audioService.setPlaybackRate(audioServicePlaybackRate);
	}

	//Get the playback rate
	public AudioServicePlaybackRate getPlaybackRate()
	{
		if (_audioService != null)
			return _audioService.getPlaybackRate();
		return null;
	}

	public void play(int nStartPosition, String strAudioArt)
	{
		if (_audioService != null)
			_audioService.play(nStartPosition, strAudioArt, _analyticsCategory, _analyticsLabel, _analyticsExtraParams);
	}

	public void pause(boolean bAutoStore)
	{
		if (_audioService != null)
			_audioService.pause(bAutoStore);
	}

	public void updateTrack(String strAudioArt)
	{
		if (_audioService != null)
			_audioService.updateTrack(strAudioArt);
	}

	public boolean isMyAudioTypeLoaded()
	{
		// True only when bound and the service's current type matches this helper's type ignoring
		// case, e.g. "Bible" matches "bible".
		return ((_audioService != null) && (_audioService.getAudioType().equalsIgnoreCase(_audioType)));
	}

	public boolean isMyAudioLoaded(String strAudioID)
	{
		boolean bMyAudioTypeLoaded = isMyAudioTypeLoaded();
		if (bMyAudioTypeLoaded)
		{
			// The ID is checked only after the type matches, so an equal ID loaded under another
			// helper's type returns false.
			return strAudioID.equalsIgnoreCase(_audioService.getAudioID());
		}
		return false;
	}

	public boolean isMyAudioLoadedByTag(String strAudioTag)
	{
		boolean bMyAudioTypeLoaded = isMyAudioTypeLoaded();
		if (bMyAudioTypeLoaded)
		{
			return strAudioTag.equalsIgnoreCase(_audioService.getAudioTag());
		}
		return false;
	}

	public boolean isMyAudioLoadedByFile(String strAudioFile)
	{
		if (strAudioFile != null)
		{
			if (_audioService != null)
			{
				if (isMyAudioTypeLoaded())
					return strAudioFile.equalsIgnoreCase(_audioService.getAudioFile());
			}
		}
		return false;
	}

	public boolean isMyAudioPlaying(String strAudioID)
	{
		if (strAudioID != null)
		{
			boolean bMyAudioTypeLoaded = isMyAudioTypeLoaded();
			if (bMyAudioTypeLoaded)
			{
				if (strAudioID.equalsIgnoreCase(_audioService.getAudioID()))
					return _audioService.isPlaying();
			}
		}
		return false;
	}

	public boolean isPlaying()
	{
		if (_audioService != null)
		{
			return _audioService.isPlaying();
		}
		return false;
	}

	public void pausePlaying()
	{
		// Same as pause(true).
		if (_audioService != null)
			_audioService.pause(true);
	}

	public void stopPlaying()
	{
		if (_audioService != null)
			_audioService.stop();
	}

	public String getCurrentAudioID()
	{
		if (_audioService != null)
			return _audioService.getAudioID();
		return null;
	}

	public int getDuration()
	{
		if (_audioService != null)
			return _audioService.getDuration();
		return 0;
	}

	public int getCurrentPosition()
	{
		if (_audioService != null)
			return _audioService.getCurrentPosition();
		return 0;
	}

	public void setCurrentPosition(int nNewPosition)
	{
		if (_audioService != null)
			_audioService.setCurrentPosition(nNewPosition);
	}
}
