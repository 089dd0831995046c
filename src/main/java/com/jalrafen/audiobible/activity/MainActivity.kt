/*
 * Runs the app's main screen: a bottom tab bar whose six tabs each carry an integer tag that
 * indexes a fragment in tabFragments, with only the selected fragment shown and allowed to resume.
 * Intents from launch, onNewIntent and local broadcasts are routed to the matching tab and
 * fragment. These cover Bible positions, playlists, imported files and app links, and some links
 * are first unmasked or downloaded on a worker thread and then finished on the main looper.
 * onCreate builds the tabs before restoring or picking one, and then requests runtime permissions,
 * which in turn leads to the EULA check. The activity also slides the selected fragment's toolbar
 * and the tab bar by animating spacer margins, and on start it may switch to or install an
 * organization's recommended Bible behind a progress dialog.
 */
package com.jalrafen.audiobible.activity

import android.Manifest
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.jalrafen.audiobible.BuildConfig
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.cast.CastManager
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.data.settings.OrganizationSettings
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.fragment.DynamicMenuFragment
import com.jalrafen.audiobible.fragment.PlayerFragment
import com.jalrafen.audiobible.fragment.PlaylistsFragment
import com.jalrafen.audiobible.fragment.SchedulesFragment
import com.jalrafen.audiobible.fragment.StudyOptionsContainerFragment
import com.jalrafen.audiobible.fragment.TabFragment
import com.jalrafen.audiobible.fragment.UserContentFragment
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.NetworkHelper
import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem
import com.jalrafen.audiobible.login.identity.EulaInfo
import com.jalrafen.audiobible.login.identity.IdentityLoginActivity
import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.network.PAAEndpointImporter
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.NetworkUtils
import com.google.android.play.core.review.ReviewManagerFactory
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.slf4j.LoggerFactory

