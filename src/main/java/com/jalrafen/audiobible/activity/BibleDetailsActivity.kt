/*
 * Shows the details of one Bible translation and lets the user select, remove or download it. The
 * Bible is either one already installed in the Library or a remote item offered for download.
 * onCreate reads the intent extras and fills the same layout through loadBible or loadRemoteBible,
 * and each loader sets the texts and decides which action buttons are visible. Removal and
 * installation run on the RxJava io scheduler behind a non-cancelable progress dialog, and their
 * results are handled on the main thread. Their subscriptions share one CompositeDisposable that
 * onDestroy disposes, and after an install onBibleDownloaded switches the screen from the remote
 * item to the installed local Bible.
 */
package com.jalrafen.audiobible.activity

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.IntentCompat
import androidx.core.text.HtmlCompat
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.tracker.Tracker
import com.jalrafen.audiobible.data.tracker.TrackerManager
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem
import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.jalrafen.audiobible.util.LanguageUtils
import com.jalrafen.audiobible.widget.FSImageView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Locale

class BibleDetailsActivity : BaseActivity() {
    companion object {
        const val BIBLE_IDENTIFIER: String = "bibleIdentifier"
        const val REMOTE_BIBLE: String = "remoteBible"
        const val REMOTE_IS_UPDATE: String = "remoteIsUpdate"
        /**
         * Result code passed to setResult when the user selects this Bible, so the calling
         * activity can tell a selection apart from a plain back navigation.
         */
        const val RESULT_BIBLE_SELECTED_OK: Int = 5000
    }

