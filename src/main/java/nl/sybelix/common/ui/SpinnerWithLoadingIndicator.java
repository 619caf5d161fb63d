/*
 * Builds a row in code: a small indeterminate progress bar, a text and a hidden Spinner. setText
 * and setOnItemSelectedListener pass straight through to the inner views, and setAdapter is the
 * only place that switches which of them are visible.
 */
package nl.sybelix.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * A Spinner that shows a progress indicator with a text (e.g. "searching...") until its list is
 * loaded, i.e. until it has an adapter with at least one item.
 */
public class SpinnerWithLoadingIndicator extends LinearLayout {

    private final ProgressBar mProgress;
    private final TextView mText;
    private final Spinner mSpinner;

    public SpinnerWithLoadingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgress.setIndeterminate(true);
        addView(mProgress);

        mText = new TextView(context);
        // Adds 16 raw pixels, not dp, of space between the progress bar and the text.
        mText.setPadding(mText.getPaddingLeft() + 16, 0, 0, 0);
        addView(mText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mSpinner = new Spinner(context);
        // Stays hidden until setAdapter finds items.
        mSpinner.setVisibility(View.GONE);
        addView(mSpinner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setText(String text) {
        mText.setText(text);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mSpinner.setOnItemSelectedListener(listener);
    }

    public void setAdapter(SpinnerAdapter adapter) {
        mSpinner.setAdapter(adapter);
        // Visibility is decided only here: an adapter that gains items later shows the spinner
        // only when setAdapter is called again, and an empty adapter keeps the progress bar and
        // text showing.
        boolean loaded = isLoaded();
        mProgress.setVisibility(loaded ? View.GONE : View.VISIBLE);
        mText.setVisibility(loaded ? View.GONE : View.VISIBLE);
        mSpinner.setVisibility(loaded ? View.VISIBLE : View.GONE);
    }

    public boolean isLoaded() {
        // False for a missing adapter and for one with no items.
        return mSpinner.getAdapter() != null && mSpinner.getAdapter().getCount() > 0;
    }
}
