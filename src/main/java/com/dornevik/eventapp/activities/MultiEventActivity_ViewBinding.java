/*
 * View binding for MultiEventActivity: the constructor fills the activity's recycler view field
 * and wires a click on the find-more-events button to onFindMoreEventsClick, and unbind reverses
 * both and drops the target.
 */
package com.dornevik.eventapp.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import nl.jalnedex.projectx.events.R;

public class MultiEventActivity_ViewBinding<T extends MultiEventActivity> implements Unbinder {
  protected T target;

  /**
   * Kept only so unbind can remove the click listener.
   */
  private View findMoreEventsView;

  @UiThread
  public MultiEventActivity_ViewBinding(final T target, View source) {
    this.target = target;

    target.mRecyclerViewBottomEvents = Utils.findRequiredViewAsType(source, R.id.recycler_view_passed, "field 'mRecyclerViewBottomEvents'", RecyclerView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.button_find_more_events, "method 'onFindMoreEventsClick'");
    findMoreEventsView = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so the handler does not run twice for
    // one quick double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFindMoreEventsClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind, or one after the target is cleared, throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRecyclerViewBottomEvents = null;

    // Removing the listener stops the button from calling back into the activity after unbinding.
    findMoreEventsView.setOnClickListener(null);
    findMoreEventsView = null;

    this.target = null;
  }
}
