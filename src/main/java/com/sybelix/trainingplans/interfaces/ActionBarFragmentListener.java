package com.sybelix.trainingplans.interfaces;

/**
 * Implemented by the training plan activities; fragments set the title and the action bar mode
 * (BaseActivity.ACTION_BAR_*) through it.
 */
public interface ActionBarFragmentListener {
    void setActionBarConfig(int actionBarType);

    void setTitle(String title);
}
