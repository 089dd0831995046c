/*
 * Lists the app's log files in a spinner in the action bar and shows the chosen file's text in a
 * scrolling monospace view. onCreate builds the spinner from a reverse-sorted listing of the
 * app_logs folder, and onCreate also builds the text view. onStart loads the first entry, and
 * later selections go through onItemSelected, which reads the file and colours it block by block.
 * getLogsPath rebuilds the folder path each time, for both the listing and the read.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.PixelUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as its own spinner listener, so each selection change reloads the text view.
 */
public class LogViewerActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    private TextView        _logTextView;
    private Spinner         _spinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The UI is built only when the activity is not already finishing.
        if ( isFinishing() == false ) {
            ActionBar actionBar = getSupportActionBar();
            if ( actionBar != null ) {
                // Shows the up arrow and lets the custom spinner view take the title's place.
                actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP |
                                            ActionBar.DISPLAY_SHOW_CUSTOM);
            }

            //Configure log file spinner
            _spinner = new Spinner(this,Spinner.MODE_DROPDOWN);
            // The adapter is filled once, here, from the directory listing, so files written later
            // appear only when the activity is created again.
            SpinnerAdapter adapter = createAdapter();
            _spinner.setAdapter(adapter);
            _spinner.setOnItemSelectedListener(this);
            actionBar.setCustomView(_spinner);

            int nPaddingSize = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
            int nVertSize = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);

            //Configure text view
            _logTextView = new TextView(this);
            _logTextView.setPadding(nPaddingSize, nVertSize, nPaddingSize, nVertSize);
            _logTextView.setTextColor(Color.BLACK);
            _logTextView.setTextSize(12.0f);
            _logTextView.setTypeface(Typeface.MONOSPACE);
            // Wrapping the text view in a ScrollView lets long logs scroll vertically.
            ScrollView view = new ScrollView(this);
            view.addView(_logTextView);
            view.setBackgroundColor(Color.WHITE);

            setContentView(view);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading position 0 by hand shows the first, reverse-sorted, entry each time the activity
        // starts; with no files the text view stays empty.
        if ( _spinner.getAdapter().getCount() > 0 ) {
            onItemSelected(_spinner, null, 0, 0);
        }
    }

    // Event Overrides
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves the same as back.
        if ( item.getItemId() == android.R.id.home ) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // AdapterView.OnItemSelectedListener
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The adapter item is the raw file name, not the reformatted label the spinner shows,
            // so it can be joined to the logs folder path.
            String sFileName = (String)parent.getAdapter().getItem(position);
            String sLogPath = getLogsPath();

            String sText = FileUtils.read(FileUtils.combine(sLogPath, sFileName));
            _logTextView.setText(highlightText(sText));
        } catch ( Exception ex ) {
            // Any failure to read, such as a missing file, puts the exception text in place of the
            // log.
            _logTextView.setText(ex.toString());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        _logTextView.setText(null);
    }

    /**
     * Splits the log on blank lines and colours each block red if it contains ERROR, otherwise
     * orange if it contains WARN, so ERROR wins when both appear. For example, "a\n\nWARN
     * b\n\nERROR c" gives three blocks (plain, orange, red), which are joined again with the same
     * separators.
     */
    private CharSequence highlightText(String sText) {
        SpannableStringBuilder formattedText = new SpannableStringBuilder();

        String[] paragraphs = sText.split("\n\n");
        for (int i = 0; i < paragraphs.length; i++) {
            String paragraph = paragraphs[i];
            SpannableString spannableParagraph = new SpannableString(paragraph);

            if (paragraph.contains("ERROR")) {
                spannableParagraph.setSpan(new ForegroundColorSpan(Color.RED), 0, spannableParagraph.length(), 0);
            } else if (paragraph.contains("WARN")) {
                spannableParagraph.setSpan(new ForegroundColorSpan(Color.rgb(255, 165, 0)), 0, spannableParagraph.length(), 0);
            }

            // Append paragraph to text builder
            formattedText.append(spannableParagraph);
            // The separator goes only between blocks, so no blank line follows the last one; split
            // has already dropped any trailing empty blocks.
            if (i < paragraphs.length - 1) {
                formattedText.append("\n\n");
            }
        }

        return formattedText;
    }

    // Adapter
    private SpinnerAdapter createAdapter() {
        LogsAdapter adapter = null;

        try {
            String sLogPath = getLogsPath();
            String[] items = FileUtils.list(sLogPath);

            // Reverse lexical order; for names in the timestamp pattern that getView parses, later
            // timestamps sort first.
            Arrays.sort(items, Comparator.reverseOrder());

            adapter = new LogsAdapter(this, items);
        } catch (Exception ex) {
            adapter = new LogsAdapter(this, new String[0]);
        }

        // Returns an empty adapter if listing or sorting throws.
        return adapter;
    }

    /**
     * Logs live in an app_logs folder under the app-private files directory.
     */
    private String getLogsPath() {
        File internalStorageDir = getFilesDir();
        String sRootPath = internalStorageDir.getAbsolutePath();
        return FileUtils.combine(sRootPath, "app_logs");
    }

    /**
     * Keeps file names in listing order, and getItemId uses the position as the item id.
     */
    private static class LogsAdapter extends BaseAdapter {
        private final Context _context;
        private final String[] _items;

        public LogsAdapter(Context context, String[] items) {
            _context = context;
            _items = items;
        }

        // SpinnerAdapter Overrides
        @Override
        public int getCount() {
            return _items.length;
        }

        @Override
        public Object getItem(int position) {
            return _items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getDropDownView(int position, View contextView, ViewGroup parent) {
            // Reuses the closed-spinner label and then replaces its transparent background with
            // the app bar colour, so these two steps must stay in this order.
            TextView textView = (TextView) getView(position, contextView, parent);

            textView.setBackgroundColor(_context.getResources().getColor(R.color.app_bar_color, null));

            return textView;
        }

        @Override
        public View getView(int position, View contextView, ViewGroup parent) {
            TextView textView;

            // A recycled view is reused only if it is a TextView; otherwise a new one is made with
            // 8dp padding on every side.
            if ( contextView instanceof TextView ) {
                textView = (TextView)contextView;
            } else {
                int nPadding = PixelUtils.fromDip(8);
                textView = new TextView(_context);
                textView.setPadding(nPadding, nPadding, nPadding, nPadding);
            }

            // Removes the audiobible. prefix and the .log suffix so the rest can be parsed as a
            // timestamp; replace removes every occurrence, not just those at the ends.
            String sItem = _items[position].replace("audiobible.", "").replace(".log", "");

            SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd__HH-mm-ss-SSS", Locale.US);
            SimpleDateFormat destinationFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

            // If the stripped name doesn't match the source pattern, it is shown unchanged.
            try {
                // Parse the date using the source format
                Date parsedDate = sourceFormat.parse(sItem);

                // Format the parsed date using the destination format
                if ( parsedDate != null ) {
                    sItem = destinationFormat.format(parsedDate);
                }

            } catch (Exception e) {
                // ignore
            }

            textView.setText(sItem);
            // Colours are set on every call so that recycled views look the same as new ones.
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundColor(Color.TRANSPARENT);

            return textView;
        }
    }
}
