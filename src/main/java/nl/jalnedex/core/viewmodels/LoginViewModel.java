/*
 * Backs a login form: the username, password and validation message live in trackable fields, and
 * the login command checks the inputs before calling the account service. While the call runs a
 * progress dialog is shown. A successful reply stores the user's identity in the application and
 * fires the login command's listeners, a rejected one turns its status code into a validation
 * message, and a failed call shows an error dialog. The view model must be attached first, since
 * both dialogs and messages need its context.
 */
package nl.jalnedex.core.viewmodels;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.solvorio.trackable.TrackableField;

import nl.jalnedex.solvorio.commands.Command;
import nl.jalnedex.core.R;
import nl.jalnedex.core.api.service.AccountServiceApi;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.LoginModel;

public class LoginViewModel extends BaseViewModel {
    
    public static final String UsernameProperty = "Username";
    public static final String PasswordProperty = "Password";
    public static final String ValidationMessageProperty = "ValidationMessage";

    private String apiController = "android";

    private TrackableField<String> mUsername = new TrackableField<String>();
    private TrackableField<String> mPassword = new TrackableField<String>();
    private TrackableField<String> mValidationMessage = new TrackableField<String>();
    
    private Command mLoginCommand;

    /**
     * Both constructors leave mContext null until attach is called.
     */
    public LoginViewModel() {
    }
    
    public LoginViewModel(final String apiController) {
        this.apiController = apiController;
    }
    
    public String getUsername() {
        return mUsername.get();
    }
    
    public void setUsername(final String value) {
        mUsername.set(value);
    }

    public String getPassword() {
        return mPassword.get();
    }
    public void setPassword(final String value) {
        mPassword.set(value);
    }

    public String getValidationMessage() {
        return mValidationMessage.get();
    }
    public void setValidationMessage(final String value) {
        mValidationMessage.set(value);
    }
    
    public void setApiController(final String value) {
        apiController = value;
    }
    
    /**
     * Created once and cached; its listeners are the channel through which a successful login is
     * announced, since doLogin returns before the reply arrives.
     */
    public Command getLoginCommand() {
        if (mLoginCommand != null)
            return mLoginCommand;
        
        mLoginCommand = new Command() {
            @Override
            public boolean Invoke(final View context, final Object... parameters) {
                return doLogin();
            }
        };
        
        return mLoginCommand;
    }
    
    /**
     * A null or empty username is reported with message code 8 and an empty password with code 7,
     * each without starting a request; every path returns false, so callers learn of success only
     * through the command's listeners.
     */
    private boolean doLogin() {
        if (getUsername() == null || getUsername().length() == 0) {
            setValidationMessage(getValidationMessageForErrorType(mContext, 8));
            return false;
        }
        
        if (getPassword() == null || getPassword().length() == 0) {
            setValidationMessage(getValidationMessageForErrorType(mContext, 7));
            return false;
        }
        
        // The dialog is a local that both callbacks capture, so each dismisses exactly the one
        // shown for this request.
        final ProgressDialog mProgressDialog = new ProgressDialog(mContext,
                R.style.Base_Theme_AppCompat_Dialog);
        mProgressDialog.setMessage(getString(R.string.onboarding_logging_in_dialog));
        mProgressDialog.setTitle(getString(R.string.onboarding_log_in));
        mProgressDialog.show();

        AccountServiceApi.Login(getUsername(), getPassword(), new ApiCallback<LoginModel>() {
            @Override
            public void onSuccess(final LoginModel loginModel) {
                // A detached view model, whose mContext detach() has cleared, skips the reply
                // entirely, including dismissing the dialog.
                if (mContext == null)
                    return;
                
                mProgressDialog.dismiss();
                
                if (loginModel.IsOk) {
                    Log.d("MmtLoginFragment", "Login with mmt completed");
                    mApp.setUserGuid(loginModel.UserGuid);
                    mApp.setUserName(loginModel.UserName);
                    // The photo URL is only set when the reply carries an account status;
                    // otherwise the setting is not touched.
                    if (loginModel.AccountStatus != null) {
                        mApp.getSettings().setPasFotoUrl(loginModel.AccountStatus.PasfotoUrl);
                    }
                    getLoginCommand().invokeListeners();
                } else {
                    // A status outside the mapped codes yields null, which is then set as the
                    // validation message.
                    String statusMessage = getValidationMessageForErrorType(mContext, loginModel.Status);
                    setValidationMessage(statusMessage);
                }
            }

            @Override
            public void onFailure(final Throwable error) {
                Log.d("MmtLoginFragment", "Login error");
                if (mContext == null)
                    return;
                
                mProgressDialog.dismiss();
                final AlertDialog errorDialog = new AlertDialog.Builder(mContext).create();
                errorDialog.setTitle(getString(R.string.onboarding_log_in));
                errorDialog.setMessage(getString(R.string.onboarding_log_in_error_dialog));
                errorDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    });

                errorDialog.show();
            }
        });
        
        return false;
    }
    
    /**
     * Transform the API error message to an user friendly message
     * 
     * @param errorCode API error code
     * @return user message, or null for an unknown code
     */
    public static String getValidationMessageForErrorType(final Context context, final int errorCode) {
        // Codes 5 to 10 and 99 map to string resources read from the given context, which must not
        // be null for these codes; for example, 7 reads onboarding_log_in_status_invalid_password,
        // which doLogin also uses for an empty password. Any other code gives null without
        // touching the context.
        String errorMessage;
        switch (errorCode) {
            case 5:
                final String mErrorMessageNone = context.getString(
                        R.string.onboarding_log_in_status_invalid_name);
                errorMessage = mErrorMessageNone;
                break;
            case 6:
                final String mErrorMessageBanCode = context.getString(
                        R.string.onboarding_log_in_status_invalid_email);
                errorMessage = mErrorMessageBanCode;
                break;
            case 7:
                final String mErrorMessageAccountInconsistent = context.getString(
                        R.string.onboarding_log_in_status_invalid_password);
                errorMessage = mErrorMessageAccountInconsistent;
                break;
            case 8:
                final String mErrorMessageAlreadyRegisterend = context.getString(
                        R.string.onboarding_log_in_status_invalid_usernae);
                errorMessage = mErrorMessageAlreadyRegisterend;
                break;
            case 9:
                final String mErrorMessageInvalidInviteCode = context.getString(
                        R.string.onboarding_log_in_status_invalid_credentials);
                errorMessage = mErrorMessageInvalidInviteCode;
                break;
            case 10 :
                final String mErrorMessageInvalidCredentials = context.getString(
                        R.string.onboarding_log_in_status_short_password);
                errorMessage = mErrorMessageInvalidCredentials;
                break;
            case 99:
                final String mErrorMessageError = context
                        .getString(R.string.onboarding_log_in_status_error);
                errorMessage = mErrorMessageError;
                break;
            default:
                errorMessage = null;
                break;
        }

        return errorMessage;
    }
}
