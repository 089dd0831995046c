/*
 * Drives playback of one audio or video item on a cast device and shows its controls. The item
 * comes from the launching intent, either as a parcelable or built from URL extras, and is handed
 * with its start offset to the shared cast manager, which reports progress back through the
 * callback methods. Once playback starts, a handler polls the position every 250 ms to refresh the
 * time labels and seek bar, and stops polling while the user drags the seek bar or the activity is
 * paused. The screen closes when the media finishes, a set end time is passed, the route is
 * unselected or an error dialog is dismissed, and destroying it stops the media.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.cast.MediaCastCallbacks;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.TimeUtils;
import com.jalrafen.audiobible.util.WeakHandler;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaCastControllerActivity extends BaseActivity implements MediaCastCallbacks, SeekBar.OnSeekBarChangeListener
{
	/**
	 * Intent extra keys read by onCreate and createMediaItem; START_TIME and END_TIME carry
	 * seconds and are turned into milliseconds here.
	 */
	public static final String	AUDIO_URL					= "audioURL";
	public static final String	VIDEO_URL					= "videoURL";
	public static final String	PLACE_HOLDER_URL			= "placeHolderURL";
	public static final String	MEDIA_TITLE					= "mediaTitle";
	public static final String	MEDIA_LENGTH_SECONDS		= "mediaLengthSeconds";
	public static final String	START_TIME					= "startTime";						//cast start time in seconds
	public static final String	END_TIME					= "endTime";						//cast end time in seconds
	public static final String	PLACE_HOLDER_IMAGE_URL		= "placeHolderImageURL";
	public static final String	FEED_DESCRIPTION			= "feedDescription";
	public static final String	MEDIA_ITEM					= "mediaItem";
	public static final String	LIVE_FEED					= "liveFeed";

	/**
	 * Message code for scheduled control-panel refreshes; removing messages with it cancels any
	 * pending poll.
	 */
	private static final int	UPDATE_CONTROL_PANEL		= 0;

	private final Logger		_logger						= LoggerFactory.getLogger(MediaCastControllerActivity.class);
	private final CastManager	_castManager				= Managers.get(CastManager.class);

	/**
	 * Delivers delayed refresh messages back to updateControlPanel through MediaPlayerHandler.
	 */
	private final Handler		_handler					= new MediaPlayerHandler(this);

	private ImageButton			_subtitlesButton;
	private ImageButton			_playButton;
	private SeekBar				_seekBar;
	private ProgressBar			_loadingIndicator;
	/**
	 * True while the user drags the seek bar, so refreshes show the thumb's time instead of the
	 * device position.
	 */
	private boolean				_userSeeking;
	private TextView			_currentTimeTextView;
	private TextView			_totalTimeTextView;
	/**
	 * Offsets in milliseconds; an _endTime of -1 means no end limit. parseVideoUrl may set both
	 * before onCreate reads the extras.
	 */
	private long				_startTime;
	private long				_endTime;
	private boolean				_liveFeed;
	/**
	 * _playbackStarted gates the play button and the restart of polling; _mediaPlaying decides
	 * whether a click pauses or plays.
	 */
	private boolean				_playbackStarted;
	private boolean				_mediaPlaying;
	private MediaRouteSelector	_mediaRouteSelector;
	private MediaRouter			_mediaRouter;
	private MediaRouter.Callback _mediaRouteCallback;

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		Intent intent = getIntent();
		String placeHolderUrl = intent.getStringExtra(PLACE_HOLDER_URL);
		String placeHolderImageUrl = intent.getStringExtra(PLACE_HOLDER_IMAGE_URL);
		_liveFeed = intent.getBooleanExtra(LIVE_FEED, false);

		// A parcelable item wins; otherwise one is built from URL extras, and the activity closes
		// if neither URL extra is present.
		MediaItem mediaItem = getIntent().getParcelableExtra(MEDIA_ITEM);

		if(mediaItem == null)
		{
			mediaItem = createMediaItem();
			if(mediaItem == null)
			{
				finish();
				return;
			}
		}

		// createMediaItem may already have set _startTime from a video URL, so the extra only
		// applies while it is still zero; START_TIME 90 gives 90000 ms.
		if(_startTime == 0)
			_startTime = Math.max(intent.getIntExtra(START_TIME, 0) * 1000, 0);

		if(_endTime == 0)
			_endTime = intent.getIntExtra(END_TIME, 0) * 1000L;
		// An end at or before the start, such as start 90000 with end 60000, becomes -1 and
		// disables the auto-finish check in updateControlPanel; an absent end time of 0 also ends
		// up as -1.
		if(_endTime >= 0 && _endTime <= _startTime)
		{
			_endTime = -1;
			_logger.warn("end time < start time, setting to -1.");
		}

		if(mediaItem.getType() == MediaItem.MediaType.VIDEO)
			layoutForVideo();
		else
			layoutForAudio();

		_loadingIndicator = findViewById(R.id.media_player_loading_indicator);
		((TextView)findViewById(R.id.media_player_title_text_view)).setText(mediaItem.getName());

		_seekBar = findViewById(R.id.media_player_seek_bar);
		_seekBar.setOnSeekBarChangeListener(this);

		_currentTimeTextView = findViewById(R.id.media_player_current_time_text_view);
		_totalTimeTextView = findViewById(R.id.media_player_total_time_text_view);

		_playButton = findViewById(R.id.media_player_play_button);
		// Clicks before onMediaPlaybackStarted do nothing; afterwards the action follows the last
		// playing or paused callback.
		_playButton.setOnClickListener(view ->
		{
			if(_playbackStarted)
			{
				if(_mediaPlaying)
					_castManager.pauseMedia();
				else
					_castManager.playMedia();
			}
		});

		_subtitlesButton = findViewById(R.id.media_player_subtitles_button);
		_subtitlesButton.setOnClickListener(view -> showCaptionsPicker());

		MediaRouteButton mediaRouteButton = findViewById(R.id.media_player_cast_button);
		// Router, selector and callback exist only when casting is supported; otherwise
		// _mediaRouter stays null, which onResume and onPause check.
		if(_castManager.isCastingSupported())
		{
			_mediaRouter = MediaRouter.getInstance(getApplicationContext());
			_mediaRouteSelector = new MediaRouteSelector.Builder()
					.addControlCategory(CastMediaControlIntent.categoryForCast("CC1AD845"))
					.build();
			_mediaRouteCallback = new MediaRouterCallback();
			mediaRouteButton.setRouteSelector(_mediaRouteSelector);
			mediaRouteButton.setVisibility(View.VISIBLE);
		}
		else
		{
			mediaRouteButton.setVisibility(View.GONE);
		}

		// The placeholder URL is preferred and the image URL is used when it is empty or missing;
		// this activity receives the playback callbacks.
		_castManager.setMedia(mediaItem, _startTime, !TextUtils.isEmpty(placeHolderUrl) ? placeHolderUrl : placeHolderImageUrl, this);
		_castManager.setMediaIsLive(_liveFeed);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Route discovery is requested only while the activity is in the foreground and is dropped
		// again in onPause.
		if(_mediaRouter != null)
			_mediaRouter.addCallback(_mediaRouteSelector, _mediaRouteCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);

		// Restarts the position polling that was stopped in onPause.
		if(_playbackStarted)
			updateControlPanel();
	}

	@Override
	protected void onPause()
	{
		if(_mediaRouter != null)
			_mediaRouter.removeCallback(_mediaRouteCallback);
		super.onPause();

		// Stops the polling loop while paused; onResume restarts it if playback has begun.
		_handler.removeMessages(UPDATE_CONTROL_PANEL);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		_castManager.stopMedia();
	}

	@Override
	public void onMediaPlaybackStarted()
	{
		// Setting the flag enables the play button, and the call below starts the polling loop.
		_playbackStarted = true;

		_loadingIndicator.setVisibility(View.INVISIBLE);
		// The captions button is shown only if the cast manager reports captions.
		_subtitlesButton.setVisibility(_castManager.hasCaptions() ? View.VISIBLE : View.GONE);

		updateControlPanel();
	}

	@Override
	public void onMediaPlaying()
	{
		_mediaPlaying = true;
		_playButton.setImageResource(R.drawable.ic_media_pause);
	}

	@Override
	public void onMediaPaused()
	{
		_mediaPlaying = false;
		_playButton.setImageResource(R.drawable.ic_media_play);
	}

	@Override
	public void onMediaFinished()
	{
		_playbackStarted = false;
		finish();
	}

	@Override
	public void onMediaError(Exception exception)
	{
		new AlertDialog.Builder(this).setTitle(R.string.playback_error)
				.setMessage(R.string.video_playback_error_message)
				.setPositiveButton(R.string.ok, (dialog, which) -> finish())
				.setCancelable(false).show();
	}

	// SeekBar.OnSeekBarChangeListener
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Also fires when updateControlPanel sets the progress, re-entering it; its removeMessages
		// step keeps only one refresh pending.
		updateControlPanel();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		_userSeeking = true;
		// Cancels polling so the device position does not overwrite the thumb while dragging.
		_handler.removeMessages(UPDATE_CONTROL_PANEL);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		_userSeeking = false;
		// Progress is in milliseconds because the maximum is set to the duration in ms; the seek
		// is sent once, on release.
		_castManager.setMediaPosition(_seekBar.getProgress());
		updateControlPanel();
	}


	/**
	 * Reopens the same intent in MediaPlayerActivity, passing the current position in whole
	 * seconds once playback started; progress 95500 becomes START_TIME 95.
	 */
	private void startDefaultPlayer()
	{
		Intent intent = getIntent().setClass(this, MediaPlayerActivity.class);
		if(_playbackStarted)
			intent.putExtra(START_TIME, _seekBar.getProgress() / 1000);

		startActivity(intent);
		finish();
	}

	private void layoutForVideo()
	{
		setContentView(R.layout.activity_media_cast_controller);
	}

	private void layoutForAudio()
	{
		setContentView(R.layout.activity_media_cast_controller);
	}

	/**
	 * A video URL takes precedence over an audio URL; returns null when neither extra exists.
	 * Video URLs pass through parseVideoUrl, which can set _startTime and _endTime.
	 */
	private MediaItem createMediaItem()
	{
		Intent intent = getIntent();

		String url;
		MediaItem.MediaType type;
		String title = intent.getStringExtra(MediaCastControllerActivity.MEDIA_TITLE);
		if(intent.hasExtra(MediaCastControllerActivity.VIDEO_URL))
		{
			url = intent.getStringExtra(MediaCastControllerActivity.VIDEO_URL);
			url = parseVideoUrl(url);
			type = MediaItem.MediaType.VIDEO;
		}
		else if(intent.hasExtra(MediaCastControllerActivity.AUDIO_URL))
		{
			url = intent.getStringExtra(MediaCastControllerActivity.AUDIO_URL);
			type = MediaItem.MediaType.AUDIO;
		}
		else
			return null;

		MediaItem mediaItem = new MediaItem();
		mediaItem.setType(type);
		mediaItem.setURL(url);
		mediaItem.setName(title);

		return mediaItem;
	}

	private String parseVideoUrl(String url)
	{
		if(url.startsWith("video"))
		{
			String secureUrlBase = "https://";
			String urlBase;
			if(url.startsWith("videos://"))
			{
				url = url.replace("videos://", "");
				urlBase = secureUrlBase;
			}
			else
			{
				url = url.replace("video://", "");
				urlBase = "http://";
			}

			String urlData = url.substring(0, url.indexOf("/"));
			int colonIndex = urlData.indexOf(":");
			if(colonIndex > -1)
				urlData = urlData.substring(0, colonIndex);

			String[] times = urlData.split(",");

			if(times.length == 2)
			{
				_startTime = Long.parseLong(times[0]) * 1000;
				_endTime = Long.parseLong(times[1]) * 1000;
			}
			else
			{
				_startTime = Long.parseLong(times[0]) * 1000;
			}

			url = url.substring(url.indexOf("/") + 1);

			url = urlBase + url;
		}

		return url;
	}

	private void updateControlPanel()
	{
		// Clears any pending refresh so at most one poll is queued at a time.
		_handler.removeMessages(UPDATE_CONTROL_PANEL);

		long duration = _castManager.getMediaDuration();

		if(!_userSeeking)
		{
			long position = _castManager.getMediaPosition();
			_currentTimeTextView.setText(TimeUtils.millisToDurationString(position, true));

			// -9223372036854775807 marks an unknown duration
			if(!_liveFeed && duration != -9223372036854775807L)
			{
				_totalTimeTextView.setText(TimeUtils.millisToDurationString(duration, true));
				// The seek bar works in milliseconds, matching positions from the cast manager.
				_seekBar.setMax((int)duration);
				_seekBar.setProgress((int)position);
				// Closes once the position reaches a valid end time, for example end 90000 and
				// position 90250.
				if(_endTime > 0 && _endTime > _startTime && position >= _endTime)
					finish();
			}
			else
			{
				// Live or unknown-duration media cannot be seeked, and the total time label is
				// left unset.
				_seekBar.setEnabled(false);
			}

			// Reschedules itself every 250 ms until finishing; while the user seeks nothing is
			// queued, and onStopTrackingTouch restarts the loop.
			if(!isFinishing())
				_handler.sendEmptyMessageDelayed(UPDATE_CONTROL_PANEL, 250);
		}
		else
		{
			// While dragging, the current-time label follows the thumb instead of the device.
			_currentTimeTextView.setText(TimeUtils.millisToDurationString(_seekBar.getProgress(), true));
		}
	}

	private void showCaptionsPicker()
	{
		List<String> availableCaptions = _castManager.getAvailableCaptions();

		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
		adapter.add("off");
		for(String captions : availableCaptions)
		{
			adapter.add(Locale.forLanguageTag(captions).getDisplayName());
		}

		// Adds one because "off" occupies index 0; captions not in the list give indexOf -1, so
		// "off" is preselected.
		int currentSelection = availableCaptions.indexOf(_castManager.getCurrentCaptions()) + 1;

		new AlertDialog.Builder(this)
				.setTitle("Captions")
				.setNegativeButton(R.string.cancel, null)
				.setSingleChoiceItems(adapter, currentSelection, (dialog, which) ->
				{
					// Index 0 passes null to turn captions off; other indices are shifted back by
					// one into the language list.
					if(which == 0)
						toggleCaptions(null);
					else
						toggleCaptions(availableCaptions.get(which - 1));

					dialog.dismiss();
				})
				.show();
	}

	private void toggleCaptions(String captionsLang)
	{
		_castManager.showCaptions(captionsLang);
	}

	/**
	 * Routes UPDATE_CONTROL_PANEL messages to the owner's updateControlPanel and ignores any other
	 * code.
	 */
	private static class MediaPlayerHandler extends WeakHandler<MediaCastControllerActivity>
	{

		public MediaPlayerHandler(MediaCastControllerActivity owner)
		{
			super(owner);
		}

		@Override
		public void onHandleMessage(Message msg)
		{
			switch(msg.what)
			{
			case UPDATE_CONTROL_PANEL:
				getOwner().updateControlPanel();
				break;
			}
		}
	}

	/**
	 * Media Router Callback.
	 */
	private class MediaRouterCallback extends MediaRouter.Callback
	{
		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info, int reason)
		{

		}

		/**
		 * Losing the selected cast route stops casting and closes the controller.
		 */
		@Override
		public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason)
		{
			_castManager.stopCasting();
			finish();
		}
	}
}
