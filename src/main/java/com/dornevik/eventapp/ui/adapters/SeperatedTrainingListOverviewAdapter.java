/*
 * Merges several per-week adapters into one list and puts a header row before each section's rows.
 * Sections are kept in insertion order in a map keyed by week number, while the matching header
 * models are appended to a separate section adapter, so header i belongs to the i-th section.
 * getItem, getItemViewType and getView all walk the sections the same way: they subtract each
 * section's size plus one for its header until the position falls inside a section.
 */
package com.dornevik.eventapp.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.sybelix.common.api.models.SchemaDetailsModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;

public class SeperatedTrainingListOverviewAdapter extends BaseAdapter {

    /**
     * A repeated week number replaces the adapter in its old slot, but addSection still appends a
     * new header, so the two orders then differ.
     */
    public final Map<Integer, Adapter> sections = new LinkedHashMap<>();
    public final SeperatedTrainingListSectionAdapter headers;
    /**
     * Header type; child view types are offset from 1 so they never clash with it.
     */
    public final static int TYPE_SECTION_HEADER = 0;

    private final SchemaDetailsModel mSchemaDetailsModel;

    public SeperatedTrainingListOverviewAdapter(Context context, SchemaDetailsModel schemaDetailsModel) {
        headers = new SeperatedTrainingListSectionAdapter(context);
        mSchemaDetailsModel = schemaDetailsModel;
    }

    /**
     * The header's progress bar gets the section size as its maximum and the completed count as
     * its value; five summaries with three completed show 3 of 5.
     */
    public void addSection(int currentWeekNumber, List<StatistiekenVoorGebruikerModel.InschrijvingSamenvatting> currentSection, Adapter adapter) {
        int countCompleted = 0;
        for(StatistiekenVoorGebruikerModel.InschrijvingSamenvatting samenvatting : currentSection) {
            if(samenvatting.IsCompleted) {
                countCompleted++;
            }
        }

        headers.addSection(
                new TrainingPlanOverviewSectionModel(
                        mSchemaDetailsModel.Schema.Naam,
                        currentWeekNumber,
                        mSchemaDetailsModel.Schema.AmountOfWeeks,
                        currentSection.size(),
                        countCompleted));

        sections.put(currentWeekNumber, adapter);
    }

    /**
     * Example with sections of 3 and 2 rows: position 5 skips the first section's 4 positions,
     * becomes 1 in the second section, and returns that adapter's item 0. Header positions return
     * the week number key, and positions past the end return null.
     */
    public Object getItem(int position) {
        for(Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if(position == 0) return section;
            if(position < size) return adapter.getItem(position - 1);

            // otherwise jump into next section
            position -= size;
        }
        return null;
    }

    public int getCount() {
        // total together all sections, plus one for each section header
        int total = 0;
        for(Adapter adapter : this.sections.values())
            total += adapter.getCount() + 1;
        return total;
    }

    @Override
    public int getViewTypeCount() {
        // assume that headers count as one, then total all sections
        int total = 1;
        // Type 0 is reserved for headers, and each section adds as many types as its adapter
        // declares.
        for(Adapter adapter : this.sections.values())
            total += adapter.getViewTypeCount();
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // A first section with two view types maps them to 1 and 2; the next section's types start
        // at 3.
        int type = 1;
        for(Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if(position == 0) return TYPE_SECTION_HEADER;
            if(position < size) return type + adapter.getItemViewType(position - 1);

            // otherwise jump into next section
            position -= size;
            type += adapter.getViewTypeCount();
        }
        // Positions past the end fall through to -1.
        return -1;
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers cannot be clicked; every other position counts as enabled, including the -1 type
        // returned past the end.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Counts the sections passed so far, which is the header's index in the headers adapter.
        int sectionnum = 0;
        for(Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if(position == 0) {
                View v = headers.getView(sectionnum, convertView, parent);
                return v;
            }
            if(position < size) return adapter.getView(position - 1, convertView, parent);

            // otherwise jump into next section
            position -= size;
            sectionnum++;
        }
        return null;
    }

}
