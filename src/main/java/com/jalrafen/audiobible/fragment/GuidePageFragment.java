/*
 * Shows one guide page, either as web content (an HTML string or a URL in a WebView) or as a
 * native layout of title, description, optional top texts and a single media area that holds a
 * video or an image. All setup happens in onViewCreated from the fragment arguments; if there are
 * no arguments, the inflated layout is left untouched. For a video page the ExoPlayer is built
 * lazily by startPlayback on the first onResume, reused on later resumes, paused in onPause and
 * released in onDestroyView. The fragment listens to that player to resize the video frame, swap
 * the play/pause icon and enforce the start position. For an image page with an action, tapping
 * the image runs the login, purchase or video action, going through login first when the page
 * requires it.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.LoginActivity;
import com.jalrafen.audiobible.activity.MediaPlayerActivity;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.widget.FSImageView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guide page fragment
 * </p>
 * Supports displaying either HTML text or an image and
 * the associated text.
 * </p>
 */
public class GuidePageFragment extends Fragment implements Player.Listener {

    /**
     * Bundle key for the guide title text.
     */
    public static final String TITLE = "title";

    /**
     * Bundle key for the guide large top text.
     */
    public static final String LARGE_TOP_TEXT = "large_top_text";

    /**
     * Bundle key for the guide small top text.
     */
    public static final String SMALL_TOP_TEXT = "small_top_text";

    /**
     * Bundle key for the guide description text.
     */
    public static final String TEXT = "text";

    /**
     * Bundle key for the guide image file name.
     */
    public static final String IMAGE_NAME = "imageName";

    /**
     * Bundle key for the guide action.
     */
    public static final String ACTION = "action";

    /**
     * Bundle key for the guide action link.
     */
    public static final String ACTION_LINK = "action_link";

    /**
     * Bundle key for the guide item SKU.
     */
    public static final String SKU = "sku";

    /**
     * Bundle key for the login requirement of the guide item.
     */
    public static final String REQUIRE_LOGIN = "require_login";

    /**
     * Rich text to be displayed.
     */
    public static final String HTML = "html";

    /**
     * Location to load.
     */
    public static final String URL = "url";

    /**
     * Bundle key for auto-play
     */
    public static final String AUTO_PLAY = "auto_play_media";

    /**
     * Bundle key for video name
     */
    public static final String VIDEO_NAME = "videoName";

    /**
     * Bundle key for video start poistion
     */
    public static final String VIDEO_START_POISTION = "video_start_poistion";

    private final Logger _logger = LoggerFactory.getLogger(GuidePageFragment.class);

    private String _title;
    private String _actionLink;
    private String _action;
    private String _sku;
    private boolean _requireLogin;
    private String _videoName;
    /**
     * Set only when a video name is present; onResume checks it to decide whether a player is
     * needed at all.
     */
    private boolean _hasVideo;
    private boolean _autoPlay;
    /**
     * Start point in seconds; it is multiplied by 1000 wherever it is compared with or passed to
     * the player's millisecond positions.
     */
    private int _videoStartPosition;
    private AspectRatioFrameLayout _surfaceFrame;
    private SurfaceView _surfaceView;
    private ImageButton _playButton;
    /**
     * Null until the first startPlayback, and null again after onDestroyView, so the next onResume
     * builds a new player.
     */
    private ExoPlayer _player;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the container to the fragment framework.
        View fragmentView = inflater.inflate(R.layout.guide_page, container, false);
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        // Without arguments none of the views are configured and the layout shows exactly as
        // inflated.
        if (bundle == null) {
            return;
        }

        TextView textView;
        String str;

        FrameLayout guideTopView = view.findViewById(R.id.guide_top_view);
        LinearLayout guideBottomView = view.findViewById(R.id.guide_bottom_view);
        TextView titleTextView = view.findViewById(R.id.guide_page_title_text_view);
        TextView descTextView = view.findViewById(R.id.guide_page_description_text_view);
        FSImageView imageView = view.findViewById(R.id.guide_page_image_view);
        WebView webView = view.findViewById(R.id.guide_webview);
        // Setting a WebViewClient keeps navigation to links inside this WebView instead of handing
        // it to another app.
        webView.setWebViewClient(new WebViewClient());

        _surfaceFrame = view.findViewById(R.id.guide_page_video_surface_frame);
        _surfaceView = view.findViewById(R.id.guide_page_video_surface);
        _playButton = view.findViewById(R.id.guide_page_video_play_button);


        String html_txt = bundle.getString(HTML);
        String url_txt = bundle.getString(URL);

