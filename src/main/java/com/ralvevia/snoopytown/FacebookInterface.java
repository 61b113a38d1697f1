/*
 * Bridges the Facebook Android SDK and native game code. Public static methods queue login,
 * sharing, invites, like checks, friend paging and profile-picture downloads onto the UI thread.
 * SDK and Graph API results come back through the facebook...DidFinish methods, which repost them
 * to the Cocos2d-x GL thread and then call a native method. The token, profile, dialogs, trackers
 * and friend table are static fields shared by all these paths. onCreate initializes the SDK
 * first, initInterface then builds the callback manager, dialogs and trackers, and
 * onActivityResult must be fed activity results for the registered callbacks to fire.
 */
package com.ralvevia.snoopytown;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;
import java.util.Hashtable;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//--------------------------------------------------------------------------------------------------
public class FacebookInterface
{
    /**
     * Created in initialize and given the login, invite and share callbacks. onActivityResult
     * forwards to it only while it is non-null, so results arriving before initialize or after
     * reset(true) are dropped.
     */
    static CallbackManager callbackManager = null;
    static AppInviteDialog inviteDialog = null;
    static ShareDialog shareDialog = null;
    static ProfileTracker profileTracker = null;
    static AccessTokenTracker accessTokenTracker = null;
    /**
     * Cached copy of the SDK's current token, refreshed on login success and by the token tracker.
     * isLoggedIn, hasPermission, getUserId and all three Graph requests read it.
     */
    static AccessToken accessToken = null;
    static Profile profile = null;
    /**
     * Set at the end of initialize and cleared by reset; initInterface checks it to decide whether
     * to tear down first.
     */
    static boolean initialized = false;
    
    // Return value of FacebookLoginDidFinish
    public static final int FBLoginFailed = 0;
    public static final int FBLoginCancelled = 1;
    public static final int FBLoginSuccessful = 2;
    
    // Return value of FacebookInviteFriendsDidFinish
    public static final int FBShareCompleted = 0;
    /**
     * The invite and share callbacks both report these same three codes.
     */
    public static final int FBShareCancelled = 1;
    public static final int FBShareFailed = 2;
    
    // Return value of FacebookLikeCheckDidFinish
    public static final int FBLikeCheckFound = 0;
    public static final int FBLikeCheckNotFound = 1;
    public static final int FBLikeCheckFailed = 2;
    
    /**
     * Maps friend id to name. requestFriendsInfo fills it page by page, and getFriendList flattens
     * it. A repeated id overwrites the earlier name.
     */
    static Hashtable<String, String> friendsTable;

    //----------------------------------------------------------------------------------------------
    public static void onCreate()
    {
        // The full reset clears trackers, dialogs and any cached login left in the static fields.
        // The SDK is then initialized here, before initInterface creates any SDK object.
        reset(true); // all = TRUE
        
        FacebookSdk.sdkInitialize(MainActivity.ACTIVITY_CONTEXT);
    }
    
    //----------------------------------------------------------------------------------------------
    public static void initialize()
    {
        // The login manager and both dialogs register on this one manager, which onActivityResult
        // feeds.
        callbackManager = CallbackManager.Factory.create();
        
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>()
                {
                    @Override
                    public void onSuccess(LoginResult loginResult)
                    {
                        // The field is set here, not left to the token tracker, so isLoggedIn is
                        // already true by the time the posted native login callback runs.
                        accessToken = AccessToken.getCurrentAccessToken();
                        profile = Profile.getCurrentProfile();
                        facebookLoginDidFinish(FBLoginSuccessful);
                    }
                    
                    @Override
                    public void onCancel()
                    {
                        facebookLoginDidFinish(FBLoginCancelled);
                    }
                    
                    @Override
                    public void onError(FacebookException exception)
                    {
                        facebookLoginDidFinish(FBLoginFailed);
                    }
                });
        
        // Both dialogs are built on the activity and report their results through callbackManager.
        inviteDialog = new AppInviteDialog(MainActivity.ACTIVITY_CONTEXT);
        
        inviteDialog.registerCallback(callbackManager,
                new FacebookCallback<AppInviteDialog.Result>()
                {
                    @Override
                    public void onSuccess(AppInviteDialog.Result result)
                    {
                        facebookInviteFriendsDidFinish(FBShareCompleted);
                    }
                    
                    @Override
                    public void onCancel()
                    {
                        facebookInviteFriendsDidFinish(FBShareCancelled);
                    }
                    
                    @Override
                    public void onError(FacebookException e)
                    {
                        facebookInviteFriendsDidFinish(FBShareFailed);
                    }
                });
        