    /**
     * Installed Bible shown by loadBible; set from the intent identifier or, after a download,
     * from the newly installed copy.
     */
    private var _bible: Bible? = null
    private var _remoteBible: BibleAppContentItem? = null
    /**
     * Read only when a remote item is passed; while true, loadBible keeps the download button
     * visible so an installed Bible can be updated.
     */
    private var _remoteIsUpdate: Boolean = false
    /**
     * Holds the background removal and install subscriptions so onDestroy can dispose of them
     * together.
     */
    private val _compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bible_details)
        setDisplayHomeAsUpEnabled(true)

        // If both extras are present, both loaders run and loadRemoteBible, running last, decides
        // the final texts and button states. With neither extra, nothing is loaded and the layout
        // keeps its defaults.
        intent.getStringExtra(BIBLE_IDENTIFIER)?.let {
            _bible = Library.manager().getBible(it)
            loadBible()
        }

        IntentCompat.getParcelableExtra(
            intent,
            REMOTE_BIBLE,
            BibleAppContentItem::class.java
        )?.let {
            _remoteBible = it
            _remoteIsUpdate = intent.getBooleanExtra(REMOTE_IS_UPDATE, false)
            loadRemoteBible()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Disposing stops pending subscribe callbacks from dismissing dialogs or finishing an
        // activity that is already destroyed.
        _compositeDisposable.dispose()
    }

    public fun onSelectClick(view: View) {
        // Makes this Bible the library's current one before the caller receives
        // RESULT_BIBLE_SELECTED_OK.
        Library.manager().currentBible = _bible
        setResult(RESULT_BIBLE_SELECTED_OK)
        finish()
    }

    public fun onRemoveClick(view: View) {
        removeBible()
    }

    public fun onManageClick(view: View) {
        startActivity(
            Intent(
                this,
                BooksActivity::class.java
            )
        )
    }

    public fun onDownloadClick(view: View) {
        downloadBible()
    }

    public fun onPurchaseClick(view: View) {
        //TODO: Implement
    }

    protected fun removeMarkup(text: String?): String? {
        if (text == null) return null

        // Prefixes each list item with a bullet, e.g. "<li>Psalms" becomes "<li>• Psalms", because
        // compact HTML mode does not draw list markers as plain text.
        val removeLiBullets = "<li>".toRegex().replace(text, "<li>\u2022 ")
        // Greedy match from the first "(" to the last ")" that is followed by ".-", so "(c).-Text"
        // becomes "Text".
        val removeCRs = "\\(.*\\)\\.-".toRegex().replace(removeLiBullets, "")
        // Newlines and tabs become spaces so HTML parsing joins the lines; trim then strips every
        // leading or trailing character at or below a space.
        val removeLineFeeds = "[\n\t]".toRegex().replace(removeCRs, " ")
        val html = HtmlCompat.fromHtml(removeLineFeeds.trim { it <= ' ' }, HtmlCompat.FROM_HTML_MODE_COMPACT)
        return html.toString()
    }

    /**
     * Fills the layout from the installed Bible; with no Bible it finishes the activity instead.
     */
    private fun loadBible() {
        val bible = _bible
        if (bible == null) {
            finish()
            return
        }

        val imageView = findViewById<FSImageView>(R.id.bible_details_image_view)
        val titleTextView = findViewById<TextView>(R.id.bible_details_title_text_view)
        val translationTextView = findViewById<TextView>(R.id.bible_details_translation_text_view)
        val languageTextView = findViewById<TextView>(R.id.bible_details_language_text_view)
        val descriptionTextView = findViewById<TextView>(R.id.bible_details_description_text_view)
        val selectButton = findViewById<Button>(R.id.bible_details_select_button)
        val removeButton = findViewById<Button>(R.id.bible_details_remove_button)
        val manageButton = findViewById<Button>(R.id.bible_details_manage_button)
        val downloadButton = findViewById<Button>(R.id.bible_details_download_button)
        val purchaseButton = findViewById<Button>(R.id.bible_details_purchase_button)

        title = bible.name

        val imageUrl = bible.banner ?: bible.logo
        // The image is loaded from a local file path, the banner if set and otherwise the logo.
        imageView.setImageDrawable(BitmapDrawable.createFromPath(imageUrl))
        titleTextView.text = bible.name
        translationTextView.text = bible.translationDisplayAbbreviation

        var description: String = bible.description + "\n\n"
        val copyrights = bible.copyrights
        if (copyrights != null) {
            for (copyright in copyrights) {
                val removeMarkup = removeMarkup(copyright)
                description = "$description$removeMarkup\n"
            }
        }
        descriptionTextView.text = description

        val currentBibleIdentifier = Library.manager().currentBible.identifier
        // Select is offered only when this Bible is not already the current one, and Manage only
        // when it is.
        selectButton.visibility = if (currentBibleIdentifier == bible.identifier) View.GONE else View.VISIBLE
        // Removing is hidden when the library holds exactly one Bible.
        removeButton.visibility = if (Library.manager().bibles.size == 1) View.GONE else View.VISIBLE
        manageButton.visibility = if (currentBibleIdentifier == bible.identifier)  View.VISIBLE else View.GONE
        downloadButton.visibility = if (_remoteIsUpdate) View.VISIBLE else View.GONE
        // shouldHidePurchaseButton returns true, so this always hides the purchase button.
        purchaseButton.visibility = if (shouldHidePurchaseButton()) View.GONE else View.VISIBLE

        try {
            // Shows the language name in that language itself, e.g. the tag "de" gives "Deutsch",
            // passed through LanguageUtils.capitalize; on any exception the raw language value is
            // shown instead.
            val locale = Locale.forLanguageTag(bible.language)
            val capitalize = LanguageUtils.capitalize(locale.getDisplayName(locale), locale)
            languageTextView.text = capitalize
        } catch (e: Exception) {
            languageTextView.text = bible.language
        }
    }

    /**
     * Fills the same layout from a remote item, which can only be downloaded, so every other
     * action button is hidden.
     */
    private fun loadRemoteBible() {
        val remoteBible = _remoteBible
        if (remoteBible == null) {
            finish()
            return
        }

        val imageView = findViewById<FSImageView>(R.id.bible_details_image_view)
        val titleTextView = findViewById<TextView>(R.id.bible_details_title_text_view)
        val translationTextView = findViewById<TextView>(R.id.bible_details_translation_text_view)
        val languageTextView = findViewById<TextView>(R.id.bible_details_language_text_view)
        val descriptionTextView = findViewById<TextView>(R.id.bible_details_description_text_view)
        val selectButton = findViewById<Button>(R.id.bible_details_select_button)
        val removeButton = findViewById<Button>(R.id.bible_details_remove_button)
        val manageButton = findViewById<Button>(R.id.bible_details_manage_button)
        val downloadButton = findViewById<Button>(R.id.bible_details_download_button)
        val purchaseButton = findViewById<Button>(R.id.bible_details_purchase_button)

        title = remoteBible.name

        val imageUrl = remoteBible.bannerUrl ?: remoteBible.largeImageUrl
        // Unlike loadBible, the image is fetched by URL, preferring the banner over the large
        // image.
        imageView.setImageURL(imageUrl)
        titleTextView.text = remoteBible.name
        translationTextView.text = remoteBible.translation

        try {
            val locale = Locale.forLanguageTag(remoteBible.language)
            val capitalize = LanguageUtils.capitalize(locale.getDisplayName(locale), locale)
            languageTextView.text = capitalize
        } catch (e: Exception) {
            languageTextView.text = remoteBible.language
        }

        val description = (_remoteBible?.description ?: "") + "\n\n" + (_remoteBible?.copyright ?: "")
        descriptionTextView.text = description

        selectButton.visibility = View.GONE
        removeButton.visibility = View.GONE
        manageButton.visibility = View.GONE
        downloadButton.visibility = View.VISIBLE
        purchaseButton.visibility = View.GONE
    }

    /**
     * Asks whether to delete trackers along with the Bible whenever getTrackers returns a non-null
     * list, even an empty one. The neutral Cancel button removes nothing.
     */
    private fun removeBible() {
        val trackers = TrackerManager.getTrackers()
        val alertDialog: AlertDialog? = trackers?.let { _ ->
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.tracker_delete_with_bible_title))
                    .setMessage(getString(R.string.tracker_delete_with_bible_msg))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(R.string.tracker_delete_with_bible_option)) { dialog, which ->
                    removeBible(true)
                }
                .setNegativeButton(getString(R.string.tracker_dont_delete_with_bible_option)) { dialog, which ->
                    removeBible(false)
                }
                .setNeutralButton(R.string.cancel, null)
                .show()
        }

        // The dialog is null only when getTrackers returned null; in that case the Bible is
        // removed without touching trackers.
        if (alertDialog == null)
            removeBible(false)
    }

    /**
     * Deletes trackers whose translation matches this Bible when asked to, then removes the Bible
     * from the Library off the main thread. On success the activity finishes.
     */
    private fun removeBible(removeAssociatedTrackers: Boolean) {
        val progressDialog = ProgressDialog(this)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog.setMessage(getString(R.string.removing_bible_message_format, _bible!!.name))
        progressDialog.isIndeterminate = true
        progressDialog.setCancelable(false)
        progressDialog.show()

        _compositeDisposable.add(
            Single.fromCallable {
                if (removeAssociatedTrackers) {
                    val trackers = TrackerManager.getTrackers()
                    if (trackers != null) {
                        // Matches are collected first and deleted in a second loop, so the tracker
                        // collection is not changed while it is being iterated.
                        val trackersToRemove = ArrayList<Tracker>()
                        for (tracker in trackers) {
                            if (tracker.translation == _bible?.translation) {
                                trackersToRemove.add(tracker)
                            }
                        }
                        for (tracker in trackersToRemove) {
                            TrackerManager.deleteTracker(tracker)
                        }
                    }
                }

                Managers.get(Library::class.java).removeBible(_bible)
                true
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                progressDialog.dismiss()
                finish()
            }, {
                progressDialog.dismiss()
            })
            // An error only dismisses the progress dialog.
        )
    }

    /**
     * Downloads the remote item through LoginManager with a 0 to 100 progress bar, then installs
     * it in the background.
     */
    private fun downloadBible() {
        val remoteBible = _remoteBible!!
        val identifier = remoteBible.id
        val name = remoteBible.name

        val progressDialog = ProgressDialog(this)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog.setMessage(getString(R.string.preparing_to_download_bible_msg))
        progressDialog.isIndeterminate = false
        progressDialog.setCancelable(false)
        progressDialog.max = 100
        progressDialog.show()

        Managers.get(LoginManager::class.java).getAppContentItemAsync(identifier, object : ManagerHelper.CallbackUIWithProgressAndResult<BibleAppContentItem> {
            override fun onStart(item: BibleAppContentItem?) {
                progressDialog.setMessage(getString(R.string.downloading_bible_message_format, name))
            }

            override fun onProgress(item: BibleAppContentItem?, progress: Float) {
                // Progress is truncated, so 42.9 shows as 42 on the bar.
                progressDialog.progress = progress.toInt()
            }

            // The dialog turns into an indeterminate spinner for the install step, which reports
            // no progress.
            override fun onSuccess(result: BibleAppContentItem?) {
                        progressDialog.setMessage(getString(R.string.installing_new_bible_format, result!!.name))
                        progressDialog.progress = 100
                progressDialog.isIndeterminate = true
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)

                _compositeDisposable.add(
                    Single.fromCallable {
                        val tracker = AnalyticsTracker.Tracker()
                        // Analytics event with category "available bibles", action "download", the
                        // Bible name as label and value 0.
                        tracker.sendEventWithCategory("available bibles", "download", result.name, 0L)

                        // Installs from the downloaded local file; only if this completes does the
                        // screen switch to the installed Bible.
                        Managers.get(Library::class.java).installBible(result.localFile)
                        true
                    }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            progressDialog.dismiss()
                            // Uses the identifier of the remote item, captured before the
                            // download, to look up the installed Bible.
                            onBibleDownloaded(identifier)
                        }, {
                            progressDialog.dismiss()
                        })
                )
            }

            // Dismisses the progress dialog and shows the error text reported by the download in
            // an alert.
            override fun onError(nErrorCode: Int, error: String?) {
                progressDialog.dismiss()

                AlertDialog.Builder(this@BibleDetailsActivity)
                    .setTitle(getString(R.string.error_downloading_bible))
                    .setMessage(error)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(getString(R.string.ok), null)
                    .show()

            }
        })
    }

    /**
     * Switches the screen to the installed copy. If getBible finds nothing, loadBible finishes the
     * activity.
     */
    private fun onBibleDownloaded(identifier: String) {
        _bible = Library.manager().getBible(identifier)
        // Clearing the flag hides the download button in the local view, since the Bible is now up
        // to date.
        _remoteIsUpdate = false
        loadBible()

        // Stores license data from the remote item only for Bibles that require a license.
        if (_remoteBible?.requiresLicense == true) {
            Library.manager().setBibleLicense(identifier, _remoteBible)
        }
    }

    private fun shouldHidePurchaseButton() : Boolean {
        return true
    }
}
