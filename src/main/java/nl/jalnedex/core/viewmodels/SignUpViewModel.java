/*
 * Holds the sign-up form state (name, email, password, newsletter and terms flags, validation
 * message) and turns it into one server account request. The sign-up command runs local checks in
 * a fixed order and stops at the first failure by setting the validation message. When every check
 * passes, it shows a blocking progress dialog and sends the request. The async callback then
 * closes that dialog, stores the returned user identity on the application object and reports the
 * outcome to the optional login listener, showing an error dialog on failure.
 */
package nl.jalnedex.core.viewmodels;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.solvorio.trackable.TrackableBoolean;
import com.solvorio.trackable.TrackableField;
import com.google.gson.annotations.SerializedName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.jalnedex.solvorio.commands.Command;
import nl.jalnedex.core.R;
import nl.jalnedex.core.api.service.AccountServiceApi;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.LoginModel;
import nl.sybelix.common.interfaces.LoginListener;

/**
 * Form values live in the tracked fields, and the validation message is the only output of a
 * failed local check.
 */
public class SignUpViewModel extends BaseViewModel {

    private static SignUpViewModel instance;

    private String apiController = "android";
    private TrackableField<String> mName = new TrackableField<>();
    private TrackableField<String> mPassword = new TrackableField<>();
    private TrackableField<String> mEmail = new TrackableField<>();
    private TrackableBoolean mNewsletter = new TrackableBoolean();
    private TrackableBoolean mTermsAndConditions = new TrackableBoolean();
    private TrackableField<String> mValidationMessage = new TrackableField<>();

    /**
     * Creates the shared instance lazily on first call and returns that same object on later
     * calls; the public constructors can still create separate instances.
     */
    public static SignUpViewModel getInstance() {
        if (instance == null) {
            synchronized (SignUpViewModel.class) {
                if (instance == null) {
                    instance = new SignUpViewModel();
                }
            }
        }
        return instance;
    }

    public SignUpViewModel() {
    }

    public SignUpViewModel(String apiController) {
        this.apiController = apiController;
    }

    /***
     * Properties
     ***/

    public static final String NameProperty = "Name";

    public String getName() {
        return mName.get();
    }

    public void setName(String value) {
        mName.set(value);
    }

    public static final String PasswordProperty = "Password";

    public String getPassword() {
        return mPassword.get();
    }

    public void setPassword(String value) {
        mPassword.set(value);
    }

    public static final String EmailProperty = "Email";

    public String getEmail() {
        return mEmail.get();
    }

    public void setEmail(String value) {
        mEmail.set(value);
    }

    public static final String NewsletterProperty = "Newsletter";

    public boolean getNewsletter() {
        return mNewsletter.get();
    }

    public void setNewsletter(boolean value) {
        mNewsletter.set(value);
    }

    public static final String TermsAndConditionsProperty = "TermsAndConditions";

    public boolean getTermsAndConditions() {
        return mTermsAndConditions.get();
    }

    public void setTermsAndConditions(boolean value) {
        mTermsAndConditions.set(value);
    }

    public static final String ValidationMessageProperty = "ValidationMessage";

    public String getValidationMessage() {
        return mValidationMessage.get();
    }

    public void setValidationMessage(String value) {
        mValidationMessage.set(value);
    }

    /***
     * Commands
     ***/
    public void setApiController(String apiController) {
        this.apiController = apiController;
    }

    private Command mSignUpCommand;

    /**
     * Built once and cached, so every caller gets the same Command object.
     */
    public Command getSignUpCommand() {

        return (mSignUpCommand != null) ? mSignUpCommand : (mSignUpCommand = new Command() {
            @Override
            public boolean Invoke(View view, Object... args) {
                return doSignUp();
            }
        });
    }


