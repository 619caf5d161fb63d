/*
 * Builds a row in code: a minus button, an EditText and a plus button. Holds no number of its own:
 * getValue parses the editor's text each time. Every change made in code goes through apply, which
 * formats the value, writes it with mSettingText raised and then notifies the listener once. Typed
 * edits reach the listener through the TextWatcher instead.
 */
package nl.sybelix.common.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A number field between a minus and a plus button, which step the value by 1 (never below 0).
 * Without the decimal separator the value is a whole number; with it, up to two decimals are
 * shown and both '.' and ',' are read as the separator. Text that is not a number reads as 0.
 * The listener hears of every change, typed or stepped; it has the RatingBar listener's form,
 * with a null RatingBar and the value as rating.
 */
public class NumberPicker extends LinearLayout {

    private final EditText mEditor;
    private boolean mAllowDecimalSeparator;
    private RatingBar.OnRatingBarChangeListener mListener;
    /**
     * Raised while apply writes the text, so the TextWatcher does not notify a second time; apply
     * then notifies with its own fromUser flag.
     */
    private boolean mSettingText;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        Button minus = new Button(context);
        minus.setText("-");
        minus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                decrement();
            }
        });

        mEditor = new EditText(context);
        mEditor.setGravity(Gravity.CENTER);
        mEditor.setSingleLine();
        mEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text typed by the user counts as a change from the user.
                if (!mSettingText) {
                    notifyChanged(true);
                }
            }
        });

        Button plus = new Button(context);
        plus.setText("+");
        plus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                increment();
            }
        });

        addView(minus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // A width of 0 with weight 1 gives the field all the room the two buttons leave.
        addView(mEditor, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(plus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The input type is set before the first value, and setValue(0) shows "0"; no listener is
        // set yet, so nothing is notified.
        setAllowDecimalSeparator(false);
        setValue(0);
    }

    public void setAllowDecimalSeparator(boolean allow) {
        mAllowDecimalSeparator = allow;
        // Changing the input type does not reformat text that is already in the field.
        mEditor.setInputType(InputType.TYPE_CLASS_NUMBER | (allow ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
    }

    public EditText getTextEditor() {
        return mEditor;
    }

    public float getValue() {
        // Example: " 3,5 " becomes "3.5", which reads as 3.5 with decimals allowed and as 4
        // without. Empty text throws and reads as 0.
        String text = mEditor.getText().toString().trim().replace(',', '.');
        try {
            float value = Float.parseFloat(text);
            return mAllowDecimalSeparator ? value : Math.round(value);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public void setValue(float value) {
        apply(value, false);
    }

    public void increment() {
        // No upper bound: 2.5 steps to 3.5.
        apply(getValue() + 1, true);
    }

    private void decrement() {
        // 0.4 would step to -0.6, so it is clamped to 0.
        apply(Math.max(0f, getValue() - 1), true);
    }

    private void apply(float value, boolean fromUser) {
        // "0.##" drops trailing zeros, so 2 shows as "2" and 3.5 as "3.5"; "0" shows whole numbers
        // only.
        String pattern = mAllowDecimalSeparator ? "0.##" : "0";
        // Locale.US always writes '.' as the separator, whatever the device locale, and getValue
        // reads that back.
        String text = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(value);
        mSettingText = true;
        mEditor.setText(text);
        // Moves the cursor to the end of the new text.
        mEditor.setSelection(text.length());
        mSettingText = false;
        notifyChanged(fromUser);
    }

    public void setOnValueChangedListener(RatingBar.OnRatingBarChangeListener listener) {
        mListener = listener;
    }

    private void notifyChanged(boolean fromUser) {
        if (mListener != null) {
            // The value is parsed again here, so the listener receives it rounded the same way
            // getValue rounds it.
            mListener.onRatingChanged(null, getValue(), fromUser);
        }
    }
}