        // The native layout is used only when both the HTML and the URL are empty; if either is
        // set, the web branch below is taken and the native top and bottom views are hidden.
        if (TextUtils.isEmpty(html_txt) && TextUtils.isEmpty(url_txt)) {
            webView.setVisibility(View.GONE);

            _title = bundle.getString(GuidePageFragment.TITLE);
            if (titleTextView != null) {
                titleTextView.setText(_title);
                titleTextView.setContentDescription(_title);
            }

            String description = bundle.getString(GuidePageFragment.TEXT);
            if (descTextView != null) {
                descTextView.setText(description);
                descTextView.setContentDescription(description);
            }

            str = bundle.getString(LARGE_TOP_TEXT);
            if (str != null && !str.isEmpty()) {
                textView = view.findViewById(R.id.guide_page_text_view_top_text);
                if (textView != null) {
                    textView.setText(str);
                    textView.setContentDescription(str);
                }
            }

            String small_top_text_string = bundle.getString(SMALL_TOP_TEXT);
            if (small_top_text_string != null && !small_top_text_string.isEmpty()) {
                textView = view.findViewById(R.id.guide_page_text_view_bottom_text);
                if (textView != null) {
                    textView.setText(small_top_text_string);
                    textView.setContentDescription(small_top_text_string);
                }
            }

            // The top-text container is hidden only when both top texts are missing. INVISIBLE
            // rather than GONE keeps its space in the layout.
            if ((small_top_text_string == null || small_top_text_string.isEmpty()) && (str == null || str.isEmpty())) {
                ConstraintLayout constraintLayout = view.findViewById(R.id.guide_page_text_view);
                constraintLayout.setVisibility(View.INVISIBLE);
            }


            _videoName = bundle.getString(GuidePageFragment.VIDEO_NAME);
            // A video name takes priority over an image. In this branch no action click listener
            // is attached, so action, link and SKU arguments are ignored on video pages.
            if (!TextUtils.isEmpty(_videoName)) {
                //Play Video
                imageView.setVisibility(View.GONE);
                // When the key is absent, playback starts automatically on resume. An explicit
                // false leaves the video paused until the play button is pressed.
                _autoPlay = bundle.getBoolean(GuidePageFragment.AUTO_PLAY, true);

                _videoStartPosition = bundle.getInt(GuidePageFragment.VIDEO_START_POISTION, 0);
                _hasVideo = true;
                // The player itself is not created here. The first startPlayback call happens in
                // onResume or on this button press.
                _playButton.setOnClickListener((View arg0) -> onPlayButtonPressed());
            } else {
                _surfaceFrame.setVisibility(View.GONE);
                _playButton.setVisibility(View.GONE);
                String imageName = bundle.getString(GuidePageFragment.IMAGE_NAME);
                if (!TextUtils.isEmpty(imageName)) {
                    // A name starting with "http" in any letter case is loaded from the network.
                    // Any other name is looked up as a drawable resource by reflection, where a
                    // failed lookup yields a null bitmap.
                    if (imageName.toLowerCase().startsWith("http")) {
                        imageView.setImageURL(imageName);
                    } else {
                        imageView.setImageBitmap(getBitmap(imageName));
                    }

                    imageView.setContentDescription(description);
                }

                //Present options on how to get the item
                _action = bundle.getString(GuidePageFragment.ACTION);
                // Link, SKU and login flag are read only when an action exists, so the click
                // listener always sees values from the same arguments.
                if (_action != null && !_action.isEmpty()) {
                    _actionLink = bundle.getString(ACTION_LINK);
                    _sku = bundle.getString(SKU);
                    _requireLogin = bundle.getBoolean(REQUIRE_LOGIN);
                    imageView.setOnClickListener(v -> {
                        // The action runs unless login is required and the user is logged out. For
                        // example, require_login=true while logged out opens the login screen;
                        // require_login=false runs the action regardless of login state.
                        if (!(_requireLogin && !LoginManager.manager().isLoggedIn())) {
                            performAction();
                        } else {
                            showLoginActivity();
                        }
                    });
                }
            }
        } else {
            guideTopView.setVisibility(View.GONE);
            guideBottomView.setVisibility(View.GONE);

            // HTML content wins when both an HTML string and a URL are supplied.
            if (!TextUtils.isEmpty(html_txt)) {
                // The charset goes in the MIME type, and the null encoding means the string is not
                // treated as base64.
                webView.loadData(html_txt, "text/html; charset=UTF-8", null);
            } else {
                webView.loadUrl(url_txt);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_hasVideo) {
            // This runs on every resume. The first time it creates the player; after a pause it
            // only resets playWhenReady, so an auto-play video resumes and a non-auto-play one
            // stays paused.
            startPlayback(_autoPlay);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (_player != null) {
            // Only playback is paused; the player and its position are kept for the next onResume.
            _player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onDestroyView() {
        if (_player != null) {
            // The listener is removed before release so that no callbacks reach this fragment
            // after its views are gone.
            _player.removeListener(this);
            _player.release();
            _player = null;
        }
        super.onDestroyView();
    }

    /**
     * Notified when the player's playback state changes.
     *
     * @param playbackState The new playback state.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        String text = "unknown";
        switch (playbackState) {
            case Player.STATE_BUFFERING ->
                    text = "buffering";
            case Player.STATE_IDLE ->
                    text = "idle";
            case Player.STATE_READY -> {
                updatePlayButtonImage();
                text = "ready";
                // Every transition to READY, including after a user seek or rebuffering, moves any
                // position earlier than the start point forward. For example, with a start of 30
                // seconds a position of 12000 ms jumps to 30000 ms, while 45000 ms is left alone.
                if (_player.getCurrentPosition() < _videoStartPosition * 1000L) {
                    _player.seekTo(_videoStartPosition * 1000L);
                }
            }
            case Player.STATE_ENDED -> {
                updatePlayButtonImage();
                text = "ended";
            }
        }
        _logger.info("Player onStateChanged: " + text);
    }


    /**
     * Called when the size of the video changes.
     *
     * @param videoSize The new size of the video.
     */
    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        float aspectRatio;
        // A zero height would divide by zero, so a square frame is used instead. Otherwise,
        // 1920×1080 with a pixel ratio of 1.0 gives about 1.78.
        if (videoSize.height == 0) {
            aspectRatio = 1f;
        } else {
            aspectRatio =
                    (videoSize.width * videoSize.pixelWidthHeightRatio) / videoSize.height;
        }
        _surfaceFrame.setAspectRatio(aspectRatio);
    }

    private void onPlayButtonPressed() {
        // This acts as a toggle: with no player it starts playing; otherwise it flips the current
        // playWhenReady.
        startPlayback(_player == null || !_player.getPlayWhenReady());
        updatePlayButtonImage();
    }

    private void updatePlayButtonImage() {
        // Requires a non-null player. Both callers run only after startPlayback or player
        // callbacks, when the player exists.
        if (_player.getPlayWhenReady()) {
            _playButton.setImageResource(R.drawable.ic_media_pause_states);
        } else {
            _playButton.setImageResource(R.drawable.ic_media_play_states);
        }
    }

    private void startPlayback(boolean playWhenReady) {
        // A player that already exists keeps its media and position; only the play flag changes.
        if (_player != null) {
            _player.setPlayWhenReady(playWhenReady);
        } else {
            MediaSource mediaSource;
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(requireContext(), new AdaptiveTrackSelection.Factory());
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(requireActivity());
            _player = new ExoPlayer.Builder(requireContext(), renderersFactory)
                    .setTrackSelector(trackSelector)
                    .build();

            // A name with the exact lowercase prefix "http" is streamed using a source type
            // inferred from the URI. Any other name is a raw resource name, resolved by reflection
            // through getRawResourceID.
            if (_videoName.startsWith("http")) {
                mediaSource = buildMediaSource(Uri.parse(_videoName));
            } else {

                DataSource.Factory dataSourceFactory =
                        new DefaultDataSource.Factory(
                                requireActivity(),
                                new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(requireActivity(), "")));


                mediaSource =
                        new ProgressiveMediaSource.Factory(dataSourceFactory)
                                .createMediaSource(
                                        new MediaItem.Builder()
                                                .setUri(RawResourceDataSource.buildRawResourceUri(getRawResourceID(_videoName)))
                                                .build());

            }
            // The listener and play flag are set before prepare, so the state changes caused by
            // preparation, including the first READY with its start-position seek, reach
            // onPlaybackStateChanged.
            _player.addListener(this);
            _player.setPlayWhenReady(playWhenReady);
            _player.setMediaSource(mediaSource);
            _player.prepare();
        }
        // The surface is (re)attached on every call, for a newly built player as well as a reused
        // one.
        updatePlayerSurface();
    }

    private int inferContentType(Uri videoUri) {
        int type = Util.inferContentType(videoUri);
        // Treat unrecognised URLs that mention m3u as HLS playlists.
        if ((type == C.TYPE_OTHER && videoUri.toString().toLowerCase().contains("m3u"))) {
            type = C.TYPE_HLS;
        }
        return type;
    }

    private MediaSource buildMediaSource(Uri uri) {
        @C.ContentType int type = inferContentType(uri);
        // Each content type gets its matching source. SmoothStreaming and DASH load chunks through
        // a metered factory and the manifest through an unmetered one. Any other inferred type
        // throws IllegalStateException.
        return switch (type) {
            case C.TYPE_HLS ->
                    new HlsMediaSource.Factory(buildDataSourceFactory(true))
                            .createMediaSource(new MediaItem.Builder().setUri(uri).build());
            case C.TYPE_OTHER ->
                    new ProgressiveMediaSource.Factory(buildDataSourceFactory(true), new DefaultExtractorsFactory())
                            .createMediaSource(new MediaItem.Builder().setUri(uri).build());
            case C.TYPE_SS ->
                    new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(buildDataSourceFactory(true)), buildDataSourceFactory( /* useBandwidthMeter= */ false))
                            .createMediaSource(new MediaItem.Builder().setUri(uri).build());
            case C.TYPE_DASH ->
                    new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(buildDataSourceFactory(true)), buildDataSourceFactory( /* useBandwidthMeter= */false))
                            .createMediaSource(new MediaItem.Builder().setUri(uri).build());
            default -> throw new IllegalStateException("Unsupported type: " + type);
        };
    }

    /**
     * Returns a new DataSource factory.
     *
     * @param useBandwidthMeter Whether to set a new bandwidth meter as a listener to the new
     *                          DataSource factory.
     * @return A new DataSource factory.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        // A new bandwidth meter is built on each metered call. When no meter is wanted, the
        // transfer listener is null.
        DefaultBandwidthMeter bandwidthMeter = useBandwidthMeter ? new DefaultBandwidthMeter.Builder(requireContext()).build() : null;
        return new DefaultDataSource.Factory(
                requireContext(),
                new DefaultHttpDataSource.Factory()
                        .setUserAgent(Util.getUserAgent(requireContext(), "AudioBible"))
                        .setConnectTimeoutMs(DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS)
                        .setReadTimeoutMs(DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS)
                        .setAllowCrossProtocolRedirects(true)
                        .setTransferListener(bandwidthMeter));
    }

    private void updatePlayerSurface() {
        if (_player != null && _surfaceView != null) {
            _player.setVideoSurfaceView(_surfaceView);
        }
    }


    /**
     * Displays the login activity.
     */
    private void showLoginActivity() {
        // The hosting activity is finished first, so leaving the login screen does not return to
        // this guide.
        requireActivity().finish();
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Handles performing an action. This may involve displaying the login activity or some external
     * link.
     */
    private void performAction() {
        // Action strings other than these four match no case and do nothing.
        switch (_action) {
            case "login":
                showLoginActivity();
                break;

            case "internalbuy":
                doInternalBuy();
                break;

            case "externalbuy":
                doExternalBuy();
                break;

            case "video":
                playVideo();
                break;
        }
    }

    private void playVideo() {
        Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);
        // The video URL comes from the action link, not from the page's own video name.
        intent.putExtra("videoURL", _actionLink);
        intent.putExtra("mediaTitle", _title);
        startActivity(intent);
    }

    /**
     * Handles an item purchase within the app.
     */
    private void doInternalBuy() {
        // Nothing happens when the SKU is empty or already owned, so an owned item never triggers
        // a second purchase request.
        if (_sku != null && !_sku.isEmpty()) {
            BillingManager billingManager = BillingManager.manager();
            if (!billingManager.isOwned(_sku)) {
                billingManager.requestPurchase(_sku, getActivity());
            }
        }
    }

    /**
     * Handles a request to purchase an item via web, redirecting to an external website.
     */
    private void doExternalBuy() {
        if ((_actionLink != null && !_actionLink.isEmpty())) {
            // Only https links are opened; any other non-empty link is silently ignored.
            if (_actionLink.startsWith("https://")) {
                // The URL with login parameters added is stored back into _actionLink, so a later
                // tap starts from that already-augmented URL.
                _actionLink = LoginManager.manager().addLoginDetailsToUrlParams(_actionLink);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_actionLink));
                startActivity(intent);
            }
        }
    }


    /**
     * Gets the image from the drawable.
     *
     * @param imageName Name of image file
     * @return the Bitmap to be displayed.
     */
    public Bitmap getBitmap(String imageName) {
        Bitmap bitmap = null;
        int resourceId;
        try {
            // The drawable name must match a field name in R.drawable exactly. The field is
            // static, so the object passed to getInt is ignored.
            Field idField = R.drawable.class.getDeclaredField(imageName);
            resourceId = idField.getInt(idField);
            BitmapFactory.Options options = new BitmapFactory.Options();
            bitmap = BitmapFactory.decodeResource(getResources(), resourceId, options);
        } catch (Exception e) {
            _logger.error("Failed to get drawable resource id for " + imageName + ".", e);
        }

        return bitmap;
    }

    public int getRawResourceID(String imageName) {
        // -1 is returned when no raw resource has this name; the failure is only logged.
        int id = -1;
        try {
            Field idField = R.raw.class.getDeclaredField(imageName);
            id = idField.getInt(idField);
        } catch (Exception e) {
            _logger.error("Failed to get raw resource id for " + imageName + ".", e);
        }

        return id;
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    }

}
