/*
 * Hosts a stack of fragments in R.id.fragment_container and keeps a parallel stack of titles,
 * shown as the action bar subtitle. push adds a fragment to the back stack and records its title.
 * Back pops a title and a back-stack entry while more than one entry remains, and otherwise
 * finishes the activity. The back-stack listener and onResume show the title for the current
 * depth, and the title stack is saved to and restored from instance state under "titles".
 */
package com.jalrafen.audiobible.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalrafen.audiobible.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public abstract class BaseFragmentActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener {

    /**
     * Parallel to the fragment back stack: entry i is the title for depth i+1, and a null title is
     * stored as an empty string.
     */
    private Stack<String> _titles = new Stack<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skips setup when BaseActivity's init check has already finished this activity.
        if (!isFinishing()) {

            getSupportFragmentManager().addOnBackStackChangedListener(this);

            if (savedInstanceState != null) {
                Serializable serializable = savedInstanceState.getSerializable("titles");
                // A restored value is accepted as either a Stack or an ArrayList; anything else
                // keeps the empty stack.
                if (serializable instanceof Stack) {
                    //noinspection unchecked
                    _titles = (Stack<String>)serializable;
                } else if (serializable instanceof ArrayList) {
                    _titles = new Stack<>();
                    //noinspection unchecked
                    _titles.addAll(((ArrayList<String>)serializable));
                }
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the top title again on every resume; nothing is set when no fragment has been
        // pushed.
        if (_titles.size() > 0) {
            setSubTitle(_titles.peek());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("titles", _titles);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackStackChanged() {
        final int count = getSupportFragmentManager().getBackStackEntryCount();
        // The depth picks the title: with 3 entries and at least 3 titles, _titles.get(2) is
        // shown. Depth 0, or more entries than titles, leaves the subtitle unchanged.
        if (count != 0 && count <= _titles.size()) {
            setSubTitle(_titles.get(count - 1));
        }
    }

    @Override
    public void onBackPressed() {
        // With one entry left, Back finishes the activity instead of popping the first fragment.
        // The title is popped before super pops the fragment, so the titles already match the new
        // depth when onBackStackChanged runs.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            _titles.pop();
            super.onBackPressed();
        } else {
            finish();
        }
    }

    public void push(Fragment fragment, String title) {
        push(fragment, title, true);
    }

    public void push(Fragment fragment, String title, boolean animated) {
        if (fragment != null) {

            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();

            // With animated false, both enter animations are 0 (none) while the exit animations
            // still slide out to the right.
            transaction.setCustomAnimations(
                    animated ? R.anim.slide_in_right : 0, R.anim.slide_out_right,
                    animated ? R.anim.slide_in_right : 0, R.anim.slide_out_right
            );

            // add rather than replace, so earlier fragments stay in the container under the new
            // one.
            transaction.add(R.id.fragment_container, fragment);
            transaction.addToBackStack(null);
            transaction.commit();

            // commit is asynchronous, so the title is already on the stack when the listener later
            // reports the new count.
            _titles.push(title == null ? "" : title);

        }
    }

    protected List<Fragment> getFragments() {
        return getSupportFragmentManager().getFragments();
    }
}
