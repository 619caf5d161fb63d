/*
 * Shows HardloopspelTegel objects through GenericArrayAdapter, supplying each object's Naam field
 * to the text hook and its Id field to the object id hook.
 */
package com.dornevik.eventapp.ui.adapters;

import android.content.Context;
import android.widget.TextView;

import java.util.ArrayList;

import nl.sybelix.common.api.models.HardloopspelTegelModel;
import nl.sybelix.common.ui.adapters.GenericArrayAdapter;

public class TegelArrayAdapter extends GenericArrayAdapter<HardloopspelTegelModel.HardloopspelTegel> {

    public TegelArrayAdapter(Context context, ArrayList<HardloopspelTegelModel.HardloopspelTegel> objects, int resource) {
        super(context, objects, resource);
    }


    @Override
    public void drawText(TextView textView, HardloopspelTegelModel.HardloopspelTegel object) {
        textView.setText(object.Naam);
    }

    @Override
    public long getObjectId(HardloopspelTegelModel.HardloopspelTegel object) {
        return object.Id;
    }
}
