package com.sybelix.trainingplans.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.sybelix.trainingplans.R;

/**
 * Spinner of labels, each standing for the value at the same index; getItemId gives that value.
 */
public class WizardPlanSpinnerAdapter extends ArrayAdapter<String> {
    private final int[] mValues;

    public WizardPlanSpinnerAdapter(Context context, String[] labels, int[] values) {
        super(context, R.layout.simple_spinner_item, labels);
        setDropDownViewResource(R.layout.shared_spinner_dropdown_item);
        mValues = values;
    }

    @Override
    public long getItemId(int position) {
        return position < mValues.length ? mValues[position] : position;
    }
}
