/*
 * Callbacks for choosing a navigation menu item and for highlighting the entry that matches an
 * enum value.
 */
package com.dornevik.eventapp.interfaces;

import nl.jalnedex.core.ui.Navigation;

public interface MenuListener {
    void MenuItemSelected(Navigation.MenuItems menuItem);
    void highlightNavigationItemForEnum(Navigation.MenuItems menuItem);
}
