package nl.sybelix.common.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * An ArrayAdapter of any type whose rows and drop-down rows are the TextView layout given as
 * resource. Subclasses say how an object is written in that TextView and which id it has; row
 * ids follow the objects, not their positions.
 */
public abstract class GenericArrayAdapter<T> extends ArrayAdapter<T> {

    public GenericArrayAdapter(Context context, ArrayList<T> objects, int resource) {
        super(context, resource, objects);
        setDropDownViewResource(resource);
    }

    public abstract void drawText(TextView textView, T object);

    public abstract long getObjectId(T object);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        drawText(view, getItem(position));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        drawText(view, getItem(position));
        return view;
    }

    @Override
    public long getItemId(int position) {
        return getObjectId(getItem(position));
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
