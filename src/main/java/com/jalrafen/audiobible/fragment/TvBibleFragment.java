/*
 * Shows one chapter of the current Bible as a list of verses on a TV screen and plays that
 * chapter's audio, moving the highlighted verse along with playback. The fragment binds an audio
 * service helper and a download service, and whichever connects first calls checkIfStarted, which
 * runs restore once to read the stored position and build the verse list through loadText. play
 * loads the chapter audio and seeks to the current verse by its timing mark. When the service
 * reports that audio is playing, a handler posts PlaybackRunnable after the verse's remaining
 * time, so each tick moves the selection on by one verse. Missing audio is requested from the
 * download service, and local broadcasts report progress until the finished download calls play
 * again; positions, verses, currentVerse and timingMarks are the shared state that loadText and
 * play replace and that every navigation method indexes into.
 */
package com.jalrafen.audiobible.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.TvBiblePurchaseActivity;
import com.jalrafen.audiobible.activity.TvFastPickerActivity;
import com.jalrafen.audiobible.activity.TvMainActivity;
import com.jalrafen.audiobible.app.AudioServiceHelper;
import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.app.ServiceConnection;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.menu.DynamicMenu;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.tvmediasession.TvMediaSessionManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.TimingMarkUtils;
import com.jalrafen.audiobible.widget.TvFocusHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Acts as the listener for audio service callbacks, audio focus changes and the fast picker's
 * result, and supplies the default focus target for the TV screen.
 */
