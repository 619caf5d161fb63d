/*
 * Turns a list of training summaries into rows showing an abbreviated weekday, the day of the
 * month, a title and an optional completed check image. Rows use the view holder pattern: the
 * holder is created once per inflated view and stored as its tag. Each bind first cancels any
 * image load still pending for the recycled ImageView. It then styles the row by whether its date
 * is today, before today or after today, and hides the date labels when there is no date. A green
 * check is loaded into the image last for any completed training, whatever the date.
 */
package com.sybelix.trainingplans.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelix.trainingplans.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import nl.sybelix.common.converters.DpConverter;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.picasso.transformations.ColorTransformation;
import nl.sybelix.common.util.DateUtil;

public class TrainingPlanOverviewSimpleAdapter extends BaseAdapter {

    private final Context mContext;
    private final Locale mLocale;
    /**
     * The adapter shows this list as given, by index, and keeps no copy of it.
     */
    private List<StatistiekenVoorGebruikerModel.InschrijvingSamenvatting> mInschrijvingSamenvattingen;

    /**
     * Holds the looked-up child views so that a recycled row doesn't repeat findViewById.
     */
    public class ViewHolder {
        ViewHolder(final View view) {
            this.view = view;
            this.lblDateDayName = (TextView) view.findViewById(R.id.training_plan_overview_date_dayname);
            this.lblDateDayNumber = (TextView) view.findViewById(R.id.training_plan_overview_date_daynumber);
            this.lblDescription = (TextView) view.findViewById(R.id.training_plan_overview_description);
            imgView = (ImageView) view.findViewById(R.id.training_plan_overview_image);
        }

        TextView lblDateDayName;
        TextView lblDateDayNumber;
        TextView lblDescription;
        ImageView imgView;
        View view;
    }

    /**
     * Replaced on each getView call, so it only points at the row bound most recently.
     */
    private ViewHolder holder;

