package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.AboutItem;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.AppearanceStyle;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.widget.SectionedListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("ConstantConditions")
public class AboutActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static class AboutItemInfo extends SectionedListAdapter.ItemInfo {
        final public String action;
        final public boolean fromBible;
        public AboutItemInfo(String title, String action, boolean fromBible) {
            // Only the title goes to the base item; the other three base values are left null or
            // zero.
            super(title, null, 0, 0);
            this.action = action;
            this.fromBible = fromBible;
        }
    }

    private final Logger _logger = LoggerFactory.getLogger(AboutActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.about);

        // setup must run after setContentView because it looks up the list view in the inflated
        // layout.
        setup();

        setGAScreenName("About");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both sections built by createAdapter hold only AboutItemInfo objects, which this cast
        // relies on.
        final AboutItemInfo itemInfo = (AboutItemInfo)parent.getItemAtPosition(position);
        if (itemInfo.fromBible) {
            showBibleAboutItem(itemInfo);
        } else {
            showAppAboutItem(itemInfo);
        }
    }

    private void showAppAboutItem(AboutItemInfo itemInfo) {

        if (itemInfo.action.equals("version")) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
            builder.setMessage(buildVersionInfoText()).setPositiveButton(R.string.ok, null).show();

        } else if (itemInfo.action.equals("copyrights")) {

            final Intent intent = new Intent(AboutActivity.this, WebActivity.class);
            intent.putExtra("title", itemInfo.title);
            intent.putExtra("html", buildCopyrightsText());
            intent.putExtra("hideNavBar", true);
            startActivity(intent);

        } else {

            final Intent intent = new Intent(AboutActivity.this, WebActivity.class);
            intent.putExtra("title", itemInfo.title);
            intent.putExtra("url", "file://" + itemInfo.action);
            intent.putExtra("hideNavBar", true);
            startActivity(intent);

        }
    }

    private void showBibleAboutItem(AboutItemInfo itemInfo) {
        Intent intent = new Intent(AboutActivity.this, RelatedMaterialActivity.class);
        intent.putExtra("title", itemInfo.title);
        // For Bible items, action holds the AboutItem file value copied in createAdapter.
        intent.putExtra("file", itemInfo.action);
        startActivity(intent);
    }

    private void setup() {
        ListView listView = findViewById(R.id.about_list_view);
        // If the layout has no list view, nothing is wired and the screen stays empty.
        if (listView != null) {

            listView.setOnItemClickListener(this);

            ListAdapter adapter = createAdapter();
            listView.setAdapter(adapter);

        }
    }

    private ListAdapter createAdapter() {

        // The current Bible supplies the second section and is used below without a check, so one
        // must be set before this screen opens.
        Bible bible = Managers.get(Library.class).getCurrentBible();

        SectionedListAdapter adapter = new SectionedListAdapter(AboutActivity.this);

        ArrayList<AboutItemInfo> stockAboutItems = getStockAboutItems();
        List<AboutItem> aboutItems = bible.getAboutItems();

        // The app section is always added first, even when the setting yields no items.
        adapter.addSection(getString(R.string.app_name_full), stockAboutItems);

        // A null or empty about list adds no Bible section, leaving only the app section.
        if (aboutItems != null && aboutItems.size() > 0) {
            ArrayList<AboutItemInfo> items = new ArrayList<>();
            for (AboutItem aboutItem : aboutItems) {
                items.add(new AboutItemInfo(aboutItem.getTitle(), aboutItem.getFile(), true));
            }
            adapter.addSection(bible.getName(), items);
        }

        return adapter;
    }

    private ArrayList<AboutItemInfo> getStockAboutItems() {
        ArrayList<AboutItemInfo> items = new ArrayList<>();
        // The setting's order decides the row order; keys other than the four handled here produce
        // no row.
        ArrayList<String> keys = AppSettings.getStringArray("aboutItems");
        AboutItemInfo item;
        for (String key : keys) {
            item = null;
            switch (key) {

                case "cast":
                    item = new AboutItemInfo(getString(R.string.about_cast), "/android_asset/about/about.html", false);
                    break;

                case "pope_foreword":
                    item = new AboutItemInfo(getString(R.string.about_pope_foreword), "/android_asset/about/PapalForeword.html", false);
                    break;

                case "version":
                    item = new AboutItemInfo(getString(R.string.about_version), "version", false);
                    break;

                case "copyrights":
                    item = new AboutItemInfo(getString(R.string.about_copyrights), "copyrights", false);
                    break;
            }

            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    private String removeMarkup(String str) {
        if (str != null) {
            // Paragraph ends and line breaks become a placeholder before Html.fromHtml and are
            // turned back into newlines afterwards, and list items become bullet-prefixed text.
            // E.g. "<p>A</p><p>B</p>" becomes "A~~LF~~B~~LF~~" and then "A\nB\n".
            str = str.replace("<p>", "").replace("</p>", "~~LF~~");
            str = str.replace("<br>", "~~LF~~").replace("<br/>", "~~LF~~");
            str = str.replace("<li>", " \u2022 ").replace("</li>", "").trim();
            return Html.fromHtml(str, Html.FROM_HTML_MODE_COMPACT).toString().replace("~~LF~~", "\n");
        }
        return null;
    }

    private String buildCopyrightsText() {

        StringBuilder builder = new StringBuilder();

        // The DARK appearance gives white text on black; any other value gives black on white.
        boolean dark = UserSettings.getObject("appearance", AppearanceStyle.class) == AppearanceStyle.DARK;

        String bgColor = dark ? "black" : "white";
        String textColor = dark ? "white" : "black";

        try {

            // Newlines in both plain-text sources become <br> so their line breaks survive inside
            // the HTML body.
            String copyrights = FileUtils.read("/android_asset/copyrights.txt").replace("\n", "<br>");
            String ossCopyrights = FileUtils.read(getResources().openRawResource(R.raw.oss_copyrights)).replace("\n", "<br>");

            builder.append(String.format("<body style=\"background-color:%s\">", bgColor));
            builder.append(String.format("<div style=\"color:%s;font-size:1.5rem\">", textColor));

            builder.append("<h1 style=\"text-align:center\">");
            builder.append(BibleApplication.getVersion());
            builder.append("</h1>");

            for (Bible bible : Library.manager().getBibles()) {

                builder.append(String.format("<div dir=\"%s\"><hr>", bible.isRTL() ? "rtl" : "ltr"));

                final String name = bible.getName();
                final String description = bible.getDescription();
                final int version = bible.getVersion();

                // e.g. name "X" with version 3 gives "X (3)<br>".
                builder.append(String.format(Locale.getDefault(), "%s (%d)<br>", name, version));
                builder.append(description);
                builder.append("<br>");

                if (bible.getVersionInfo() != null) {
                    for (String s : bible.getVersionInfo()) {
                        builder.append(removeMarkup(s));
                        builder.append("<br>");
                    }
                    builder.append("<br>");
                }

                if (bible.getCopyrights() != null) {
                    for (String s : bible.getCopyrights()) {
                        builder.append(removeMarkup(s));
                        builder.append("<br>");
                    }
                    builder.append("<br>");
                }

                builder.append("<hr></div>");

            }

            builder.append(copyrights);
            builder.append("<br><hr><br>");
            builder.append(ossCopyrights);
            builder.append("</div></body>");

        } catch (IOException e) {
            _logger.error("Failed to read copyrights.", e);
        }

        return builder.toString();
    }

    private String buildVersionInfoText() {

        String name = getString(R.string.app_name_full);
        String version = "Unknown version";
        String build = "Unknown build";

        try {
            // The package name comes from a ComponentName for this class, and the "Unknown"
            // placeholders remain if the lookup fails. E.g. versionName "2.1" and versionCode 57
            // give the second line "2.1 (57) ".
            final ComponentName comp = new ComponentName(getApplicationContext(), this.getClass());
            final PackageInfo info = this.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            version = info.versionName + "";
            build = info.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            _logger.error("Failed to get package info.", e);
        }

        return name + "\n" + version + " (" + build + ") ";
    }

}