public class TvBibleFragment extends TvFragment implements AudioServiceHelper.IAudioServiceHelper,
                                                           AudioManager.OnAudioFocusChangeListener, ActivityResultCallback<ActivityResult>,
                                                           TvFocusHelper {

    /**
     * Action of a local broadcast that pauses Bible audio; the receiver registered in onCreateView
     * handles it by calling pause.
     */
    public static final String PAUSE_BIBLE_AUDIO_REQUESTED_EVENT = "pauseBibleAudioRequestedEvent";

    /**
     * Holds the background install task started by installBible. It is disposed in onDestroy, and
     * under RxJava's rules anything added after that is disposed at once.
     */
    private final CompositeDisposable _compositeDisposable = new CompositeDisposable();
    /**
     * Registered in onCreateView; results from the fast picker arrive in onActivityResult.
     */
    private ActivityResultLauncher<Intent> _activityLauncher;

    /**
     * Created with the audio type "bibleAudio"; handleAudioCommand acts only on commands for that
     * type and pauses on any other. It is set to null in onDestroy, which is why several callers
     * test it for null first.
     */
    AudioServiceHelper audioServiceHelper;
    /**
     * Set only when the download service binder connects, and used by downloadAudio to queue
     * chapter audio.
     */
    DownloadService downloadService;
    ServiceConnection downloadServiceConnection;
    LocalBroadcastReceiver localBroadcastReceiver;
    /**
     * Created in onCreateView with the no-argument constructor, so it posts to the looper of that
     * thread; it runs the verse-advance ticks.
     */
    Handler playbackHandler;
    PlaybackRunnable playbackRunnable;

    /**
     * Parallel to verses: index currentVerse selects the same verse in both lists. Both are
     * replaced together each time loadText opens a chapter.
     */
    private List<BiblePosition> positions;
    private List<Verse> verses;
    /**
     * An index into positions and verses, not a verse number; the timing mark code uses
     * positions.get(currentVerse).verse for that.
     */
    private int currentVerse;
    private Button positionButton;
    private RecyclerView recyclerView;
    private ProgressBar downloadProgressBar;
    private View downloadProgressContainer;
    private ImageButton playButton;

    /**
     * Set by a focus loss and cleared by a focus gain or requestAudioFocus; while it is true, play
     * returns without doing anything.
     */
    private boolean lostAudioFocus;
    /**
     * True only when a focus loss paused this fragment's own Bible audio, so the next focus gain
     * resumes playback.
     */
    private boolean shouldResumeAudio;
    /**
     * Set by onPause when it stopped running playback, and consumed once by onResume to start
     * again.
     */
    private boolean resumeAudioOnFragmentResume;
    /**
     * The chapter whose download this fragment asked for; download broadcasts are matched to it by
     * audio file path, and others are ignored.
     */
    private Chapter downloadingChapter;
    /**
     * Offsets into the chapter audio, indexed by verse number. They are used as millisecond delays
     * for the handler, for example with marks[1]=5000 and marks[2]=12000 verse 1 lasts 7000. They
     * are reloaded on each play and are null when loading fails.
     */
    private int[] timingMarks;
    /**
     * Becomes true the first time checkIfStarted runs restore; onStart uses it to choose between
     * binding services and restoring directly, and onDestroy clears it.
     */
    private boolean activityStarted;
    /**
     * Guards against starting a second recommended-Bible install while one is running; cleared by
     * every success and failure path in installBible.
     */
    private boolean installingBible;

    // MediaSession
    private final MediaSession.Callback sessionCallback = new MediaSession.Callback() {
        @Override
        public void onPlay() {
            Log.w(getClass().toString(), "*******  onPlay");
        }

        @Override
        public void onPause() {
            pause();

            Log.w(getClass().toString(), "*******  onPause");
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        Log.w(getClass().toString(), "*******  onCreateView");

        // Each object is created only when null, so if the view is created again for the same
        // fragment instance the handler, runnable, helper and receiver carry over rather than
        // being duplicated.
        if (playbackHandler == null) {
            playbackHandler = new Handler();
        }

        if (playbackRunnable == null) {
            playbackRunnable = new PlaybackRunnable();
        }

        if (audioServiceHelper == null) {
            audioServiceHelper = new AudioServiceHelper(this, "bibleAudio");
        }

        // The receiver is registered once for five actions and unregistered in onDestroy, so it
        // keeps receiving broadcasts while the fragment is stopped.
        if (localBroadcastReceiver == null) {
            localBroadcastReceiver = new LocalBroadcastReceiver();

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(requireActivity());
            broadcastManager.registerReceiver(localBroadcastReceiver, new IntentFilter("downloadQueued"));
            broadcastManager.registerReceiver(localBroadcastReceiver, new IntentFilter("downloadProgress"));
            broadcastManager.registerReceiver(localBroadcastReceiver, new IntentFilter("downloadFinished"));
            broadcastManager.registerReceiver(localBroadcastReceiver, new IntentFilter("downloadFailed"));
            broadcastManager.registerReceiver(localBroadcastReceiver,
                                              new IntentFilter(PAUSE_BIBLE_AUDIO_REQUESTED_EVENT));
        }

        View rootView = inflater.inflate(R.layout.activity_tv_bible, container, false);

        positionButton = rootView.findViewById(R.id.tv_bible_position_button);
        // Opens the fast picker with the selected position; its result comes back through
        // _activityLauncher.
        positionButton.setOnClickListener(this::onFastPickerClick);
        recyclerView = rootView.findViewById(R.id.tv_bible_recycler_view);

        playButton = rootView.findViewById(R.id.tv_bible_play_button);

        downloadProgressContainer = rootView.findViewById(R.id.tv_bible_download_progress_container);
        downloadProgressBar = rootView.findViewById(R.id.tv_bible_download_progress_bar);

        ImageButton previousChapterButton = rootView.findViewById(R.id.tv_bible_previous_chapter_button);
        previousChapterButton.setOnClickListener(v -> onPreviousSectionClick());

        ImageButton rewindButton = rootView.findViewById(R.id.tv_bible_previous_verse_button);
        rewindButton.setOnClickListener(v -> onRewindClick());

        playButton.setOnClickListener(v -> onPlayClick());

        ImageButton fastForwardButton = rootView.findViewById(R.id.tv_bible_next_verse_button);
        fastForwardButton.setOnClickListener(v -> onFastForwardClick());

        ImageButton nextChapterButton = rootView.findViewById(R.id.tv_bible_next_chapter_button);
        nextChapterButton.setOnClickListener(v -> onNextSectionClick());

        // The launcher sends results to this fragment's onActivityResult.
        _activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.w(getClass().toString(), "*******  onStart");

        // Every start asks for focus again after onStop released it, and resets both focus flags
        // so play is allowed.
        requestAudioFocus();

        // Check if current Bible is the recommended Bible from Dynamic Menu
        checkForRecommendedBible();

        // Update menu with latest and then check if current Bible is the recommended Bible from Dynamic Menu
        updateMenu();

        // MediaSession
        TvMediaSessionManager tvMediaSessionManager = Managers.get(TvMediaSessionManager.class);
        // The session is made active with the remote callback on every start and made inactive in
        // onDestroy.
        tvMediaSessionManager.initialize();
        tvMediaSessionManager.setActive(true);
        tvMediaSessionManager.setCallback(sessionCallback);
        tvMediaSessionManager.setMediaSessionActivity(TvMainActivity.class);

        // On the first start the services must bind before restore can run, which checkIfStarted
        // then does. On later starts the bindings already exist, so the page is reloaded directly.
        if (!activityStarted) {

            // Listen for events from services
            bindServices();
        } else {

            // We already have services so restore
            restore();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Consumes the flag at once so only the onPause that stopped playback triggers one
        // restart. play still returns early if focus is lost.
        if (resumeAudioOnFragmentResume) {
            resumeAudioOnFragmentResume = false;
            play();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        AudioManager audioManager = (AudioManager)requireActivity().getSystemService(Context.AUDIO_SERVICE);
        // Releases audio focus so other apps can play while the fragment is stopped; onStart
        // requests it again.
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.w(getClass().toString(), "*******  onPause");

        // Pauses only when the helper reports playback and records that fact, so a pause and
        // resume of the screen continues the audio.
        if (audioServiceHelper != null && audioServiceHelper.isPlaying()) {
            pause();
            resumeAudioOnFragmentResume = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.w(getClass().toString(), "*******  onDestroy");

        // Unbind from audio service
        if (audioServiceHelper != null) {
            // Each resource is released and its field set to null, so the null checks elsewhere
            // stop any later use after destruction.
            audioServiceHelper.disconnect(getActivity());
            audioServiceHelper = null;
        }

        if (downloadServiceConnection != null) {
            requireActivity().unbindService(downloadServiceConnection);
            downloadServiceConnection = null;
        }

        if (localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(localBroadcastReceiver);
            localBroadcastReceiver = null;
        }

        // Clear all disposables
        _compositeDisposable.dispose();

        // MediaSession
        Managers.get(TvMediaSessionManager.class).setActive(false);

        // Cleared so a later start binds the services again, because the bindings above were
        // released.
        activityStarted = false;
    }

    // region AudioServiceHelper.IAudioServiceHelper Implementation

    @SuppressLint("SwitchIntDef")
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.w(getClass().toString(), "*******  onAudioFocusChange: " + focusChange);

        // Any focus value not listed here is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                // A gain re-enables play and resumes audio only if a loss had paused this
                // fragment's own playback. For example a transient loss during a notification
                // sound followed by a gain restarts the verse.
                lostAudioFocus = false;
                if (shouldResumeAudio) {
                    play();
                    shouldResumeAudio = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Every kind of loss, the duck case included, pauses Bible audio when it is
                // playing. lostAudioFocus is set even when nothing was playing, so play refuses
                // until a gain arrives.
                if (audioServiceHelper != null && audioServiceHelper.isMyAudioPlaying("bible")) {
                    // Focus lost temporarily, so pause the audio while it's lost
                    pause();
                    shouldResumeAudio = true;
                }
                lostAudioFocus = true;
                break;
        }
    }

    @Override
    public void onAudioServiceConnected() {
        // Either service connecting can trigger the first restore, because checkIfStarted runs it
        // only once.
        checkIfStarted();

        Log.w(getClass().toString(), "*******  onAudioServiceConnected");
    }

    @Override
    public void onAudioServiceDisconnected() {
        Log.w(getClass().toString(), "*******  onAudioServiceDisconnected");
    }

    @Override
    public void onAudioServiceCommand(@NonNull String action, @NonNull String audioType,
                                      @NonNull String audioID, @NonNull String track, @NonNull String tag, int groupID) {
        // Only the action and audio type drive behaviour; the remaining arguments are passed along
        // or not used by the handler.
        handleAudioCommand(action, audioType, audioID, track);
    }

    // endregion

    // region TvFocusHelper Implementation

    @Override
    public void requestDefaultViewFocus() {
        // The position button receives default focus when the TV screen asks for it.
        positionButton.requestFocus();
    }

    // endregion

    // region ActivityResultCallback Implementation

    @Override
    public void onActivityResult(ActivityResult result) {
        // Only a successful result that carries data changes the page; a cancelled picker leaves
        // the current chapter as it is.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            BiblePosition positionStart = result.getData().getParcelableExtra("positionStart");

            // Make sure we aren't out of bounds
            if (positionStart != null) {
                // Negative indices are raised to 0, so for example a returned verse of -1 opens
                // the chapter at its first verse.
                positionStart.book = Math.max(positionStart.book, 0);
                positionStart.chapter = Math.max(positionStart.chapter, 0);
                positionStart.verse = Math.max(positionStart.verse, 0);

                // Analytics
                AnalyticsTracker.Tracker().sendEventWithCategory("bible", "fast picker",
                                                                 positionStart.toFormalName(), 0);
            }

            // loadText applies the billing check, so a picked position that is not allowed shows
            // the license path instead.
            loadText(positionStart);
        }
    }

    // endregion

    // region Events

    public void onFastPickerClick(View view) {
        // Hands the picker the selected position as its starting point; it needs loadText to have
        // filled positions, or get throws.
        Intent intent = new Intent(getActivity(), TvFastPickerActivity.class);
        intent.putExtra("positionStart", positions.get(currentVerse));
        _activityLauncher.launch(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.w(getClass().toString(), "*******  onKeyDown: " + keyCode + " " + event);

        // Handles the TV remote's media keys: play/pause toggles, while fast forward and rewind
        // step one verse. It returns false for any other key so the caller can handle it.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            onPlayClick();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            goToNext();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            goToPrevious();
            return true;
        }

        return false;
    }

    // endregion

    private void updateMenu() {

        // Does nothing when no login manager instance is available. Both callback paths re-run the
        // recommended-Bible check, on fresh menu data after success and on cached data after an
        // error.
        final LoginManager loginManager = LoginManager.manager();

        if (loginManager != null) {
            loginManager.checkForUpdatedDefaultMenu(new ManagerHelper.CallbackUIWithResult<Boolean>() {

                @Override
                public void onSuccess(Boolean result) {

                    // We have the latest dynamic menu so check if current bible is the recommended bible.
                    checkForRecommendedBible();
                }

                @Override
                public void onError(int errorCode, String message) {

                    // Check if current bible is the recommended bible anyway (should we have network issue).
                    checkForRecommendedBible();
                }
            });
        }
    }

    /**
     * Acts only when a dynamic menu names a non-empty recommended Bible and the current Bible has
     * an identifier that differs from it. An installed recommended Bible becomes current and the
     * page reloads; otherwise it is downloaded and installed.
     */
    private void checkForRecommendedBible() {

        // Don't auto-install a bible if we are already installing one.
        if (installingBible) {
            return;
        }

        // Check if we have a dynamic default menu
        DynamicMenu menu = OrganizationSettings.getDynamicMenu();

        if (menu != null) {

            // Check if the menu is pointing to a recommended Bible
            String recommendedBibleId = menu.getRecommendedBibleId();

            if (!TextUtils.isEmpty(recommendedBibleId)) {

                Library library = Library.manager();
                Bible currentBible = library.getCurrentBible();

                if (currentBible != null) {
                    String currentBibleID = currentBible.getIdentifier();

                    if (currentBibleID != null) {

                        // check if the current bible selected it different  than the recommended bible
                        if (!currentBibleID.equals(recommendedBibleId)) {

                            // The current bible selected is different from the recommended bible.
                            // Install the recommended bible if not already installed.
                            Bible recommendedBible = library.getBible(recommendedBibleId);
                            // A non-null result means the recommended Bible is already in the
                            // library, so switching needs no download.
                            if (recommendedBible != null) {

                                // The recommended bible is already be installed so make it the selected Bible
                                library.setCurrentBible(recommendedBible);

                                // Force a page reload since Bible changed
                                restore();
                            } else {

                                // The install switches the current Bible and reloads the page when
                                // it finishes.
                                installBible(recommendedBibleId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled, fetches the content item, and then
     * installs it on a background thread. It selects the new Bible and reloads on the main thread.
     * Every failure path dismisses the dialog and clears installingBible.
     */
    private void installBible(final String bibleId) {

        // Progress dialog
        final ProgressDialog downloadProgressDialog = new ProgressDialog(requireContext());
        downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadProgressDialog.setMessage(getString(R.string.preparing_to_download_bible_msg));
        downloadProgressDialog.setIndeterminate(false);
        downloadProgressDialog.setCancelable(false);
        downloadProgressDialog.setMax(100);
        downloadProgressDialog.show();

        // Don't auto-install a bible if we are already installing one.
        installingBible = true;

        Managers.get(LoginManager.class).getAppContentItemAsync(bibleId, new ManagerHelper.CallbackUIWithProgressAndResult<BibleAppContentItem>() {
            @Override
            public void onStart(BibleAppContentItem object) {

                // The dialog message switches to the item's name once the download starts.
                downloadProgressDialog.setMessage(getString(R.string.downloading_bible_message_format, object.getName()));
            }

            @Override
            public void onProgress(BibleAppContentItem object, float progress) {

                // With setMax(100) the progress value is treated as a percentage, and the cast
                // truncates it, so 42.7 shows as 42.
                downloadProgressDialog.setProgress((int)progress);
            }

            @Override
            public void onSuccess(final BibleAppContentItem result) {

                // After the download the dialog becomes an indeterminate spinner, because the
                // install step reports no progress.
                downloadProgressDialog.setMessage(getString(R.string.installing_new_bible_format, result.getName()));
                downloadProgressDialog.setProgress(100);
                downloadProgressDialog.setIndeterminate(true);
                downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                downloadProgressDialog.setCancelable(false);

                // Installing reads the downloaded file, so it runs on the io scheduler, and the
                // result is observed on the main thread where dialogs and views can be touched.
                Disposable disposable = Single.fromCallable(() -> {

                    // Analytics
                    AnalyticsTracker.Tracker().sendEventWithCategory("available bibles", "download", result.getName(), 0);

                    // Install the bible locally.
                    Managers.get(Library.class).installBible(result.getLocalFile());

                    return true;
                })
                                             .subscribeOn(Schedulers.io())
                                             .observeOn(AndroidSchedulers.mainThread())
                                             .subscribe(result1 -> {

                                                 // Set the recommended bible as selected bible.
                                                 Library library = Library.manager();
                                                 // The Bible is looked up by id only after the
                                                 // install, because before then getBible returned
                                                 // null for it.
                                                 Bible bible = library.getBible(bibleId);
                                                 library.setCurrentBible(bible);

                                                 // Dismiss the progress dialog.
                                                 downloadProgressDialog.dismiss();

                                                 // We are done installing.
                                                 installingBible = false;

                                                 // Force a page reload since Bible changed
                                                 restore();
                                             }, throwable -> {
                                                 // An install failure only logs and closes the
                                                 // dialog, unlike a download failure, which also
                                                 // shows an alert.
                                                 Log.w(getClass().toString(), "Failed to install bible", throwable);

                                                 // Dismiss the progress dialog.
                                                 downloadProgressDialog.dismiss();

                                                 // We are done installing.
                                                 installingBible = false;
                                             });

                // Added so that onDestroy disposes the task along with its callbacks.
                _compositeDisposable.add(disposable);
            }

            @Override
            public void onError(int error, String errorDescription) {

                // Dismiss the progress dialog.
                downloadProgressDialog.dismiss();

                // We are done installing.
                installingBible = false;

                // Shows the description reported by the content fetch to the user.
                new AlertDialog.Builder(requireContext()).setTitle(getString(R.string.error_downloading_bible))
                                                         .setMessage(errorDescription)
                                                         .setIcon(android.R.drawable.ic_dialog_alert)
                                                         .setPositiveButton(getString(R.string.ok), null)
                                                         .show();
            }
        });
    }

    /**
     * On API 26 and newer focus is requested with a media/music AudioFocusRequest; older versions
     * use the stream-based overload. Both register this fragment as the listener. The flags are
     * reset whatever the request returns.
     */
    private void requestAudioFocus() {
        Log.w(getClass().toString(), "*******  requestAudioFocus");
        AudioManager otherAudioManager = (AudioManager)requireActivity().getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                                                                           .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                                                           .build();

            AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(
                    audioAttributes).setOnAudioFocusChangeListener(this).build();

            otherAudioManager.requestAudioFocus(audioFocusRequest);
        } else {
            otherAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        lostAudioFocus = false;
        shouldResumeAudio = false;
    }

    private void onPreviousSectionClick() {
        goToPreviousSection(false);
    }

    private void onRewindClick() {
        goToPrevious();
    }

    private void onFastForwardClick() {
        goToNext();
    }

    private void onNextSectionClick() {
        goToNextSection();
    }

    /**
     * Toggles playback based on whether the helper reports audio of type "bible" as playing.
     */
    private void onPlayClick() {
        if (!audioServiceHelper.isMyAudioPlaying("bible")) {
            play();
        } else {
            pause();
        }
    }

    /**
     * Plays only when focus is held, positions is loaded and currentVerse is in range, and only
     * for testaments that have audio. Audio that is not owned opens the purchase screen, a missing
     * file starts a download, and when timing marks fail to load nothing plays.
     */
    private void play() {
        if (lostAudioFocus) {
            return;
        }

        if (positions != null && currentVerse > -1 && currentVerse < positions.size()) {
            BiblePosition biblePosition = positions.get(currentVerse);
            Library library = Managers.get(Library.class);
            Bible bible = library.getCurrentBible();
            Chapter chapter = bible.getChapter(biblePosition);
            Book book = chapter.getBook();
            // bible is reassigned from the testament so that the analytics parameters and titles
            // come from the Bible that owns this chapter.
            bible = book.getTestament().getBible();
            if (book.getTestament().hasAudio()) {
                if (!isAudioOwned(biblePosition)) {
                    showPurchaseOptions("audio");
                } else {
                    String audioFile = chapter.getAudioFile();
                    if (FileUtils.exists(audioFile)) {
                        timingMarks = getTimingMarks(chapter);
                        if (timingMarks != null) {
                            // Chapter numbers in a position start at 0, so chapter 0 of a book is
                            // shown as "Book 1".
                            String name = String.format(Locale.US, "%s %d", book.getName(), biblePosition.chapter + 1);
                            Bundle userParams = new Bundle();
                            userParams.putString("bible_id", bible.getIdentifier());
                            userParams.putString("bible_translation", bible.getTranslation());
                            userParams.putString("bible_language", bible.getLanguage());
                            userParams.putString("bible_name", bible.getName());
                            boolean loaded = audioServiceHelper.load(chapter.getAudioFile(), "bible",
                                                                     book.getTestament().getAudioID(), "bible player", name, userParams, true);
                            if (loaded) {
                                // Jump to the current verse
                                int currentPosition = getCurrentPositionTime();
                                audioServiceHelper.play(currentPosition, bible.getPositionTitle(biblePosition, Bible.PositionTitleFormat.FULL));

                                // Tells the media session that audio is playing and that pause is
                                // the available action.
                                Managers.get(TvMediaSessionManager.class)
                                        .setPlaybackState(PlaybackState.STATE_PLAYING, 0, PlaybackState.ACTION_PAUSE);
                            }
                        }
                    } else {
                        downloadAudio(biblePosition);
                    }
                }
            }
        }
    }

    /**
     * Pauses only when this helper's audio type is loaded, so a pause request does nothing before
     * any Bible audio has been loaded.
     */
    private void pause() {
        if (audioServiceHelper != null && audioServiceHelper.isMyAudioTypeLoaded()) {
            audioServiceHelper.pause(true);
            Managers.get(TvMediaSessionManager.class).setPlaybackState(PlaybackState.STATE_PAUSED, 0, PlaybackState.ACTION_PLAY);
        }
    }

    /**
     * Queues the chapter's audio download when it is owned and not on disk, recording the chapter
     * so that later broadcasts can be matched by file path. It needs downloadService to be bound.
     */
    private void downloadAudio(BiblePosition biblePosition) {

        Library library = Managers.get(Library.class);
        Bible bible = library.getCurrentBible();
        Chapter chapter = bible.getChapter(biblePosition);
        if (!isAudioOwned(biblePosition)) {
            return;
        }

        // If the audio has already been downloaded, ignore the request
        if (FileUtils.exists(chapter.getAudioFile())) {
            return;
        }

        downloadingChapter = chapter;
        downloadService.download(chapter.getBook().getTestament().getAudioID(), chapter.getAudioFile(),
                                 bible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL_STANDARD),
                                 bible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL), bible);
    }

    /**
     * Audio counts as owned when the position is free or when the product id of the testament's
     * audio has been purchased.
     */
    private boolean isAudioOwned(BiblePosition biblePosition) {
        BillingManager billingManager = Managers.get(BillingManager.class);
        Bible bible = Managers.get(Library.class).getCurrentBible();
        String productIdentifier = bible.getChapter(biblePosition).getBook().getTestament().getAudioID();
        return billingManager.isFree(biblePosition) || billingManager.isOwned(productIdentifier);
    }

    /**
     * Opens the purchase screen; play passes the "audio" mode.
     */
    private void showPurchaseOptions(String mode) {
        Intent iapIntent = new Intent(getActivity(), TvBiblePurchaseActivity.class);
        iapIntent.putExtra("mode", mode);
        startActivity(iapIntent);
    }

    /**
     * Reopens the last stored position. With none stored, it opens the default book, or book 0
     * when that setting is absent, at chapter 0 and verse 0.
     */
    private void restore() {
        BiblePosition lastPosition = UserSettings.getObject("currentBiblePosition", BiblePosition.class);
        if (lastPosition == null) {
            // default last position to the start of the default book
            int defaultBook = AppSettings.getInt("defaultBook", 0);
            lastPosition = new BiblePosition(defaultBook, 0, 0);
        }

        loadText(lastPosition);
    }

    /**
     * When billing allows the position, the display position is mapped to file order to find the
     * chapter. The verse list and positions are rebuilt, a new adapter is set and a verse is
     * selected. The verse number of the position is used directly as the list index.
     */
    private void loadText(BiblePosition biblePosition) {
        BillingManager billingManager = Managers.get(BillingManager.class);
        if (billingManager.canJumpToBiblePosition(biblePosition)) {
            // Nothing is loaded until the view exists, because selectVerse needs the recycler view
            // and the position button.
            if (recyclerView != null) {
                Library library = Managers.get(Library.class);
                Bible bible = library.getCurrentBible();
                Chapter chapter = bible.getChapter(bible.map(biblePosition, Bible.MapDirection.DISPLAY_TO_FILE));
                verses = chapter.getVerses();
                // Positions are rebuilt together with verses so the two lists stay parallel.
                positions = chapter.getVerseBiblePositions(true);
                VersesAdapter adapter = new VersesAdapter(getActivity(), verses);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                recyclerView.setAdapter(adapter);

                // Make sure there are no negative indices
                int verse = Math.max(biblePosition.verse, 0);
                selectVerse(verse, false);
            }
        } else {

            // The position can't be opened. If the current bible is NKJV, alert the user.
            Library library = Library.manager();
            Bible bible = library.getCurrentBible();
            if (bible != null) {

                String translation = bible.getTranslation();
                // Only one translation code gets an alert; any other blocked position leaves the
                // current text showing without a message.
                if (translation.equalsIgnoreCase("nkjv")) {

                    // alert the user.
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.license_unavailable_title)
                                                          .setMessage(R.string.license_unavailable_description)
                                                          .setPositiveButton(getString(R.string.ok),
                                                                             (dialog, which) -> {
                                                                                 // Response from the "Ok" alert.

                                                                                 // Load the text of the first free book
                                                                                 int[] freeBooks = AppSettings.getIntArray("freeBooks");
                                                                                 // Pressing OK loads the first free book at chapter 0
                                                                                 // and verse 0; an empty free book list leaves the
                                                                                 // screen as it is.
                                                                                 if (freeBooks.length > 0) {

                                                                                     BiblePosition position = new BiblePosition(
                                                                                             freeBooks[0], 0, 0);
                                                                                     loadText(position);
                                                                                 }
                                                                             })
                                                          .create()
                                                          .show();
                }
            }
        }
    }

    /**
     * Moves one verse forward inside the chapter, or moves to the next chapter from the last
     * index. When audio is playing it pauses, selects and plays again, so the audio seeks to the
     * new verse's timing mark.
     */
    private void goToNext() {
        if (verses != null && !verses.isEmpty()) {
            if (currentVerse < verses.size() - 1) {
                ++currentVerse;
                if (audioServiceHelper.isMyAudioPlaying("bible")) {
                    pause();
                    selectVerse(currentVerse, true);
                    play();
                } else {
                    selectVerse(currentVerse, true);
                }
            } else {
                goToNextSection();
            }
        }
    }

    /**
     * Moves one verse back, or from index 0 moves to the previous chapter and lands on its last
     * verse.
     */
    private void goToPrevious() {
        if (verses != null && !verses.isEmpty()) {
            // The upper bound also sends an out-of-range index to the previous chapter rather than
            // decrementing it.
            if (currentVerse > 0 && currentVerse < verses.size()) {
                --currentVerse;
                if (audioServiceHelper.isMyAudioPlaying("bible")) {
                    pause();
                    selectVerse(currentVerse, true);
                    play();
                } else {
                    selectVerse(currentVerse, true);
                }
            } else {
                goToPreviousSection(true);
            }
        }
    }

    /**
     * Finds the current chapter from the first position in the list rather than from currentVerse,
     * then opens the following chapter at its start. At the last chapter getNextChapter returns
     * null and nothing changes. Playback continues if it was running.
     */
    private void goToNextSection() {
        if (positions != null && !positions.isEmpty()) {
            Library library = Managers.get(Library.class);
            Bible bible = library.getCurrentBible();
            Chapter chapter = bible.getChapter(bible.map(positions.get(0), Bible.MapDirection.DISPLAY_TO_FILE));
            chapter = bible.getNextChapter(chapter);
            if (chapter != null) {
                // The chapter's start position is mapped from file order back to display order,
                // which is what loadText expects.
                BiblePosition position = bible.map(bible.getPosition(chapter), Bible.MapDirection.FILE_TO_DISPLAY);

                // If we are playing, re-load the audio for the next chapter and continue playing
                boolean shouldPlay = false;
                if (audioServiceHelper.isMyAudioPlaying("bible")) {
                    pause();
                    shouldPlay = true;
                }

                loadText(position);

                if (shouldPlay) {
                    play();
                }
            }
        }
    }

    /**
     * Opens the previous chapter at verse 0, or at its last verse when atEnd is set; a chapter
     * with 31 verses gives verse 30. At the first chapter nothing changes.
     */
    private void goToPreviousSection(boolean atEnd) {
        if (positions != null && !positions.isEmpty()) {
            Library library = Managers.get(Library.class);
            Bible bible = library.getCurrentBible();
            Chapter chapter = bible.getChapter(bible.map(positions.get(0), Bible.MapDirection.DISPLAY_TO_FILE));
            chapter = bible.getPreviousChapter(chapter);
            if (chapter != null) {
                int verse = 0;
                if (atEnd) {
                    verse = chapter.getVerseCount() - 1;
                }

                BiblePosition position = bible.map(bible.getPosition(chapter), Bible.MapDirection.FILE_TO_DISPLAY);

                // If we are playing, re-load the audio for the previous chapter and continue playing
                boolean shouldPlay = false;
                if (audioServiceHelper.isMyAudioPlaying("bible")) {
                    pause();
                    shouldPlay = true;
                }

                // loadText replaces positions only when billing lets the chapter open, so the same
                // list object means nothing changed and no verse should be selected.
                List<BiblePosition> shownPositions = positions;
                loadText(position);

                // Jump to the verse, only when loadText opened the previous chapter
                if (positions != shownPositions && verse < positions.size()) {
                    selectVerse(verse, false);
                }

                if (shouldPlay) {
                    play();
                }
            }
        }
    }

    /**
     * Sets currentVerse, moves the adapter highlight, scrolls, and writes the full title on the
     * position button. It stores the position for restore to read later. It needs loadText to have
     * set the adapter and layout manager, or requireNonNull throws.
     */
    private void selectVerse(int verse, boolean smoothScroll) {
        currentVerse = verse;
        Objects.requireNonNull((VersesAdapter)recyclerView.getAdapter()).selectVerse(currentVerse);
        LinearLayoutManager linearLayoutManager = Objects.requireNonNull((LinearLayoutManager)recyclerView.getLayoutManager());

        if (smoothScroll) {
            linearLayoutManager.smoothScrollToPosition(recyclerView, null, verse);
        } else {
            linearLayoutManager.scrollToPosition(currentVerse);
        }

        Library library = Managers.get(Library.class);
        Bible bible = library.getCurrentBible();
        BiblePosition position = positions.get(currentVerse);
        String positionFullTitle = bible.getPositionTitle(position, Bible.PositionTitleFormat.FULL);
        // Puts spaces around the colon, so a title such as "Book 3:16" shows as "Book 3 : 16".
        positionFullTitle = positionFullTitle.replace(":", " : ");
        positionButton.setText(positionFullTitle);

        // Store last position
        UserSettings.setObject("currentBiblePosition", position);
    }

    /**
     * Gives the length of the current verse as the difference between consecutive timing marks.
     * For example, marks {0, 5000, 12000, 20000} and verse 1 give 7000. It returns 0 when marks
     * are missing or the verse has no following mark.
     */
    private int getCurrentPositionDuration() {
        boolean playChapterExtras = UserSettings.getBoolean("playChapterExtras");
        if (currentVerse >= 0 && currentVerse < positions.size()) {
            BiblePosition position = positions.get(currentVerse);
            if (timingMarks != null && position.verse < timingMarks.length - 1) {
                // When the chapter has fewer positions than mark intervals, the last position
                // covers two intervals. With 5 marks, 3 positions and verse 2 the result is
                // marks[4] - marks[2].
                if (positions.size() < timingMarks.length - 1 && position.verse == positions.size() - 1) {
                    // Fewer verses than timing marks: the last verse spans two marks
                    return timingMarks[position.verse + 2] - timingMarks[position.verse];
                } else if (position.verse == 0 && playChapterExtras) {
                    // The first verse also includes the chapter extras from the start
                    return timingMarks[position.verse + 1];
                } else {
                    // With marks[1]=8000 and chapter extras on, verse 0 lasts 8000, measured from
                    // the very start of the audio.
                    return timingMarks[position.verse + 1] - timingMarks[position.verse];
                }
            }
        }

        return 0;
    }

    /**
     * Gives where the current verse starts in the audio, which is its own timing mark. With
     * chapter extras on, verse 0 starts at 0 so the extras before marks[0] are played. It returns
     * 0 when no verse is selected.
     */
    private int getCurrentPositionTime() {
        if (positions != null && currentVerse > -1 && currentVerse < positions.size()) {
            BiblePosition position = positions.get(currentVerse);
            boolean playChapterExtras = UserSettings.getBoolean("playChapterExtras");
            // With chapter extras, the first verse starts at the beginning of the audio
            if (!playChapterExtras || position.verse != 0) {
                return timingMarks[position.verse];
            }
        }

        return 0;
    }

    /**
     * Returns null when the timing mark file cannot be read, and play then skips playback.
     */
    private int[] getTimingMarks(Chapter chapter) {
        int[] result = null;
        try {
            result = TimingMarkUtils.load(chapter.getTMFile());
        } catch (IOException e) {
            Log.w(getClass().toString(), "Failed to load timing marks", e);
        }
        return result;
    }

    /**
     * Connects the audio helper and binds the download service with BIND_AUTO_CREATE, which starts
     * the service if it is not running. Both connection callbacks lead to checkIfStarted.
     */
    private void bindServices() {
        if (audioServiceHelper != null) {
            audioServiceHelper.connect(getActivity(), this);
        }

        // Create connection and bind to download service
        downloadServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The binder is cast to the service's own binder type to reach the service
                // instance.
                DownloadService.DownloadServiceBinder binder = (DownloadService.DownloadServiceBinder)service;
                downloadService = binder.getService();
                if (downloadService != null) {
                    checkIfStarted();
                }
            }
        };
        requireActivity().bindService(new Intent(getActivity(), DownloadService.class), downloadServiceConnection,
                                      Context.BIND_AUTO_CREATE);
    }

    /**
     * Runs restore only once per started lifecycle, however many services connect.
     */
    private void checkIfStarted() {
        if (!activityStarted) {
            activityStarted = true;
            restore();
        }
    }

    /**
     * Dispatches service commands only for the "bibleAudio" type, matched without regard to case.
     * A command for any other audio type pauses Bible audio, so two players do not sound at once.
     */
    private void handleAudioCommand(String action, String audioType, String type, String additional) {
        if (audioServiceHelper != null && audioType.equalsIgnoreCase("bibleAudio")) {
            switch (action) {
                case "audioPlaying":
                    handleAudioPlaying();
                    break;
                case "audioPause":
                    pause();
                    break;
                case "audioStop":
                    // Stop pauses through this fragment, which also updates the media session, and
                    // then asks the helper to pause playing.
                    pause();
                    audioServiceHelper.pausePlaying();
                    break;
                case "audioFinished":
                    handleAudioFinished();
                    break;
                case "audioPaused":
                    handleAudioPaused();
                    break;
                case "audioPlay":
                    play();
                    break;
                case "audioPrevious":
                    goToPreviousSection(false);
                    break;
                case "audioNext":
                    goToNextSection();
                    break;
                // Remote rewind and fast forward step one verse, while previous and next move by
                // chapter.
                case "audioRW": // Previous Verse button
                    goToPrevious();
                    break;
                case "audioFF": // Next Verse button
                    goToNext();
                    break;
            }
        } else {
            pause();
        }
    }

    /**
     * Shows the progress bar at 0 only for the file this fragment requested.
     */
    private void handleDownloadQueued(String localFile) {
        if (downloadingChapter != null && downloadingChapter.getAudioFile().equals(localFile)) {
            downloadProgressContainer.setVisibility(View.VISIBLE);
            downloadProgressBar.setProgress(0);
        }
    }

    private void handleDownloadProgress(String localFile, int progress) {
        if (downloadingChapter != null && downloadingChapter.getAudioFile().equals(localFile)) {
            downloadProgressBar.setProgress(progress);
        }
    }

    /**
     * Only the download this fragment requested is handled. play() checks again that the file
     * exists before it plays.
     */
    private void handleDownloadFinished(String localFile) {
        if (downloadingChapter == null || !downloadingChapter.getAudioFile().equals(localFile)) {
            return;
        }
        // The container is hidden and the record cleared before play runs again, which now finds
        // the file and starts the chapter.
        downloadProgressContainer.setVisibility(View.INVISIBLE);
        downloadingChapter = null;
        play();
    }

    /**
     * Failures are not matched by file, so any failure hides the progress bar, but the alert
     * appears only while this fragment has a download pending.
     */
    private void handleDownloadError(String errorMessage) {
        downloadProgressContainer.setVisibility(View.INVISIBLE);
        if (downloadingChapter != null) {
            new AlertDialog.Builder(requireContext()).setMessage(errorMessage)
                                                     .setPositiveButton(getString(R.string.ok), null)
                                                     .show();
        }
        downloadingChapter = null;
    }

    /**
     * Shows the pause icon and schedules the next verse for when the current one ends. The delay
     * is the verse length minus the time already played: length 7000, audio at 14000 and verse
     * start 12000 give a delay of 5000.
     */
    private void handleAudioPlaying() {
        playButton.setImageResource(R.drawable.ic_media_pause);

        if (positions != null && currentVerse > -1 && currentVerse < positions.size()) {
            // Schedule an action to move to the next verse when the current verse is complete
            BiblePosition position = positions.get(currentVerse);
            boolean playChapterExtras = UserSettings.getBoolean("playChapterExtras");
            // The last position is the verse whose mark starts the final interval, at index length
            // - 2.
            boolean lastPosition = position.verse == timingMarks.length - 2;

            // With chapter extras, nothing is scheduled after the last position
            if (!lastPosition || !playChapterExtras) {
                int positionDuration = getCurrentPositionDuration();
                int currentPosition = audioServiceHelper.getCurrentPosition() - getCurrentPositionTime();
                // The elapsed time is subtracted only when positive, so playback before the
                // verse's mark keeps the full length.
                if (currentPosition > 0) {
                    positionDuration -= currentPosition;
                }

                // Schedule an action to move to the next position when this finishes
                playbackHandler.postDelayed(playbackRunnable, positionDuration);

                updateMediaSession();
            }
        }
    }

    /**
     * Shows the play icon and cancels any pending tick so the highlight stops moving while paused.
     */
    private void handleAudioPaused() {
        playButton.setImageResource(R.drawable.ic_media_play);

        // Cancel the next position action
        if (playbackHandler != null && playbackRunnable != null) {
            // Removing the pending tick matters because PlaybackRunnable would otherwise advance
            // the verse during the pause.
            playbackHandler.removeCallbacks(playbackRunnable);
        }
    }

    /**
     * Shows the play icon. When the audio ends on the last verse it opens the next chapter and
     * plays it explicitly, because goToNextSection resumes only audio that is still playing.
     */
    private void handleAudioFinished() {
        playButton.setImageResource(R.drawable.ic_media_play);

        // If we were playing through the end of the audio, automatically skip to the next section and play
        if (positions != null && currentVerse == positions.size() - 1) {
            goToNextSection();
            play();
        }
    }

    /**
     * Sends the current verse's full title and the Bible's name to the media session, for display
     * on the TV's playback surfaces.
     */
    private void updateMediaSession() {
        TvMediaSessionManager tvMediaSessionManager = Managers.get(TvMediaSessionManager.class);
        Library library = Managers.get(Library.class);
        Bible bible = library.getCurrentBible();
        String title = bible.getPositionTitle(positions.get(currentVerse), Bible.PositionTitleFormat.FULL);
        String text = bible.getName();
        tvMediaSessionManager.updateMetadata(title, text);
    }

    /**
     * One tick of verse-by-verse playback: it advances currentVerse and reposts itself with the
     * new verse's length. On the last index it does nothing, so no further ticks are scheduled.
     */
    private class PlaybackRunnable implements Runnable {

        @Override
        public void run() {
            // Move to the next verse and play if we aren't at the end
            if (currentVerse < verses.size() - 1) {
                ++currentVerse;
                Library library = Managers.get(Library.class);
                Bible bible = library.getCurrentBible();
                BiblePosition nextPosition = positions.get(currentVerse);
                BiblePosition previousPosition = positions.get(currentVerse - 1);
                Chapter chapter1 = bible.getChapter(nextPosition);
                Chapter chapter2 = bible.getChapter(previousPosition);

                // Only continue within the same chapter and with consecutive verses
                if (chapter1 == chapter2 && nextPosition.verse == previousPosition.verse + 1) {
                    selectVerse(currentVerse, true);
                    updateMediaSession();

                    // Chained scheduling: each tick queues the next one from the new verse's
                    // length, and handleAudioPaused removes it.
                    playbackHandler.postDelayed(this, getCurrentPositionDuration());

                    if (audioServiceHelper != null && audioServiceHelper.isMyAudioTypeLoaded()) {
                        // The helper's track title is updated only while its Bible audio is
                        // loaded.
                        audioServiceHelper.updateTrack(bible.getPositionTitle(nextPosition, Bible.PositionTitleFormat.FULL));
                    }
                } else {
                    // We are playing across chapters so stop and move to the next
                    pause();
                    // Posting queues play on the handler instead of calling it inside this tick.
                    playbackHandler.post(TvBibleFragment.this::play);
                }
            }
        }
    }

    /**
     * Binds each verse's number and text and marks one row as selected. It works on its own copy
     * of the list, so later changes to the fragment's list do not reach it.
     */
    private static class VersesAdapter extends RecyclerView.Adapter<VerseViewHolder> {

        private final List<Verse> verses;
        private final LayoutInflater inflater;
        private int selectedVerse;

        public VersesAdapter(Context context, List<Verse> verses) {
            inflater = LayoutInflater.from(context);
            // The copy is shallow: the list is new but the Verse objects are shared.
            this.verses = new ArrayList<>(verses);
        }

        @NonNull
        @Override
        public VerseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.tv_bible_text_item, parent, false);
            return new VerseViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull VerseViewHolder holder, int position) {
            Verse verse = verses.get(position);

            // The number shown comes from the row index, not from the verse data, so row 0 shows
            // "1.".
            String verseNumber = (position + 1) + ".";
            holder.numberTextView.setText(verseNumber);
            holder.verseTextView.setText(verse.getPlainText());
            // Only the row at selectedVerse is marked selected; selectedVerse starts at 0.
            holder.itemView.setSelected(position == selectedVerse);
        }

        @Override
        public int getItemCount() {
            return verses.size();
        }

        /**
         * Both the old and the new row are notified so the old one loses its selected state and
         * the new one gains it when they are bound again.
         */
        public void selectVerse(int verse) {
            int oldSelectedVerse = selectedVerse;
            selectedVerse = -1;
            notifyItemChanged(oldSelectedVerse);
            selectedVerse = verse;
            notifyItemChanged(selectedVerse);
        }
    }

    /**
     * Holds the number and text views of one verse row so binding does not look them up again.
     */
    private static class VerseViewHolder extends RecyclerView.ViewHolder {

        public final TextView numberTextView;
        public final TextView verseTextView;

        public VerseViewHolder(@NonNull View itemView) {
            super(itemView);

            numberTextView = itemView.findViewById(R.id.tv_bible_verse_number_text_view);
            verseTextView = itemView.findViewById(R.id.tv_bible_verse_text_view);
        }
    }

    // region LocalBroadcastReceiver

    private class LocalBroadcastReceiver extends BroadcastReceiver {

        /**
         * Routes download broadcasts by action, matching file extras against the requested
         * chapter. A progress broadcast without a value reads as 0, and a broadcast with no action
         * is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    case "downloadQueued":
                        handleDownloadQueued(intent.getStringExtra("downloadingFile"));
                        break;
                    case "downloadProgress":
                        handleDownloadProgress(intent.getStringExtra("downloadingFile"),
                                               intent.getIntExtra("downloadProgressValue", 0));
                        break;
                    case "downloadFinished":
                        handleDownloadFinished(intent.getStringExtra("downloadingFile"));
                        break;
                    case "downloadFailed":
                        handleDownloadError(intent.getStringExtra("downloadingMessage"));
                        break;
                    // Lets other parts of the app pause Bible audio by sending this action.
                    case PAUSE_BIBLE_AUDIO_REQUESTED_EVENT:
                        pause();
                        break;
                }
            }
        }
    }

    // endregion
}