    public TrainingPlanOverviewSimpleAdapter(Context context, List<StatistiekenVoorGebruikerModel.InschrijvingSamenvatting> inschrijvingSamenvattingen, Locale locale) {

        mInschrijvingSamenvattingen = inschrijvingSamenvattingen;
        mContext = context;
        mLocale = locale;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (null == convertView) {

            final LayoutInflater inflater = LayoutInflater.from(mContext);
            // Inflated without a parent, so the list sets the row's layout params when it attaches
            // it.
            convertView = inflater.inflate(R.layout.training_plan_overview_list_item, null);

            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            // A recycled row still has the previous row's colours, typeface and visibility; only
            // the properties set below are changed.
            holder = (ViewHolder) convertView.getTag();
        }
        // The previous row's check, loaded or still loading, is not this row's
        PicassoWrapper.with(mContext).cancelRequest(holder.imgView);
        // Clears the image so that a row not shown as completed doesn't keep the previous row's
        // check.
        holder.imgView.setImageDrawable(null);

        final StatistiekenVoorGebruikerModel.InschrijvingSamenvatting inschrijving = mInschrijvingSamenvattingen.get(position);

        holder.lblDescription.setText(inschrijving.Titel);

        java.util.Date d = inschrijving.Date;
        //  If the date is empty, remove the date part completely from view.
        if (d != null) {
            // Formats the date in the adapter's locale; for example, a Monday the 5th gives "Mon"
            // and "5" in an English locale.
            holder.lblDateDayName.setText(new SimpleDateFormat("EEE", mLocale).format(d));
            holder.lblDateDayNumber.setText(new SimpleDateFormat("d", mLocale).format(d));
            // Made visible again because a recycled row without a date had these labels set to
            // GONE.
            holder.lblDateDayName.setVisibility(View.VISIBLE);
            holder.lblDateDayNumber.setVisibility(View.VISIBLE);

            // Only the calendar day is compared to the current time, so any hour of today counts
            // as today.
            if (DateUtil.areDatesOnSameDay(d, new Date())) {
                // Today's row is bold with primary text colours, while past rows are normal weight
                // and future rows use the secondary colour.
                holder.lblDescription.setTypeface(null, Typeface.BOLD);

                holder.lblDescription.setTextColor(mContext.getResources().getColor(R.color.primary_text_default_material_light));

                holder.lblDateDayName.setTextColor(mContext.getResources().getColor(R.color.primary_text_default_material_light));
                holder.lblDateDayNumber.setTextColor(mContext.getResources().getColor(R.color.primary_text_default_material_light));
                //  Only show 'completed' image if not rest day. (-1 is rest day).
                if (inschrijving.Id == -1) {
                    holder.imgView.setVisibility(View.GONE);
                } else {
                    holder.imgView.setVisibility(View.VISIBLE);
                    if (inschrijving.Id == -1) {
                        final ViewGroup.LayoutParams params = holder.imgView.getLayoutParams();
                        params.height = DpConverter.dpToPx(24.0F);
                        params.width = DpConverter.dpToPx(24.0F);

                        holder.imgView.setLayoutParams(params);
                        PicassoWrapper
                                .with(mContext)
                                .load(R.drawable.check_round)
                                .transform(new ColorTransformation(mContext.getResources().getColor(R.color.app_green)))
                                .centerCrop()
                                .fit()
                                .into(holder.imgView);
                    }
                }

            } else if (DateUtil.isDayBeforeToday(d)) {
                // Past rows always show the image view; a check appears only if a load puts one in
                // it.
                holder.lblDescription.setTypeface(null, Typeface.NORMAL);

                holder.lblDescription.setTextColor(mContext.getResources().getColor(R.color.primary_text_default_material_light));
                holder.lblDateDayName.setTextColor(mContext.getResources().getColor(R.color.primary_text_default_material_light));
                holder.lblDateDayNumber.setTextColor(mContext.getResources().getColor(R.color.primary_text_default_material_light));

                holder.imgView.setVisibility(View.VISIBLE);
                if (inschrijving.Id == -1) {
                    final ViewGroup.LayoutParams params = holder.imgView.getLayoutParams();
                    params.height = DpConverter.dpToPx(24.0F);
                    params.width = DpConverter.dpToPx(24.0F);

                    holder.imgView.setLayoutParams(params);
                    PicassoWrapper
                            .with(mContext)
                            .load(R.drawable.check_round)
                            .transform(new ColorTransformation(mContext.getResources().getColor(R.color.app_green)))
                            .centerCrop()
                            .fit()
                            .into(holder.imgView);
                }
            } else if (DateUtil.isDayAfterToday(d)) {
                holder.lblDescription.setTypeface(null, Typeface.NORMAL);
                // Future rows are greyed with the secondary text colour; like today's rows, they
                // hide the image for rest days.
                holder.lblDescription.setTextColor(mContext.getResources().getColor(R.color.secondary_text_default_material_light));
                holder.lblDateDayName.setTextColor(mContext.getResources().getColor(R.color.secondary_text_default_material_light));
                holder.lblDateDayNumber.setTextColor(mContext.getResources().getColor(R.color.secondary_text_default_material_light));
                if (inschrijving.Id == -1) {
                    holder.imgView.setVisibility(View.GONE);
                }
                else {
                    holder.imgView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Only the date labels are hidden; the title's typeface, colours and image visibility
            // stay as the recycled view had them.
            holder.lblDateDayName.setVisibility(View.GONE);
            holder.lblDateDayNumber.setVisibility(View.GONE);
        }

        // Runs after the date styling, so a completed row gets the check whatever its date; it
        // only shows if the branches above left the image visible.
        if (inschrijving.IsCompleted) {
            final ViewGroup.LayoutParams params = holder.imgView.getLayoutParams();
            // Both sides are set to 24 dp in pixels before loading, so fit() scales the drawable
            // to that box.
            params.height = DpConverter.dpToPx(24.0F);
            params.width = DpConverter.dpToPx(24.0F);

            holder.imgView.setLayoutParams(params);
            PicassoWrapper
                    .with(mContext)
                    .load(R.drawable.check_round)
                    .transform(new ColorTransformation(mContext.getResources().getColor(R.color.app_green)))
                    .centerCrop()
                    .fit()
                    .into(holder.imgView);
        }

        return convertView;
    }
}
