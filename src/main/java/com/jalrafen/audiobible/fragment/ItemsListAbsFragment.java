package com.jalrafen.audiobible.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.activity.ItemsListActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.MediaPlayerActivity;
import com.jalrafen.audiobible.activity.ResourceStoreActivity;
import com.jalrafen.audiobible.activity.ScheduleActivity;
import com.jalrafen.audiobible.activity.WebActivity;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.ParserFactory;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.parser.item.NewsItem;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.login.NetworkHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The abstract class that handles downloading and parsing the RSS feed as well as displaying it.
 * </p>
 * Implementations need to implement the {@link #createAdapter(ArrayList)} method.
 */
public abstract class ItemsListAbsFragment extends CardListFragment implements Parser.ParserListener {

    private final Logger _logger = LoggerFactory.getLogger(ItemsListAbsFragment.class);

    /**
     * Bundle argument key for the URL of the RSS feed.
     */
    public static final String ARGS_FEED = "feed";

    /**
     * Bundle argument key for the type of the RSS feed.
     */
    public static final String ARGS_FEED_TYPE = "feedType";

    /**
     * Bundle argument whether to use Readability when displaying news items.
     */
    public static final String ARGS_USE_READABILITY = "readability";

    public static final String ARGS_DISPLAY_AS_NEW_STYLE_CATEGORY = "displayAsNesStyleCategory";

    private String _feed;

    /**
     * Null when arguments are missing. onViewCreated then starts no download.
     */
    private FeedType _feedType;

    /**
     * Passed on to web pages and pushed lists, so the Readability choice carries down the
     * hierarchy.
     */
    private boolean _readability;

    private boolean _displayAsNewStyleCategory;

    /**
     * The parser that handles parsing the RSS feed. This is the instance that performs the
     * downloading.
     */
    private Parser _parser;

    /**
     * The list of all items parsed from the RSS feed.
     */
    private ArrayList<FeedItem> _items;

    /**
     * Gets the type of RSS this fragment is parsing and displaying.
     */
    protected FeedType getFeedType() {
        return _feedType;
    }

    protected boolean displayAsNewStyleCategory() {return _displayAsNewStyleCategory;}

    /**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Without arguments every field stays unset and no feed is loaded.
        if (arguments != null) {
            _feed = arguments.getString(ARGS_FEED);
            _feedType = (FeedType) arguments.getSerializable(ARGS_FEED_TYPE);
            _readability = arguments.getBoolean(ARGS_USE_READABILITY);
            _displayAsNewStyleCategory = arguments.getBoolean(ARGS_DISPLAY_AS_NEW_STYLE_CATEGORY);
        }
    }

    /**
     * Called immediately after the view hierarchy has been created. Initiates downloading and
     * parsing the RSS feed.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Items kept from an earlier parse stop the download from repeating when the view is
        // recreated. An UNKNOWN type is never parsed.
        if (_items == null && _feed != null && _feedType != null && _feedType != FeedType.UNKNOWN) {
            if (_parser != null) {
                // A parser still running is cancelled, so only one delivers results to this
                // fragment.
                _parser.cancel();
            }

            _parser = ParserFactory.create(_feedType);

            // Start the parser using the RSS URL.
            _parser.parse(_feed, this);
        }
    }

    /**
     * Called when the view hierarchy is being removed. Cancels the parser.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling leaves _items null, so the next onViewCreated starts a fresh download.
        if (_parser != null) {
            _parser.cancel();
        }
    }

    @Override
    public void onCompletion(Parser parser, ArrayList<FeedItem> feedItems, boolean feedDownloaded) {
        _parser = null;
        // Items are stored even when no adapter can be set, so a recreated view does not download
        // again.
        _items = feedItems;
        // The adapter is set only while the activity exists and is not finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            setAdapter(createAdapter(feedItems));
        }
    }

    @Override
    public void onError(Parser parser, String errorMessage) {
        // Items stay null, so the feed is retried the next time the view is created. Nothing is
        // shown for the error.
        _parser = null;
    }

    /**
     * Pushes another Items list fragment based on the provided item.
     *
     * @param item The item to use.
     */
    protected void push(FeedItem item) {
        // Video news items skip the web page and fall through to the checks below.
        if (item instanceof NewsItem && ((NewsItem) item).getType() != MediaItem.MediaType.VIDEO) {
            Intent intent = new Intent(getActivity(), WebActivity.class);
            intent.putExtra("title", item.getName());
            intent.putExtra("url", item.getURL());
            intent.putExtra("useReadability", _readability);
            startActivity(intent);
            AnalyticsTracker.Tracker().sendEventWithCategory("media", "news", item.getName(), 0L);
        } else if (item instanceof MediaItem) {
            Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);
            intent.putExtra("mediaItem", item);
            // The item name is the key for the saved start time.
            intent.putExtra("startTimeKey", item.getName());
            startActivity(intent);
            AnalyticsTracker.Tracker().sendEventWithCategory("media", "play", item.getName(), 0L);
        } else if (item instanceof CategoryItem) {
            CategoryItem categoryItem = (CategoryItem) item;
            if (categoryItem.getIsPlaylist()) {
                showPlaylist(categoryItem.getPlaylistUUID(), categoryItem.getURL());
                AnalyticsTracker.Tracker().sendEventWithCategory("media", "playlist", item.getName(), 0L);
            } else if (categoryItem.getSubCategoryItemsType() != FeedType.UNKNOWN) {
                if (categoryItem.getSubCategoryItemsType() == FeedType.STORE) {
                    Intent intent = new Intent(getActivity(), ResourceStoreActivity.class);
                    startActivity(intent);
                } else {
                    // The host must be an ItemsListActivity. Any other host throws
                    // ClassCastException here.
                    ItemsListActivity activity = (ItemsListActivity) requireActivity();
                    activity.push(item.getURL(), item.getName(), categoryItem.getSubCategoryItemsType(), _readability);
                    AnalyticsTracker.Tracker().sendEventWithCategory("media", "feed", item.getName(), 0L);
                }
            } else {
                // Default for this feed's sub-items.
                FeedType type = _feedType.getCategoryItemType();

                // Schedule feeds open their own screen. Any other default type pushes another
                // list.
                if (type.isScheduleType()) {
                    Intent intent = new Intent(getActivity(), ScheduleActivity.class);
                    intent.putExtra("scheduleFeed", item.getURL());
                    intent.putExtra("scheduleFeedName", item.getName());
                    startActivity(intent);
                } else {
                    ItemsListActivity activity = (ItemsListActivity) requireActivity();
                    activity.push(item.getURL(), item.getName(), type, _readability);
                    AnalyticsTracker.Tracker().sendEventWithCategory("media", "feed", item.getName(), 0L);
                }
            }
        }
    }

    /**
     * Opens a playlist by UUID, first importing it from url when it is not stored yet.
     */
    private void showPlaylist(String uuid, String url) {
        // if playlist is already imported then just open it
        if (Managers.get(UserContentManager.class).getPlaylist(uuid) != null) {
            Intent intent = new Intent(requireActivity(), MainActivity.class);
            intent.setAction("newPlaylist");
            intent.putExtra("playlistUUID", uuid);
            startActivity(intent);
        } else {

            // otherwise, download playlist from remote server by the playlist url.


            new Thread(() -> {
                // Network work runs on its own thread. The import and navigation are posted back
                // to the main looper.
                HttpURLConnection connection = null;
                try {
                    _logger.info("Downloading playlist " + url);
                    connection = NetworkUtils.createUrlConnection(url, NetworkHelper.getUserAgent());
                    connection.setRequestProperty("Accept", "text/xml");
                    connection.connect();

                    int responseCode = connection.getResponseCode();
                    // A non-200 response is only logged. The user sees no message.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        _logger.error("failed to get remote playlists: " + connection.getResponseCode() + " - " + connection.getResponseMessage());
                    } else {
                        String xmlString = FileUtils.read(connection.getInputStream());
                        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                        mainThreadHandler.post(() -> {
                            // After the import the method calls itself with a null url, expecting
                            // the playlist to be found by UUID this time.
                            Managers.get(UserContentManager.class).importPlaylist(null, xmlString, null);

                            // now the playlist should be available, to open if this screen is
                            // still shown

                            if (isAdded()) {
                                showPlaylist(uuid, null);
                            }
                        });
                    }

                } catch (IOException e) {
                    // Only IOException is caught here. The failure is logged and nothing is shown.
                    _logger.error("failed to get remote playlist: " + e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }).start();
        }
    }

    /**
     * Creates the adapter used by the recycler view.
     */
    protected abstract RecyclerView.Adapter<?> createAdapter(ArrayList<FeedItem> items);
}
