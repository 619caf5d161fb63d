/*
 * Binds the share fragment's four views from its inflated layout by id, checking each view's type,
 * and nulls them again in unbind. It attaches no listeners, since the fragment sets its own in
 * setupListeners.
 */
package com.dornevik.eventapp.selfies;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import nl.jalnedex.projectx.events.R;

public class SelfieShareFragment_ViewBinding<T extends SelfieShareFragment> implements Unbinder {
  protected T target;

  @UiThread
  public SelfieShareFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view has another type, so a layout change
    // shows up at bind time rather than later.
    target.mPicture = Utils.findRequiredViewAsType(source, R.id.confirm_picture, "field 'mPicture'", ImageView.class);
    target.mSwitch = Utils.findRequiredViewAsType(source, R.id.confirm_switch, "field 'mSwitch'", SwitchCompat.class);
    target.mShareBtn = Utils.findRequiredViewAsType(source, R.id.share_picture, "field 'mShareBtn'", Button.class);
    target.mDoneBtn = Utils.findRequiredViewAsType(source, R.id.done_picture, "field 'mDoneBtn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mPicture = null;
    target.mSwitch = null;
    target.mShareBtn = null;
    target.mDoneBtn = null;

    this.target = null;
  }
}
