package nl.sybelix.common.interfaces;

import android.support.v4.app.Fragment;

/**
 * Implemented by activities that let their fragments swap the fragment in a container.
 */
public interface FragmentListener {

    void replaceFragment(int containerId, Fragment fragment);

    void replaceFragment(int containerId, Fragment fragment, boolean addToBackStack);

    void replaceFragment(int containerId, Fragment fragment, int enterAnimation, int exitAnimation,
                         int popEnterAnimation, int popExitAnimation, boolean addToBackStack);
}
