/*
 * Gives every screen fragment a shared link to its host activity. onAttach caches the activity as
 * action bar and fragment listener, and as MenuListener when it implements one; onDetach clears
 * all three. Each onResume installs the subclass's toolbar and pushes its title and config to the
 * host. Subclasses supply those three values, and backPressHandled defaults to false so a subclass
 * can claim back presses.
 */
package com.dornevik.eventapp.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.dornevik.eventapp.activities.BaseActivity;
import com.dornevik.eventapp.interfaces.MenuListener;

import nl.sybelix.common.interfaces.ActionBarFragmentListener;
import nl.sybelix.common.interfaces.FragmentListener;

public abstract class BaseFragment extends Fragment {
    protected ActionBarFragmentListener mActionBarFragmentListener;
    protected FragmentListener mFragmentListener;
    protected MenuListener mMenuListener;

    public abstract Toolbar getToolbar();
    public abstract String getActionBarTitle();
    public abstract int getActionBarConfig();

    public  boolean backPressHandled(){
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a BaseActivity that implements both listener interfaces, or these casts
        // throw ClassCastException.
        BaseActivity activity = (BaseActivity) getActivity();

        if (activity != null) {
            mActionBarFragmentListener = (ActionBarFragmentListener)activity;
            mFragmentListener = (FragmentListener)activity;
        }

        // MenuListener is optional, so mMenuListener stays null for hosts that don't implement it.
        if (activity != null && (activity instanceof MenuListener))
            mMenuListener = (MenuListener)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing these leaves the fragment holding no reference to the activity it was detached
        // from.
        mActionBarFragmentListener = null;
        mFragmentListener = null;
        mMenuListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        Toolbar toolbar = getToolbar();

        // A null toolbar leaves the activity's current action bar in place.
        if (toolbar != null) {
            BaseActivity activity = ((BaseActivity) getActivity());
            activity.setSupportActionBar(toolbar);
        }

        // This runs on every resume, so returning to a fragment reapplies its own title and config
        // over the previous screen's.
        mActionBarFragmentListener.setTitle(getActionBarTitle());
        mActionBarFragmentListener.setActionBarConfig(getActionBarConfig());
    }
}
