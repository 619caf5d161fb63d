package nl.jalnedex.core.viewmodels;

import android.app.Activity;
import android.content.Context;

import nl.jalnedex.core.BaseApplication;

/**
 * Holds an activity context between attach and detach. Call detach so the activity is not kept
 * after it is destroyed.
 */
public abstract class BaseViewModel {
    protected BaseApplication mApp;
    protected Context mContext;

    public BaseViewModel() {
        // Starts unattached; getString returns null until attach is called.
        this(null);
    }

    public BaseViewModel(final Context context) {
        mContext = context;
    }

    /**
     * Attach the viewmodel to the specified activity.
     * This method must be called after the activity is created.
     * This method will also be called in case the activity is restarted.
     *
     * @param activity activity to attach to
     */
    public void attach(final Activity activity) {
        mContext = activity;
        mApp = (BaseApplication)activity.getApplication();
    }

    /**
     * Detach this viewmodel from the context.
     * This method must be called before the context is destroyed.
     */
    public void detach() {
        mContext = null;
        mApp = null;
    }

    /**
     * Check if the viewmodel is attached to it's context
     *
     * @return true if it is attached to a context
     */
    public boolean isAttached() {
        return (mContext != null);
    }

    public String getString(final int resId) {
        // Returns null while detached instead of throwing, so callers must handle null.
        return !isAttached() ? null : mContext.getString(resId);
    }
}
