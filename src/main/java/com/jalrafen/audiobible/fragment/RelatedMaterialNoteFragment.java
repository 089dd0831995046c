package com.jalrafen.audiobible.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.RelatedMaterialActivity;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.AppearanceStyle;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.StudyNoteUtils;
import com.jalrafen.audiobible.view.StudyTreeView;

import java.util.Objects;

public class RelatedMaterialNoteFragment extends RelatedMaterialFragment {
    /**
     * Package-private and null until onCreateView has run.
     */
    StudyTreeView _studyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _studyView = new StudyTreeView(getActivity());
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A current Bible must exist, since it is dereferenced without a check.
            Bible bible = Managers.get(Library.class).getCurrentBible();
            _studyView.setStudyTreeClient(new NoteClient());
            _studyView.setControlsHidden(true);
            _studyView.setHTMLPath(bible.getHtmlPath());
            _studyView.setStyleSheets(bible.getStyleSheets());
            // The client, paths, style sheets, controls setting and colours are all set before
            // loadNote is called.
            applyColors();
            _studyView.loadNote(StudyNoteUtils.extract(arguments.getString("file")));
        }
        return _studyView;
    }

    /**
     * The font always comes from user settings, while colours follow the stored appearance. LIGHT
     * gives black text on white, or on cream when useChineseBackgroundColors is set. DARK gives
     * white text on the dark-mode background. Any other appearance uses the user's own textColor
     * and textBackgroundColor. requireNonNull throws if no appearance is stored.
     */
    private void applyColors() {
        if (_studyView != null) {
            _studyView.setFont(UserSettings.getString("font"), UserSettings.getInt("fontSize"));
            switch (Objects.requireNonNull(UserSettings.getObject("appearance", AppearanceStyle.class))) {
                // Listed first, but it still matches only the values not named by a later case.
                default:
                    _studyView.setTextColor(UserSettings.getInt("textColor"));
                    _studyView.setBackgroundColor(UserSettings.getInt("textBackgroundColor"));
                    break;
                case LIGHT:
                    _studyView.setTextColor(getResources().getColor(R.color.black_color, null));
                    _studyView.setBackgroundColor(AppSettings.getBoolean("useChineseBackgroundColors") ? getResources().getColor(R.color.cn_cream_color, null) : Color.WHITE);
                    break;
                case DARK:
                    _studyView.setTextColor(getResources().getColor(R.color.white_color, null));
                    _studyView.setBackgroundColor(getResources().getColor(R.color.bible_dark_mode_background, null));
                    break;
            }
        }
    }

    private void jump(BiblePosition position) {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.setAction("newPosition");
        // The position travels as the "positionStart" extra together with the "newPosition"
        // action.
        intent.putExtra("positionStart", position);
        startActivity(intent);
    }

    private void show(String file) {
        FragmentActivity activity = getActivity();
        // In any other host activity the link is ignored; the pushed entry gets no title.
        if (activity instanceof RelatedMaterialActivity) ((RelatedMaterialActivity)activity).push(file, null);
    }

    private class NoteClient extends StudyTreeView.StudyTreeViewClient {
        @Override
        public boolean shouldHandleURL(String url) {
            BiblePosition position = StudyNoteUtils.position(url);
            if (position != null) jump(position);
            else show(url.replace("file://", ""));
            return true;
        }
    }
}
