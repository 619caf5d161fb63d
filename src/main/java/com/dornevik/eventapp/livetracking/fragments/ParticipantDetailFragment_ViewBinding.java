/*
 * Binds the participant detail layout's views onto the target fragment's fields and releases them
 * on unbind. Each view is found by id under the root view and stored directly in the fragment, and
 * a missing or mistyped view stops binding with an exception. unbind nulls the same fields and
 * then the target, so it may run only once after construction; a second call throws.
 */
package com.dornevik.eventapp.livetracking.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import nl.jalnedex.projectx.events.R;

public class ParticipantDetailFragment_ViewBinding<T extends ParticipantDetailFragment> implements Unbinder {
  protected T target;

  @UiThread
  public ParticipantDetailFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.mContent = Utils.findRequiredViewAsType(source, R.id.content_layout, "field 'mContent'", LinearLayout.class);
    // This id is resolved through the Play services library's R class rather than the app's, so
    // the layout must use that library's toolbar id for the lookup to succeed.
    target.mToolbar = Utils.findRequiredViewAsType(source, com.google.android.gms.R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mTopPhoto = Utils.findRequiredViewAsType(source, R.id.backdrop, "field 'mTopPhoto'", ImageView.class);
    target.mTextInitials = Utils.findRequiredViewAsType(source, R.id.live_tracking_detail_initials_circle, "field 'mTextInitials'", TextView.class);
    target.mTextName = Utils.findRequiredViewAsType(source, R.id.live_tracking_detail_name, "field 'mTextName'", TextView.class);
    target.mTextDescription = Utils.findRequiredViewAsType(source, R.id.live_tracking_detail_description, "field 'mTextDescription'", TextView.class);
    target.mViewOnMapButton = Utils.findRequiredViewAsType(source, R.id.participant_activity_button_show_on_map, "field 'mViewOnMapButton'", Button.class);
    target.mBannerView = Utils.findRequiredViewAsType(source, R.id.participant_activity_footer_banner_view, "field 'mBannerView'", ImageView.class);
    // The collapsing toolbar is cast to the design support library class, so the layout must use
    // that exact widget type at this id.
    target.collapsingToolbar = Utils.findRequiredViewAsType(source, R.id.collapsing_toolbar, "field 'collapsingToolbar'", CollapsingToolbarLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.participant_activity_loading_progress, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // The target doubles as the bound flag: it is null only after an earlier unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mContent = null;
    target.mToolbar = null;
    target.mTopPhoto = null;
    target.mTextInitials = null;
    target.mTextName = null;
    target.mTextDescription = null;
    target.mViewOnMapButton = null;
    target.mBannerView = null;
    target.collapsingToolbar = null;
    target.progressBar = null;

    // Nulling the target after the fields releases the fragment and guards against a repeated
    // unbind.
    this.target = null;
  }
}
