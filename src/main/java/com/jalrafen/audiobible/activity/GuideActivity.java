/*
 * Shows an onboarding guide as swipeable pages. loadGuide parses the raw guide JSON resource into
 * a list of GuidePage records, and GuidePagerAdapter turns each record into a GuidePageFragment
 * whose arguments carry that page's fields, which a ViewPager2 then displays. One of two
 * navigation styles, text buttons or image buttons, is chosen once from a boolean app setting in
 * onCreate, and the other style's container is hidden. Every page change runs updateButtonStates,
 * which asks the pager's adapter for the page count to detect the last page. The click handlers
 * move the pager forward, back or to the end, and finish the activity from the last page.
 */
package com.jalrafen.audiobible.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.fragment.GuidePageFragment;
import com.jalrafen.audiobible.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuideActivity extends BaseActivity {

    private final Logger _logger = LoggerFactory.getLogger(GuideActivity.class);

    private ViewPager2 _pager;
    private Button _skipButton;
    private Button _actionButton;
    private ImageButton _backImageButton;
    private ImageButton _nextImageButton;
    /**
     * Set once in onCreate; it decides both which navigation container is hidden and which of the
     * two update methods updateButtonStates calls.
     */
    private boolean _useImageButtons;

    /**
     * Stays null when the guide JSON has no pages or fails before the list is created, and in that
     * case no adapter is set on the pager.
     */
    private ArrayList<GuidePage> _pages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setGAScreenName("Guide");
        setContentView(R.layout.activity_guide);

        _useImageButtons = AppSettings.getBoolean("guideUsesImageButtons;");

        _pager = findViewById(R.id.guide_view_pager);
        _skipButton = findViewById(R.id.guide_skip_button);
        _actionButton = findViewById(R.id.guide_action_button);
        _backImageButton = findViewById(R.id.guide_back_image_button);
        _nextImageButton = findViewById(R.id.guide_next_image_button);

        // Only one navigation row stays visible; the other row's buttons are still looked up but
        // are never updated.
        if (_useImageButtons) {
            findViewById(R.id.guide_nav_text_buttons).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.guide_nav_image_buttons).setVisibility(View.GONE);
        }

        // Everything below needs the pager; without it, neither is the guide loaded nor are button
        // states set.
        if (_pager != null) {
            loadGuide();

            if (_pages != null) {
                // The adapter is given the same list object, so the pager's item count equals the
                // number of parsed pages.
                GuidePagerAdapter pagerAdapter = new GuidePagerAdapter(getSupportFragmentManager(), getLifecycle(), _pages);
                _pager.setAdapter(pagerAdapter);

                // The callback fires for swipes and also for the setCurrentItem calls in the click
                // handlers, so the buttons follow both kinds of navigation.
                _pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int pageNumber) {
                        updateButtonStates(pageNumber);
                    }
                });
            }

            // Sets the first page's buttons explicitly; if loading failed and no adapter was set,
            // the update methods find a null adapter and change nothing.
            updateButtonStates(0);
        }
    }

    private void updateButtonStates(int index) {
        if (_useImageButtons) {
            updateImageButtonStates(index);
        }
        else {
            updateTextButtonStates(index);
        }
    }

    /**
     * The last page is detected as index == itemCount-1. With 3 pages, index 2 hides Skip and
     * turns the action button into Done, while indices 0 and 1 show Skip and Next. Content
     * descriptions are set along with the text so accessibility labels follow the same state.
     */
    private void updateTextButtonStates(int index) {
        FragmentStateAdapter adapter = (FragmentStateAdapter)_pager.getAdapter();

        if (adapter != null) {
            if (index == adapter.getItemCount()-1) {
                _skipButton.setVisibility(View.GONE);
                _actionButton.setText(R.string.done);
                _actionButton.setContentDescription(getString(R.string.done));
            }
            else {
                _skipButton.setVisibility(View.VISIBLE);
                _skipButton.setText(R.string.skip);
                _skipButton.setContentDescription(getString(R.string.skip));
                _actionButton.setText(R.string.next);
                _actionButton.setContentDescription(getString(R.string.next));
            }
        }
    }

    /**
     * Swaps the next button between the next and done drawables and hides the back button on the
     * first page. INVISIBLE keeps the button's space in the layout, unlike GONE. With a single
     * page, index 0 is both first and last, so done is shown and back stays hidden and disabled.
     */
    private void updateImageButtonStates(int index) {
        FragmentStateAdapter adapter = (FragmentStateAdapter)_pager.getAdapter();

        if (adapter != null) {
            // On the last page the back button is shown and enabled unless it is also the first page.
            if (index == adapter.getItemCount()-1) {
                _nextImageButton.setImageResource(R.drawable.guide_done);
                _nextImageButton.setContentDescription(getString(R.string.done));
                _backImageButton.setVisibility(index == 0 ? View.INVISIBLE : View.VISIBLE);
                _backImageButton.setEnabled(index != 0);
                _backImageButton.setContentDescription(getString(R.string.tree_back_button_content_description));
            }
            else {
                _nextImageButton.setImageResource(R.drawable.guide_next);
                _nextImageButton.setContentDescription(getString(R.string.next));

                if (index == 0) {
                    _backImageButton.setVisibility(View.INVISIBLE);
                    _backImageButton.setEnabled(false);
                }
                else {
                    _backImageButton.setVisibility(View.VISIBLE);
                    _backImageButton.setEnabled(true);
                    _backImageButton.setContentDescription(getString(R.string.tree_back_button_content_description));
                }
            }
        }
    }

    /**
     * From any page but the last, Skip jumps straight to the last page instead of closing; only
     * when pressed on the last page does it finish the activity.
     */
    public void onSkipButtonPressed(View v) {
        FragmentStateAdapter adapter = (FragmentStateAdapter)_pager.getAdapter();

        if (adapter != null) {
            if (_pager.getCurrentItem() == adapter.getItemCount()-1) {
                finish();
            }
            else {
                _pager.setCurrentItem(adapter.getItemCount()-1);
            }
        }
    }

    /**
     * Advances one page, or finishes on the last page, which matches the Done label the text
     * buttons show there.
     */
    public void onActionButtonPressed(View v) {
        FragmentStateAdapter adapter = (FragmentStateAdapter)_pager.getAdapter();

        if (adapter != null) {
            if (_pager.getCurrentItem() == adapter.getItemCount()-1) {
                finish();
            }
            else {
                _pager.setCurrentItem(_pager.getCurrentItem()+1);
            }
        }
    }

    @SuppressWarnings({"UnusedDeclaration", "UnusedParameters"})
    public void onBackButtonPressed(View v) {
        _pager.setCurrentItem(_pager.getCurrentItem() - 1);
    }

    private Fragment getFragment(int index) {
        return getSupportFragmentManager().findFragmentByTag("android:switcher:"+_pager.getId()+":"+index);
    }

    /**
     * Reads the raw guide resource as text and builds _pages from its "pages" array. A missing or
     * empty array leaves _pages null and only logs an error. Any exception, including parse
     * errors, is logged; one thrown partway through the loop leaves _pages holding the pages added
     * before it.
     */
    private void loadGuide() {
        try {
            String jsonData = FileUtils.read(getResources().openRawResource(R.raw.guide));
            JSONObject jo = new JSONObject(jsonData);
            JSONArray pages = jo.optJSONArray("pages");

            if ((pages == null) || (pages.length() == 0)) {
                _logger.error("pages missing.");
            }
            else {
                _pages = new ArrayList<>();

                for (int i = 0; i < pages.length(); i++) {
                    JSONObject page = pages.optJSONObject(i);
                    GuidePage gp = new GuidePage();

                    // optString returns an empty string rather than null for absent keys, so every
                    // text field is non-null. requireaccount defaults to false, autoPlay to true
                    // and startPosition to 0.
                    gp.title = page.optString("title");
                    gp.text = page.optString("text");
                    gp.largeTopText = page.optString("largeTopText");
                    gp.smallTopText = page.optString("smallTopText");
                    gp.html = page.optString("html");
                    gp.url = page.optString("url");
                    gp.image = page.optString("image");
                    gp.video = page.optString("video");
                    gp.action = page.optString("action");
                    gp.sku = page.optString("sku");
                    gp.actionLink = page.optString("actionLink");
                    gp.requireLogin = page.optBoolean("requireaccount");
                    gp.autoPlay = page.optBoolean("autoPlay", true);
                    gp.videoStartPosition = page.optInt("startPosition", 0);

                    _pages.add(gp);
                }
            }
        }
        catch (Exception e) {
            _logger.error("Failed to read guide.json", e);
        }
    }

    /**
     * Parses decimal "r,g,b" components, for example "255,128,0", into a packed color. Input
     * without exactly three comma-separated parts, or with a part that is not an integer, is
     * logged and yields white.
     */
    private int stringToColor(String colorString) {
        String[] rgb = colorString.split(",");

        if (rgb.length == 3) {
            try {
                return Color.rgb(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
            }
            catch(NumberFormatException e) {
                _logger.error("Invalid value passed to stringToColor: " + colorString, e);
            }
        }
        else {
            _logger.error("Invalid value passed to stringToColor: " + colorString);
        }

        return Color.WHITE;
    }

    /**
     * Holds one page's JSON fields. loadGuide sets every boxed Boolean and Integer field, and the
     * adapter unboxes them when writing the fragment bundle.
     */
    private static class GuidePage {
        public String title;
        public String text;
        public String largeTopText;
        public String smallTopText;
        public String html;
        public String url;
        public String image;
        public String video;
        public String action;
        public String sku;
        public String actionLink;
        public Boolean requireLogin;
        public Boolean autoPlay;
        public Integer videoStartPosition;
    }

    /**
     * Creates a new GuidePageFragment for a position on demand; FragmentStateAdapter decides which
     * fragments are kept or destroyed as the user pages.
     */
    private static class GuidePagerAdapter extends FragmentStateAdapter {
        private final List<GuidePage> _pages;

        public GuidePagerAdapter(FragmentManager fm, Lifecycle lifecycle, List<GuidePage> pages) {
            super(fm, lifecycle);
            _pages = pages;
        }

        @Override
        public Fragment createFragment(int position) {
            GuidePage page = _pages.get(position);

            Bundle args = new Bundle();

            // The bundle keys are named independently of the JSON keys and the field names, so
            // renaming one side does not rename the others.
            args.putString("title", page.title);
            args.putString("text", page.text);
            args.putString("large_top_text", page.largeTopText);
            args.putString("small_top_text", page.smallTopText);
            args.putString("html", page.html);
            args.putString("url", page.url);
            args.putString("imageName", page.image);
            args.putString("videoName", page.video);
            args.putString("action", page.action);
            args.putString("sku", page.sku);
            args.putString("action_link", page.actionLink);
            args.putBoolean("require_login", page.requireLogin);
            args.putBoolean("auto_play_media", page.autoPlay);
            args.putInt("video_start_poistion", page.videoStartPosition);

            Fragment pageFragment = new GuidePageFragment();
            pageFragment.setArguments(args);

            return pageFragment;
        }

        @Override
        public int getItemCount() {
            return _pages.size();
        }
    }
}
