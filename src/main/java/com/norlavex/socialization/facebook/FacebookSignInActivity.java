/*
 * Shows a Facebook sign-in screen that either counts down and then signs in with the account
 * already logged in, or, in immediate mode, starts a login at once behind an invisible foreground.
 * onCreate reads intent extras and app metadata through initData, registers a login callback,
 * inflates the layout, then per mode may log out and call login(). updateUI runs on resume and
 * after a cancel or error; it starts a worker thread whose messages drive the handler and which,
 * at zero, passes token, user id and name to FacebookHelper.facebookSignInCallback and finishes.
 * Mode, countdown length and the logout flag are static, so each launch overwrites them.
 */
package com.norlavex.socialization.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.ResUtil;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.login.widget.ProfilePictureView;

import java.util.ArrayList;
import java.util.List;

public class FacebookSignInActivity extends Activity{
	
	/*常规登录*/
	public static final int LOGIN_MODE_NORMAL = 0;
	
	/*立即登录*/
	public static final int LOGIN_MODE_IMMEDIATENESS = 1;
	
	/**
	 * Read permissions requested at login; public_profile is always in the list, user_friends only
	 * when the app metadata flag is set.
	 */
	private static final String PERMISSION_PUBLIC_PROFILE = "public_profile";
	
	private static final String PERMISSION_USER_FRIENDS = "user_friends";
	
	private ProfilePictureView profilePictureView;
	
	private RelativeLayout rlBackground;
	
	private LinearLayout llForeground;
	
	private LoginButton fbLoginButton;
	
	private TextView greeting;
	
	private TextView timer;
	
	/*Number of countdown steps before signing in automatically*/
	private static int operatingTime = 3;
	
	/*LOGIN_MODE_NORMAL: Common configuration, can configure multiple account login and cancellation
	  LOGIN_MODE_IMMEDIATENESS: Special configuration, opening very fast, the default settings can not be cancelled*/
	private static int loginMode = LOGIN_MODE_NORMAL;
	
	/*Whether this screen's countdown thread runs; Back stops it*/
	private volatile boolean isRunning = false;
	
	/*Whether to log out the current account before signing in*/
	private static boolean isNeedLogout = false;
	
	/**
	 * True when a current access token exists; updateUI also forces it false in normal mode on a
	 * first run or an upgrade.
	 */
	private boolean enableButtons = false;
	
	/**
	 * Points at the "version" preference file, whose only written key is "versionCode".
	 */
	private SharedPreferences sharedPreferences = null;
	
	private Profile profile = null;
	
	/**
	 * Built by initData and initViews, then handed both to the login button and to login(), so
	 * initData must run before initViews.
	 */
	private List<String> permissionList = null;

	/**
	 * Read from the app metadata key exactly as spelled there, defaulting to false.
	 */
	private boolean isSetUserFriend = false;

	// Only one tracker at a time. It is replaced on each success, stops itself on the first profile
	// change, and is stopped when the screen is destroyed.
	private ProfileTracker profileTracker;

