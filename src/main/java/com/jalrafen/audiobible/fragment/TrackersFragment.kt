/*
 * Shows the user's trackers in a drag-to-reorder list and lets them add, open, edit or delete
 * trackers. Each resume builds a fresh adapter for the list and starts collecting TrackerManager's
 * trackers flow into it on the main dispatcher, cancelling any earlier collection. A dropped drag
 * sends the whole new order to TrackerManager.reorderTrackers. The fragment keeps the edit-mode
 * flag and pushes it into the adapter. In edit mode rows show delete and move controls, and a tap
 * opens the editor instead of the details screen; both screens receive the id under the
 * "trackerID" extra.
 */
package com.jalrafen.audiobible.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.TrackerAddOrEditActivity
import com.jalrafen.audiobible.activity.TrackerDetailsActivity
import com.jalrafen.audiobible.data.tracker.Tracker
import com.jalrafen.audiobible.data.tracker.TrackerManager
import com.jalrafen.audiobible.util.findNavigationParent
import com.jalrafen.audiobible.widget.PercentageIndicatorView
import com.woxthebox.draglistview.DragItemAdapter
import com.woxthebox.draglistview.DragListView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class TrackersFragment : Fragment(), NavigationItem {
    private lateinit var _addButton: Button
    private lateinit var _editButton: Button
    private lateinit var _buttonSpacer: View
    /**
     * Lives on the fragment rather than the adapter, so load can hand it to each new adapter and
     * edit mode stays on when the user comes back from another screen.
     */
    private var _editMode: Boolean = false
    /**
     * The running flow collection; load replaces it and onDestroy cancels it.
     */
    private var job: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_trackers, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (view as? ViewGroup)?.findViewById<View>(R.id.toolbar)?.let { view.removeView(it) }

        // The layout's own toolbar was removed just above; the title goes on the navigation
        // parent's toolbar instead (see onNavigatedTo).
        _addButton = view.findViewById(R.id.add_button)
        _addButton.setOnClickListener { onAddTrackerPressed() }
        _editButton = view.findViewById(R.id.edit_button)
        _editButton.setOnClickListener { onEditTrackersPressed() }
        _buttonSpacer = view.findViewById(R.id.button_spacer)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from the add, edit or details screens rebuilds the
        // adapter and restarts the collection.
        load()
    }

    override fun onNavigatingFrom() {
    }

    override fun onNavigatedTo() {
        findNavigationParent()?.toolbar?.setTitle(R.string.trackers_list_title)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The scope made in load is not tied to the fragment's lifecycle, so this cancel and the
        // one at the start of load are the only points where collection stops.
        job?.cancel()
    }

    private fun onAddTrackerPressed() {
        // In edit mode this button reads "done" (see toggleEditMode), so a press leaves edit mode
        // instead of opening the add screen.
        if (_editMode) {
            toggleEditMode()
        } else {
            // Add tracker
            startActivity(Intent(requireContext(), TrackerAddOrEditActivity::class.java))
        }
    }

    private fun onEditTrackersPressed() {
        toggleEditMode()
    }

    /**
     * If the list view can't be found, only the flag flips and the buttons keep their old look
     * until the next toggle.
     */
    private fun toggleEditMode() {
        _editMode = !_editMode
        requireView().findViewById<DragListView?>(R.id.list_view)?.also { listView ->
            (listView.adapter as? TrackersAdapter)?.also { adapter ->
                adapter.setIsEditing(_editMode)
            }

            // Entering edit mode hides the edit button; the spacer copies its visibility on the
            // next line so both collapse together.
            _editButton.visibility = if (_editMode) View.GONE else View.VISIBLE
            _buttonSpacer.visibility = _editButton.visibility
            requireView().findViewById<Button?>(R.id.add_button)
            _addButton.text = getString(if (_editMode) R.string.done else R.string.add)
        }
    }

    private fun load() {
        // Seeded with the current edit state so rows draw their delete and move controls from the
        // first bind.
        val adapter = TrackersAdapter(requireContext())
        adapter.setIsEditing(_editMode)

        requireView().findViewById<DragListView?>(R.id.list_view)?.also { listView ->
            listView.setLayoutManager(LinearLayoutManager(requireContext()))
            listView.setAdapter(adapter, false)
            listView.recyclerView.isVerticalScrollBarEnabled = true
            listView.setCanDragVertically(true)
            listView.setCanDragHorizontally(false)
            listView.setDragListListener(object : DragListView.DragListListenerAdapter() {
                // By the time of the drop the adapter's item list already holds the new order, so
                // both positions are ignored and the full list is copied. For example, a drag of
                // three trackers sends all three in their new order.
                override fun onItemDragEnded(fromPosition: Int, toPosition: Int) {
                    (listView.adapter?.itemList)?.also { trackers ->
                        val list = mutableListOf<Tracker>()
                        trackers.forEach { tracker ->
                            if (tracker is Tracker) {
                                list.add(tracker)
                            }
                        }

                        // Only pass the new order on when every item is a tracker
                        (if (list.size == trackers.size) list else null)?.let { TrackerManager.reorderTrackers(it) }
                    }
                }
            })
        }

        // Stops the previous collection so it no longer feeds the adapter that this load has just
        // replaced.
        job?.cancel()
        // If getTrackersFlow returns null, job becomes null and the new adapter stays empty.
        // Collecting on Main means setTrackers always touches the views on the UI thread.
        this.job = TrackerManager.getTrackersFlow(true)
            ?.cancellable()
            ?.onEach { trackers ->
                adapter.setTrackers(trackers)
            }
            ?.launchIn(CoroutineScope(Dispatchers.Main + Job()))
    }

    // region Adapter

    class TrackersAdapter(val context: Context) : DragItemAdapter<Tracker, TrackersAdapter.TrackerViewHolder>() {
        private var _editing = false

        /**
         * Rebinds every row so the delete and move buttons and the tap routing follow the new
         * state.
         */
        fun setIsEditing(editing: Boolean) {
            _editing = editing
            notifyDataSetChanged()
        }

        fun setTrackers(trackers: List<Tracker>) {
            setItemList(trackers)
            notifyDataSetChanged()
        }

        /**
         * A missing item or a tracker with a null id both give 0, so such rows share the same id.
         */
        override fun getUniqueItemId(position: Int): Long {
            return itemList[position]?.let { tracker ->
                return tracker.id ?: 0
            } ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackerViewHolder {
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).also { inflater ->
                val view = inflater.inflate(R.layout.tracker_item, parent, false)
                return TrackerViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: TrackerViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)

            itemList[position]?.also { tracker ->
                holder.trackerNameLabel.text = tracker.name
                // The translation appears only when it adds something. With name "Daily" and
                // translation display name "Full", the label shows "Full"; if the name equals the
                // translation or its display name, the label is blank.
                holder.trackerTranslationLabel.text = if (tracker.name != tracker.translation && tracker.name != tracker.translationDisplayName())
                    tracker.translationDisplayName()
                else
                    ""
                holder.deleteButton.visibility = if (_editing) View.VISIBLE else View.GONE
                holder.deleteButton.tag = position
                // The active label and indicator are always hidden in this list.
                holder.activeLabel.visibility = View.GONE
                holder.activeIndicator.visibility = View.GONE
                holder.moveButton.visibility = if (_editing) View.VISIBLE else View.GONE

                holder.deleteButton.setOnClickListener {
                    deleteTracker(tracker)
                }

                holder.itemView.setOnClickListener {
                    // A tracker with a null id ignores taps, because trackerClickedOn does nothing
                    // for null.
                    trackerClickedOn(tracker.id)
                }

                holder.percentageView.setPercentage(tracker.percentageComplete().toFloat())
            }
        }

        /**
         * Uses the adapter's current edit flag at tap time, not the flag from when the row was
         * bound.
         */
        private fun trackerClickedOn(trackerId: Long?) {
            trackerId?.let {
                if (_editing) {
                    showTrackerEditor(trackerId)
                } else {
                    showTrackerDetails(trackerId)
                }
            }
        }

        private fun showTrackerDetails(trackerId: Long) {
            Intent(context, TrackerDetailsActivity::class.java).let { intent ->
                intent.putExtra("trackerID", trackerId)
                // The details and editor screens both read the id from the same "trackerID" key.
                context.startActivity(intent)
            }
        }

        private fun showTrackerEditor(trackerId: Long) {
            Intent(context, TrackerAddOrEditActivity::class.java).let { intent ->
                intent.putExtra("trackerID", trackerId)
                context.startActivity(intent)
            }
        }

        private fun deleteTracker(tracker: Tracker) {
            // Only "yes" calls TrackerManager.deleteTracker; "no" just dismisses the dialog.
            // Nothing here removes the row, since the adapter's items change only through
            // setTrackers.
            AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.delete))
                .setMessage(context.getString(R.string.tracker_confirm_delete, tracker.name))
                .setPositiveButton(context.getString(R.string.yes)) { _, _ -> TrackerManager.deleteTracker(tracker) }
                .setNegativeButton(context.getString(R.string.no), null)
                .show()
        }

        /**
         * The move button is the drag handle, and the false turns off drag on long press, so rows
         * can only be dragged by the handle, which is visible only in edit mode.
         */
        class TrackerViewHolder(itemView: View) : ViewHolder(itemView, R.id.list_move_button, false) {
            val percentageView: PercentageIndicatorView = itemView.findViewById(R.id.percentage_view)
            val deleteButton: ImageButton = itemView.findViewById(R.id.delete)
            val activeLabel: TextView = itemView.findViewById(R.id.active_label)
            val activeIndicator: View = itemView.findViewById(R.id.active_indicator)
            val moveButton: ImageButton = itemView.findViewById(R.id.list_move_button)
            val trackerNameLabel: TextView = itemView.findViewById(R.id.tracker_name_label)
            val trackerTranslationLabel: TextView = itemView.findViewById(R.id.tracker_translation_label)
        }
    }

    // endregion
}
