/*
 * Renders an organization-configured menu as a RecyclerView grid and turns each tapped entry into
 * navigation, purchase, login or playback work. updateGrid reads OrganizationSettings.dynamicMenu
 * and hands its banners and sections to GridAdapter, which flattens them into typed GridItem rows.
 * Clicks come back through OnActionClickListener into performAction. performAction first checks
 * the enabled flag, login and ownership, then picks the action string and value for the resulting
 * AuthenticationState and dispatches on that string to a show- or perform- helper. A local
 * broadcast receiver rebuilds the grid when org, billing, player or resource state changes, and
 * one activity-result launcher serves both the language picker and the affiliated-org picker.
 */
package com.jalrafen.audiobible.fragment

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.DailyReadingsActivity
import com.jalrafen.audiobible.activity.ExportActivity
import com.jalrafen.audiobible.activity.FSAccountDetailsActivity
import com.jalrafen.audiobible.activity.FSLoginOrgPickerActivity
import com.jalrafen.audiobible.activity.FeedbackActivity
import com.jalrafen.audiobible.activity.ItemsListActivity
import com.jalrafen.audiobible.activity.LanguageSelectorActivity
import com.jalrafen.audiobible.activity.LoginActivity
import com.jalrafen.audiobible.activity.MainActivity
import com.jalrafen.audiobible.activity.MediaPlayerActivity
import com.jalrafen.audiobible.activity.OnDemandStoreActivity
import com.jalrafen.audiobible.activity.PurchaseActivity
import com.jalrafen.audiobible.activity.ResourceStoreActivity
import com.jalrafen.audiobible.activity.ResourceStoreCategoriesActivity
import com.jalrafen.audiobible.activity.ResourceStoreItemDetailsActivity
import com.jalrafen.audiobible.activity.SermonsActivity
import com.jalrafen.audiobible.activity.TrackersActivity
import com.jalrafen.audiobible.activity.WebActivity
import com.jalrafen.audiobible.activity.WebPopupActivity
import com.jalrafen.audiobible.app.AudioServiceHelper
import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.data.billing.PackageData
import com.jalrafen.audiobible.data.menu.DynamicMenu
import com.jalrafen.audiobible.data.menu.DynamicMenu.LayoutStyle
import com.jalrafen.audiobible.data.menu.DynamicMenuAction
import com.jalrafen.audiobible.data.menu.DynamicMenuSection
import com.jalrafen.audiobible.data.parser.FeedType
import com.jalrafen.audiobible.data.resources.ResourceManager
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.data.settings.OrganizationSettings
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.data.usercontent.Playlist
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.UserNotLoggedInException
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.messaging.FSMessageProvider
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.jalrafen.audiobible.util.BitmapUtils
import com.jalrafen.audiobible.util.DeviceUtils
import com.jalrafen.audiobible.util.NetworkUtils
import com.jalrafen.audiobible.util.VerseUtils
import com.jalrafen.audiobible.widget.BannerRotatorView
import com.jalrafen.audiobible.widget.FSImageView
import com.jalrafen.audiobible.widget.PercentageIndicatorView
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlin.concurrent.thread
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Hosts the menu screen and is itself the ActivityResultCallback for the language and org pickers;
 * onActivityResult tells the two results apart by which extra they carry.
 */
class DynamicMenuFragment : ToolbarAwareFragment(), ActivityResultCallback<ActivityResult> {
	companion object {
		private const val DEFAULT_BANNER_NAME = "default"
	}

	/*=============================================================================================================================================
	DATA MEMBERS
	=============================================================================================================================================*/
	val _logger: Logger = LoggerFactory.getLogger(DynamicMenuFragment::class.java)
	/**
	 * Assigned in onViewCreated by registerForActivityResult with this fragment as callback, so
	 * showLanguagePicker and the affiliated-org branch may only run after the view has been
	 * created.
	 */
	private lateinit var _activityLauncher: ActivityResultLauncher<Intent>
	/**
	 * Guard for downloadPlaylist: while it is true, further download requests are ignored. Within
	 * this class it is only ever set to true, right before the background task starts.
	 */
	var _downloadingPlaylist: Boolean = false
	/**
	 * Kept so a later onViewCreated can unregister the earlier instance before registering a new
	 * one, and so onDestroy can unregister it.
	 */
	private var _localBroadcastReceiver: LocalBroadcastReceiver? = null

	/**
	 * Tied to the "resourceAudio" type; showNowPlaying asks it whether that audio type is loaded.
	 * It is connected in onViewCreated and disconnected in onDestroy.
	 */
	private val _audioServiceHelper: AudioServiceHelper = AudioServiceHelper(null, "resourceAudio")

