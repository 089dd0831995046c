package com.jalrafen.audiobible.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.fragment.ImageViewerFragment;
import com.jalrafen.audiobible.fragment.RelatedMaterialImageGridFragment;
import com.jalrafen.audiobible.fragment.RelatedMaterialListFragment;
import com.jalrafen.audiobible.fragment.RelatedMaterialNoteFragment;
import com.jalrafen.audiobible.util.FileUtils;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows one related-material file of the current Bible (extras "title" and "file") and the files
 * its links open, each pushed on top of the last. The fragment is picked by the file: images open
 * the image viewer, a ".list" file its list or image grid, anything else the note viewer.
 */
public class RelatedMaterialActivity extends BaseFragmentActivity {
    public static final String TITLE = "title";
    public static final String FILE = "file";

    private final Logger _logger = LoggerFactory.getLogger(RelatedMaterialActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            setContentView(R.layout.activity_generic_fragment);
            setDisplayHomeAsUpEnabled(true);
            setTitle(getIntent().getStringExtra(TITLE));

            // After recreation the pushed fragments come back from the saved state.
            if (savedInstanceState == null) {
                push(getIntent().getStringExtra(FILE), null, false);
            }
        }
    }

    public void push(String file, String title) {
        push(file, title, true);
    }

    private void push(String file, String title, boolean animated) {
        Fragment fragment = getFragmentForFile(file);
        if (fragment != null) {
            Bundle arguments = new Bundle();
            if (fragment instanceof ImageViewerFragment) {
                arguments.putString("imageFile", file);
                arguments.putString("imageDescription", title);
            } else {
                arguments.putString(FILE, file);
            }
            fragment.setArguments(arguments);

            push(fragment, title, animated);
        }
    }

    /**
     * Null, an unknown list type or an unreadable list gives null, and nothing is pushed.
     */
    private Fragment getFragmentForFile(String file) {
        if (file == null) {
            return null;
        }

        if (file.endsWith(".jpg") || file.endsWith(".png")) {
            return new ImageViewerFragment();
        }

        if (file.endsWith(".list")) {
            try {
                String type = new JSONObject(FileUtils.read(file)).optString("type");
                if (type.equals("text_list")) {
                    return new RelatedMaterialListFragment();
                } else if (type.equals("image_grid")) {
                    return new RelatedMaterialImageGridFragment();
                }
                _logger.error("Unknown list type '{}' for file '{}'.", type, file);
            } catch (Exception e) {
                _logger.error("Failed to read '" + file + "'.", e);
            }
            return null;
        }

        return new RelatedMaterialNoteFragment();
    }
}
