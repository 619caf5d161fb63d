/*
 * Backs a FragmentPagerAdapter with two parallel lists, one of fragments and one of tab titles,
 * both filled only through addFragment.
 */
package com.dornevik.eventapp.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The workout tabs: the fragments in the order they are added, each with its tab title.
 */
public class WorkoutViewPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> mFragments = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();

    public WorkoutViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * The two lists always grow together, so index i in each belongs to the same tab; position 2
     * returns the third fragment added and that fragment's title.
     */
    public void addFragment(Fragment fragment, String title) {
        mFragments.add(fragment);
        mTitles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }
}
