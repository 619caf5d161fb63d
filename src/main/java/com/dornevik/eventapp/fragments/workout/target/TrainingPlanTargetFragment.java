/*
 * Drives the training-plan part of a workout screen. It shows the current exercise of the enrolled
 * plan, a counter such as "2 / 5", a circular progress bar and the time left in that exercise.
 * prepareTraining sets up the first exercise before a run and hands off to
 * updatePossibleTrainingPlanWorkout once the run is running or paused. That method works out the
 * current exercise from the running time plus RunData's correction offset. State shared through
 * RunData (previousOefeningNumber and isTrainingVoltooid) keeps the audio-coach cues and the stop
 * call from repeating across updates.
 */
package com.dornevik.eventapp.fragments.workout.target;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.activity.DataPointSafe;
import nl.jalnedex.core.activity.InschrijvingOefening;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.ui.CircularProgressBar;

public class TrainingPlanTargetFragment extends TargetBaseFragment {
	
	protected TextView textOefening;
	
	protected ProgressBar progressTarget;
	
	/**
	 * Bound in onCreateView, so these stay null until the view exists.
	 */
	private TextView textOefeningCounter;
	private CircularProgressBar progressOefening;
	private TextView mTimerText;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.workout_target_training_plan_layout, container, false);
		
		textOefeningCounter = (TextView) v.findViewById(R.id.lblOefeningCounter);

		progressOefening = (CircularProgressBar) v.findViewById(R.id.barOefening);
		textOefening = (TextView) v.findViewById(R.id.lblOefening);
		mTimerText = (TextView) v.findViewById(R.id.workout_target_training_plan_timer);
		
		return v;
	}

    @Override
    public void prepareTraining() {
        if (mApp.getRunData().hasInschrijving() && mApp.getRunData().getInschrijving().hasOefeningen()) {
            ArrayList<InschrijvingOefening> oefeningen = mApp.getRunData().getInschrijving().Oefeningen;
            InschrijvingOefening oefening = oefeningen.get(0);
            textOefening.setText(oefening.Titel);
            // Before a run starts, this shows exercise 1 with empty progress. A running or paused
            // run is instead resynced from its current time.
            if(!mApp.getRunData().isRunning() && !mApp.getRunData().isPaused()) {
                textOefeningCounter.setText("1 / " + oefeningen.size());
                progressOefening.setProgress(0);
            } else {
                updatePossibleTrainingPlanWorkout();
            }
        } else if(mApp.getRunData().hasInschrijving() && mApp.getRunData().isStopped()) {
            textOefening.setText(mApp.getRunData().getInschrijving().Titel);
        }
    }

	@Override
	public void updateTarget() {
	}
	
	@Override
	public void updatePossibleTrainingPlanWorkout() {
		RunData runData = mApp.getRunData();
		long runningSeconds = runData.getRunningTime();
        
		Log.d(TrainingPlanTargetFragment.class.getSimpleName(), "updatePossibleTrainingPlanWorkout()");
		if (runData.hasInschrijving() && runData.getInschrijving().hasOefeningen()) {
			ArrayList<InschrijvingOefening> oefeningen = runData.getInschrijving().Oefeningen;
			InschrijvingOefening oefening = oefeningen.get(0);
			// no is the 1-based number of the current exercise. It stays 1, with the first
			// exercise, when no exercise has started yet.
			int no = 1;
			// Relies on exercises being ordered by start time. The loop keeps the last one whose
			// start is at or before the effective time (offset plus running seconds) and stops at
			// the first later one. Example: starts 0, 60 and 180 with effective time 100 give no =
			// 2.
			for (int i=0;i<oefeningen.size(); i++) {
				if (oefeningen.get(i).StartTijdInSecondes <= runData.oefeningCorrectieOffsetTime + runningSeconds) {
					no = i + 1;
					oefening = oefeningen.get(i);
				} else {
					break;
				}
			}

			
			// True while the effective time is before the matched exercise's end. Continuing the
			// example, a duration of 120 ends exercise 2 at 180, so at 100 it is active and the
			// timer shows 120 - (100 - 60) = 80 seconds left.
			if (runData.oefeningCorrectieOffsetTime + runningSeconds < oefening.StartTijdInSecondes + oefening.DuurInSecondes) {
				//De bezigheid is aan de orde
                if(no != runData.previousOefeningNumber) {
                    // Only a change of exercise number triggers a cue, and only while the run is
                    // running.
                    if(runData.isRunning()) {
						IntervalBucket bucket = null;
						List<IntervalBucket> oefeningenState = DataPointSafe.getOefeningen();
						// Index no - 2 is the exercise just finished, because no is 1-based. Its
						// stored bucket is passed along when the state list has it; for exercise
						// 1, or a shorter list, bucket stays null.
						if(no-2 >= 0 && oefeningenState.size() > no-2) {
							Log.i("JalneDex", "Getting state for oefening at index " + (no - 2));
							bucket = oefeningenState.get(no - 2);
						}
						mApp.getAudioCoach().startBezigheid(oefening.DuurInSecondes, oefening.Intensiteit, oefening.Type, no, oefeningen.size(), bucket);
					}
                    // Recorded whether or not the cue played, so a change seen while not running
                    // is not announced later.
                    runData.previousOefeningNumber = no;
                }
                showOefeningProgress(runData.oefeningCorrectieOffsetTime + runningSeconds, oefening);
				textOefening.setText(RunDataFormatter.secondesToDisplay(oefening.DuurInSecondes,false)+ " " + oefening.oefeningForDisplay(mApp).toLowerCase());
				textOefeningCounter.setText(no + " / " + oefeningen.size());
				mTimerText.setText(RunDataFormatter.secondesToDisplay(oefening.DuurInSecondes - (runData.oefeningCorrectieOffsetTime + runningSeconds - oefening.StartTijdInSecondes),false));
			} else {
                //De bezigheid is geëindigd.
                if (runData.isRunning() && !runData.isTrainingVoltooid) {
                    // Reached whenever the effective time is at or past the end of the latest
                    // started exercise. isTrainingVoltooid makes the stop call and the final "N /
                    // N" counter happen once rather than on every update.
                    showOefeningProgress(runData.oefeningCorrectieOffsetTime + runningSeconds, oefening);
					mApp.getAudioCoach().stopTraining();
                    runData.isTrainingVoltooid = true;
                    textOefeningCounter.setText(oefeningen.size() + " / " + oefeningen.size());
                } else if(runData.isTrainingVoltooid) {
                    Log.wtf("TrainingPlanTargetFragment", "Training voltooid");
                }
			}
	    }
	}

    /**
     * Sets the bar to the time elapsed inside the exercise out of its duration, e.g. 40 of 120.
     * The null check covers calls before onCreateView has bound the view.
     */
    public void showOefeningProgress(long currentRunningTime, InschrijvingOefening oefening) {
        Log.d("showOefeningProgress", "current time = " + String.valueOf(currentRunningTime));
        if(progressOefening != null) {
            progressOefening.setMax(oefening.DuurInSecondes);
            progressOefening.setProgress((int)(currentRunningTime - oefening.StartTijdInSecondes));

        }
    }
}
