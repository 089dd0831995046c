/*
 * Shows the chapters of one book, picked by a BiblePosition intent extra, and lets the user
 * download or delete that book's chapter audio. onCreate resolves the book and binds
 * DownloadService; only when the binder arrives are the list, the broadcast receiver and the
 * adapter set up, because the adapter and the download logic both need the service. Local
 * broadcasts and the header's download and delete clicks each redraw the whole list, whose rows
 * read file and queue state again on every bind. onDestroy undoes the binding and the receiver
 * registration only if they were made.
 */
package com.jalrafen.audiobible.activity

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.IBinder
import androidx.core.content.IntentCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.DownloadService
import com.jalrafen.audiobible.app.ServiceConnection
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Book
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.NetworkUtils

class ChaptersActivity : BaseActivity() {

	/**
	 * Stays null until the service connects and setup runs, so onDestroy skips unregistering if
	 * that never happened.
	 */
	private var _localBroadcastReceiver: BroadcastReceiver? = null
	/**
	 * Stays null when there is no book position, because the activity then finishes without
	 * binding.
	 */
	private var _downloadServiceConnection: ServiceConnection? = null
	/**
	 * Set in onServiceConnected before setup and loadChapters run, so the adapter and
	 * downloadBookAudio never see it uninitialized.
	 */
	private lateinit var _downloadService: DownloadService
	private lateinit var _book: Book

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_chapters)
		setDisplayHomeAsUpEnabled(true)

		val bookPosition = IntentCompat.getParcelableExtra(intent, BOOK_POSITION, BiblePosition::class.java)
		// Without a position there is no book to show, so the activity closes instead of leaving
		// _book uninitialized.
		if (bookPosition != null) {
			_book = Library.manager().getCurrentBible().getBook(bookPosition)
			title = _book.name
			bindDownloadService()
		}
		else {
			finish()
		}
	}

	override fun onDestroy() {
		super.onDestroy()

		// Both calls are skipped when the matching object was never created, which avoids
		// unbinding or unregistering something that was never registered.
		_downloadServiceConnection?.let { unbindService(it) }
		_localBroadcastReceiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
	}



	private fun bindDownloadService() {
		_downloadServiceConnection = object: ServiceConnection() {
			override fun onServiceConnected(className: ComponentName, service: IBinder) {
				(service as? DownloadService.DownloadServiceBinder)?.let { binder ->
					_downloadService = binder.service
					// setup must run before loadChapters so that broadcasts arriving after the
					// adapter is attached already trigger refreshes.
					setup()
					loadChapters()
				}
			}
		}
		bindService(Intent(this, DownloadService::class.java), _downloadServiceConnection!!, Context.BIND_AUTO_CREATE)
	}

	private fun setup() {
		val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
		recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
		recyclerView.addItemDecoration(DividerItemDecoration(this, RecyclerView.VERTICAL))

		val localBroadcastManager = LocalBroadcastManager.getInstance(this)
		// refresh the list whenever a download finishes or fails
		_localBroadcastReceiver = object: BroadcastReceiver() {
			override fun onReceive(context: Context, intent: Intent) {
				// Rows recompute their status from disk and service state on bind, so a full
				// refresh is enough.
				recyclerView.adapter?.notifyDataSetChanged()
			}
		}
		localBroadcastManager.registerReceiver(_localBroadcastReceiver!!, IntentFilter("downloadFinished"))
		localBroadcastManager.registerReceiver(_localBroadcastReceiver!!, IntentFilter("downloadFailed"))
	}

	private fun loadChapters() {
		val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
		val chaptersAdapter = ChaptersAdapter(this, _downloadService, _book)
		chaptersAdapter.setOnClickListener(object: ChaptersAdapter.OnClickListener {
			override fun onDownloadClick() {
				downloadBookAudio()
				// Refreshing right after queuing hides the download button, since queued chapters
				// no longer count as needed.
				recyclerView.adapter?.notifyDataSetChanged()
			}

			override fun onDeleteClick() {
				deleteBookAudio()
				recyclerView.adapter?.notifyDataSetChanged()
			}
		})
		recyclerView.adapter = chaptersAdapter
	}

	private fun downloadBookAudio() {
		val billingManager = Managers.get(BillingManager::class.java)
		// Nothing is queued unless the billing manager reports this testament's audio as owned.
		if (billingManager.checkAudioOwned(this, _book.testament.audioID)) {
			for (chapter in _book.chapters) {
				// Chapters whose audio file already exists are skipped, so repeated taps only
				// queue what is missing.
				if (!FileUtils.exists(chapter.audioFile)) {
					if (NetworkUtils.isConnected) {
						_downloadService.download(_book.testament.audioID, chapter.audioFile,
							Library.manager().getCurrentBible().getPositionTitle(chapter, Bible.PositionTitleFormat.FULL_STANDARD),
							Library.manager().getCurrentBible().getPositionTitle(chapter, Bible.PositionTitleFormat.FULL), Library.manager().getCurrentBible())
					}
					else {
						NetworkUtils.displayNetworkNotAvailableDialog(this, getString(R.string.unable_to_download_audio))
						// Connectivity is checked for each missing chapter; the first offline
						// result shows one dialog and stops the loop, and chapters queued before
						// it stay queued.
						break
					}
				}
			}
		}
	}

	private fun deleteBookAudio() {
		for (chapter in _book.chapters) {
			// Each chapter's file is deleted whether or not it exists.
			FileUtils.delete(chapter.audioFile)
		}
	}



	companion object {
		const val BOOK_POSITION = "bookPosition"
	}
}
