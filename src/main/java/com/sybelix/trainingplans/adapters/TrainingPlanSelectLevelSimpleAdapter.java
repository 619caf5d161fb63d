/*
 * Lists training plan summaries by name, in rows that reuse a layout whose date labels are hidden
 * here. Views are recycled with a holder stored in each row's tag, so child lookups happen only
 * when a row is first inflated.
 */
package com.sybelix.trainingplans.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import com.sybelix.trainingplans.R;
import nl.sybelix.common.api.models.SchemaModel;

public class TrainingPlanSelectLevelSimpleAdapter extends BaseAdapter {

    /**
     * Caches a row's child views. lblDescription is the only one given content, and imgView is
     * looked up but left as the layout sets it.
     */
    static class ViewHolder {
        View view;
        TextView lblDateDayName;
        TextView lblDateDayNumber;
        TextView lblDescription;
        ImageView imgView;
    }

    private List<SchemaModel.SchemaSamenvatting> mInschrijvingSamenvattingen;
    private final Context mContext;

    /**
     * Points at the holder of the row most recently bound; each getView call sets it again before
     * using it.
     */
    private ViewHolder holder;

    public TrainingPlanSelectLevelSimpleAdapter(Context context, List<SchemaModel.SchemaSamenvatting> inschrijvingSamenvattingen) {
        mInschrijvingSamenvattingen = inschrijvingSamenvattingen;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mInschrijvingSamenvattingen.size();
    }

    @Override
    public Object getItem(int position) {
        return mInschrijvingSamenvattingen.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they don't stay attached to a summary if the list changes order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        if(convertView == null)
        {

            convertView = LayoutInflater.from(mContext).inflate(R.layout.training_plan_overview_list_item, null);
            holder = new ViewHolder();
            holder.view = convertView;
            holder.lblDateDayName = (TextView) convertView.findViewById(R.id.training_plan_overview_date_dayname);
            holder.lblDateDayNumber = (TextView) convertView.findViewById(R.id.training_plan_overview_date_daynumber);
            holder.lblDescription = (TextView) convertView.findViewById(R.id.training_plan_overview_description);
            holder.imgView = (ImageView) convertView.findViewById(R.id.training_plan_overview_image);

            convertView.setTag(holder);

        }
        else
        {
            // A recycled row already carries its holder as its tag, set when the row was inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        SchemaModel.SchemaSamenvatting samenvatting = mInschrijvingSamenvattingen.get(position);

        // Hidden on every bind, whether the row is new or recycled.
        holder.lblDateDayName.setVisibility(View.GONE);
        holder.lblDateDayNumber.setVisibility(View.GONE);

        holder.lblDescription.setText(samenvatting.Naam);


        return convertView;
    }

}
