/*
 * Share dialog for live tracking and training plans. The factory methods pack a mode, titles, a
 * share URL and a description into the fragment arguments, and onCreateDialog reads them back to
 * fill the header and wire the buttons. The Facebook button hands title, description and URL to
 * FacebookWrapper. The Twitter button opens the web tweet intent with the description, and the
 * more button sends title, description and URL to the system chooser. The arguments are the only
 * state the click handlers read, so the fragment must be created through a factory or given
 * matching arguments.
 */
package nl.sybelix.common.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;

import nl.sybelix.common.FacebookWrapper;
import nl.sybelix.common.R;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.interfaces.SocialShareConfigProvider;

/**
 * DialogFragment offering ways to share live tracking of a runner or a training plan.
 * It works for the 'participating', 'following a runner' and 'training plan' use-cases.
 */
public class SocialShareDialogFragment extends DialogFragment {

    /**
     * Mode codes stored under the state key; onCreateDialog picks the header text from them.
     */
    public static final int STATE_LIVE_TRACKING_PARTICIPANT = 1;
    public static final int STATE_LIVE_TRACKING_FAN = 2;
    public static final int STATE_TRAINING_PLAN = 3;

    // params
    private static final String FollowStateType = "state";


    /**
     * Not every factory fills KEY_FOLLOW_NAME and KEY_USER_NAME, so reading them in another mode
     * returns null.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_FOLLOW_NAME = "follow_name";
    private static final String KEY_SHARE_TITLE = "share_title";
    private static final String KEY_SHARE_DESCRIPTION = "share_description";
    private static final String KEY_SHARE_URL = "share_url";
    /**
     * Used only as the placeholder name for the chip code in the live tracking URL template.
     */
    private static final String CHIPCODE = "chipcode";
    private static final String KEY_USER_NAME = "key_user_name";

    private static final String TAG = "SocialShareDialog";
    private static final String STATE = "state";

    private static final int FACEBOOK = 1;
    private static final int TWITTER = 2;

    /**
     * Set from the arguments in onCreateDialog; it stays 0 without arguments, which matches no
     * mode, so the header keeps its layout defaults.
     */
    private int mState;

    /**
     * The dialog title from the arguments; it is shown as the header name only in training plan
     * mode.
     */
    private String mTitle;

    // View's
    private LinearLayout mFacebookButton;

    /**
     * The framework recreates fragments through this empty constructor, so all state must come
     * from the arguments.
     */
    public SocialShareDialogFragment() {
    }

    /**
     * Participant mode: a runner shares their own tracking link. The URL template gets the event
     * id and chip code, and the description gets the runner name and the app name.
     */
    public static SocialShareDialogFragment newTrackingParticipantInstance(@NonNull SocialShareConfigProvider config, @NonNull String userName, @NonNull String chipCode) {
        Context context = config.getContext();
        String appName = config.getAppName();

        // Instantiate
        SocialShareDialogFragment frag = new SocialShareDialogFragment();
        Bundle args = new Bundle();
        args.putInt(FollowStateType, STATE_LIVE_TRACKING_PARTICIPANT);
        args.putString(KEY_TITLE, appName);
        args.putString(KEY_SHARE_TITLE, appName);
        args.putString(KEY_FOLLOW_NAME, userName);
        args.putString(KEY_SHARE_URL, StringFormatter.fromResource(context, R.string.social_share_url_live_tracking)
                .with("eventId", Integer.toString(config.getEventId()))
                .with(CHIPCODE, chipCode).toString());
        args.putString(KEY_SHARE_DESCRIPTION, StringFormatter.fromResource(context, R.string.social_share_description_live_tracking)
                .with("name", userName)
                .with("eventName", appName).toString());
        // The participant header shows this config user name, not the userName parameter.
        args.putString(KEY_USER_NAME, config.getUserName());
        frag.setArguments(args);

        return frag;
    }

    /**
     * Fan mode: builds the same URL and description as the participant factory, but for the
     * followed participant, whose name the header shows.
     */
    public static SocialShareDialogFragment newLiveTrackingInstance(@NonNull SocialShareConfigProvider config, @NonNull String participantName, @NonNull String chipCode) {
        Context context = config.getContext();
        String appName = config.getAppName();

        // Instantiate
        SocialShareDialogFragment frag = new SocialShareDialogFragment();
        Bundle args = new Bundle();
        args.putInt(FollowStateType, STATE_LIVE_TRACKING_FAN);
        args.putString(KEY_TITLE, appName);
        args.putString(KEY_SHARE_TITLE, appName);
        args.putString(KEY_FOLLOW_NAME, participantName);
        args.putString(KEY_SHARE_URL, StringFormatter.fromResource(context, R.string.social_share_url_live_tracking)
                        .with("eventId", Integer.toString(config.getEventId()))
                        .with(CHIPCODE, chipCode).toString()
        );
        args.putString(KEY_SHARE_DESCRIPTION, StringFormatter.fromResource(context, R.string.social_share_description_live_tracking)
                .with("name", participantName)
                .with("eventName", appName).toString());
        args.putString(KEY_USER_NAME, config.getUserName());
        frag.setArguments(args);

        return frag;
    }