        shareDialog = new ShareDialog(MainActivity.ACTIVITY_CONTEXT);
        
        shareDialog.registerCallback(callbackManager,
                new FacebookCallback<Sharer.Result>()
                {
                    @Override
                    public void onSuccess(Sharer.Result result)
                    {
                        facebookShareDidFinish(FBShareCompleted);
                    }
                    
                    @Override
                    public void onCancel()
                    {
                        facebookShareDidFinish(FBShareCancelled);
                    }
                    
                    @Override
                    public void onError(FacebookException e)
                    {
                        facebookShareDidFinish(FBShareFailed);
                    }
                });
        
        // Constructing a tracker starts it tracking; reset(true) and onDestroy stop it.
        profileTracker = new ProfileTracker()
        {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile)
            {
                // Native code is told on each profile change; getUserName then returns the new
                // name, or an empty string while the profile is null.
                profile = Profile.getCurrentProfile();
                facebookProfileDidBecomeAvailable();
            }
        };
        
        accessTokenTracker = new AccessTokenTracker()
        {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldToken, AccessToken currentToken)
            {
                // Only the cached field changes; token changes send no native callback.
                accessToken = AccessToken.getCurrentAccessToken();
            }
        };
        
        // Seeding from the SDK picks up a session kept from an earlier run, so isLoggedIn can be
        // true without any login call in this run.
        accessToken = AccessToken.getCurrentAccessToken();
        profile = Profile.getCurrentProfile();
        
        initialized = true;
    }
    
    //----------------------------------------------------------------------------------------------
    public static void reset(boolean all)
    {
        // reset(false), used by logout, clears only the session data and the friend table.
        // reset(true) also drops the callback manager and dialogs and stops both trackers.
        initialized = false;
        accessToken = null;
        profile = null;
        
        if (friendsTable != null)
            friendsTable.clear();
        
        // A new table is installed even after clearing, so friendsTable is non-null after the
        // first reset; getFriendList and the friend-page callback rely on that.
        friendsTable = new Hashtable<String, String>();
        
        if (all == true)
        {
            callbackManager = null;
            
            inviteDialog = null;
            
            shareDialog = null;
            
            if (profileTracker != null)
            {
                profileTracker.stopTracking();
                profileTracker = null;
            }
            
            if (accessTokenTracker != null)
            {
                accessTokenTracker.stopTracking();
                accessTokenTracker = null;
            }
        }
    }
    
    //----------------------------------------------------------------------------------------------
    public static void onResume()
    {
        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(MainActivity.ACTIVITY_CONTEXT);
    }

    //----------------------------------------------------------------------------------------------
    public static void onPause()
    {
        // Logs 'app deactivate' App Event.
        AppEventsLogger.deactivateApp(MainActivity.ACTIVITY_CONTEXT);
    }

    //----------------------------------------------------------------------------------------------
    public static void onDestroy()
    {
        // The trackers are stopped but the fields are kept. Because profileTracker stays non-null,
        // a later initInterface resets before rebuilding.
        if (profileTracker != null)
            profileTracker.stopTracking();
        
        if (accessTokenTracker != null)
            accessTokenTracker.stopTracking();
    }

    //----------------------------------------------------------------------------------------------
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Without this forwarding, the login, invite and share callbacks registered in initialize
        // never fire.
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    
    //----------------------------------------------------------------------------------------------
    private static void requestProfilePictureUrl(final String userId, final int width, final int height,
            final boolean callDelegate)
    {
        // With redirect=false, the Graph path /{userId}/picture answers with JSON holding the
        // picture URL rather than the image bytes, so a second download step follows.
        final String request = "/" + userId + "/picture";
        Bundle params = new Bundle();
        params.putString("fields", "url");
        params.putBoolean("redirect", false);
        params.putString("type", "normal");
        params.putInt("width", width);
        params.putInt("height", height);
        
        final GraphRequest graphRequest = new GraphRequest(
                accessToken,
                request,
                params,
                HttpMethod.GET,
                new GraphRequest.Callback()
                {
                    @Override
                    public void onCompleted(GraphResponse response)
                    {
                        // With callDelegate set, an error response is reported as a failed
                        // download, and the method stops here.
                        if (response.getError() != null && callDelegate)
                        {
                            facebookProfilePictureDidFinishDownloading(userId, false);
                            return;
                        }
                        
                        JSONObject root = response.getJSONObject();
                        
                        try
                        {
                            if (root != null)
                            {
                                // The expected shape is {"data": {"url": ...}}. A missing key
                                // throws JSONException, which is reported below as a failure.
                                final String pictureUrlString = root.getJSONObject("data").getString("url");
                                // The task handles the rest: it downloads the image, writes
                                // userId_WxH under Resources and, with callDelegate set, sends the
                                // final true or false.
                                new DownloadImageTask(userId, width, height, callDelegate).execute(pictureUrlString); //download image from item from url
                            }
                            else
                            {
                                if (callDelegate)
                                    facebookProfilePictureDidFinishDownloading(userId, false);
                            }
                        }
                        catch (JSONException e)
                        {
                            if (callDelegate)
                                facebookProfilePictureDidFinishDownloading(userId, false);
                        }
                    }
                });
        
        graphRequest.executeAsync();
    }
    
    //----------------------------------------------------------------------------------------------
    private static void requestFriendsInfo(final int offset, final int limit)
    {
        // Fetches one page of friends at the given offset and, while pages come back full, calls
        // itself with the next offset.
        final String request = "/me/friends";
        Bundle bundleParams = new Bundle();
        bundleParams.putInt("offset", offset);
        bundleParams.putInt("limit", limit);
        
        final GraphRequest graphRequest = new GraphRequest(
                accessToken,
                request,
                bundleParams,
                HttpMethod.GET,
                new GraphRequest.Callback()
                {
                    @Override
                    public void onCompleted(GraphResponse response)
                    {
                        if (response.getError() != null)
                        {
                            // A failed page ends the chain; friends stored from earlier pages stay
                            // in friendsTable.
                            facebookFriendListDidFinishDownloading(false);
                            return;
                        }
                        
                        JSONObject jsonObject = response.getJSONObject();
                        
                        try
                        {
                            // An answer without a data array, or an entry without id or name,
                            // throws JSONException and is reported as a failure.
                            JSONArray friendsInfo = jsonObject.getJSONArray("data");
                            // Example with limit 25 and 60 friends: pages come back with 25, 25
                            // and 10 entries, and the short third page reports success once all 60
                            // are stored. With exactly 50 friends, a third request returns an
                            // empty page, and that ends the loop.
                            for (int i = 0; i < friendsInfo.length(); i++)
                            {
                                JSONObject friendInfo = friendsInfo.getJSONObject(i);
                                String friendId = friendInfo.getString("id");
                                String friendName = friendInfo.getString("name");
                                friendsTable.put(friendId, friendName);
                            }
                            
                            // A full page means there may be more friends to fetch
                            if (friendsInfo.length() == limit)
                                requestFriendsInfo(offset + limit, limit);
                            else
                                facebookFriendListDidFinishDownloading(true);
                        }
                        catch (JSONException e)
                        {
                            facebookFriendListDidFinishDownloading(false);
                        }
                    }
                });
        
        graphRequest.executeAsync();
    }
    
    //----------------------------------------------------------------------------------------------
    private static void requestLikes(final String facebookPageId)
    {
        // Asks whether the user's likes include this one page; only the length of the returned
        // data array is used.
        final String request = "/me/likes/" + facebookPageId;
        GraphRequest graphRequest = new GraphRequest(
                accessToken,
                request,
                null,
                HttpMethod.GET,
                new GraphRequest.Callback()
                {
                    @Override
                    public void onCompleted(GraphResponse response)
                    {
                        if (response.getError() != null)
                        {
                            facebookLikeCheckDidFinish(FBLikeCheckFailed);
                            return;
                        }
                        
                        JSONObject jsonObject = response.getJSONObject();
                        
                        try
                        {
                            JSONArray likesInfo = jsonObject.getJSONArray("data");
                            // Any entry in the array means Found, and an empty array means
                            // NotFound.
                            facebookLikeCheckDidFinish((likesInfo.length() > 0) ? FBLikeCheckFound : FBLikeCheckNotFound);
                        }
                        catch (JSONException e)
                        {
                            facebookLikeCheckDidFinish(FBLikeCheckFailed);
                        }
                    }
                });
        
        graphRequest.executeAsync();
    }

    //----------------------------------------------------------------------------------------------
    public static void initInterface()
    {
        // Calling this again, or after logout, which keeps them, first tears down the previous
        // trackers and callbacks. Without that, the old trackers would keep running beside the new ones.
        if (initialized || profileTracker != null)
            reset(true);
        
        initialize();
    }
    
    //----------------------------------------------------------------------------------------------
    public static void login(final String[] permissions)
    {
        // Login starts on the UI thread. Its outcome arrives through the LoginManager callback
        // registered in initialize, not as a return value here.
        MainActivity.ACTIVITY_CONTEXT.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                LoginManager.getInstance().logInWithReadPermissions(MainActivity.ACTIVITY_CONTEXT,
                        Arrays.asList(permissions));
            }
        });
    }
    
    //----------------------------------------------------------------------------------------------
    public static void logout()
    {
        // Session state is cleared at once, before the SDK logout runs on the UI thread, so
        // isLoggedIn is already false when this returns. The trackers and dialogs stay for the
        // next login.
        reset(false); // all = FALSE
        
        MainActivity.ACTIVITY_CONTEXT.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                LoginManager.getInstance().logOut();
            }
        });
    }
    
    //----------------------------------------------------------------------------------------------
    public static boolean isLoggedIn()
    {
        // True while a cached token exists; the token's expiry is not checked here.
        return accessToken != null;
    }
    
    //----------------------------------------------------------------------------------------------
    public static boolean hasPermission(String permission)
    {
        // When logged out this gives false, without touching the null token.
        return isLoggedIn() ? accessToken.getPermissions().contains(permission) : false;
    }
    
    //----------------------------------------------------------------------------------------------
    public static String getUserId()
    {
        // Returns an empty string rather than null when logged out.
        return isLoggedIn() ? accessToken.getUserId() : "";
    }
    
    //----------------------------------------------------------------------------------------------
    public static String getUserName()
    {
        return profile != null ? profile.getName() : "";
    }
    
    //----------------------------------------------------------------------------------------------
    public static void inviteFriend(final String appLinkUrl, final String previewImageUrl)
    {
        MainActivity.ACTIVITY_CONTEXT.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // If the dialog cannot be shown, or initInterface has not run, nothing happens and
                // no invite result is sent.
                if (AppInviteDialog.canShow() && inviteDialog != null)
                {
                    AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl(appLinkUrl)
                            .setPreviewImageUrl(previewImageUrl).build();
                    
                    inviteDialog.show(content);
                }
            }
        });
    }
    
    //----------------------------------------------------------------------------------------------
    public static void checkLikes(final String facebookPageId)
    {
        MainActivity.ACTIVITY_CONTEXT.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The Graph request is built and started on the UI thread. executeAsync returns at
                // once, and the callback runs when the answer arrives.
                requestLikes(facebookPageId);
            }
        });
    }
    
    //----------------------------------------------------------------------------------------------
    public static void shareLink(final String title, final String description, final String contentURL, final String imageURL)
    {
        MainActivity.ACTIVITY_CONTEXT.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // If link sharing cannot be shown, or shareDialog is null, nothing happens and no
                // share result is sent.
                if (ShareDialog.canShow(ShareLinkContent.class) && shareDialog != null)
                {
                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentTitle(title)
                        .setContentDescription(description)
                        .setContentUrl(Uri.parse(contentURL))
                        .setImageUrl(Uri.parse(imageURL))
                        .build();
                    
                    shareDialog.show(linkContent);
                }
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    public static void shareImage(final String caption, final String imagename)
    {
        MainActivity.ACTIVITY_CONTEXT.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (ShareDialog.canShow(SharePhotoContent.class) && shareDialog != null)
                {
                    SharePhoto linkImage = new SharePhoto.Builder().setImageUrl(Uri.parse(imagename)).setUserGenerated(true).setCaption(caption).build();
                    // The single photo is wrapped in SharePhotoContent, the same content type
                    // checked in canShow above.
                    SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(linkImage).build();

                    shareDialog.show(content);
                }
            }
        });
    }
    
    //----------------------------------------------------------------------------------------------
    public static void openFacebookPage(final String pageId, final String pageURL)
    {
        MainActivity.ACTIVITY_CONTEXT.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String appURL = "fb://profile/" + pageId;
                Intent fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appURL));
                if (fbIntent.resolveActivity(MainActivity.ACTIVITY_CONTEXT.getPackageManager()) != null)
                {
                    MainActivity.ACTIVITY_CONTEXT.startActivity(fbIntent);
                }
                else
                {
                    GameApplication.openUrl(pageURL);
                }
            }
        });
    }
    
    //----------------------------------------------------------------------------------------------
    public static void downloadFriends(final int offset, final int limit)
    {
        MainActivity.ACTIVITY_CONTEXT.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                requestFriendsInfo(offset, limit);
            }
        });
    }
    
    //----------------------------------------------------------------------------------------------
    public static String[] getFriendList()
    {
        // Flattened as id, name pairs: two friends give [id1, name1, id2, name2], in Hashtable
        // iteration order rather than the order they were added.
        int arraySize = friendsTable.size() * 2;
        String[] returnArray = new String[arraySize];
        int i = 0;
        for (String key : friendsTable.keySet())
        {
            returnArray[i++] = key;
            returnArray[i++] = friendsTable.get(key);
        }
        
        return returnArray;
    }
    
    //----------------------------------------------------------------------------------------------
    public static void downloadProfileImage(final String userId, final int width, final int height,
            final boolean callDelegate)
    {
        MainActivity.ACTIVITY_CONTEXT.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                requestProfilePictureUrl(userId, width, height, callDelegate);
            }
        });
    }
    
    //----------------------------------------------------------------------------------------------
    // Called from JAVA
    //----------------------------------------------------------------------------------------------
    public static void facebookLoginDidFinish(final int result)
    {
        ((Cocos2dxActivity) (MainActivity.ACTIVITY_CONTEXT)).runOnGLThread(new Runnable()
        {
            // Each facebook...DidFinish method posts to the Cocos2d-x GL thread, so the native
            // handler runs on the game's GL thread rather than on the UI or network thread that
            // produced the result.
            @Override
            public void run()
            {
                nativeFacebookLoginDidFinish(result);
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    public static void facebookProfilePictureDidFinishDownloading(final String userId, final boolean result)
    {
        ((Cocos2dxActivity) (MainActivity.ACTIVITY_CONTEXT)).runOnGLThread(new Runnable()
        {
            // The userId travels back with the flag, since picture downloads for several users can
            // be in flight at once.
            @Override
            public void run()
            {
                nativeFacebookProfilePictureDidFinishDownloading(userId, result);
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    public static void facebookInviteFriendsDidFinish(final int result)
    {
        ((Cocos2dxActivity) (MainActivity.ACTIVITY_CONTEXT)).runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                nativeFacebookInviteFriendsDidFinish(result);
            }
        });
    }
    
    //----------------------------------------------------------------------------------------------
    public static void facebookFriendListDidFinishDownloading(final boolean success)
    {
        ((Cocos2dxActivity) (MainActivity.ACTIVITY_CONTEXT)).runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Sent once per downloadFriends chain, after the last page or the first failed
                // page.
                nativeFacebookFriendListDidFinishDownloading(success);
            }
        });
    }
    
    //----------------------------------------------------------------------------------------------
    public static void facebookLikeCheckDidFinish(final int result)
    {
        ((Cocos2dxActivity) (MainActivity.ACTIVITY_CONTEXT)).runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Carries FBLikeCheckFound, FBLikeCheckNotFound or FBLikeCheckFailed.
                nativeFacebookLikeCheckDidFinish(result);
            }
        });
    }
    
    //----------------------------------------------------------------------------------------------
    public static void facebookShareDidFinish(final int result)
    {
        ((Cocos2dxActivity) (MainActivity.ACTIVITY_CONTEXT)).runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Carries FBShareCompleted, FBShareCancelled or FBShareFailed.
                nativeFacebookShareDidFinish(result);
            }
        });
    }
    
    //----------------------------------------------------------------------------------------------
    public static void facebookProfileDidBecomeAvailable()
    {
        ((Cocos2dxActivity) (MainActivity.ACTIVITY_CONTEXT)).runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Triggered by the profile tracker on each profile change.
                nativeFacebookProfileDidBecomeAvailable();
            }
        });
    }
    
    //----------------------------------------------------------------------------------------------
    public static native void nativeFacebookLoginDidFinish(int result);
    
    //----------------------------------------------------------------------------------------------
    public static native void nativeFacebookProfilePictureDidFinishDownloading(String userId, boolean result);
    
    //----------------------------------------------------------------------------------------------
    public static native void nativeFacebookInviteFriendsDidFinish(int result);
    
    //----------------------------------------------------------------------------------------------
    public static native void nativeFacebookFriendListDidFinishDownloading(boolean success);
    
    //----------------------------------------------------------------------------------------------
    public static native void nativeFacebookLikeCheckDidFinish(int result);
    
    //----------------------------------------------------------------------------------------------
    public static native void nativeFacebookShareDidFinish(int result);
    
    //----------------------------------------------------------------------------------------------
    public static native void nativeFacebookProfileDidBecomeAvailable();
}
