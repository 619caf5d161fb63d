/*
 * Binds the camera fragment's views and click handlers from an inflated layout. The constructor
 * looks up each required view by id, stores it in the fragment's fields, and wires four buttons to
 * the fragment's handler methods through debouncing listeners. unbind reverses this by nulling the
 * fields and detaching the listeners, and it may run only once per binding.
 */
package com.dornevik.eventapp.selfies;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.desmond.squarecamera.SquareCameraPreview;
import com.dornevik.eventapp.ui.controls.MmtImageSlider;

import nl.jalnedex.projectx.events.R;

public class SelfieCameraFragment_ViewBinding<T extends SelfieCameraFragment> implements Unbinder {
  protected T target;

  /**
   * These fields keep the clickable views so that unbind can detach their listeners later.
   */
  private View view2131820888;

  private View view2131820889;

  private View view2131820890;

  private View view2131820884;

  @UiThread
  public SelfieCameraFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing from source; the description string names the
    // field and method for that error message.
    view = Utils.findRequiredView(source, R.id.camera_switch, "field 'mSwitchCameraBtn' and method 'onSwitchCameraButtonClick'");
    // castView checks the view against ImageView and fails with a similar message when the type
    // does not match.
    target.mSwitchCameraBtn = Utils.castView(view, R.id.camera_switch, "field 'mSwitchCameraBtn'", ImageView.class);
    view2131820888 = view;
    // DebouncingOnClickListener ignores clicks that arrive before the previous click has been
    // released on the main thread, so a fast double tap reaches the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The listener calls the fragment's method directly; target is final so the anonymous
        // class can capture it.
        target.onSwitchCameraButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.take_picture, "field 'mTakePicBtn' and method 'onTakePicButtonClick'");
    target.mTakePicBtn = Utils.castView(view, R.id.take_picture, "field 'mTakePicBtn'", ImageView.class);
    view2131820889 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTakePicButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.find_picture, "field 'mFindPicBtn' and method 'onFindPicButtonClick'");
    target.mFindPicBtn = Utils.castView(view, R.id.find_picture, "field 'mFindPicBtn'", ImageView.class);
    view2131820890 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFindPicButtonClick();
      }
    });
    // Views without click handlers are fetched and type-checked in one call. Nothing has to be
    // detached from them later, so no reference is kept here.
    target.mPreviewStack = Utils.findRequiredViewAsType(source, R.id.preview_stack, "field 'mPreviewStack'", FrameLayout.class);
    target.mImageSlider = Utils.findRequiredViewAsType(source, R.id.selfie_image_slider, "field 'mImageSlider'", MmtImageSlider.class);
    target.mPictureTaken = Utils.findRequiredViewAsType(source, R.id.picture_taken, "field 'mPictureTaken'", ImageView.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.overlay_view_pager, "field 'mViewPager'", ViewPager.class);
    view = Utils.findRequiredView(source, R.id.back_btn, "field 'mBackBtn' and method 'onBackButtonClick'");
    target.mBackBtn = Utils.castView(view, R.id.back_btn, "field 'mBackBtn'", ImageButton.class);
    view2131820884 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackButtonClick();
      }
    });
    target.mPreviewView = Utils.findRequiredViewAsType(source, R.id.camera_view, "field 'mPreviewView'", SquareCameraPreview.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws instead of passing silently, because target is set to null at the end
    // of the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mSwitchCameraBtn = null;
    target.mTakePicBtn = null;
    target.mFindPicBtn = null;
    target.mPreviewStack = null;
    target.mImageSlider = null;
    target.mPictureTaken = null;
    target.mViewPager = null;
    target.mBackBtn = null;
    target.mPreviewView = null;

    // Clearing the listeners stops the views from holding the fragment through the anonymous
    // listener classes.
    view2131820888.setOnClickListener(null);
    view2131820888 = null;
    view2131820889.setOnClickListener(null);
    view2131820889 = null;
    view2131820890.setOnClickListener(null);
    view2131820890 = null;
    view2131820884.setOnClickListener(null);
    view2131820884 = null;

    this.target = null;
  }
}
