/*
 * Loads one tracker for a fragment: an ID from the arguments selects a TrackerManager flow,
 * collected on the main thread, whose first emission goes to onNewTracker and later ones to
 * onTrackerUpdated. onDestroy cancels the collecting job; setLoadingIndicatorId, called once the
 * view exists, syncs the progress bar.
 */
package com.jalrafen.audiobible.fragment

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.jalrafen.audiobible.data.tracker.Tracker
import com.jalrafen.audiobible.data.tracker.TrackerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile

abstract class TrackerBaseFragment : Fragment() {

    private var job: Job? = null

    private var loadingIndicator: ProgressBar? = null

    private var tracker: Tracker? = null
    fun getTracker() = tracker

    companion object {
        const val TRACKER_ID = "trackerID"
        const val TRACKER_BOOK_NUMBER = "tackerBookNumber"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.apply {
            // A missing or non-positive ID starts no load; with no arguments at all nothing runs.
            val trackerId = getLong(TRACKER_ID, 0L)
            if ( trackerId <= 0L) {
                hideLoading()
            } else {
                requestTrackerLoad(trackerId)
            }
        }
    }

    private fun requestTrackerLoad(trackerID: Long) {
        job = TrackerManager.getTrackerFlow(trackerID)
            ?.cancellable()
            ?.takeWhile { it.id == trackerID }
            ?.onEach { newTracker ->
                val isNewTracker = tracker == null
                tracker = newTracker
                if (isNewTracker) onNewTracker(newTracker) else onTrackerUpdated(newTracker)
                hideLoading()
            }
            ?.launchIn(CoroutineScope(Dispatchers.Main + Job()))
    }

    override fun onDestroy() {
        super.onDestroy()
        job?.cancel()
    }

    abstract fun onTrackerUpdated(tracker: Tracker)

    abstract fun onNewTracker(tracker: Tracker)

    fun setLoadingIndicatorId(indicatorId: Int) {
        // requireView throws when no view currently exists.
        loadingIndicator = requireView().findViewById(indicatorId)
        // The indicator shows only while nothing has arrived and collection is still running.
        if (tracker == null && job?.isActive == true) showLoading() else hideLoading()
    }

    private fun showLoading() {
        loadingIndicator?.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        loadingIndicator?.visibility = View.GONE
    }
}
