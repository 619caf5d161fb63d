/*
 * Finds the text field inside a SearchView by searching its child views depth-first. It then
 * recolours that field's text and hint from the app's colour resources.
 */
package com.dornevik.eventapp.livetracking.helpers;

import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import nl.jalnedex.projectx.events.R;

/**
 * Gives the text field inside a toolbar SearchView the light text colours of the dark toolbar.
 */
public class SearchViewColorHelper {

    /**
     * The SearchView's own text field, or null when it has none.
     */
    public static AutoCompleteTextView findAutoCompleteTextView(ViewGroup group) {
        // The search is depth-first: a nested group is searched in full before its next sibling,
        // so the first text field in layout order wins.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof AutoCompleteTextView) {
                return (AutoCompleteTextView) child;
            }
            if (child instanceof ViewGroup) {
                AutoCompleteTextView found = findAutoCompleteTextView((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Lets callers pass the SearchView without casting it themselves, since a SearchView is a
     * ViewGroup.
     */
    public static AutoCompleteTextView findAutoCompleteTextView(SearchView searchView) {
        return findAutoCompleteTextView((ViewGroup) searchView);
    }

    public static void changeColor(AutoCompleteTextView textView) {
        // A null field, as the search returns when it finds none, is ignored.
        if (textView != null) {
            textView.setTextColor(textView.getResources().getColor(R.color.white));
            textView.setHintTextColor(textView.getResources().getColor(R.color.app_transparant_white));
        }
    }
}
