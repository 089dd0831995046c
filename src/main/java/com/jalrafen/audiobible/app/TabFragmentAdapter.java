package com.jalrafen.audiobible.app;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

/**
 * Pager adapter for tabbed screens. Fragments are built up front and returned by index from
 * createFragment and getItem. Titles are a parallel list with the same positions.
 */
public class TabFragmentAdapter extends FragmentStateAdapter
{
    private final ArrayList<String> _titles = new ArrayList<>();
    private final ArrayList<Fragment> _fragments = new ArrayList<>();

    public TabFragmentAdapter(@NonNull FragmentManager fm, @NonNull Lifecycle lifecycle)
    {
        super(fm, lifecycle);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position)
    {
        return _fragments.get(position);
    }

    public Fragment getItem(int position)
    {
        return _fragments.get(position);
    }

    public CharSequence getPageTitle(int position)
    {
        return _titles.get(position);
    }

    @Override
    public int getItemCount()
    {
        return _fragments.size();
    }

    /**
     * Both lists are appended together so a fragment and its title keep the same index.
     */
    public void addTabFragment(Fragment fragment, String title)
    {
        _fragments.add(fragment);
        _titles.add(title);
    }
}
