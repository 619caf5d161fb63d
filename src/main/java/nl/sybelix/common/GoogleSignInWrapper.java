/*
 * Starts Google sign-in from an activity and logs the result, keeping one static GoogleApiClient
 * tied to the activity that last started sign-in. SignIn builds or reuses the client and launches
 * the sign-in intent with RC_SIGN_IN. The caller must match that code in its onActivityResult and
 * pass the parsed result to handleSignInResult.
 */
package nl.sybelix.common;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.lang.ref.WeakReference;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The client is built on the first SignIn and auto-managed by that activity. Later calls from the
 * same activity reuse it; a call from another activity builds a new client for that activity.
 */
public class GoogleSignInWrapper {
	public final static int     RC_SIGN_IN = 9001;

	private static GoogleApiClient mGoogleApiClient;
	/**
	 * Weak, so a finished activity can be collected; a cleared reference forces a rebuild on the
	 * next SignIn.
	 */
	private static WeakReference<AppCompatActivity> mOwner;

	private static void init(AppCompatActivity activity)
	{
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
				.requestEmail()
				.build();

		// Auto-management ties the client's connect and disconnect to the activity's lifecycle;
		// connection failures are only logged.
		mGoogleApiClient = new GoogleApiClient.Builder(activity)
				.enableAutoManage(activity, new GoogleApiClient.OnConnectionFailedListener() {
					@Override
					public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
						Log.d("oeps", "onConnectionFailed:" + connectionResult);
					}
				})
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();
	}

	public static void SignIn(AppCompatActivity parent)
	{
		// Rebuilds when no client exists, the owner was collected, or a different activity calls.
		// For example, a call from A and then one from B rebuilds for B, and a later call from A
		// rebuilds again.
		if (mGoogleApiClient == null || mOwner == null || mOwner.get() != parent)
		{
			init(parent);
			mOwner = new WeakReference<>(parent);
		}

		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
		parent.startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	public static void handleSignInResult(GoogleSignInResult result)
	{
		if (result.getSignInAccount() != null) {
			Log.d("Succes!", "handleSignInResult:" + result.isSuccess() + " Code received: " + (result.getSignInAccount().getServerAuthCode() != null));
		} else {
			Log.d("Error!", "handleSignInResult:" + result.isSuccess() + "GetSignInAccount == null!!");
		}

		if (result.isSuccess()) {
			GoogleSignInAccount acct = result.getSignInAccount();
			Log.i("Succes!", acct.getDisplayName());
		}
	}
}
