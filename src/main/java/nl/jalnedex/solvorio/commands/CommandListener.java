package nl.jalnedex.solvorio.commands;

/**
 * Hears about a Command. Override only what is needed: by default a listener lets every
 * invocation go ahead and does nothing afterwards.
 */
public class CommandListener {
    /**
     * Runs before the command; returning false cancels it.
     */
    public boolean onBeforeInvoke() {
        return true;
    }

    /**
     * Runs after the command has done its work.
     */
    public void onAfterInvoke() {
    }
}
