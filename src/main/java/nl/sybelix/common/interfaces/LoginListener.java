package nl.sybelix.common.interfaces;

/**
 * Told how a login or sign-up ended. onSetupFinished follows the welcome step after a new account.
 */
public interface LoginListener {

    void onLoginSuccess(boolean showWelcomeFragment);

    void onLoginFailed(int reason);

    void onSetupFinished();
}
