/*
 * Shared base for tracker screens that loads the tracker named by the TRACKER_ID intent extra and
 * keeps it current. For a positive ID, onCreate starts collecting TrackerManager's flow on the
 * main dispatcher. The first emission goes to onNewTracker and later ones go to onTrackerUpdated,
 * and tracker is assigned before either call.
 */
package com.jalrafen.audiobible.activity

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import com.jalrafen.audiobible.data.tracker.Tracker
import com.jalrafen.audiobible.data.tracker.TrackerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile

abstract class TrackerBaseActivity : BaseActivity() {
	var tracker: Tracker? = null
		private set
	private var job : Job? = null
	private var loadingIndicator: ProgressBar? = null

	companion object {
		const val TRACKER_ID = "trackerID"
		const val TRACKER_BOOK_NUMBER = "tackerBookNumber"
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// A missing or non-positive ID means nothing is loaded, so the indicator is hidden at
		// once. A null flow leaves the indicator as it is, because run still yields Unit.
		intent.getLongExtra(TRACKER_ID, 0)
			.takeIf { it > 0 }
			?.run {
				requestTrackerLoad(this)
			} ?: hideLoading()
	}

	private fun requestTrackerLoad(id: Long) {
		job = TrackerManager.getTrackerFlow(id)
			?.cancellable()
			?.takeWhile { flowTracker -> flowTracker.id == id }
			?.onEach { newTracker ->
				val isNew = tracker == null
				tracker = newTracker

				if (isNew) {
					onNewTracker(newTracker)
				} else {
					onTrackerUpdated(newTracker)
				}

				hideLoading()
			}?.launchIn(CoroutineScope(Dispatchers.Main + Job()))
	}

	abstract fun onNewTracker(tracker: Tracker)

	abstract fun onTrackerUpdated(tracker: Tracker)

	override fun onDestroy() {
		super.onDestroy()
		// The scope's own Job is never cancelled, so this call is what stops collection once the
		// screen is gone.
		job?.cancel()
	}

	/**
	 * This shows the indicator right away; afterwards, only an emission in requestTrackerLoad
	 * hides it.
	 */
	fun setLoadingIndicatorId(indicatorId: Int) {
		loadingIndicator = findViewById(indicatorId)
		showLoading()
	}

	private fun showLoading() {
		loadingIndicator?.visibility = View.VISIBLE
	}

	private fun hideLoading() {
		loadingIndicator?.visibility = View.GONE
	}
}
