/*
 * Maps one flat position onto a section by walking the sections in order: within what is left, 0
 * is that section's header, 1 up to its count are its rows, and otherwise its count plus one is
 * subtracted and the walk moves on. getItem, getItemViewType and getView each repeat this walk, so
 * they agree only while no section's count changes between calls. Header titles and adapters sit
 * at the same index in two parallel lists.
 */
package nl.sybelix.common.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows several adapters as one list, each section being a header row (the header layout, a
 * TextView, with the section title) followed by the rows of its adapter, in the order the
 * sections were added. Header rows cannot be clicked; getItem gives their title.
 */
public class SeparatedListAdapter extends BaseAdapter {

    private static final int TYPE_SECTION_HEADER = 0;

    private final ArrayAdapter<String> mHeaders;
    private final List<Adapter> mSections = new ArrayList<Adapter>();

    public SeparatedListAdapter(Context context, int headerLayout) {
        mHeaders = new ArrayAdapter<String>(context, headerLayout);
    }

    public void addSection(String title, Adapter adapter) {
        // A null title is stored as an empty string, so there is still one header per adapter.
        mHeaders.add(title == null ? "" : title);
        mSections.add(adapter);
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        for (int i = 0; i < mSections.size(); i++) {
            Adapter adapter = mSections.get(i);
            if (position == 0) {
                return mHeaders.getItem(i);
            }
            // E.g. with sections of 2 and 3 rows, position 4 is past 2, drops by 3 to 1, and so is
            // row 0 of the second section.
            if (position <= adapter.getCount()) {
                return adapter.getItem(position - 1);
            }
            position -= adapter.getCount() + 1;
        }
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : mSections) {
            total += adapter.getCount() + 1;
        }
        return total;
    }

    @Override
    public int getViewTypeCount() {
        // One type shared by all headers plus each section's own types, e.g. two single-type
        // sections give 3.
        int total = 1;
        for (Adapter adapter : mSections) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for (Adapter adapter : mSections) {
            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }
            if (position <= adapter.getCount()) {
                // Each section's types are shifted past those of the sections before it, so views
                // recycled by type are not mixed between sections or with headers.
                return type + adapter.getItemViewType(position - 1);
            }
            position -= adapter.getCount() + 1;
            type += adapter.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public long getItemId(int position) {
        // Ids are flat positions, so a row's id changes when a section is added before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < mSections.size(); i++) {
            Adapter adapter = mSections.get(i);
            if (position == 0) {
                return mHeaders.getView(i, convertView, parent);
            }
            if (position <= adapter.getCount()) {
                return adapter.getView(position - 1, convertView, parent);
            }
            position -= adapter.getCount() + 1;
        }
        return null;
    }
}
