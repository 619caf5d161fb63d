package nl.sybelix.common.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-line TextView that shrinks its text size until the text fits its width, never above the
 * size set in the layout. Linked views get the same size, so related values stay alike.
 */
public class FontFitTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8f;

    private final float mMaxTextSize;
    private final Paint mTestPaint = new Paint();
    private final List<TextView> mLinkedViews = new ArrayList<TextView>();

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
        setSingleLine();
    }

    public void addLinkedView(TextView view) {
        mLinkedViews.add(view);
        refitText(getText().toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            refitText(getText().toString(), w);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Called from the TextView constructor too, before mMaxTextSize is set.
        if (mMaxTextSize > 0) {
            refitText(text.toString(), getWidth());
        }
    }

    private void refitText(String text, int viewWidth) {
        int available = viewWidth - getPaddingLeft() - getPaddingRight();
        if (available <= 0) {
            return;
        }
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        mTestPaint.set(getPaint());
        float size = mMaxTextSize;
        mTestPaint.setTextSize(size);
        while (size > minSize && mTestPaint.measureText(text) > available) {
            size -= 1f;
            mTestPaint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        for (TextView linked : mLinkedViews) {
            linked.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
