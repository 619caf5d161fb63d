/*
 * Supplies the header views for the per-week sections, one TrainingPlanOverviewSectionModel per
 * header, appended in order by addSection and looked up by position. Each view shows the plan
 * name, a localized week x of y label and a progress bar for that week.
 */
package com.sybelix.trainingplans.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.sybelix.trainingplans.R;
import nl.sybelix.common.StringFormatter;

public class SeperatedTrainingListSectionAdapter extends BaseAdapter  {

    private final Context mContext;
    private List<TrainingPlanOverviewSectionModel> sectionModels = new ArrayList<>();

    public SeperatedTrainingListSectionAdapter(Context context) {
        mContext = context;
    }

    public void addSection(TrainingPlanOverviewSectionModel section) {
        sectionModels.add(section);
    }

    /**
     * Equals the number of sections added.
     */
    public int getCount() {
        return sectionModels.size();
    }

    public Object getItem(int position) {
        return sectionModels.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh view is inflated on every call and convertView is ignored, so headers are never
        // recycled.
        View v = LayoutInflater.from(mContext).inflate(R.layout.training_plan_overview_list_section, null);

        TextView planNameText = (TextView) v.findViewById(R.id.training_plan_overview_list_section_plan_name);
        TextView weekText = (TextView) v.findViewById(R.id.training_plan_overview_list_section_week_indicator);
        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.training_plan_overview_list_section_progressbar);

        TrainingPlanOverviewSectionModel model = sectionModels.get(position);

        planNameText.setText(model.TrainingPlanName);

        // Builds the week label from the template resource, passing the localized words and the
        // two week numbers under keys named Week, 1, of and 10.
        String weekIndicator = StringFormatter
                .from(mContext.getString(R.string.training_plan_overview_week_x_of_y_template))
                .with("Week", mContext.getString(R.string.training_plan_overview_week))
                .with("1", model.WeekCurrentWeekNumber)
                .with("of", mContext.getString(R.string.training_plan_overview_of))
                .with("10", model.WeekTotalWeeks)
                .toString();

        weekText.setText(weekIndicator);

        // Max is set before progress because ProgressBar clamps progress to its current max; for 3
        // of 5 the value stays 3.
        progressBar.setMax(model.CurrentWeekProgressMaxValue);
        progressBar.setProgress(model.CurrentWeekProgressCurrentValue);

        return v;
    }
}
