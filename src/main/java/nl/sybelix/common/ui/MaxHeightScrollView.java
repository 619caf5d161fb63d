package nl.sybelix.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import nl.sybelix.common.R;
import nl.sybelix.common.util.ScreenUtil;

/**
 * A ScrollView that grows with its content up to a maximum height and scrolls beyond it. The
 * maximum comes from android:maxHeight, or is half the screen height when that is not set.
 */
public class MaxHeightScrollView extends ScrollView {

    private int mMaxHeight;

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
        mMaxHeight = a.getDimensionPixelSize(R.styleable.MaxHeightScrollView_android_maxHeight,
                ScreenUtil.getScreenSize(context).y / 2);
        a.recycle();
    }

    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = View.MeasureSpec.getMode(heightMeasureSpec);
        int size = View.MeasureSpec.getSize(heightMeasureSpec);
        int limit = mode == View.MeasureSpec.UNSPECIFIED ? mMaxHeight : Math.min(size, mMaxHeight);
        // A "no limit" of Integer.MAX_VALUE is kept within the size bits of a MeasureSpec.
        limit = Math.min(limit, View.MEASURED_SIZE_MASK);
        int newMode = mode == View.MeasureSpec.EXACTLY ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(limit, newMode));
    }
}
