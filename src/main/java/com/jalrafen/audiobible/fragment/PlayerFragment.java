/*
 * Three loaders build the verse list. loadChapter, loadRange and loadPlaylist each set _mode and
 * pass display positions to setPositions, which fills the adapter's parallel header, label and
 * text lists. Each then calls selectVerse, which clamps the index, marks the row and, when asked,
 * saves the state in UserSettings for restore to read back. Moves and jumps share one pattern:
 * pause this player's audio if it is playing, load or select, then play again so the audio starts
 * at the new verse. play() checks the licence, downloads missing chapter audio through
 * DownloadService, loads the chapter's timing marks and starts the service at the verse's mark.
 * While audio plays, PlaybackRunnable is posted on a main-thread handler for the time left in each
 * verse and steps the mark on. Calls that arrive before the view exists are parked in _pendingJump
 * and run from onViewCreated.
 */
package com.jalrafen.audiobible.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.BookmarkEditorActivity;
import com.jalrafen.audiobible.activity.FastPickerActivity;
import com.jalrafen.audiobible.activity.HighlightPickerActivity;
import com.jalrafen.audiobible.activity.UserNoteEditorActivity;
import com.jalrafen.audiobible.app.AudioService;
import com.jalrafen.audiobible.app.AudioServiceHelper;
import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.app.ServiceConnection;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Testament;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.history.HistoryEntry;
import com.jalrafen.audiobible.data.history.HistoryManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.Highlight;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.TimingMarkUtils;
import com.jalrafen.audiobible.view.BookView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Bible reader and player: the verses of the current chapter, reading-plan section or verse
 * range, with the current verse marked, and chapter audio played through the audio service with
 * the mark following the timing marks. Used as MainActivity's Bible tab, as BibleActivity's
 * player and, with playlist arguments, pushed by the reading-plan screens.
 */
