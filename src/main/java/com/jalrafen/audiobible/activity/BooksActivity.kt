/*
 * Shows the current Bible's testaments and books in a list once the activity is bound to the
 * DownloadService, and turns row clicks into downloads, deletions or navigation. onCreate binds
 * the service; the connection callback then runs setup (layout manager, divider, local broadcast
 * receiver) and then loadBooks (adapter). Nothing in the list exists until that callback fires.
 * Downloads and deletions run on an IO thread through RxJava, and their subscriptions live in a
 * CompositeDisposable that is cleared in onDestroy. The list is redrawn on resume, on a
 * "downloadFinished" local broadcast and after deletions, because the adapter reads file and queue
 * state only when it binds a row.
 */
package com.jalrafen.audiobible.activity

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.DownloadService
import com.jalrafen.audiobible.app.ServiceConnection
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.Book
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.bible.Testament
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.NetworkUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers

class BooksActivity : BaseActivity() {

    /**
     * Assigned only in onServiceConnected, so any code that reads it must run after the binding
     * has connected.
     */
    private lateinit var _downloadService: DownloadService
    private lateinit var _downloadServiceConnection: ServiceConnection
    private lateinit var _localBroadcastReceiver: BroadcastReceiver
    private val _compositeDisposable: CompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_books)

        setDisplayHomeAsUpEnabled(true)

        bindDownloadService()
    }

    /**
     * The adapter computes download state from files on disk each time it binds a row, so
     * redrawing here picks up files changed while the activity was in the background; before the
     * service connects there is no adapter and nothing happens.
     */
    override fun onResume() {
        super.onResume()

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView?.let {
            recyclerView.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * The lateinit fields are checked because the service may never have connected, in which case
     * setup never assigned the receiver; clearing the disposables disposes pending IO work so its
     * callbacks no longer reach this activity.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (::_downloadServiceConnection.isInitialized) {
            unbindService(_downloadServiceConnection)
        }
        if (::_localBroadcastReceiver.isInitialized) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_localBroadcastReceiver)
        }
        _compositeDisposable.clear()
    }

    /**
     * The adapter needs a live DownloadService, so setup and loadBooks are deferred to the
     * connection callback rather than run in onCreate; BIND_AUTO_CREATE starts the service if it
     * is not already running.
     */
    private fun bindDownloadService() {
        _downloadServiceConnection = object : ServiceConnection() {
            override fun onServiceConnected(componentName: ComponentName, binder: IBinder) {
                // A binder of any other type fails the safe cast and leaves the screen without a
                // list.
                val downloadBinder = binder as? DownloadService.DownloadServiceBinder
                downloadBinder?.let {
                    _downloadService = downloadBinder.service
                    setup()
                    loadBooks()
                }
            }
        }

        val downloadService = Intent(this, DownloadService::class.java)
        bindService(downloadService, _downloadServiceConnection, BIND_AUTO_CREATE)
    }

    private fun setup() {
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        val context = this
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(DividerItemDecoration(context, RecyclerView.VERTICAL))

        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        // Refreshes the list whenever a download completes
        _localBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                recyclerView.adapter?.notifyDataSetChanged()
            }
        }
        localBroadcastManager.registerReceiver(_localBroadcastReceiver, IntentFilter("downloadFinished"))
    }

    /**
     * The adapter flattens the testaments into header and book rows and forwards each click to one
     * of the three handlers below.
     */
    private fun loadBooks() {
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)

        val context = this
        val testaments = Library.manager().currentBible.testaments
        val adapter = BooksAdapter(context, _downloadService, testaments)
        adapter.setOnClickListener(object : BooksAdapter.OnClickListener {
            override fun onDownloadTestamentClick(testament: Testament) {
                downloadTestamentAudio(testament)
            }

            override fun onDeleteTestamentClick(testament: Testament) {
                deleteTestamentAudio(testament)
            }

            override fun onBookClick(book: Book) {
                showBook(book)
            }
        })
        recyclerView.adapter = adapter
    }

    /**
     * Does nothing unless BillingManager reports the testament's audioID as owned. On an IO thread
     * it walks every chapter of every book and asks the service to download each audio file not
     * already on disk, passing two formatted position titles and the current Bible. For example, 2
     * books of 3 chapters with 2 files present give 4 download calls.
     */
    private fun downloadTestamentAudio(testament: Testament) {
        val context = this
        val billingManager: BillingManager = Managers.get(BillingManager::class.java)
        if (billingManager.checkAudioOwned(context, testament.audioID)) {
            _compositeDisposable.add(
                Single.fromCallable {
                    for (book in testament.books) {
                        for (chapter in book.chapters) {
                            if (!FileUtils.exists(chapter.audioFile)) {
                                // Connectivity is checked before each chapter, so a connection
                                // lost partway leaves the calls already made in place.
                                if (NetworkUtils.isConnected) {
                                    _downloadService.download(
                                        testament.audioID,
                                        chapter.audioFile,
                                        Library.manager().currentBible!!.getPositionTitle(
                                            chapter,
                                            Bible.PositionTitleFormat.FULL_STANDARD
                                        ),
                                        Library.manager().currentBible!!.getPositionTitle(
                                            chapter,
                                            Bible.PositionTitleFormat.FULL
                                        ),
                                        Library.manager().currentBible!!
                                    )
                                } else {
                                    // While offline, one dialog is shown and the remaining
                                    // chapters are skipped.
                                    runOnUiThread { NetworkUtils.displayNetworkNotAvailableDialog(
                                        context,
                                        getString(R.string.unable_to_download_audio)
                                    ) }
                                    return@fromCallable false
                                }
                            }
                        }
                    }
                    // The Boolean only separates a finished loop from an offline stop; the empty
                    // subscriber ignores it.
                    true
                }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { }
            )
        }
    }

    /**
     * Deletes every chapter audio file of the testament on an IO thread, with no ownership check,
     * then redraws the list on the main thread so the progress and the buttons reflect the removed
     * files.
     */
    private fun deleteTestamentAudio(testament: Testament) {
        _compositeDisposable.add(
            Single.fromCallable {
                for (book in testament.books) {
                    for (chapter in book.chapters) {
                        FileUtils.delete(chapter.audioFile)
                    }
                }
                true
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    object : Consumer<Boolean> {
                        override fun accept(t: Boolean) {
                            val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
                            recyclerView?.adapter?.notifyDataSetChanged()
                        }
                    }
                )
        )
    }

    /**
     * ChaptersActivity receives the book as its position in the current Bible under the
     * "bookPosition" extra.
     */
    private fun showBook(book: Book) {
        val context = this
        val intent = Intent(context, ChaptersActivity::class.java)
        intent.putExtra(
            "bookPosition",
            Library.manager().currentBible!!.getPosition(book)
        )
        startActivity(intent)
    }
}