class MainActivity : BaseActivity() {
    /**
     * Registered as a field initializer so the launcher exists before the activity starts. Its
     * callback logs each permission's result and then always moves on to the EULA check, so the
     * terms are checked only after the permission dialog closes, whether or not anything was
     * granted.
     */
    private val requestMultiplePermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        permissions.entries.forEach { entry ->
            val permissionName = entry.key
            val isGranted = entry.value
            logger.info("app permission request result: $permissionName = $isGranted")
        }
        checkEulaTerms()
    }

    /**
     * Holds the subscription for a running Bible install. It is disposed in onDestroy, so the
     * subscribe callbacks of an unfinished install are not run against a destroyed activity.
     */
    internal val compositeDisposable = CompositeDisposable()

    private lateinit var tabBar: View
    private lateinit var tabBarMarginSpacer: View
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var loginRequiredPrompt: AlertDialog

    /**
     * The currently activated tab view, whose Int tag indexes tabFragments. It is null until the
     * first onTabSelected call in onCreate.
     */
    private var selectedTab: View? = null
    private lateinit var homeTab: View
    private lateinit var bibleTab: View
    private lateinit var studyTab: View
    internal lateinit var playlistsTab: View
    private lateinit var schedulesTab: View
    private lateinit var userContentTab: View

    /**
     * Filled by setupTabs in tag order 0 to 5, so a tab's tag equals its fragment's index here.
     * Reordering the addTabFragment calls without changing the tags would show the wrong fragments
     * and break the typed getters' casts.
     */
    private val tabFragments: MutableList<Fragment> = ArrayList()

    /**
     * Set from each processed intent's DO_UPDATES extra and consumed once by onStart.
     */
    private var doUpdates: Boolean = false

    /**
     * Kept so that onDestroy unregisters the same instance that onCreate registered.
     */
    private var localBroadcastReceiver: LocalBroadcastReceiver? = null

    /**
     * Guards against overlapping recommended-Bible checks. It is set at the start of a check and
     * cleared on every path that ends one, including the asynchronous install's error, success and
     * failure callbacks.
     */
    internal var checkingForRecommendedBible: Boolean = false
    @Suppress("PrivatePropertyName")
    private val logger = LoggerFactory.getLogger(MainActivity::class.java)

    companion object {
        const val DO_UPDATES = "doUpdates"
        const val ACTION_NEW_PLAYLIST = "newPlaylist"
        const val ACTION_NEW_POSITION = "newPosition"
        const val ACTION_SHOW_PLAYLISTS = "showPlaylists"
        const val ACTION_SHOW_USER_CONTENT_EXPORT = "showUserContentExport"
        const val ACTION_SHOW_TRACKERS = "showTrackers"
        const val ACTION_EXIT_PLAYLIST = "exitPlaylist"

        const val PLAYLIST_UUID = "playlistUUID"
        const val PLAYLIST_SECTION = "playlistSection"
        const val PLAYLIST_SECTION_ITEM = "playlistSectionItem"

        const val POSITION_START = "positionStart"
        const val POSITION_END = "positionEnd"

        // Bundle key under which the selected tab's tag is saved across recreation.
        private const val SELECTED_TAB_INDEX = "selectedTabIndex"
    }

    @SuppressLint("InflateParams,SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        tabBar = findViewById(R.id.bottom_tabs)
        tabBarMarginSpacer = findViewById(R.id.tabs_margin_spacer)
        drawerLayout = findViewById(R.id.drawer_layout)

        // Every back press goes through backPressed, which closes the drawer first, then lets the
        // tab's fragment pop, then returns to home, and only finishes from the home tab.
        onBackPressedDispatcher.addCallback(this, object: OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                backPressed()
            }
        })

        // The prompt is built once and reused. Its OK button opens IdentityLoginActivity when any
        // social logins are configured, and LoginActivity otherwise.
        loginRequiredPrompt = AlertDialog.Builder(this)
                .setTitle(R.string.login_required)
                .setMessage(R.string.login_to_view_content)
                .setPositiveButton(getString(R.string.ok)) { _: DialogInterface?, _: Int ->
                    if (BuildConfig.SUPPORTED_SOCIAL_LOGINS.isNotEmpty()) {
                        val intent = Intent(this, IdentityLoginActivity::class.java)
                        startActivity(intent)
                    }
                    else {
                        val intent = Intent(this, LoginActivity::class.java)
                        startActivity(intent)
                    }
                }
                .create()

        // setupTabs must run first because tabForIndex and onTabSelected read the lateinit tab
        // views and their tags.
        setupTabs()
        updateTabsForBible()
        if (savedInstanceState != null) {
            // Falls back to -1 when no tab was saved, and tabForIndex maps any unknown index to
            // the home tab.
            val index = savedInstanceState.getInt(SELECTED_TAB_INDEX, -1)
            val tab = tabForIndex(index)
            onTabSelected(tab)
        } else {
            val tab = tabForIndex(0)
            onTabSelected(tab)
        }

        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastReceiver = LocalBroadcastReceiver()
        // One receiver instance is registered for five actions. LocalBroadcastManager only
        // delivers broadcasts sent inside this process.
        localBroadcastManager.registerReceiver(localBroadcastReceiver!!, IntentFilter("UserOrgUpdatedNotification"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver!!, IntentFilter("UserloggedOutNotification"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver!!, IntentFilter("UserloggedInNotification"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver!!, IntentFilter("bibleChanged"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver!!, IntentFilter(ACTION_SHOW_USER_CONTENT_EXPORT))

        // Runs after the tabs exist so the intent can select a tab. It also sets doUpdates, which
        // onStart then reads.
        processIntent(intent)

        checkForRequiredPermissions()
    }

    private fun checkForRequiredPermissions() {
        val requestList: MutableList<String> = mutableListOf(
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        )

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu), so it is
        // requested only on those devices.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestList.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        val permissionsToRequest: MutableList<String> = ArrayList()
        for (permission in requestList) {
            if (!isPermissionGranted(permission)) {
                permissionsToRequest.add(permission)
            }
        }

        // When everything is already granted no dialog appears, so the EULA check is called
        // directly. Otherwise the launcher's callback calls it.
        if (permissionsToRequest.isNotEmpty()) {
            requestMultiplePermissions.launch(permissionsToRequest.toTypedArray())
        }
        else {
            checkEulaTerms()
        }
    }

    private fun isPermissionGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The Activity Result API requires launchers to be registered before the activity starts,
     * which is why this is a field. The result callback here does nothing.
     */
    private val startActivityForEula = registerForActivityResult(EulaInfo.EulaActivityResultContract()) { }
    private fun checkEulaTerms() {
        // Hands the EULA launcher to EulaInfo.checkTerms together with a completion callback that
        // ignores both of its arguments.
        EulaInfo.checkTerms(startActivityForEula) { _, _ -> }
    }

    /**
     * An intent delivered to this already running instance is handled exactly like the launch
     * intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        processIntent(intent)
    }

    @SuppressLint("CheckResult")
    private fun processIntent(intent: Intent) {
        // A missing extra reads as false, so any later intent without it clears an update request
        // that onStart has not yet consumed.
        doUpdates = intent.getBooleanExtra(DO_UPDATES, false)
        when (intent.action) {
            ACTION_SHOW_TRACKERS -> showTrackers()
            ACTION_SHOW_PLAYLISTS -> showPlaylists()
            ACTION_SHOW_USER_CONTENT_EXPORT -> showUserExportContent()
            ACTION_NEW_POSITION -> {
                val start = IntentCompat.getParcelableExtra(intent, POSITION_START, BiblePosition::class.java)
                val end = IntentCompat.getParcelableExtra(intent, POSITION_END, BiblePosition::class.java)
                // With only a start position, the verse comes from start. With a range, the verse
                // is 0. start!! throws if POSITION_START is absent.
                val verse = if (end == null) start!!.verse else 0
                // The fragment is moved to the position before its tab is selected, so the tab
                // opens at the new position.
                getBibleTabFragment().jumpToPosition(start, end, verse)
                onTabSelected(bibleTab)
            }
            ACTION_NEW_PLAYLIST -> {
                val uuid = intent.getStringExtra(PLAYLIST_UUID)
                val section = intent.getIntExtra(PLAYLIST_SECTION, 0)
                val sectionItem = intent.getIntExtra(PLAYLIST_SECTION_ITEM, 0)
                val fragment = getPlaylistsTabFragment()
                // PLAYLIST_UUID is required (uuid!!). Section and item default to 0 when their
                // extras are missing.
                fragment.jumpToPlaylist(uuid!!, section, sectionItem)
                onTabSelected(playlistsTab)
            }
            // file and content URIs are treated as imports, fs and https URIs as app links, and
            // any other scheme is ignored.
            Intent.ACTION_VIEW -> when(intent.scheme) {
                "file", "content" -> {
                    val userContentManager = Managers.get(UserContentManager::class.java)
                    // If no UserContentManager is registered, the file is silently not imported.
                    if (userContentManager != null) {
                        // The playlist check runs first. The endpoint update import is tried only
                        // when the file is not a playlist import.
                        if (UserContentManager.manager().isPlaylistImportIntent(intent)) {
                            userContentManager.importPlaylist(this, intent, object : ManagerHelper.CallbackUIWithResult<String> {
                                override fun onSuccess(data: String?) {
                                    val playlistsFragment = getPlaylistsTabFragment()
                                    // The result string is passed as the playlist uuid, opening
                                    // the imported playlist at section 0, item 0.
                                    playlistsFragment.jumpToPlaylist(data!!, 0, 0)
                                    onTabSelected(playlistsTab)
                                }

                                // Import errors are not shown to the user from here.
                                override fun onError(nErrorCode: Int, error: String?) {
                                }
                            })
                        }
                        else if (PAAEndpointImporter.isPAAEndpointUpdateIntent(intent)) {
                            PAAEndpointImporter.importPAAUpdateFile(this, intent)
                        }
                    }
                }
                "fs", "https" -> jumpIfAppLink(intent)
            }
            "remoteNotification" -> {
                // The home tab is selected before the menu fragment handles the notification
                // intent.
                onTabSelected(homeTab)
                getMenuTabFragment().processIntent(intent)
            }
        }
    }

    /**
     * Reads type, val1, val2, val3 and source from the query. Numbers in the link are 1-based and
     * are converted to 0-based. For example, type=bible&val1=43&val2=3&val3=16 gives
     * BiblePosition(42, 2, 15) with verse 15.
     */
    internal fun handleAppLink(uri: Uri) {
        val type = uri.getQueryParameter("type")
        val uuid = uri.getQueryParameter("val1")
        val section = uri.getQueryParameter("val2")
        val item = uri.getQueryParameter("val3")
        val url = uri.getQueryParameter("source")

        // A link missing any of the four required parameters, or with an empty one, is ignored
        // without logging.
        if (type.isNullOrEmpty() || uuid.isNullOrEmpty() || section.isNullOrEmpty() ||
                item.isNullOrEmpty()) {
            return
        }

        logger.info("Responding to app link: $uri")

        // Any type other than bible or playlist falls through and does nothing. Non-numeric values
        // also return early through toIntOrNull.
        if (type == "bible") {
            val book = uuid.toIntOrNull() ?: return
            val chapter = section.toIntOrNull() ?: return
            val verse = item.toIntOrNull() ?: return
            val position = BiblePosition(book-1,
                    chapter-1,
                    verse-1)
            getBibleTabFragment().apply {
                jumpToPosition(position, null, verse-1)
            }
            onTabSelected(bibleTab)
        }
        else if (type == "playlist") {
            val sectionNumber = section.toIntOrNull() ?: return
            val itemNumber = item.toIntOrNull() ?: return
            // A playlist that is not on the device is downloaded from source only when source is
            // given. Without it the link does nothing.
            if (UserContentManager.manager().getPlaylist(uuid) == null) {
                if (!url.isNullOrEmpty()) {
                    logger.info("Specified playlist not on device. Downloading $url")
                    // The download runs on a worker thread because Android forbids network calls
                    // on the main thread.
                    thread {
                        var connection: HttpURLConnection? = null
                        try {
                            val userAgent = NetworkHelper.getUserAgent()
                            connection = NetworkUtils.createUrlConnection(url, userAgent)
                            connection.connect()
                            // A non-200 response is only logged, and the user sees no change.
                            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                                logger.error("failed to get remote playlists: " +
                                        connection.responseCode +
                                        " - " +
                                        connection.responseMessage)
                            }
                            else {
                                // use closes the input stream even if reading fails.
                                val playlistStr = connection.inputStream.use { FileUtils.read(it) }
                                // The import and the fragment calls are posted back to the main
                                // looper because views and fragments must be touched on the main
                                // thread.
                                Handler(Looper.getMainLooper()).post {
                                    val userContentManager = Managers.get(UserContentManager::class.java)
                                    if (userContentManager != null) {
                                        // The playlist is imported first and then opened.
                                        // val2=2&val3=1 becomes section 1, item 0.
                                        userContentManager.importPlaylist(null, playlistStr, null)
                                        onTabSelected(playlistsTab)
                                        getPlaylistsTabFragment().jumpToPlaylist(uuid,
                                                sectionNumber-1,
                                                itemNumber-1)
                                    }
                                }
                            }
                        }
                        catch (e: Exception) {
                            logger.error("failed to get remote playlist: " + e.message)
                        }
                        finally {
                            // Runs on success, error and exception alike, so the connection is
                            // always released.
                            connection?.disconnect()
                        }
                    }
                }
            }
            else {
                // A local playlist is opened directly with the same 1-based to 0-based conversion.
                onTabSelected(playlistsTab)
                getPlaylistsTabFragment().jumpToPlaylist(uuid,
                        sectionNumber-1,
                        itemNumber-1)
            }
        }
    }

    /**
     * Web Bible links name their parameters book, chapter and verse, and convert them the same
     * way. For example, book=1&chapter=1&verse=1 opens BiblePosition(0, 0, 0) with verse 0.
     */
    internal fun handleWebBibleAppLink(uri: Uri) {
        val book = uri.getQueryParameter("book")
        val chapter = uri.getQueryParameter("chapter")
        val verse = uri.getQueryParameter("verse")

        if (book.isNullOrEmpty() || chapter.isNullOrEmpty() || verse.isNullOrEmpty()) {
            return
        }
        val bookNumber = book.toIntOrNull() ?: return
        val chapterNumber = chapter.toIntOrNull() ?: return
        val verseNumber = verse.toIntOrNull() ?: return

        getBibleTabFragment().apply {
            jumpToPosition(BiblePosition(bookNumber-1,
                    chapterNumber-1,
                    verseNumber-1),
                    null, verseNumber-1)
        }
        onTabSelected(bibleTab)
    }

    /**
     * Resolves a short link by requesting it without following redirects and reading its Location
     * header. The target goes to handleWebBibleAppLink when it starts with web_bible_url, and to
     * handleAppLink otherwise. Any failure in the request or parsing is caught and logged on the
     * main thread, and then no link is handled.
     */
    private fun handleMaskedAppLink(uri: Uri) {
        thread {
            try {
                // A trailing "/a" is stripped from the short link before it is requested.
                val url = uri.toString().removeSuffix("/a")
                val connection = URL(url).openConnection() as HttpURLConnection
                // With redirects off, the first response's Location header can be read instead of
                // being followed.
                connection.instanceFollowRedirects = false
                val redirectUri = Uri.parse(connection.getHeaderField("Location"))
                connection.disconnect()
                Handler(Looper.getMainLooper()).post {
                    if (redirectUri.toString().startsWith(getString(R.string.web_bible_url))) {
                        handleWebBibleAppLink(redirectUri!!)
                    }
                    else {
                        handleAppLink(redirectUri!!)
                    }
                }
            }
            catch (e: Exception) {
                Handler(Looper.getMainLooper()).post {
                    logger.error("Unable to unmask url $uri", e)
                }
            }
        }
    }

    /**
     * The action and scheme are checked again, so calling this for any other intent does nothing.
     */
    private fun jumpIfAppLink(intent: Intent) {
        if ((intent.action == Intent.ACTION_VIEW) &&
                ((intent.scheme == "fs") || (intent.scheme == "https"))) {

            // unmask short links
            val uri = intent.data
            if (uri != null) {
                // Only links whose host equals the configured short domain need unmasking. Every
                // other link is parsed directly.
                if (intent.data?.host == resources.getString(R.string.short_domain)) {
                    handleMaskedAppLink(uri)
                }
                else {
                    handleAppLink(uri)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // The recommended-Bible check runs once per intent that asked for updates. onStart runs on
        // every return to the foreground, so the flag is cleared to stop repeats.
        if (doUpdates) {
            checkForRecommendedBible()
            doUpdates = false
        }

        // Tried on every start, but promptReview only proceeds while the canAskForReview setting
        // is true.
        promptReview()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only an Int tag is saved. With no selected tab nothing is written, and onCreate then
        // restores with -1, which means home.
        val selectedTabIndex = selectedTab?.tag
        if (selectedTabIndex is Int) {
            outState.putInt(SELECTED_TAB_INDEX, selectedTabIndex)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Disposing cancels delivery of an unfinished install's callbacks.
        compositeDisposable.dispose()

        if (localBroadcastReceiver != null) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(this)
            localBroadcastManager.unregisterReceiver(localBroadcastReceiver!!)
        }

        val castManager = Managers.get(CastManager::class.java)
        // Casting is stopped whenever this activity is destroyed.
        if (castManager != null && castManager.isCasting) {
            Managers.get(CastManager::class.java)?.stopCasting()
        }
    }

    override fun onResume() {
        super.onResume()

        // The login requirement is checked again on each resume, as well as on each tab change.
        checkForLoginRequired()
    }

    fun backPressed() {
        if (!hideNavigationDrawer()) {
            if (!popInnerFragment()) {
                if (selectedTab != homeTab) {
                    onTabSelected(homeTab)
                }
                else {
                    finish()
                }
            }
        }
    }

    private fun promptReview() {
        // requestReviewFlow runs asynchronously, and the flow is launched only if that task
        // succeeds.
        if (AppSettings.getBoolean("canAskForReview")) {
            // try to start review flow
            val manager = ReviewManagerFactory.create(this)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val reviewInfo = task.result
                    manager.launchReviewFlow(this, reviewInfo)
                    // The app is marked as reviewed as soon as the flow is launched. The launch
                    // task's outcome is not awaited.
                    AppSettings.markAsReviewed()
                }
            }
        }
    }

    private fun popInnerFragment(): Boolean {
        // Assumes a tab is selected, which onCreate guarantees. Only TabFragment subclasses can
        // consume back, and every other fragment yields false.
        val fragment = getTabFragment(selectedTab!!)
        return (fragment as? TabFragment)?.onBackPressed() ?: false
    }

    override fun setTitle(title: CharSequence?) {
        // Routing through the two-argument form also clears any subtitle.
        setTitle(title, null)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun setTitle(title: CharSequence?, subTitle: CharSequence?) {
        // Switches the action bar from a custom title view back to the plain title and subtitle.
        supportActionBar?.setDisplayShowCustomEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(true)

        super.setTitle(title)
        super.setSubTitle(subTitle)
    }

    /**
     * Inflates the layout as the action bar's custom view at full width and hides the plain title.
     * It is undone by the next setTitle.
     */
    fun setTitleView(layoutId: Int) {
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(layoutId, null)
        val layoutParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        supportActionBar?.setCustomView(view, layoutParams)
    }

    override fun setDisplayHomeAsUpEnabled(b: Boolean) {
        // intentionally ignored; the home-as-up arrow is never shown here
    }

    /**
     * Returns true when it closed the drawer, so backPressed treats the press as consumed.
     */
    fun hideNavigationDrawer(): Boolean {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
            return true
        }

        return false
    }

    /**
     * Shifts both bars relative to their current offsets, for example by a scroll delta.
     */
    fun offsetUI(diff: Int) {
        offsetUI(diff, false)
    }

    /**
     * Does nothing unless the selected fragment has both a toolbar and its spacer, so the tab bar
     * never moves without the toolbar.
     */
    private fun offsetUI(offset: Int, absolute: Boolean) {
        val toolbar = findToolbar()
        val spacer = findToolbarSpacer()
        if (toolbar != null && spacer != null) {
            offsetBar(toolbar, spacer, offset, absolute, false)
            offsetBar(tabBar, tabBarMarginSpacer, offset, absolute, true)
        }
    }

    /**
     * The spacer's margin is the bar's offset. The toolbar uses its spacer's bottomMargin
     * (top=false) and the tab bar uses topMargin (top=true). The result is clamped to the range 0
     * to bar.height. With a height of 120 and a current margin of 100, a relative offset of +50
     * gives 150, which clamps to 120, while -130 gives -30, which clamps to 0.
     */
    private fun offsetBar(bar: View, spacer: View, offset: Int, absolute: Boolean, top: Boolean) {
        val margins = spacer.layoutParams as? MarginLayoutParams
        if (margins != null) {
            var newOffset = offset
            if (!absolute) {
                val currentOffset = if (top) margins.topMargin else margins.bottomMargin
                newOffset += currentOffset
            }
            val updatedOffset = (newOffset.coerceAtMost(bar.height)).coerceAtLeast(0)
            if (top) {
                margins.topMargin = updatedOffset
            }
            else if (!top) {
                margins.bottomMargin = updatedOffset
            }
            // Assigning the params back makes the spacer lay out again with the new margin.
            spacer.layoutParams = margins
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun adjustUI(): Int {
        val toolbar = findToolbar()
        val spacer = findToolbarSpacer()
        var visibility = 0
        if (toolbar != null && spacer != null) {
            adjustBar(toolbar, spacer, false)
            visibility = adjustBar(tabBar, tabBarMarginSpacer, true)
        }

        return visibility
    }

    private fun adjustBar(bar: View, spacer: View, top: Boolean): Int {
        val margins = spacer.layoutParams as? MarginLayoutParams
        var visibility = 0
        if (margins != null) {
            val currentValue = if (top) margins.topMargin else margins.bottomMargin
            var endValue = bar.height
            // For a height of 120, a margin of 60 (at most half) snaps to 0, while a margin of 61
            // snaps to 120. A zero-height bar always snaps to 0.
            if (currentValue <=  endValue/2) {
                endValue = 0
            }
            // Each animation frame writes an absolute margin through offsetBar, so the value stays
            // clamped while it animates over 250 ms.
            val wipeAnim = ValueAnimator.ofInt(currentValue, endValue)
            wipeAnim.interpolator = LinearInterpolator()
            wipeAnim.duration = 250
            wipeAnim.addUpdateListener { valueAnimator: ValueAnimator ->
                offsetBar(bar, spacer, valueAnimator.animatedValue as Int, true, top)
            }
            wipeAnim.start()

            visibility = if (endValue == 0) 0 else 4
        }

        return visibility
    }

    fun uiHidden(): Boolean {
        // Starts the snap animation as a side effect, and reports hidden when the tab bar is
        // heading to a non-zero margin.
        return adjustUI() != 0
    }

    fun hideUI() {
        val toolbar = findToolbar()
        val spacer = findToolbarSpacer()
        if (toolbar != null && spacer != null) {
            showBar(toolbar, spacer, false, false)
            showBar(tabBar, tabBarMarginSpacer, true, false)
        }
    }

    fun showUI() {
        val toolbar = findToolbar()
        val spacer = findToolbarSpacer()
        if (toolbar != null && spacer != null) {
            showBar(toolbar, spacer, false, true)
            showBar(tabBar, tabBarMarginSpacer, true, true)
        }
    }

    /**
     * Animates the margin linearly over 250 ms, to 0 when showing or to bar.height when hiding,
     * starting from wherever it is now.
     */
    private fun showBar(bar: View, spacer: View, top: Boolean, visible: Boolean) {
        val margins = spacer.layoutParams as? MarginLayoutParams
        if (margins != null) {
            val currentValue = if (top) margins.topMargin else margins.bottomMargin
            val endValue = if (visible) 0 else bar.height
            val wipeAnim = ValueAnimator.ofInt(currentValue, endValue)
            wipeAnim.interpolator = LinearInterpolator()
            wipeAnim.duration = 250
            wipeAnim.addUpdateListener {
                offsetBar(bar, spacer, it.animatedValue as Int, true, top)
            }
            wipeAnim.start()
        }
    }

    /**
     * Searches only the selected tab's fragment view. It returns null before a tab is selected,
     * before that fragment's view exists, or when the fragment has no toolbar.
     */
    private fun findToolbar(): Toolbar? {
        var toolbar: Toolbar? = null
        if (selectedTab != null) {
            val view = tabFragments[selectedTab!!.tag as Int].view
            if (view != null) {
                toolbar = view.findViewById(R.id.toolbar)
            }
        }

        return toolbar
    }

    private fun findToolbarSpacer(): View? {
        var view: View? = null
        if (selectedTab != null) {
            val fragmentView = tabFragments[selectedTab!!.tag as Int].view
            if (fragmentView != null) {
                view = fragmentView.findViewById(R.id.toolbar_margin_spacer)
            }
        }

        return view
    }

    /**
     * Returns early for the already active tab, so selecting it again runs no fragment
     * transaction. selectedTab is updated only after the transaction is queued.
     */
    fun onTabSelected(tab: View) {
        if (tab.isActivated) {
            return
        }

        setDisplayHomeAsUpEnabled(false)
        // Each tab starts with no subtitle. A fragment can set its own afterwards.
        setSubTitle(null)

        selectedTab?.isActivated = false
        tab.isActivated = true

        showTabFragment(tab.tag as Int)

        selectedTab = tab

        checkForLoginRequired()
    }

    /**
     * Each tag must equal the position of its addTabFragment call, because tags index
     * tabFragments.
     */
    private fun setupTabs() {
        // set up home tab
        homeTab = findViewById(R.id.main_tab_home)
        homeTab.tag = 0
        addTabFragment(DynamicMenuFragment::class.java)

        // set up bible tab
        bibleTab = findViewById(R.id.main_tab_bible)
        bibleTab.tag = 1
        addTabFragment(PlayerFragment::class.java)

        // set up playlists tab
        playlistsTab = findViewById(R.id.main_tab_playlists)
        playlistsTab.tag = 2
        addTabFragment(PlaylistsFragment::class.java)
        playlistsTab.visibility = View.VISIBLE

        // setup schedules tab
        schedulesTab = findViewById(R.id.main_tab_schedules)
        schedulesTab.tag = 3
        addTabFragment(SchedulesFragment::class.java)
        // The schedules tab's fragment is always added, even when a resource flag hides the tab
        // itself.
        val show = resources.getBoolean(R.bool.show_schedules_tab)
        schedulesTab.visibility = if (show) View.VISIBLE else View.GONE

        // set up study tab
        studyTab = findViewById(R.id.main_tab_study)
        studyTab.tag = 4
        addTabFragment(StudyOptionsContainerFragment::class.java)
        // The study tab is shown only when the current Bible is a study Bible. A null manager or
        // Bible hides it.
        val currentBible = Library.manager()?.currentBible
        val hide = !(currentBible?.isStudy ?: false)
        studyTab.visibility = if (hide) View.GONE else View.VISIBLE

        // setup user content tab
        userContentTab = findViewById(R.id.main_tab_user_content)
        userContentTab.tag = 5
        addTabFragment(UserContentFragment::class.java)
    }

    /**
     * Any index that matches no tag, such as -1, gives the home tab.
     */
    private fun tabForIndex(index: Int): View {
        if (index == bibleTab.tag as Int) {
            return bibleTab
        }
        else if (index == studyTab.tag as Int) {
            return studyTab
        }
        else if (index == playlistsTab.tag as Int) {
            return playlistsTab
        }
        else if (index == userContentTab.tag as Int) {
            return userContentTab
        }
        else if (index == schedulesTab.tag as Int) {
            return schedulesTab
        }

        return homeTab
    }

    /**
     * After recreation the fragment manager has already restored the tab fragments, so an existing
     * one of the exact same class is reused. Otherwise a new one is built with its no-arg
     * constructor and added hidden. commitNow makes it present immediately, so the next lookup and
     * the list stay in step.
     */
    private fun <T: Fragment> addTabFragment(clazz : Class<T>) {
        val fragmentManager = supportFragmentManager
        var tabFragment = fragmentManager.fragments.find {
            fragment -> fragment.javaClass == clazz
        }
        if (tabFragment == null) {
            tabFragment = clazz.getDeclaredConstructor().newInstance()
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, tabFragment)
                    .hide(tabFragment)
                    .commitNow()
        }
        tabFragments.add(tabFragment!!)
    }

    /**
     * Shows the fragment at index and caps all others at STARTED, so only the visible fragment
     * reaches RESUMED. Passing -1 hides every fragment. commit is asynchronous.
     */
    private fun showTabFragment(index: Int) {
        val fragmentManager = supportFragmentManager
        val transaction: FragmentTransaction = fragmentManager.beginTransaction()
        for (tab in 0 until tabFragments.size) {
            if (tab == index) {
                transaction.show(tabFragments[tab])
                transaction.setMaxLifecycle(tabFragments[tab], Lifecycle.State.RESUMED)
            } else {
                transaction.hide(tabFragments[tab])
                transaction.setMaxLifecycle(tabFragments[tab], Lifecycle.State.STARTED)
            }
        }
        transaction.commit()
    }

    /**
     * selectedTab keeps its value but is deactivated, so selecting that same tab again passes
     * onTabSelected's early-return check.
     */
    private fun hideAllTabs() {
        selectedTab?.isActivated = false
        showTabFragment(-1)
    }

    private fun getTabFragment(tab: View): Fragment {
        val tabIndex: Int = tab.tag as Int
        return getTabFragment(tabIndex)
    }

    private fun getTabFragment(tabIndex: Int): Fragment {
        return tabFragments[tabIndex]
    }

    private fun getBibleTabFragment(): PlayerFragment {
        val tabIndex: Int = bibleTab.tag as Int
        // The cast relies on tag 1 holding a PlayerFragment, as set up in setupTabs.
        return getTabFragment(tabIndex) as PlayerFragment
    }

    private fun getMenuTabFragment(): DynamicMenuFragment {
        val tabIndex: Int = homeTab.tag as Int
        return getTabFragment(tabIndex) as DynamicMenuFragment
    }

    internal fun getPlaylistsTabFragment(): PlaylistsFragment {
        val tabIndex: Int = playlistsTab.tag as Int
        return getTabFragment(tabIndex) as PlaylistsFragment
    }

    private fun getUserContentsTabFragment(): UserContentFragment {
        val tabIndex: Int = userContentTab.tag as Int
        return getTabFragment(tabIndex) as UserContentFragment
    }

    private fun showPlaylists() {
        onTabSelected(playlistsTab)
    }

    private fun showTrackers() {
        onTabSelected(userContentTab)
        getUserContentsTabFragment().showTrackers()
    }

    private fun showUserExportContent() {
        onTabSelected(userContentTab)
        getUserContentsTabFragment().showUserContentExport()
    }

    /**
     * Called again on each bibleChanged broadcast, so the study tab follows the current Bible.
     */
    private fun updateTabsForBible() {
        val currentBible = Library.manager()?.currentBible
        val show = currentBible?.isStudy ?: false
        studyTab.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Does nothing while a check is already running. If the recommended Bible is installed, it
     * becomes current only when no Bible is current, or when the preferred locale differs from the
     * previous one and this id is not the stored one. If it is not installed and not yet recorded,
     * the id is recorded and the Bible is installed.
     */
    private fun checkForRecommendedBible() {
        if (!checkingForRecommendedBible) {
            checkingForRecommendedBible = true
            val dynamicMenu = OrganizationSettings.dynamicMenu
            if (dynamicMenu != null) {
                // The stored id is compared case-insensitively with the recommended id in both
                // branches.
                val askedToInstallBibleForAppLanguage = UserSettings.getRecommendedBibleSetForAppLanguage()
                val recommendedBibleId = dynamicMenu.recommendedBibleId
                if (!TextUtils.isEmpty(recommendedBibleId)) {
                    val recommendedBible = Library.manager().getBible(recommendedBibleId)
                    if (recommendedBible != null) {
                        // we already have the bible
                        if (Library.manager().currentBible == null ||
                                (UserSettings.getPreferredLocale() != UserSettings.getPreviousLocale() &&
                                        !recommendedBibleId.equals(askedToInstallBibleForAppLanguage, true))) {
                            UserSettings.setRecommendedBibleSetForAppLanguage(recommendedBibleId)
                            Library.manager().setCurrentBible(recommendedBible)
                            checkingForRecommendedBible = false
                        }
                    } else if (!recommendedBibleId.equals(askedToInstallBibleForAppLanguage, true)) {
                        // do not have the bible, but we should download it
                        UserSettings.setAskedToInstallBibleForAppLanguage(recommendedBibleId)
                        // Returns without clearing the flag, because installBible's callbacks
                        // clear it when the install ends.
                        installBible(recommendedBibleId!!)
                        return
                    }
                }
            }
            // Clears the flag on every path that did not start an install.
            checkingForRecommendedBible = false
        }
    }

    @SuppressLint("InflateParams,SetTextI18n")
    private fun installBible(bibleId: String) {
        // The dialog can't be cancelled by back or by an outside touch, so it stays up until a
        // callback dismisses it.
        val dialog: AlertDialog = AlertDialog.Builder(this)
                .setCancelable(false)
                .setView(R.layout.loading_dialog)
                .create()
        dialog.show()
        // The views are looked up after show(), since the dialog inflates its layout view only
        // when it is shown.
        val title = dialog.findViewById<TextView>(R.id.loading_dialog_title)
        title.text = getString(R.string.please_wait)
        val message = dialog.findViewById<TextView>(R.id.loading_dialog_message)
        message.text = getString(R.string.preparing_to_download_bible_msg)
        dialog.setCanceledOnTouchOutside(false)
        val progressBar = dialog.findViewById<ProgressBar>(R.id.loading_dialog_progress_bar)
        progressBar.isIndeterminate = false
        progressBar.max = 100

        // onStart sets the message and onProgress fills the bar. onSuccess installs off the main
        // thread, and onError dismisses the dialog and shows the error text.
        Managers.get(LoginManager::class.java).getAppContentItemAsync(bibleId, object : ManagerHelper.CallbackUIWithProgressAndResult<BibleAppContentItem?> {
            override fun onError(nErrorCode: Int, error: String) {
                dialog.dismiss()
                AlertDialog.Builder(this@MainActivity)
                        .setTitle(getString(R.string.error_downloading_bible))
                        .setMessage(error)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(getString(R.string.ok), null)
                        .show()
                checkingForRecommendedBible = false
            }

            override fun onSuccess(data: BibleAppContentItem?) {
                message.text = getString(R.string.installing_new_bible_format, data?.name)
                // The bar is filled and then switched to indeterminate while the install runs,
                // since no install progress is reported.
                progressBar.progress = 100
                progressBar.isIndeterminate = true

                compositeDisposable.add(
                        Single.fromCallable {
                            // This runs on the io scheduler: it sends an analytics event, then
                            // installs from the downloaded local file. An exception here lands in
                            // the error callback.
                            AnalyticsTracker.Tracker().sendEventWithCategory("available bibles", "download", data?.name, 0)
                            Managers.get(Library::class.java)
                                    .installBible(data?.localFile)
                            true
                        }
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    // bible has been added to library, we should now have it
                                    val recommendedBible = Library.manager().getBible(bibleId)
                                    // The Bible is looked up again by id after installing, and is
                                    // made current and recorded only if the library now has it.
                                    if (recommendedBible != null) {
                                        Library.manager().setCurrentBible(recommendedBible)
                                        UserSettings.setRecommendedBibleSetForAppLanguage(bibleId)
                                    }

                                    dialog.dismiss()
                                    // Both outcomes dismiss the dialog and clear the flag, so a
                                    // later check can run.
                                    checkingForRecommendedBible = false
                                }, { e ->
                                    logger.error("failed to install bible $bibleId", e)
                                    dialog.dismiss()
                                    checkingForRecommendedBible = false
                                })
                )
            }

            override fun onStart(data: BibleAppContentItem?) {
                message.text = getString(R.string.downloading_bible_message_format, data?.name)
            }

            override fun onProgress(data: BibleAppContentItem?, progress: Float) {
                // The float is truncated against a max of 100, so 42.9 shows as 42.
                progressBar.progress = progress.toInt()
            }
        })
    }

    private fun hideLoginRequiredPrompt() {
        // Hidden rather than dismissed, so the same dialog can be shown again.
        if (loginRequiredPrompt.isShowing) {
            loginRequiredPrompt.hide()
        }
    }

    private fun checkForLoginRequired() {
    }

    ///////////////////////////////////////////////////////////////////////////
    // LocalBroadcastReceiver
    ///////////////////////////////////////////////////////////////////////////

    private inner class LocalBroadcastReceiver : BroadcastReceiver() {
        /**
         * Runs on the main thread for the five actions registered in onCreate. Any other action is
         * ignored.
         */
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "UserOrgUpdatedNotification" -> checkForRecommendedBible()
                "UserloggedOutNotification" -> checkForLoginRequired()
                "UserloggedInNotification" -> hideLoginRequiredPrompt()
                ACTION_SHOW_USER_CONTENT_EXPORT -> showUserExportContent()

                "bibleChanged" -> {
                    updateTabsForBible()
                }
            }
        }
    }
}