public class PlayerFragment extends ToolbarAwareFragment implements TabFragment, AudioServiceHelper.IAudioServiceHelper,
                                                                    ActivityResultCallback<ActivityResult> {

    /**
     * Argument keys read in onViewCreated. A present PLAYLIST_UUID opens that plan at section
     * PLAYLIST_SECTION, from item PLAYLIST_SECTION_VERSE; both default to 0 when absent.
     */
    public static final String PLAYLIST_UUID = "playlistUUID";
    public static final String PLAYLIST_SECTION = "playlistSection";
    public static final String PLAYLIST_SECTION_VERSE = "playlistSectionVerse";

    /**
     * Local broadcast action registered in onCreate; when it arrives, the receiver calls pause().
     */
    public static final String PAUSE_BIBLE_AUDIO_REQUESTED_EVENT = "pauseBibleAudioRequestedEvent";

    // Values of the "currentPlaybackState" setting.
    private static final int MODE_POSITION = 0;
    private static final int MODE_PLAYLIST = 1;
    private static final int MODE_RANGE = 2;

    private final Logger _logger = LoggerFactory.getLogger(PlayerFragment.class);

    /**
     * Registered in onCreate because the activity-result API needs registration before the
     * fragment is started. Results from the fast picker come back to onActivityResult, since this
     * fragment is its callback.
     */
    private ActivityResultLauncher<Intent> _activityLauncher;
    /**
     * Set to null in onDestroy. Play, pause and command handling test for null before using it.
     */
    private AudioServiceHelper _audioServiceHelper;
    /**
     * Stays null until the bind made in onCreate connects; until then downloadAudio returns
     * without downloading.
     */
    private DownloadService _downloadService;
    private ServiceConnection _downloadServiceConnection;
    private LocalBroadcastReceiver _localBroadcastReceiver;
    /**
     * Bound to the main looper so PlaybackRunnable runs on the UI thread and can update views.
     */
    private final Handler _playbackHandler = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so one removeCallbacks call cancels whatever verse step is pending. This
     * happens when positions change, playback pauses or the fragment is destroyed.
     */
    private final PlaybackRunnable _playbackRunnable = new PlaybackRunnable();

    /**
     * Decides what storePosition saves, which audio id this player uses, the toolbar title and
     * what the section buttons move between.
     */
    private int _mode = MODE_POSITION;
    /**
     * Display positions of the rows in order. The adapter's lists are built parallel to it, so row
     * i always shows _positions.get(i).
     */
    private List<BiblePosition> _positions = new ArrayList<>();
    /**
     * An index into _positions, not a verse number. selectVerse clamps it into range and sets it
     * to 0 when the list is empty.
     */
    private int _currentVerse;
    /**
     * Non-null only while a reading plan is shown. The loaders for chapters and ranges reset it to
     * null.
     */
    private Playlist _playlist;
    /**
     * The shown section of _playlist; only meaningful in MODE_PLAYLIST.
     */
    private int _sectionIndex;
    /**
     * True when the plan came from the fragment arguments. onBackPressed then leaves back to the
     * enclosing stack.
     */
    private boolean _playlistFromArguments;
    /**
     * Start and end display positions of the shown range in MODE_RANGE; null in the other modes.
     */
    private BiblePosition[] _range;
    /**
     * Start offsets in the chapter audio, one per verse plus a closing mark. play() loads them,
     * and setPositions clears them because they belong to one chapter's audio.
     */
    private int[] _timingMarks;
    /**
     * The chapter whose audio download this player waits for. Download broadcasts for any other
     * file are ignored.
     */
    private Chapter _downloadingChapter;
    /**
     * A jump asked for before the view exists; it runs in onViewCreated instead of the restore.
     */
    private Runnable _pendingJump;
    /**
     * The verses chosen for Bookmark, Highlight or Note while the verse actions are shown.
     */
    private final ArrayList<BiblePosition> _checkedPositions = new ArrayList<>();
    /**
     * Non-null while the verse actions bar is shown. Taps on rows then toggle checked verses
     * instead of selecting them.
     */
    private ActionMode _actionMode;

    /**
     * Hidden in onViewCreated when the fragment is nested.
     */
    private Toolbar _ownToolbar;
    private Button _positionButton;
    private RecyclerView _recyclerView;
    private VersesAdapter _adapter;
    private View _downloadProgressContainer;
    private ProgressBar _downloadProgressBar;
    private ImageButton _playButton;

    // region Lifecycle

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each result is delivered to this fragment's onActivityResult.
        _activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);

        // The audio type given here must match the "bibleAudio" type checked in
        // onAudioServiceCommand. Commands for any other type pause this player.
        _audioServiceHelper = new AudioServiceHelper(this, "bibleAudio");
        // The connection completes later, through onAudioServiceConnected.
        _audioServiceHelper.connect(requireActivity(), this);

        // Keeps the bound DownloadService for the whole life of the fragment; onDestroy unbinds
        // it.
        _downloadServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                _downloadService = ((DownloadService.DownloadServiceBinder)service).getService();
            }
        };
        // BIND_AUTO_CREATE creates the service if it is not already running, so downloads can be
        // queued as soon as the bind connects.
        requireActivity().bindService(new Intent(requireActivity(), DownloadService.class), _downloadServiceConnection,
                                      Context.BIND_AUTO_CREATE);

        // One receiver for all actions; onDestroy unregisters it once.
        _localBroadcastReceiver = new LocalBroadcastReceiver();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(requireContext());
        broadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter(DownloadService.ACTION_DOWNLOAD_QUEUED));
        broadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter(DownloadService.ACTION_DOWNLOAD_PROGRESS));
        broadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter(DownloadService.ACTION_DOWNLOAD_FINISHED));
        broadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter(DownloadService.ACTION_DOWNLOAD_FAILED));
        broadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter(PAUSE_BIBLE_AUDIO_REQUESTED_EVENT));
        // When the current Bible changes, reload() rebuilds the same list with the new Bible's
        // text.
        broadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("bibleChanged"));
        broadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter(UserContentManager.ACTION_HIGHLIGHTS_UPDATED));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view is not attached to the container here; the fragment manager adds the returned
        // root itself.
        View rootView = inflater.inflate(R.layout.fragment_player, container, false);

        _ownToolbar = rootView.findViewById(R.id.toolbar);
        _positionButton = rootView.findViewById(R.id.player_position_button);
        // Opens the fast picker at the current verse.
        _positionButton.setOnClickListener(v -> onPositionClick());

        _recyclerView = rootView.findViewById(R.id.player_verses_recycler_view);
        _recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        _adapter = new VersesAdapter();
        _recyclerView.setAdapter(_adapter);

        _downloadProgressContainer = rootView.findViewById(R.id.player_download_progress_container);
        _downloadProgressBar = rootView.findViewById(R.id.player_download_progress_bar);

        _playButton = rootView.findViewById(R.id.player_play_button);
        _playButton.setOnClickListener(v -> onPlayClick());
        // Passing false opens the previous chapter or section at its first verse. Stepping back a
        // verse from the first row passes true instead, through goToPrevious.
        rootView.findViewById(R.id.player_previous_chapter_button).setOnClickListener(v -> goToPreviousSection(false));
        rootView.findViewById(R.id.player_previous_verse_button).setOnClickListener(v -> goToPrevious());
        rootView.findViewById(R.id.player_next_verse_button).setOnClickListener(v -> goToNext());
        rootView.findViewById(R.id.player_next_chapter_button).setOnClickListener(v -> goToNextSection());

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Nested in a navigation stack the parent's toolbar is used, so this one stays hidden.
        if (getParentFragment() != null) {
            _ownToolbar.setVisibility(View.GONE);
        }

        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = getArguments();
        // A parked jump takes priority over the arguments and the saved state, so restore cannot
        // overwrite it. The field is cleared before running so the jump runs only once.
        if (_pendingJump != null) {
            Runnable jump = _pendingJump;
            _pendingJump = null;
            jump.run();
        } else if (arguments != null && arguments.getString(PLAYLIST_UUID) != null) {
            // Marks the plan as opened from the arguments, so back is not taken over for it.
            _playlistFromArguments = true;
            // store is true, so the plan's section and item are saved straight away.
            loadPlaylist(arguments.getString(PLAYLIST_UUID), arguments.getInt(PLAYLIST_SECTION, 0),
                         arguments.getInt(PLAYLIST_SECTION_VERSE, 0), true);
        } else {
            // store is false, so reopening the saved state writes nothing back.
            restore();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports this screen to analytics each time the fragment resumes.
        AnalyticsTracker.Tracker().setScreenName("Bible Player");

        // Text settings may have changed in the settings screens.
        applyTextStyle();
        // The title follows the mode: the plan's name in MODE_PLAYLIST, otherwise the Bible's
        // name.
        updateTitle();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The plan object is changed in memory by storePosition and goToNextSection, so it is
        // handed back each time the fragment pauses.
        savePlaylistProgress();

        if (_actionMode != null) {
            // Finishing the action mode runs onDestroyActionMode, which clears the checked verses.
            _actionMode.finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels a pending verse step, so PlaybackRunnable cannot run against a destroyed
        // fragment.
        _playbackHandler.removeCallbacks(_playbackRunnable);

        // One call removes the receiver from all seven filters it was registered for.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_localBroadcastReceiver);

        if (_audioServiceHelper != null) {
            // The helper is nulled afterwards, so later calls skip the audio service instead of
            // using a disconnected one.
            _audioServiceHelper.disconnect(requireActivity());
            _audioServiceHelper = null;
        }

        if (_downloadServiceConnection != null) {
            // Nulling the connection prevents a second unbind of the same connection.
            requireActivity().unbindService(_downloadServiceConnection);
            _downloadServiceConnection = null;
        }
    }

    // endregion

    // region Public API

    /**
     * Shows the chapter of start at the given verse, or with an end that differs from start, the
     * verses from start to end beginning at index verse of that range.
     */
    public void jumpToPosition(BiblePosition start, @Nullable BiblePosition end, int verse) {
        // A missing start is ignored, and nothing is loaded or stored.
        if (start == null) {
            return;
        }

        if (getView() == null) {
            // Each call made while there is no view replaces any earlier parked one, so only the
            // latest jump runs.
            _pendingJump = () -> jumpToPosition(start, end, verse);
            return;
        }

        // Remembers whether audio was playing before the list changes, so play() can restart it at
        // the new verse's start time.
        boolean shouldPlay = pauseIfPlaying();
        // Saves the plan's progress before a jump replaces it.
        savePlaylistProgress();

        // An end equal to start counts as a single position. In that case the chapter is shown,
        // and verse selects the display verse rather than a range index.
        if (end != null && !end.equals(start)) {
            loadRange(new BiblePosition[]{start, end}, verse, true);
        } else {
            BiblePosition position = start.copy();
            // The verse argument overrides the verse of start; loadChapter then looks for the row
            // with that display verse.
            position.verse = verse;
            loadChapter(position, true);
        }
        // The entry is added after loading, so it records the verse the jump landed on.
        addHistoryEntry();

        if (shouldPlay) {
            play();
        }
    }

    /**
     * Plays a reading plan: its section at sectionIndex, from position sectionItemIndex on.
     */
    public void jumpToPlaylist(String uuid, int sectionIndex, int sectionItemIndex) {
        if (getView() == null) {
            _pendingJump = () -> jumpToPlaylist(uuid, sectionIndex, sectionItemIndex);
            return;
        }

        boolean shouldPlay = pauseIfPlaying();
        savePlaylistProgress();
        // store is true, so the section and item become the plan's saved progress.
        loadPlaylist(uuid, sectionIndex, sectionItemIndex, true);
        addHistoryEntry();

        if (shouldPlay) {
            play();
        }
    }

    /**
     * Leaves the reading plan and stays on the current verse's chapter.
     */
    public void exitPlaylist() {
        if (getView() == null) {
            _pendingJump = this::exitPlaylist;
            return;
        }

        if (_mode == MODE_PLAYLIST) {
            pauseIfPlaying();
            savePlaylistProgress();

            // The current position is read before the plan is dropped. loadChapter then switches
            // to MODE_POSITION on that verse's chapter and stores it.
            BiblePosition position = getCurrentPosition();
            _playlist = null;
            if (position != null) {
                loadChapter(position, true);
            }
        }
    }

    /**
     * Back leaves a reading plan that was jumped to; a plan opened from its sections list is left
     * by popping the list's stack instead, so back is not consumed there.
     */
    @Override
    public boolean onBackPressed() {
        if (_mode == MODE_PLAYLIST && !_playlistFromArguments) {
            exitPlaylist();
            return true;
        }

        return false;
    }

    // endregion

    // region AudioServiceHelper.IAudioServiceHelper

    @Override
    public void onAudioServiceConnected() {
        // When the connection arrives while this player's own audio is already playing, the verse
        // steps start again from the current audio position.
        if (getView() != null && _audioServiceHelper != null && _audioServiceHelper.isMyAudioPlaying(getAudioId())) {
            handleAudioPlaying();
        }
    }

    @Override
    public void onAudioServiceDisconnected() {
    }

    /**
     * Commands for this player's audio drive it. Commands for another Bible player's audio stop the
     * verse mark here, and any other audio being commanded pauses this player.
     */
    @Override
    public void onAudioServiceCommand(String action, String audioType, String track, String audioID,
                                      String tag, int lastStreamingPosition) {
        if (_audioServiceHelper == null || action == null || getView() == null) {
            return;
        }

        // The type is compared case-insensitively. Any other kind of audio being commanded pauses
        // this player.
        if (!"bibleAudio".equalsIgnoreCase(audioType)) {
            pause();
            return;
        }

        // getAudioId depends on the mode. A plan player and the Bible tab therefore ignore each
        // other's commands and only reset their own mark and button.
        if (!getAudioId().equalsIgnoreCase(audioID)) {
            handleAudioPaused();
            return;
        }

        // Actions not listed in the switch are ignored.
        switch (action) {
            case AudioService.ACTION_AUDIO_PLAYING:
                handleAudioPlaying();
                break;
            case AudioService.ACTION_AUDIO_PAUSED:
            case AudioService.ACTION_AUDIO_STOPPED:
                handleAudioPaused();
                break;
            case AudioService.ACTION_AUDIO_FINISHED:
                handleAudioFinished();
                break;
            case AudioService.ACTION_AUDIO_PLAY:
                play();
                break;
            case AudioService.ACTION_AUDIO_PAUSE:
                pause();
                break;
            case AudioService.ACTION_AUDIO_PLAY_TOGGLED:
                onPlayClick();
                break;
            case AudioService.ACTION_AUDIO_PREVIOUS:
                goToPreviousSection(false);
                break;
            case AudioService.ACTION_AUDIO_NEXT:
                goToNextSection();
                break;
            case AudioService.ACTION_AUDIO_RW:
                goToPrevious();
                break;
            case AudioService.ACTION_AUDIO_FF:
                goToNext();
                break;
        }
    }

    // endregion

    // region ActivityResultCallback (fast picker)

    @Override
    public void onActivityResult(ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
            BiblePosition start = data.getParcelableExtra(FastPickerActivity.POSITION_START);
            BiblePosition end = data.getParcelableExtra(FastPickerActivity.POSITION_END);
            if (start != null) {
                // Records the picked position as an analytics event.
                AnalyticsTracker.Tracker().sendEventWithCategory("bible", "fast picker", start.toFormalName(), 0);
                // A single position opens at its verse, with negative verses raised to 0. For
                // example, start.verse of -1 opens at index 0. A range always starts at its first
                // row.
                jumpToPosition(start, end, (end == null || end.equals(start)) ? Math.max(start.verse, 0) : 0);
            }
        }
    }

    // endregion

    // region Loading

    /**
     * Reopens what was shown last: the saved verse range, or else the saved position or the
     * start of the default book. Nothing is stored, so a saved reading-plan state stays as it is.
     */
    private void restore() {
        // Only a saved range state restores a range. Any other saved state, a plan included,
        // reopens the saved position.
        if (UserSettings.getInt("currentPlaybackState", MODE_POSITION) == MODE_RANGE) {
            BiblePosition[] range = UserSettings.getObject("currentRange", BiblePosition[].class);
            // A range needs exactly its two ends; a missing or malformed value falls through to
            // the position.
            if (range != null && range.length == 2) {
                // The saved row index is clamped by selectVerse if the range now lists fewer
                // verses.
                loadRange(range, UserSettings.getInt("currentRangeIndex", 0), false);
                return;
            }
        }

        BiblePosition position = UserSettings.getObject("currentBiblePosition", BiblePosition.class);
        if (position == null) {
            // Without a saved position, the player opens at the first verse of the first chapter
            // of the configured default book.
            position = new BiblePosition(AppSettings.getInt("defaultBook", 0), 0, 0);
        }
        loadChapter(position, false);
    }

    /**
     * Reloads the current content, for example after the current Bible changed.
     */
    private void reload() {
        if (_mode == MODE_PLAYLIST && _playlist != null) {
            // The same row index is kept for each mode, and selectVerse clamps it if the new Bible
            // lists fewer verses.
            loadPlaylist(_playlist.getUUID(), _sectionIndex, _currentVerse, false);
        } else if (_mode == MODE_RANGE && _range != null) {
            loadRange(_range, _currentVerse, false);
        } else {
            BiblePosition position = getCurrentPosition();
            if (position != null) {
                loadChapter(position, false);
            }
        }
    }

    /**
     * The licence check stays in force: a position that may not be opened leaves the text as it
     * is and offers the first free book instead.
     */
    private boolean canOpen(BiblePosition position) {
        // Allowed positions return straight away, and no dialog is shown.
        if (Managers.get(BillingManager.class).canJumpToBiblePosition(position)) {
            return true;
        }

        // The method returns false at once; the dialog's OK button loads the free book later.
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.license_unavailable_title)
                .setMessage(R.string.license_unavailable_description)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Only the first entry of "freeBooks" is opened, at its first chapter. Without
                    // any free books, OK only closes the dialog.
                    int[] freeBooks = AppSettings.getIntArray("freeBooks");
                    if (freeBooks != null && freeBooks.length > 0) {
                        loadChapter(new BiblePosition(freeBooks[0], 0, 0), true);
                    }
                })
                .show();
        return false;
    }

    private void loadChapter(BiblePosition position, boolean store) {
        Bible bible = getBible();
        if (bible == null || !canOpen(position)) {
            return;
        }

        // Positions are kept in display numbering, so they are mapped to file numbering before the
        // chapter is looked up.
        Chapter chapter = bible.getChapter(bible.map(position, Bible.MapDirection.DISPLAY_TO_FILE));
        if (chapter == null) {
            // An unknown chapter falls back to the first chapter of the same book, with a negative
            // book raised to 0.
            chapter = bible.getChapter(new BiblePosition(Math.max(position.book, 0), 0, 0));
        }
        if (chapter == null) {
            // Without any chapter, the current list and selection stay unchanged.
            return;
        }

        List<BiblePosition> positions = chapter.getVerseBiblePositions(true);
        // Switching to a chapter leaves range and plan mode, so storePosition saves a plain
        // position.
        _mode = MODE_POSITION;
        _range = null;
        _playlist = null;
        setPositions(positions != null ? positions : new ArrayList<>());

        // The verse is a display verse; mapped chapters can number verses apart from their index.
        int index = Math.max(position.verse, 0);
        // The default index is the verse value itself, but a row whose display verse equals it
        // wins. For example, rows numbered 1, 2, 3… with position.verse 2 give index 1. With no
        // match, the value is kept and selectVerse clamps it.
        for (int i = 0; i < _positions.size(); i++) {
            if (_positions.get(i).verse == position.verse) {
                index = i;
                break;
            }
        }
        selectVerse(index, false, store);
    }

    private void loadRange(BiblePosition[] range, int index, boolean store) {
        Bible bible = getBible();
        // Only the start of the range goes through the licence check.
        if (bible == null || !canOpen(range[0])) {
            return;
        }

        BiblePosition start = range[0];
        BiblePosition end = range[1];
        List<BiblePosition> positions = new ArrayList<>();
        // Walks chapter by chapter from the chapter of start until the end is passed or the
        // chapters run out.
        Chapter chapter = bible.getChapter(bible.map(start, Bible.MapDirection.DISPLAY_TO_FILE));
        while (chapter != null) {
            List<BiblePosition> chapterPositions = chapter.getVerseBiblePositions(true);
            boolean reachedEnd = false;
            if (chapterPositions != null) {
                for (BiblePosition position : chapterPositions) {
                    // Rows past the end stop both this chapter's loop and the walk through
                    // chapters.
                    if (position.after(end)) {
                        reachedEnd = true;
                        break;
                    }
                    // Rows before start are skipped; this only happens in the first chapter.
                    if (!position.before(start)) {
                        positions.add(position);
                    }
                }
                // A chapter whose last row is the end also stops the walk, so the next chapter is
                // not read. For example, a range ending on a chapter's last verse reads no further
                // chapter.
                reachedEnd |= chapterPositions.get(chapterPositions.size() - 1).equals(end);
            }
            // getNextChapter returning null also ends the walk, so a range past the last chapter
            // stops there.
            chapter = reachedEnd ? null : bible.getNextChapter(chapter);
        }

        // When no rows fall inside the range, the chapter of start is shown instead.
        if (positions.isEmpty()) {
            loadChapter(start, store);
            return;
        }

        _mode = MODE_RANGE;
        // Keeps only the two ends, which is what storePosition saves as "currentRange".
        _range = new BiblePosition[]{start, end};
        _playlist = null;
        setPositions(positions);
        selectVerse(index, false, store);
    }

    private void loadPlaylist(String uuid, int sectionIndex, int itemIndex, boolean store) {
        // A missing plan or section is logged and leaves the current list as it is.
        Playlist playlist = Managers.get(UserContentManager.class).getPlaylist(uuid);
        PlaylistSection section = (playlist != null) ? playlist.getSection(sectionIndex) : null;
        // Sections not yet visible to the user (date-gated) are never opened.
        if (section == null || !section.isVisibleToUser() || getBible() == null) {
            // Nothing is changed or stored when the plan cannot be opened.
            _logger.warn("Reading plan " + uuid + " has no open section " + sectionIndex + ".");
            return;
        }

        _mode = MODE_PLAYLIST;
        _range = null;
        _playlist = playlist;
        _sectionIndex = sectionIndex;
        // A section's positions are display positions and may come from several chapters.
        setPositions(section.getBiblePositions());
        // itemIndex is clamped by selectVerse. Integer.MAX_VALUE, as passed by
        // goToPreviousSection, lands on the section's last row.
        selectVerse(itemIndex, false, store);
    }

    private void setPositions(List<BiblePosition> positions) {
        // The list is copied, so a later change to the caller's list cannot shift rows against the
        // adapter.
        _positions = new ArrayList<>(positions);
        // Timing marks belong to one chapter's audio; play() loads them again for the new list.
        _timingMarks = null;
        // A pending step would otherwise move the mark within the new list.
        _playbackHandler.removeCallbacks(_playbackRunnable);

        Bible bible = getBible();
        BillingManager billingManager = Managers.get(BillingManager.class);
        // Chapters are read once each, however many of their verses are listed.
        Map<Chapter, List<Verse>> chapterVerses = new HashMap<>();
        List<CharSequence> texts = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        List<String> headers = new ArrayList<>();

        Chapter previousChapter = null;
        for (BiblePosition position : _positions) {
            BiblePosition filePosition = bible.map(position, Bible.MapDirection.DISPLAY_TO_FILE);
            Chapter chapter = bible.getChapter(filePosition);
            Verse verse = null;
            if (chapter != null) {
                List<Verse> verses = chapterVerses.get(chapter);
                if (verses == null) {
                    verses = chapter.getVerses();
                    chapterVerses.put(chapter, verses);
                }
                // A file verse outside the chapter's verse list leaves verse null, so the row
                // shows empty text and a numeric label.
                if (filePosition.verse >= 0 && filePosition.verse < verses.size()) {
                    verse = verses.get(filePosition.verse);
                }
            }

            // A header is shown only on the first row of each chapter, compared by chapter
            // identity. For example, rows from chapters A, A and B get a header, null and a
            // header.
            headers.add(chapter != previousChapter && chapter != null
                        ? bible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL) : null);
            previousChapter = chapter;

            // Without a label from the verse, the zero-based verse number is shown plus one; verse
            // 0 shows "1".
            labels.add(verse != null && verse.getLabel() != null ? verse.getLabel() : Integer.toString(position.verse + 1));
            // Rows the user may not open show the licence title instead of the verse text.
            if (!billingManager.canJumpToBiblePosition(position)) {
                texts.add(getString(R.string.license_unavailable_title));
            } else {
                texts.add(verse != null ? verse.getPlainText() : "");
            }
        }

        // The colours are set before setVerses because setVerses rebinds every row.
        _adapter._highlightColors = loadHighlightColors();
        _adapter.setVerses(headers, labels, texts);
        // The title changes with the mode, which the loaders set before calling this.
        updateTitle();
    }

    /**
     * The colour of each highlighted verse, read once for all rows.
     */
    private Map<BiblePosition, Integer> loadHighlightColors() {
        Map<BiblePosition, Integer> colors = new HashMap<>();
        List<Highlight> highlights = Managers.get(UserContentManager.class).getHighlights();
        if (highlights != null) {
            for (Highlight highlight : highlights) {
                // Colours are keyed by position. A later highlight on the same position replaces
                // an earlier one, and the colour resource is resolved without a theme.
                colors.put(highlight.position, getResources().getColor(Highlight.getHighlightColorResID(highlight.color), null));
            }
        }
        return colors;
    }

    // endregion

    // region Selection and state

    @Nullable
    private BiblePosition getCurrentPosition() {
        // Returns null for an empty list, which makes the navigation and play methods return
        // early.
        if (_currentVerse >= 0 && _currentVerse < _positions.size()) {
            return _positions.get(_currentVerse);
        }
        return null;
    }

    /**
     * Marks the verse at index and, when store is set, saves it as the reading position of the
     * current mode and announces it with "playerPositionUpdated".
     */
    private void selectVerse(int index, boolean smoothScroll, boolean store) {
        // An empty list stores nothing and clears the position button.
        if (_positions.isEmpty()) {
            _currentVerse = 0;
            _positionButton.setText("");
            return;
        }

        // Example: an index of Integer.MAX_VALUE with 12 rows becomes 11, and -3 becomes 0.
        _currentVerse = Math.max(0, Math.min(index, _positions.size() - 1));
        // The adapter rebinds both the previously selected row and the new one.
        _adapter.setSelected(_currentVerse);
        if (smoothScroll) {
            _recyclerView.smoothScrollToPosition(_currentVerse);
        } else {
            _recyclerView.scrollToPosition(_currentVerse);
        }

        BiblePosition position = _positions.get(_currentVerse);
        Bible bible = getBible();
        // The button shows the full title of the display position.
        _positionButton.setText(bible != null ? bible.getPositionTitle(position, Bible.PositionTitleFormat.FULL) : "");

        if (store) {
            storePosition(position);
        }
    }

    private void storePosition(BiblePosition position) {
        // Both keys receive the same position.
        UserSettings.setObject("currentBiblePosition", position);
        UserSettings.setObject("currentlySelectedBibleVerse", position);

        if (_mode == MODE_PLAYLIST && _playlist != null) {
            String uuid = _playlist.getUUID();
            UserSettings.setString("currentPlaylist", uuid);
            // Plan progress is kept under keys built from the plan's uuid, one for the section and
            // one for the item.
            UserSettings.setInt(uuid + "_section", _sectionIndex);
            UserSettings.setInt(uuid + "_item", _currentVerse);

            PlaylistSection section = _playlist.getSection(_sectionIndex);
            // The completion index only grows. For example, with 7 stored, moving back to item 3
            // leaves 7.
            if (section != null && section.getLastIndexForCompletion() < _currentVerse) {
                section.setLastIndexForCompletion(_currentVerse);
            }
        } else if (_mode == MODE_RANGE && _range != null) {
            UserSettings.setObject("currentRange", _range);
            UserSettings.setInt("currentRangeIndex", _currentVerse);
        }

        // restore reads this value to choose between the saved range and the saved position.
        UserSettings.setInt("currentPlaybackState", _mode);

        // Sent on every stored move, so other screens can follow the player's position.
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(new Intent("playerPositionUpdated"));
    }

    /**
     * Records the verse a jump opened, with its place in the reading plan, in the verse history.
     */
    private void addHistoryEntry() {
        if (_positions.isEmpty()) {
            return;
        }

        HistoryEntry entry = new HistoryEntry();
        // _currentVerse is valid here because the list is not empty and selectVerse has clamped
        // it.
        entry.position = _positions.get(_currentVerse).copy();
        if (_mode == MODE_PLAYLIST && _playlist != null) {
            entry.playlist = _playlist.getUUID();
            entry.playlistSection = _sectionIndex;
            entry.playlistVerse = _currentVerse;
        }
        Managers.get(HistoryManager.class).addEntry(entry);
    }

    private void savePlaylistProgress() {
        if (_mode == MODE_PLAYLIST && _playlist != null) {
            // Hands the in-memory plan, whose sections storePosition and goToNextSection change,
            // back to UserContentManager.
            Managers.get(UserContentManager.class).addPlaylist(_playlist, true, false, false);
        }
    }

    private void updateTitle() {
        // Nested in a navigation stack, getToolbar may return the parent's toolbar; with none,
        // only the button state is updated.
        Toolbar toolbar = getToolbar();
        Bible bible = getBible();
        if (toolbar != null) {
            if (_mode == MODE_PLAYLIST && _playlist != null) {
                toolbar.setTitle(_playlist.getName());
            } else if (bible != null) {
                toolbar.setTitle(bible.getName());
            }
        }

        // A reading plan is moved through section by section, not with the picker.
        _positionButton.setEnabled(_mode != MODE_PLAYLIST);
    }

    @Nullable
    private Bible getBible() {
        Library library = Managers.get(Library.class);
        // Returns null while no Library manager is available, and callers return early on null.
        return (library != null) ? library.getCurrentBible() : null;
    }

    /**
     * Reading plans play under their own audio id, so a plan pushed in one tab and the Bible tab
     * each follow only their own audio.
     */
    private String getAudioId() {
        // Example: a plan with uuid u plays as "playlist:u", while every other mode plays as
        // "bible".
        return (_mode == MODE_PLAYLIST && _playlist != null) ? "playlist:" + _playlist.getUUID() : "bible";
    }

    // endregion

    // region Navigation

    private void onPositionClick() {
        BiblePosition position = getCurrentPosition();
        Intent intent = new Intent(requireActivity(), FastPickerActivity.class);
        intent.setAction(FastPickerActivity.ACTION_JUMP_POSITION);
        // Without a current position, the picker opens with no preset start.
        if (position != null) {
            intent.putExtra(FastPickerActivity.POSITION_START, position);
        }
        // The picked position comes back through onActivityResult.
        _activityLauncher.launch(intent);
    }

    private void onVerseClick(int index) {
        // While the verse actions are shown, a tap adds or removes a verse instead.
        if (_actionMode != null) {
            // While the verse actions are shown, the tapped verse is toggled and audio is left
            // alone.
            toggleChecked(index);
            return;
        }

        // Replaying after the selection makes the audio start at the tapped verse's mark, through
        // getVerseStartTime.
        boolean shouldPlay = pauseIfPlaying();
        selectVerse(index, false, true);
        if (shouldPlay) {
            play();
        }
    }

    private void goToNext() {
        // From the last row the player moves on to the next section or chapter.
        if (_currentVerse < _positions.size() - 1) {
            onVerseClickSmooth(_currentVerse + 1);
        } else {
            goToNextSection();
        }
    }

    private void goToPrevious() {
        // From the first row the previous section or chapter opens at its last verse.
        if (_currentVerse > 0) {
            onVerseClickSmooth(_currentVerse - 1);
        } else {
            goToPreviousSection(true);
        }
    }

    private void onVerseClickSmooth(int index) {
        boolean shouldPlay = pauseIfPlaying();
        // Unlike a tap, stepping scrolls smoothly to the new row.
        selectVerse(index, true, true);
        if (shouldPlay) {
            play();
        }
    }

    /**
     * The next reading-plan section, or the chapter after the current verse's chapter. The old
     * section counts as completed once the player moves past it.
     */
    private void goToNextSection() {
        BiblePosition position = getCurrentPosition();
        // An empty list has nothing to move from.
        if (position == null) {
            return;
        }

        boolean shouldPlay = pauseIfPlaying();

        if (_mode == MODE_PLAYLIST && _playlist != null) {
            // Moving on needs a next section that exists and is visible. Otherwise nothing loads
            // and playback stays paused.
            PlaylistSection nextSection = _playlist.getSection(_sectionIndex + 1);
            if (nextSection != null && nextSection.isVisibleToUser()) {
                PlaylistSection section = _playlist.getSection(_sectionIndex);
                if (section != null) {
                    // The current section is marked completed only when moving on to the next one.
                    section.setCompleted(true);
                }
                // Saves the completion mark before the next section replaces the list.
                savePlaylistProgress();
                loadPlaylist(_playlist.getUUID(), _sectionIndex + 1, 0, true);
            } else {
                shouldPlay = false;
            }
        } else {
            // Both chapter and range mode move to the chapter after the current verse's chapter;
            // range mode is left for chapter mode.
            Bible bible = getBible();
            Chapter chapter = bible.getChapter(bible.map(position, Bible.MapDirection.DISPLAY_TO_FILE));
            Chapter next = (chapter != null) ? bible.getNextChapter(chapter) : null;
            if (next != null) {
                // The next chapter's position is mapped back to display numbering because
                // loadChapter maps it to file numbering again.
                loadChapter(bible.map(bible.getPosition(next), Bible.MapDirection.FILE_TO_DISPLAY), true);
            } else {
                // After the last chapter nothing loads, and playback stays paused.
                shouldPlay = false;
            }
        }

        if (shouldPlay) {
            play();
        }
    }

    /**
     * With atEnd the previous section or chapter opens at its last verse, so stepping back from
     * the first verse lands on the verse just before it.
     */
    private void goToPreviousSection(boolean atEnd) {
        BiblePosition position = getCurrentPosition();
        if (position == null) {
            return;
        }

        boolean shouldPlay = pauseIfPlaying();

        if (_mode == MODE_PLAYLIST && _playlist != null) {
            PlaylistSection previousSection = _playlist.getSection(_sectionIndex - 1);
            if (previousSection != null && previousSection.isVisibleToUser()) {
                // Going back saves progress but marks no section completed.
                savePlaylistProgress();
                // Integer.MAX_VALUE is clamped to the section's last row. Without a visible
                // previous section nothing loads, and play() resumes the current verse when audio
                // was playing.
                loadPlaylist(_playlist.getUUID(), _sectionIndex - 1, atEnd ? Integer.MAX_VALUE : 0, true);
            }
        } else {
            Bible bible = getBible();
            Chapter chapter = bible.getChapter(bible.map(position, Bible.MapDirection.DISPLAY_TO_FILE));
            Chapter previous = (chapter != null) ? bible.getPreviousChapter(chapter) : null;
            if (previous != null) {
                BiblePosition target = bible.map(bible.getPosition(previous), Bible.MapDirection.FILE_TO_DISPLAY);
                // loadChapter only replaces _positions when it loads, so comparing list identity
                // tells whether the previous chapter actually opened. A licence refusal keeps the
                // old list.
                List<BiblePosition> shownPositions = _positions;
                loadChapter(target, true);
                if (atEnd && _positions != shownPositions) {
                    // Selects and stores the last row of the newly loaded chapter.
                    selectVerse(_positions.size() - 1, false, true);
                }
            }
        }

        if (shouldPlay) {
            play();
        }
    }

    // endregion

    // region Verse actions

    /**
     * A long-press chooses the verse and shows Bookmark, Highlight and Note for the chosen verses.
     */
    private void onVerseLongClick(int index) {
        if (_actionMode == null) {
            // The action mode stays open until it is finished; onDestroyActionMode then nulls the
            // field and clears the checks.
            _actionMode = ((AppCompatActivity) requireActivity()).startSupportActionMode(new VerseActions());
        }
        toggleChecked(index);
    }

    /**
     * Choosing no verse at all closes the verse actions.
     */
    private void toggleChecked(int index) {
        // remove returns false when the position was not checked, and the position is added
        // instead; the match uses BiblePosition equality.
        BiblePosition position = _positions.get(index);
        if (!_checkedPositions.remove(position)) {
            _checkedPositions.add(position);
        }
        // Rebinds the row so its checked background changes.
        _adapter.notifyItemChanged(index);

        if (_checkedPositions.isEmpty()) {
            // Finishing the action mode runs onDestroyActionMode, which clears the list and
            // rebinds all rows.
            _actionMode.finish();
        } else {
            // invalidate runs onPrepareActionMode again, so Bookmark and Note appear or disappear
            // with the count.
            _actionMode.invalidate();
        }
    }

    /**
     * Opens the editors with the chosen verses. A bookmark or a note belongs to one verse, so those
     * are offered for a single verse; a highlight colours all of them.
     */
    private class VerseActions implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.player_verse_actions, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Bookmark and Note are shown only when exactly one verse is checked.
            boolean oneVerse = _checkedPositions.size() == 1;
            menu.findItem(R.id.action_player_verse_bookmark).setVisible(oneVerse);
            menu.findItem(R.id.action_player_verse_note).setVisible(oneVerse);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Intent intent;
            if (item.getItemId() == R.id.action_player_verse_bookmark) {
                intent = new Intent(requireActivity(), BookmarkEditorActivity.class);
                // Only one verse is checked when this item is visible, so the first entry is the
                // chosen verse.
                intent.putExtra(BookmarkEditorActivity.POSITION, _checkedPositions.get(0));
            } else if (item.getItemId() == R.id.action_player_verse_highlight) {
                intent = new Intent(requireActivity(), HighlightPickerActivity.class);
                // The list is copied, so clearing the checks when the mode finishes does not empty
                // the extra.
                intent.putParcelableArrayListExtra(HighlightPickerActivity.POSITIONS, new ArrayList<>(_checkedPositions));
            } else if (item.getItemId() == R.id.action_player_verse_note) {
                intent = new Intent(requireActivity(), UserNoteEditorActivity.class);
                intent.putExtra(UserNoteEditorActivity.POSITION, _checkedPositions.get(0));
            } else {
                return false;
            }

            // The editors are started without the result launcher, so nothing comes back here.
            startActivity(intent);
            // Finishing the mode clears the checked verses after the editor has been started.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            _actionMode = null;
            _checkedPositions.clear();
            // Every row is rebound, so no checked background stays behind.
            _adapter.notifyDataSetChanged();
        }
    }

    // endregion

    // region Playback

    private void onPlayClick() {
        // Another player's audio does not count as playing here, so a tap starts this player's
        // audio.
        if (_audioServiceHelper != null && _audioServiceHelper.isMyAudioPlaying(getAudioId())) {
            pause();
        } else {
            play();
        }
    }

    /**
     * Pauses this player's audio when it is playing; the result tells the caller to play again
     * after moving.
     */
    private boolean pauseIfPlaying() {
        // Only this player's own audio id counts as playing.
        if (_audioServiceHelper != null && _audioServiceHelper.isMyAudioPlaying(getAudioId())) {
            pause();
            return true;
        }
        return false;
    }

    /**
     * Audio plays only when owned (or the book is free): otherwise the purchase prompt is offered.
     * A chapter whose audio is not on the device is downloaded first, and play() runs again when
     * the download finishes.
     */
    private void play() {
        BiblePosition position = getCurrentPosition();
        Bible bible = getBible();
        // Returns quietly while there is no current verse, no Bible or no audio helper.
        if (position == null || bible == null || _audioServiceHelper == null) {
            return;
        }

        // Audio files and timing marks follow file numbering, so the display position is mapped
        // first.
        BiblePosition filePosition = bible.map(position, Bible.MapDirection.DISPLAY_TO_FILE);
        Chapter chapter = bible.getChapter(filePosition);
        if (chapter == null) {
            return;
        }

        Testament testament = chapter.getBook().getTestament();
        // Testaments without audio only show text.
        if (!testament.hasAudio()) {
            return;
        }

        BillingManager billingManager = Managers.get(BillingManager.class);
        // The owned check uses the testament's audio id; free positions skip it.
        if (!billingManager.isFree(position) && !billingManager.checkAudioOwned(requireContext(), testament.getAudioID())) {
            return;
        }

        String audioFile = chapter.getAudioFile();
        // play() is called again by handleDownloadFinished when the chapter's file arrives.
        if (!FileUtils.exists(audioFile)) {
            downloadAudio(chapter);
            return;
        }

        // Without timing marks the verse mark cannot follow the audio, so the audio is not
        // started.
        _timingMarks = loadTimingMarks(chapter);
        if (_timingMarks == null) {
            return;
        }

        // Locale.US keeps the chapter number in ASCII digits. The number is the file chapter plus
        // one.
        String name = String.format(Locale.US, "%s %d", chapter.getBook().getName(), filePosition.chapter + 1);
        Bundle userParams = new Bundle();
        userParams.putString("bible_id", bible.getIdentifier());
        userParams.putString("bible_translation", bible.getTranslation());
        userParams.putString("bible_language", bible.getLanguage());
        userParams.putString("bible_name", bible.getName());
        // The audio only plays when the helper reports a successful load. It starts at the current
        // verse's mark, with the full position title as the track title.
        if (_audioServiceHelper.load(audioFile, getAudioId(), testament.getAudioID(), "bible player", name, userParams, true)) {
            _audioServiceHelper.play(getVerseStartTime(), bible.getPositionTitle(position, Bible.PositionTitleFormat.FULL));
        }
    }

    private void pause() {
        // The service is only paused when the loaded audio belongs to this player. The button and
        // pending step are reset in every case.
        if (_audioServiceHelper != null && _audioServiceHelper.isMyAudioTypeLoaded()
            && getAudioId().equalsIgnoreCase(_audioServiceHelper.getCurrentAudioID())) {
            _audioServiceHelper.pause(true);
        }
        handleAudioPaused();
    }

    private void downloadAudio(Chapter chapter) {
        Bible bible = getBible();
        // Until the download service is bound, the request is dropped without a message.
        if (_downloadService == null || bible == null) {
            return;
        }

        // Remembered so the download broadcasts for this chapter's file can be matched.
        _downloadingChapter = chapter;
        _downloadService.download(chapter.getBook().getTestament().getAudioID(), chapter.getAudioFile(),
                                  bible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL_STANDARD),
                                  bible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL), bible);
    }

    @Nullable
    private int[] loadTimingMarks(Chapter chapter) {
        try {
            // Returns null instead of throwing when the timing-mark file cannot be read.
            return TimingMarkUtils.load(chapter.getTMFile());
        } catch (IOException e) {
            _logger.warn("Failed to load timing marks for " + chapter.getTMFile(), e);
            return null;
        }
    }

    @Nullable
    private BiblePosition getCurrentFilePosition() {
        BiblePosition position = getCurrentPosition();
        Bible bible = getBible();
        // Returns null when there is no current verse or no Bible.
        return (position != null && bible != null) ? bible.map(position, Bible.MapDirection.DISPLAY_TO_FILE) : null;
    }

    /**
     * Mark n is where verse n starts in the chapter audio. With chapter extras on, the first verse
     * starts at the beginning of the audio so the extras are heard too.
     */
    private int getVerseStartTime() {
        BiblePosition filePosition = getCurrentFilePosition();
        if (filePosition == null || _timingMarks == null) {
            return 0;
        }
        // When "playChapterExtras" is set, the first verse starts at 0, so audio before the first
        // mark is heard too. For example, with marks[0] at 3000 the first verse still starts at 0.
        if (filePosition.verse == 0 && UserSettings.getBoolean("playChapterExtras")) {
            return 0;
        }
        // Example: with marks {0, 4200, 9100}, file verse 1 starts at 4200. Verses outside the
        // marks start at 0.
        return (filePosition.verse >= 0 && filePosition.verse < _timingMarks.length) ? _timingMarks[filePosition.verse] : 0;
    }

    /**
     * How long the current verse lasts, in milliseconds. A chapter with fewer text verses than the
     * marks describe has its last verse run up to the mark after next.
     */
    private int getVerseDuration() {
        BiblePosition filePosition = getCurrentFilePosition();
        Bible bible = getBible();
        if (filePosition == null || _timingMarks == null) {
            return 0;
        }

        int verse = filePosition.verse;
        // The final mark only closes the last verse. For example, 4 marks {0, 5000, 12000, 20000}
        // describe 3 verses lasting 5000, 7000 and 8000; verse 3 or more gets 0.
        if (verse < 0 || verse >= _timingMarks.length - 1) {
            return 0;
        }

        Chapter chapter = bible.getChapter(filePosition);
        int textVerseCount = (chapter != null) ? chapter.getTextVerseCount() : _timingMarks.length - 1;
        // Example: with 5 marks (4 audio verses) and 3 text verses, verse 2 lasts marks[4] -
        // marks[2], taking in the fourth audio verse.
        if (textVerseCount < _timingMarks.length - 1 && verse == textVerseCount - 1) {
            return _timingMarks[verse + 2] - _timingMarks[verse];
        } else if (verse == 0 && UserSettings.getBoolean("playChapterExtras")) {
            // When "playChapterExtras" is set, the first verse runs from 0 to marks[1], matching
            // the 0 start from getVerseStartTime.
            return _timingMarks[1];
        }
        return _timingMarks[verse + 1] - _timingMarks[verse];
    }

    /**
     * Schedules the step to the next verse for the time left in this one.
     */
    private void handleAudioPlaying() {
        _playButton.setImageResource(R.drawable.ic_media_pause);
        // Removes the pending step before posting, so at most one step is pending.
        _playbackHandler.removeCallbacks(_playbackRunnable);

        BiblePosition filePosition = getCurrentFilePosition();
        if (filePosition == null || _timingMarks == null) {
            return;
        }

        // With chapter extras, the chapter's last verse runs on to the end of the audio.
        boolean lastVerse = filePosition.verse == _timingMarks.length - 2;
        if (!lastVerse || !UserSettings.getBoolean("playChapterExtras")) {
            int duration = getVerseDuration();
            // Only time already played within this verse shortens the delay. Example: duration
            // 7000 with the verse starting at 5000 and the audio at 8000 gives 3000 elapsed and a
            // 4000 delay. Audio still before the verse start keeps the full duration.
            int elapsed = _audioServiceHelper.getCurrentPosition() - getVerseStartTime();
            if (elapsed > 0) {
                duration -= elapsed;
            }
            // A negative time left is raised to 0, so a verse already overrun steps on at once.
            _playbackHandler.postDelayed(_playbackRunnable, Math.max(duration, 0));
        }
    }

    private void handleAudioPaused() {
        // The button may not exist yet when pause runs before the view is created.
        if (_playButton != null) {
            _playButton.setImageResource(R.drawable.ic_media_play);
        }
        _playbackHandler.removeCallbacks(_playbackRunnable);
    }

    /**
     * At the end of the chapter audio the listing goes on where the next verse lies in another
     * chapter, or at its end moves to the next chapter or section and keeps playing. After the
     * last chapter or section the player stops.
     */
    private void handleAudioFinished() {
        handleAudioPaused();

        // On the last row the player moves to the next chapter or section, and plays again only
        // when a new position became current.
        if (_currentVerse >= _positions.size() - 1) {
            BiblePosition position = getCurrentPosition();
            goToNextSection();
            // A new chapter or section lists new positions; with none the same one stays current.
            if (getCurrentPosition() != position) {
                play();
            }
        } else if (!sameChapter(_positions.get(_currentVerse), _positions.get(_currentVerse + 1))) {
            selectVerse(_currentVerse + 1, true, true);
            play();
        }
    }

    private boolean sameChapter(BiblePosition first, BiblePosition second) {
        Bible bible = getBible();
        // The chapters are compared by identity after mapping both positions to file numbering.
        return bible.getChapter(bible.map(first, Bible.MapDirection.DISPLAY_TO_FILE))
               == bible.getChapter(bible.map(second, Bible.MapDirection.DISPLAY_TO_FILE));
    }

    /**
     * Moves the mark one verse on each time a verse's audio has played. Consecutive verses of one
     * chapter follow the running audio; any other next verse is played afresh. A reading-plan
     * entry marked to pause after playing stops the audio there.
     */
    private class PlaybackRunnable implements Runnable {
        @Override
        public void run() {
            // The last row has no next verse to step to; handleAudioFinished deals with the end of
            // the audio.
            if (_currentVerse >= _positions.size() - 1) {
                return;
            }

            if (_mode == MODE_PLAYLIST && _playlist != null) {
                PlaylistSection section = _playlist.getSection(_sectionIndex);
                // A pause index names the next row. The audio stops, and the next row is marked
                // and stored, so play resumes from it.
                if (section != null && section.getPauseIndexes().contains(_currentVerse + 1)) {
                    pause();
                    selectVerse(_currentVerse + 1, true, true);
                    return;
                }
            }

            Bible bible = getBible();
            BiblePosition previous = bible.map(_positions.get(_currentVerse), Bible.MapDirection.DISPLAY_TO_FILE);
            BiblePosition next = bible.map(_positions.get(_currentVerse + 1), Bible.MapDirection.DISPLAY_TO_FILE);
            // selectVerse stores the new verse, so each step of the mark is also saved as the
            // reading position.
            selectVerse(_currentVerse + 1, true, true);

            // Consecutive file verses of one chapter follow the running audio, so only the next
            // step is scheduled.
            if (previous.inSameChapter(next) && next.verse == previous.verse + 1) {
                // With chapter extras, the chapter's last verse runs on to the end of the audio.
                if (_timingMarks == null || next.verse != _timingMarks.length - 2
                    || !UserSettings.getBoolean("playChapterExtras")) {
                    // getVerseDuration runs after the selection, so the delay is the new verse's
                    // full length.
                    _playbackHandler.postDelayed(this, getVerseDuration());
                }
                if (_audioServiceHelper != null && _audioServiceHelper.isMyAudioTypeLoaded()) {
                    // Updates the track title shown by the audio service to the new verse.
                    _audioServiceHelper.updateTrack(bible.getPositionTitle(_positions.get(_currentVerse), Bible.PositionTitleFormat.FULL));
                }
            } else {
                pause();
                // play() is posted instead of called, so it runs after this step returns. It loads
                // the next verse's chapter audio and starts at that verse's mark.
                _playbackHandler.post(PlayerFragment.this::play);
            }
        }
    }

    // endregion

    // region Downloads

    private void handleDownloadQueued(String localFile) {
        // Only the queue broadcast for the awaited chapter's file shows the progress bar, reset to
        // 0.
        if (_downloadingChapter != null && _downloadingChapter.getAudioFile().equals(localFile)) {
            _downloadProgressContainer.setVisibility(View.VISIBLE);
            _downloadProgressBar.setProgress(0);
        }
    }

    private void handleDownloadProgress(String localFile, int progress) {
        if (_downloadingChapter != null && _downloadingChapter.getAudioFile().equals(localFile)) {
            // Progress values are passed to the bar as they arrive in the broadcast.
            _downloadProgressBar.setProgress(progress);
        }
    }

    private void handleDownloadFinished(String localFile) {
        if (_downloadingChapter != null && _downloadingChapter.getAudioFile().equals(localFile)) {
            _downloadProgressContainer.setVisibility(View.GONE);
            _downloadingChapter = null;
            // Starts the current verse with the downloaded file, which now passes the existence
            // check in play().
            play();
        }
    }

    private void handleDownloadFailed() {
        // The failure broadcast is not matched against a file. Any failure clears the awaited
        // chapter, and play() is not retried.
        if (_downloadingChapter != null) {
            _downloadProgressContainer.setVisibility(View.GONE);
            _downloadingChapter = null;
        }
    }

    // endregion

    // region Text

    /**
     * Text colours, size and the current-verse indicator come from the user's text settings.
     */
    private void applyTextStyle() {
        // Called from onResume, when the view and adapter already exist; returns early when there
        // is no adapter.
        if (_adapter == null) {
            return;
        }

        _adapter._textColor = UserSettings.getInt("textColor");
        _adapter._selectedTextColor = UserSettings.getInt("currentVerseTextColor");
        _adapter._indicatorColor = UserSettings.getInt("currentVerseIndicatorColor");
        // The indicator style chooses between a background highlight, bold text and underline for
        // the selected row.
        _adapter._indicatorStyle = UserSettings.getInt("currentVerseIndicatorStyle", BookView.INDICATOR_HIGHLIGHT);
        _adapter._fontSize = UserSettings.getInt("fontSize", 16);
        // The font family comes from the "font" setting, created in normal style; bold is applied
        // per row in onBindViewHolder.
        _adapter._typeface = Typeface.create(UserSettings.getString("font"), Typeface.NORMAL);
        _recyclerView.setBackgroundColor(UserSettings.getInt("textBackgroundColor"));
        // Every row is rebound with the new style.
        _adapter.notifyDataSetChanged();
    }

    private class VersesAdapter extends RecyclerView.Adapter<VerseViewHolder> {

        /**
         * The header, label and text lists are parallel to _positions. A header is null for rows
         * that continue a chapter.
         */
        private List<String> _headers = new ArrayList<>();
        private List<String> _labels = new ArrayList<>();
        private List<CharSequence> _texts = new ArrayList<>();
        /**
         * -1 means no row is selected.
         */
        private int _selected = -1;

        /**
         * Defaults used until applyTextStyle runs in onResume.
         */
        int _textColor = 0xFF000000;
        int _selectedTextColor = 0xFF000000;
        int _indicatorColor = 0xFFCCCCCC;
        int _indicatorStyle = BookView.INDICATOR_HIGHLIGHT;
        int _fontSize = 16;
        Typeface _typeface = Typeface.DEFAULT;
        Map<BiblePosition, Integer> _highlightColors = new HashMap<>();

        void setVerses(List<String> headers, List<String> labels, List<CharSequence> texts) {
            _headers = headers;
            _labels = labels;
            _texts = texts;
            // The selection is reset because the old index refers to the previous list; the
            // caller's selectVerse sets it again.
            _selected = -1;
            notifyDataSetChanged();
        }

        void setSelected(int index) {
            int old = _selected;
            _selected = index;
            // The old row is only rebound when it is still inside the list.
            if (old >= 0 && old < getItemCount()) {
                notifyItemChanged(old);
            }
            notifyItemChanged(index);
        }

        @NonNull
        @Override
        public VerseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.player_verse_item, parent, false);
            VerseViewHolder holder = new VerseViewHolder(view);
            view.setOnClickListener(v -> {
                // NO_POSITION is returned while the row is being removed or the adapter is
                // updating, so the click is dropped.
                int index = holder.getBindingAdapterPosition();
                if (index != RecyclerView.NO_POSITION) {
                    onVerseClick(index);
                }
            });
            view.setOnLongClickListener(v -> {
                int index = holder.getBindingAdapterPosition();
                if (index != RecyclerView.NO_POSITION) {
                    onVerseLongClick(index);
                }
                // Returning true consumes the long-press, so the normal click does not also fire.
                return true;
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull VerseViewHolder holder, int position) {
            String header = _headers.get(position);
            // Rows are recycled, so visibility is set on every bind, not only when a header
            // exists.
            holder.headerTextView.setVisibility(header != null ? View.VISIBLE : View.GONE);
            holder.headerTextView.setText(header);
            holder.headerTextView.setTextColor(_textColor);

            boolean selected = position == _selected;
            int color = selected ? _selectedTextColor : _textColor;
            holder.numberTextView.setText(_labels.get(position));
            // A highlighted verse's text is marked in its colour, as the highlight picker shows it.
            Integer highlightColor = _highlightColors.get(_positions.get(position));
            if (highlightColor != null) {
                SpannableString text = new SpannableString(_texts.get(position));
                // The span covers the whole verse text.
                text.setSpan(new BackgroundColorSpan(highlightColor), 0, text.length(), 0);
                holder.verseTextView.setText(text);
            } else {
                holder.verseTextView.setText(_texts.get(position));
            }
            for (TextView textView : new TextView[]{holder.numberTextView, holder.verseTextView}) {
                textView.setTextColor(color);
                // Bold is used only for the selected row when the indicator style is bold.
                textView.setTypeface(_typeface, selected && _indicatorStyle == BookView.INDICATOR_BOLD ? Typeface.BOLD : Typeface.NORMAL);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, _fontSize);
            }

            // The underline flag is cleared first because a recycled row may still carry it from a
            // selected verse.
            int paintFlags = holder.verseTextView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG;
            if (selected && _indicatorStyle == BookView.INDICATOR_UNDERLINE) {
                paintFlags |= Paint.UNDERLINE_TEXT_FLAG;
            }
            holder.verseTextView.setPaintFlags(paintFlags);
            boolean checked = _checkedPositions.contains(_positions.get(position));
            // A checked row's background takes precedence over the selection highlight.
            if (checked) {
                holder.verseRow.setBackgroundResource(R.color.player_verse_checked_color);
            } else {
                // A colour of 0 is transparent, which clears a recycled row's background.
                holder.verseRow.setBackgroundColor(selected && _indicatorStyle == BookView.INDICATOR_HIGHLIGHT ? _indicatorColor : 0);
            }
            // The selected and activated states let the row's drawables show selection and
            // checking.
            holder.itemView.setSelected(selected);
            holder.itemView.setActivated(checked);
        }

        @Override
        public int getItemCount() {
            // The item count follows the texts list, which has one entry per position.
            return _texts.size();
        }
    }

    private static class VerseViewHolder extends RecyclerView.ViewHolder {
        final TextView headerTextView;
        final View verseRow;
        final TextView numberTextView;
        final TextView verseTextView;

        VerseViewHolder(@NonNull View itemView) {
            super(itemView);
            headerTextView = itemView.findViewById(R.id.player_verse_header_text_view);
            verseRow = itemView.findViewById(R.id.player_verse_row);
            numberTextView = itemView.findViewById(R.id.player_verse_number_text_view);
            verseTextView = itemView.findViewById(R.id.player_verse_text_view);
        }
    }

    // endregion

    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while there is no view, because every handler updates views.
            if (action == null || getView() == null) {
                return;
            }

            switch (action) {
                case DownloadService.ACTION_DOWNLOAD_QUEUED:
                    handleDownloadQueued(intent.getStringExtra(DownloadService.EXTRA_FILE));
                    break;
                case DownloadService.ACTION_DOWNLOAD_PROGRESS:
                    handleDownloadProgress(intent.getStringExtra(DownloadService.EXTRA_FILE),
                                           intent.getIntExtra(DownloadService.EXTRA_PROGRESS, 0));
                    break;
                case DownloadService.ACTION_DOWNLOAD_FINISHED:
                    handleDownloadFinished(intent.getStringExtra(DownloadService.EXTRA_FILE));
                    break;
                case DownloadService.ACTION_DOWNLOAD_FAILED:
                    handleDownloadFailed();
                    break;
                case PAUSE_BIBLE_AUDIO_REQUESTED_EVENT:
                    pause();
                    break;
                case "bibleChanged":
                    reload();
                    break;
                case UserContentManager.ACTION_HIGHLIGHTS_UPDATED:
                    // Colours are read again and every row is rebound, because any visible verse
                    // may have changed.
                    _adapter._highlightColors = loadHighlightColors();
                    _adapter.notifyDataSetChanged();
                    break;
            }
        }
    }
}
