package nl.jalnedex.solvorio.commands;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An action of a view model that a view can start. Invoke returns true when the work is done;
 * work that finishes later (a server call) returns false and calls invokeListeners itself when it
 * completes.
 */
public abstract class Command {
    private final List<CommandListener> mListeners = new CopyOnWriteArrayList<>();

    public abstract boolean Invoke(View context, Object... parameters);

    /**
     * Asks every listener first (one false cancels), then invokes, and tells the listeners
     * afterwards when Invoke reports the work done.
     */
    public boolean execute(View context, Object... parameters) {
        for (CommandListener listener : mListeners) {
            if (!listener.onBeforeInvoke())
                return false;
        }
        boolean done = Invoke(context, parameters);
        if (done)
            invokeListeners();
        return done;
    }

    public void invokeListeners() {
        for (CommandListener listener : mListeners)
            listener.onAfterInvoke();
    }

    public void addCommandListener(CommandListener listener) {
        if (listener != null && !mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeCommandListener(CommandListener listener) {
        mListeners.remove(listener);
    }
}
