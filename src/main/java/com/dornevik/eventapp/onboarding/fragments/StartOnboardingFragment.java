/*
 * Builds the account form. Two view models drive login and sign-up through text fields bound both
 * ways and commands bound to the buttons, while separate buttons start Facebook and Google
 * sign-in. The login command and the Facebook path end in onLoginSuccess, and the sign-up view
 * model gets this fragment as its LoginListener. onLoginSuccess reports to the target fragment and
 * to a LoginListener host, then dismisses the form if it is a dialog. onCreate chooses between
 * dialog and embedded page from the asDialog argument. Each view attaches its own pair of view
 * models, and onDestroyView detaches them.
 */
package com.dornevik.eventapp.onboarding.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dornevik.eventapp.activities.MainActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.solvorio.BindingMode;
import com.solvorio.ui.EditTextTextProperty;
import com.solvorio.ui.UiBinder;

import nl.jalnedex.core.AccountManager;
import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.viewmodels.LoginViewModel;
import nl.jalnedex.core.viewmodels.SignUpViewModel;
import nl.jalnedex.projectx.events.R;
import nl.jalnedex.solvorio.commands.CommandBinder;
import nl.jalnedex.solvorio.commands.CommandListener;
import nl.sybelix.common.FacebookWrapper;
import nl.sybelix.common.GoogleSignInWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.LoginModel;
import nl.sybelix.common.interfaces.LoginListener;

/**
 * The log-in and sign-up form, with Facebook and Google sign-in. Shown as a dialog over a screen
 * that needs an account (newInstance(true)), or as the first page of OnboardingActivity. After a
 * login the target fragment gets RESULT_LOGGED_IN and a LoginListener host gets onLoginSuccess.
 */
public class StartOnboardingFragment extends DialogFragment implements LoginListener {
    /**
     * Passed as resultCode to the target fragment, so its onActivityResult can tell a login apart
     * from other results.
     */
    public static final int RESULT_LOGGED_IN = 12;
    private static final String ARG_AS_DIALOG = "asDialog";
    /**
     * Read from the host activity's intent, not from the fragment arguments, so whoever launched
     * the activity decides.
     */
    private static final String EXTRA_HIDE_SKIP = "hideSkipForNow";

    /**
     * Both view models are created anew for each view in onCreateView and detached in
     * onDestroyView.
     */
    private LoginViewModel mLoginViewModel;
    private SignUpViewModel mSignUpViewModel;
    /**
     * Error line for the social sign-ins. It is hidden again when a new Facebook attempt starts.
     */
    private TextView mSocialMessage;