	/**
	 * Handler for countdown messages from the worker thread: 4 hides the timer and clears
	 * picture and greeting, 0 turns the timer white, and any other value is shown as the remaining
	 * count. With operatingTime at most 3, only 1 to 3 reach the default branch.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
				// Sent when the token disappears during the countdown; 4 lies outside the counts 0
				// to 3, so it never collides with a remaining count.
				case 4:
					timer.setVisibility(View.INVISIBLE);
					profilePictureView.setProfileId(null);
					greeting.setText(null);
					break;

				case 0:
					if ( null != timer ) {
						timer.setTextColor(Color.WHITE);
					}
					break;

				default:
					if ( null != timer ) {
						timer.setText(msg.what + "");
					}
					break;

			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		initData();

		AGSHelper.getInstance().getFacebookHelper().initFacebook(this);
		// Registered before login() can run later in onCreate, so a login started here already has
		// a receiver for its result.
		LoginManager.getInstance().registerCallback(AGSHelper.getInstance().getFacebookHelper().getCallbackManager(),
																	  new FacebookCallback<LoginResult>() {
		
																		@Override
																		public void onSuccess(LoginResult loginResult) {
		
																			// The profile may not be loaded when the login
																			// succeeds, so the work waits for the first profile
																			// change instead.
																			profileTracker = new ProfileTracker() {
																				@Override
																				protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
		
																					// Stopping on the first change makes the branch
																					// below run once per successful login.
																					profileTracker.stopTracking();
		
																					switch (loginMode) {
																						case LOGIN_MODE_NORMAL:
		
																							updateUI();
																							break;

																						case LOGIN_MODE_IMMEDIATENESS:
		
																							// Immediate mode reports the token's user id, the
																							// token string and the profile name, then closes;
																							// with no profile or no token nothing is reported
																							// and the screen stays open.
																							if ( null != loginResult ) {
																								
																								AccessToken accessToken = loginResult.getAccessToken();
																								
																								FacebookSignInActivity.this.profile = Profile.getCurrentProfile();
																								
																								if ( null != FacebookSignInActivity.this.profile ) {
																									
																									String fbName = FacebookSignInActivity.this.profile.getName();
																									
																									if ( null != accessToken ) {
																										
																										AGSHelper.getInstance().getFacebookHelper().setAccessToken(accessToken);
		
																										String fbUserId = accessToken.getUserId();
																										
																										String fbAccessToken = accessToken.getToken();
																										
																										if ( null != FacebookHelper.facebookSignInCallback ) {
																										
																											FacebookHelper.facebookSignInCallback.onSuccess(fbAccessToken, fbUserId, fbName);
																										}
																										
																										FacebookSignInActivity.this.finish();
																									}
																								}
																							}
																							break;
		
																					}
																				}
																			};
		
																			profileTracker.startTracking();
																		}
		
																		@Override
																		public void onCancel() {
		
																			// In normal mode the screen is refreshed and the
																			// player can retry with the button; nothing is
																			// reported.
																			updateUI();
		
																			switch (loginMode) {
																				case LOGIN_MODE_NORMAL:
																					break;

																				case LOGIN_MODE_IMMEDIATENESS:
		
																					// The screen closes only when a callback is
																					// registered to hear the cancel.
																					if ( null != FacebookHelper.facebookSignInCallback ) {
																						
																						FacebookHelper.facebookSignInCallback.onCancel();
		
																						FacebookSignInActivity.this.finish();
																					}
																					break;
																			}
		
																		}
		
																		@Override
																		public void onError(FacebookException exception) {
		
																			updateUI();
		
																			switch (loginMode) {
																				case LOGIN_MODE_NORMAL:
																					break;

																				case LOGIN_MODE_IMMEDIATENESS:
		
																					if ( null != FacebookHelper.facebookSignInCallback ) {
																						
																						FacebookHelper.facebookSignInCallback.onError(exception);
		
																						FacebookSignInActivity.this.finish();
																					}
		
																					break;
		
																			}
																		}
																	});

		// Layout and view ids are looked up by name at runtime through ResUtil.
		setContentView(ResUtil.getLayoutId(this, "egls_ags_facebook_signin_layout"));

		initViews();

		switch ( loginMode ) {
			case LOGIN_MODE_NORMAL:

				// Logs out only when an account is signed in and the intent asked for it; normal
				// mode never starts a login itself.
				enableButtons = (AccessToken.getCurrentAccessToken() != null);

				profile = Profile.getCurrentProfile();

				if ( enableButtons && null != profile) {

					if ( isNeedLogout ) {

						isNeedLogout = false;

						logout();
					}
				}
				break;

			case LOGIN_MODE_IMMEDIATENESS:

				enableButtons = (AccessToken.getCurrentAccessToken() != null);

				profile = Profile.getCurrentProfile();

				if ( enableButtons && null != profile ) {

					if ( isNeedLogout ) {

						isNeedLogout = false;

						logout();
						// Waits half a second after logging out before starting the new login.
						try {
							Thread.sleep(500L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// login() requests permissionList, which initViews has filled.
						login();
					}
				} else {

					// Clears the flag even though there is no account to log out.
					if ( isNeedLogout ) {

						isNeedLogout = false;
					}
					if ( isSetUserFriend ) {
						// This adds to the same list initViews has already filled, so user_friends
						// can appear twice; the login button and login() read it as a set.
						permissionList.add(PERMISSION_USER_FRIENDS);
					}
					login();
				}
				break;
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Paired with deactivateApp in onPause for app event tracking.
		AppEventsLogger.activateApp(this);

		updateUI();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(
		int requestCode,
		int resultCode,
		Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);

		// Every result is handed to the helper, whatever the request code.
		AGSHelper.getInstance().getFacebookHelper().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {

		super.onPause();

		AppEventsLogger.deactivateApp(this);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Null when no login has succeeded on this screen.
		if ( null != profileTracker ) {
			profileTracker.stopTracking();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back stops the countdown and leaves the screen as a cancel in both modes; every other key
		// keeps its default behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
			isRunning = false;
			
			switch ( loginMode ) {
				case LOGIN_MODE_NORMAL:
				case LOGIN_MODE_IMMEDIATENESS:
					
					if ( null != FacebookHelper.facebookSignInCallback ) {
						
						FacebookHelper.facebookSignInCallback.onCancel();
					}

					finish();
					
					break;
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void updateUI() {

		enableButtons = (AccessToken.getCurrentAccessToken() != null);

		profile = Profile.getCurrentProfile();

		// In normal mode, a stored "versionCode" of 0 (first run) or lower than the installed one
		// resets the screen for this pass and rewrites the preference file. This suppresses the
		// automatic sign-in once after install or upgrade, leaving the choice to the player; the
		// immediate mode has no visible screen to choose on, so it signs in.
		sharedPreferences = getSharedPreferences("version", Context.MODE_PRIVATE);

		// A missing key reads as 0, which counts as a first run.
		int saveVersionCode = sharedPreferences.getInt("versionCode", 0);

		int currentVersionCode = 0;

		try {
			// If the package lookup fails, currentVersionCode stays 0, so only a stored 0 triggers
			// the reset.
			currentVersionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Example: stored 5, installed 6, so the screen is reset and 6 is written; on the next
		// resume 6 equals 6 and the countdown may start.
		if ( LOGIN_MODE_NORMAL == loginMode && (0 == saveVersionCode || saveVersionCode < currentVersionCode) ) {
			timer.setVisibility(View.INVISIBLE);
			profilePictureView.setProfileId(null);
			greeting.setText(null);
			enableButtons = false;
			try {
				sharedPreferences = getSharedPreferences("version", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Clearing removes every key in the file before the new version code is written.
				editor.clear();
				editor.putInt("versionCode", currentVersionCode);
				editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		if ( enableButtons && profile != null ) {
			timer.setVisibility(View.VISIBLE);
			// Matches the normal-mode operatingTime of 3.
			timer.setText("3");
			profilePictureView.setProfileId(profile.getId());
			greeting.setText("Hello, " + profile.getFirstName());

			// One countdown at a time: a call while one runs (a resume, cancel or error) starts none.
			if ( isRunning ) {
				return;
			}
			isRunning = true;
			new Thread() {

				@Override
				public void run() {

					// Each step sleeps 100, 200, 300, 400 and 500 ms, 1.5 s in all, sending the
					// unchanged count after each sleep and lowering it after the fifth; from 3 the
					// loop reaches 0 after about 4.5 s, while immediate mode starts at 0.
					int time = operatingTime;
					int sleepTime = 0;

					while (isRunning && time >= 0) {
						try {
							// Checked before every sleep, so a logout during the countdown clears
							// the screen and stops the thread.
							if (null == AccessToken.getCurrentAccessToken()) {

								handler.sendEmptyMessage(4);

								break;
							}

							if (time > 0) {

								sleepTime += 100;

								sleep(sleepTime);

								if (sleepTime == 500) {

									time--;

									sleepTime = 0;
								}

								handler.sendEmptyMessage(time);

							} else if (time == 0) {

								handler.sendEmptyMessage(time);

								// Without a token, the next pass's top check sends 4 and leaves
								// the loop.
								if (null == AccessToken.getCurrentAccessToken()) {
									continue;
								}

								// If Back cleared isRunning at this point, no success is reported
								// but the screen still finishes.
								if (isRunning) {

									AGSHelper.getInstance().getFacebookHelper().setAccessToken(AccessToken.getCurrentAccessToken());

									String fbAccessToken = AccessToken.getCurrentAccessToken().getToken();

									profile = Profile.getCurrentProfile();

									// Empty strings are reported when no profile is loaded.
									String fbUserId = "";

									String fbName = "";

									if ( null != profile ) {

										fbUserId = profile.getId();

										fbName = profile.getName();
									}

									if (null != FacebookHelper.facebookSignInCallback) {

										FacebookHelper.facebookSignInCallback.onSuccess(fbAccessToken, fbUserId, fbName);
									}
								}
								FacebookSignInActivity.this.finish();

								break;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Reset on every exit so a later updateUI can start a new countdown.
					isRunning = false;
				}
			}.start();
		} else {
			timer.setVisibility(View.INVISIBLE);
			profilePictureView.setProfileId(null);
			greeting.setText(null);
		}
	}
	
	private void initViews() {
		
		profilePictureView = findViewById(ResUtil.getId(this, "profilePicture"));
		
		greeting = findViewById(ResUtil.getId(this, "greeting"));
		
		timer = findViewById(ResUtil.getId(this, "timer"));
		
		fbLoginButton = findViewById(ResUtil.getId(this, "login_button"));
		
		if ( isSetUserFriend ) {
			permissionList.add(PERMISSION_USER_FRIENDS);
		}

		// The button reads the list at this moment, so an item added later in onCreate does not
		// reach it.
		fbLoginButton.setReadPermissions(permissionList);
		
		rlBackground = findViewById(ResUtil.getId(this, "background"));
		
		llForeground = findViewById(ResUtil.getId(this, "foreground"));
		
		switch (FacebookSignInActivity.loginMode) {
		
		case LOGIN_MODE_NORMAL:
			
			rlBackground.setBackgroundColor(Color.WHITE);
			
			llForeground.setVisibility(View.VISIBLE);
			
			break;
		case LOGIN_MODE_IMMEDIATENESS:
			
			// Alpha 0 leaves the background fully transparent, so only the Facebook login flow is
			// seen.
			rlBackground.setBackgroundColor(Color.parseColor("#00FFFFFF"));
			
			llForeground.setVisibility(View.INVISIBLE);
			
			break;
		}
	}

	private void login() {
		LoginManager.getInstance().logInWithReadPermissions(this, permissionList);
	}

	private void logout() {
		LoginManager.getInstance().logOut();
	}

	private void initData() {

		// A missing extra selects immediate mode.
		loginMode = getIntent().getIntExtra("loginMode", LOGIN_MODE_IMMEDIATENESS);

		permissionList = new ArrayList<String>();

		permissionList.add(PERMISSION_PUBLIC_PROFILE);

		isNeedLogout = getIntent().getBooleanExtra("isNeedLogout", false);

		switch ( loginMode ) {
			case LOGIN_MODE_NORMAL:
				// Normal mode counts three steps; immediate mode's 0 sends the success as soon as
				// the thread starts.
				operatingTime = 3;
				break;
			case LOGIN_MODE_IMMEDIATENESS:
				operatingTime = 0;
				break;
		}

		isSetUserFriend = AppUtil.getAppMeta(this).getBoolean("CNANNEL_PERMISSION_USER_FRIEND", false);
	}

}
