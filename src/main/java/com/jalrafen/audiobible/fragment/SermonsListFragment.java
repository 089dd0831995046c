/*
 * Shows the sermons of one package as cards, optionally narrowed to a category passed in the
 * fragment arguments. Whether a sermon counts as downloaded is decided each time by asking
 * UserContentManager for a playlist whose key is the sermon's uuid. That lookup picks the visible
 * buttons and the click outcome. Download and delete buttons either remove the playlist or
 * download the sermon. Card and view clicks open the playlist, downloading first if needed. A list
 * is refreshed by rebuilding the adapter through load, and opening a playlist hands off to
 * MainActivity and finishes the host activity.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.SermonsActivity;
import com.jalrafen.audiobible.data.sermon.SermonsManager;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SermonsListFragment extends CardListFragment {

    /**
     * Argument key for the category filter; when it is absent or empty the list shows every sermon
     * of the package.
     */
    public static final String SERMON_CATEGORY = "sermonCategory";

    private String _category;
    private String _packageId;
    private final Logger _logger = LoggerFactory.getLogger(getClass());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments may be null when the fragment is created without a bundle; both fields then
        // stay null and load falls back to the package-only query with a null package id.
        Bundle args = getArguments();

        if(args != null) {
            _category = args.getString(SERMON_CATEGORY);
            _packageId = args.getString("PACKAGE_ID");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list is rebuilt every time the view is recreated, so button states reflect the
        // current download state.
        load();
    }

    /**
     * Builds a fresh adapter on every call; it is called again after a delete or a finished
     * download so each card's buttons match whether its playlist now exists.
     */
    private void load() {
        SermonAdapter adapter = new SermonAdapter(getActivity());
        // Shared by the download and delete buttons, which are never visible together: an existing
        // playlist means this was a delete, so the playlist is removed and the list rebuilt;
        // otherwise the sermon is downloaded and the list refreshed afterwards.
        adapter.setOnItemActionClickListener((id, index, item) -> {
            UserContentManager ucMgr = Managers.get(UserContentManager.class);
            Playlist sermonPlaylist = ucMgr.getPlaylist(item.uuid);

            if(sermonPlaylist != null) {
                ucMgr.removePlaylist(sermonPlaylist, false);
                load();
            } else {
                downloadSermon(item, false);
            }
        });
        // Card and view-button clicks open the sermon's playlist; if it is not there yet the
        // sermon is downloaded first and then opened.
        adapter.setOnItemDetailsClickListener((id, index, item) -> {
            UserContentManager ucMgr = Managers.get(UserContentManager.class);
            Playlist sermonPlaylist = ucMgr.getPlaylist(item.uuid);

            if(sermonPlaylist != null) {
                loadPlaylist(sermonPlaylist);
            } else {
                downloadSermon(item, true);
            }
        });

        SermonsManager sermonsMgr = Managers.get(SermonsManager.class);

        // A non-empty category picks the two-argument query; otherwise all sermons for the package
        // are listed.
        if(!TextUtils.isEmpty(_category)) {
            adapter.setItems(sermonsMgr.getSermons(_category, _packageId));
        } else {
            adapter.setItems(sermonsMgr.getSermons(_packageId));
        }

        setAdapter(adapter);
    }

    /**
     * The host must be a SermonsActivity, since the cast throws ClassCastException otherwise;
     * bLoadAfterDownload is true for details clicks and false for the download button.
     */
    private void downloadSermon(SermonsManager.Sermon sermon, final boolean bLoadAfterDownload) {
        SermonsManager sermonsMgr = SermonsManager.manager();
        final SermonsActivity activity = (SermonsActivity) requireActivity();

        // The waiting message stays up until one of the two callbacks calls stopWaiting.
        activity.showWaiting(getString(R.string.sermon_downloading_file_msg));

        sermonsMgr.downloadSermon(sermon, new ManagerHelper.CallbackUIWithResult<SermonsManager.Sermon>() {
            @Override
            public void onSuccess(SermonsManager.Sermon item) {
                activity.stopWaiting();

                if(bLoadAfterDownload) {
                    UserContentManager ucMgr = Managers.get(UserContentManager.class);
                    // The playlist is looked up again by the sermon's uuid because the download is
                    // what creates it.
                    Playlist sermonPlaylist = ucMgr.getPlaylist(item.uuid);

                    loadPlaylist(sermonPlaylist);
                } else {
                    load();
                }
            }

            @Override
            public void onError(int resultCode, String errorMessage) {
                activity.stopWaiting();
            }
        });
    }

    /**
     * Hands the playlist to MainActivity along with the saved resume position, then finishes the
     * host so Back does not return to the sermon list.
     */
    private void loadPlaylist(Playlist sermonPlaylist) {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.setAction("newPlaylist");
        intent.putExtra("playlistUUID", sermonPlaylist.getUUID());

        // Position keys are the playlist uuid plus a suffix, e.g. uuid "abc" reads "abc_section"
        // and "abc_item".
        int section = UserSettings.getInt(sermonPlaylist.getUUID() + "_section");
        int sectionItem = UserSettings.getInt(sermonPlaylist.getUUID() + "_item");

        intent.putExtra("playlistSection", section);
        intent.putExtra("playlistSectionItem", sectionItem);

        startActivity(intent);
        requireActivity().finish();

        AnalyticsTracker.Tracker().sendEventWithCategory("sermon", "load", sermonPlaylist.getName(), 0L);
    }


    /**
     * Holds one card's views; every action and details listener reads the bound sermon back from a
     * view tag.
     */
    private static class SermonViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleTextView;
        public final TextView descriptionView;
        public final Button downloadButton;
        public final Button viewButton;
        public final Button deleteButton;
        public final TextView dateTextView;

        public SermonViewHolder(View v) {
            super(v);

            titleTextView = v.findViewById(R.id.sermon_card_title_text_view);
            descriptionView = v.findViewById(R.id.sermon_card_description_text_view);
            downloadButton = v.findViewById(R.id.sermon_card_download_button);
            viewButton = v.findViewById(R.id.sermon_card_view_button);
            deleteButton = v.findViewById(R.id.sermon_card_delete_button);
            dateTextView = v.findViewById(R.id.sermon_card_date);
        }

        /**
         * Tags the root and every child with the same sermon so whichever view is clicked yields
         * the item through getTag.
         */
        public void setTag(Object item) {
            itemView.setTag(item);
            downloadButton.setTag(item);
            viewButton.setTag(item);
            deleteButton.setTag(item);
            titleTextView.setTag(item);
            descriptionView.setTag(item);
            dateTextView.setTag(item);

        }


    }

    /**
     * Listeners are attached once per holder in onCreateViewHolder and forward to the two fragment
     * callbacks, which may be set later.
     */
    private static class SermonAdapter extends AnimatedRecyclerViewAdapter<SermonsManager.Sermon, SermonViewHolder> {

        private final LayoutInflater _inflater;
        private OnItemClickListener _itemActionClickListener;
        private OnItemClickListener _itemDetailsClickListener;

        public SermonAdapter(Context c) {
            super(c);

            _inflater = LayoutInflater.from(c);
        }

        public void setOnItemActionClickListener(OnItemClickListener l) {
            _itemActionClickListener = l;
        }

        public void setOnItemDetailsClickListener(OnItemClickListener l) {
            _itemDetailsClickListener = l;
        }

        @Override
        public SermonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = _inflater.inflate(R.layout.card_sermon_item, parent, false);
            SermonViewHolder holder = new SermonViewHolder(v);

            View.OnClickListener actionClickListener = view -> {
                if(_itemActionClickListener == null) {
                    return;
                }

                // The tag is set in onBindViewHolder, so this is the sermon currently bound to the
                // recycled holder, not the one present when the listener was made; the index comes
                // from indexOf on that item.
                final SermonsManager.Sermon s = (SermonsManager.Sermon) view.getTag();
                _itemActionClickListener.onItemClick(view.getId(), indexOf(s), s);
            };

            holder.downloadButton.setOnClickListener(actionClickListener);
            holder.deleteButton.setOnClickListener(actionClickListener);

            View.OnClickListener detailsClickListener = view -> {
                if(_itemDetailsClickListener == null) {
                    return;
                }

                final SermonsManager.Sermon s = (SermonsManager.Sermon) view.getTag();
                _itemDetailsClickListener.onItemClick(view.getId(), indexOf(s), s);
            };

            holder.itemView.setOnClickListener(detailsClickListener);
            holder.viewButton.setOnClickListener(detailsClickListener);

            return holder;
        }

        @Override
        public void onBindViewHolder(SermonViewHolder holder, int position) {
            SermonsManager.Sermon item = getItem(position);
            holder.titleTextView.setText(item.title);
            holder.descriptionView.setText(item.description);
            holder.dateTextView.setText(item.date);

            UserContentManager ucm = Managers.get(UserContentManager.class);
            // Recycled holders keep earlier visibility, so both branches set all three buttons:
            // downloaded shows view and delete, otherwise only download.
            Playlist sermonPlaylist = ucm.getPlaylist(item.uuid);

            if(sermonPlaylist != null) {
                holder.downloadButton.setVisibility(View.GONE);
                holder.viewButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.VISIBLE);
            } else {
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.viewButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
            }

            holder.setTag(item);
        }

        public interface OnItemClickListener {
            void onItemClick(int viewId, int position, SermonsManager.Sermon item);
        }
    }
}
