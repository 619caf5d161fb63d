/*
 * Binds the views of the live tracking overview layout onto fields of the target fragment, and
 * later clears them. The constructor looks up each view by id under the given root view and writes
 * it straight into the target's fields, so those fields must be reachable from this package.
 * unbind nulls every bound field and then drops the target, so the fragment keeps no view
 * references once its view is gone. Calls must come in order: construct once with a view, then
 * unbind once; a second unbind throws.
 */
package com.dornevik.eventapp.livetracking.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import nl.jalnedex.projectx.events.R;

public class LiveTrackingOverviewFragment_ViewBinding<T extends LiveTrackingOverviewFragment> implements Unbinder {
  /**
   * Holds the fragment being bound; it stays non-null from construction until unbind, and that is
   * what lets unbind detect a repeated call.
   */
  protected T target;

  @UiThread
  public LiveTrackingOverviewFragment_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws an IllegalStateException naming the quoted field when the id
    // is missing or the view has a different type, so a layout without any of these ids fails here
    // rather than later with a null field.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.shared_toolbar, "field 'mToolbar'", Toolbar.class);
    target.mOverviewLayout = Utils.findRequiredViewAsType(source, R.id.live_tracking_overview_layout, "field 'mOverviewLayout'", LinearLayout.class);
    target.mSearchLayout = Utils.findRequiredViewAsType(source, R.id.live_tracking_search_layout_container, "field 'mSearchLayout'", FrameLayout.class);
    target.mNoConnectionLayout = Utils.findRequiredViewAsType(source, R.id.live_tracking_panel_no_connection, "field 'mNoConnectionLayout'", LinearLayout.class);
    target.mNoConnectionTextView = Utils.findRequiredViewAsType(source, R.id.live_tracking_panel_no_connection_textview, "field 'mNoConnectionTextView'", TextView.class);
    target.mStatusMessageLayout = Utils.findRequiredViewAsType(source, R.id.live_tracking_status_message_panel, "field 'mStatusMessageLayout'", LinearLayout.class);
    target.mStatusMessageTextView = Utils.findRequiredViewAsType(source, R.id.live_tracking_panel_status_message_textview, "field 'mStatusMessageTextView'", TextView.class);
    target.mParticipantRecyclerView = Utils.findRequiredViewAsType(source, R.id.live_tracking_overview_list, "field 'mParticipantRecyclerView'", RecyclerView.class);
    target.searchList = Utils.findRequiredViewAsType(source, R.id.participant_search_list, "field 'searchList'", RecyclerView.class);
    target.mSearchHolder = Utils.findRequiredViewAsType(source, R.id.participant_search_list_holder, "field 'mSearchHolder'", LinearLayout.class);
    // emptyView is looked up without a type check, so a view of any class at this id is accepted.
    target.emptyView = Utils.findRequiredView(source, R.id.participant_search_list_empty_view, "field 'emptyView'");
    target.mButtonAddAll = Utils.findRequiredViewAsType(source, R.id.live_tracking_search_button_add_all, "field 'mButtonAddAll'", Button.class);
    target.mHeaderText = Utils.findRequiredViewAsType(source, R.id.live_tracking_header_text, "field 'mHeaderText'", TextView.class);
    target.mHeaderNoResults = Utils.findRequiredViewAsType(source, R.id.live_tracking_header_no_results_found, "field 'mHeaderNoResults'", TextView.class);
    target.mProgressLayout = Utils.findRequiredViewAsType(source, R.id.live_tracking_header_progress_bar, "field 'mProgressLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran; throwing here makes a double unbind fail loudly
    // instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mToolbar = null;
    target.mOverviewLayout = null;
    target.mSearchLayout = null;
    target.mNoConnectionLayout = null;
    target.mNoConnectionTextView = null;
    target.mStatusMessageLayout = null;
    target.mStatusMessageTextView = null;
    target.mParticipantRecyclerView = null;
    target.searchList = null;
    target.mSearchHolder = null;
    target.emptyView = null;
    target.mButtonAddAll = null;
    target.mHeaderText = null;
    target.mHeaderNoResults = null;
    target.mProgressLayout = null;

    // Clearing the target last releases the fragment and makes the check above fire on any later
    // call.
    this.target = null;
  }
}
