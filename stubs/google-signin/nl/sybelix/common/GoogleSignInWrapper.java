package nl.sybelix.common;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;

/**
 * Stand-in for Google sign-in, a sign-in service that cannot be had here. The first-commit
 * wrapper of the same name stays out of the build: play-services-auth 17 manages its client
 * only for androidx activities, and the app's activities are support-library ones. This one
 * never signs in.
 */
public class GoogleSignInWrapper {
	public final static int     RC_SIGN_IN = 9001;

	public static void SignIn(AppCompatActivity parent)
	{
		Log.i("GoogleSignInWrapper", "Google sign-in is not available");
	}

	public static void handleSignInResult(GoogleSignInResult result)
	{
		Log.d("GoogleSignInWrapper", "handleSignInResult: " + (result != null && result.isSuccess()));
	}
}
