/*
 * Wraps the Facebook SDK behind a lazily created singleton for login, link sharing, friend lookup
 * and profile pictures. Login and share calls register their callbacks on one CallbackManager,
 * which the instance creates when first needed and then keeps. The host activity must forward its
 * results to onActivityResult so that manager can deliver them; results that arrive before any
 * login or share call are ignored. Friend lookup runs an asynchronous Graph request, and profile
 * pictures come from the Graph picture URL of a user id.
 */
package nl.sybelix.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.sybelix.common.facebook.FacebookFriend;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookWrapper {

    private static FacebookWrapper instance;
    private CallbackManager mCallbackManager;
    private static String TAG = "FacebookWrapper";

    public static String EXTRA_FACEBOOK_SIGNED_UP = "EXTRA_FACEBOOK_SIGNED_UP";
    public static String EXTRA_FACEBOOK_LOGGED_IN = "EXTRA_FACEBOOK_LOGGED_IN";

    /**
     * Permission sets passed to LoginManager; friend access is requested through the
     * read-permission login with user_friends.
     */
    private static final List<String> READ_PERMISSIONS = Arrays.asList("email", "public_profile");
    private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");
    private static final List<String> FRIEND_PERMISSIONS = Arrays.asList("user_friends");

    /**
     * Checks twice, the second time under the class lock, so concurrent first calls create only
     * one instance.
     */
    public static FacebookWrapper getInstance() {
        if (instance == null) {
            synchronized (FacebookWrapper.class) {
                if (instance == null) {
                    instance = new FacebookWrapper();
                }
            }
        }
        return instance;
    }

    /**
     * Registers the callback even when the fragment is null; in that case no login starts. The
     * other login overloads behave the same way.
     */
    public void logInWithReadPermissions(Fragment fragment, FacebookCallback<LoginResult> callback) {
        registerCallback(callback);
        Log.d(TAG, "logInWithReadPermissions");
        if (fragment != null) {
            LoginManager.getInstance().logInWithReadPermissions(fragment, READ_PERMISSIONS);
        }
    }

    public void logInWithReadPermissions(Activity activity, FacebookCallback<LoginResult> callback) {
        registerCallback(callback);
        Log.d(TAG, "logInWithReadPermissions");
        if (activity != null) {
            LoginManager.getInstance().logInWithReadPermissions(activity, READ_PERMISSIONS);
        }
    }

    public void logInWithPublishPermissions(Fragment fragment, FacebookCallback<LoginResult> callback) {
        registerCallback(callback);
        Log.d(TAG, "logInWithPublishPermissions");
        if (fragment != null) {
            LoginManager.getInstance().logInWithPublishPermissions(fragment, PUBLISH_PERMISSIONS);
        }
    }

    public void logInWithPublishPermissions(Activity activity, FacebookCallback<LoginResult> callback) {
        registerCallback(callback);
        Log.d(TAG, "logInWithPublishPermissions");
        if (activity != null) {
            LoginManager.getInstance().logInWithPublishPermissions(activity, PUBLISH_PERMISSIONS);
        }
    }

    /**
     * Requests user_friends through the read-permission login; hasFriendPermissions reports
     * whether the current token holds it.
     */
    public void loginWithFriendPermissions(Activity activity, FacebookCallback<LoginResult> callback) {
        registerCallback(callback);
        Log.d(TAG, "loginWithFriendPermissions");
        if (activity != null) {
            LoginManager.getInstance().logInWithReadPermissions(activity, FRIEND_PERMISSIONS);
        }
    }


    /**
     * Creates the callback manager only once, so onActivityResult forwards to the same manager
     * that the callback was registered with.
     */
    private void registerCallback(FacebookCallback<LoginResult> callback) {
        Log.d(TAG, "registerCallback");
        if (mCallbackManager == null) {
            mCallbackManager = CallbackManager.Factory.create();
        }
        LoginManager.getInstance().registerCallback(mCallbackManager, callback);
    }

    /**
     * Shares a link with a title, description and URL, and reports through shareCallback via the
     * shared callback manager. If the SDK says a link share cannot be shown, no dialog opens, and
     * this method never invokes the callback.
     */
    public void showShareDialog(final Activity activity, FacebookCallback<Sharer.Result> shareCallback,
                                String title, String description, String url) {
        if (mCallbackManager == null) {
            mCallbackManager = CallbackManager.Factory.create();
        }
        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(mCallbackManager, shareCallback);
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(title)
                    .setContentDescription(description)
                    .setContentUrl(Uri.parse(url))
                    .build();
            shareDialog.show(linkContent);
        }
    }

    public interface FriendCallback {
        public void friendsReturned(List<FacebookFriend> friends);
    }

    /**
     * Fetches the current user's friends with the current access token and passes them to the
     * callback when the request completes. Each entry of the data array is read as name and id. A
     * parsing error stops the loop, but the friends read so far are still returned. When the
     * response has no JSON object, the callback is not called.
     */
    public void getFriends(final FriendCallback callback) {
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/friends",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        List<FacebookFriend> friends = new ArrayList<FacebookFriend>();
                        JSONObject object = response.getJSONObject();
                        if (object != null) {
                            try {
                                JSONArray usersArray = object.getJSONArray("data");
                                for (int i = 0; i < usersArray.length() ; i++) {
                                    JSONObject childJSONObject = usersArray.getJSONObject(i);
                                    friends.add(new FacebookFriend(childJSONObject.getString("name"), childJSONObject.getString("id")));
                                }
                            } catch(Exception ex) {
                                Log.e(TAG, "Could not get facebook friends.", ex);
                            }
                            callback.friendsReturned(friends);
                        }
                    }
                });
        request.executeAsync();
    }

    /**
     * Opens a blocking connection to the large profile picture and decodes it, so it must run off
     * the main thread. decodeStream returns null for data it cannot decode, and the stream is
     * closed even if decoding throws.
     */
    public static Bitmap getFacebookProfilePicture(String userID) throws IOException {
        URL imageURL = new URL("https://graph.facebook.com/" + userID + "/picture?type=large");
        InputStream in = imageURL.openConnection().getInputStream();
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * Builds the same large-picture Graph address as getFacebookProfilePicture, without any
     * network access.
     */
    public static String getFacebookProfilePictureUrl(String userID) {
        return "https://graph.facebook.com/" + userID + "/picture?type=large";
    }

    public boolean hasFriendPermissions() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // False when no one is logged in, because there is then no current token.
        return token != null && token.getPermissions().contains("user_friends");
    }

    public void logout() {
        Log.d(TAG, "logout");
        LoginManager.getInstance().logOut();
    }

    /**
     * The host activity must call this from its own onActivityResult.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
