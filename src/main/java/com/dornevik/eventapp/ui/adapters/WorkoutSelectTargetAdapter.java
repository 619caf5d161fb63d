/*
 * Binds workout target choices to rows, each with a name, an icon loaded through Picasso and an
 * optional history line. A row is drawn as selected when the app's run data has a registration
 * whose target (getDoel) equals the row's target id. A selected row gets bold text, the
 * primary-dark tint, a visible indicator and a history line that trySetHistoryText builds from
 * stored target settings. Every other row is reset to plain grey, with its history line hidden.
 */
package com.dornevik.eventapp.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.fragments.workout.setuprun.TargetSettingsHelper;
import com.dornevik.eventapp.fragments.workout.setuprun.WorkoutSetupWorkoutFragment;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.List;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.util.MathUtils;

public class WorkoutSelectTargetAdapter extends BaseAdapter{

    /**
     * Source of the run data, read on every getView call, so the selected row follows whatever
     * registration the app holds when the list redraws.
     */
    private final EventApp mApp;
    /**
     * Row data, held by reference: position i in this list is row i, and getCount reads its size
     * on each call.
     */
    private final List<WorkoutSetupWorkoutFragment.targetViewProperties> mTargetlist;
    private Context mContext;

    public WorkoutSelectTargetAdapter(EventApp eventApp, Context context, List<WorkoutSetupWorkoutFragment.targetViewProperties> targetlist)
    {
        mApp = eventApp;
        mContext = context;
        mTargetlist = targetlist;
    }

    @Override
    public int getCount() {
        return mTargetlist.size();
    }

    @Override
    public WorkoutSetupWorkoutFragment.targetViewProperties getItem(int position) {
        return mTargetlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Rows are recycled, so a reused view still carries the fonts, colours and visibility of
        // the row it last showed, and both branches below set each of these again.
        if(convertView == null)
        {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.workout_select_target_list_item, null);
        }

        View selectedIndicator = convertView.findViewById(R.id.workout_select_target_list_item_selected_indicator);

        TextView main_text = (TextView)convertView.findViewById(R.id.target_list_textview);
        TextView history_text = (TextView)convertView.findViewById(R.id.target_list_textview_history);
        ImageView imgView = (ImageView) convertView.findViewById(R.id.target_icon);

        if(main_text != null)
        {
            main_text.setText(mTargetlist.get(position).getName());
        }

        if(imgView != null)
        {
            Picasso.with(mContext)
                    .load(mTargetlist.get(position).getImageResourceId())
                    .fit()
                    .centerCrop()
                    .into(imgView);
        }

        // The selected branch runs only when run data and its registration both exist and the
        // registration's target equals this row's target id.
        if(mApp.getRunData() != null && mApp.getRunData().getInschrijving() != null && mApp.getRunData().getInschrijving().getDoel() == mTargetlist.get(position).getTargetId())
        {
            trySetHistoryText(history_text, mTargetlist.get(position).getTargetId());
            if(main_text != null)
                main_text.setTypeface(Typeface.DEFAULT_BOLD);
            if(history_text != null)
            {
                history_text.setTypeface(Typeface.DEFAULT_BOLD);
                history_text.setTextColor(mContext.getResources().getColor(com.sybelix.trainingplans.R.color.colorPrimaryDark));
            }

            selectedIndicator.setVisibility(View.VISIBLE);

            // The icon tint is applied only on API 21 and higher; below that, the icon keeps its
            // loaded colours in either state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                if(imgView != null)
                {
                    imgView.setColorFilter(mContext.getResources().getColor(com.sybelix.trainingplans.R.color.colorPrimaryDark));
                }
            }
        }
        else
        {
            if(main_text != null)
                main_text.setTypeface(Typeface.DEFAULT);
            if(history_text != null)
            {
                history_text.setTypeface(Typeface.DEFAULT);
                history_text.setTextColor(mContext.getResources().getColor(nl.jalnedex.core.R.color.sportHiveGrey));
                history_text.setVisibility(View.GONE);
            }

            selectedIndicator.setVisibility(View.INVISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                if(imgView != null)
                {
                    imgView.setColorFilter(mContext.getResources().getColor(nl.jalnedex.core.R.color.sportHiveGrey));
                }
            }
        }


        return convertView;
    }

    /**
     * Fills the history line from the stored setting for one target id. For any id but 0, a stored
     * value of 0 hides the line. Id 0 uses the stored distance (id 1) and time (id 2) instead of
     * its own value.
     */
    private void trySetHistoryText(TextView history_text, int targetId) {
       float targetValue = TargetSettingsHelper.getTargetSetting(mContext, targetId);

        // Example: target 3 with a stored value of 0 hides the line and returns, while a value of
        // 12.5 falls through to the speed case.
        if(targetId != 0 && targetValue == 0)
        {
            history_text.setVisibility( View.GONE);
            return;
        }

        switch(targetId)
        {
            case 0:
                //time and distance
                float distance = TargetSettingsHelper.getTargetSetting(mContext, 1);
                float time = TargetSettingsHelper.getTargetSetting(mContext, 2);

                // Both parts are needed: a distance of 5 with a time of 0 hides the line rather
                // than showing half the pair.
                if(distance != 0 && time != 0)
                {
                    // The time is cast to long, so any fraction is dropped before formatting; the
                    // distance uses a "#.##" pattern.
                    history_text.setText( RunDataFormatter.getFormattedDistanceInKmOrMile(distance, true, new DecimalFormat("#.##")) + " in " + RunDataFormatter.secondesToDisplay((long)time, false ));
                    history_text.setVisibility( View.VISIBLE);
                }
                else
                {
                    history_text.setVisibility( View.GONE);
                    return;
                }
                break;
            case 1:
                //distance
                history_text.setText( RunDataFormatter.getFormattedDistanceInKmOrMile(targetValue, true, new DecimalFormat("#.##")));
                break;
            case 2:
                //time
                history_text.setText(RunDataFormatter.secondesToDisplay((long)targetValue, false ));

                break;
            case 3:
                //speed
                history_text.setText(RunDataFormatter.getFormattedSpeed(targetValue, true, true));
                break;
            case 4:
                //calorie
                history_text.setText(MathUtils.round(targetValue) + "");
                break;

            case 6:
                //hr zone
                history_text.setText("Zone" + "  " + MathUtils.round(targetValue));
                break;

        }


        // Reached by every case that didn't return. An id with no case here keeps the text the
        // view already held and is still shown.
        history_text.setVisibility(View.VISIBLE);


    }

}
