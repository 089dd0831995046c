/*
 * Base fragment for card lists of user content. It puts filter and sort actions on the navigation
 * parent's toolbar and passes the chosen tags or sort order to hooks that subclasses override. A
 * tag name in the arguments pins a default tag, which hides the filter action and replaces any
 * dialog selection. The tag list and its checked states are built on the first filter dialog and
 * kept for later ones. The sort choice is saved in UserSettings and applied again whenever an
 * adapter is set.
 */
package com.jalrafen.audiobible.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.data.usercontent.Tag
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.findNavigationParent

abstract class UserContentCardListFragment() : CardListFragment(), MenuProvider {

    private var _defaultTag: Tag? = null
    private var _tags: Array<Tag>? = null
    private var _tagNames: Array<String?>? = null
    private var _selectedTags: BooleanArray? = null
    private var _sortOption = SORT_OPTION_NEWEST

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let {
            val tagName = it.getString(TAG)
            if (!TextUtils.isEmpty(tagName)) {
                // TextUtils.isEmpty is also true for null, so the non-null assertion only runs on
                // a real name.
                _defaultTag = Managers.get(UserContentManager::class.java).getTag(tagName!!)
            }
        }

        // Restores the last choice made in the sort dialog, falling back to newest first.
        _sortOption = UserSettings.getInt(SORT_OPTION, SORT_OPTION_NEWEST)
    }

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.list_actions, menu)
        if (_defaultTag != null) {
            // A pinned tag makes the filter fixed, so the filter action is removed.
            menu.removeItem(R.id.action_filter)
        }
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.action_filter -> {
                showFilterOptions()
            }
            R.id.action_sort -> {
                showSortOptions()
            }
            else -> {
                // Returning false leaves unknown items to other menu providers.
                return false
            }
        }

        return true
    }

    protected fun addMenu() {
        findNavigationParent()?.toolbar?.addMenuProvider(this)
    }

    protected fun removeMenu() {
        findNavigationParent()?.toolbar?.removeMenuProvider(this)
    }

    override fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        super.setAdapter(adapter)
        // Each new adapter is sorted with the current option.
        needsSort()
    }

    private fun showFilterOptions() {
        // The tag list is built only once, so checked states carry over between dialogs.
        if (_tags == null || _tagNames == null || _selectedTags == null) {
            createTagList()
        }

        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.tag_prompt_title))
            .setMultiChoiceItems(_tagNames, _selectedTags) { _, which, isChecked ->
                _selectedTags!![which] = isChecked
            }
            .setPositiveButton(getString(R.string.done)) { _, _ ->
                needsFilter()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * When a default tag exists, the list holds only that tag and the checkboxes are ignored.
     * Otherwise, checked indices map to _tags by position: selections [false, true, true] add
     * tags[1] and tags[2]. If nothing is checked, an empty list is passed.
     */
    protected open fun needsFilter() {
        val selectedTags = ArrayList<Tag>()
        _defaultTag?.let {
            selectedTags.add(it)
        } ?: _selectedTags?.let { selections ->
            _tags?.let { tags ->
                for (i in selections.indices) {
                    if (selections[i]) {
                        selectedTags.add(tags[i])
                    }
                }
            }
        }

        onFilterByTags(selectedTags)
    }

    protected open fun onFilterByTags(tags: List<Tag>?) {}

    private fun createTagList() {
        val userContentManager = Managers.get(UserContentManager::class.java)
        val tags = userContentManager.getTags()
        _tags = tags.toTypedArray()
        _tagNames = tags.map { it.name }.toTypedArray()
        // Starts all unchecked, with indices matching _tags and _tagNames.
        _selectedTags = BooleanArray(tags.size)
    }

    private fun showSortOptions() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.sort)
            .setSingleChoiceItems(resources.getStringArray(R.array.sort_options), _sortOption) { dialog, which ->
                _sortOption = which
                // Saved before sorting so onViewCreated restores it next time.
                UserSettings.setInt(SORT_OPTION, _sortOption)
                needsSort()
                dialog.dismiss()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    protected open fun needsSort() {
        // The dialog index is used directly, so R.array.sort_options must list newest, oldest and
        // position as 0, 1 and 2. Any other value triggers no hook.
        when (_sortOption) {
            SORT_OPTION_NEWEST -> onSortByNewestFirst()
            SORT_OPTION_OLDEST -> onSortByOldestFirst()
            SORT_OPTION_POSITION -> onSortByPosition()
        }
    }

    protected open fun onSortByPosition() {}

    protected open fun onSortByOldestFirst() {}

    protected open fun onSortByNewestFirst() {}

    companion object {
        /**
         * Argument key for the default tag's name.
         */
        private const val TAG = "tag"
        protected const val SORT_OPTION_NEWEST = 0
        protected const val SORT_OPTION_OLDEST = 1
        protected const val SORT_OPTION_POSITION = 2
        private const val SORT_OPTION = "sortOption"
    }
}