    /**
     * With asDialog true the form floats as a dialog. With false the host places it in a
     * container, as OnboardingActivity does.
     */
    public static StartOnboardingFragment newInstance(boolean asDialog) {
        StartOnboardingFragment fragment = new StartOnboardingFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_AS_DIALOG, asDialog);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be set before the dialog would be built. Missing arguments make the fragment
        // an embedded page.
        setShowsDialog(getArguments() != null && getArguments().getBoolean(ARG_AS_DIALOG));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.onboarding_start_fragment, container, false);
        Activity activity = getActivity();

        // The view model is tied to the activity by attach until onDestroyView detaches it.
        mLoginViewModel = new LoginViewModel();
        mLoginViewModel.attach(activity);
        // TWO_WAY keeps the typed text and the view model property in step in both directions.
        UiBinder.bind(new EditTextTextProperty((EditText) v.findViewById(R.id.onboarding_login_email)), mLoginViewModel, LoginViewModel.UsernameProperty, BindingMode.TWO_WAY);
        UiBinder.bind(new EditTextTextProperty((EditText) v.findViewById(R.id.onboarding_login_password)), mLoginViewModel, LoginViewModel.PasswordProperty, BindingMode.TWO_WAY);
        // ONE_WAY: the validation message only flows from the view model into the view.
        UiBinder.bind(v, R.id.onboarding_login_validation, "Text", mLoginViewModel, LoginViewModel.ValidationMessageProperty, BindingMode.ONE_WAY);
        ((Button) v.findViewById(R.id.onboarding_login_button)).setText(nl.jalnedex.core.R.string.onboarding_log_in);
        CommandBinder.bind(v.findViewById(R.id.onboarding_login_button), mLoginViewModel.getLoginCommand());
        // The login command tells its listeners only once the server accepted the login.
        mLoginViewModel.getLoginCommand().addCommandListener(new CommandListener() {
            @Override
            public void onAfterInvoke() {
                // false means the welcome step is not shown, because a plain login is not a new
                // account.
                onLoginSuccess(false);
            }
        });

        mSignUpViewModel = new SignUpViewModel();
        mSignUpViewModel.attach(activity);
        // Lets the sign-up flow report its outcome through this fragment's onLoginSuccess and
        // onLoginFailed.
        mSignUpViewModel.setLoginListener(this);
        UiBinder.bind(new EditTextTextProperty((EditText) v.findViewById(R.id.onboarding_sign_up_name)), mSignUpViewModel, SignUpViewModel.NameProperty, BindingMode.TWO_WAY);
        UiBinder.bind(new EditTextTextProperty((EditText) v.findViewById(R.id.onboarding_sign_up_email)), mSignUpViewModel, SignUpViewModel.EmailProperty, BindingMode.TWO_WAY);
        UiBinder.bind(new EditTextTextProperty((EditText) v.findViewById(R.id.onboarding_sign_up_password)), mSignUpViewModel, SignUpViewModel.PasswordProperty, BindingMode.TWO_WAY);
        UiBinder.bind(v, R.id.onboarding_sign_up_validation, "Text", mSignUpViewModel, SignUpViewModel.ValidationMessageProperty, BindingMode.ONE_WAY);
        ((Button) v.findViewById(R.id.onboarding_sign_up_button)).setText(nl.jalnedex.core.R.string.onboarding_sign_up);
        CommandBinder.bind(v.findViewById(R.id.onboarding_sign_up_button), mSignUpViewModel.getSignUpCommand());

        final View loginPanel = v.findViewById(R.id.onboarding_login_panel);
        final View signUpPanel = v.findViewById(R.id.onboarding_sign_up_panel);
        // The two panels swap visibility, so only one form is on screen at a time.
        v.findViewById(R.id.onboarding_show_sign_up).setOnClickListener(view -> {
            loginPanel.setVisibility(View.GONE);
            signUpPanel.setVisibility(View.VISIBLE);
        });
        v.findViewById(R.id.onboarding_show_log_in).setOnClickListener(view -> {
            signUpPanel.setVisibility(View.GONE);
            loginPanel.setVisibility(View.VISIBLE);
        });

        mSocialMessage = (TextView) v.findViewById(R.id.onboarding_social_message);
        v.findViewById(R.id.onboarding_facebook_button).setOnClickListener(view -> logInWithFacebook());
        // Precondition: the host must be an AppCompatActivity, or this cast throws a
        // ClassCastException.
        v.findViewById(R.id.onboarding_google_button).setOnClickListener(view ->
                GoogleSignInWrapper.SignIn((AppCompatActivity) getActivity()));

        // Skipping is only offered on the onboarding screen, unless the caller needs an account.
        View skip = v.findViewById(R.id.onboarding_skip_button);
        // As a dialog, or with hideSkipForNow true in the intent, the button is gone. It shows
        // only on the embedded page when the flag is absent or false.
        boolean hideSkip = getShowsDialog() || activity.getIntent().getBooleanExtra(EXTRA_HIDE_SKIP, false);
        skip.setVisibility(hideSkip ? View.GONE : View.VISIBLE);
        // After a logout this is the only screen left, so skipping opens the main screen as
        // closing after a login does.
        skip.setOnClickListener(view -> {
            if (getActivity().isTaskRoot()) {
                startActivity(new Intent(getActivity(), MainActivity.class));
            }
            getActivity().finish();
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with attach in onCreateView, so a recreated view starts with fresh view models.
        mLoginViewModel.detach();
        mSignUpViewModel.detach();
    }

    private void logInWithFacebook() {
        // Clears an earlier error before the new attempt.
        mSocialMessage.setVisibility(View.GONE);
        FacebookWrapper.getInstance().logInWithReadPermissions(getActivity(), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                BaseApplication app = (BaseApplication) getActivity().getApplication();
                // Exchanges the Facebook token with the account service. IsNewUser then decides
                // whether the host shows the welcome step.
                AccountManager.syncFacebookAccesTokenOnRegister(app, loginResult.getAccessToken().getToken(), new ApiCallback<LoginModel>() {
                    @Override
                    public void onSuccess(LoginModel loginModel) {
                        onLoginSuccess(loginModel.IsNewUser);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // Account-service failures and Facebook errors share one message.
                        showSocialError();
                    }
                });
            }

            // A cancelled Facebook login shows nothing, and the form stays as it was.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                showSocialError();
            }
        });
    }

    private void showSocialError() {
        // The callbacks can arrive after the fragment has left its activity. The check keeps the
        // text view untouched in that case.
        if (isAdded()) {
            mSocialMessage.setText(nl.jalnedex.core.R.string.onboarding_log_in_error_dialog);
            mSocialMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoginSuccess(boolean showWelcomeFragment) {
        // Asynchronous answers may come after the fragment is detached. Without a host, neither
        // the listeners nor the dismiss can run.
        if (!isAdded()) {
            return;
        }
        // The caller sets the target with setTargetFragment. The request code is sent back
        // unchanged, and the data is null.
        Fragment target = getTargetFragment();
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), RESULT_LOGGED_IN, null);
        }
        // OnboardingActivity is such a host; it chooses between the welcome step and closing.
        if (getActivity() instanceof LoginListener) {
            ((LoginListener) getActivity()).onLoginSuccess(showWelcomeFragment);
        }
        if (getShowsDialog()) {
            // Allowing state loss lets the dismiss go through even when the answer arrives after
            // the activity has saved its state.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onLoginFailed(int reason) {
        // The view models already showed why.
    }

    /**
     * Setup is finished by the host's welcome step, so the form ignores it.
     */
    @Override
    public void onSetupFinished() {
    }
}
