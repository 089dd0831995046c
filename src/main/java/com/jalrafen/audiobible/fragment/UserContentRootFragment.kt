/*
 * Shows a scrolling list with one account header row followed by user content sections (trackers,
 * bookmarks, highlights, notes, history, tags). onCreate builds the section list. onViewCreated
 * hands that list to a private adapter and routes its click callbacks back to the fragment. The
 * fragment then either starts an account activity or pushes a new fragment instance onto the
 * navigation parent. A local broadcast receiver re-binds the list when login or logout
 * notifications arrive, so the header reflects the current session.
 */
package com.jalrafen.audiobible.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.BuildConfig
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.FSAccountCreatorActivity
import com.jalrafen.audiobible.activity.FSAccountDetailsActivity
import com.jalrafen.audiobible.activity.LoginActivity
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.identity.IdentityLoginActivity
import com.jalrafen.audiobible.login.identity.IdentityLogoutActivity
import com.jalrafen.audiobible.util.findNavigationParent
import kotlin.reflect.KClass

class UserContentRootFragment : Fragment(), NavigationItem {
    /**
     * One row below the header: its label, optional icon and the fragment class created on tap;
     * that class needs a no-argument constructor because navigate builds it by reflection.
     */
    private class ContentSection(
            val title: String,
            val drawable: Drawable?,
            val fragmentClass: Class<out Fragment>)

    /**
     * Filled once in onCreate. Its order is the row order, and an index here equals adapter
     * position minus one, which performContentAction relies on.
     */
    private lateinit var _contentList: List<ContentSection>
    private var _actionToHighlight:Int = 0
    private var userContentExportOption = -1
    private var _ready = false

    /**
     * Kept as a field so a receiver from an earlier onViewCreated can be unregistered before it is
     * replaced, and so onDestroy can unregister it.
     */
    private lateinit var _localBroadcastReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Display order is the order of these calls; adding an entry adds a row without adapter
        // changes, since getItemCount is derived from this list.
        _contentList = buildList {
            add(ContentSection(getString(R.string.trackers_list_title), ResourcesCompat.getDrawable(resources, R.drawable.ic_uc_trackers, null), TrackersFragment::class.java))
            add(ContentSection(resources.getString(R.string.bookmarks), ResourcesCompat.getDrawable(resources, R.drawable.ic_uc_bookmark, null), BookmarksFragment::class.java))
            add(ContentSection(resources.getString(R.string.highlights), ResourcesCompat.getDrawable(resources, R.drawable.ic_uc_highlights, null), HighlightsFragment::class.java))
            add(ContentSection(resources.getString(R.string.user_notes_title), ResourcesCompat.getDrawable(resources, R.drawable.ic_uc_notes, null), UserNotesFragment::class.java))
            add(ContentSection(resources.getString(R.string.history_activity_title), ResourcesCompat.getDrawable(resources, R.drawable.ic_uc_history, null), VerseHistoryFragment::class.java))
            add(ContentSection(resources.getString(R.string.tags_title), ResourcesCompat.getDrawable(resources, R.drawable.ic_uc_tag, null), TagsFragment::class.java))
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_user_content_root, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)

        val adapter = UserContentAdapter(requireActivity())
        // The adapter copies the sections into its own list; this happens before the adapter is
        // attached, so no change notification is needed.
        adapter.setContentSections(_contentList)
        // The adapter reports either an account action or a zero-based section index, and the
        // fragment decides what to start or push.
        adapter.setOnClickListener(object : UserContentAdapter.OnClickListener {
            override fun onAccountActionClick(action:UserContentAdapter.AccountAction) {
                performAccountAction(action)
            }

            override fun onContentSectionClick(position: Int) {
                performContentAction(position)
            }
        })

