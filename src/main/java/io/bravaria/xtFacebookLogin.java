/*
 * Wraps the Facebook login SDK for one activity. The constructor registers a callback with the
 * shared LoginManager through this object's own CallbackManager, and attemptLogin asks for the
 * public_profile read permission. The hosting activity must pass its results to onActivityResult,
 * or no outcome is ever reported. Cancel and SDK errors go straight to the Callback, while a
 * successful login triggers a Graph "me" request, and success is reported only once that request
 * answers.
 */
package io.bravaria;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

import java.util.Collections;

// Main interface

public final class xtFacebookLogin
{
	/**
	 * Receives each login outcome; every method is called on the object passed to the constructor.
	 */
	public interface Callback
	{
		void onLoginSuccess(String signInUserId, String displayName, String accessToken);
		void onLogout();
		/**
		 * This class always passes null here.
		 */
		void onLoginCancel(String errorStringMaybe);
		/**
		 * Gets the SDK's error message, or a text built here when the profile request fails after
		 * a successful login.
		 */
		void onLoginError(String errorStringMaybe);
	}
	
	public xtFacebookLogin(Activity act, Callback cb)
	{
		mActivity = act;
		mCallback = cb;
		mCallbackManager = CallbackManager.Factory.create();
		
		LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>()
		{
			@Override public void onSuccess(LoginResult result)
			{
				onLoginResult(result.getAccessToken());
			}
			
			@Override public void onCancel()
			{
				mCallback.onLoginCancel(null);
			}
			
			@Override public void onError(FacebookException error)
			{
				mCallback.onLoginError(error.getMessage());
			}
		});
	}
	
	public void attemptLogin()
	{
		LoginManager.getInstance().logInWithReadPermissions(mActivity, Collections.singletonList("public_profile"));
	}
	
	/**
	 * onLogout is called at once, without waiting on the SDK.
	 */
	public void logout()
	{
		LoginManager.getInstance().logOut();
		mCallback.onLogout();
	}
	
	/**
	 * Returns whether the SDK recognised and handled the request code.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		return mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

// Private implementation details

	private final Activity mActivity;
	private final Callback mCallback;
	private final CallbackManager mCallbackManager;
	
	// The display name comes from the user's Graph profile.
	private void onLoginResult(final AccessToken token)
	{
		GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback()
		{
			@Override public void onCompleted(JSONObject me, GraphResponse response)
			{
				// me is null when the Graph request failed, in which case the login counts as an
				// error even though a token was granted.
				if (me == null)
					mCallback.onLoginError("Login succeeded, but the profile request failed: " + response.getError());
				else
					mCallback.onLoginSuccess(token.getUserId(), me.optString("name"), token.getToken());
			}
		}).executeAsync();
	}
}