    /**
     * Training plan mode: the URL carries only the event id, and the plan title goes into the
     * description. No follow name is stored, and the header shows the app name from KEY_TITLE.
     */
    public static SocialShareDialogFragment newTrainingPlanInstance(@NonNull SocialShareConfigProvider config, @NonNull String trainingPlanTitle) {
        Context context = config.getContext();
        String appName = config.getAppName();

        // Instantiate
        SocialShareDialogFragment frag = new SocialShareDialogFragment();
        Bundle args = new Bundle();
        args.putInt(FollowStateType, STATE_TRAINING_PLAN);
        args.putString(KEY_TITLE, appName);
        args.putString(KEY_SHARE_TITLE, appName);
        args.putString(KEY_SHARE_URL,
                StringFormatter.fromResource(config.getContext(), R.string.social_share_url_training_plan)
                        .with("eventId", Integer.toString(config.getEventId()))
                        .toString()
        );
        args.putString(KEY_SHARE_DESCRIPTION, StringFormatter.fromResource(context, R.string.social_share_description_training_plan)
                .with("name", trainingPlanTitle)
                .with("eventName", appName).toString());
        args.putString(KEY_USER_NAME, config.getUserName());
        frag.setArguments(args);

        return frag;
    }

    /**
     * Generic factory for callers that build their own texts. It stores no follow name or user
     * name, so in the two live tracking modes the header name shows nothing.
     */
    public static SocialShareDialogFragment newInstance(int followState, @NonNull String title, @NonNull String shareTitle, @NonNull String shareUrl, @NonNull String description) {


        // Instantiate
        SocialShareDialogFragment frag = new SocialShareDialogFragment();
        Bundle args = new Bundle();
        args.putInt(FollowStateType, followState);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_SHARE_TITLE, shareTitle);
        args.putString(KEY_SHARE_URL, shareUrl);
        args.putString(KEY_SHARE_DESCRIPTION, description);
        frag.setArguments(args);
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        if (args != null) {
            mState = args.getInt(FollowStateType);
            mTitle = args.getString(KEY_TITLE);
        }

        // Inflated without a parent, because the AlertDialog builder attaches it through setView.
        View v = getActivity().getLayoutInflater().inflate(R.layout.shared_share_dialog, null);

        TextView titlePrefixTextView = (TextView) v.findViewById(R.id.share_dialog_name_prefix_1);
        TextView titleTextView = (TextView) v.findViewById(R.id.share_dialog_name);

        if (mState == STATE_LIVE_TRACKING_FAN) {
            titlePrefixTextView.setText(getString(R.string.social_share_you_are_now_tracking));
            titleTextView.setText(args.getString(KEY_FOLLOW_NAME));
        } else if (mState == STATE_LIVE_TRACKING_PARTICIPANT) {
            titlePrefixTextView.setText("You are ready to run");
            titleTextView.setText(args.getString(KEY_USER_NAME));
        } else if (mState == STATE_TRAINING_PLAN) {
            titlePrefixTextView.setText(getString(R.string.social_share_you_are_now_tracking));
            titleTextView.setText(mTitle);
        }

        mFacebookButton = (LinearLayout) v.findViewById(R.id.live_share_facebook);
        // The Twitter and more buttons share one listener that branches on view id; the Facebook
        // button gets its own listener below.
        v.findViewById(R.id.live_share_twitter_post).setOnClickListener(mShareOnClickListener);
        v.findViewById(R.id.live_share_more).setOnClickListener(mShareOnClickListener);

        mFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Facebook share button onClick");
                // The callbacks only log, so the share dialog stays open whatever the Facebook
                // result.
                FacebookWrapper.getInstance().showShareDialog(getActivity(),
                        new FacebookCallback<Sharer.Result>() {
                            @Override
                            public void onSuccess(Sharer.Result result) {
                                Log.d(TAG, "FB share onSuccess");
                            }

                            @Override
                            public void onCancel() {
                                Log.d(TAG, "FB share onCancel");
                            }

                            @Override
                            public void onError(FacebookException e) {
                                Log.d(TAG, "FB share onError: " + e.toString());
                            }
                        },
                        args.getString(KEY_SHARE_TITLE),
                        args.getString(KEY_SHARE_DESCRIPTION),
                        args.getString(KEY_SHARE_URL));
            }
        });

        // The builder takes the action bar's themed context, so the host must be an
        // AppCompatActivity with a support action bar. The Done button closes the dialog through
        // AlertDialog's default button handling.
        return new AlertDialog.Builder(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext())
                .setPositiveButton(getString(R.string.done),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (mState == STATE_LIVE_TRACKING_FAN) {
                                } else if (mState == STATE_LIVE_TRACKING_PARTICIPANT) {
                                }
                            }
                        }
                )
                .setView(v)
                .create();
    }

    /**
     * The listener is built with the fragment but reads getArguments only when a button is
     * clicked, after the arguments are set.
     */
    private View.OnClickListener mShareOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.live_share_twitter_post) {

                // Uri.encode escapes the description for the query string, e.g. spaces become %20.
                Intent sendTweetIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://twitter.com/intent/tweet?text="
                                + Uri.encode(getArguments().getString(KEY_SHARE_DESCRIPTION))));
                startActivity(sendTweetIntent);

            } else if (v.getId() == R.id.live_share_more) {
                String url = getArguments().getString(KEY_SHARE_URL);
                // The message is the description, then ". ", then the see-more template with the
                // URL filled in. The StringFormatter is concatenated directly, so its toString
                // supplies that text.
                shareMessage(getArguments().getString(KEY_SHARE_TITLE), getArguments().getString(KEY_SHARE_DESCRIPTION) + ". " +
                        StringFormatter.fromResource(getActivity(), R.string.social_share_see_more_url).with("url", url));
            }

        }
    };

    /**
     * Sends plain text with the title as the subject, offered to any app that accepts ACTION_SEND.
     */
    private void shareMessage(String title, String message) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        // createChooser shows the picker even when the user has set a default app for sending
        // text.
        startActivity(Intent.createChooser(intent, "Share"));
    }

}
