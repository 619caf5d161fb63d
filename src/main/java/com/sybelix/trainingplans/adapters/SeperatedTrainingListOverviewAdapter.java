/*
 * Shows a schedule as one flat list split into week sections, with a header row before each week's
 * rows. Each addSection call records a header model in headers and stores the week's row adapter
 * in sections under its week number. getCount, getItem, getItemViewType and getView all walk
 * sections in insertion order, and each section takes one header slot plus its adapter's rows.
 * Header views come from headers by section index, and row views come from the section's own
 * adapter. Item view types are renumbered so that 0 means a header and every section's types
 * follow in a block of their own.
 */
package com.sybelix.trainingplans.adapters;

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
     * Keyed by week number, and LinkedHashMap keeps insertion order, which is the order in which
     * the sections appear on screen.
     */
    public final Map<Integer, Adapter> sections = new LinkedHashMap<Integer, Adapter>();
    /**
     * Gets one entry per addSection call, and getView reads it by section index (0, 1, 2...)
     * rather than by week number.
     */
    public final SeperatedTrainingListSectionAdapter headers;
    public final static int TYPE_SECTION_HEADER = 0;
    private final SchemaDetailsModel mSchemaDetailsModel;


    public SeperatedTrainingListOverviewAdapter(Context context, final SchemaDetailsModel schemaDetailsModel) {
        headers = new SeperatedTrainingListSectionAdapter(context);
        mSchemaDetailsModel = schemaDetailsModel;
    }

    /**
     * Must be called once per week, in display order, because the position of a header in the list
     * is only its order of insertion.
     */
    public void addSection(int currentWeekNumber, List<StatistiekenVoorGebruikerModel.InschrijvingSamenvatting> currentSection, Adapter adapter) {
        // Counts the rows marked IsCompleted; for example, a week with 5 rows of which 2 are
        // completed gives a header with 5 and 2.
        int amountOfCompletedTraining = 0;
        for (StatistiekenVoorGebruikerModel.InschrijvingSamenvatting item: currentSection) {
            if (item.IsCompleted) {
                amountOfCompletedTraining++;
            }
        }
        // The header gets the schema name, this week's number, Schema.AmountOfWeeks plus one, the
        // row count and the completed count.
        this.headers.addSection(new TrainingPlanOverviewSectionModel((mSchemaDetailsModel.Schema.Naam), currentWeekNumber, mSchemaDetailsModel.Schema.AmountOfWeeks + 1, currentSection.size(), amountOfCompletedTraining));
        this.sections.put(currentWeekNumber, adapter);
    }

    @Override
    public Object getItem(int position) {
        // Each section takes getCount() + 1 positions, the header first. For sections of 3 and 2
        // rows, position 4 gives 4 - 4 = 0 in the second section, so the second week number is
        // returned.
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
            if (position == 0) {
                return section;
            }
            if (position < size) {
                return adapter.getItem(position - 1);
            }
            position -= size;
        }
        // Reached only when the position is past the last row.
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : this.sections.values()) {
            total += adapter.getCount() + 1;
        }
        return total;

    }

    @Override
    public int getViewTypeCount() {
        // Starts at 1 for the header type, then adds each section's types, so one week with 1 type
        // and another with 2 give 4.
        int total = 1;
        for (Adapter adapter : this.sections.values()) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // Tracks the first type number given to the current section; the types of later sections
        // are shifted past the types of earlier ones.
        int type = 1;
        for (Object section : this.sections.keySet()) {
            final Adapter adapter = sections.get(section);
            final int size = adapter.getCount() + 1;
            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }
            if (position < size) {
                // Example: in the second of two sections (1 type, then 2), a row of type 1 maps to
                // 1 + 1 + 1 = 3.
                return type + adapter.getItemViewType(position - 1);
            }
            position = position - size;
            type = type + adapter.getViewTypeCount();

        }

        return -1;
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header positions report type 0, so they can't be clicked; positions past the end return
        // -1 and stay enabled.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    @Override
    public long getItemId(final int position) {
        // Uses the flat list position, headers included, as the id.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        int position2 = position;
        int sectionnum = 0;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position2 == 0) {
                // sectionnum counts sections walked so far, so it matches the index at which
                // addSection stored this week's header.
                return headers.getView(sectionnum, convertView, parent);
            }
            if (position2 < size) {
                return adapter.getView(position2 - 1, convertView, parent);
            }
            // otherwise jump into next section
            position2 -= size;
            sectionnum++;
        }
        return null;
    }

}
