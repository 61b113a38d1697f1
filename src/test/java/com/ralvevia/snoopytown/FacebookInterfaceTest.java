/*
 * Runs FacebookInterface against a local HttpServer that answers Graph API paths, with the game
 * screen standing in for the login and share screens. Login and dialog tests read the intent the
 * interface started and answer it with receiveResult; network tests use next() to wait for the
 * native callback each call ends in. The server handler runs on its own thread and shares offsets,
 * friendsFail and png with the test thread, hence the synchronized list and volatile fields.
 * Outcomes are checked through the names and arguments recorded in CALLS.
 */
package com.ralvevia.snoopytown;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.ralvevia.snoopytown.TestSupport.CALLS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

/** The Graph API is a small server here, whose friend list has 60 entries. */
@RunWith(GameTestRunner.class)
public class FacebookInterfaceTest
{
    /**
     * Bound to port 0, so the system picks a free port; graph holds the resulting base URL.
     */
    HttpServer server;
    String graph;
    /**
     * Every offset the friend list is asked for, in request order.
     */
    final List<String> offsets = Collections.synchronizedList(new ArrayList<>());
    /**
     * When true, the friends path answers a Graph error body with status 200.
     */
    volatile boolean friendsFail;
    /**
     * Bytes served at /png, which the picture for user 42 points to.
     */
    volatile byte[] png;
    MainActivity game;
    ShadowActivity screen;