	/*=============================================================================================================================================
	LIFECYCLE FUNCTIONS
	=============================================================================================================================================*/
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_dynamic_menu, container, false)
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)

		if (context is AppCompatActivity) {
			// The lifecycle observer is attached to the host activity only when the host is an
			// AppCompatActivity; other hosts get none.
			context.lifecycle.addObserver(DynamicMenuFragmentLifecycleObserver(context, this))
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		//Bail out if the activity is finishing
		if (requireActivity().isFinishing) {
			return
		}

		//Adjust padding after views are laid out since it depends on the current width
		view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
			updateGridPadding()
		}

		//Register local broadcast receiver
		val broadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
		// A receiver left from an earlier view of this fragment is unregistered first, so one
		// broadcast does not reach two receivers. The same receiver is then registered once per
		// action name, and its onReceive decides what each name triggers.
		_localBroadcastReceiver?.let { broadcastManager.unregisterReceiver(it) }
		_localBroadcastReceiver = LocalBroadcastReceiver()
		broadcastManager.registerReceiver(_localBroadcastReceiver!!, IntentFilter("UserOrgUpdatedNotification"))
		broadcastManager.registerReceiver(_localBroadcastReceiver!!, IntentFilter("playerPositionUpdated"))
		broadcastManager.registerReceiver(_localBroadcastReceiver!!, IntentFilter("resourcesLoaded"))
		broadcastManager.registerReceiver(_localBroadcastReceiver!!, IntentFilter("BillingProductPurchasedNotification"))
		broadcastManager.registerReceiver(_localBroadcastReceiver!!, IntentFilter("BillingProductRestoredNotification"))
		broadcastManager.registerReceiver(_localBroadcastReceiver!!, IntentFilter("BillingAllProductsRestoredNotification"))
		broadcastManager.registerReceiver(_localBroadcastReceiver!!, IntentFilter("BILLING_APP_SERVER_PRODUCTS_RESTORED"))
		broadcastManager.registerReceiver(_localBroadcastReceiver!!, IntentFilter("BILLING_APP_STORE_PRODUCTS_RESTORED"))
		broadcastManager.registerReceiver(_localBroadcastReceiver!!, IntentFilter("bibleChanged"))

		//Update views
		updateMenu()

		//Connect to audio service
		_audioServiceHelper.connect(requireActivity(), null)

		//Register for activity results
		_activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this)

		view.findViewById<View>(R.id.toolbar)
	}

	/**
	 * Only RESULT_OK with data counts. A Locale under "selectedLanguage" means the language picker
	 * returned; otherwise an "orgID" extra means the org picker returned. For example, a picker
	 * result carrying orgID "abc" leads to performChangeOrg("abc").
	 */
	override fun onActivityResult(result: ActivityResult) {
		if (result.resultCode == Activity.RESULT_OK && result.data != null) {
			// API 33 and above use the typed getSerializableExtra. Older releases use the untyped
			// call with a safe cast, so a value of another type becomes null and falls through to
			// the org check.
			val newLocale: Locale? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				result.data?.getSerializableExtra("selectedLanguage", Locale::class.java)
			} else {
				@Suppress("DEPRECATION") result.data?.getSerializableExtra("selectedLanguage") as? Locale
			}

			// A new locale is stored and the whole app is restarted so that every screen picks it
			// up; nothing else in this result is read.
			if (newLocale != null) {
				//Update locale
				UserSettings.setPreferredLocale(newLocale)

				//Restart the app to apply changes.
				BibleApplication.restart()
			} else if (result.data?.hasExtra("orgID") == true) {
				//Org picker result
				performChangeOrg(result.data?.getStringExtra("orgID"))
			}
		}
	}

	/**
	 * Acts only on intents that FSMessageProvider recognizes as remote notifications. The payload
	 * goes through processNotificationAction, then an analytics event whose label is
	 * "tracker-tag", or "title" when that tag is null or empty.
	 */
	fun processIntent(intent: Intent) {
		//Look for notification data
		if (FSMessageProvider.isRemoteNotification(intent)) {
			//Extract the notification data
			val notificationData: HashMap<String, String>? = FSMessageProvider.getNotificationData(intent)
			// Cleared after the data has been extracted, so a later pass over this same Intent
			// object finds no action.
			intent.action = null

			if (notificationData != null) {
				_logger.info(notificationData.toString())
				this.processNotificationAction(notificationData)

				//Track
				val title: String? = notificationData["title"]
				var trackerTag: String? = notificationData["tracker-tag"]
				trackerTag = if (trackerTag.isNullOrEmpty()) title else trackerTag
				val tracker: AnalyticsTracker = AnalyticsTracker.Tracker()
				tracker.sendEventWithCategory("remote notification", "open", trackerTag, 0)
			} else {
				_logger.error("invalid notification data.")
			}
		}
	}

	/**
	 * Only payloads whose "type" equals "menuaction", ignoring case, are acted on. The whole map
	 * becomes a DynamicMenuAction and runs through the same single-argument performAction as a
	 * grid tap, so the login and purchase checks still apply.
	 */
	private fun processNotificationAction(messageDetails: HashMap<String, String>) {
		//Check type
		val type: String? = messageDetails["type"]
		if (type != null && type.equals("menuaction", ignoreCase = true)) {
			//Execute action as it would be from this menu
			performAction(action = DynamicMenuAction(messageDetails))
		}
	}

	/**
	 * Acts only when the fragment becomes visible again. Tracking, the org update check and the
	 * auto action share one try block, so an exception in any of them is logged and the later
	 * steps in the block are skipped.
	 */
	override fun onHiddenChanged(hidden: Boolean) {
		super.onHiddenChanged(hidden)

		//Check to see if we need to do anything after being hidden
		if (!hidden) {
			try {
				LoginManager.manager()?.track("dynamic_menu_displaying")
				AnalyticsTracker.Tracker()?.setScreenName("Dynamic Menu")

				//Check for organization changes
				Managers.get(LoginManager::class.java)?.checkForOrgUpdates()

				//Auto launch main menu item
				processMenuAutoAction()
			} catch (ex: Exception) {
				_logger.error("onHiddenChanged error: " + ex.localizedMessage, ex)
			}
		}
	}

	/**
	 * Runs the menu's autoAction through the gated performAction when both the menu and that
	 * action exist. It is called when the fragment is shown and when the org changes while the
	 * fragment is visible.
	 */
	private fun processMenuAutoAction() {
		val menu: DynamicMenu? = OrganizationSettings.dynamicMenu
		if (menu != null) {
			val menuAction: DynamicMenuAction? = menu.autoAction
			if (menuAction != null) {
				performAction(menuAction)
			}
		}
	}

	/**
	 * Views are looked up through the activity, not through this fragment's view. The unregister
	 * step mirrors the registration in onViewCreated.
	 */
	override fun onDestroy() {
		super.onDestroy()

		//Clean up views
		val bannerView: BannerRotatorView? = this.getActivity()?.findViewById(R.id.dynamic_menu_banner_rotator)
		bannerView?.removeBanners()

		val recyclerView: RecyclerView? = this.getActivity()?.findViewById(R.id.dynamic_menu_recycler_view)
		recyclerView?.removeAllViews()

		//Unregister local broadcast receiver
		if (_localBroadcastReceiver != null) {
			val broadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(requireActivity())
			broadcastManager.unregisterReceiver(_localBroadcastReceiver!!)
		}

		//Disconnect from audio service
		_audioServiceHelper.disconnect(requireContext())
	}

	/*=============================================================================================================================================
	HELPER FUNCTIONS
	=============================================================================================================================================*/
	private fun updateMenu() {
		//Update grid
		updateGrid()
	}

	/**
	 * Maps a SKU to the id the store uses, through BillingManager.
	 */
	private fun getUsableSku(testSku: String): String {
		return BillingManager.manager().getStoreId(testSku);
	}

	/**
	 * Rebuilds the whole grid from the stored menu and does nothing when there is none. Each call
	 * creates a new adapter and layout manager, so all existing rows are replaced. The column
	 * count comes from integer resources by style: LARGE and WIDE each have their own count, and
	 * any other style, including null, uses the default count.
	 */
	private fun updateGrid() {
		//Check for menu
		val menu: DynamicMenu? = OrganizationSettings.dynamicMenu
		if (menu != null) {
			//Determine layout style
			val layoutStyle: DynamicMenu.LayoutStyle? = menu.layoutStyle
			val spanCount: Int = when (layoutStyle) {
				DynamicMenu.LayoutStyle.LARGE -> resources.getInteger(R.integer.dynamic_menu_section_item_large_column_count)
				DynamicMenu.LayoutStyle.WIDE -> resources.getInteger(R.integer.dynamic_menu_section_item_wide_column_count)
				else -> resources.getInteger(R.integer.dynamic_menu_section_item_column_count)
			}

			val layoutManager = GridLayoutManager(requireActivity(), spanCount)

			val recyclerView: RecyclerView = requireActivity().findViewById(R.id.dynamic_menu_recycler_view)
			// The adapter is filled before it is attached, so no change notification is needed.
			val adapter: GridAdapter = createAdapter()
			adapter.setBanners(menu.banners)
			adapter.setSections(menu.sections, layoutStyle!!)

			// Lets banner, header and wide rows span the full row while other rows take one
			// column. It must get the same spanCount the layout manager was built with.
			layoutManager.spanSizeLookup = GridSpanLookup(adapter, spanCount)
			recyclerView.layoutManager = layoutManager
			// After attaching, all old decorations are removed before the single spacing
			// decoration is added. updateGrid runs on every refresh broadcast, so offsets would
			// otherwise pile up. The top offset is half the large spacing, and updateGridPadding
			// adds the same half at the bottom.
			recyclerView.adapter = adapter

			//Clean up decorations
			while (recyclerView.itemDecorationCount > 0) {
				recyclerView.removeItemDecorationAt(0)
			}

			//Set Decoration - vertical space
			recyclerView.addItemDecoration(GridItemDecoration(resources.getDimensionPixelSize(R.dimen.dynamic_menu_section_item_large_spacing) / 2))
		}
	}

	/**
	 * Runs on every layout change of the root view, because centering depends on the
	 * RecyclerView's current width. DEFAULT style only gets bottom padding. Other styles center a
	 * fixed content width: a 1200 px list with an 800 px grid gets (1200 − 800) / 2 = 200 px on
	 * each side.
	 */
	private fun updateGridPadding() {
		val menu: DynamicMenu? = OrganizationSettings.dynamicMenu
		val recyclerView: RecyclerView? = view?.findViewById(R.id.dynamic_menu_recycler_view)
		if (menu != null && recyclerView != null) {
			//Determine layout style
			val layoutStyle: DynamicMenu.LayoutStyle? = menu.layoutStyle

			if (layoutStyle === DynamicMenu.LayoutStyle.DEFAULT) {
				recyclerView.setPadding(0, 0, 0, resources.getDimensionPixelSize(R.dimen.dynamic_menu_section_item_large_spacing) / 2)
			} else {
				//Determine left padding for horizontal centering of grid content
				val gridWidth: Int = resources.getDimensionPixelSize(R.dimen.dynamic_menu_grid_content_large_size)
				val sidePadding: Int = (recyclerView.width - gridWidth) / 2

				recyclerView.setPadding(sidePadding, 0, sidePadding, resources.getDimensionPixelSize(R.dimen.dynamic_menu_section_item_large_spacing) / 2)
			}
		}
	}

	/**
	 * Routes grid clicks back into this fragment: menu entries go to the gated performAction and
	 * the playlist tile goes to resumePlaylist.
	 */
	private fun createAdapter(): GridAdapter {
		//Create adapter
		val adapter = GridAdapter(requireActivity())
		adapter.setOnItemClickListener(object : GridAdapter.OnActionClickListener {
			override fun onActionClick(action: DynamicMenuAction) {
				performAction(action)
			}

			override fun onResumePlaylist() {
				resumePlaylist()
			}
		})
		return adapter
	}


	/**
	 * True only when the stored playback state is 1, "currentPlaylist" names a playlist the
	 * UserContentManager returns, and that playlist is neither hidden nor invisible to the user.
	 */
	private fun canResumePlaylist(): Boolean {
		//Check for existing playlist item
		val playbackState: Int = UserSettings.getInt("currentPlaybackState")
		var canResume = false

		if (playbackState == 1) {
			val playlistID: String? = UserSettings.getString("currentPlaylist")

			if (playlistID != null) {
				val userContentManager: UserContentManager? = Managers.get(UserContentManager::class.java)
				if (userContentManager != null) {
					val existingPlaylist: Playlist? = userContentManager.getPlaylist(playlistID)
					if (existingPlaylist != null && !existingPlaylist.isHidden && existingPlaylist.isVisibleToUser) {
						canResume = true
					}
				}
			}
		}

		return canResume
	}

	/**
	 * Resuming is the same as opening the player, which restores the stored playlist or Bible
	 * position.
	 */
	private fun resumePlaylist() {
		this.showPlayer()
	}

	/**
	 * Chooses which of an action's three action/value pairs is used: auth-success, auth-fail or
	 * plain.
	 */
	enum class AuthenticationState {
		Authenticated,
		Failed,
		None
	}

	/**
	 * Gates an action before it runs. Disabled actions are ignored. A login-required action with
	 * no signed-in user opens LoginActivity and stops there. A purchase-required action runs as
	 * Authenticated when BillingManager already lists the SKU as owned. Otherwise a cancelable
	 * spinner is shown and LoginManager checks ownership, with the spinner, this fragment and the
	 * action handed to ItemOwnedCallback. Every other action runs as None.
	 */
	private fun performAction(action: DynamicMenuAction) {
		if (action.enabled) {
			if (action.isRequiresLogin && !LoginManager.manager().isLoggedIn) {
				val intent = Intent(requireActivity(), LoginActivity::class.java)
				startActivity(intent)
			} else if (action.isPurchaseRequired) {
				//Check local product list
				if (BillingManager.manager().isOwned(action.requiredSku)) {
					performAction(action, AuthenticationState.Authenticated)
				} else {
					//Query server
					val progressDialog = ProgressDialog(requireActivity())
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
					progressDialog.setMessage(getString(R.string.please_wait_msg))
					progressDialog.isIndeterminate = true
					progressDialog.setCancelable(true)
					progressDialog.show()
					LoginManager.manager().checkItemOwned(
						action.requiredSku, ItemOwnedCallback(progressDialog, this, action)
					)
				}
			} else {
				performAction(action, AuthenticationState.None)
			}
		}
	}

	/**
	 * Runs an action after gating. An action not active for the user only shows its
	 * itemActiveAfterDateMsg. When a URL exchange is needed, LoginManager exchanges the value
	 * first and DynamicMenuFragmentActionCallback receives the action, this fragment and the
	 * state. Otherwise the action string and value are chosen by authState and dispatched below,
	 * and unknown strings do nothing.
	 */
	fun performAction(menuAction: DynamicMenuAction?, authState: AuthenticationState) {
		if (menuAction != null) {
			//Check for active date
			val active = menuAction.isActiveForUser
			if (!active) {
				AlertDialog.Builder(requireActivity()).setMessage(menuAction.itemActiveAfterDateMsg)
					.setPositiveButton(R.string.ok, null).show()
			} else {
				if (menuAction.isUrlExchangeRequired) {
					LoginManager.manager().exchangeUrl(
						menuAction.urlExchangeType, menuAction.value, "",
						DynamicMenuFragmentActionCallback(menuAction, this, authState)
					)
				} else {
					//Get action to perform
					val action: String? = getAction(menuAction, authState)
					val style: String? = menuAction.style
					val value: String? = getActionValue(menuAction, authState)
					val fallback: String? = menuAction.fallback
					val title: String? = menuAction.title
					val useReadability: Boolean = menuAction.getUseReadability()

					//Track
					try {
						val trackerEvent: String? =
							if (TextUtils.isEmpty(menuAction.tackerTag)) action else menuAction.tackerTag
						LoginManager.manager().track(trackerEvent)

						val tracker: AnalyticsTracker = AnalyticsTracker.Tracker()
						val category: String? = if (TextUtils.isEmpty(menuAction.tackerTag)) menuAction.value else menuAction.tackerTag
						tracker.sendEventWithCategory("menu", category, null, 0)
					} catch (_: Exception) {
					}

					when (action) {
						"change-org" -> {
							// Needs a signed-in user and a non-blank org id. If either is missing
							// the login prompt is shown, even for a signed-in user whose value is
							// blank.
							if (LoginManager.manager().isLoggedIn && !value.isNullOrBlank()) {
								//Jump to correct org
								performChangeOrg(value)
							} else {
								showLoginRequired(getString(R.string.login_required_to_change_org_title))
							}
						}

						"display-purchase-ui" -> {
							val billingManager: BillingManager = BillingManager.manager()

							// The value "store", in any case, opens PurchaseActivity with
							// hideIfOwnedSku. Any other value is treated as a package id and
							// mapped to a store id through freshly loaded PackageData; if no store
							// id is found, the value itself is used. A purchase is requested only
							// when that id is not already owned.
							if (value.equals("store", ignoreCase = true)) {
								//Jump to purchase screen
								val intent = Intent(requireActivity(), PurchaseActivity::class.java)
								intent.putExtra("SKU", menuAction.hideIfOwnedSku)
								startActivity(intent)
							} else {
								//Get store ID from passed ID
								val packageData: PackageData = PackageData()
								packageData.load(false)

								var storeID: String? = packageData.getStoreIDFromPackageID(value)
								if (storeID.isNullOrBlank()) {
									//Set back to passed value if no store ID is found
									storeID = value
								}

								//Jump directly to purchase screen
								if (!billingManager.isOwned(storeID)) {
									billingManager.requestPurchase(storeID, requireActivity())
								}
							}
						}

						"sermon-playlists" -> {
							//Check to see if we should just jump to playlists if they should all be list
							if (AppSettings.getBoolean("sermonsArePlaylists")) {
								// When the app setting "sermonsArePlaylists" is on, the value is
								// ignored and the playlists screen opens. Otherwise a non-blank
								// value opens SermonsActivity with the action's title.
								this.showPlaylists()
							} else if (!value.isNullOrBlank()) {
								//Display sermons
								this.showSermons(value, title!!)
							}
						}

						"tracker" -> {
							//Display Trackers
							this.showTrackers()
						}

						"youtube" -> {
							//Perform YouTube Action
							if (!value.isNullOrBlank()) {
								performYoutubeAction(value)
							}
						}

						"player" -> {
							//Show player
							this.showPlayer()
						}

						"twitter" -> {
							//Perform Twitter Action
							if (!value.isNullOrBlank()) {
								performTwitterAction(value)
							}
						}

						"feed-news",
						"feed-audio",
						"feed-video",
						"feed-schedule-category",
						"feed-audio-category",
						"feed-subcategories",
						"feed-video-category",
						"feed-schedule",
						"feed-news-category" -> if (!value.isNullOrBlank()) {
							// All nine feed actions share this branch. getActionFeedType maps each
							// action string to its FeedType, for example "feed-audio-category" to
							// MEDIA_AUDIO_CATEGORY.
							this.performFeedAction(value, title, style, this.getActionFeedType(action!!), useReadability)
						}

						"related_content_store", "store_catalog" -> if (AppSettings.getBoolean("useOnDemandCatalog")) {
							// The "useOnDemandCatalog" setting picks the on-demand catalog or the
							// resource store, for both action names.
							this.showOnDemandStore()
						} else {
							this.showResourcesStore()
						}

						"nowPlaying" -> this.showNowPlaying()
						"my_purchases" -> this.showPurchasedResources()

						"view-playlist" -> {
							//Show playlist
							if (!value.isNullOrBlank()) {
								//Show playlist
								this.showPlaylist(value, menuAction.jumpToSection, menuAction.playlistTimeStamp, fallback)
							}
						}

						"daily-readings" -> {
							//Show Daily Readings
							val intent = Intent(requireActivity(), DailyReadingsActivity::class.java)
							startActivity(intent)
						}

						"feedback" -> {
							val intent = Intent(requireActivity(), FeedbackActivity::class.java)
							startActivity(intent)
						}

						"lh_promo", "promo_code" -> if (!value.isNullOrBlank()) {
							this.handleActionResourceProviderPromoCodeEntry(value)
						}

						"web" -> {
							//Show web page
							if (!value.isNullOrBlank()) {
								// The value may hold one URL or "url;name" pairs, as handled in
								// performWebAction. The entry's own flags decide restore-on-close,
								// hidden navigation and popup display.
								performWebAction(
									value,
									title,
									false,
									menuAction.isRestorePurchasesOnWebViewClose,
									menuAction.hideWebNav(),
									menuAction.isPopup
								)
							}
						}

						"help" -> {
							//Show help page
							performWebAction(
								getString(R.string.help_url),
								getString(R.string.player_menu_help),
								false,
								false,
								false,
								false
							)
						}

						"jump" -> {
							//Read position and jump
							val intent = Intent(requireActivity(), MainActivity::class.java)
							// The "newPosition" action with "positionStart" tells MainActivity to
							// move to the verse that VerseUtils parses from the value.
							intent.action = "newPosition"
							intent.putExtra(
								"positionStart",
								VerseUtils.getPosition(value)
							)
							startActivity(intent)
						}

						"audio" -> {
							//Show audio player
							performAudioAction(menuAction)
						}

						"login" -> {
							//Show Account
							if (LoginManager.manager().isLoggedIn) {
								// Signed-in users see their account details; everyone else sees
								// the login screen.
								val intent = Intent(
									requireActivity(), FSAccountDetailsActivity::class.java
								)
								startActivity(intent)
							} else {
								val intent = Intent(requireActivity(), LoginActivity::class.java)
								startActivity(intent)
							}
						}

						"video" -> {
							performVideoAction(menuAction)
						}

						"ask_for_code" -> {
							// Only signed-in users may redeem a code; the action value becomes the
							// title of the code dialog.
							if (LoginManager.manager().isLoggedIn) {
								performAskForCode(value)
							} else {
								showLoginRequired(getString(R.string.login_required_to_enter_code))
							}
						}

						"facebook" ->
							//Perform Facebook Action
							if (!value.isNullOrBlank()) {
								performFacebookAction(value)
							}


						"change-language" -> showLanguagePicker()

						"related_content" -> showRelatedResources()
						"view-export-ui" -> showUserContentExportUI(value)
						"change-affiliated-org" -> if (LoginManager.manager().isLoggedIn) {
							//Show affiliate org picker
							val intent = Intent(requireActivity(), FSLoginOrgPickerActivity::class.java)

							//Filter based on action value
							intent.putExtra(
								"orgFilter", String.format("getsubs:%s", value)
							)

							//Display
							_activityLauncher.launch(intent)
						} else {
							// Without a signed-in user only the prompt is shown. With one,
							// FSLoginOrgPickerActivity opens through _activityLauncher with
							// orgFilter "getsubs:<value>". The chosen orgID then returns through
							// onActivityResult to performChangeOrg.
							showLoginRequired(getString(R.string.login_required_to_change_org_title))
						}

						"audio-live" -> performAudioAction(menuAction)

						"view-resource" -> if (!value.isNullOrBlank()) {
							showResource(value)
						}

						"web-external" ->                                 //Show web page
							if (!value.isNullOrBlank()) {
								// With external set to true the page opens in the device browser,
								// and the web-view flags play no part.
								performWebAction(value, title, true, false, false, false)
							}
					}
				}
			}
		}
	}

	/**
	 * Passes the raw action value as the export page URL, even when it is null.
	 */
	private fun showUserContentExportUI(url: String?) {
		val intent = Intent(requireActivity(), ExportActivity::class.java)
		intent.putExtra("EXPORT_PAGE_URL_VALUE", url)
		startActivity(intent)
	}

	private fun showTrackers() {
		val intent = Intent(requireActivity(), TrackersActivity::class.java)
		startActivity(intent)
	}

	/**
	 * Launched through _activityLauncher so the chosen Locale returns to onActivityResult.
	 */
	private fun showLanguagePicker() {
		val intent = Intent(requireActivity(), LanguageSelectorActivity::class.java)
		_activityLauncher.launch(intent)
	}


	/**
	 * Shared prompt for login-gated actions: the positive button opens LoginActivity and cancel
	 * does nothing.
	 */
	private fun showLoginRequired(title: String?) {
		AlertDialog.Builder(requireActivity())
			.setTitle(title)
			.setMessage(getString(R.string.login_now_prompt))
			.setPositiveButton(getString(R.string.login_button_title)) { _, _ ->
				startActivity(Intent(requireActivity(), LoginActivity::class.java))
			}
			.setNegativeButton(getString(R.string.cancel), null)
			.show()
	}


	private fun showPlaylists() {
		//Show playlists
		val intent: Intent = Intent(requireActivity(), MainActivity::class.java)
		intent.action = "showPlaylists"
		startActivity(intent)
	}

	/**
	 * Opens a stored playlist at a chosen section, or downloads it. The local copy is used when no
	 * date is given or when it was created on or after playlistDate. An older copy triggers a
	 * download flagged as already existing. With no local copy, a download happens only if
	 * fallback is non-empty. Section -1 means by day of year, -2 means by month-day jump tag, and
	 * any other value is used as given.
	 */
	fun showPlaylist(uuid: String, section: Int, playlistDate: Date?, fallback: String?) {
		//Get the existing playlist
		val contentManager: UserContentManager = Managers.get(UserContentManager::class.java)
		val existingPlaylist: Playlist? = contentManager.getPlaylist(uuid)

		//Check for existing playlist by identifier
		if (existingPlaylist != null) {
			//Check date for most-recent
			if (playlistDate == null || existingPlaylist.dateCreated.equals(playlistDate) || existingPlaylist.dateCreated.after(
					playlistDate
				)
			) {                //Find playlist section to display
				var storedSectionIndex = section
				// The day of year becomes a zero-based index. In a leap year, days after 59 move
				// down by one so later days keep the same index as in a common year: day 61
				// becomes 60, giving index 59, which is what day 60 gives in a common year. The
				// leap day shares index 58 with the day before it.
				if (storedSectionIndex == -1) {
					//Section by day of year
					val calendar = Calendar.getInstance()
					var dayIndex = calendar[Calendar.DAY_OF_YEAR]
					if (isLeapYear() && dayIndex > 59) {
						//Roll back one day
						dayIndex -= 1
					}
					storedSectionIndex = dayIndex - 1
				} else if (storedSectionIndex == -2) {
					//Attempt to find section by date
					val calendar = Calendar.getInstance()
					val monthIndex = calendar[Calendar.MONTH] + 1
					val dayOfMonth = calendar[Calendar.DAY_OF_MONTH]
					// The tag is a one-based month and the day of the month with no zero padding,
					// so month 3, day 7 gives "3-7". A negative lookup result falls back to
					// section 0.
					val jumpTag = "${monthIndex}-${dayOfMonth}"
					val detectedSection = existingPlaylist.getSectionIndexFromJumpTag(jumpTag)

					//Update
					storedSectionIndex = if (detectedSection >= 0) detectedSection else 0
				}

				//Find closest section with visible items to the requested section.
				while ((existingPlaylist.getSection(storedSectionIndex)?.isVisibleToUser == false) && storedSectionIndex > 0) {
					storedSectionIndex--
				}

				//Check for visible
				val section = existingPlaylist.getSection(storedSectionIndex)
				if (section != null && section.isVisibleToUser) {
					//Display
					val intent: Intent = Intent(requireActivity(), MainActivity::class.java)
					// MainActivity gets the playlist id and section index, and always starts at
					// the section's first item.
					intent.action = "newPlaylist"
					intent.putExtra("playlistUUID", uuid)
					intent.putExtra("playlistSection", storedSectionIndex)
					intent.putExtra("playlistSectionItem", 0)
					startActivity(intent)
				}
			} else {
				//Download latest playlist
				downloadPlaylist(uuid, section, playlistDate, fallback, true)
			}
		} else if (!fallback.isNullOrEmpty()) {        //Download playlist
			downloadPlaylist(uuid, section, playlistDate, fallback, false)
		}
	}

	/**
	 * Starts at most one download at a time and needs a fallback URL. The work runs in
	 * DownloadPlaylistTask on a new thread, which gets the fallback, this fragment, whether a
	 * local copy exists, the uuid and the requested section.
	 */
	private fun downloadPlaylist(
		uuid: String?, section: Int, playlistDate: Date?, fallback: String?, localPlaylistExists: Boolean
	) {
		//Check for fallback URL
		if (fallback != null && !_downloadingPlaylist) {
			//Download playlist
			_downloadingPlaylist = true

			//Request playlist on a background thread
			thread(
				start = true,
				block = DownloadPlaylistTask(
					fallback, this, localPlaylistExists, uuid!!, section
				)
			)
		}
	}

	/**
	 * Applies the Gregorian rule to the current year: divisible by 4 and not by 100, unless also
	 * divisible by 400. A year divisible by 100 but not by 400 is therefore not a leap year. Years
	 * up to 1582 always return false.
	 */
	private fun isLeapYear(): Boolean {
		// get current year
		val calendar = Calendar.getInstance()
		val year: Int = calendar[Calendar.YEAR]

		//check for proleptic gregorian calendar
		if (year > 1582) {
			if (year % 4 == 0) {
				return (year % 100 != 0) || (year % 400 == 0)
			}
		}

		return false
	}

	/**
	 * The package id and the title travel as the "PACKAGE_ID" and "TITLE" extras.
	 */
	private fun showSermons(packageId: String, title: String) {
		//Show Sermons
		val intent: Intent = Intent(requireActivity(), SermonsActivity::class.java)
		intent.putExtra("PACKAGE_ID", packageId)
		intent.putExtra("TITLE", title)
		startActivity(intent)
	}

	private fun showOnDemandStore() {
		//Show OnDemand Store
		val intent: Intent = Intent(requireActivity(), OnDemandStoreActivity::class.java)
		startActivity(intent)
	}

	/**
	 * Passes the verse stored under "currentlySelectedBibleVerse", or null when none is stored, so
	 * the store can open at it.
	 */
	private fun showResourcesStore() {
		//Show Resources Store
		val biblePosition: BiblePosition? =
			UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition::class.java)

		val intent: Intent = Intent(requireActivity(), ResourceStoreActivity::class.java)
		intent.putExtra("biblePosition", biblePosition)
		startActivity(intent)
	}

	private fun showPurchasedResources() {
		//Show purchased resources
		val intent: Intent = Intent(requireActivity(), ResourceStoreCategoriesActivity::class.java)
		startActivity(intent)
	}

	/**
	 * The id is lower-cased with the English locale, so the result does not depend on the device
	 * language.
	 */
	private fun showResource(sku: String) {
		val intent: Intent = Intent(requireActivity(), ResourceStoreItemDetailsActivity::class.java)
		intent.putExtra("resourceID", sku.lowercase(Locale.ENGLISH))
		startActivity(intent)
	}

	/**
	 * Opens item details in now-playing mode only when the helper reports resource audio as
	 * loaded; otherwise the tap does nothing.
	 */
	private fun showNowPlaying() {
		if (_audioServiceHelper.isMyAudioTypeLoaded) {
			val intent: Intent = Intent(requireActivity(), ResourceStoreItemDetailsActivity::class.java)
			intent.putExtra("showNowPlaying", true)
			startActivity(intent)
		}
	}

	private fun showRelatedResources() {
		//Show related resources
		val biblePosition: BiblePosition? =
			UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition::class.java)

		val intent: Intent = Intent(requireActivity(), ResourceStoreActivity::class.java)
		intent.putExtra("biblePosition", biblePosition)
		intent.putExtra("showRelatedContentOnly", true)
		startActivity(intent)
	}

	/**
	 * Builds the MainActivity intent from the stored playback state. State 1 restores the playlist
	 * named by "currentPlaylist" at the section and item stored under "<id>_section" and
	 * "<id>_item". Any other state opens "currentBiblePosition", or, when none is stored, the
	 * "defaultBook" setting with the other two position parts set to 0.
	 */
	private fun showPlayer() {
		//Show player
		val intent: Intent = Intent(requireActivity(), MainActivity::class.java)

		//Check playback type
		val playbackState: Int = UserSettings.getInt("currentPlaybackState")
		if (playbackState == 1) {
			intent.action = "newPlaylist"
			val playlistID: String? = UserSettings.getString("currentPlaylist")

			//Validate that playlist exists
			val contentManager: UserContentManager = Managers.get(UserContentManager::class.java)
			val playList: Playlist? = contentManager.getPlaylist(playlistID)

			if (playList != null) {
				//Get section and item position
				val sectionIndex: Int = UserSettings.getInt(playlistID + "_section")
				val sectionItemIndex: Int = UserSettings.getInt(playlistID + "_item")

				intent.putExtra("playlistUUID", playlistID)
				intent.putExtra("playlistSection", sectionIndex)
				intent.putExtra("playlistSectionItem", sectionItemIndex)
			} else {        //Playlist no longer exists, reset playback state and show player
				// The playlist no longer exists, so the state is written as 0 and the method calls
				// itself. That call reads the state again and, once it reads 0, builds the
				// Bible-position intent. The return keeps this call from starting a second
				// activity.
				UserSettings.setInt("currentPlaybackState", 0)
				showPlayer()
				return
			}
		} else {
			intent.action = "newPosition"

			//Get current position
			var biblePos: BiblePosition? =
				UserSettings.getObject("currentBiblePosition", BiblePosition::class.java)

			//Use default position if new
			if (biblePos == null) {
				val bookNumber: Int = AppSettings.getInt("defaultBook", 0)
				biblePos = BiblePosition(bookNumber, 0, 0)
			}

			intent.putExtra("positionStart", biblePos)
		}

		startActivity(intent)
	}

	/**
	 * Needs a signed-in user and an id that differs, ignoring case, from the current org. A
	 * cancelable spinner stays up while LoginManager registers the org through
	 * RegisterOrgCallback. If registration reports the user as not signed in, the spinner is
	 * dismissed at once.
	 */
	private fun performChangeOrg(orgID: String?) {
		//Only support if logged in
		if (LoginManager.manager().isLoggedIn) {
			//Check to see if already this ID
			if (!orgID.equals(OrganizationSettings.getOrganizationID(), ignoreCase = true)) {
				//Register this org
				val progressDialog: ProgressDialog = ProgressDialog(requireActivity())
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
				progressDialog.setMessage(getString(R.string.updating_msg))
				progressDialog.isIndeterminate = true
				progressDialog.setCancelable(true)
				progressDialog.show()

				//Update org
				try {
					LoginManager.manager().registerOrganization(orgID, RegisterOrgCallback(progressDialog))
				} catch (exception: UserNotLoggedInException) {
					progressDialog.dismiss()
				}
			}
		}
	}

	private fun performFacebookAction(data: String?) {
		val split: List<String> = data!!.split(";")

		if (!split.isEmpty()) {
			when (split.size) {
				2 -> {
					//Calling Facebook app
					try {
						var uri: String = java.lang.String.format("fb://page/%s", split[0])
						var intent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
						startActivity(intent)
					} catch (_: Exception) {
						//Fall back to direct web link
						val uri: String = java.lang.String.format("http://facebook.com/%s", split[1])
						val intent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
						startActivity(intent)
					}
				}

				else -> if (split.size < 3 || split.size % 3 != 0) {
					//Error
					_logger.error("Unable to perform Facebook action: invalid value '$data'.")
				} else {
					//Sets of page ID, web page and name
					val pairCount = split.size / 3

					//Check for multiple pairs
					if (pairCount > 1) {
						val socialValues: Array<String?> = arrayOfNulls(pairCount)
						val urlValues: Array<String?> = arrayOfNulls(pairCount)
						val names: Array<String?> = arrayOfNulls(pairCount)

						for (index in 0..<pairCount) {
							socialValues[index] = split[index * 3]
							urlValues[index] = split[index * 3 + 1]
							names[index] = split[index * 3 + 2]
						}

						AlertDialog.Builder(requireActivity())
							.setTitle(R.string.facebook_profile_selection_prompt)
							.setItems(names) { dialogInterface: DialogInterface, which: Int ->
								//Just feed back to self to handle as just one social
								performFacebookAction(socialValues[which] + ";" + urlValues[which])
							}.setNegativeButton(R.string.cancel, null).show()
					} else {
						//Perform action for single matching set
						performFacebookAction(split[0] + ";" + split[1])
					}
				}
			}
		} else {
			//Error
			_logger.error("Unable to perform Facebook action: value missing.")
		}
	}

	private fun performTwitterAction(data: String?) {
		val split = data!!.split(";")

		if (!split.isEmpty()) {
			when (split.size) {
				1 -> {
					//Calling Twitter app
					try {
						val uri = String.format("twitter://user?screen_name=%s", data)
						val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
						startActivity(intent)
					} catch (ex: Exception) {
						//Fall back to direct web link
						val uri = String.format("https://twitter.com/%s", data)
						val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
						startActivity(intent)
					}
				}

				else -> if (split.size % 2 != 0) {
					//Error
					_logger.error("Unable to perform Twitter action: invalid value '$data'.")
				} else {
					//Pair of username and page title
					val setCount = split.size / 2

					//Check for multiple sets
					if (setCount > 1) {
						val usernames = arrayOfNulls<String>(setCount)
						val titles = arrayOfNulls<String>(setCount)

						for (i in 0..<setCount) {
							usernames[i] = split[(i * 2)]
							titles[i] = split[(i * 2) + 1]
						}

						AlertDialog.Builder(requireActivity()).setTitle(R.string.twitter_profile_selection_prompt)
							.setItems(
								titles
							) { dialogInterface: DialogInterface?, which: Int ->
								//Just feed back to self to handle as just one user
								performTwitterAction(usernames[which])
							}.setNegativeButton(R.string.cancel, null).show()
					} else {
						//Perform action for single matching set
						performTwitterAction(split[0])
					}
				}
			}
		} else {
			//Error
			_logger.error("Unable to perform Twitter action: value missing.")
		}
	}

	/**
	 * The title is used both as the media title and as "startTimeKey". "liveFeed" is true only for
	 * "audio-live", which shares this method with "audio".
	 */
	private fun performAudioAction(action: DynamicMenuAction) {
		val intent: Intent = Intent(requireActivity(), MediaPlayerActivity::class.java)
		intent.putExtra("audioURL", action.value)
		intent.putExtra("mediaTitle", action.title)
		intent.putExtra("startTimeKey", action.title)
		intent.putExtra("liveFeed", action.action.equals("audio-live", ignoreCase = true))
		intent.putExtra("feedDescription", action.description)

		intent.putExtra("placeHolderURL", action.placeHolderURL)
		intent.putExtra("placeHolderImageURL", action.placeHolderImageURL)

		startActivity(intent)
	}

	/**
	 * Works like performAudioAction, but the value goes into "videoURL" and no live flag or
	 * description is passed.
	 */
	private fun performVideoAction(action: DynamicMenuAction) {
		val intent: Intent = Intent(requireActivity(), MediaPlayerActivity::class.java)
		intent.putExtra("videoURL", action.value)
		intent.putExtra("mediaTitle", action.title)
		intent.putExtra("startTimeKey", action.title)

		intent.putExtra("placeHolderURL", action.placeHolderURL)
		intent.putExtra("placeHolderImageURL", action.placeHolderImageURL)

		startActivity(intent)
	}

	/**
	 * The value is appended as a path to the YouTube site address and opened with ACTION_VIEW.
	 */
	private fun performYoutubeAction(data: String?) {
		startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/" + data)))
	}

	/**
	 * UNKNOWN feed types are dropped without any message. All other types open the items list with
	 * the feed, title, type, style and readability flag.
	 */
	private fun performFeedAction(
		feed: String?, title: String?, style: String?, type: FeedType?, readability: Boolean
	) {
		//Display feed items list
		if (type !== FeedType.UNKNOWN) {
			val intent: Intent = Intent(requireActivity(), ItemsListActivity::class.java)
			intent.putExtra("feed", feed)
			intent.putExtra("title", title)
			intent.putExtra("type", type)
			intent.putExtra("style", style)
			intent.putExtra("readability", readability)
			startActivity(intent)
		}
	}

	private fun getActionFeedType(action: String): FeedType {
		return when (action) {
			"feed-news" -> FeedType.NEWS
			"feed-audio" -> FeedType.MEDIA_AUDIO
			"feed-video" -> FeedType.MEDIA_VIDEO
			"feed-schedule-category" -> FeedType.SCHEDULE_CATEGORY
			"feed-audio-category" -> FeedType.MEDIA_AUDIO_CATEGORY
			"feed-subcategories" -> FeedType.SUB_CATEGORIES
			"feed-video-category" -> FeedType.MEDIA_VIDEO_CATEGORY
			"feed-schedule" -> FeedType.SCHEDULE
			"feed-news-category" -> FeedType.NEWS_CATEGORY
			else -> FeedType.UNKNOWN
		}
	}

	/**
	 * When offline it only shows the no-network dialog. The value is one URL or "url;name" pairs
	 * split on ';'. A single URL gets login details added by LoginManager and opens either in an
	 * external ACTION_VIEW browser or in WebActivity, or WebPopupActivity when isPopup is set.
	 * Several pairs show a name picker and rerun with the chosen URL and name. One pair reruns
	 * with its URL and name. Odd counts above one are only logged. A URL that itself contains ';'
	 * is split too.
	 */
	private fun performWebAction(
		data: String?,
		title: String?,
		external: Boolean,
		restorePurchasesOnClose: Boolean,
		hideNav: Boolean,
		isPopup: Boolean
	) {
		//Only perform if data connection exists
		if (NetworkUtils.isConnected) {
			val split: List<String> = data!!.split(";")

			if (!split.isEmpty()) {
				when (split.size) {
					1 -> {
						//Add login info
						val url: String? = LoginManager.manager().addLoginDetailsToUrlParams(data)

						if (external) {
							//Show in external browser
							startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
						} else {
							//Calling Web Activity app
							val intent: Intent =
								Intent(
									requireActivity(),
									if (isPopup) WebPopupActivity::class.java else WebActivity::class.java
								)
							intent.putExtra("title", title)
							intent.putExtra("url", url)
							intent.putExtra("RESTORE_PURCHASES_ON_CLOSE", restorePurchasesOnClose)
							intent.putExtra("hideNavBar", hideNav)
							startActivity(intent)
						}
					}

					else -> if (split.size % 2 != 0) {
						//Error
						_logger.error("Unable to perform web action: invalid value '$data'.")
					} else {
						//Pair of url and name
						val pairCount = split.size / 2

						//Check for multiple pairs
						if (pairCount > 1) {
							val urls: Array<String?> = arrayOfNulls(pairCount)
							val names: Array<String?> = arrayOfNulls(pairCount)

							for (index in 0..<pairCount) {
								urls[index] = split[index * 2]
								names[index] = split[index * 2 + 1]
							}

							AlertDialog.Builder(requireActivity()).setTitle(R.string.website_selection_prompt)
								.setItems(names) { dialogInterface: DialogInterface?, which: Int ->
									//Just feed back to self to handle as just one pane
									performWebAction(
										urls[which],
										names[which],
										external,
										restorePurchasesOnClose,
										hideNav,
										isPopup
									)
								}.setNegativeButton(R.string.cancel, null).show()
						} else {
							//Perform action for single matching set
							performWebAction(
								split[0], split[1], external, restorePurchasesOnClose, hideNav, isPopup
							)
						}
					}
				}
			} else {
				//Error
				_logger.error("Unable to perform web action: value missing.")
			}
		} else {
			//No data
			NetworkUtils.displayNetworkNotAvailableDialog(
				requireActivity(), getString(R.string.unable_to_connect_to_org_website)
			)
		}
	}

	/**
	 * The positive button reads the code only when pressed, shows a spinner and redeems the code
	 * through LoginManager with DynamicMenuFragmentAskForCodeCallback. A not-signed-in exception
	 * dismisses the spinner. The soft-input mode is set on the created dialog's window before
	 * show, so the keyboard opens with the dialog.
	 */
	private fun performAskForCode(prompt: String?) {
		//Get view for editing entered text
		val view: View = layoutInflater.inflate(R.layout.dialog_edit_text, null)
		val editText: EditText = view.findViewById(R.id.edit_text)
		editText.setText("")

		//Ask for code
		val editDialog: AlertDialog =
			AlertDialog.Builder(requireActivity()).setTitle(prompt).setView(view)
				.setPositiveButton("Code Entry") { dialog: DialogInterface?, which: Int ->
					//Activate code
					//Show progress
					val progressDialog: ProgressDialog = ProgressDialog(requireActivity())
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
					progressDialog.setMessage(getString(R.string.updating_msg))
					progressDialog.isIndeterminate = true
					progressDialog.setCancelable(true)
					progressDialog.show()

					val code: String = editText.text.toString()

					//Perform redeem process
					try {
						Managers.get(LoginManager::class.java).redeemCode(code, DynamicMenuFragmentAskForCodeCallback(progressDialog, this))
					} catch (exception: UserNotLoggedInException) {
						progressDialog.dismiss()
					}
				}.setNegativeButton(getString(R.string.cancel), null).create()

		//Display code entry dialog
		editDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
		editDialog.show()
	}

	/**
	 * Promo codes need a signed-in user; ResourceManager handles the entry with the host activity.
	 */
	private fun handleActionResourceProviderPromoCodeEntry(value: String) {
		//Handle promo code
		if (LoginManager.manager().isLoggedIn) {
			val resourceManager: ResourceManager = Managers.get(ResourceManager::class.java)
			resourceManager.handlePromoCodeEntry(value, requireActivity())
		} else {
			showLoginRequired(getString(R.string.login_required_to_access_feature_string))
		}
	}

	/**
	 * For example, with authState Failed, an action whose authFailAction is "web" dispatches as
	 * "web" whatever its plain action is. The action must not be null.
	 */
	private fun getAction(action: DynamicMenuAction?, authState: AuthenticationState): String? {
		var actionString: String? = null

		if (authState == AuthenticationState.Authenticated) {
			actionString = action!!.authSuccessAction
		} else if (authState == AuthenticationState.Failed) {
			actionString = action!!.authFailAction
		} else {
			actionString = action!!.action
		}

		return actionString
	}

	/**
	 * Mirrors getAction for the value, so the action and value always come from the same pair.
	 */
	private fun getActionValue(action: DynamicMenuAction?, authState: AuthenticationState): String? {
		var actionString: String? = null

		if (authState == AuthenticationState.Authenticated) {
			actionString = action!!.authSuccessValue
		} else if (authState == AuthenticationState.Failed) {
			actionString = action!!.authFailValue
		} else {
			actionString = action!!.value
		}

		return actionString
	}

	private fun purchaseRestored() {
		//Refresh menu
		updateMenu()
	}

	/**
	 * After a purchase, and after the restore-complete broadcasts, the menu is reloaded from
	 * OrganizationSettings before the rebuild. Price updates and purchaseRestored only rebuild
	 * from the menu already loaded.
	 */
	private fun purchaseMade() {
		//Refresh menu with new org/package data
		OrganizationSettings.loadMenu()
		updateMenu()
	}

	private fun pricesUpdated() {
		//Update menu
		updateMenu()
	}

	private fun allProductsRestored() {
		//Refresh menu with new org/package data
		OrganizationSettings.loadMenu()
		updateMenu()
	}

	/*=============================================================================================================================================
	HELPER CLASSES
	=============================================================================================================================================*/
	private inner class LocalBroadcastReceiver : BroadcastReceiver() {
		/**
		 * Dispatches by action name. Org updates rebuild the grid and, when visible, run the auto
		 * action. Purchases and the three restore-complete names reload the menu first. Player
		 * position, Bible and resource changes only rebuild, which refreshes the player tile's
		 * Bible name and the related-content badge and verse. Unknown names are ignored.
		 */
		override fun onReceive(context: Context, intent: Intent) {
			//Check intent action
			val intentAction: String? = intent.action

			if (intentAction != null) {
				when (intentAction) {
					"UserOrgUpdatedNotification" -> {
						updateMenu()

						//Apply auto action if visible
						if (!isHidden) {
							processMenuAutoAction()
						}
					}

					"BillingPricesUpdated" -> pricesUpdated()

					"BillingProductPurchasedNotification" -> purchaseMade()

					"BILLING_APP_STORE_PRODUCTS_RESTORED", "BILLING_APP_SERVER_PRODUCTS_RESTORED", "BillingAllProductsRestoredNotification" -> allProductsRestored()

					"playerPositionUpdated", "bibleChanged", "resourcesLoaded" -> updateMenu()
				}
			}
		}
	}

	//This class allows us to hook into the span size of our grid
	private class GridSpanLookup(
		private val _adapter: GridAdapter, var _maxSpan: Int
	) : GridLayoutManager.SpanSizeLookup() {
		/**
		 * Banner, header and wide rows take all _maxSpan columns; every other type takes one
		 * column, so with 2 columns two large items share a row.
		 */
		override fun getSpanSize(position: Int): Int {
			val itemViewType: Int = _adapter.getItemViewType(position)
			return when (itemViewType) {
				DynamicMenuFragment.GridItem.TYPE_HEADER, DynamicMenuFragment.GridItem.TYPE_BANNER, DynamicMenuFragment.GridItem.TYPE_MENU_ITEM_WIDE -> _maxSpan
				else -> 1
			}
		}
	}

	//This class allows us to manage the spacing for our grid items.
	private class GridItemDecoration(val spacing: Int) : RecyclerView.ItemDecoration() {
		/**
		 * Adds only a top offset, and only when the parent uses a GridLayoutManager.
		 * updateGridPadding sets the same half-spacing as bottom padding, so the gaps between rows
		 * and after the last row match.
		 */
		override fun getItemOffsets(
			outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
		) {
			//Only set vertical spacing for grid (other views determine spacing themselves).
			if (parent.layoutManager is GridLayoutManager) {
				outRect.top = spacing
			}
		}
	}

	/**
	 * One row of the flattened list. The type picks the layout, holder fields, span and binding.
	 * The data is the banner list for the banner row, null for the playlist tile and a
	 * DynamicMenuAction for menu items.
	 */
	private class GridItem(val type: Int, val data: Any?) {
		companion object {
			const val TYPE_HEADER = 0
			const val TYPE_BANNER = 1

			const val TYPE_PLAYLIST = 2
			const val TYPE_MENU_ITEM_ODD = 3
			const val TYPE_MENU_ITEM_EVEN = 4
			const val TYPE_MENU_ITEM_WIDE = 5

			const val TYPE_MENU_ITEM_COMPACT = 6
		}
	}

	/**
	 * Flattens banners, an optional playlist tile and section buttons into _items and binds each
	 * row by its type. Clicks go to the listener set through setOnItemClickListener. Every setter
	 * rebuilds _items, but only clear notifies the RecyclerView.
	 */
	private class GridAdapter(private val _context: Context) : RecyclerView.Adapter<GridItemViewHolder>() {
		interface OnActionClickListener {
			fun onActionClick(action: DynamicMenuAction)

			fun onResumePlaylist()
		}

		private var _actionClickListener: OnActionClickListener? = null
		private val _banners: ArrayList<DynamicMenuAction> = ArrayList()
		private val _sections: ArrayList<DynamicMenuSection> = ArrayList()
		private val _items: ArrayList<GridItem> = ArrayList()

		private var _layoutStyle: LayoutStyle = LayoutStyle.DEFAULT
		private var _showCurrentPlaylist: Boolean = false

		/**
		 * Position within the three-step compact cycle: 0 is left, 1 is centered, 2 is right. It
		 * advances with each bind of a compact item and resets when any other menu item is bound.
		 */
		private var _compactCount: Int = 0

		override fun getItemCount(): Int {
			return _items.size
		}

		fun getItem(position: Int): Any? {
			return _items[position].data
		}

		override fun getItemViewType(position: Int): Int {
			return _items[position].type
		}

		override fun onBindViewHolder(holder: GridItemViewHolder, position: Int) {
			val item: GridItem = _items[position]
			// The position is stored as the tag so the shared click listener can find the item
			// again.
			holder.itemView.tag = position

			if (item.type == GridItem.TYPE_BANNER) {
				val bannerView = holder.bannerRotatorView
				if (bannerView != null) {
					bannerView.removeBanners()
					bannerView.setOnBannerClickListener(null)

					//Add banners
					var count = 0

					// count rises even for banners without a URL, so each banner's identifier
					// stays equal to its index in _banners. With [A without an image, B], B is
					// added as "1", and tapping it runs _banners[1].
					for (action in _banners) {
						//Select url
						var url: String? = if (DeviceUtils.isDarkMode()) action.imageDarkURL else action.imageURL

						if (!url.isNullOrBlank()) {
							val index = count.toString()

							// On tablets "_t" is inserted before the last dot, so "top.png" gives
							// the tablet URL "top_t.png". A URL without a dot adds no banner on
							// tablets.
							if (DeviceUtils.isTablet()) {
								//Adjust banner for tablet
								val urlBuilder = StringBuilder(url)
								val extensionOffset = urlBuilder.lastIndexOf(".")
								if (extensionOffset >= 0) {
									//Tablet
									urlBuilder.insert(extensionOffset, "_t")
									val tabletUrl = urlBuilder.toString()

									//Phone
									urlBuilder.insert(extensionOffset + 2, "_p")
									val phoneUrl = urlBuilder.toString()

									//Display
									bannerView.addBanner(phoneUrl, tabletUrl, index)
								}
							} else {
								//Display as is
								bannerView.addBanner(null, url, index)
							}
						}
						count += 1
					}

					// The listener parses the banner identifier back into an index, and the click
					// goes through handleAction like any tile.
					bannerView.setOnBannerClickListener { banner ->
						val actionIndex: Int = banner.identifier.toInt()
						handleAction(_banners[actionIndex])
					}
				}
			} else if (item.type == GridItem.TYPE_HEADER) {
				val headerView = holder.titleTextView

				if (headerView != null) {
					// Blank or non-text data hides the header.
					val title: String? = item.data as? String
					if (!title.isNullOrBlank()) {
						headerView.text = item.data as CharSequence
						headerView.visibility = View.VISIBLE
						headerView.contentDescription = item.data as CharSequence
					} else {
						headerView.visibility = View.GONE
					}

					holder.itemView.setOnClickListener(null)
				}
			} else if (item.type == GridItem.TYPE_PLAYLIST) {
				// Shows the current playlist's name, the name of the section at the stored
				// "<id>_section" index and the playlist's progress. Taps go through handleClick to
				// the resume listener. Without that playlist the tile loses its click listener.
				val playlistID: String? = UserSettings.getString("currentPlaylist")
				val playlistSection: Int = UserSettings.getInt("$playlistID" + "_section")

				val contentManager: UserContentManager = Managers.get(UserContentManager::class.java)
				val playlist: Playlist? = contentManager.getPlaylist(playlistID)

				if (playlist != null) {
					val headerView = holder.titleTextView
					headerView?.text = playlist.name

					val subheaderView = holder.detailTextView
					subheaderView?.text = playlist.sections[playlistSection].name

					val percentageView = holder.percentageView
					percentageView?.setPercentage(playlist.getProgress())

					holder.itemView.setOnClickListener { handleClick(position) }
				} else {
					//Clear
					holder.itemView.setOnClickListener(null)
				}
			} else {
				val action: DynamicMenuAction = item.data as DynamicMenuAction

				//Title
				val titleTextView: TextView? = holder.titleTextView
				if (titleTextView != null) {
					titleTextView.text = action.title
					titleTextView.contentDescription = action.title
				}

				//Details
				val detailsTextView: TextView? = holder.detailTextView
				if (detailsTextView != null) {
					var description: CharSequence? = action.description
					// The "player" tile shows the current Bible's name instead of its description
					// when Library returns one.
					if (action.action.equals("player", ignoreCase = true)) {
						val library: Library? = Managers.get(Library::class.java)
						if (library != null) {
							val currBible: Bible? = library.getCurrentBible()
							if (currBible != null) {
								//Override
								description = currBible.getName()
							}
						}
					}
					detailsTextView.text = description
					detailsTextView.contentDescription = description
				}

				//Image
				val imageView: FSImageView? = holder.imageView

				if (imageView != null) {
					//Image URL
					val url: String? = if (DeviceUtils.isDarkMode()) action.imageDarkURL else action.imageURL

					if (url != null) {
						if (url.startsWith("resource://")) {
							val defaultBitmap = BitmapUtils.loadBitmapResource(
								_context.resources, url.replace("resource://", "")
							)
							imageView.setImageBitmap(defaultBitmap)
						} else {
							imageView.setImageURI(
								Uri.parse(url), BitmapUtils.createPlaceHolder(
									_context.resources,
									if (TextUtils.isEmpty(action.title)) "" else action.title
								)
							)
						}
					}

					if (action.title != null) {
						imageView.contentDescription = action.title
					}

					// Fades between full and half opacity over 2000 ms per pass, reversing
					// direction each time. It repeats 3 more times, or forever when
					// isAnimateRepeat is set.
					if (action.isAnimate) {
						val animation = AlphaAnimation(1.0f, 0.5f)
						animation.duration = 2000
						animation.interpolator = AccelerateDecelerateInterpolator()
						animation.repeatCount = if (action.isAnimateRepeat) Animation.INFINITE else 3
						animation.repeatMode = Animation.REVERSE
						imageView.startAnimation(animation)
					}
				}

				//Accessibility
				if (action.description != null) {
					holder.itemView.contentDescription = action.description
				}

				//Handle enabling/disabling
				if (action.enabled) {
					// Enabled entries are fully opaque and read their position back from the tag
					// on click. Disabled entries render at quarter opacity with no click listener.
					holder.itemView.alpha = 1.0f
					holder.itemView.setOnClickListener { v ->
						val actionIndex = v.tag as Int
						handleClick(actionIndex)
					}
				} else {
					//Used faded look and remove click listener
					holder.itemView.alpha = .25f
					holder.itemView.setOnClickListener(null)
				}

				//Handle Related Content Label
				if (action.action.equals("related_content", ignoreCase = true)) {
					// "related_content" tiles show a badge with the resource count for the
					// selected verse; every other tile hides the badge.
					setResourcesCount(holder)
				} else {
					//Hide popup label
					if (holder.badgeView != null) {
						holder.badgeView!!.visibility = View.GONE
					}
				}

				//Handle reversing alignment for even and odd items
				if (item.type == GridItem.TYPE_MENU_ITEM_ODD || item.type == GridItem.TYPE_MENU_ITEM_EVEN) {
					//Find layout item
					val layout: ConstraintLayout? =
						if (holder.itemView is ConstraintLayout) holder.itemView as ConstraintLayout else null
					if (layout != null) {
						val constraintSet = ConstraintSet()
						constraintSet.clone(layout)

						// ODD anchors the image to the parent's left edge and EVEN to its right
						// edge, and the opposite side is cleared. buildGridItems gives index 0 of
						// a section the EVEN type, so a section's first, third, and later
						// odd-numbered items have the image on the right.
						if (item.type == GridItem.TYPE_MENU_ITEM_ODD) {
							//Typical view
							constraintSet.connect(R.id.dynamic_menu_item_image_view, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
							constraintSet.clear(R.id.dynamic_menu_item_image_view, ConstraintSet.RIGHT)
						} else if (item.type == GridItem.TYPE_MENU_ITEM_EVEN) {
							//Reversed view
							constraintSet.connect(
								R.id.dynamic_menu_item_image_view,
								ConstraintSet.RIGHT,
								ConstraintSet.PARENT_ID,
								ConstraintSet.RIGHT
							)
							constraintSet.clear(R.id.dynamic_menu_item_image_view, ConstraintSet.LEFT)
						}

						//Apply
						constraintSet.applyTo(layout)
					}
				} else if (item.type == GridItem.TYPE_MENU_ITEM_COMPACT) {
					//Find layout item
					val layout: ConstraintLayout? =
						if (holder.itemView is ConstraintLayout) holder.itemView as ConstraintLayout else null
					if (layout != null) {
						val constraintSet = ConstraintSet()
						constraintSet.clone(layout)

						// For example, three compact tiles bound in a row get left, centered
						// (anchored on both sides) and right, and a fourth starts again at left.
						when (_compactCount) {
							//First: image on left
							0 -> {
								constraintSet.connect(R.id.dynamic_menu_item_image_view, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
								constraintSet.clear(R.id.dynamic_menu_item_image_view, ConstraintSet.RIGHT)
								_compactCount += 1
							}
							//Second: image in middle
							1 -> {
								constraintSet.connect(R.id.dynamic_menu_item_image_view, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
								constraintSet.connect(
									R.id.dynamic_menu_item_image_view,
									ConstraintSet.RIGHT,
									ConstraintSet.PARENT_ID,
									ConstraintSet.RIGHT
								)
								_compactCount += 1
							}
							//Third: image on right, then start over
							else -> {
								constraintSet.connect(
									R.id.dynamic_menu_item_image_view,
									ConstraintSet.RIGHT,
									ConstraintSet.PARENT_ID,
									ConstraintSet.RIGHT
								)
								constraintSet.clear(R.id.dynamic_menu_item_image_view, ConstraintSet.LEFT)
								_compactCount = 0
							}
						}

						//Apply
						constraintSet.applyTo(layout)
					}
				} else {
					//Reset flag so we start back at first position again
					_compactCount = 0
				}
			}
		}

		/**
		 * The badge shows ResourceManager's count for "currentlySelectedBibleVerse" and is hidden
		 * at 0. When a verse is stored, the description is replaced with the verse's formal name.
		 * Nothing changes when the layout has no badge view.
		 */
		private fun setResourcesCount(holder: GridItemViewHolder) {
			//Set popup label
			val label: TextView? = holder.badgeView
			if (label != null) {
				//Get current verse
				val biblePosition: BiblePosition? = UserSettings.getObject(
					"currentlySelectedBibleVerse", BiblePosition::class.java
				)

				//Get count
				val resourceCount: Int = ResourceManager.manager().getResourceCountPosition(biblePosition)

				//Update label
				if (resourceCount != 0) {
					label.visibility = View.VISIBLE
					label.text = resourceCount.toString()
				} else {
					label.visibility = View.GONE
				}

				//Update details text
				val detailsTextView: TextView? = holder.detailTextView
				if (biblePosition != null && detailsTextView != null) {
					detailsTextView.text = biblePosition.toFormalName()
				}
			}
		}

		/**
		 * Odd and even items share the large layout, and any unknown view type falls back to it
		 * too.
		 */
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridItemViewHolder {
			val inflater: LayoutInflater =
				_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

			val view: View
			when (viewType) {
				GridItem.TYPE_HEADER -> {
					view = inflater.inflate(R.layout.dynamic_menu_section_header, parent, false)
				}

				GridItem.TYPE_BANNER -> {
					view = inflater.inflate(R.layout.dynamic_menu_banner_header, parent, false)
				}

				GridItem.TYPE_PLAYLIST -> view =
					inflater.inflate(R.layout.dynamic_menu_recent_playlist, parent, false)

				GridItem.TYPE_MENU_ITEM_WIDE -> {
					view = inflater.inflate(R.layout.dynamic_menu_section_item_wide, parent, false)
				}

				GridItem.TYPE_MENU_ITEM_COMPACT -> {
					view = inflater.inflate(R.layout.dynamic_menu_section_item_compact, parent, false)
				}

				GridItem.TYPE_MENU_ITEM_ODD, GridItem.TYPE_MENU_ITEM_EVEN -> {
					view = inflater.inflate(R.layout.dynamic_menu_section_item_large, parent, false)
				}

				else -> view = inflater.inflate(R.layout.dynamic_menu_section_item_large, parent, false)
			}

			return GridItemViewHolder(view, viewType)
		}

		fun clear() {
			//Clear list
			_items.clear()
			notifyDataSetChanged()
		}

		fun setOnItemClickListener(listener: OnActionClickListener) {
			_actionClickListener = listener
		}

		/**
		 * A null list clears all banners.
		 */
		fun setBanners(banners: List<DynamicMenuAction>?) {
			//Clear current banners
			_banners.clear()

			if (banners != null) {
				_banners.addAll(banners)
			}

			//Update adapter items
			buildGridItems()
		}

		fun showCurrentPlaylist(show: Boolean) {
			_showCurrentPlaylist = show

			//Update adapter items
			buildGridItems()
		}

		/**
		 * Sets the sections and the style together, because the style decides the item types
		 * during the rebuild.
		 */
		fun setSections(sections: List<DynamicMenuSection>, layoutStyle: LayoutStyle) {
			_sections.clear()
			_sections.addAll(sections)
			_layoutStyle = layoutStyle

			buildGridItems()
		}

		/**
		 * Builds in this order: one banner row holding every banner, then the playlist tile if
		 * enabled, then every section's buttons in order. WIDE style turns compact buttons into
		 * COMPACT rows and the rest into WIDE rows. Other styles alternate EVEN and ODD by index
		 * within each section, restarting for each section, so three buttons become EVEN, ODD,
		 * EVEN.
		 */
		private fun buildGridItems() {
			//Clear current items
			_items.clear()

			//Build banner
			if (!_banners.isEmpty()) {
				_items.add(GridItem(GridItem.TYPE_BANNER, _banners))
			}

			//Check for current playlist
			if (_showCurrentPlaylist) {
				_items.add(GridItem(GridItem.TYPE_PLAYLIST, null))
			}

			for (section in _sections) {
				//Add actions
				var sectionIndex = 0
				for (action in section.buttons) {
					val type: Int

					if (_layoutStyle === LayoutStyle.WIDE && action.compact) {
						type = GridItem.TYPE_MENU_ITEM_COMPACT
					} else if (_layoutStyle === LayoutStyle.WIDE) {
						type = GridItem.TYPE_MENU_ITEM_WIDE
					} else {
						type = if (sectionIndex % 2 == 0) GridItem.TYPE_MENU_ITEM_EVEN else GridItem.TYPE_MENU_ITEM_ODD
					}

					_items.add(GridItem(type, action))
					sectionIndex += 1
				}
			}
		}

		/**
		 * The playlist tile goes to onResumePlaylist and action items go to onActionClick; other
		 * rows, such as the banner row, are ignored.
		 */
		private fun handleClick(position: Int) {
			//Use position to obtain row index and handle appropriately
			val item: GridItem = _items[position]

			if (item.type == GridItem.TYPE_PLAYLIST) {
				handlePlaylistResume()
			} else if (item.data is DynamicMenuAction) {
				handleAction(item.data)
			}
		}

		private fun handlePlaylistResume() {
			if (_actionClickListener != null) {
				_actionClickListener!!.onResumePlaylist()
			}
		}

		/**
		 * Both forwarding helpers do nothing until a listener has been set.
		 */
		private fun handleAction(action: DynamicMenuAction) {
			if (_actionClickListener != null) {
				_actionClickListener!!.onActionClick(action)
			}
		}
	}

	/**
	 * Looks up only the views that the layout for viewType contains and leaves the rest null; the
	 * bind code checks each one for null. All menu item types share the same view ids.
	 */
	private class GridItemViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
		val imageView: FSImageView?
		val titleTextView: TextView?
		val detailTextView: TextView?
		val badgeView: TextView?
		val bannerRotatorView: BannerRotatorView?
		val percentageView: PercentageIndicatorView?

		init {
			if (viewType == GridItem.TYPE_HEADER) {
				imageView = null
				titleTextView = itemView.findViewById(R.id.dynamic_menu_section_header_text_view)
				detailTextView = null
				badgeView = null
				bannerRotatorView = null
				percentageView = null
			} else if (viewType == GridItem.TYPE_BANNER) {
				imageView = null
				titleTextView = null
				detailTextView = null
				badgeView = null
				bannerRotatorView = itemView.findViewById(R.id.dynamic_menu_banner_rotator)
				percentageView = null
			} else if (viewType == GridItem.TYPE_PLAYLIST) {
				imageView = null
				titleTextView = itemView.findViewById(R.id.dynamic_menu_recent_playlist_title)
				detailTextView = itemView.findViewById(R.id.dynamic_menu_recent_playlist_section)
				badgeView = null
				bannerRotatorView = null
				percentageView = itemView.findViewById(R.id.dynamic_menu_recent_playlist_percentage_view)
			} else {
				imageView = itemView.findViewById(R.id.dynamic_menu_item_image_view)
				titleTextView = itemView.findViewById(R.id.dynamic_menu_item_title_text_view)
				detailTextView = itemView.findViewById(R.id.dynamic_menu_item_description_text_view)
				badgeView = itemView.findViewById(R.id.dynamic_menu_item_resource_count_text_view)
				bannerRotatorView = null
				percentageView = null
			}
		}
	}
}
