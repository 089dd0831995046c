/*
 * Lists the bibles the user can switch to by combining installed bibles with items from a remote
 * content list. Each load first shows the installed bibles other than the current one. It then
 * asks LoginManager for remote items, sorts them into updates for installed bibles or bibles not
 * yet installed, and rebuilds the adapter. A local "bibleChanged" broadcast runs the load again,
 * and tapping a card opens BibleDetailsActivity, whose selected result closes this screen as well.
 */
package com.jalrafen.audiobible.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem
import com.jalrafen.audiobible.manager.ManagerHelper

class BiblesActivity : CardListActivity() {

    private val _biblesAvailable = mutableListOf<Bible>()
    /**
     * Remote items whose id matches an installed bible with a lower version; they add no rows and
     * only flag installed cards.
     */
    private val _updatesAvailable = mutableListOf<BibleAppContentItem>()
    private val _remoteBiblesAvailable = mutableListOf<BibleAppContentItem>()
    /**
     * Incremented on each load so that only the latest remote fetch adds its items.
     */
    private var _loadGeneration = 0

    /**
     * Registered as a field initializer so the launcher exists before the activity starts.
     */
    private val startActivityForResult: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->

        if (result.resultCode == BibleDetailsActivity.RESULT_BIBLE_SELECTED_OK) {
            // The user picked a bible in the details screen, so this list closes too and returns
            // to whatever opened it.
            finish()
        }
    }

    private lateinit var _localBroadcastReceiver : BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setDisplayHomeAsUpEnabled(true)

        setTitle(R.string.bibles_activity_title)

        setLayoutManager(LinearLayoutManager(this, RecyclerView.VERTICAL, false))

        _localBroadcastReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                loadAvailable()
            }
        }

        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // Any broadcast with this action reloads both the local and the remote lists.
        localBroadcastManager.registerReceiver(_localBroadcastReceiver, IntentFilter("bibleChanged"))

        loadAvailable()
    }

    override fun onDestroy() {
        super.onDestroy()

        if(::_localBroadcastReceiver.isInitialized) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(this)
            localBroadcastManager.unregisterReceiver(_localBroadcastReceiver)
        }
    }

    private fun loadAvailable() {

        // Example: a broadcast starts load 2 while load 1's fetch is still pending; when load 1's
        // result arrives, its generation 1 no longer matches 2, so it is dropped.
        val generation = ++_loadGeneration
        _biblesAvailable.clear()
        _updatesAvailable.clear()
        _remoteBiblesAvailable.clear()

        _biblesAvailable.addAll(Library.manager().bibles)
        // The adapter shows the current bible separately as the selected row, so it is taken out
        // of this list.
        _biblesAvailable.remove(Library.manager().currentBible)

        // Local bibles appear at once; remote rows are added only after the fetch succeeds.
        updateUI()

        LoginManager.manager().getAppContentList("application/fs.bible", null, object : ManagerHelper.CallbackUIWithResult<List<BibleAppContentItem>> {
            override fun onSuccess(result: List<BibleAppContentItem>?) {
                if(result != null && generation == _loadGeneration) {
                    processAvailableList(result)
                    updateUI()
                }
            }

            // On failure, the local-only list from the first updateUI stays on screen.
            override fun onError(nErrorCode: Int, error: String?) {
                // Errors are silently ignored
            }
        })
    }

    private fun processAvailableList(list: List<BibleAppContentItem>) {
        val installed = Library.manager().bibles
        for (bible in list) {

            // The installed list still includes the current bible, so it can receive update info
            // too.
            val installedBible = installed.find { b -> b.identifier == bible.id }
            if(installedBible != null) {
                // Example: installed version 2 and remote versionNumber 3 make an update; an
                // installed version that is equal or higher drops the item.
                if(installedBible.version < bible.versionNumber) {
                    _updatesAvailable.add(bible)
                }
            }
            else {
                _remoteBiblesAvailable.add(bible)
            }
        }
    }

    /**
     * A new adapter is built on each call because the adapter copies rows into its own list only
     * when it is constructed.
     */
    private fun updateUI() {
        // If these lists are empty the adapter only shows the selected item
        val adapter = BiblesAdapter(this, Library.manager().currentBible, _biblesAvailable, _remoteBiblesAvailable, _updatesAvailable)

        if(_biblesAvailable.isNotEmpty()) {
            setTitle(R.string.bibles_activity_title)
        }
        else {
            setTitle(R.string.bible)
        }

        adapter.setOnClickListener(object : BiblesAdapter.OnClickListener {
            override fun onBibleClick(bible: Bible, updateInfo: BibleAppContentItem?) {
                showBible(bible, updateInfo)
            }

            override fun onRemoteBibleClick(bible: BibleAppContentItem) {
                showRemoteBible(bible)
            }
        })

        setAdapter(adapter)
    }

    private fun showBible(bible: Bible, updateInfo: BibleAppContentItem?) {
        val intent = Intent(this, BibleDetailsActivity::class.java)
        intent.putExtra("bibleIdentifier", bible.identifier)
        if(updateInfo != null) {
            // Sending the remote item together with remoteIsUpdate marks the installed bible as
            // having a newer version available.
            intent.putExtra("remoteBible", updateInfo)
            intent.putExtra("remoteIsUpdate", true)
        }
        startActivityForResult.launch(intent)
    }

    private fun showRemoteBible(bible: BibleAppContentItem) {
        val intent = Intent(this, BibleDetailsActivity::class.java)
        intent.putExtra("remoteBible", bible)
        startActivityForResult.launch(intent)
    }
}
