/*
 * Builds a horizontal row that pairs a text label, inflated from a layout resource, with a small
 * check icon to its right. The icon's visibility marks the checked state. Every constructor runs
 * the same setup, so both children exist before setText or setChecked can be called.
 */
package com.dornevik.eventapp.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.converters.DpConverter;

public class CheckableTextView extends LinearLayout {

    private TextView textView;
    private ImageView imageView;

    public CheckableTextView(Context context) {
        super(context);
        init();
    }

    public CheckableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CheckableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CheckableTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);

        // Inflated with attachToRoot false, so layout params are generated against this
        // LinearLayout but the view is not yet attached. addView then makes it the first child.
        textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.checkabletextview_textview, this, false);

        addView(textView);

        imageView = new ImageView(getContext());
        // The icon is a 12 dp square converted to pixels for the display density, with a 4 dp gap
        // to the label.
        final int size = DpConverter.dpToPx(12);

        final LayoutParams layout = new LayoutParams(size, size);
        layout.gravity = Gravity.CENTER_VERTICAL;
        layout.leftMargin = DpConverter.dpToPx(4);
        addView(imageView, layout);

        // The icon starts visible, so a new row shows as checked until setChecked(false) is
        // called.
        imageView.setImageResource(R.drawable.check);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setChecked(boolean showCheck) {
        // GONE rather than INVISIBLE, so an unchecked row does not reserve the icon's width.
        imageView.setVisibility(showCheck ? VISIBLE : GONE);
    }

}
