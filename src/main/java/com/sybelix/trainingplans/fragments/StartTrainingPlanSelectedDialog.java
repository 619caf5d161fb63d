/*
 * Shows a dialog confirming that the user is now subscribed to a training plan, built from a plan
 * summary that the caller sets before showing it. The summary survives recreation:
 * onSaveInstanceState writes it as JSON, and onCreate parses it back before onCreateDialog reads
 * it. onCreateDialog takes the config provider from the Application, and the
 * SocialShareConfigProvider getters forward to that provider, so they depend on onCreateDialog
 * having run. The share button opens a social share dialog that uses this fragment as its config
 * provider.
 */
package com.sybelix.trainingplans.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.interfaces.TrainingPlanConfigProvider;
import com.squareup.picasso.Picasso;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.api.GsonHelper;
import nl.sybelix.common.api.models.SchemaModel;
import nl.sybelix.common.fragments.SocialShareDialogFragment;
import nl.sybelix.common.interfaces.SocialShareConfigProvider;
import nl.sybelix.common.util.MathUtils;

public class StartTrainingPlanSelectedDialog extends DialogFragment implements SocialShareConfigProvider {


    /**
     * Bundle key under which the plan summary is stored as a JSON string.
     */
    private static final String STATE_SCHEMA_SAMENVATTING = "schemaSamenvatting";

    private SchemaModel.SchemaSamenvatting mSchemaSamenvatting;
    /**
     * Set in onCreateDialog from the Application; getUserName, getAppName and getEventId forward
     * to it.
     */
    private TrainingPlanConfigProvider mProvider;

    /**
     * Must be called before the dialog is shown. onCreateDialog reads this summary without a null
     * check; it is kept in the saved state, so a dialog rebuilt by the system shows it again.
     */
    public void setSchemaSamenvatting(SchemaModel.SchemaSamenvatting schemaSamenvatting) {
        this.mSchemaSamenvatting = schemaSamenvatting;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Uses the same Gson setup as onSaveInstanceState, so the summary read back has the
            // same fields that were written.
            mSchemaSamenvatting = new GsonHelper().createGson().fromJson(savedInstanceState.getString(STATE_SCHEMA_SAMENVATTING), SchemaModel.SchemaSamenvatting.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Bundles cannot hold the model type directly, so the summary is stored in the same JSON
        // form that onCreate parses.
        outState.putString(STATE_SCHEMA_SAMENVATTING, new GsonHelper().createGson().toJson(mSchemaSamenvatting));
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires the Application to implement TrainingPlanConfigProvider, otherwise this cast
        // throws.
        this.mProvider = (TrainingPlanConfigProvider) getActivity().getApplication();

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_training_plan_selected));

        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View v = factory.inflate(R.layout.training_plan_selected_dialog, null);
        ImageView bg = (ImageView) v.findViewById(R.id.training_plan_detail_image);
        // A server image URL takes priority; otherwise levels 1 to 4 pick a bundled drawable, and
        // any other level loads nothing, so the image view keeps whatever the layout gives it.
        if (mSchemaSamenvatting.ImageUrl == null) {
            // No image from the server: pick a default image by level
            if (mSchemaSamenvatting.Niveau == 1) {
                Picasso.with(getActivity()).load(R.drawable.plan_beginner).fit().centerCrop().into((ImageView) v.findViewById(R.id.training_plan_detail_image));
            } else if (mSchemaSamenvatting.Niveau == 2) {
                Picasso.with(getActivity()).load(R.drawable.plan_basic).fit().centerCrop().into((ImageView) v.findViewById(R.id.training_plan_detail_image));
            } else if (mSchemaSamenvatting.Niveau == 3) {
                Picasso.with(getActivity()).load(R.drawable.plan_intermediate).fit().centerCrop().into((ImageView) v.findViewById(R.id.training_plan_detail_image));
            } else if (mSchemaSamenvatting.Niveau == 4) {
                Picasso.with(getActivity()).load(R.drawable.plan_advanced).fit().centerCrop().into((ImageView) v.findViewById(R.id.training_plan_detail_image));
            }
        } else {
            Picasso.with(getActivity()).load(mSchemaSamenvatting.ImageUrl).fit().centerCrop().into(bg);
        }

        // AfstandInM is in metres. It is divided as a float and then rounded, so 21097 becomes 21
        // and then "21K".
        if (mSchemaSamenvatting.AfstandInM != null) {
            v.findViewById(R.id.training_plan_selected_dialog_short_title).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.training_plan_selected_dialog_short_title)).setText(
                    MathUtils.round((mSchemaSamenvatting.AfstandInM.intValue() / 1000f)) + "K");
        } else {
            v.findViewById(R.id.training_plan_selected_dialog_short_title).setVisibility(View.GONE);
        }
        // Fills the template's named placeholders with the subscribed prefix text and the plan
        // name.
        String text = StringFormatter.from(getString(R.string.training_plan_selected_dialog_message_template))
                .with("youaresubscribedto", getString(R.string.social_share_training_plan_subscribed_prefix))
                .with("trainingplan", mSchemaSamenvatting.Naam).toString();
        ((TextView) v.findViewById(R.id.training_plan_dialog_1)).setText(text);

        Button shareButton = (Button) v.findViewById(R.id.training_plan_selected_dialog_button_round);
        // With sharing disabled, the button is hidden and gets no listener.
        if (!mProvider.enableSocialShares()) {
            shareButton.setVisibility(View.GONE);
        } else {
            shareButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Passes this fragment as the config provider, so the share dialog gets its
                    // user name, app name and event id from the getters below.
                    SocialShareDialogFragment dialog = SocialShareDialogFragment.newTrainingPlanInstance(StartTrainingPlanSelectedDialog.this, mSchemaSamenvatting.Naam);
                    dialog.show(StartTrainingPlanSelectedDialog.this.getFragmentManager(), "socialdialog");
                }
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dialog_Animated_theme);

        // The only dialog button, and it just dismisses; nothing else is done when the user closes
        // it.
        builder.setNegativeButton(R.string.done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                StartTrainingPlanSelectedDialog.this.dismiss();
            }
        }).setView(v);

        return builder.create();
    }

    @Override
    public String getUserName() {
        return mProvider.getUserName();
    }

    @Override
    public String getAppName() {
        return mProvider.getAppName();
    }

    @Override
    public Integer getEventId() {
        return mProvider.getEventId();
    }

    /**
     * Returns the host activity, which is null while this fragment is not attached.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }
}
