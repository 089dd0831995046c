/*
 * Screen for naming a tracker and saving it: it either creates a new tracker from the current
 * Bible or edits the one whose ID came in the intent. The base class loads the edited tracker
 * asynchronously and calls onNewTracker and then onTrackerUpdated, and both refill the form. save
 * reads the form back, hands the result to TrackerManager and finishes. The active switch and its
 * label are hidden, so in add mode the switch keeps its layout default and in edit mode it shows
 * the loaded value.
 */
package com.jalrafen.audiobible.activity

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.tracker.Tracker
import com.jalrafen.audiobible.data.tracker.TrackerManager

class TrackerAddOrEditActivity : TrackerBaseActivity() {

    private lateinit var trackerNameView: EditText
    private lateinit var trackerTranslationView: TextView
    private lateinit var activeLabel: TextView
    private lateinit var activeSwitch: SwitchCompat

    override fun onCreate(savedInstanceState: Bundle?) {
        // The base onCreate reads TRACKER_ID here and starts loading the tracker when this screen
        // is in edit mode.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tracker_add)
        setDisplayHomeAsUpEnabled(true)

        trackerNameView = findViewById(R.id.tracker_name_edit_text)
        trackerNameView.requestFocus()

        activeLabel = findViewById(R.id.tracker_make_active_text_view)
        activeSwitch = findViewById(R.id.tracker_active_switch)
        activeLabel.visibility = View.GONE
        activeSwitch.visibility = View.GONE

        trackerTranslationView = findViewById(R.id.tracker_bible_text_view)

        findViewById<Button>(R.id.tracker_save_button)?.setOnClickListener {
            save()
        }
        findViewById<Button>(R.id.tracker_cancel_button)?.setOnClickListener {
            finish()
        }

        if (intent.hasExtra(TrackerBaseActivity.TRACKER_ID)) {
            setTitle(R.string.tracker_edit_title)
        } else {
            setTitle(R.string.tracker_add_title)
            // Only add mode fills this field here; in edit mode the translation comes from the
            // loaded tracker through updateFromTracker.
            trackerTranslationView.text = Library.manager().getCurrentBible().translationDisplayName
        }
    }

    override fun onNewTracker(tracker: Tracker) {
        updateFromTracker(tracker)
    }

    override fun onTrackerUpdated(tracker: Tracker) {
        updateFromTracker(tracker)
    }

    /**
     * Every emission from the tracker flow rewrites the name field, so any text typed before a
     * later update is replaced.
     */
    private fun updateFromTracker(tracker: Tracker) {
        trackerNameView.setText(tracker.name)
        trackerTranslationView.text = tracker.translationDisplayName()
        // Comparing with true means that a null isActive, if the type allows one, leaves the
        // switch off.
        activeSwitch.isChecked = tracker.isActive == true
    }

    fun save() {
        if (trackerNameView.text.isNullOrEmpty()) {
            trackerNameView.requestFocus()
            AlertDialog.Builder(this).setMessage(getString(R.string.tracker_name_missing))
                .setPositiveButton(getString(R.string.ok), null).show()
            return
        }

        // In edit mode, wait until the tracker being edited has loaded.
        if (tracker == null && intent.getLongExtra(TrackerBaseActivity.TRACKER_ID, 0) > 0) {
            // A press before loading finishes does nothing at all, so the user has to press Save
            // again.
            return
        }

        tracker?.let { tracker ->
            // Called in edit mode
            tracker.name = trackerNameView.text.toString()
            tracker.isActive = activeSwitch.isChecked
            TrackerManager.updateTracker(tracker)
        } ?: run {
            // Called in add mode
            val bible = Library.manager().getCurrentBible()
            val newTracker = Tracker.fromBible(
                trackerNameView.text.toString(),
                false,
                activeSwitch.isChecked,
                bible!!
            )
            TrackerManager.addTracker(newTracker)
        }

        finish()
    }
}
