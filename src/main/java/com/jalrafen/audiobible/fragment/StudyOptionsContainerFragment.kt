/*
 * Hosts a stack of study screens in its child fragment manager, with a root options list at the
 * bottom. Pushed screens are chosen by file type: images, JSON lists of two layouts, or notes. A
 * title stack is kept in step with the back stack: push and pop update both, and a back-stack
 * listener keeps the toolbar title and the up arrow current. Back presses pop until only the root
 * remains.
 */
package com.jalrafen.audiobible.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.jalrafen.audiobible.util.FileUtils
import java.util.Stack
import org.json.JSONObject
import org.slf4j.LoggerFactory

class StudyOptionsContainerFragment: ToolbarAwareFragment(), TabFragment {
    /**
     * One entry per back-stack entry; the top entry is the toolbar title. An entry may be null.
     */
    private val _titles = Stack<String?>()
    private val _logger = LoggerFactory.getLogger(javaClass)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Commits run later, so the arrow and title are refreshed here once the back stack has
        // actually changed.
        childFragmentManager.addOnBackStackChangedListener {
            showBackArrowIfNecessary()
            updateTitle()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_study_options_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadInnerFragment()
    }

    override fun onBackPressed(): Boolean {
        // Returns true when a screen was popped, and false at the root so the caller handles the
        // back press.
        return pop()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            requireActivity().setTitle(R.string.study)
            showBackArrowIfNecessary()
            updateTitle()

            AnalyticsTracker.Tracker().setScreenName("Study Options")
        }
    }


    private fun loadInnerFragment() {
        // Clears the whole child back stack before pushing the root, so a recreated view starts
        // with exactly one screen.
        childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        push(StudyOptionsFragment(), resources.getString(R.string.study), false)
    }

    /**
     * Images get their file path and the title as a description; every other screen gets only the
     * path. Nothing is pushed when no fragment matches the file.
     */
    fun push(file: String, title: String?, animated: Boolean) {
        val fragment = getFragmentForFile(file)
        if (fragment != null) {
            val arguments = Bundle()
            if (fragment is ImageViewerFragment) {
                arguments.putString("imageFile", file)
                arguments.putString("imageDescription", title)
                fragment.arguments = arguments
            } else {
                arguments.putString("file", file)
                fragment.arguments = arguments
            }

            push(fragment, title, animated)
        }
    }

    /**
     * Picks the screen by file suffix: .jpg or .png opens the image viewer; .list is read as JSON,
     * and its "type" chooses the text list or the image grid; any other file opens a note. It
     * returns null for a null file, an unreadable list, or an unknown list type.
     */
    private fun getFragmentForFile(file: String?): Fragment? {
        var fragment: Fragment? = null
        if (file != null) {
            if (file.endsWith(".jpg") || file.endsWith(".png")) {
                fragment = ImageViewerFragment()
            } else if (file.endsWith(".list")) {
                try {
                    val obj = JSONObject(FileUtils.read(file))
                    val type = obj.optString("type")
                    if (type == "text_list")
                        fragment = RelatedMaterialListFragment()
                    else if (type == "image_grid")
                        fragment = RelatedMaterialImageGridFragment()
                    else
                        _logger.error("Unknown list type '$type' for file '$file'.")
                } catch (e: Exception) {
                    _logger.error("Failed to read '$file'.", e)
                }
            } else {
                fragment = RelatedMaterialNoteFragment()
            }
        }

        return fragment
    }

    fun push(fragment: Fragment, title: String?, animated: Boolean) {
        val fm = childFragmentManager
        val transaction = fm.beginTransaction()
        if (animated)
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right)
        transaction.add(R.id.fragment_container, fragment)
        // Every screen, the root included, goes on the back stack, so the root holds one entry and
        // pop refuses to go below it.
        transaction.addToBackStack(null)
        transaction.commit()

        // The title is pushed together with the fragment, keeping both stacks the same depth.
        _titles.push(title)

        showBackArrowIfNecessary()
    }

    private fun pop(): Boolean {
        // With only the root entry left, nothing is popped.
        if (childFragmentManager.getBackStackEntryCount() > 1) {
            childFragmentManager.popBackStack()
            _titles.pop()

            showBackArrowIfNecessary()

            return true
        }

        return false
    }

    private fun showBackArrowIfNecessary() {
        val fragments = childFragmentManager
        // The up arrow shows whenever more than one child fragment is present.
        setDisplayHomeAsUpEnabled(fragments.fragments.size > 1)
    }

    private fun updateTitle() {
        if (!_titles.empty()) {
            val title = _titles.peek()
            val toolbar = toolbar
            toolbar?.setTitle(title)
        }
    }
}
