/*
 * Connects CourseViewFragment's annotated view fields to the views of an inflated layout, and
 * clears them again. The constructor looks each view up by id in the source view and assigns it to
 * the target fragment. unbind sets the same fields back to null and drops the target.
 */
package com.dornevik.eventapp.courseview;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.maps.MapView;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.ui.CustomViewPager;

public class CourseViewFragment_ViewBinding<T extends CourseViewFragment> implements Unbinder {
  protected T target;

  @UiThread
  public CourseViewFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Every lookup is required: a missing view, or one of the wrong type, makes the lookup throw
    // with the field's name in the message.
    target.mMapView = Utils.findRequiredViewAsType(source, R.id.course_view_map_view, "field 'mMapView'", MapView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.shared_toolbar, "field 'mToolbar'", Toolbar.class);
    target.mHiddenCourseMessage = Utils.findRequiredViewAsType(source, R.id.course_view_hidden_course_msg, "field 'mHiddenCourseMessage'", TextView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, nl.jalnedex.core.R.id.shared_progress_bar, "field 'mProgressBar'", ProgressBar.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.course_view_viewpager, "field 'mViewPager'", ViewPager.class);
    target.mSmallViewPager = Utils.findRequiredViewAsType(source, R.id.course_view_small_viewpager, "field 'mSmallViewPager'", CustomViewPager.class);
    target.loadingPanel = Utils.findRequiredViewAsType(source, R.id.course_view_loading_panel, "field 'loadingPanel'", LinearLayout.class);
    target.errorPanel = Utils.findRequiredViewAsType(source, R.id.course_view_error_panel, "field 'errorPanel'", LinearLayout.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind fails here instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mMapView = null;
    target.mToolbar = null;
    target.mHiddenCourseMessage = null;
    target.mProgressBar = null;
    target.mViewPager = null;
    target.mSmallViewPager = null;
    target.loadingPanel = null;
    target.errorPanel = null;

    // After this the binding no longer refers to the fragment, and the check above rejects any
    // later call.
    this.target = null;
  }
}
