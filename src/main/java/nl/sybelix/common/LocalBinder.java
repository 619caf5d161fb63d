/*
 * Binder that hands clients a weakly held service plus the bind intent; getService returns null
 * once the service is collected.
 */
package nl.sybelix.common;

import android.content.Intent;
import android.os.Binder;

import java.lang.ref.WeakReference;

public class LocalBinder<S> extends Binder {

	private String TAG = "LocalBinder";
	private WeakReference<S> mService;
	public Intent intent;

	public LocalBinder(S service, Intent theIntent) {
		mService = new WeakReference<>(service);
		this.intent = theIntent;
	}

	public S getService() {
		return mService.get();
	}
}
