/*
 * Tests Google sign-in, Google games achievements and the Play services check through the helpers
 * AGSManager returns. A sign-in goes from requestLogin on the game to GoogleSignInActivity, which
 * starts the sign-in screen for a result. answer() delivers that screen's result, and the callback
 * puts one string per outcome into a queue that the tests poll. Achievements connect only when a
 * Google account is signed in, and the signed-in account carries over between tests, so it is
 * signed out before each one.
 */
package com.norlavex.socialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.components.AGSManager;
import com.norlavex.socialization.google.games.GoogleGamesHelper;
import com.norlavex.socialization.google.signin.GoogleSignInActivity;
import com.norlavex.socialization.google.signin.GoogleSignInHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class GoogleTest {

    /**
     * Result extras for a successful sign-in screen. They are also used as the resolution result,
     * and the callback reports them joined by commas.
     */
    private static final Intent ACCOUNT = new Intent().putExtra("id", "g1").putExtra("idToken", "jwt").putExtra("email", "ann@example.com");

    /**
     * poll returns null when no callback came, so a missing outcome fails the equality check
     * instead of blocking.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private final GoogleSignInHelper.GoogleSignInCallback callback = new GoogleSignInHelper.GoogleSignInCallback() {
        @Override
        public void onSuccess(String id, String idToken, String email) {
            heard.add(id + "," + idToken + "," + email);
        }

        @Override
        public void onCancel() {
            heard.add("cancel");
        }

        @Override
        public void onError() {
            heard.add("error");
        }
    };

    @Before
    public void signedOutDevice() {
        GoogleSignIn.signOutAccount(); // the stand-in keeps its account between tests
    }

    private static Activity startGoogleGame() {
        return GameHost.startGame(GameHost.meta("CHANNEL_SERVER_CLIENT_ID", "web-client", "com.google.android.gms.games.APP_ID", "55"));
    }

    private GoogleSignInActivity openSignIn(Activity game, int mode, boolean isNeedLogout) {
        // Starts GoogleSignInActivity from the game without a result request; the asserts below
        // check which class was started.
        AGSManager.getGoogleSignInHelper().requestLogin(game, mode, isNeedLogout, callback);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(GoogleSignInActivity.class.getName(), started.getComponent().getClassName());
        // Clears the game's started activities so that later checks on the game only see what is
        // started afterwards.
        shadowOf(game).clearNextStartedActivities();
        return Robolectric.buildActivity(GoogleSignInActivity.class, started).setup().get();
    }

    /** The sign-in screen GoogleSignInActivity started answers (null: closed without an answer). */
    private static IntentForResult answer(Activity signIn, Intent answer) {
        IntentForResult screen = shadowOf(signIn).getNextStartedActivityForResult();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, screen.intent.getAction());
        // A null answer becomes RESULT_CANCELED with no data; anything else is returned as
        // RESULT_OK.
        shadowOf(signIn).receiveResult(screen.intent, null == answer ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
        // The activity must finish as soon as the result arrives, whichever result it is.
        assertTrue(signIn.isFinishing());
        shadowOf(signIn).clearNextStartedActivities();
        return screen;
    }

    @Test
    public void googleSignInReportsTheAccountAndFinishes() {
        Activity game = startGoogleGame();
        IntentForResult screen = answer(openSignIn(game, GoogleSignInHelper.LOGIN_MODE_NORMAL, false), ACCOUNT);
        // The server client id comes from the CHANNEL_SERVER_CLIENT_ID meta-data, and the screen
        // is asked for the email.
        assertEquals("web-client", screen.intent.getStringExtra("serverClientId"));
        assertTrue(screen.intent.getBooleanExtra("requestEmail", false));
        assertEquals("g1,jwt,ann@example.com", heard.poll());
        assertTrue(AGSHelper.getInstance().isSignInWithGoogle());
    }

    @Test
    public void aClosedScreenCancelsAndAFailedSignInIsAnError() {
        Activity game = startGoogleGame();
        answer(openSignIn(game, GoogleSignInHelper.LOGIN_MODE_NORMAL, false), null);
        assertEquals("cancel", heard.poll());
        // A RESULT_OK answer that carries a statusCode extra and no account is reported as an
        // error, not as a cancel.
        answer(openSignIn(game, GoogleSignInHelper.LOGIN_MODE_NORMAL, false), new Intent().putExtra("statusCode", 12500));
        assertEquals("error", heard.poll());
        assertFalse(AGSHelper.getInstance().isSignInWithGoogle());
    }

    @Test
    public void immediateModeReusesTheSignedInAccountUnlessLogoutIsAsked() {
        Activity game = startGoogleGame();
        answer(openSignIn(game, GoogleSignInHelper.LOGIN_MODE_NORMAL, false), ACCOUNT);
        heard.clear();

        // With an account already signed in, immediate mode reports it at once and finishes
        // without starting the sign-in screen.
        GoogleSignInActivity signIn = openSignIn(game, GoogleSignInHelper.LOGIN_MODE_IMMEDIATENESS, false);
        assertEquals("g1,jwt,ann@example.com", heard.poll());
        assertTrue(signIn.isFinishing());
        assertNull(shadowOf(signIn).getNextStartedActivityForResult());

        // Signed out first: the sign-in screen is shown again.
        answer(openSignIn(game, GoogleSignInHelper.LOGIN_MODE_IMMEDIATENESS, true), null);
        assertEquals("cancel", heard.poll());
        assertNull(GoogleSignIn.getLastSignedInAccount(game));
    }

    @Test
    public void achievementsConnectOnlyAfterGoogleSignInAndAreRecordedAndShown() {
        Activity game = startGoogleGame();
        GoogleGamesHelper games = AGSManager.getGoogleGamesHelper();
        games.initAchievement();
        // Before any Google sign-in, this neither connects nor starts anything for the game.
        games.signInAchievement();
        assertFalse(games.isSignInAchievement());
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        answer(openSignIn(game, GoogleSignInHelper.LOGIN_MODE_NORMAL, false), ACCOUNT);
        games.signInAchievement();
        assertTrue(games.isSignInAchievement());
        games.unlockAchievement("first_win");
        games.incrementAchievement("ten_wins", 2);
        // Increments for the same achievement add up: 2 + 3 gives 5 steps in the bundle opened
        // below.
        games.incrementAchievement("ten_wins", 3);
        games.openAchievement();
        IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        // The achievement screen is started for request code 5001 and carries the unlocked ids and
        // the step counts.
        assertEquals(5001, screen.requestCode);
        assertEquals(Arrays.asList("first_win"), screen.intent.getStringArrayListExtra("unlocked"));
        assertEquals(5, screen.intent.getBundleExtra("steps").getInt("ten_wins"));

        // Destroying the manager disconnects the games client.
        AGSManager.onDestory();
        assertFalse(games.isSignInAchievement());
    }

    @Test
    public void aFailedConnectionIsResolvedForRequestCode9001AndReconnectsOnlyWhenResolved() {
        Activity game = startGoogleGame();
        GoogleGamesHelper games = AGSManager.getGoogleGamesHelper();
        games.initAchievement();
        answer(openSignIn(game, GoogleSignInHelper.LOGIN_MODE_NORMAL, false), ACCOUNT);
        games.signInAchievement();
        // Signing out of achievements also clears the last signed-in Google account.
        games.signOutAchievement();
        assertFalse(games.isSignInAchievement());
        assertNull(GoogleSignIn.getLastSignedInAccount(game));

        games.signInAchievement(); // no account any more: sign-in required
        IntentForResult resolution = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(9001, resolution.requestCode);
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, resolution.intent.getAction());
        shadowOf(game).clearNextStartedActivities();

        // A cancelled resolution starts nothing further and does not retry.
        games.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        // The resolution screen signs the player in and answers OK.
        GoogleSignIn.getSignedInAccountFromIntent(ACCOUNT);
        games.onActivityResult(9001, Activity.RESULT_OK, ACCOUNT);
        assertTrue(games.isSignInAchievement());
        games.disconnectAchievement();
        assertFalse(games.isSignInAchievement());
    }

    @Test
    public void playServicesAreAvailableWhenInstalledElseTheErrorDialogShows() {
        Activity game = GameHost.startGame(GameHost.meta());
        // Without the Play services package installed, the check returns false and shows the error
        // dialog.
        assertFalse(AGSManager.isGooglePlayServicesAvailable(game));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // Once the package is installed, the same check returns true.
        GameHost.install("com.google.android.gms");
        assertTrue(AGSManager.isGooglePlayServicesAvailable(game));
    }

    @Test
    public void withoutTheirMetaDataNeitherHelperStartsAnything() {
        Activity game = GameHost.startGame(GameHost.meta());
        // Without CHANNEL_SERVER_CLIENT_ID the login request starts no activity, and without the
        // games app id initAchievement stays uninitialized.
        AGSManager.getGoogleSignInHelper().requestLogin(game, GoogleSignInHelper.LOGIN_MODE_NORMAL, false, callback);
        GoogleGamesHelper games = AGSManager.getGoogleGamesHelper();
        games.initAchievement();
        assertFalse(games.isInitAchievement());
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
