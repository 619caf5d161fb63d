package nl.sybelix.common.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager for a row of small, overlapping pages (a negative page margin shows several at
 * once). The page nearest the centre is drawn last, so it lies on top of its neighbours whatever
 * page transformer is set.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChildrenDrawingOrderEnabled(true);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        int center = centerChild(childCount);
        if (center < 0) {
            return i;
        }
        if (i == childCount - 1) {
            return center;
        }
        return i >= center ? i + 1 : i;
    }

    private int centerChild(int childCount) {
        int middle = getScrollX() + getWidth() / 2;
        int nearest = -1;
        int nearestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            int distance = Math.abs((child.getLeft() + child.getRight()) / 2 - middle);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = i;
            }
        }
        return nearest;
    }
}
