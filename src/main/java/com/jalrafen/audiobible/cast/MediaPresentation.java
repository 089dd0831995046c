/*
 * Plays a single media item on a secondary Cast display through ExoPlayer, showing either a video
 * surface or an audio description screen. setMedia stores the item, and once onCreate has marked
 * the presentation ready it inflates the matching layout and starts playback; onCreate replays a
 * setMedia that arrived earlier. Starting playback first resolves the item's URL on an I/O thread,
 * following redirects and unwrapping .m3u playlists, then on the main thread builds a player and a
 * media source picked from the URL's type, merged with a VTT subtitle source when one is set.
 * Player state changes and errors become MediaCastCallbacks events, and some errors cause a
 * re-prepare instead of a report.
 */
package com.jalrafen.audiobible.cast;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.view.FixedWebView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.gms.cast.CastPresentation;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers itself with the player for state and error events, video size changes and subtitle
 * cues, so all player callbacks land in this one object.
 */
public class MediaPresentation extends CastPresentation implements Player.EventListener, VideoListener, TextOutput {
  private final Logger _logger = LoggerFactory.getLogger(MediaPresentation.class);
  /**
   * Holds the URL-resolution subscription; disposing it in dismiss stops a late result from
   * calling preparePlayer after the presentation is gone.
   */
  private final CompositeDisposable _compositeDisposable = new CompositeDisposable();

  /**
   * These four values are kept even before onCreate so that onCreate can replay the last setMedia
   * call.
   */
  private MediaItem _media;
  private long _startTime;
  private String _placeHolderUrl;
  private MediaCastCallbacks _callbacks;

  private SimpleExoPlayer _player;
  private DefaultTrackSelector _trackSelector;
  private SubtitleView _subtitleView;
  /**
   * Holds a renderer index, not a group index: it is passed to getTrackGroups and
   * setRendererDisabled. It stays C.INDEX_UNSET until a text renderer is found when playback
   * starts, and releasePlayer resets it.
   */
  private int _subtitlesTrackGroupIndex = C.INDEX_UNSET;
  private boolean _isShowingSubtitles;
  /**
   * False until onCreate runs; before that the layouts can't be inflated, so setMedia only records
   * its arguments.
   */
  private boolean _isReady;
  private boolean _isLive;
  /**
   * One-shot flag for the decoder retry in onPlayerError. releasePlayer does not clear it, so that
   * retry happens at most once per presentation.
   */
  private boolean _sawDecodeInitException;
  /**
   * True from the first READY state until playback ends or the player is released; it gates play,
   * pause, seek and the error branches.
   */
  private boolean _playbackStarted;
  private ProgressBar _loadingIndicator;

  private FixedWebView _placeholderView;
  private AspectRatioFrameLayout _surfaceFrame;
  private SurfaceView _surfaceView;

  public MediaPresentation(Context context, Display display) {
    super(context, display);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set before the replay so the replayed setMedia goes past its readiness check and actually
    // builds the layout.
    _isReady = true;

    if (_media != null) {
      setMedia(_media, _startTime, _placeHolderUrl, _callbacks);
    }
  }

  @Override
  public void dismiss() {
    // The player is released before pending work is disposed and the window is dismissed.
    releasePlayer();
    _compositeDisposable.dispose();
    super.dismiss();
  }

