/*
 * Lets the user choose a workout target and its value in a dialog, stores it as the Inschrijving
 * on the app's RunData, and then starts or prepares the workout. The factory puts the target code
 * into the arguments. For live tracking it also posts the registration and race as sticky EventBus
 * events, which onCreate consumes; when both are present the dialog runs in live-tracking mode.
 * onCreateView builds the inputs, shows only the panels for the chosen target, fills in starting
 * values and then applies saved target settings on top. Distance and speed are edited in the
 * user's unit and converted to meters and km/h on save, while the target time is kept in seconds
 * in _streefTijd and mirrored by three pickers.
 */
package com.dornevik.eventapp.fragments.workout.setuprun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.BaseActivity;
import com.dornevik.eventapp.activities.WorkoutActivity;
import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.livetracking.models.EventRacesModel;
import com.dornevik.eventapp.ui.adapters.WorkoutSetTargetHeartRateAdapter;

import nl.jalnedex.core.activity.ActivitySubscriptionManager;
import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.api.service.HardloopSpelServiceApi;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.DialogHelpers;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.HardloopspelTegelModel;
import nl.sybelix.common.ui.SpinnerWithLoadingIndicator;
import nl.sybelix.common.util.DateUtil;
import nl.sybelix.common.util.MathUtils;
import nl.sybelix.common.util.ScreenUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * Target codes used throughout are 0 for time with distance and speed, 1 distance, 2 time, 3
 * speed, 4 kcal, 6 heart-rate zone and 7 Hardloopspel; any other code shows no panel.
 */
public class WorkoutSetTargetDialogFragment extends DialogFragment {

    /**
     * Argument key that carries the target code from newInstance to onCreateView.
     */
    private static final String KEY_SELECTED_TARGET = "SelectedTarget";

    private EventApp mApp;

    private ListView listHeartRateZones;
    /**
     * Set only from a sticky event in onCreate; together with mRegistration it decides whether the
     * dialog is in live-tracking mode.
     */
    private EventRacesModel.EventRaceSummary mRace;
    private Registration mRegistration;

    private NumberPicker pickerDurationHours, pickerDurationMinutes, pickerDurationSeconds;
    /**
     * Target code read from the arguments; it stays 0 when no arguments were set.
     */
    private int mSelectedTarget;
    private nl.sybelix.common.ui.NumberPicker txtAfstand, txtKcal, txtSnelheid;
    private TextView labelZonegrenzen;
    private SpinnerWithLoadingIndicator spinnerTegels;
    /**
     * _streefTijd is the target duration in seconds, and _hartslagzone is 1 to 5 once a zone is
     * chosen and 0 before that. Only _hardloopspelTegelId starts at -1, which means no Tegel was
     * chosen; saveDoel rejects that for target 7.
     */
    private int _streefTijd, _hartslagzone, _hardloopspelTegelId = -1;
    private String _hardloopspelTegelNaam;
    private LinearLayout btnContainerForDialog;
    private TargetDialogListener mListener;
    private TextView mDialogTitle;

    private View panelAfstand, panelTijd, panelSnelheid, panelKcal, panelHartslag, panelHardloopspel;

    @Nullable
    public static WorkoutSetTargetDialogFragment newInstance(Activity mActivity, int selectedDoel) {
        WorkoutSetTargetDialogFragment fragment = new WorkoutSetTargetDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_SELECTED_TARGET, selectedDoel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registration and race travel as sticky events instead of arguments. They stay on the bus
     * until this fragment's onCreate removes them, so a second post before that point replaces
     * them.
     */
    public static WorkoutSetTargetDialogFragment newInstance(BaseActivity activity, int doel, Registration registration, EventRacesModel.EventRaceSummary race) {
        WorkoutSetTargetDialogFragment fragment = new WorkoutSetTargetDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_SELECTED_TARGET, doel);
        fragment.setArguments(args);

        EventBus.getDefault().postSticky(registration);
        EventBus.getDefault().postSticky(race);

        return fragment;
    }

