/*
 * Step one of bib claiming: the runner enters a bib number, or a family name when the event has no
 * bibs, and picks a birth date in DatePickerFragment. The form is prefilled from the claim stored
 * by BibClaimManager. Pressing next validates both fields and calls the connect-bib endpoint. On
 * an accepted answer the claim is saved, the external id goes to the onboarding listener and
 * BibClaimGpsFragment replaces this screen. Otherwise the server's status text or the error
 * message is shown on the form, and a pending request is cancelled in onStop.
 */
package com.dornevik.eventapp.bibclaim;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.EventRetrofitApiClient;
import com.dornevik.eventapp.api.models.BibConnectModel;
import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.bibclaim.base.BibClaimBaseFragment;
import com.dornevik.eventapp.livetracking.models.BibClaim;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.util.StringUtil;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import retrofit2.Call;

public class BibNumberFragment extends BibClaimBaseFragment {

    /**
     * Current bib text; null means nothing is entered. Prefill and the TextWatcher keep it in step
     * with the field.
     */
    private String mBibTag;
    /**
     * Starting value for the date picker, 1 January 1980; it counts as entered only once the date
     * field shows text.
     */
    public LocalDate mDateOfBirth = new LocalDate()
            .withMonthOfYear(1)
            .withDayOfMonth(1)
            .withYear(1980);

    private LinearLayout mLoadingContainer;
    private LinearLayout mFormContainer;

    private EditText mDateOfBirthEditText;
    private EditText mBibEditText;
    private TextView mBibFormErrorTextView;
    private Button mNextButton;

    /**
     * ISO yyyy-MM-dd formatter used to show the chosen date in the field.
     */
    private DateTimeFormatter fmt;
    private Call<BibConnectModel> connectBibCall;
    /**
     * False makes the field ask for a family name and changes the wording of server error
     * messages.
     */
    boolean areBibsAvailable;

    /**
     * The flag travels in the arguments bundle, which the framework keeps when the fragment is
     * recreated.
     */
    public static BibNumberFragment newInstance(boolean areBibsAvailable) {
        BibNumberFragment fragment = new BibNumberFragment();
        Bundle args = new Bundle();
        args.putBoolean("areBibAvailable", areBibsAvailable);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.race_onboarding_bib_fragment, null);
        fmt = ISODateTimeFormat.date().withLocale(EventApp.getApp().getLocale());

        mFormContainer = (LinearLayout) v.findViewById(R.id.race_onboarding_bib_form_layout);
        mLoadingContainer = (LinearLayout) v.findViewById(R.id.race_onboarding_bib_loading_layout);

        mDateOfBirthEditText = (EditText) v.findViewById(R.id.race_onboarding_dob_input);
        // TYPE_NULL keeps the keyboard from typing into this field, so the date comes only from
        // the picker.
        mDateOfBirthEditText.setInputType(InputType.TYPE_NULL);

        mBibEditText = (EditText) v.findViewById(R.id.race_onboarding_bib_number_input);
        TextInputLayout mBibEditTextLayout =(TextInputLayout)v.findViewById(R.id.race_onboarding_bib_number_input_layout);

        Bundle args = getArguments();

        if (args != null ) {
            // A missing key defaults to true, which keeps the normal bib number hint.
            areBibsAvailable = args.getBoolean("areBibAvailable", true);
            if(!areBibsAvailable){
                mBibEditTextLayout.setHint(getString(R.string.onboarding_bibnumber_enterfamilyname));
            }
        }

        mBibFormErrorTextView = (TextView) v.findViewById(R.id.race_onboarding_form_error_textview);

        mNextButton = (Button) v.findViewById(R.id.race_onboarding_bib_next_button);

        setStep(1);
        setToolbar((Toolbar) v.findViewById(R.id.race_onboarding_toolbar));
        // Runs after every view above is looked up, because prefill and the listeners use them.
        setupScreenForBibRegistration();

        AnalyticsWrapper.reportStartScreen("Bib claim - number");

