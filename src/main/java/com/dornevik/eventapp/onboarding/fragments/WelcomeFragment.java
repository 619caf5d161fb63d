/*
 * Runs the welcome step of onboarding, where the user picks a language, a measurement unit, speed
 * or pace display and a gender, and may enter a bib tag. Each choice is stored in local settings
 * or the app locale where applicable and is also queued as a profile-field update. The queue holds
 * at most one update per field, because AddProfileUpdateToList drops any earlier entry for the
 * same field before appending. onCreateView wires every listener before setDefaultUi runs, so the
 * radio defaults it checks pass through the same listeners and are queued too. Pressing the accept
 * button sends the whole queue in one account-service call, and both outcomes end with the host's
 * onSetupFinished; onStop cancels a call still in flight.
 */
package com.dornevik.eventapp.onboarding.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import nl.jalnedex.core.api.service.AccountServiceApi;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.UserProfileUpdate;
import nl.sybelix.common.interfaces.LoginListener;

import retrofit2.Call;

/**
 * In case of errors do not fail all the other actions in the onboarding flow. So which means there will be no error, but just the success action.
 * But still keep the logging of the error.
 */

public class WelcomeFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

    private static final String TAG = "WelcomeFragment";
    private ArrayAdapter<CharSequence> languageAdapter;
    private static final String JUST_REGISTERED = "JustRegistered";

    private Spinner languageSpinner;
    private ProgressBar welcomeProgressBar;
    /**
     * Pending profile updates, at most one per field, filled by the selection listeners and sent
     * together when the accept button is pressed.
     */
    private List<UserProfileUpdate> UserProfileUpdatesList = new ArrayList<>();
    /**
     * Kept so onStop can cancel the upload; stays null until the accept button is pressed.
     */
    private Call updateUserProfileCall;
    /**
     * Host activity, set in onAttach and told through onSetupFinished once the upload ends,
     * whether it succeeded or failed.
     */
    private LoginListener mLoginListener = null;
    private EditText bibTagText;
    private String[] shortCodeArray;
    private int[] lcidArray;
    private EventApp mApp;

    private boolean mJustRegistered = true;

    public static WelcomeFragment newInstance(boolean justRegistered)
    {
        WelcomeFragment f = new WelcomeFragment();

        Bundle args = new Bundle();
        args.putBoolean(JUST_REGISTERED, justRegistered);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);

        // The host activity must implement LoginListener, otherwise this cast throws
        // ClassCastException as soon as the fragment attaches.
        this.mLoginListener = (LoginListener) activity;

        mApp = (EventApp)activity.getApplication();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.onboarding_welcome_fragment,
                container, false);

        AnalyticsWrapper.reportStartScreen(getString(nl.sybelix.common.R.string.analytics_screen_welcome));

        Bundle args = getArguments();
        if(args != null)
            mJustRegistered = args.getBoolean(JUST_REGISTERED);

        view.findViewById(R.id.accept_terms_button).setOnClickListener(v -> {

            if (v.getId() == R.id.accept_terms_button) {
                // Disabling the button stops a second tap from starting a second upload while the
                // first is pending. Neither callback re-enables it, since both hand control to
                // onSetupFinished.
                v.setEnabled(false);
                welcomeProgressBar.setVisibility(View.VISIBLE);

                // The request carries the queued updates list with whatever fields the user has
                // touched plus the queued defaults; an empty list is sent as is.
                updateUserProfileCall = AccountServiceApi.UpdateUserProfile(UserProfileUpdatesList, new ApiCallback<GenericModel>() {
                    @Override
                    public void onSuccess(GenericModel genericModel) {
                        welcomeProgressBar.setVisibility(View.GONE);
                        Log.i(TAG, genericModel.toString());
                        mLoginListener.onSetupFinished();
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        welcomeProgressBar.setVisibility(View.GONE);
                        Log.e(TAG, "Error tijdens posten welcome data.", error);
                        mLoginListener.onSetupFinished();
                    }
                });
            }
        });

        // Loaded before the spinner and setDefaultUi are set up, because both index into these
        // arrays by spinner position.
        shortCodeArray = mApp.getResources().getStringArray(com.sybelix.trainingplans.R.array.languages_values);
        lcidArray = mApp.getResources().getIntArray(com.sybelix.trainingplans.R.array.languages_lcid);

        welcomeProgressBar = (ProgressBar) view.findViewById(R.id.onboarding_welcome_progressbar);

        RadioGroup measurementRadioGroup = (RadioGroup) view.findViewById(R.id.radio_group_measurement);
        measurementRadioGroup.setOnCheckedChangeListener(this);

        RadioGroup speedPaceRadioGroup = (RadioGroup) view.findViewById(R.id.radio_group_speed_or_pace);
        speedPaceRadioGroup.setOnCheckedChangeListener(this);

        RadioGroup genderRadioGroup = (RadioGroup) view.findViewById(R.id.radio_group_gender);
        genderRadioGroup.setOnCheckedChangeListener(this);

        languageSpinner = (Spinner) view.findViewById(R.id.spinner_language);

        // The visible language names come from a separate resource array, so position n in the
        // spinner maps to shortCodeArray[n] and lcidArray[n]; all three arrays must list the
        // languages in the same order.
        languageAdapter = ArrayAdapter.createFromResource(getActivity(),  nl.jalnedex.core.R.array.languages_entries, R.layout.onboarding_welcome_spinner_item);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        languageSpinner.setAdapter(languageAdapter);
        // On each selection the LCID at that position is queued as text for the language field,
        // and the app locale switches to the matching short code. For example, position 2 queues
        // lcidArray[2] + "" and sets new Locale(shortCodeArray[2]).
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // An item was selected. You can retrieve the selected item in parent
                AddProfileUpdateToList(UserProfileUpdate.UserProfileField.Language, lcidArray[position]+"");  // in 'de lijst' zijn het de shortCode. De server heeft een lcid nummer nodig.

                //ook gelijk de eventapp taal op veranderen
                mApp.setLocale(new Locale(shortCodeArray[position]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        bibTagText = (EditText) view.findViewById(R.id.bib_tag_text);
        bibTagText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke replaces the queued start-number update, so only the final text
                // is sent. Clearing the field queues an empty string.
                AddProfileUpdateToList(UserProfileUpdate.UserProfileField.StartNumber, s.toString());
            }
        });

        // Must run after the listeners are attached, so that each radio button it checks fires
        // onCheckedChanged and queues that default.
        setDefaultUi(view);

        return view;
    }

    /**
     * Sets the defaults. Pace versus speed comes from stored settings, and the unit system and
     * language come from the event configuration. Gender gets no default, so nothing is queued for
     * it until the user picks one.
     */
    private void setDefaultUi(View view) {
        // Pace or speed

        if (mApp.getSettings().showSnelheidInPace()) {
            ((RadioButton) view.findViewById(R.id.radio_pace)).setChecked(true);
        } else {
            ((RadioButton) view.findViewById(R.id.radio_speed)).setChecked(true);
        }

        // Measurement - and language - default values come from the event configuration
        EventConfigurationModel.AppConfigModel configModel = ConfigManager.getInstance().getEventConfigurationModel().Configuration;
        if (configModel != null) {
            // UnitSystem 1 selects metric, and every other value selects imperial.
            if (configModel.UnitSystem == 1) { // Metric
                ((RadioButton) view.findViewById(R.id.radio_metric)).setChecked(true);
            } else {
                ((RadioButton) view.findViewById(R.id.radio_imperial)).setChecked(true);
            }

            // The LCIDs are boxed into a list so indexOf can find the configured default LCID; the
            // index it returns is used as the spinner position.
            List<Integer> intList = new ArrayList<Integer>();
            for(int lcid : lcidArray) {
                intList.add(lcid);
            }

            languageSpinner.setSelection(intList.indexOf(configModel.DefaultLCID));
        }
    }

    @Override
    public Toolbar getToolbar()
    {
        return null;
    }

    @Override
    public String getActionBarTitle() {
        // Fills the template's welcome and eventname placeholders, taking the event name from the
        // current event configuration.
        String welcomeString = StringFormatter.fromResource(this.getContext(), R.string.onboarding_event_welcome_actionbar_title_template)
                .with("welcome", this.getString(R.string.onboarding_event_welcome_actionbar_title_1))
                .with("eventname", ConfigManager.getInstance().getEventConfigurationModel().Configuration.Name)
                .toString();
        return welcomeString;
    }

    @Override
    public int getActionBarConfig() {
        return 1;
    }

    private void selectGender(boolean isMaleSelected){
        mApp.getSettings().setIsMan(isMaleSelected);
        // Updates carry string values, so the gender code is concatenated with "".
        AddProfileUpdateToList(UserProfileUpdate.UserProfileField.Gender, isMaleSelected ? UserProfileUpdate.Gender.Male.getValue() + "" : UserProfileUpdate.Gender.Female.getValue() + "");
    }

    private void selectMeasurementUnit(boolean isMetricSelected) {
        mApp.getSettings().speedUnitIsMetric(isMetricSelected);
        // Profile values are strings. PreferredUnit is "1" for metric and "2" for imperial, which
        // matches UnitSystem 1 meaning metric in setDefaultUi.
        AddProfileUpdateToList(UserProfileUpdate.UserProfileField.PreferredUnit, isMetricSelected ? "1" : "2");
    }

    private void selectPaceOrSpeed(boolean isPaceSelected) {
        mApp.getSettings().snelheidInPace(isPaceSelected);
        // SpeedKind uses "2" for pace and "1" for speed, the reverse pairing of the unit codes.
        AddProfileUpdateToList(UserProfileUpdate.UserProfileField.SpeedKind, isPaceSelected ? "2" : "1");
    }

    /**
     * Helper methode om UserProfileUpdate (voorzien van de juiste data) aan voor profiel update methode in de AccountServiceApi toe te voegen.
     * @param userProfileField het te updaten veld
     * @param userProfileValue de waarde waarnaar het veld geupdate moet worden
     */
    private void AddProfileUpdateToList(UserProfileUpdate.UserProfileField userProfileField, String userProfileValue){

        // Loop through list en verwijder de object als deze gelijk is aan userProfileField (laatste wijziging wordt dus gebruikt)
        Iterator<UserProfileUpdate> iterator = UserProfileUpdatesList.iterator();
        while (iterator.hasNext()) {
            UserProfileUpdate curr = iterator.next();
            if(curr.Field == userProfileField){
                iterator.remove();
            }
        }

        //voeg nu de nieuwe UserProfileUpdate toe.
        UserProfileUpdatesList.add(new UserProfileUpdate(userProfileField, userProfileValue));
    }


    /**
     * All three radio groups share this listener, and each checked id leads to one select call.
     * For example, checking radio_imperial calls selectMeasurementUnit(false), which stores
     * imperial locally and queues PreferredUnit "2". An id that matches none of the buttons, such
     * as the -1 reported when a group is cleared, changes nothing.
     */
    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {

        if (checkedId == R.id.radio_metric) {
            selectMeasurementUnit(true);
        }
        if (checkedId == R.id.radio_imperial) {
            selectMeasurementUnit(false);
        }
        if (checkedId == R.id.radio_speed) {
            selectPaceOrSpeed(false);
        }
        if (checkedId == R.id.radio_pace) {
            selectPaceOrSpeed(true);
        }

        if (checkedId == R.id.radio_male) {
           selectGender(true);
        }
        if (checkedId == R.id.radio_female) {
            selectGender(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();


        // Cancels an upload that is still in flight when the fragment stops. Before the accept
        // button is pressed the field is null and this step is skipped.
        if(updateUserProfileCall != null)
            updateUserProfileCall.cancel();
    }
}
