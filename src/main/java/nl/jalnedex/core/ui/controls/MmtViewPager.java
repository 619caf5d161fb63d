package nl.jalnedex.core.ui.controls;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager that scales its fling thresholds with the screen density
 * 
 */
public class MmtViewPager extends ViewPager {

    /**
     * Determines speed during touch scrolling
     */
	private int mMinimumVelocity;
    private static final int MIN_FLING_VELOCITY = 400;
    private static final int MIN_DISTANCE_FOR_FLING = 25; // dips

    private int mItemCount;
	private int mFlingDistance;

	public MmtViewPager(final Context context) {
		super(context);
	}

	public MmtViewPager(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// convert the dip thresholds to pixels
		final float density = context.getResources().getDisplayMetrics().density;
		// Worked example: at density 2.0 the thresholds become 800 px/s and 50 px. Only this
		// constructor sets them; through the single-argument constructor both stay 0.
		mMinimumVelocity = (int) (MIN_FLING_VELOCITY * density);
		mFlingDistance = (int) (MIN_DISTANCE_FOR_FLING * density);
	}

	// Alternative to ViewPager's determineTargetPage with a more lenient
	// choice of the target page when the user does not fling
	private int determineTargetPageCorrected(final int currentPage, final float pageOffset,
			final int velocity, final int deltaX) {

		int targetPage;

		// Both the distance and the speed must pass their thresholds. A short fast flick or a long
		// slow drag falls through to offset rounding.
		if ((Math.abs(deltaX) > mFlingDistance) && (Math.abs(velocity) > mMinimumVelocity)) {
			// If the user moves a reasonable distance, and flings at a reasonable speed,
			// the next page users moves toward is the target page.
			targetPage = velocity > 0 ? currentPage : currentPage + 1;
		} else {
			// if the user does not move a reasonable distance or fling at a reasonable speed,
			// see which direction the user moved the furthest
			final float truncator = currentPage >= getCurrentItem() ? 0.4f : 0.6f;
			// Math.round rounds half up. With truncator 0.4, page 2 at offset 0.1 gives round(2.5)
			// = 3, so a small forward drag already advances.
			targetPage = Math.round(currentPage + pageOffset + truncator);
		}

		// Clamping only happens once setmItemCount has been given a positive count; at 0 the raw
		// target is returned.
		if (mItemCount > 0) {
			// Do not go before first page
			targetPage = Math.max(0, targetPage);

			// Do not go beyond last page
			targetPage = Math.min(targetPage, mItemCount - 1);
		}

		return targetPage;
	}

	public int getmItemCount() {
		return mItemCount;
	}

	public void setmItemCount(final int mItemCount) {
		this.mItemCount = mItemCount;
	}
}