    @Before
    public void start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        graph = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set before the game and interface start, so Graph requests go to this server.
        System.setProperty("facebook.graph.url", graph);
        game = TestSupport.game();
        screen = shadowOf(game);
        // Each test starts logged out; calls from logout and init are cleared with the rest.
        FacebookInterface.logout();
        FacebookInterface.initInterface();
        CALLS.clear();
    }

    @After
    public void stop()
    {
        server.stop(0);
    }

    /**
     * Parses the query into a map, e.g. "offset=25&limit=25" gives offset 25 and limit 25; with no
     * query, String.valueOf yields "null", which maps to itself. Unknown paths answer an empty
     * data list.
     */
    void answer(HttpExchange x) throws IOException
    {
        String path = x.getRequestURI().getPath(), body = "{\"data\":[]}";
        Map<String, String> q = new HashMap<>();
        for (String p : String.valueOf(x.getRequestURI().getQuery()).split("&"))
            q.put(p.split("=")[0], p.substring(p.indexOf('=') + 1));
        int code = 200;
        if (path.equals("/me/friends"))
        {
            offsets.add(q.get("offset"));
            // The list holds 60 friends: offset 50 with limit 25 gives to = min(60, 75) = 60, so
            // ids f50 to f59.
            int from = Integer.parseInt(q.get("offset")), to = Math.min(60, from + Integer.parseInt(q.get("limit")));
            StringBuilder data = new StringBuilder();
            for (int i = from; i < to; i++)
                data.append(i > from ? "," : "").append("{\"id\":\"f" + i + "\",\"name\":\"Friend " + i + "\"}");
            body = friendsFail ? "{\"error\":{\"code\":190}}" : "{\"data\":[" + data + "]}";
        }
        else if (path.equals("/me/likes/liked"))
            body = "{\"data\":[{\"id\":\"liked\"}]}";
        else if (path.equals("/me/likes/broken") || path.equals("/7/picture"))
            code = 500;
        else if (path.endsWith("/picture"))
            body = "{\"data\":{\"url\":\"" + (path.startsWith("/42/") ? graph + "/png" : "http://127.0.0.1:1/") + "\"}}";
        // Content length is the exact byte count, whether of the PNG or of the UTF-8 body.
        byte[] bytes = path.equals("/png") ? png : body.getBytes("UTF-8");
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = x.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /** Runs the call and returns the first native call it leads to. */
    static String next(Runnable call) throws InterruptedException
    {
        // Counting first means only calls made after this point can satisfy the wait; later calls
        // stay in CALLS.
        int n = CALLS.size();
        call.run();
        TestSupport.await(() -> CALLS.size() > n);
        return CALLS.get(n);
    }

    @Test
    public void loginCancelErrorSuccessThenLogout()
    {
        FacebookInterface.initInterface();
        FacebookInterface.login(new String[] {"public_profile", "user_friends"});
        // The login screen gets the requested permissions as a string list extra.
        Intent login = screen.getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList("public_profile", "user_friends"), login.getStringArrayListExtra("permissions"));
        screen.receiveResult(login, RESULT_CANCELED, null);
        screen.receiveResult(login, RESULT_OK, new Intent().putExtra("error", "denied"));
        // Cancel reports 1, and both the error result and the empty OK result report 0, leaving
        // the user logged out.
        screen.receiveResult(login, RESULT_OK, null);
        assertFalse(FacebookInterface.isLoggedIn());
        // A result carrying user_id, name and token logs in; granted permissions follow the
        // requested list, so email is absent.
        screen.receiveResult(login, RESULT_OK, new Intent().putExtra("user_id", "42").putExtra("name", "Ann").putExtra("token", "t"));
        assertTrue(FacebookInterface.isLoggedIn());
        assertEquals("42", FacebookInterface.getUserId());
        assertEquals("Ann", FacebookInterface.getUserName());
        assertTrue(FacebookInterface.hasPermission("user_friends"));
        assertFalse(FacebookInterface.hasPermission("email"));
        FacebookInterface.logout();
        assertFalse(FacebookInterface.isLoggedIn() || FacebookInterface.hasPermission("user_friends"));
        assertEquals("", FacebookInterface.getUserId() + FacebookInterface.getUserName());
        String done = "nativeFacebookLoginDidFinish", profile = "nativeFacebookProfileDidBecomeAvailable[]";
        // Success fires the profile callback before reporting 2, and logout fires it once more.
        assertEquals(Arrays.asList(done + "[1]", done + "[0]", done + "[0]", profile, done + "[2]", profile), CALLS);
    }

    @Test
    public void friendsComeInPagesAndAGraphErrorFails() throws Exception
    {
        assertEquals("nativeFacebookFriendListDidFinishDownloading[true]", next(() -> FacebookInterface.downloadFriends(0, 25)));
        // Paging stops after a short page: offset 50 returns 10 of 25 friends, so offset 75 is
        // never asked for.
        assertEquals(Arrays.asList("0", "25", "50"), offsets);
        List<String> list = Arrays.asList(FacebookInterface.getFriendList());
        // The list alternates id and name, so 60 friends give 120 entries and each name follows
        // its id.
        assertEquals(120, list.size());
        for (int i = 0; i < 60; i++)
            assertEquals("Friend " + i, list.get(list.indexOf("f" + i) + 1));
        friendsFail = true;
        // An error body fails the download even though the HTTP status is 200.
        assertEquals("nativeFacebookFriendListDidFinishDownloading[false]", next(() -> FacebookInterface.downloadFriends(0, 25)));
    }

    @Test
    public void likeCheckFoundNotFoundFailed() throws Exception
    {
        for (String page : new String[] {"liked", "other", "broken"})
            next(() -> FacebookInterface.checkLikes(page));
        String like = "nativeFacebookLikeCheckDidFinish";
        // Found reports 0, an empty list 1, and an HTTP 500 reports 2.
        assertEquals(Arrays.asList(like + "[0]", like + "[1]", like + "[2]"), CALLS);
    }

    /** Shows the dialog, checks its action and content, answers completed, cancelled and failed. */
    void dialog(Runnable show, String action, String native_, String... extras)
    {
        // Extras come as key/value pairs; OK without data reports 0, cancel 1, and OK with an
        // error 2.
        CALLS.clear();
        show.run();
        Intent shown = screen.getNextStartedActivityForResult().intent;
        assertEquals(action, shown.getAction());
        Bundle content = shown.getExtras();
        if (content.containsKey("photos"))
            content = content.<Bundle>getParcelableArrayList("photos").get(0);
        for (int i = 0; i < extras.length; i += 2)
            assertEquals(extras[i + 1], String.valueOf(content.get(extras[i])));
        screen.receiveResult(shown, RESULT_OK, null);
        screen.receiveResult(shown, RESULT_CANCELED, null);
        screen.receiveResult(shown, RESULT_OK, new Intent().putExtra("error", "x"));
        assertEquals(Arrays.asList(native_ + "[0]", native_ + "[1]", native_ + "[2]"), CALLS);
    }

    @Test
    public void inviteShareLinkShareImage()
    {
        dialog(() -> FacebookInterface.inviteFriend("http://a/app", "http://a/p.png"), "com.facebook.APP_INVITE",
                "nativeFacebookInviteFriendsDidFinish", "applink_url", "http://a/app", "preview_image_url", "http://a/p.png");
        dialog(() -> FacebookInterface.shareLink("T", "D", "http://a/c", "http://a/i.png"), "com.facebook.SHARE",
                "nativeFacebookShareDidFinish", "title", "T", "description", "D", "content_url", "http://a/c", "image_url", "http://a/i.png");
        dialog(() -> FacebookInterface.shareImage("C", "file:///s.png"), "com.facebook.SHARE",
                "nativeFacebookShareDidFinish", "caption", "C", "image_url", "file:///s.png", "user_generated", "true");
    }

    @Test
    public void facebookPageOpensInTheAppElseOnTheWeb() throws Exception
    {
        // The http viewer stays registered when the fb viewer is added, so the second pass shows
        // the app link wins once it can be handled.
        for (String scheme : new String[] {"http", "fb"})
        {
            ComponentName viewer = new ComponentName("viewer." + scheme, "viewer.View");
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            shadowOf(game.getPackageManager()).addActivityIfNotPresent(viewer);
            shadowOf(game.getPackageManager()).addIntentFilterForActivity(viewer, filter);
            FacebookInterface.openFacebookPage("7", "http://127.0.0.1/page");
            assertEquals(scheme.equals("fb") ? "fb://profile/7" : "http://127.0.0.1/page", screen.getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void profilePictureIsSavedOrFails() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        String done = "nativeFacebookProfilePictureDidFinishDownloading";
        // The picture URL for 42 leads to /png, and the file is saved as storage
        // path/Resources/userId_widthxheight.
        assertEquals(done + "[42, true]", next(() -> FacebookInterface.downloadProfileImage("42", 50, 60, true)));
        Bitmap saved = BitmapFactory.decodeFile(Device.getStoragePath() + "/Resources/42_50x60");
        // Width 3 is the served image's, not the requested 50.
        assertEquals(3, saved.getWidth());
        // User 7's picture answers 500; user 9's picture URL points to a port this server does not
        // use; both report false.
        assertEquals(done + "[7, false]", next(() -> FacebookInterface.downloadProfileImage("7", 50, 60, true)));
        assertEquals(done + "[9, false]", next(() -> FacebookInterface.downloadProfileImage("9", 50, 60, true)));
        boolean[] downloaded = new boolean[1];
        AsyncTask.execute(() -> downloaded[0] = true); // runs after the download, on the same serial executor
        TestSupport.await(() -> downloaded[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly three callbacks: no download reports late or twice.
        assertEquals(3, CALLS.size());
    }
}
