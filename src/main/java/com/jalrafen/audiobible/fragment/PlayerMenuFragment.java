/*
 * Builds the drawer's menu list and maps each tap to a screen. The menu titles come from `TITLES`
 * as string resources and are shown in a plain `ListView`. A tapped position indexes `SCREENS` to
 * choose the activity to start. Before starting it, the host's drawer is closed when the host is
 * one of the two activity types checked. The web screen is the only entry that also gets extras.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.BibleActivity;
import com.jalrafen.audiobible.activity.BiblesActivity;
import com.jalrafen.audiobible.activity.BookmarksActivity;
import com.jalrafen.audiobible.activity.HighlightsActivity;
import com.jalrafen.audiobible.activity.HistoryActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.PlaylistsActivity;
import com.jalrafen.audiobible.activity.UserNotesActivity;
import com.jalrafen.audiobible.activity.WebActivity;

/**
 * The drawer menu in BibleActivity and MainActivity: the Bible list, the user's reading aids and help.
 * A choice closes the drawer and opens its screen.
 */
public class PlayerMenuFragment extends Fragment {

    /**
     * `TITLES` and `SCREENS` are parallel arrays read at the same index, so adding, removing or
     * reordering an entry in one must be matched in the other. Otherwise the wrong screen opens,
     * or a tap throws `ArrayIndexOutOfBoundsException`. For example, position 6 shows
     * `player_menu_help` and opens `WebActivity`.
     */
    private static final int[] TITLES = {
            R.string.bibles_activity_title,
            R.string.bookmarks,
            R.string.highlights,
            R.string.user_notes_title,
            R.string.history_activity_title,
            R.string.playlists_title,
            R.string.player_menu_help,
    };

    private static final Class<?>[] SCREENS = {
            BiblesActivity.class,
            BookmarksActivity.class,
            HighlightsActivity.class,
            UserNotesActivity.class,
            HistoryActivity.class,
            PlaylistsActivity.class,
            WebActivity.class,
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player_menu, container, false);

        // Resolved in `TITLES` order, so each list position equals its array index and `open` can
        // use it directly.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }

        ListView listView = view.findViewById(R.id.player_menu_list_view);
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, titles));
        // `position` is the adapter position, which equals the index into both arrays.
        listView.setOnItemClickListener((parent, itemView, position, id) -> open(position));

        return view;
    }

    private void open(int index) {
        // Only these two host types have their drawer closed; any other host just gets the new
        // activity with its drawer left as it is.
        if (getActivity() instanceof BibleActivity) {
            ((BibleActivity)getActivity()).hideNavigationDrawer();
        }
        else if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).hideNavigationDrawer();
        }

        // `requireActivity()` throws `IllegalStateException` if the fragment is no longer attached
        // when a tap arrives.
        Intent intent = new Intent(requireActivity(), SCREENS[index]);
        // The web screen needs a URL and a title to show, so only that entry gets extras, under
        // `WebActivity`'s own key constants.
        if (SCREENS[index] == WebActivity.class) {
            intent.putExtra(WebActivity.URL, getString(R.string.help_url));
            intent.putExtra(WebActivity.TITLE, getString(R.string.player_menu_help));
        }
        startActivity(intent);
    }
}
