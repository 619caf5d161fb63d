package nl.sybelix.common.interfaces;

/**
 * Implemented by activities whose fragments set the title and mode of the action bar.
 */
public interface ActionBarFragmentListener {

    void setTitle(String title);

    void setActionBarConfig(int barConfig);

    void setActionbarBackButtonEnabled(boolean enabled);
}
