/*
 * Tracks the current user's Facebook and Twitter connection status as one of four int states,
 * shared through a singleton. Commands either ask the server whether a connection is valid or
 * start a connect flow. The Facebook flow logs in with publish permissions, syncs the token to the
 * server and then reruns the server check. The Twitter flow opens a browser dialog and marks the
 * connection verified when that dialog reports completion. Both connect flows use the activity
 * stored by getInstance, so getInstance(activity) must be called before they run.
 */
package nl.jalnedex.core.viewmodels;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.solvorio.trackable.TrackableField;
import com.solvorio.trackable.TrackableInt;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import nl.jalnedex.solvorio.commands.Command;
import nl.jalnedex.core.AccountManager;
import nl.jalnedex.core.api.service.AccountServiceApi;
import nl.sybelix.common.FacebookWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.FacebookConnectionModel;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.fragments.BrowserDialog;

public class SocialConnectViewModel extends BaseViewModel {

    private static SocialConnectViewModel instance;
    private static final String TAG = SocialConnectViewModel.class.getName();

    /**
     * parentactivity is stored on every call, so the instance always holds the latest activity
     * passed in.
     */
    public static SocialConnectViewModel getInstance(Activity parentactivity) {
        if (instance == null) {
            synchronized (SocialConnectViewModel.class) {
                if (instance == null) {
                    instance = new SocialConnectViewModel();
                }
            }
        }
        instance.mParentActivity = parentactivity;
        return instance;
    }

    /**
     * Used as the host for the Twitter browser dialog and the Facebook login. It is overwritten by
     * every getInstance call.
     */
    private Activity mParentActivity;

    /**
     * CHECKING is set while a server request or sync is pending. It is replaced by VERIFIED or
     * RETRY when the request finishes.
     */
    public static final int STATE_LOGIN = 0;
    public static final int STATE_RETRY = 1;
    public static final int STATE_CHECKING = 2;
    public static final int STATE_VERIFIED = 3;

    public static final String FacebookStateProperty = "facebookState";
    private TrackableInt mFacebookState = new TrackableInt();

    public int getfacebookState() {
        return mFacebookState.get();
    }

    public void setfacebookState(int value) {
        mFacebookState.set(value);
    }

    public static final String TwitterStateProperty = "twitterState";
    private TrackableInt mTwitterState = new TrackableInt();

    public int gettwitterState() {
        return mTwitterState.get();
    }

    public void settwitterState(int value) {
        mTwitterState.set(value);
    }

    /**
     * Filled only when the server check confirms a Facebook connection. A RETRY result leaves the
     * previous value in place.
     */
    public static final String FacebookAccesTokenProperty = "FacebookAccesToken";
    private TrackableField<String> mFacebookAccesToken = new TrackableField<>();

    public String getFacebookAccesToken() {
        return mFacebookAccesToken.get();
    }

    public void setFacebookAccesToken(String value) {
        mFacebookAccesToken.set(value);
    }

    private Command mCheckFacebookCommand;

    public Command getCheckFacebookCommand() {
        return (mCheckFacebookCommand != null) ? mCheckFacebookCommand : (mCheckFacebookCommand = new Command() {
            @Override
            public boolean Invoke(View view, Object... args) {
                return doCheckFacebook();
            }
        });
    }

    /**
     * Returns false at once, before the server answers, so the return value says nothing about the
     * connection. Callers learn the result from the state or from the command's listeners.
     */
    public boolean doCheckFacebook() {

        Log.d(TAG, "doCheckFacebook");
        setfacebookState(STATE_CHECKING);
        // Check state on server
        AccountServiceApi.IsValidFacebookConnection(new ApiCallback<FacebookConnectionModel>() {
            @Override
            public void onSuccess(FacebookConnectionModel result) {
                if (result.IsOk) {
                    setFacebookAccesToken(result.AccessToken);
                    setfacebookState(STATE_VERIFIED);
                    Log.d(TAG, "Facebook STATE_VERIFIED");
                } else {
                    setfacebookState(STATE_RETRY);
                    Log.d(TAG, "Facebook STATE_RETRY");

                }
                // Listeners are invoked after either server answer, so subscribers see the final
                // state. The onFailure path below does not invoke them.
                getCheckFacebookCommand().invokeListeners();
            }

            @Override
            public void onFailure(Throwable error) {
                Log.d(TAG, "Facebook STATE_RETRY");
                setfacebookState(STATE_RETRY);
            }
        });

        return false;
    }