    /**
     * Removing the sticky events means each posted pair is consumed by one fragment. If none is
     * present, both fields end up null and dialogForLiveTracking returns false.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_Setup_Workout);

        mRegistration = EventBus.getDefault().removeStickyEvent(Registration.class);
        mRace = EventBus.getDefault().removeStickyEvent(EventRacesModel.EventRaceSummary.class);

    }


    /**
     * Order matters here: the pickers are created first, then the panels and starting values are
     * set, then loadDefaults applies saved values, and the text watchers are attached last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.workout_set_target_fragment, container, false);

        // The pickers must exist before setTimePickerValues is called further down.
        initTimePicker(v);

        AnalyticsWrapper.reportStartScreen("Activity - set target");
        Point size = ScreenUtil.getScreenSize(getActivity());
        // Keeps the dialog at least 80% of the screen width, for example 864 px on a screen 1080
        // px wide.
        v.setMinimumWidth((int) (size.x * 0.8));

        Bundle arguments = getArguments();
        if (arguments != null) {
            mSelectedTarget = arguments.getInt(KEY_SELECTED_TARGET);
        }

        mApp = (EventApp) getActivity().getApplication();

        mDialogTitle = (TextView) v.findViewById(R.id.workout_set_target_fragment_title);
        // mRace is non-null here because dialogForLiveTracking checks both fields.
        if (dialogForLiveTracking()) {
            mDialogTitle.setText("Set a goal to get the best result for the " + mRace.Name);
        }

        this.panelAfstand = v.findViewById(R.id.panelAfstand);
        this.panelTijd = v.findViewById(R.id.panelTijd);
        this.panelSnelheid = v.findViewById(R.id.panelSnelheid);
        this.panelKcal = v.findViewById(R.id.panelKcal);
        this.panelHartslag = v.findViewById(R.id.panelHartslag);
        this.panelHardloopspel = v.findViewById(R.id.panelHardloopspel);

        txtAfstand = (nl.sybelix.common.ui.NumberPicker) v.findViewById(R.id.txtAfstand);
        txtKcal = (nl.sybelix.common.ui.NumberPicker) v.findViewById(R.id.txtKcal);
        txtSnelheid = (nl.sybelix.common.ui.NumberPicker) v.findViewById(R.id.txtSnelheid);
        labelZonegrenzen = (TextView) v.findViewById(R.id.labelZonegrenzen);
        spinnerTegels = (SpinnerWithLoadingIndicator) v.findViewById(R.id.spinnerTegel);


        TextView lblSetTargetDistanceUnit = (TextView) v.findViewById(R.id.lblSetTargetDistanceUnit);
        TextView lblSetTargetSpeedUnit = (TextView) v.findViewById(R.id.lblSetTargetSpeedUnit);
        // The unit labels follow the same metric setting that loadDefaults and saveDoel use for
        // conversion.
        lblSetTargetDistanceUnit.setText(mApp.getSettings().speedUnitIsMetric() ? getString(nl.sybelix.common.R.string.kilometers_short) : getString(nl.sybelix.common.R.string.miles_short));
        lblSetTargetSpeedUnit.setText(mApp.getSettings().speedUnitIsMetric() ? getString(nl.sybelix.common.R.string.speed_metric_abbr) : getString(nl.sybelix.common.R.string.speed_imperial_abbr));

        txtAfstand.setAllowDecimalSeparator(true);
        txtKcal.setAllowDecimalSeparator(false);
        txtKcal.setValue(100);
        txtSnelheid.setAllowDecimalSeparator(true);

        spinnerTegels.setText("Bezig met zoeken locatie...");
        // A selection stores the spinner item id as the Tegel id and the item's Naam, and saveDoel
        // saves both; until a selection happens the id stays -1.
        spinnerTegels.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                _hardloopspelTegelId = (int) id;
                HardloopspelTegelModel.HardloopspelTegel tegel = (HardloopspelTegelModel.HardloopspelTegel) parent.getItemAtPosition(pos);
                _hardloopspelTegelNaam = tegel.Naam;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        this.listHeartRateZones = (ListView) v.findViewById(R.id.workout_set_target_listview_heartrate_zones);
        this.listHeartRateZones.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.listHeartRateZones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions start at 0 while zones start at 1, so position 2 becomes zone 3.
                _hartslagzone = position + 1;
                showHartslaggrenzen();
            }
        });

        WorkoutSetTargetHeartRateAdapter zoneAdapter = new WorkoutSetTargetHeartRateAdapter(getActivity(), getResources().getStringArray(R.array.doel_hartslagzones_names));
        ArrayAdapter.createFromResource(getActivity(), R.array.doel_hartslagzones_names,
                R.layout.workout_set_target_heart_rate_list_item);

        listHeartRateZones.setAdapter(zoneAdapter);
        // With _hartslagzone still 0, this call leaves the label empty.
        showHartslaggrenzen();

        showDoelInstellingen(mSelectedTarget);

        // standaardwaardes instellen
        _streefTijd = 1 * 60 * 60;
        int snelheid = 10;//kilometer /uur
        int afstand = 10;//kilometer

        // Activity type 2 gets its own starting values of 1800 s, speed 30 and distance 15, in
        // place of 3600 s, 10 and 10.
        if (mApp.getSettings().getActiviteit() == 2) {
            _streefTijd = 30 * 60;
            snelheid = 30; //km per uur
            afstand = 15; // kilometer
        }

        // An existing registration with a distance replaces the distance and derives the time from
        // it at the default speed. The cast truncates, so 21097 m in metric gives 21.097 and then
        // 21. loadDefaults below replaces distance and speed again; the time survives only when no
        // saved time exists.
        if (mApp.getRunData().hasInschrijving() && mApp.getRunData().getInschrijving().AfstandInMeters > 0) {
            afstand = (int) (mApp.getRunData().getInschrijving().AfstandInMeters / (mApp.getSettings().speedUnitIsMetric() ? 1000f : 1609.34f));
            _streefTijd = MathUtils.round(RunData.calculateTimeFromDistanceAndSpeed(mApp.getRunData().getInschrijving().AfstandInMeters, snelheid));
        }

        txtSnelheid.setValue(snelheid);
        txtAfstand.setValue(afstand);
        setTimePickerValues(_streefTijd);


        setupBottomButtons(v);
        // Runs after the starting values and overrides distance, speed and kcal. It overrides the
        // time only when a saved time exists, and it also checks a heart-rate zone.
        loadDefaults();

        // Attached only after every value above has been set in code.
        setInputListeners();

        return v;
    }


    /**
     * A distance edit recomputes the speed from the current target time. A speed edit recomputes
     * the time, which updateTijd does only for target 0.
     */
    private void setInputListeners() {
        txtAfstand.getTextEditor().addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSnelheid();
            }
        });
        txtSnelheid.getTextEditor().addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateTijd();
            }
        });
    }


    /**
     * Hours go up to 12 and minutes and seconds up to 59, each shown with two digits.
     */
    private void initTimePicker(View v) {
        pickerDurationHours = (NumberPicker) v.findViewById(R.id.workout_set_time_hours);
        pickerDurationMinutes = (NumberPicker) v.findViewById(R.id.workout_set_time_minutes);
        pickerDurationSeconds = (NumberPicker) v.findViewById(R.id.workout_set_time_seconds);

        pickerDurationHours.setMaxValue(12);
        pickerDurationMinutes.setMaxValue(59);
        pickerDurationSeconds.setMaxValue(59);

        NumberPicker.Formatter sharedFormatter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Pads with a zero to two digits, so 5 shows as 05.
                return String.format("%1$02d", value);
            }
        };

        NumberPicker.OnValueChangeListener sharedTimePickerListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Adds the three pickers up in seconds, for example 1 h 5 min 30 s gives 3930,
                // then writes the split back so all pickers match _streefTijd.
                _streefTijd = (pickerDurationHours.getValue() * 3600) + (pickerDurationMinutes.getValue() * 60) + (pickerDurationSeconds.getValue());
                setTimePickerValues(_streefTijd);
            }
        };

        // Assign the formatter and the listener to every picker
        pickerDurationHours.setFormatter(sharedFormatter);
        pickerDurationMinutes.setFormatter(sharedFormatter);
        pickerDurationSeconds.setFormatter(sharedFormatter);
        pickerDurationHours.setOnValueChangedListener(sharedTimePickerListener);
        pickerDurationMinutes.setOnValueChangedListener(sharedTimePickerListener);
        pickerDurationSeconds.setOnValueChangedListener(sharedTimePickerListener);
    }

    private void setTimePickerValues(int streefTijd) {
        // Indexes 0, 1 and 2 of the result are read as hours, minutes and seconds.
        int[] time = DateUtil.timeConversion(streefTijd);
        pickerDurationHours.setValue(time[0]);
        pickerDurationMinutes.setValue(time[1]);
        pickerDurationSeconds.setValue(time[2]);
    }

    private void setupBottomButtons(View v) {
        btnContainerForDialog = (LinearLayout) v.findViewById(R.id.workout_set_target_dialog_buttons);

        /*
         * Confirm settings, save and start running
         */
        View.OnClickListener sharedGoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target code is appended, so target 3 reports activity_setup_target_submit3.
                AnalyticsWrapper.sendButtonPressEvent("activity_setup_target_submit" + mSelectedTarget); // append target to compare between different types

                saveDoel();
                dismiss();
            }
        };

        btnContainerForDialog.setVisibility(View.VISIBLE);

        Button dialogGoButton = (Button) v.findViewById(R.id.workout_set_target_dialog_buttons_go);
        Button dialogDropButton = (Button) v.findViewById(R.id.workout_set_target_dialog_buttons_drop);

        //only show drop button when this target is already set
        dialogDropButton.setVisibility(((mApp.getRunData().getInschrijving() != null) && (mApp.getRunData().getInschrijving().getDoel() == mSelectedTarget)) ? View.VISIBLE : View.INVISIBLE);

        dialogGoButton.setOnClickListener(sharedGoListener);
        dialogDropButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resets the Inschrijving in RunData before notifying the listener.
                mApp.getRunData().resetInschrijving();
                if (mListener != null) {
                    mListener.onTargetDropped();
                }
                dismiss();
            }

        });

        // In live-tracking mode the confirm button reads as done, because saveDoel then only
        // dismisses the dialog instead of opening WorkoutActivity.
        if (dialogForLiveTracking()) {
            dialogGoButton.setText(getString(nl.jalnedex.core.R.string.done));
        }
    }

    /**
     * Saved values from TargetSettingsHelper are keyed by target code: 1 distance, 2 time, 3
     * speed, 4 kcal and 6 zone. A value of 0 means nothing was saved. Everything here is skipped
     * when the fragment has no activity.
     */
    private void loadDefaults() {

        final float default_doelafstand = 10.0f;
        final float default_doelsnelheid = 10.0f;
        final float default_doelkcal = 100.0f;

        Context context = getActivity();
        if (context != null) {
            final float possibleAfstand = TargetSettingsHelper.getTargetSetting(context, 1);
            final float possibleTime = TargetSettingsHelper.getTargetSetting(context, 2);
            float possibleSpeed = TargetSettingsHelper.getTargetSetting(context, 3);
            final float possibleCalories = TargetSettingsHelper.getTargetSetting(context, 4);
            final float possibleHeartRate = TargetSettingsHelper.getTargetSetting(context, 6);

            // Meters per display unit: 1000 for kilometers and 1609.34 for miles.
            float unit = mApp.getSettings().speedUnitIsMetric() ? 1000f : 1609.34f;

            float newValue;
            if (dialogForLiveTracking()) {

                // Live tracking takes the race distance instead; 21097 m in metric gives 21.1,
                // which Math.round below turns into 21.
                newValue = (float) MathUtils.roundWithDecimals(mRace.DistanceInM / unit, 1);

            } else {
                // The saved distance is in meters, so 5000 gives 5.0 km, while the default of 10
                // is already in display units.
                newValue = possibleAfstand == 0 ? default_doelafstand : possibleAfstand / unit;
            }

            this.txtAfstand.setValue(Math.round(newValue));

            // Without a saved time, _streefTijd keeps the value set in onCreateView.
            if (possibleTime != 0) _streefTijd = MathUtils.round(possibleTime);
            setTimePickerValues(_streefTijd);

            // stored speed is in km/h; convert to mph for imperial units
            if (!mApp.getSettings().speedUnitIsMetric()) {
                possibleSpeed *= 0.6213f;
            }
            // The zero check comes after conversion, and conversion keeps 0 at 0; the default of
            // 10 is not converted. For example, a saved 10 km/h in imperial becomes 6.213 and
            // shows as 6.
            this.txtSnelheid.setValue(possibleSpeed == 0 ? default_doelsnelheid : Math.round(possibleSpeed));
            this.txtKcal.setValue(possibleCalories == 0 ? default_doelkcal : possibleCalories);

            // A saved zone of 1 to 5 maps to list position 0 to 4. With nothing saved, position 2
            // (zone 3) is checked.
            int option = possibleHeartRate == 0 ? 2 : (int) possibleHeartRate - 1;
            this.listHeartRateZones.setItemChecked(option, true);
            _hartslagzone = option + 1;
        }
    }

    /**
     * Hides every panel, then shows those for the given target; an unknown code leaves them all
     * hidden. For target 0 in live tracking only the time panel shows, since the race supplies the
     * distance.
     */
    public void showDoelInstellingen(int doel) {
        this.panelAfstand.setVisibility(View.GONE);
        this.panelTijd.setVisibility(View.GONE);
        this.panelSnelheid.setVisibility(View.GONE);
        this.panelKcal.setVisibility(View.GONE);
        this.panelHartslag.setVisibility(View.GONE);
        this.panelHardloopspel.setVisibility(View.GONE);

        if (doel == 0) { // toon tijd, afstand & snelheid
            this.panelTijd.setVisibility(View.VISIBLE);
            this.panelAfstand.setVisibility(!dialogForLiveTracking() ? View.VISIBLE : View.GONE);
            this.panelSnelheid.setVisibility(!dialogForLiveTracking() ? View.VISIBLE : View.GONE);
        } else if (doel == 1) {

            this.panelAfstand.setVisibility(View.VISIBLE);

        } else if (doel == 2) { // Om de tijd te halen

            this.panelTijd.setVisibility(View.VISIBLE);

        } else if (doel == 3) { // Op snelheid

            this.panelSnelheid.setVisibility(View.VISIBLE);

        } else if (doel == 4) { // Gedurende kCal

            this.panelKcal.setVisibility(View.VISIBLE);

        } else if (doel == 6) { // Op hartslagzone

            this.panelHartslag.setVisibility(View.VISIBLE);

        } else if (doel == 7) { // Hardloopspel
            this.panelHardloopspel.setVisibility(View.VISIBLE);
            if (!this.spinnerTegels.isLoaded()) {
            }
        }
    }

    /**
     * Shows the chosen zone as a heart-rate range from its lower bound to one below the next
     * zone's lower bound, so 130 and 150 give 130 - 149; zone 5 ends at the maximum heart rate. A
     * zone outside 1 to 5, or a null lower bound for the chosen zone, gives empty text.
     */
    private void showHartslaggrenzen() {
        String grenzen = "";
        if (_hartslagzone == 1 && mApp.getSettings().getHartslagzone1Lower() != null)
            grenzen = mApp.getSettings().getHartslagzone1Lower() + " - " + (mApp.getSettings().getHartslagzone2Lower() - 1);
        if (_hartslagzone == 2 && mApp.getSettings().getHartslagzone2Lower() != null)
            grenzen = mApp.getSettings().getHartslagzone2Lower() + " - " + (mApp.getSettings().getHartslagzone3Lower() - 1);
        if (_hartslagzone == 3 && mApp.getSettings().getHartslagzone3Lower() != null)
            grenzen = mApp.getSettings().getHartslagzone3Lower() + " - " + (mApp.getSettings().getHartslagzone4Lower() - 1);
        if (_hartslagzone == 4 && mApp.getSettings().getHartslagzone4Lower() != null)
            grenzen = mApp.getSettings().getHartslagzone4Lower() + " - " + (mApp.getSettings().getHartslagzone5Lower() - 1);
        if (_hartslagzone == 5 && mApp.getSettings().getHartslagzone5Lower() != null)
            grenzen = mApp.getSettings().getHartslagzone5Lower() + " - " + mApp.getSettings().getMaxHartslag();
        labelZonegrenzen.setText(grenzen);
    }

    /*
     * Valideren de ingevoerde waardes en het doel op te slaan.
     */
    protected void saveDoel() {
        // The Hardloopspel target needs a chosen Tegel; returning here stores nothing.
        if (mSelectedTarget == 7 && _hardloopspelTegelId == -1) {
            DialogHelpers.showMessagebox(getActivity(), "Selecteer tegel", "Selecteer je doeltegel.");
            return;
        }

        // Reuses the current Inschrijving, so any fields not set below keep their values.
        Inschrijving doelInscrijving = mApp.getRunData().getInschrijving();
        if (doelInscrijving == null)
            doelInscrijving = new Inschrijving();

        // Wat moet opgeslagen worden?
        doelInscrijving.StreeftijdInSecondes = this._streefTijd;
        // Every value is stored whatever the target is; for example, 5 miles becomes 8046.72 and
        // is rounded to whole meters.
        doelInscrijving.AfstandInMeters = mApp.getSettings().speedUnitIsMetric() ? MathUtils.round(txtAfstand.getValue() * 1000f) : MathUtils.round(txtAfstand.getValue() * 1609.344f); // afstand is ingevuld in km of miles; sla op in meters
        doelInscrijving.DoelKcal = MathUtils.round(txtKcal.getValue());
        // For example, 6 mph is stored as about 9.66.
        doelInscrijving.DoelSnelheid = mApp.getSettings().speedUnitIsMetric() ? txtSnelheid.getValue() : (txtSnelheid.getValue() * 1.6093439f); // opgeslagen waarde is per uur; omrekening naar kilometer.
        // Holds the checked zone, also when it was pre-checked and not clicked in this dialog.
        doelInscrijving.DoelHartslagZone = this._hartslagzone; // range 1-5
        doelInscrijving.DoelHardloopspelTegelId = this._hardloopspelTegelId;
        doelInscrijving.DoelHardloopspelTegel = this._hardloopspelTegelNaam;
        doelInscrijving.DoelHardloopspelFixedTegelId = true;
        // setDoel records which of the stored values is the active target.
        doelInscrijving.setDoel(mSelectedTarget);

        // Kept in RunData and also saved, so loadDefaults offers the same values the next time the
        // dialog opens.
        mApp.getRunData().setInschrijving(doelInscrijving);
        TargetSettingsHelper.saveTargetSetting(getActivity(), doelInscrijving);

        // The listener hears about the saved target before any navigation starts.
        if (mListener != null) {
            mListener.onTargetSet();
        }

        if (mSelectedTarget == 7) {
            // keep the activity: the dialog is dismissed before the callback arrives
            final Activity activity = getActivity();
            // vraag statistieken van tegel op, dan door naar trainscherm
            HardloopSpelServiceApi.GetHardloopspelTegelStand(_hardloopspelTegelId, new ApiCallback<HardloopspelTegelModel>() {
                // A null model skips loading the standing, but WorkoutActivity is still opened.
                @Override
                public void onSuccess(HardloopspelTegelModel hardloopspelTegelModel) {
                    // load returned data to HardloopSpelManager
                    if (hardloopspelTegelModel != null)
                        mApp.getHardloopspelManager().loadTegelstand(hardloopspelTegelModel);

                    // doorsturen naar trainscherm
                    if (activity != null) {
                        Intent intent = new Intent().setClass(activity, WorkoutActivity.class);
                        activity.startActivity(intent);
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    // Uses the activity captured before the request was sent.
                    DialogHelpers.showGeenInternet(activity);
                }
            });

        } else {
            // Doel goedgekeurd; maar moet nog gestart worden.
            ActivitySubscriptionManager.getInstance().notifyPrepareTraining();
            // Outside live tracking the workout screen opens; FLAG_ACTIVITY_SINGLE_TOP reuses a
            // WorkoutActivity already at the top of the stack instead of adding another.
            if (!dialogForLiveTracking()) {
                Intent intent = new Intent().setClass(getActivity(), WorkoutActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

            } else {
                // dismiss the fragment
                dismiss();
            }

        }
    }


    /**
     * Converts the shown distance to meters with the display unit, so 5 miles gives 8046.7 m, and
     * passes it with _streefTijd to RunData.calculateSpeed. The result is rounded to two decimals.
     */
    protected void updateSnelheid() {
        float unit = mApp.getSettings().speedUnitIsMetric() ? 1000f : 1609.34f;

        float speed = RunData.calculateSpeed(txtAfstand.getValue() * unit, this._streefTijd);
        txtSnelheid.setValue((float) MathUtils.roundWithDecimals(speed, 2));
    }

    protected void updateTijd() {

        // Only target 0 shows time, distance and speed together, so every other target keeps the
        // time as it was set.
        if (mSelectedTarget == 0) {
            int secondes = MathUtils.round(RunData.calculateTimeFromDistanceAndSpeed(txtAfstand.getValue() * 1000f, txtSnelheid.getValue()));
            _streefTijd = secondes;
            setTimePickerValues(_streefTijd);
        }

    }

    /**
     * Live-tracking mode needs both the registration and the race from the sticky events.
     */
    private boolean dialogForLiveTracking() {
        return mRegistration != null && mRace != null;
    }

    /**
     * Optional; when no listener is set, both callbacks are skipped.
     */
    public void setTargetListener(TargetDialogListener listener) {
        this.mListener = listener;
    }

    /**
     * onTargetSet fires after the target is stored and before any navigation, and onTargetDropped
     * fires after the Inschrijving is reset.
     */
    public interface TargetDialogListener {
        void onTargetSet();

        void onTargetDropped();

    }
}
