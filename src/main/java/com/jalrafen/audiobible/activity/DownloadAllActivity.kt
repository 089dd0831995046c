/*
 * Drives a two-step screen that queues every missing chapter audio file of the current Bible on a
 * bound download service and shows progress until that queue empties. onStart binds the service,
 * and until the connection sets downloadService the start button does nothing. prepareForDownload
 * seeds the progress counts from files already on disk. Local broadcasts received between onResume
 * and onPause then advance them. The bulkDownloadInitiated setting links visits: downloadAudio
 * sets it, onCreate reads it to reopen on the progress step, and both the queue-empty broadcast
 * and finishIfQueueEmptied clear it and close the screen.
 */
package com.jalrafen.audiobible.activity

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.DownloadService
import com.jalrafen.audiobible.app.ServiceConnection
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.NetworkUtils

class DownloadAllActivity : BaseActivity() {

    /**
     * Set only by onServiceConnected; every use is guarded by isInitialized because binding
     * completes asynchronously after onStart.
     */
    private lateinit var downloadService: DownloadService
    private lateinit var downloadServiceConnection: ServiceConnection
    private lateinit var stepDownload: View
    private lateinit var stepDownloading: View
    private lateinit var progressIndicator: ProgressBar
    /**
     * Chapters whose audio is already on disk plus download results received since; this is the
     * progress bar value.
     */
    private var downloadCount: Int = 0
    /**
     * Number of audio chapters across testaments that have audio; this is the progress bar
     * maximum.
     */
    private var totalCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_download_all)

        stepDownload = findViewById(R.id.download_all_container_step_download)
        stepDownloading = findViewById(R.id.download_all_container_step_downloading)
        // Only the first step shows at launch; showDownloadingStep swaps the two.
        stepDownloading.visibility = View.GONE

        progressIndicator = findViewById(R.id.download_all_progress_indicator)

        // On a mobile connection the intro text is replaced with the Wi-Fi message.
        if (NetworkUtils.isNetworkMobile) {
            val messageTextView = findViewById<TextView>(R.id.download_all_message_text_view)
            messageTextView.setText(R.string.bulk_download_message_wifi)
        }

        // A bulk download started earlier is still marked as running, so the screen reopens
        // straight on the progress step with counts taken from disk.
        if (UserSettings.getBoolean("bulkDownloadInitiated")) {
            prepareForDownload()
            showDownloadingStep()
        }
    }

    override fun onStart() {
        super.onStart()

        // Binds once per instance; later onStart calls reuse the service reference already
        // obtained.
        if (!::downloadService.isInitialized) {
            downloadServiceConnection = object : ServiceConnection() {
                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    val binder: DownloadService.DownloadServiceBinder = service as DownloadService.DownloadServiceBinder
                    downloadService = binder.getService()
                    // The queue may have drained before the binding finished, so it is checked
                    // right away.
                    finishIfQueueEmptied()
                }
            }
            val intent = Intent(this, DownloadService::class.java)
            bindService(intent, downloadServiceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onResume() {
        super.onResume()

        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // One receiver is registered for three actions; unregistering it in onPause removes all
        // three.
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("downloadFinished"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("downloadFailed"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("downloadQueueEmptied"))
        // Broadcasts sent while paused are missed, so a queue that emptied in the meantime is
        // detected here instead.
        if (::downloadService.isInitialized) {
            finishIfQueueEmptied()
        }
    }

    override fun onPause() {
        super.onPause()

        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.unregisterReceiver(localBroadcastReceiver)
    }

    fun onStartDownloadClick(view: View) {
        // Nothing can be queued until the service connection has been made.
        if (!::downloadService.isInitialized) {
            return
        }
        showDownloadingStep()
        downloadAudio()
    }

    fun onCancelClick(view: View) {
        finish()
    }

    fun onHideClick(view: View) {
        finish()
    }

    private fun showDownloadingStep() {
        stepDownload.visibility = View.GONE
        stepDownloading.visibility = View.VISIBLE
    }

    /**
     * Recounts progress, then walks the same chapters that prepareForDownload counts and asks the
     * service to fetch each missing file, passing its standard and full position titles.
     */
    private fun downloadAudio() {
        prepareForDownload()

        val bible = Library.manager().currentBible
        // Becomes true once any download call reports that it queued something.
        var queued = false
        testaments@ for (testament in bible.testaments) {
            if (testament.hasAudio()) {
                for (book in testament.books) {
                    for (chapter in book.chapters) {
                        if (chapter.hasAudio()) {
                            // Only chapters whose audio file is missing are queued. With no
                            // connection, one dialog is shown and the remaining chapters are
                            // skipped.
                            if (!FileUtils.exists(chapter.audioFile)) {
                                if (NetworkUtils.isConnected) {
                                    // The download call sits before || so it runs for every
                                    // chapter even after queued is true; with the operands
                                    // swapped, short-circuiting would skip all later chapters.
                                    queued = downloadService.download(testament.audioID, chapter.audioFile, Library.manager().currentBible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL_STANDARD), Library.manager().currentBible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL), Library.manager().currentBible) || queued
                                } else {
                                    NetworkUtils.displayNetworkNotAvailableDialog(this, getString(R.string.unable_to_download_audio))
                                    // Leaves all three loops at once.
                                    break@testaments
                                }
                            }
                        }
                    }
                }
            }
        }

        // Marks the bulk download as in progress so onCreate restores the progress view. With
        // nothing queued no queue-empty broadcast would clear it.
        if (queued) {
            UserSettings.setBoolean("bulkDownloadInitiated", true)
        }
    }

    /**
     * The queue can empty while no receiver is registered, so the flag is also cleared here, as
     * the queue-empty broadcast would have done.
     */
    private fun finishIfQueueEmptied() {
        // Both conditions are needed: without the flag, an idle service with an empty queue would
        // close a screen the user has just opened.
        if (UserSettings.getBoolean("bulkDownloadInitiated") && downloadService.isQueueEmpty) {
            UserSettings.setBoolean("bulkDownloadInitiated", false)
            finish()
        }
    }

    private fun prepareForDownload() {
        val bible = Library.manager().currentBible
        for (testament in bible.testaments) {
            if (testament.hasAudio()) {
                for (book in testament.books) {
                    for (chapter in book.chapters) {
                        if (chapter.hasAudio()) {
                            // Example: 10 audio chapters with 3 files present gives a maximum of
                            // 10 and a progress of 3.
                            totalCount += 1

                            if (FileUtils.exists(chapter.audioFile)) {
                                downloadCount += 1
                            }
                        }
                    }
                }
            }
        }

        updateProgress()
    }

    private fun updateProgress() {
        progressIndicator.max = totalCount
        progressIndicator.progress = downloadCount
    }

    private val localBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                "downloadFinished", "downloadFailed" -> {
                    // Failures also advance the bar, so it tracks chapters handled rather than
                    // chapters saved; in the example above, seven broadcasts fill it.
                    downloadCount += 1
                    updateProgress()
                }
                "downloadQueueEmptied" -> {
                    UserSettings.setBoolean("bulkDownloadInitiated", false)
                    finish()
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun canBulkDownload(): Boolean {
            // Safe calls let this run before a manager or current Bible exists, and it then
            // returns false.
            val oldTestament = Library.manager()?.currentBible?.oldTestament
            val newTestament = Library.manager()?.currentBible?.newTestament

            val billingManager = BillingManager.manager()

            // Requires both testaments, audio in at least one, and ownership of each testament
            // that has audio; an Old Testament without audio plus an owned New Testament with
            // audio gives true.
            return oldTestament != null && newTestament != null &&
                (oldTestament.hasAudio() || newTestament.hasAudio()) &&
                (!oldTestament.hasAudio() || billingManager.isOwned(oldTestament.audioID)) &&
                (!newTestament.hasAudio() || billingManager.isOwned(newTestament.audioID))
        }

        @JvmStatic
        fun audioNeedsDownloading(): Boolean {
            // Returns true at the first audio chapter whose file is missing; returns false with no
            // current Bible or when every file exists.
            val bible = com.jalrafen.audiobible.data.bible.Library.manager().currentBible
            bible?.let {
                for (testament in bible.testaments) {
                    if (testament.hasAudio()) {
                        for (book in testament.books) {
                            for (chapter in book.chapters) {
                                if (chapter.hasAudio() && !FileUtils.exists(chapter.audioFile)) {
                                    return true
                                }
                            }
                        }
                    }
                }
            }

            return false
        }
    }
}