        val layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // onViewCreated can run again on the same fragment instance when its view is recreated.
        // The older receiver captured the old recyclerView, so it is unregistered first; otherwise
        // both receivers would stay registered.
        if (this::_localBroadcastReceiver.isInitialized) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_localBroadcastReceiver)
        }
        // Captures this view's recyclerView, so a broadcast refreshes the list currently on
        // screen.
        _localBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context:Context?, intent: Intent?) {
                when (intent?.action) {
                    SHOW_USER_CONTENT_EXPORT -> {
                        if (userContentExportOption > -1) {
                            performContentAction(userContentExportOption)
                        }
                    }
                    "UserloggedInNotification","UserloggedOutNotification" -> {
                        (recyclerView.adapter)?.notifyDataSetChanged()
                    }
                }
            }
        }

        // One receiver is registered under three separate filters and tells the actions apart in
        // onReceive.
        val localBroadcastMgr = LocalBroadcastManager.getInstance(requireContext())
        localBroadcastMgr.registerReceiver(_localBroadcastReceiver,
            IntentFilter("UserloggedInNotification"))
        localBroadcastMgr.registerReceiver(_localBroadcastReceiver,
            IntentFilter("UserloggedOutNotification"))
        localBroadcastMgr.registerReceiver(_localBroadcastReceiver,
            IntentFilter(SHOW_USER_CONTENT_EXPORT))
        _ready = true

        if ( _actionToHighlight != 0 ) {
            highlightAction(_actionToHighlight)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The receiver is removed only when the fragment itself is destroyed, not when its view
        // is, so it stays registered between view teardown and re-creation.
        if (this::_localBroadcastReceiver.isInitialized) {
          val localBroadcastMgr = LocalBroadcastManager.getInstance(requireActivity())
          localBroadcastMgr.unregisterReceiver(_localBroadcastReceiver)
        }
    }

    override fun onNavigatingFrom() {

    }

    /**
     * Sets the toolbar title; nothing happens if there is no navigation parent or it has no
     * toolbar.
     */
    override fun onNavigatedTo() {
        findNavigationParent()?.apply {
            toolbar?.apply {
                setTitle(R.string.user_content)
            }
        }
    }

    private fun highlightAction(action:Int) {
        if (_ready) {
            val adapter = requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter

            (adapter as? UserContentAdapter)?.apply {
                setActionToFocus(action)
                notifyDataSetChanged()
                _actionToHighlight = 0
            }
        } else {
            _actionToHighlight = action
        }

    }

    /**
     * If the build lists any social logins, sign-in and sign-out go through the identity
     * activities. Otherwise sign-in opens LoginActivity and sign-out calls LoginManager directly,
     * passing null.
     */
    private fun performAccountAction(action: UserContentAdapter.AccountAction) {
        when (action) {
            UserContentAdapter.AccountAction.SIGN_IN -> {
                if (BuildConfig.SUPPORTED_SOCIAL_LOGINS.isNotEmpty()) {
                    startActivity(IdentityLoginActivity::class)
                } else {
                    startActivity(LoginActivity::class)
                }
            }

            UserContentAdapter.AccountAction.SIGN_OUT -> {
                if (BuildConfig.SUPPORTED_SOCIAL_LOGINS.isNotEmpty()) {
                    startActivity(IdentityLogoutActivity::class)
                } else {
                    LoginManager.manager().logout(null)
                }
            }

            UserContentAdapter.AccountAction.VIEW -> startActivity(FSAccountDetailsActivity::class)

            UserContentAdapter.AccountAction.CREATE -> startActivity(FSAccountCreatorActivity::class)
        }
    }

    /**
     * position is already zero-based; the adapter removed the header offset. Tapping adapter
     * position 2 sends 1 here, which pushes BookmarksFragment.
     */
    private fun performContentAction(position: Int) {
        navigate(_contentList[position].fragmentClass)
    }

    private fun navigate(fragmentClass: Class<out Fragment>) {
        findNavigationParent()?.apply {
            // A fresh instance is built on every tap through the declared no-argument constructor;
            // a section class without one throws here.
            push(fragmentClass.getDeclaredConstructor().newInstance())
        }
    }

    /**
     * Overload taking a Kotlin class; it wraps the class in an explicit Intent and calls
     * Fragment.startActivity(Intent).
     */
    private fun startActivity(activity: KClass<out Activity>) {
        startActivity(Intent(requireContext(), activity.java))
    }

    /**
     * Views of the account header, which only ever appears at adapter position 0.
     */
    private class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val emailTextView: TextView = itemView.findViewById(R.id.user_content_email_text_view)
        val primaryActionButton: Button = itemView.findViewById(R.id.user_content_primary_action_button)
        val secondaryActionButton: Button = itemView.findViewById(R.id.user_content_secondary_action_button)
    }

    private class ContentSectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.list_item_image_view)
        val textView: TextView = itemView.findViewById(R.id.list_item_text_view)
        val focusIndicatorView: View = itemView.findViewById(R.id.list_item_focus_indicator_view)
    }

    /**
     * Position 0 is the account header and each later position is one content section, so the item
     * count is the section count plus one.
     */
    private class UserContentAdapter(private val _context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        interface OnClickListener {
            fun onAccountActionClick(action: AccountAction)
            fun onContentSectionClick(position: Int)
        }
        /**
         * The adapter's own copy: setContentSections replaces its contents instead of keeping the
         * caller's list.
         */
        private val _contentSections: MutableList<ContentSection> = ArrayList()
        private var _listener: OnClickListener? = null
        private var _actionToFocus = 0

        fun setContentSections(sections:List<ContentSection>) {
            _contentSections.clear()
            _contentSections.addAll(sections)
        }

        fun setOnClickListener(listener:OnClickListener) {
            _listener = listener
        }

        fun setActionToFocus(action: Int) {
            _actionToFocus = action
        }

        enum class AccountAction { SIGN_IN, SIGN_OUT, VIEW, CREATE }

        override fun onCreateViewHolder(
                parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Inflates with the context passed in at construction, which the fragment sets to its
            // activity.
            val inflater = _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            // getItemViewType returns the position, so viewType 0 means the header row and any
            // other value means a section row.
            return if (viewType == 0) {
                val view = inflater.inflate(R.layout.user_content_header, parent, false)
                HeaderViewHolder(view)
            } else {
                val view = inflater.inflate(R.layout.list_item, parent, false)
                ContentSectionViewHolder(view)
            }
        }

        override fun getItemCount() : Int {
            return _contentSections.size + 1    // Add one for the account section.
        }
        
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                bindAccountViewHolder(holder)
            } else if (holder is ContentSectionViewHolder) {
                // Subtracts one for the header row; adapter position 3 becomes index 2, the
                // highlights section.
                bindContentSectionViewHolder(holder, position - 1)
            }
        }

        private fun bindAccountViewHolder(holder: HeaderViewHolder) {
            val loginManager = LoginManager.manager()

            // The labels follow the login state at bind time, which is why login and logout
            // broadcasts trigger a full re-bind.
            if (loginManager.isLoggedIn) {
                holder.emailTextView.text = loginManager.userSession.emailAddress
                holder.primaryActionButton.text = _context.resources.getString(R.string.account_title)
                holder.secondaryActionButton.text = _context.resources.getString(R.string.action_sign_out)

            } else {
                holder.emailTextView.text = null
                holder.primaryActionButton.text = _context.resources.getString(R.string.action_sign_in)
                holder.secondaryActionButton.text = _context.resources.getString(R.string.create)
            }

            // Both listeners re-read isLoggedIn at click time, so the action sent matches the
            // current session even if the labels were bound earlier.
            holder.primaryActionButton.setOnClickListener {
                _listener?.onAccountActionClick(if (loginManager.isLoggedIn) AccountAction.VIEW else AccountAction.SIGN_IN)
            }

            holder.secondaryActionButton.setOnClickListener {
                _listener?.onAccountActionClick(if (loginManager.isLoggedIn) AccountAction.SIGN_OUT else AccountAction.CREATE)
            }
        }

        private fun bindContentSectionViewHolder(holder: ContentSectionViewHolder, position: Int) {
            holder.imageView.setImageDrawable(_contentSections[position].drawable)
            holder.textView.text = _contentSections[position].title
            holder.itemView.setOnClickListener {
                // Sends the zero-based section index captured when this holder was bound.
                _listener?.onContentSectionClick(position)
            }
        }

        /**
         * Each row gets its own view type equal to its position, so holders are never reused
         * between different rows; onCreateViewHolder only separates 0 from the rest.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        fun focusHighlightView(v:View) {
            val blink = AlphaAnimation(0.0f, 1.0f)
            blink.duration = 1000L
            blink.repeatMode = Animation.REVERSE
            blink.repeatCount = 1
            blink.fillAfter = true
            blink.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    // Do Nothing
                }

                override fun onAnimationRepeat(animation: Animation) {
                    // Do Nothing
                }

                override fun onAnimationEnd(animation: Animation) {
                    v.visibility = View.INVISIBLE
                }

             })

            v.startAnimation(blink)
        }
    }

    companion object {
        /**
         * Action string used with LocalBroadcastManager; the receiver registered in onViewCreated
         * matches on it alongside the two login notifications.
         */
        val SHOW_USER_CONTENT_EXPORT = "UserContentExport"
    }
}