    /**
     * Returns true only when the request was sent, not when sign-up succeeded. The outcome arrives
     * later through the callbacks and the login listener. A false return means a local check
     * failed and nothing was sent.
     */
    private boolean doSignUp() {
        // Validation error types: 5 = name required, 6 = email, 7 = password required, 10 = password too short
        if ((getName() == null) || (getName().length() == 0)) {
            setValidationMessage(LoginViewModel.getValidationMessageForErrorType(mContext, 5));
            return false;
        }
        if ((getEmail() == null) || (getEmail().length() == 0)) {
            setValidationMessage(LoginViewModel.getValidationMessageForErrorType(mContext, 6));
            return false;
        }
        if ((getPassword() == null) || (getPassword().length() == 0)) {
            setValidationMessage(LoginViewModel.getValidationMessageForErrorType(mContext, 7));
            return false;
        }
        // Four characters is the minimum: "abc" fails here, while "abcd" goes on to the email
        // format check.
        if (getPassword().length() < 4) {
            setValidationMessage(LoginViewModel.getValidationMessageForErrorType(mContext, 10));
            return false;
        }

        Pattern pattern = Pattern.compile(".+@.+\\.[a-zA-Z]+");
        Matcher matcher = pattern.matcher(getEmail().trim());
        if (!matcher.matches()) {
            setValidationMessage(LoginViewModel.getValidationMessageForErrorType(mContext, 6));
            return false;
        }


        // The dialog cannot be cancelled by the user, so it closes only through the dismiss calls
        // in the callbacks below.
        final ProgressDialog mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.onboarding_mmt_sign_up_in_dialog));
        mProgressDialog.setTitle(getString(R.string.onboarding_sign_up));
        mProgressDialog.show();

        // Values are captured before the async call, so the name stored on success is the one that
        // was sent even if the field changes meanwhile.
        final String password = getPassword();
        final String fullName = getName();
        // The trimmed email is sent, the same value the format check used.
        final String emailAddress = getEmail().trim();
        final Boolean nieuwsbrief = getNewsletter();
        // Always false here, so this flow never asks the server to avoid a duplicate.
        final Boolean doNotCreateDuplicate = false;

        // Map the application variant to the source reported to the server
        UserSource userSource;
        // Variants 103, 102 and 201 each get their own source. Every other value, including 101,
        // falls back to Android.
        if (this.mApp.getApplicationVariant() == 103)
            userSource = UserSource.Sporthive;
        else if (this.mApp.getApplicationVariant() == 102)
            userSource = UserSource.Event;
        else if (this.mApp.getApplicationVariant() == 201)
            userSource = UserSource.Fundrunner;
        else if (this.mApp.getApplicationVariant() == 101)
            userSource = UserSource.Android;
        else
            userSource = UserSource.Android;
        AccountServiceApi.Aanmelden(emailAddress, password, fullName, nieuwsbrief, doNotCreateDuplicate, userSource, new ApiCallback<LoginModel>() {
            @Override
            public void onSuccess(LoginModel loginInfo) {
                // Without a context the callback returns at once, so the progress dialog stays
                // open and the listener is not told.
                if ((mContext == null)) return;

                mProgressDialog.dismiss();
                // On success the application object receives the server's user guid and user name
                // plus the locally entered full name, before the listener is called. The listener
                // gets IsNewUser.
                if (loginInfo.IsOk) {
                    mApp.setUserGuid(loginInfo.UserGuid);
                    mApp.setUserName(loginInfo.UserName);
                    mApp.setUserNaam(fullName);
                    if(mLoginListener != null) mLoginListener.onLoginSuccess(loginInfo.IsNewUser);
                } else {
                    // A non-OK reply shows the server's own ErrorMessage. If that message is null,
                    // showErrorDialog uses its default text.
                    showErrorDialog(loginInfo.ErrorMessage);
                    if (mLoginListener != null) mLoginListener.onLoginFailed(0);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if ((mContext == null)) return;
                mProgressDialog.dismiss();
                // Transport failures pass null, so the generic wrong-login text is shown instead
                // of a server message.
                showErrorDialog(null);
                if (mLoginListener != null) mLoginListener.onLoginFailed(0);
            }
        });

        return true;
    }

    /**
     * Builds a single-button alert titled with the sign-up string. A null errorMessage selects the
     * default error text. The neutral OK button only dismisses the dialog.
     */
    private void showErrorDialog(String errorMessage) {

        @SuppressWarnings("deprecation") AlertDialog errorDialog = new AlertDialog.Builder(mContext).create();
        errorDialog.setTitle(getString(R.string.onboarding_sign_up));
        String message = (errorMessage == null) ? getString(R.string.onboarding_log_in_error_dialog_wrong) : errorMessage;
        errorDialog.setMessage(message);
        errorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        errorDialog.show();

    }


    /***
     * Listeners
     ***/
    @Nullable
    private LoginListener mLoginListener;

    /**
     * Replaces any earlier listener. Passing null stops notifications, because every use checks
     * for null first.
     */
    public void setLoginListener(LoginListener loginListener) {
        this.mLoginListener = loginListener;
    }


    /**
     * With Gson, each constant is written and read as the string of its number, for example
     * Android as "10". getValue returns the same number as an int, so a new constant needs both to
     * match.
     */
    public enum UserSource {
        @SerializedName("0")
        Onbekend(0),

        @SerializedName("1")
        KennisOfVriend(1),

        @SerializedName("2")
        Loopgroep(2),

        @SerializedName("3")
        FlyerOfPoster(3),

        @SerializedName("4")
        Google(4),

        @SerializedName("5")
        Hyves(5),

        @SerializedName("6")
        AndereWebsite(6),

        @SerializedName("7")
        Facebook(7),

        @SerializedName("8")
        Twitter(8),

        @SerializedName("9")
        iPhone(9),

        @SerializedName("10")
        Android(10),

        @SerializedName("11")
        WindowsPhone(11),

        @SerializedName("20")
        Sporthive(20),

        @SerializedName("21")
        Event(21),

        @SerializedName("22")
        Registration(22),

        @SerializedName("23")
        EventResults(23),

        @SerializedName("93")
        Fundrunner(93),

        @SerializedName("94")
        Railsport(94),

        @SerializedName("95")
        GoCoach(95),

        @SerializedName("96")
        Wcare(96),

        @SerializedName("97")
        Wielerland(97),

        @SerializedName("98")
        FuturumShop(98),

        @SerializedName("99")
        Anders(99);

        private final int value;

        UserSource(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }


}