    private Command mCheckTwitterCommand;

    public Command getCheckTwitterCommand() {
        return (mCheckTwitterCommand != null) ? mCheckTwitterCommand : (mCheckTwitterCommand = new Command() {
            @Override
            public boolean Invoke(View view, Object... args) {
                return doCheckTwitter();
            }
        });
    }

    /**
     * Unlike the Facebook check, this returns true, stores no token and invokes no command
     * listeners. Only the state changes.
     */
    public boolean doCheckTwitter() {
        settwitterState(STATE_CHECKING);

        // Check state on server
        AccountServiceApi.IsValidTwitterConnection(new ApiCallback<GenericModel>() {
            @Override
            public void onSuccess(GenericModel result) {
                Log.d(TAG, "Twitter verified: " + result.IsOk);
                if (result.IsOk) {
                    settwitterState(STATE_VERIFIED);
                } else {
                    settwitterState(STATE_RETRY);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                settwitterState(STATE_RETRY);
            }
        });

        return true;
    }


    private Command mRequestTwitterPublishPermissionsCommand;

    public Command getRequestTwitterPublishPermissionsCommand() {
        return (mRequestTwitterPublishPermissionsCommand != null) ? mRequestTwitterPublishPermissionsCommand : (mRequestTwitterPublishPermissionsCommand = new Command() {
            @Override
            public boolean Invoke(View view, Object... args) {
                return doRequestTwitterPublishPermissions();
            }
        });
    }

    private boolean doRequestTwitterPublishPermissions() {

        // The user's credential query string from the application object is appended to the
        // connect URL, with an extra in-app flag.
        String dialogUrl = "https://www.app-host.example/twitter/starttwitterconnect" + mApp.getUrlUserCredentials() + "&inapp=true";

        final BrowserDialog twitterLoginDialogFragment = new BrowserDialog(mParentActivity, dialogUrl);
        twitterLoginDialogFragment.setDialogResultListener(new BrowserDialog.DialogResultListener() {
            @Override
            public void onDialogResult(int resultCode, String contents) {
                // 12: the browser dialog finished the Twitter connect flow
                if (resultCode == 12) {
                    // Dismisses only if the dialog is still showing, so a dialog already closed by
                    // the user is not closed twice.
                    if (twitterLoginDialogFragment.isShowing()) {
                        twitterLoginDialogFragment.dismiss();
                    }
                    // Result codes other than 12 leave the Twitter state unchanged.
                    settwitterState(STATE_VERIFIED);
                }
            }
        });

        // Failures from show() set the state to RETRY and the method returns false.
        try {
            twitterLoginDialogFragment.show();
        } catch (Exception ignored) {
            Log.d(TAG, "Twitter STATE_RETRY");
            settwitterState(STATE_RETRY);
            return false;
        }

        return true;
    }


    private Command mRequestFacebookPublishPermissionsCommand;

    public Command getRequestFacebookPublishPermissionsCommand() {
        return (mRequestFacebookPublishPermissionsCommand != null) ? mRequestFacebookPublishPermissionsCommand : (mRequestFacebookPublishPermissionsCommand = new Command() {
            @Override
            public boolean Invoke(View view, Object... args) {
                return doRequestFacebookPublishPermissions();
            }
        });
    }

    /**
     * Returns true as soon as the login starts. Cancel, login error and token-sync failure all end
     * in RETRY.
     */
    private boolean doRequestFacebookPublishPermissions() {
        FacebookWrapper.getInstance().logInWithPublishPermissions(this.mParentActivity, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                setfacebookState(STATE_CHECKING);
                AccountManager.syncPublishAccessTokenWithServer(loginResult.getAccessToken(), new ApiCallback<GenericModel>() {
                    @Override
                    public void onSuccess(GenericModel result) {
                        // After a successful sync, the state is not set directly. The server check
                        // is run again, and it sets VERIFIED or RETRY and stores the token.
                        doCheckFacebook();
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        setfacebookState(STATE_RETRY);
                    }
                });
            }

            @Override
            public void onCancel() {
                setfacebookState(STATE_RETRY);
            }

            @Override
            public void onError(FacebookException error) {
                setfacebookState(STATE_RETRY);
            }
        });

        return true;
    }


}