        return v;
    }

    /**
     * While loading the form is made INVISIBLE, so it keeps its space; when loading ends the
     * spinner is made GONE.
     */
    private void showLoading(boolean showLoading) {
        if (showLoading) {
            mFormContainer.setVisibility(View.INVISIBLE);
            mLoadingContainer.setVisibility(View.VISIBLE);
        }
        else {
            mLoadingContainer.setVisibility(View.GONE);
            mFormContainer.setVisibility(View.VISIBLE);
        }
    }

    private void setupScreenForBibRegistration() {
        // Prefill runs before the TextWatcher is added, so its setText does not reach the watcher
        // and mBibTag is assigned directly instead.
        tryPrefillFromSettings();
        mDateOfBirthEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // When the field gains focus, any open keyboard is hidden before the picker is
                    // shown.
                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                    showDatePickerDialog();
                }
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryGoToNextScreen();
                AnalyticsWrapper.sendButtonPressEvent("bib_claim_number_click_on_next");
            }
        });

        // A click also opens the picker, since a field that already has focus gets no new focus
        // change.
        mDateOfBirthEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        mBibEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text clears the tag, so an emptied field counts as a missing bib.
                if (StringUtil.isNotNullOrEmpty(s.toString())) {
                    mBibTag = s.toString();
                } else {
                    mBibTag = null;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void tryPrefillFromSettings() {
        int eventId = EventApp.getApp().getEventId();
        // Null when no claim is stored for this event, which leaves the field empty.
        this.mBibTag = BibClaimManager.getBibTag(getContext(), eventId);
        LocalDate dateOfBirth = BibClaimManager.getBirthDate(getContext(), eventId);

        if (mBibTag != null) {
            mBibEditText.setText(mBibTag);
        }
        if (dateOfBirth != null) {
            mDateOfBirth = dateOfBirth;
            mDateOfBirthEditText.setText(mDateOfBirth.toString(fmt));
        }
    }

    @Override
    public void tryGoToNextScreen() {
        // Birth date is checked first. The text-length test rejects the untouched 1980 default, so
        // a date must be picked or prefilled before the bib is checked.
        if (mDateOfBirth == null || mDateOfBirthEditText.length() == 0) {
            showFormError(getString(R.string.race_onboarding_error_enter_birthday));

        } else if (mBibTag == null){
            showFormError(getString(R.string.race_onboarding_error_enter_bib));

        } else {
            showLoading(true);

            // The call is kept in a field so onStop can cancel it.
            connectBibCall = EventRetrofitApiClient.getTrackMeService().connectBib(
                    EventApp.getApp().getEventId(),
                    this.mBibTag,
                    this.mDateOfBirth.toString(ISODateTimeFormat.yearMonthDay()),
                    false
            );

            connectBibCall.enqueue(new ApiCallback<BibConnectModel>() {

                @Override
                public void onSuccess(BibConnectModel bibConnectModel) {

                    // IsOk decides between saving and moving on, or staying here with the server's
                    // status message.
                    if (bibConnectModel.IsOk) {
                        int eventId = EventApp.getApp().getEventId();
                        // Combines the date and tag held when the answer arrives with the external
                        // id and race id from the server; saving replaces any earlier claim for
                        // this event.
                        BibClaim bibClaim = new BibClaim(eventId, mDateOfBirth, bibConnectModel.ExternalId, bibConnectModel.RaceId, mBibTag);
                        BibClaimManager.saveBibClaim(getContext(), bibClaim);
                        Registration model = new Registration();
                        model.ExternalId = bibConnectModel.ExternalId;
                        model.EventId = eventId;
                        // The listener receives only the external id and the event id.
                        mRaceOnboardingListener.setExternalId(model);
                        mFragmentListener.replaceFragment(R.id.race_onboarding_container, new BibClaimGpsFragment(),
                                R.anim.fragment_slide_in_from_right,
                                com.sybelix.trainingplans.R.anim.fragment_slide_out_left,
                                R.anim.fragment_slide_in_from_left,
                                R.anim.fragment_slide_out_right,
                                true);
                    } else {
                        showLoading(false);
                        showFormError(bibConnectModel.getStatusString(getActivity(), areBibsAvailable));
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    // showFormError also hides the loading view, so the form is usable again after
                    // a network failure.
                    showFormError(error.getMessage());
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Null when next was never accepted; otherwise the request is cancelled as the screen
        // stops.
        if (connectBibCall != null) {
            connectBibCall.cancel();
        }
    }

    /**
     * Switches back to the form from any state and shows the message under it.
     */
    private void showFormError(String errorMessage) {
        mLoadingContainer.setVisibility(View.GONE);
        mFormContainer.setVisibility(View.VISIBLE);
        mBibFormErrorTextView.setVisibility(View.VISIBLE);
        mBibFormErrorTextView.setText(errorMessage);
    }

    private void showDatePickerDialog() {

        // Opens the picker on the current date. OK stores the chosen date and writes it into the
        // field in the display format, which is what lets validation pass.
        DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(this.mDateOfBirth,
                new DatePickerFragment.DatePickerListener() {
                    @Override
                    public void onDateSelected(LocalDate date) {
                        BibNumberFragment.this.mDateOfBirth = date;
                        BibNumberFragment.this.mDateOfBirthEditText.setText(BibNumberFragment.this.mDateOfBirth.toString(fmt));
                    }
                });

        datePickerFragment.show(getFragmentManager(),"Fdsa");
    }
}
