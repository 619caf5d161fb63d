package com.dornevik.eventapp.fragments.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.solvorio.BindingMode;
import com.solvorio.ui.EditTextTextProperty;
import com.solvorio.ui.UiBinder;

import nl.jalnedex.solvorio.commands.CommandBinder;
import nl.jalnedex.solvorio.commands.CommandListener;
import nl.jalnedex.core.viewmodels.ActivitySaveViewModel;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.R;

/**
 * Dialog for editing the comment of the activity being saved. setViewModel must be called before
 * it is shown; a dialog rebuilt by the system without it closes at once.
 */
public class ActivitySaveDialogFragment extends DialogFragment {

    private ActivitySaveViewModel mViewModel;
    // Closes the dialog once the save command has run.
    private final CommandListener mCloseOnSave = new CommandListener() {
        @Override
        public void onAfterInvoke() {
            ActivitySaveDialogFragment.this.dismiss();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After a rotation or process restore the save screen has a new view model, not this one
        if (mViewModel == null) {
            dismiss();
            return null;
        }
        super.onCreateView(inflater, container, savedInstanceState);

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_activity_save_edit_comment));
        // set dialog title
        getDialog().setTitle(getString(nl.jalnedex.projectx.events.R.string.activity_save_comments));

        // bind view
        View v = inflater.inflate(nl.jalnedex.projectx.events.R.layout.activity_save_activity_dialog, container, false);

        Button saveButton = (Button) v.findViewById(nl.jalnedex.projectx.events.R.id.save_comments_button);
        CommandBinder.bind(saveButton, mViewModel.getSaveCommentsCommand());
        mViewModel.getSaveCommentsCommand().addCommandListener(mCloseOnSave);

        EditText commentsText =(EditText)v.findViewById(nl.jalnedex.projectx.events.R.id.txtCommentaarInput);
        // Two-way binding: typing updates the view model's "Comments" property, and changes there
        // update the field.
        UiBinder.bind(new EditTextTextProperty(commentsText), mViewModel.mDataViewModel, "Comments", BindingMode.TWO_WAY);


        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The command outlives this dialog; the next dialog adds its own listener
        if (mViewModel != null)
            mViewModel.getSaveCommentsCommand().removeCommandListener(mCloseOnSave);
    }

    public void setViewModel(ActivitySaveViewModel viewModel) {
        mViewModel = viewModel;
    }
}
