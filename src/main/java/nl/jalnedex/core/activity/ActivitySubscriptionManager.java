/*
 * A process-wide registry that forwards workout events to the listeners subscribed to it. Each
 * notify method wraps one listener call in a Call and hands it to dispatch. dispatch moves to the
 * main thread if needed, copies the live listeners under the lock, and then calls them outside the
 * lock. subscribe and unsubscribe use the same lock, so the list can change during a delivery
 * without disturbing it.
 */
package nl.jalnedex.core.activity;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.interfaces.ActivityActivityListener;

/**
 * Keeps the screens that follow the workout and tells them what changed, always on the main
 * thread. Listeners are held weakly, and a finishing activity is no longer told anything.
 */
public class ActivitySubscriptionManager {
    private static ActivitySubscriptionManager sInstance;

    /**
     * With weak references, a listener that never unsubscribes can still be collected. Its dead
     * entry stays in the list until unsubscribe sweeps it out.
     */
    private final List<WeakReference<ActivityActivityListener>> mListeners = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ActivitySubscriptionManager getInstance() {
        if (sInstance == null)
            sInstance = new ActivitySubscriptionManager();
        return sInstance;
    }

    public synchronized void subscribe(ActivityActivityListener listener) {
        // Compares by identity, so subscribing the same listener twice keeps only one entry.
        for (WeakReference<ActivityActivityListener> ref : mListeners) {
            if (ref.get() == listener)
                return;
        }
        mListeners.add(new WeakReference<>(listener));
    }

    public synchronized void unsubscribe(ActivityActivityListener listener) {
        // Walks backwards so that removing by index does not skip the next entry. It also drops
        // references whose listener has been collected.
        for (int i = mListeners.size() - 1; i >= 0; i--) {
            ActivityActivityListener l = mListeners.get(i).get();
            if (l == null || l == listener)
                mListeners.remove(i);
        }
    }

    private interface Call {
        void on(ActivityActivityListener listener);
    }

    private void dispatch(final Call call) {
        // Off the main thread the whole dispatch is posted again. The call then runs later, and
        // the notify method returns before any listener is told.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(call);
                }
            });
            return;
        }
        // Copying under the lock and calling outside it lets a listener subscribe or unsubscribe
        // during its callback. It also keeps the lock from being held while listeners do UI work.
        List<ActivityActivityListener> listeners = new ArrayList<>();
        synchronized (this) {
            for (WeakReference<ActivityActivityListener> ref : mListeners) {
                ActivityActivityListener l = ref.get();
                if (l != null && !(l instanceof Activity && ((Activity) l).isFinishing()))
                    listeners.add(l);
            }
        }
        for (ActivityActivityListener l : listeners)
            call.on(l);
    }

    public void notifyResume() {
        dispatch(new Call() {
            public void on(ActivityActivityListener l) {
                l.resume();
            }
        });
    }

    /**
     * The target or registration changed: the screens prepare for the new one.
     */
    public void notifyPrepareTraining() {
        dispatch(new Call() {
            public void on(ActivityActivityListener l) {
                l.prepareTraining();
            }
        });
    }

    public void notifyUpdateDisplay() {
        dispatch(new Call() {
            public void on(ActivityActivityListener l) {
                l.updateDisplay();
            }
        });
    }

    public void notifyCreateMapPin(final IntervalBucket bucket) {
        dispatch(new Call() {
            public void on(ActivityActivityListener l) {
                l.createMapPin(bucket);
            }
        });
    }

    public void notifyLocationChanged(final Location location) {
        dispatch(new Call() {
            public void on(ActivityActivityListener l) {
                l.locationChanged(location);
            }
        });
    }

    public void notifyUpdateLiveTab() {
        dispatch(new Call() {
            public void on(ActivityActivityListener l) {
                l.updateLiveTab();
            }
        });
    }
}
