/*
 * Robolectric tests drive the library's Facebook sign-in, friend, invitation and permission paths
 * from a started game activity. Sign-in callbacks are recorded as strings in a queue that next()
 * drains while running main-thread work. Graph requests go over HTTPS to a local MockWebServer,
 * which answers by path from the answers map and records each answered request. tearDown clears
 * the SDK's static token, profile and domain so that no test inherits another test's sign-in.
 */
package com.norlavex.socialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;

import com.android.okhttp.HttpsHandler;
import com.android.okhttp.OkUrlFactory;
import com.android.okhttp.internal.tls.OkHostnameVerifier;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl.RequestCodeOffset;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.norlavex.socialization.components.AGSManager;
import com.norlavex.socialization.facebook.FacebookHelper;
import com.norlavex.socialization.facebook.FacebookSignInActivity;
import com.norlavex.socialization.facebook.FacebookUser;
import com.norlavex.support.utils.ResUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    /**
     * The same id goes into the manifest meta-data and into every AccessToken built here.
     */
    private static final String APP_ID = "1234567890";

    /**
     * Filled from any thread, with entries such as "success tok,42,Ann Lee", "cancel", "error", or
     * "<code> <list>" from the friend callbacks.
     */
    private final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
    private final FacebookHelper.FacebookSignInCallback signInCallback = new FacebookHelper.FacebookSignInCallback() {
        @Override
        public void onSuccess(String token, String uid, String name) {
            heard.add("success " + token + "," + uid + "," + name);
        }

        @Override
        public void onCancel() {
            heard.add("cancel");
        }

        @Override
        public void onError(FacebookException e) {
            heard.add("error");
        }
    };
    /**
     * Keys are Graph paths with the version segment removed. The map is concurrent because the
     * server's dispatcher thread reads it while the test writes it.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Holds only requests that got a body, so 404 answers never show up here.
     */
    private final BlockingQueue<RecordedRequest> asked = new LinkedBlockingQueue<>();
    /**
     * Null until startGraph runs, which is why tearDown checks it.
     */
    private MockWebServer graph;

    @After
    public void tearDown() throws Exception {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        FacebookSdk.setFacebookDomain("facebook.test");
        if (null != graph) {
            graph.shutdown();
        }
    }

    /** A game with the Facebook app id (versionCode 1, its sign-in screen seen before) and the SDK started. */
    private Activity startFacebookGame(boolean signedIn) {
        // startGame resets the library's singletons and calls initSDK with only the app id as
        // meta-data.
        Activity game = GameHost.startGame(GameHost.meta("com.facebook.sdk.ApplicationId", APP_ID));
        // An installed versionCode equal to the stored one marks a run that is not the first after
        // an upgrade. immediateModeSignsInOnTheFirstRunAfterAnUpgrade stores 0 to reach the other
        // case.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).setLongVersionCode(1);
        game.getSharedPreferences("version", Context.MODE_PRIVATE).edit().putInt("versionCode", 1).commit();
        // The SDK is started before the current token and profile are set through it.
        GameHost.startFacebookSdk();
        // A signed-in player is the token "tok" for uid 42 with the profile "Ann Lee", which gives
        // the expected "success tok,42,Ann Lee".
        AccessToken.setCurrentAccessToken(signedIn ? new AccessToken("tok", APP_ID, "42",
                Arrays.asList("public_profile"), null, null, null, null, null) : null);
        Profile.setCurrentProfile(signedIn ? new Profile("42", "Ann", null, "Lee", "Ann Lee", null) : null);
        return game;
    }

    private FacebookSignInActivity openSignIn(Activity game, int mode, boolean isNeedLogout) {
        AGSManager.getFacebookHelper().requestLogin(game, mode, isNeedLogout, signInCallback);
        // requestLogin must start FacebookSignInActivity from the game. The test builds that
        // intent into a live activity itself.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(FacebookSignInActivity.class.getName(), started.getComponent().getClassName());
        // Cleared so that later checks of the game's started activities see only what comes after
        // this point.
        shadowOf(game).clearNextStartedActivities();
        return Robolectric.buildActivity(FacebookSignInActivity.class, started).setup().get();
    }

    /** Waits (bounded) for the next callback, running main-thread work meanwhile. */
    private Object next() throws InterruptedException {
        // Fails after 15 seconds rather than hanging when no callback ever arrives.
        long end = System.currentTimeMillis() + 15000;
        Object value;
        // Each 20 ms wait is followed by an idle of the main looper, so callbacks posted there
        // run. The loop ends when a value arrives or the deadline passes.
        while (null == (value = heard.poll(20, TimeUnit.MILLISECONDS)) && System.currentTimeMillis() < end) {
            GameHost.idleMain();
        }
        assertNotNull("no callback", value);
        return value;
    }

    private static void awaitFinishing(Activity activity) throws InterruptedException {
        // The activity may be finished from another thread, so it is polled every 10 ms for up to
        // 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());
    }

    private static IntentForResult sdkLoginStarted(Activity activity) {
        // Takes the next activity started for a result. It must be the SDK's FacebookActivity
        // under the SDK's login request code.
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(RequestCodeOffset.Login.toRequestCode(), login.requestCode);
        return login;
    }

    /** The SDK's login request (LoginClient.Request) carried by the FacebookActivity intent. */
    private static Object loginRequest(IntentForResult login) {
        // The login fragment's request travels as a Parcelable inside this bundle extra.
        return login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
    }

    private static Object permissions(IntentForResult login) throws Exception {
        Object request = loginRequest(login);
        // getPermissions is reached reflectively and made accessible. The result is compared with
        // plain Sets.
        Method permissions = request.getClass().getDeclaredMethod("getPermissions");
        permissions.setAccessible(true);
        return permissions.invoke(request);
    }

    private static KeyEvent down(int keyCode) {
        return new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
    }

    @Test
    public void signInWithACurrentTokenAndProfileReportsSuccessAndFinishes() throws Exception {
        Activity game = startFacebookGame(true);
        // startGame has just reset the library, so no user is held yet.
        assertNull(AGSManager.getFacebookUser());

        FacebookSignInActivity signIn = openSignIn(game, FacebookHelper.LOGIN_MODE_IMMEDIATENESS, false);
        // The screen's layout holds a LoginButton under the resource id login_button.
        assertTrue(signIn.findViewById(ResUtil.getId(signIn, "login_button")) instanceof LoginButton);
        assertEquals("success tok,42,Ann Lee", next());
        awaitFinishing(signIn);

        FacebookUser user = AGSManager.getFacebookUser();
        assertEquals("42", user.getUid());
        assertEquals("Ann Lee", user.getNickName());
        // The picture URL is built from uid 42, not taken from the profile.
        assertEquals("http://graph.facebook.com/42/picture?type=large", user.getPicUrl());
    }

    @Test
    public void withoutATokenTheSdkLoginStartsAndCancelOrBackReportsCancel() throws Exception {
        Activity game = startFacebookGame(false);
        // The meta-data is replaced after the game has started. The expected user_friends
        // permission shows that the flag is read when the login request is built.
        GameHost.setMetaData(GameHost.meta("com.facebook.sdk.ApplicationId", APP_ID, "CNANNEL_PERMISSION_USER_FRIEND", true));
        FacebookSignInActivity signIn = openSignIn(game, FacebookHelper.LOGIN_MODE_IMMEDIATENESS, false);
        IntentForResult login = sdkLoginStarted(signIn);
        assertEquals(new HashSet<>(Arrays.asList("public_profile", "user_friends")), permissions(login));
        // The SDK's login screen closed without a result: cancelled.
        shadowOf(signIn).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertEquals("cancel", next());
        assertTrue(signIn.isFinishing());

        // Back leaves the immediate screen as a cancel too; other keys keep their default.
        signIn = openSignIn(game, FacebookHelper.LOGIN_MODE_IMMEDIATENESS, false);
        // false means the key was not consumed.
        assertFalse(signIn.dispatchKeyEvent(down(KeyEvent.KEYCODE_VOLUME_UP)));
        signIn.dispatchKeyEvent(down(KeyEvent.KEYCODE_BACK));
        // poll without a wait: the cancel must be delivered during dispatchKeyEvent itself.
        assertEquals("cancel", heard.poll());
        assertTrue(signIn.isFinishing());

        // Normal mode waits for the player's button; Back cancels.
        signIn = openSignIn(game, FacebookHelper.LOGIN_MODE_NORMAL, false);
        // Normal mode starts no SDK login on its own.
        assertNull(shadowOf(signIn).getNextStartedActivity());
        signIn.dispatchKeyEvent(down(KeyEvent.KEYCODE_BACK));
        assertEquals("cancel", heard.poll());
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void immediateModeSignsInOnTheFirstRunAfterAnUpgrade() throws Exception {
        Activity game = startFacebookGame(true);
        // The stored versionCode 0 is below the installed 1.
        game.getSharedPreferences("version", Context.MODE_PRIVATE).edit().putInt("versionCode", 0).commit();
        openSignIn(game, FacebookHelper.LOGIN_MODE_IMMEDIATENESS, false);
        assertEquals("success tok,42,Ann Lee", next());
    }

    @Test
    public void normalModeCountsDownOnceHoweverOftenTheScreenResumes() throws Exception {
        Activity game = startFacebookGame(true);
        AGSManager.getFacebookHelper().requestLogin(game, FacebookHelper.LOGIN_MODE_NORMAL, false, signInCallback);
        ActivityController<FacebookSignInActivity> screen = Robolectric.buildActivity(FacebookSignInActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        // A pause and resume cycle runs onResume again.
        screen.pause().resume();
        assertEquals("success tok,42,Ann Lee", next());
        awaitFinishing(screen.get());
        // A second success within one second would mean the countdown started twice.
        assertNull(heard.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void immediateModeSdkLoginReportsSuccessOnceTheProfileArrives() throws Exception {
        Activity game = startFacebookGame(false);
        // The /me answer supplies the profile name that the success string needs.
        answers.put("/me", "{\"id\":\"42\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"name\":\"Ann Lee\"}");
        startGraph();
        FacebookSignInActivity signIn = openSignIn(game, FacebookHelper.LOGIN_MODE_IMMEDIATENESS, false);
        IntentForResult login = sdkLoginStarted(signIn);

        // FacebookActivity's answer: the login request's token result.
        AccessToken token = new AccessToken("new", APP_ID, "42", Arrays.asList("public_profile"), null, null, null, null, null);
        Object request = loginRequest(login);
        // LoginClient$Result.createTokenResult is reached reflectively to build the result that
        // FacebookActivity would return under the LoginFragment:Result extra.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        shadowOf(signIn).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token)));
        // Success is reported only after the /me answer supplies "Ann Lee".
        assertEquals("success new,42,Ann Lee", next());
        assertTrue(signIn.isFinishing());
        // The profile request carried the new token.
        assertEquals("new", asked.poll(5, TimeUnit.SECONDS).getRequestUrl().queryParameter("access_token"));
        assertEquals("42", AGSManager.getFacebookUser().getUid());
    }

    @Test
    public void immediateModeWithLogoutLogsOutAndStartsTheSdkLogin() throws Exception {
        Activity game = startFacebookGame(true);
        FacebookSignInActivity signIn = openSignIn(game, FacebookHelper.LOGIN_MODE_IMMEDIATENESS, true);
        // With isNeedLogout the current token is cleared before the SDK login starts.
        assertNull(AccessToken.getCurrentAccessToken());
        sdkLoginStarted(signIn);
        // Logging out starts the login without reporting any callback.
        assertNull(heard.poll());
    }

    @Test
    public void graphFriendsAndInvitedFriendsAreFetchedWithTheTokenAndParsed() throws Exception {
        // One answer for the friend list and one per friend id. Only the per-friend answers carry
        // picture URLs.
        answers.put("/42/friends", "{\"data\":[{\"id\":\"7\",\"name\":\"Bo\"},{\"id\":\"8\",\"name\":\"Cy\"}]}");
        answers.put("/7", "{\"id\":\"7\",\"name\":\"Bo\",\"picture\":{\"data\":{\"url\":\"https://pic/7\"}}}");
        answers.put("/8", "{\"id\":\"8\",\"name\":\"Cy\",\"picture\":{\"data\":{\"url\":\"https://pic/8\"}}}");
        Activity game = startFacebookGame(true);
        startGraph();
        openSignIn(game, FacebookHelper.LOGIN_MODE_IMMEDIATENESS, false);
        assertTrue(next().toString().startsWith("success"));

        AGSManager.getFacebookUserFriends(game, (code, list) -> heard.add(code + " " + list));
        // Friends get Graph picture URLs built from their ids, while invited friends below get the
        // picture URLs from the /7 and /8 answers.
        assertEquals("0 [FacebookUserFriend [getUid()=7, getNickName()=Bo, getPicUrl()=http://graph.facebook.com/7/picture?type=large],"
                + " FacebookUserFriend [getUid()=8, getNickName()=Cy, getPicUrl()=http://graph.facebook.com/8/picture?type=large]]",
                next());
        // The first answered request carried the signed-in token "tok".
        assertEquals("tok", asked.poll(5, TimeUnit.SECONDS).getRequestUrl().queryParameter("access_token"));

        answers.put("/42/friends", "{\"data\":[]}");
        AGSManager.getFacebookUserFriends(game, (code, list) -> heard.add(code + " " + list));
        // An empty data array yields code 0 and a null list, not an empty one.
        assertEquals("0 null", next());

        // The game request dialog (the SDK's web dialog) answers with its recipients.
        AGSManager.getFacebookHelper().requestGameInvitation(game, "Join", "Play with me", (code, list) -> heard.add(code + " " + list));
        // The dialog is started from the game activity, so the game's shadow holds its intent.
        IntentForResult dialog = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), dialog.intent.getComponent().getClassName());
        Bundle recipients = new Bundle();
        recipients.putString("request", "99");
        recipients.putString("to[0]", "7");
        recipients.putString("to[1]", "8");
        // The result goes straight to the helper's onActivityResult with the dialog's request
        // code. The recipients arrive as to[0] and to[1] in the protocol result bundle.
        AGSManager.getFacebookHelper().onActivityResult(dialog.requestCode, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(dialog.intent, recipients, null));
        assertEquals("0 [FacebookInvitedFriend [getUid()=7, getNickName()=Bo, getPicUrl()=https://pic/7],"
                + " FacebookInvitedFriend [getUid()=8, getNickName()=Cy, getPicUrl()=https://pic/8]]", next());
    }

    @Test
    public void requestPermissionStartsTheSdkLoginAndOnlyRecentlyDeniedOnesCount() throws Exception {
        Activity game = startFacebookGame(true);
        AGSManager.getFacebookHelper().requestPermission(game, "user_friends");
        assertEquals(Collections.singleton("user_friends"), permissions(sdkLoginStarted(game)));

        // public_profile is granted and user_friends is in the recently denied set.
        LoginResult result = new LoginResult(AccessToken.getCurrentAccessToken(),
                Collections.singleton("public_profile"), Collections.singleton("user_friends"));
        assertTrue(AGSManager.getFacebookHelper().isDeniedPermission(game, result, "user_friends"));
        assertFalse(AGSManager.getFacebookHelper().isDeniedPermission(game, result, "public_profile"));
    }

    @Test
    public void withoutTheAppIdNothingStarts() {
        // GameHost.reset leaves this static callback alone, so it is cleared here.
        FacebookHelper.facebookSignInCallback = null; // a fresh process
        // No meta-data at all, so there is no Facebook app id.
        Activity game = GameHost.startGame(GameHost.meta());
        FacebookHelper helper = AGSManager.getFacebookHelper();
        helper.requestLogin(game, FacebookHelper.LOGIN_MODE_IMMEDIATENESS, false, signInCallback);
        helper.requestPermission(game, "user_friends");
        assertNull(shadowOf(game).getNextStartedActivity());
        assertNull(FacebookHelper.facebookSignInCallback);
        assertNull(AGSManager.getFacebookUser());
        // A null result with no app id still answers false.
        assertFalse(helper.isDeniedPermission(game, null, "user_friends"));
    }

    /** The Graph host, https://graph.facebook.test:<port>, answering by path. */
    private void startGraph() throws Exception {
        // The certificate names graph.facebook.test, so hostname verification passes for that
        // host.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("graph.facebook.test").build();
        graph = new MockWebServer();
        graph.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        // From here on, every HttpsURLConnection in the JVM trusts only this certificate by
        // default.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        graph.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Removes a leading "/v" with digits and dots, and the slashes after it. One key
                // therefore serves every Graph version prefix.
                String path = request.getRequestUrl().encodedPath().replaceFirst("^/v[0-9.]+/+", "/");
                String body = answers.get(path);
                // Unknown paths get 404 with "{}" and are not recorded in asked.
                if (null == body) {
                    return new MockResponse().setResponseCode(404).setBody("{}");
                }
                asked.add(request);
                return new MockResponse().setBody(body);
            }
        });
        // Port 0 takes any free port on the loopback address.
        graph.start(InetAddress.getByName("127.0.0.1"), 0);
        useAndroidHttps();
        // The port goes into the domain, so the SDK addresses graph.facebook.test:<port>.
        FacebookSdk.setFacebookDomain("facebook.test:" + graph.getPort());
    }

    /**
     * As on Android, https URLs to the Graph host are served by the platform's OkHttp
     * (com.android.okhttp): the JVM's own handler refuses the SDK's GET, which it sends in chunked mode.
     */
    private static void useAndroidHttps() throws IOException {
        // Created before the factory is installed, so it keeps the JVM's own https handler. new
        // URL(jvm, ...) reuses that handler for hosts other than the Graph host.
        URL jvm = new URL("https://localhost/");
        try {
            // Returning null for other protocols leaves them with their default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!"graph.facebook.test".equals(url.getHost())) {
                        return new URL(jvm, url.toString()).openConnection();
                    }
                    OkUrlFactory android = HttpsHandler.createHttpsOkUrlFactory(Proxy.NO_PROXY);
                    // Standard hostname checking against the test certificate's alternative name.
                    android.client().setHostnameVerifier(OkHostnameVerifier.INSTANCE);
                    return android.open(url);
                }
            });
        } catch (Error alreadySet) {
            // set once per JVM
        }
    }
}
