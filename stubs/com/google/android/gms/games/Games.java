/*
 * Stand-in for Google Play Games' Games entry points. It keeps the achievements' unlocks and steps it
 * was told; the achievements screen's intent carries them (extras "unlocked": ids, "steps": id to
 * total steps).
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("games");

    private static final Set<String> unlocked = new LinkedHashSet<>();
    private static final Map<String, Integer> steps = new LinkedHashMap<>();

    /** Signs the player out of games: the account is forgotten and the client disconnected. */
    public static void signOut(GoogleApiClient client) {
        GoogleSignIn.signOutAccount();
        client.disconnect();
    }

    public static final class Achievements {
        public static Intent getAchievementsIntent(GoogleApiClient client) {
            Bundle stepBundle = new Bundle();
            for (Map.Entry<String, Integer> entry : steps.entrySet()) {
                stepBundle.putInt(entry.getKey(), entry.getValue());
            }
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
                    .setPackage("com.google.android.gms")
                    .putStringArrayListExtra("unlocked", new ArrayList<>(unlocked))
                    .putExtra("steps", stepBundle);
        }

        /**
         * Recorded even when the client is not connected, where Play Games throws
         * IllegalStateException.
         */
        public static void unlock(GoogleApiClient client, String id) {
            unlocked.add(id);
        }

        public static void increment(GoogleApiClient client, String id, int numSteps) {
            Integer total = steps.get(id);
            steps.put(id, (null == total ? 0 : total) + numSteps);
        }
    }

    public static final class Players {
        public static Player getCurrentPlayer(GoogleApiClient client) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
            // The display name here is the account's e-mail, not the player's name as Play Games
            // gives it.
            return null == account || !client.isConnected() ? null : new Player(account.getEmail());
        }
    }
}
