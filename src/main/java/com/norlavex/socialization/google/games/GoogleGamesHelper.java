/*
 * Wraps a Google Play Games API client for achievements behind a process-wide singleton. Calls
 * follow an order: checkState enables the helper only when the manifest meta-data holds a games
 * app id and stores the activity; initAchievement then builds the client once; signInAchievement
 * connects it if the user signed in with Google. Showing, unlocking, incrementing, disconnecting
 * and signing out require a connected client and otherwise do nothing. A failed connection goes to
 * BaseGameUtils with request code 9001, and the host must forward onActivityResult here so a
 * resolved failure leads to a new connect.
 */
package com.norlavex.socialization.google.games;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.norlavex.socialization.components.AGSGlobal;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.utils.AGSLogUtil;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.ResUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

public class GoogleGamesHelper {
	
	/**
	 * Activity stored by a successful checkState; it builds the client, launches the achievements
	 * screen and is passed along when a connection failure is resolved.
	 */
	private Activity activity;
	
	private GoogleApiClient achievementApiClient;
	
	/**
	 * Set only after initAchievement has built the client; every client call except
	 * initAchievement checks it.
	 */
	private boolean isInitAchievement = false;
	
	private boolean checkState = false;
	
	private String googleGamesAppId = null;
	
	private static GoogleGamesHelper instance = null;
	
	private GoogleGamesHelper() {
	}
	
	public static synchronized GoogleGamesHelper getInstance() {
		if (null == instance) {
			instance = new GoogleGamesHelper();
		}
		
		return instance;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (isReady() && isInitAchievement) {
			// 9001 matches the code given to resolveConnectionFailure, so a RESULT_OK from that
			// flow retries the connection.
			if (requestCode == 9001 && resultCode == Activity.RESULT_OK) {
				achievementApiClient.connect();
			}
		}
	}
	
	public void checkState(Activity activity) {
		Bundle appMeta = AppUtil.getAppMeta(activity);
		googleGamesAppId = appMeta.getString("com.google.android.gms.games.APP_ID", null);
		// With no app id the helper stays disabled and activity is not stored, so initAchievement
		// will not build the client.
		if (TextUtils.isEmpty(googleGamesAppId)) {
			AGSLogUtil.printDebug("[GoogleGamesHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_GOOOGLE_GAMES_WITHOUT_APPID + "]");
			checkState = false;
		} else {
			AGSLogUtil.printDebug("[GoogleGamesHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_GOOOGLE_GAMES_SUCCESS + "]");
			this.activity = activity;
			checkState = true;
		}
	}
	
	public boolean isReady() {
		return checkState;
	}

	public void openAchievement() {
		if (isReady() && isInitAchievement) {
			if (isSignInAchievement()) {
				if (null != activity) {
					// The achievements screen uses code 5001, which onActivityResult here ignores.
					activity.startActivityForResult(Games.Achievements.getAchievementsIntent(achievementApiClient), 5001);
				}
			}
		}
	}
	
	public void unlockAchievement(String achievementId) {
		if (isReady() && isInitAchievement) {
			if (isSignInAchievement()) {
				Games.Achievements.unlock(achievementApiClient, achievementId);
			}
		}
	}
	
	public void incrementAchievement(String achievementId, int incrementSteps) {
		if (isReady() && isInitAchievement) {
			if (isSignInAchievement()) {
				Games.Achievements.increment(achievementApiClient, achievementId, incrementSteps);
			}
		}
	}
	
	public void signInAchievement() {
		if (isReady() && isInitAchievement) {
			// Skips an already connected client; connect is asynchronous and its outcome arrives
			// in the callbacks set up in initAchievement.
			if (null != achievementApiClient && !achievementApiClient.isConnected()) {
				// Only connect when the user signed in with Google
				if (AGSHelper.getInstance().isSignInWithGoogle()) {
					achievementApiClient.connect();
				}
			}
		}
	}
	
	public void disconnectAchievement() {
		if (isReady() && isInitAchievement) {
			if (isSignInAchievement()) {
				achievementApiClient.disconnect();
			}
		}
	}
	
	public void signOutAchievement() {
		if (isReady() && isInitAchievement) {
			if (isSignInAchievement()) {
				Games.signOut(achievementApiClient);
				achievementApiClient.disconnect();
			}
		}
	}
	
	public void initAchievement() {
		// The null check keeps a repeated call from replacing an existing client and its
		// callbacks.
		if (isReady() && null == achievementApiClient) {
			achievementApiClient = new GoogleApiClient.Builder(activity)
			.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
						@Override
						public void onConnectionSuspended(int cause) {
							AGSLogUtil.printDebug("[ConnectionCallbacks - onConnectionSuspended()]");
							// Reconnects right away after any suspension.
							achievementApiClient.connect();
						}
						
						@Override
						public void onConnected(Bundle connectionHint) {
							Player player = Games.Players.getCurrentPlayer(achievementApiClient);
							String displayName;
							// The current player can be null; the log then shows the text null.
							if (player == null) {
								displayName = "null";
							} else {
								displayName = player.getDisplayName();
							}
							AGSLogUtil.printDebug("[ConnectionCallbacks - onConnected():displayName = " + displayName + "]");
						}
					})
			.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
						@Override
						public void onConnectionFailed(ConnectionResult result) {
							AGSLogUtil.printDebug("[ConnectionCallbacks - onConnectionFailed():errCode = " + result.getErrorCode());
							AGSLogUtil.printDebug("[ConnectionCallbacks - onConnectionFailed():errMessage = " + result.getErrorMessage());
							// Hands the failure to BaseGameUtils with request code 9001, the code
							// onActivityResult checks, and the signin_other_error string resource
							// id.
							BaseGameUtils.resolveConnectionFailure(activity, 
									achievementApiClient, 
									result, 
									9001, 
									ResUtil.getStringId(activity, "signin_other_error"));
						}
					})
					.addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
			isInitAchievement = true;
		}
	}

	public boolean isInitAchievement() {
		return isInitAchievement;
	}
	
	public boolean isSignInAchievement() {
		// Connection state is the only sign-in test; before initAchievement there is no client, so
		// this is false.
		if (null != achievementApiClient && achievementApiClient.isConnected()) {
			return true;
		}
		
		return false;
	}
}
