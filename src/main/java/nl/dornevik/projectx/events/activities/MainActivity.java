/*
 * Empty subclass that exposes the shared event app's main activity under this package.
 */
package nl.dornevik.projectx.events.activities;

public class MainActivity extends com.dornevik.eventapp.activities.MainActivity {
}
