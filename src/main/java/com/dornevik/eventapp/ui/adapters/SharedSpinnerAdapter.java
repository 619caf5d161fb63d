package com.dornevik.eventapp.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Spinner of plain strings with one layout for the closed spinner and another for the drop-down
 * rows. Both layouts have a TextView as their root.
 */
public class SharedSpinnerAdapter extends ArrayAdapter<String> {

    public SharedSpinnerAdapter(Context context, ArrayList<String> items, int itemLayoutResId, int dropDownLayoutResId) {
        super(context, itemLayoutResId, items);
        setDropDownViewResource(dropDownLayoutResId);
    }
}