  @Override
  public void onLoadingChanged(boolean isLoading) {}
  @Override
  public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}
  @Override
  public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
  @Override
  public void onPositionDiscontinuity(int reason) {}
  @Override
  public void onRenderedFirstFrame() {}
  @Override
  public void onSeekProcessed() {}
  @Override
  public void onRepeatModeChanged(int repeatMode) {}
  @Override
  public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}

  @Override
  @SuppressWarnings("ConstantConditions")
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    String stateString;

    switch (playbackState) {
      case Player.STATE_IDLE:
        stateString = "idle";
        break;
      case Player.STATE_BUFFERING:
        stateString = "buffering";
        _loadingIndicator.setVisibility(View.VISIBLE);
        break;
      case Player.STATE_READY:
        stateString = "ready";
        _loadingIndicator.setVisibility(View.GONE);

        if (!_playbackStarted) {
          onMediaPlaybackStarted();
        }

        if (playWhenReady) {
          onMediaPlaying();
        } else {
          onMediaPaused();
        }
        break;
      case Player.STATE_ENDED:
        stateString = "ended";
        onMediaFinished();
        break;
      default:
        stateString = "unknown";
        break;
    }
    _logger.info("Player onStateChanged: " + stateString);
  }

  @Override
  public void onPlayerError(ExoPlaybackException error) {
    // Checks run in order. Before playback starts, a video item with a placeholder view and URL
    // shows the placeholder and reports nothing. A source error that falls behind the live window
    // after playback started re-prepares the existing player. A first decoder-init failure before
    // start rebuilds the player once. Everything else is reported as fatal.
    if (!_playbackStarted && showVideoPlaceholder()) {
      // If playback hasn't started, this might mean the broadcast hasn't started yet.
      onMediaError(error, false);
      _logger.warn("Assuming stream not broadcasting.");
    } else if (error.type == ExoPlaybackException.TYPE_SOURCE) {
      if (_playbackStarted && error.getSourceException() instanceof BehindLiveWindowException) {
        onMediaError(error, false);
        _logger.warn("Attempting to resume playback");
        // Passing true keeps the existing player and skips the seek, so _playbackStarted stays
        // true and the next READY does not fire the started callback again.
        preparePlayer(true);
      } else {
        onMediaError(error, true);
      }
    } else if (error.type == ExoPlaybackException.TYPE_RENDERER
        && !_playbackStarted
        && error.getRendererException() instanceof MediaCodecRenderer.DecoderInitializationException
        && !_sawDecodeInitException) {
      _sawDecodeInitException = true;
      onMediaError(error, false);
      _logger.warn("First decoder init failure. Attempting playback again.");
      // Passing false releases and rebuilds the player, then seeks back to the start time given to
      // setMedia.
      preparePlayer();
    } else {
      onMediaError(error, true);
    }
  }

  @Override
  public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    // Example: a 1920x1080 frame with pixel ratio 1.0 gives 1920/1080, about 1.78. A height of 0
    // falls back to 1 rather than dividing by zero.
    _surfaceFrame.setAspectRatio(height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
  }

  @Override
  public void onCues(List<Cue> cues) {
    _subtitleView.setCues(cues);
  }

  /**
   * If the presentation isn't ready yet, the call only stores its arguments. Once ready, media
   * must be non-null; any type other than VIDEO or AUDIO stores the values but starts nothing.
   */
  public void setMedia(MediaItem media, long startTime, String placeHolderUrl, MediaCastCallbacks callbacks) {
    _media = media;
    _startTime = startTime;
    _placeHolderUrl = placeHolderUrl;
    _callbacks = callbacks;

    if (_isReady) {
      if (_media.getType() == MediaItem.MediaType.VIDEO) {
        prepareVideoPlayback();
      }
      else if (_media.getType() == MediaItem.MediaType.AUDIO) {
        prepareAudioPlayback();
      }
      else {
        return;
      }

      startPlayback();
    }
  }

  /**
   * Only changes what is on screen for audio items; updateLayout ignores video and also copes with
   * the layout not being inflated yet.
   */
  public void setMediaIsLive(boolean isLive) {
    _isLive = isLive;

    updateLayout();
  }

  /**
   * Does nothing until the first READY state; after that it only sets playWhenReady when it isn't
   * already true.
   */
  public void playMedia() {
    if (_playbackStarted) {
      if (!_player.getPlayWhenReady()) {
        _player.setPlayWhenReady(true);
      }
    }
  }

  public void pauseMedia() {
    if (_playbackStarted) {
      if (_player.getPlayWhenReady()) {
        _player.setPlayWhenReady(false);
      }
    }
  }

  public long getDuration() {
    // Returns 0 while no player exists, for example before the URL is resolved or after dismiss.
    return _player != null ? _player.getDuration() : 0;
  }

  public long getCurrentPosition() {
    return _player != null ? _player.getCurrentPosition() : 0;
  }

  public void setPosition(long position) {
    // Seeks are dropped until playback has started, so a position sent early is lost rather than
    // queued.
    if (_player != null && _playbackStarted) {
      _player.seekTo(position);
    }
  }

  public boolean hasClosedCaption() {
    return _subtitlesTrackGroupIndex != C.INDEX_UNSET;
  }

  public boolean isClosedCaptionEnabled() {
    return _isShowingSubtitles;
  }

  @SuppressWarnings("ConstantConditions")
  public void setClosedCaptionEnabled(boolean enabled) {
    if (_player != null) {
      if (enabled) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = _trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
          TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(_subtitlesTrackGroupIndex);
          DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector.SelectionOverride(0, 0);
          DefaultTrackSelector.ParametersBuilder parametersBuilder = _trackSelector.buildUponParameters()
            .setRendererDisabled(_subtitlesTrackGroupIndex, false)
            .setSelectionOverride(_subtitlesTrackGroupIndex, trackGroups, selectionOverride);
          _trackSelector.setParameters(parametersBuilder);
          _isShowingSubtitles = true;
        }
      } else {
        DefaultTrackSelector.ParametersBuilder parametersBuilder = _trackSelector.buildUponParameters()
          .setRendererDisabled(_subtitlesTrackGroupIndex, true)
          .clearSelectionOverrides(_subtitlesTrackGroupIndex);
        _trackSelector.setParameters(parametersBuilder);
        _isShowingSubtitles = false;
      }
    }
  }

  @SuppressWarnings("ConstantConditions")
  private void findClosedCaptionsTrack() {
    if (_trackSelector != null) {
      MappingTrackSelector.MappedTrackInfo mappedTrackInfo = _trackSelector.getCurrentMappedTrackInfo();
      if (mappedTrackInfo != null) {
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
          if (mappedTrackInfo.getTrackGroups(i).length > 0 && _player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
            _subtitlesTrackGroupIndex = i;
            return;
          }
        }
      }
    }
  }

  private void prepareVideoPlayback() {
    // Only binds views; the surface is attached to the player later in preparePlayer, which is why
    // this runs before startPlayback.
    setContentView(R.layout.presentation_media_video);

    _placeholderView = findViewById(R.id.presentation_media_placeholder);
    _loadingIndicator = findViewById(R.id.presentation_media_loading_indicator);
    _surfaceFrame = findViewById(R.id.presentation_media_surface_frame);
    _surfaceView = findViewById(R.id.presentation_media_surface);
    _subtitleView = findViewById(R.id.presentation_media_subtitle_layout);
  }

  private void prepareAudioPlayback() {
    setContentView(R.layout.presentation_media_audio);

    _loadingIndicator = findViewById(R.id.presentation_media_loading_indicator);
    String description = _media.getSummary();
    // An empty summary becomes four line breaks, so the description view shows several blank lines
    // instead of nothing.
    if (TextUtils.isEmpty(description)) {
      description = "\n\n\n\n";
    }
    TextView tv = findViewById(R.id.presentation_media_description);
    tv.setText(description);
    tv = findViewById(R.id.presentation_media_description_title);
    tv.setText(_media.getName());

    updateLayout();
  }

  private void updateLayout() {
    // findViewById can return null when the audio layout hasn't been inflated, for example when
    // setMediaIsLive comes before onCreate, hence the null checks below.
    if (_media == null || _media.getType() != MediaItem.MediaType.AUDIO) return;

    View descriptionLayout = findViewById(R.id.presentation_media_description_block);
    ImageView backgroundImage = findViewById(R.id.presentation_media_background);

    if ((descriptionLayout != null) && (backgroundImage != null)) {
      if (_isLive) {
        descriptionLayout.setVisibility(View.INVISIBLE);
        backgroundImage.setImageResource(R.drawable.mp_live_audio_placeholder);
      } else {
        descriptionLayout.setVisibility(View.VISIBLE);
        backgroundImage.setImageResource(R.drawable.mp_audio_on_demand_placeholder);
      }
    }
  }

  private void startPlayback() {
    // getRealURL does blocking network I/O, so it runs on the I/O scheduler. The resolved URL is
    // written back into the media item, so later re-prepares reuse it without resolving again.
    if (!_playbackStarted) {
      _compositeDisposable.add(
        Single.fromCallable(() -> { _media.setURL(getRealURL(_media.getURL())); return true; })
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(b -> preparePlayer())
      );
    }
  }

  @SuppressWarnings("ConstantConditions")
  private void preparePlayer() {
    preparePlayer(false);
  }

  @SuppressWarnings("ConstantConditions")
  private void preparePlayer(boolean fromScratch) {
    // When no player exists, or fromScratch is false, a new player and track selector replace any
    // old ones and the surface view is attached if this is a video layout. With fromScratch true
    // and a live player, only the source is replaced.
    if (_player == null || !fromScratch) {
      releasePlayer();

      DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getContext());
      _trackSelector = new DefaultTrackSelector(getContext(), new AdaptiveTrackSelection.Factory());

      _player = new SimpleExoPlayer.Builder(getContext(), renderersFactory)
        .setTrackSelector(_trackSelector)
        .build();
      _player.addListener(this);
      _player.addTextOutput(this);
      _player.addVideoListener(this);
      _player.setPlayWhenReady(true);

      if (_surfaceView != null) {
        _player.setVideoSurfaceView(_surfaceView);
      }
    }

    MediaSource mediaSource = buildMediaSource(Uri.parse(_media.getURL()));
    // A subtitle URL adds an English WebVTT side source; MergingMediaSource plays it together with
    // the main stream so its cues reach onCues.
    if (!TextUtils.isEmpty(_media.getSubtitleFileUrl())) {
      Uri subtitleUri = Uri.parse(_media.getSubtitleFileUrl());
      Format subtitleFormat = Format.createTextSampleFormat(null, MimeTypes.TEXT_VTT, 1, "en");
      MediaSource subtitleSource = new SingleSampleMediaSource.Factory(buildDataSourceFactory(false))
        .createMediaSource(subtitleUri, subtitleFormat, C.TIME_UNSET);
      mediaSource = new MergingMediaSource(mediaSource, subtitleSource);
    }
    _player.prepare(mediaSource);

    // Resumes at the start time passed to setMedia. An error-driven re-prepare instead starts at
    // the default position.
    if (!fromScratch) {
      _player.seekTo(_startTime);
    }
  }

  private void releasePlayer() {
    // Also resets all per-playback state: the started flag, the caption index and state, and the
    // track selector. _sawDecodeInitException is kept on purpose.
    if (_player != null) {
      _player.release();
      _player = null;
    }

    _playbackStarted = false;
    _subtitlesTrackGroupIndex = C.INDEX_UNSET;
    _isShowingSubtitles = false;
    _trackSelector = null;
  }

  private MediaSource buildMediaSource(Uri uri) {
    // DASH and SmoothStreaming use a bandwidth-metered factory for chunk loading and an unmetered
    // one for the manifest. HLS and progressive sources use only the unmetered factory. Any other
    // type throws.
    @C.ContentType int type = inferContentType(uri);
    switch (type) {
      case C.TYPE_DASH:
        return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(buildDataSourceFactory(true)), buildDataSourceFactory(false)).createMediaSource(uri);
      case C.TYPE_SS:
        return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(buildDataSourceFactory(true)), buildDataSourceFactory(false)).createMediaSource(uri);
      case C.TYPE_HLS:
        return new HlsMediaSource.Factory(buildDataSourceFactory(false)).createMediaSource(uri);
      case C.TYPE_OTHER:
        return new ProgressiveMediaSource.Factory(buildDataSourceFactory(false), new DefaultExtractorsFactory()).createMediaSource(uri);
      default:
        throw new IllegalStateException("Unsupported type: " + type);
    }
  }

  private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
    // The meter is shared by the default and HTTP factories when requested; otherwise both get
    // null.
    DefaultBandwidthMeter bandwidthMeter = useBandwidthMeter ? new DefaultBandwidthMeter.Builder(getContext()).build() : null;
    return new DefaultDataSourceFactory(getContext(), bandwidthMeter,
      new DefaultHttpDataSourceFactory(Util.getUserAgent(getContext(), "AudioBible"), bandwidthMeter));
  }

  @C.ContentType
  private int inferContentType(Uri uri) {
    // Util.inferContentType reads the file extension of the last path segment: for example
    // "stream.mpd" gives DASH and "index.m3u8" gives HLS. A path like "/live?fmt=m3u8" has last
    // segment "live", gives TYPE_OTHER, and then becomes HLS through the check below.
    String lastPathSegment = uri.getLastPathSegment();
    int type = Util.inferContentType(lastPathSegment);

    // Unrecognised URLs that mention "m3u" are treated as HLS.
    if (type == C.TYPE_OTHER) {
      String uriString = uri.toString().toLowerCase();
      if (uriString.contains("m3u")) {
        type = C.TYPE_HLS;
      }
    }
    return type;
  }

  private void onMediaPlaybackStarted() {
    // The flag is set before the caption search and the callback, so a callback that calls play,
    // pause or seek already sees playback as started.
    _playbackStarted = true;
    findClosedCaptionsTrack();

    if (_callbacks != null) {
      _callbacks.onMediaPlaybackStarted();
    }
  }

  private void onMediaPlaying() {
    if (_callbacks != null) {
      _callbacks.onMediaPlaying();
    }
  }

  private void onMediaPaused() {
    if (_callbacks != null) {
      _callbacks.onMediaPaused();
    }
  }

  private void onMediaFinished() {
    // Clearing the flag makes play, pause and seek no-ops until a new READY, and that READY counts
    // as a fresh start.
    _playbackStarted = false;

    if (_callbacks != null) {
      _callbacks.onMediaFinished();
    }
  }

  private void onMediaError(Exception ex, boolean stopPlayback) {
    // With stopPlayback false the error is only logged; callbacks hear about it only when it is
    // fatal.
    if (ex != null) {
      _logger.error("Playback error.", ex);
    } else {
      _logger.error("Playback error: (UNKNOWN).");
    }

    if (stopPlayback && _callbacks != null) {
      _callbacks.onMediaError(ex);
    }
  }

  /**
   * Returns true only for a video item with both a placeholder view and a placeholder URL. In that
   * case it shows the web page and hides the loading indicator and the video frame as a side
   * effect.
   */
  private boolean showVideoPlaceholder() {
    if (_media.getType() == MediaItem.MediaType.VIDEO) {
      if (_placeholderView != null && _placeHolderUrl != null) {
        _placeholderView.setVisibility(View.VISIBLE);
        _placeholderView.loadUrl(_placeHolderUrl);

        _loadingIndicator.setVisibility(View.GONE);
        _surfaceFrame.setVisibility(View.GONE);

        return true;
      }
    }

    return false;
  }

  /**
   * Returns the final URL after redirects, but only for an HTTP 200 response. For a ".m3u"
   * playlist, the first non-comment line of the file is used instead. Any exception leaves the input URL
   * unchanged.
   */
  private String getRealURL(String url) {
    URLConnection con = null;
    try {
      URL connectionUrl = new URL(url);
      con = connectionUrl.openConnection();
      // Non-HTTP connections, such as file URLs, and any status other than 200 leave the input URL
      // as it was.
      if (con instanceof HttpURLConnection && ((HttpURLConnection) con).getResponseCode() == 200) {
        // Once the response code has been read, getURL gives the address the connection ended at
        // after any redirects it followed.
        url = con.getURL().toString();
        if (url.endsWith(".m3u")) {
          String fileContents;
          // The playlist body is fetched with a second request to the resolved URL, and
          // try-with-resources closes that stream.
          try (InputStream stream = new URL(url).openStream()) {
            fileContents = FileUtils.read(stream);
          }
          // Lines are split on "\n" and trimmed, which also drops a trailing "\r". If every line
          // is blank or a "#" comment, the playlist URL itself is returned.
          String[] urls = fileContents.split("\n");
          for (String line : urls) {
            String entry = line.trim();
            if (!entry.isEmpty() && !entry.startsWith("#")) {
              url = entry;
              break;
            }
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      // Runs on both success and failure, so the first connection is always disconnected.
      if (con instanceof HttpURLConnection) {
        ((HttpURLConnection) con).disconnect();
      }
    }

    return url;
  }
}
