/*
 * Fills one row per training summary with its title, an optional short day name and day number,
 * and a check image, and recycles rows through a ViewHolder stored as the view's tag. The text
 * style and the image depend on whether the summary's date is today, before today or after today,
 * and on whether its Id is -1. After the date step, a completed summary gets a green check
 * whatever its date.
 */
package com.dornevik.eventapp.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import nl.sybelix.common.converters.DpConverter;
import nl.sybelix.common.picasso.transformations.ColorTransformation;
import nl.sybelix.common.util.DateUtil;

public class TrainingPlanOverviewSimpleAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Set by each getView call and meaningful only during that call; each row keeps its own holder
     * in its tag.
     */
    private ViewHolder holder;
    /**
     * The caller's list, read directly on every call.
     */
    private List<StatistiekenVoorGebruikerModel.InschrijvingSamenvatting> mInschrijvingSamenvattingen;
    private final Locale mLocale;

    public TrainingPlanOverviewSimpleAdapter(Context context, List<StatistiekenVoorGebruikerModel.InschrijvingSamenvatting> inschrijvingSamenvattingen, Locale locale) {
        mInschrijvingSamenvattingen = inschrijvingSamenvattingen;
        mContext = context;
        mLocale = locale;
    }

    public int getCount() {
        return mInschrijvingSamenvattingen.size();
    }

    public Object getItem(int position) {
        return mInschrijvingSamenvattingen.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {

            // With no parent passed, the layout_ attributes on the item layout's root are ignored.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.training_plan_overview_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The previous row's check, loaded or still loading, is not this row's
        Picasso.with(mContext).cancelRequest(holder.imgView);
        // Clearing the drawable also blanks rows that get no check further down.
        holder.imgView.setImageDrawable(null);

        StatistiekenVoorGebruikerModel.InschrijvingSamenvatting item = mInschrijvingSamenvattingen.get(position);
        holder.lblDescription.setText(item.Titel);


        Date d = item.Date;
        if(d != null) {
            // EEE gives the locale's short day name and d the day of the month without a leading
            // zero; new formatters are built for every row.
            holder.lblDateDayName.setText(new SimpleDateFormat("EEE", mLocale).format(d));
            holder.lblDateDayNumber.setText(new SimpleDateFormat("d", mLocale).format(d));
            holder.lblDateDayName.setVisibility(View.VISIBLE);
            holder.lblDateDayNumber.setVisibility(View.VISIBLE);

            // Today's row is bold and uses the primary text colour.
            if(DateUtil.areDatesOnSameDay(d, new Date())) {
                // highlight text for current day
                holder.lblDescription.setTypeface(null, Typeface.BOLD);
                holder.lblDescription.setTextColor(mContext.getResources().getColor(nl.sybelix.common.R.color.primary_text_default_material_light));
                holder.lblDateDayName.setTextColor(mContext.getResources().getColor(nl.sybelix.common.R.color.primary_text_default_material_light));
                holder.lblDateDayNumber.setTextColor(mContext.getResources().getColor(nl.sybelix.common.R.color.primary_text_default_material_light));

                // if id does not equal -1 it means a planned workout is assigned to this day
                if(item.Id == -1) {
                    holder.imgView.setVisibility(View.GONE);
                }
                else {
                    holder.imgView.setVisibility(View.VISIBLE);
                    if (item.Id == -1) {
                        ViewGroup.LayoutParams params = holder.imgView.getLayoutParams();
                        params.height = DpConverter.dpToPx(24);
                        params.width = DpConverter.dpToPx(24);
                        holder.imgView.setLayoutParams(params);

                        Picasso.with(mContext).load(nl.sybelix.common.R.drawable.check_round).transform(new ColorTransformation(mContext.getResources().getColor(nl.sybelix.common.R.color.app_green))).centerCrop().fit().into(holder.imgView);
                    }
                }
            }
            else if(DateUtil.isDayBeforeToday(d)) {
                // update text for workouts in past
                holder.lblDescription.setTypeface(null, Typeface.NORMAL);
                holder.lblDescription.setTextColor(mContext.getResources().getColor(nl.sybelix.common.R.color.primary_text_default_material_light));
                holder.lblDateDayName.setTextColor(mContext.getResources().getColor(nl.sybelix.common.R.color.primary_text_default_material_light));
                holder.lblDateDayNumber.setTextColor(mContext.getResources().getColor(nl.sybelix.common.R.color.primary_text_default_material_light));

                holder.imgView.setVisibility(View.VISIBLE);

                // A past row with Id -1 gets the green check at 24 dp, tinted by
                // ColorTransformation and fitted into the view.
                if (item.Id == -1) {
                    // resize completed check (green check) and make it smaller
                    ViewGroup.LayoutParams params = holder.imgView.getLayoutParams();
                    params.height = DpConverter.dpToPx(24);
                    params.width = DpConverter.dpToPx(24);
                    holder.imgView.setLayoutParams(params);
                    Picasso.with(mContext).load(nl.sybelix.common.R.drawable.check_round).transform(new ColorTransformation(mContext.getResources().getColor(nl.sybelix.common.R.color.app_green))).centerCrop().fit().into(holder.imgView);
                }
            }
            else if(DateUtil.isDayAfterToday(d)) {
                // Future rows use normal weight and the secondary text colour.
                holder.lblDescription.setTypeface(null, Typeface.NORMAL);
                holder.lblDescription.setTextColor(mContext.getResources().getColor(nl.sybelix.common.R.color.secondary_text_default_material_light));
                holder.lblDateDayName.setTextColor(mContext.getResources().getColor(nl.sybelix.common.R.color.secondary_text_default_material_light));
                holder.lblDateDayNumber.setTextColor(mContext.getResources().getColor(nl.sybelix.common.R.color.secondary_text_default_material_light));

                // hide checks in the future
                if (item.Id == -1) {
                    holder.imgView.setVisibility(View.GONE);
                }
                else {
                    holder.imgView.setVisibility(View.VISIBLE);
                }
            }
        }
        else {
            // no date provided, hide day name, daynr
            holder.lblDateDayName.setVisibility(View.GONE);
            holder.lblDateDayNumber.setVisibility(View.GONE);
        }


        // Runs after the date branches and loads the check without changing visibility, so a row
        // those branches hid, such as a future one with Id -1, stays hidden even when completed.
        if(item.IsCompleted) {
            ViewGroup.LayoutParams params = holder.imgView.getLayoutParams();
            params.height = DpConverter.dpToPx(24);
            params.width = DpConverter.dpToPx(24);
            holder.imgView.setLayoutParams(params);
            Picasso.with(mContext).load(nl.sybelix.common.R.drawable.check_round).transform(new ColorTransformation(mContext.getResources().getColor(nl.sybelix.common.R.color.app_green))).centerCrop().fit().into(holder.imgView);
        }

        return convertView;
    }


    /**
     * Caches the four child views of one inflated row.
     */
    public class ViewHolder {


        TextView lblDateDayName;
        TextView lblDateDayNumber;
        TextView lblDescription;
        ImageView imgView;
        View view;

        ViewHolder(View view) {
            this.view = view;

            this.lblDateDayName = (TextView) view.findViewById(R.id.training_plan_overview_date_dayname);
            this.lblDateDayNumber = (TextView) view.findViewById(R.id.training_plan_overview_date_daynumber);
            this.lblDescription = (TextView) view.findViewById(R.id.training_plan_overview_description);

            this.imgView = (ImageView) view.findViewById(R.id.training_plan_overview_image);
        }
    }
}
