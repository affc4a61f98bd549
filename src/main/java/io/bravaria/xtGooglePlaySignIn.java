/*
 * Drives Google sign-in with Play Games through a GoogleApiClient as a state machine on
 * SignInPhase, and reports outcomes to a caller-supplied Callback. The host activity must forward
 * onStart, onStop and onActivityResult. onStart may begin connecting, depending on the auto-login
 * mode kept in SharedPreferences, and setUserInitiatedDesiredState lets the user connect or sign
 * out. Connecting checks Play services availability, builds the client once and connects; client
 * callbacks, error resolutions and sign-in activity results come back to private handlers that act
 * only when mPhase matches what they expect. A successful sign-in stores the ENABLED mode, records
 * the ids and calls onLoginSuccess, while failure and cancel paths call setDisconnected before the
 * callback.
 */
package io.bravaria;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import org.json.JSONException;

// Main interface

public final class xtGooglePlaySignIn
{
	/**
	 * signInUserId is the account id when no server client id was given, and otherwise the "sub"
	 * claim of the ID token.
	 */
	public interface Callback
	{
		void onLoginSuccess(String signInUserId, String displayName, String idToken);
		void onLoginCancel();
		void onLoginError(String error);
		void onLogout();
	}
	
	/**
	 * The stored auto-login mode is read once here; no connection starts until onStart supplies
	 * the running activity.
	 */
	public xtGooglePlaySignIn(Activity act, String serverClientId, Callback cb)
	{	
		mServerClientId = serverClientId;
		mStoredGPGSLoginMode = getStoredAutoLoginMode(act);
		mCallback = cb;
		
		mPhase = SignInPhase.Disconnected;
		mUserInitiatedSignIn = false;
		mGamesPlayerId = null;
		mSignInUserId = null;
		mIsFirstLoginAttempt = true;
	}
	
	/**
	 * Must be called from the activity's onStart. With ENABLED it connects on every start, with
	 * AUTO only on this instance's first start. So AUTO, never signed in, connects once and then
	 * waits for setUserInitiatedDesiredState(true).
	 */
	public void onStart(Activity act)
	{
		debugLog("onStart");
		
		mRunningActivity = act;
		
		// Snapshot phase, update for next time.
		final boolean wasFirstLoginAttempt = mIsFirstLoginAttempt;
		mIsFirstLoginAttempt = false;
		
		if (mStoredGPGSLoginMode == GPGSLogin.ENABLED ||
			(mStoredGPGSLoginMode == GPGSLogin.AUTO && wasFirstLoginAttempt))
		{
			beginConnect();
		}
	}
	
	public void onStop()
	{
		debugLog("onStop");
		
		// The decision is taken before setDisconnected, which resets both mUserInitiatedSignIn and
		// mPhase; only a user-started sign-in stopped while connecting, resolving or signing in
		// reports onLoginCancel.
		boolean signInCancel = true;
		if (!mUserInitiatedSignIn ||
			(
				mPhase != SignInPhase.Connecting &&
				mPhase != SignInPhase.ResolvingError &&
				mPhase != SignInPhase.SigningIn
			))
			signInCancel = false;
		
		// With no activity, any later beginConnect reports an error until the next onStart.
		mRunningActivity = null;
		setDisconnected();
		
		if (signInCancel)
		{
			mCallback.onLoginCancel();
		}
	}
	
	public void setUserInitiatedDesiredState(final boolean isEnabled)
	{
		debugLog("setUserInitiatedDesiredState:" + isEnabled);
		
		final Activity runningActivity = mRunningActivity;
		if (runningActivity == null) return;
		// Marks the attempt as user-started, so onStop reports a cancel if the activity stops in
		// the middle of the flow.
		mUserInitiatedSignIn = true;
		
		if (!isEnabled)
		{
			// DISABLED is stored at once, so later onStart calls stop auto-connecting even before
			// the sign-out below runs.
			tryStoreShouldAutoConnect(false);
		}
		
		// Client work is posted to the UI thread, so the phase check happens there rather than on
		// the calling thread.
		runningActivity.runOnUiThread(new Runnable() {
			@Override public void run()
			{
				debugLog("setUserInitiatedDesiredState@2:" + isEnabled);
				
				if (isEnabled)
				{
					// Enabling while Connecting, ResolvingError, SigningIn or SignedIn is ignored;
					// from Suspended it reconnects through beginConnect.
					if (mPhase == SignInPhase.Disconnected || mPhase == SignInPhase.Suspended)
					{
						beginConnect();
					}
				}
				else
				{
					if (mApiClient != null)
					{
						// Each step catches IllegalStateException on its own, so a step that
						// throws on an unconnected client does not skip the later steps.
						try { Auth.GoogleSignInApi.signOut(mApiClient); } catch(IllegalStateException ignored){}
						
						try { Games.signOut(mApiClient); } catch(IllegalStateException ignored){}
						
						try { mApiClient.disconnect(); } catch(IllegalStateException ignored){}
					}
					// onLogout is reported even when no client was ever built.
					mPhase = SignInPhase.Disconnected;
					mCallback.onLogout();
				}
			}
		});
	}
	
	/**
	 * Returns true when the result belongs to this class, so the host can skip its own handling. A
	 * request code is accepted only in the phase that started it, so late or stray results return
	 * false.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mPhase == SignInPhase.ResolvingError && requestCode == RC_RESOLVE_CONNECTION)
		{
			debugLog("onActivityResult:RC_RESOLVE_CONNECTION");
			
			// A finished resolution connects the client again; cancel and any other code end the
			// attempt.
			if (resultCode != RESULT_OK && resultCode != RESULT_EMPTY)
			{
				if(resultCode == RESULT_CANCELED)
				{
					setDisconnected();
					mCallback.onLoginCancel();
				}
				else
				{
					setDisconnected();
					mCallback.onLoginError("unexpected response from Google API Client while resolving connection, got = " + resultCode);
				}
			}
			else
			{
				setConnecting();
			}
			
			return true;
		}
		else if (mPhase == SignInPhase.ResolvingError && requestCode == RC_RESOLVE_GMS_AVAILABILITY_DIALOG
				&& mGMSAvailabilityResolutionPendingIntent != null)
		{
			debugLog("onActivityResult:RC_RESOLVE_GMS_AVAILABILITY_DIALOG");
			
			// The intent is taken and cleared before sending, so a repeated result can't send it
			// twice. It was built with RC_RESOLVE_GMS_AVAILABILITY_INTENT, so its own result
			// arrives in the branch below.
			PendingIntent resolutionIntent = mGMSAvailabilityResolutionPendingIntent;
			mGMSAvailabilityResolutionPendingIntent = null;
			
			if (resultCode == RESULT_OK)
			{
				try
				{
					resolutionIntent.send();
				}
				catch(PendingIntent.CanceledException ignored)
				{
					setDisconnected();
					mCallback.onLoginError("Could not send Google API availability resolution intent");
				}
				return true;
			}
			else
			{
				setDisconnected();
				mCallback.onLoginError("Google API is not available");
				return true;
			}
		}
		else if (mPhase == SignInPhase.ResolvingError && requestCode == RC_RESOLVE_GMS_AVAILABILITY_INTENT)
		{
			debugLog("onActivityResult:RC_RESOLVE_GMS_AVAILABILITY_INTENT");
			// The result of the availability fix always ends the attempt as a cancel, whatever its
			// result code.
			setDisconnected();
			mCallback.onLoginCancel();
			return true;
		}
		else if (mPhase == SignInPhase.SigningIn && requestCode == RC_SIGN_IN_RESULT)
		{
			debugLog("onActivityResult:RC_SIGN_IN_RESULT");
			
			if (resultCode == RESULT_OK)
			{
				// The phase is still SigningIn, so the handler used for silent sign-in also
				// processes this interactive result.
				GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
				GoogleApiClient_onSignInResult(result);
				return true;
			}
			else if (resultCode == RESULT_CANCELED)
			{
				setDisconnected();
				mCallback.onLoginCancel();
				return true;
			}
			else
			{
				// Sign in result failure is a sign in failure. Stop here.
				setDisconnected();
				mCallback.onLoginError("Google Sign In failed");
				return true;
			}
		}
		
		return false;
	}
	
	public GoogleApiClient tryGetConnectedApiClient()
	{
		// Returns null unless fully signed in, including while Suspended.
		if (mPhase != SignInPhase.SignedIn)
		{
			return null;
		}
		return mApiClient;
	}
	
	public String tryMapSignInUserIdToGamesPlayerId(String signInUserId)
	{
		// Returns the player id only for the sign-in id last passed to onLoginSuccess. For
		// example, while signed in as "abc", "abc" gives the player id and "xyz" gives null;
		// setDisconnected clears both ids.
		if (signInUserId == null || mSignInUserId == null || !signInUserId.equals(mSignInUserId))
			return null;
		return mGamesPlayerId;
	}

	/**
	 * Request codes for the launched activities and resolutions; onActivityResult tells the flows
	 * apart by them, so they must stay distinct from the host activity's own codes.
	 */
	static final int RC_RESOLVE_CONNECTION = 9001;
	static final int RC_RESOLVE_GMS_AVAILABILITY_DIALOG = 9003;
	static final int RC_RESOLVE_GMS_AVAILABILITY_INTENT = 9004;
	static final int RC_SIGN_IN_RESULT = 9002;

// Private implementation details

	// Google API configuration.

	private final String mServerClientId;

	// State machine.
	
	private enum GPGSLogin { AUTO, ENABLED, DISABLED };
	
	/**
	 * Cached in memory and saved as its ordinal under key "GPGS" in "settings"; onStart reads it
	 * to decide whether to auto-connect.
	 */
	private GPGSLogin mStoredGPGSLoginMode;
	
	/**
	 * Set when the user asks for a state change and cleared by setDisconnected; decides whether
	 * onStop reports onLoginCancel.
	 */
	private boolean mUserInitiatedSignIn;
	/**
	 * True only until the first onStart, the one start on which AUTO mode connects.
	 */
	private boolean mIsFirstLoginAttempt;
	
	/**
	 * Success runs Disconnected, Connecting, SigningIn, SignedIn. Disconnected or Connecting move
	 * to ResolvingError while a resolution is shown, and an interrupted connection moves to
	 * Suspended.
	 */
	enum SignInPhase
	{
		Disconnected,
		Connecting,
		Suspended,
		ResolvingError,
		SigningIn,
		SignedIn
	}
	
	private SignInPhase mPhase;
	
	// Google API client instance.

	private GoogleApiClient mApiClient;

	// Resolution PendingIntent for availability.

	private PendingIntent mGMSAvailabilityResolutionPendingIntent;

	// Caller supplied state.

	private Activity mRunningActivity;

	private Callback mCallback;

	// Callback user information.
	
	private String mGamesPlayerId;
	/**
	 * Set together with mGamesPlayerId, and only on a successful sign-in.
	 */
	private String mSignInUserId;
	
// State machine property, setters, and getters.

	private static final int RESULT_OK = -1;
	/**
	 * Same values as Activity.RESULT_OK and Activity.RESULT_CANCELED.
	 */
	private static final int RESULT_CANCELED = 0;
	
	// Result code from connection resolution that is handled like RESULT_OK.
	private static final int RESULT_EMPTY = 10001;

	/**
	 * Always updates the in-memory mode. Preferences are written only with a running activity and
	 * only when the stored value differs, and apply writes them asynchronously.
	 */
	private void tryStoreShouldAutoConnect(boolean b)
	{
		debugLog("tryStoreShouldAutoConnect:" + b);
		
		GPGSLogin toWrite;
		if (b)
			toWrite = GPGSLogin.ENABLED;
		else
			toWrite = GPGSLogin.DISABLED;
		
		mStoredGPGSLoginMode = toWrite;
		
		if (mRunningActivity != null)
		{
			SharedPreferences sp = mRunningActivity.getSharedPreferences("settings", Context.MODE_PRIVATE);
			int ival = sp.getInt("GPGS", GPGSLogin.AUTO.ordinal());
			if (ival != toWrite.ordinal())
			{
				SharedPreferences.Editor spe = sp.edit();
				spe.putInt("GPGS", toWrite.ordinal());
				spe.apply();
			}
		}
	}
	
	private GPGSLogin getStoredAutoLoginMode(Context context)
	{
		// The stored int indexes values(), so the enum order AUTO, ENABLED, DISABLED must not
		// change; a missing key gives AUTO.
		return GPGSLogin.values()[context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("GPGS", GPGSLogin.AUTO.ordinal())];
	}
	
	private void setDisconnected()
	{
		// The client object is kept and only disconnected, so the next beginConnect reuses it. The
		// pending availability intent, the user flag and both ids are also dropped.
		mPhase = SignInPhase.Disconnected;
		
		if (mApiClient != null)
		{
			mApiClient.disconnect();
		}
		
		mGMSAvailabilityResolutionPendingIntent = null;
		mUserInitiatedSignIn = false;
		
		mGamesPlayerId = null;
		mSignInUserId = null;
	}
	
	private void setConnecting()
	{
		// Requires mApiClient to exist; the outcome arrives through GoogleApiClient_onConnected or
		// GoogleApiClient_onConnectionFailed.
		mPhase = SignInPhase.Connecting;
		
		mApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
	}
	
	private void beginConnect()
	{
		debugLog("beginConnect");
		// Without a running activity no availability check or client can be made, so the attempt
		// fails.
		if (mRunningActivity == null)
		{
			setDisconnected();
			mCallback.onLoginError("Internal lifetime exception, Google API outlived activity.");
		}
		else
		{
			GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
			int googleApiResult = googleApi.isGooglePlayServicesAvailable(mRunningActivity);
			if (googleApiResult != ConnectionResult.SUCCESS)
			{
				// For a user-fixable error, the dialog's result returns with
				// RC_RESOLVE_GMS_AVAILABILITY_DIALOG and onActivityResult sends the stored intent.
				// Cancelling the dialog goes to GoogleApiAvailability_onErrorDialogCancel.
				if (googleApi.isUserResolvableError(googleApiResult))
				{
					PendingIntent pendingResult = googleApi.
						getErrorResolutionPendingIntent(mRunningActivity,googleApiResult,RC_RESOLVE_GMS_AVAILABILITY_INTENT);
					
					if (pendingResult != null)
					{
						// The phase is set before the dialog shows, so its result passes the phase
						// check in onActivityResult.
						mPhase = SignInPhase.ResolvingError;
						mGMSAvailabilityResolutionPendingIntent = pendingResult;
						Dialog errorDialog = googleApi.getErrorDialog(mRunningActivity, googleApiResult, RC_RESOLVE_GMS_AVAILABILITY_DIALOG,
							new DialogInterface.OnCancelListener() {
								@Override public void onCancel(DialogInterface dialog)
								{
									GoogleApiAvailability_onErrorDialogCancel();
								}
							});
						if (errorDialog != null)
						{
							errorDialog.show();
						}
					}
					else
					{
						setDisconnected();
						mCallback.onLoginError("Google Play Services are not available. Error: "+googleApi.getErrorString(googleApiResult));
					}
				}
				else
				{
					setDisconnected();
					mCallback.onLoginError("Google Play Services are not available. Error: "+googleApi.getErrorString(googleApiResult));
				}
			}
			else
			{
				// The client is built only on the first attempt and reused afterwards.
				tryBuildCreateApiClient();
				
				if (mApiClient == null)
				{
					setDisconnected();
					mCallback.onLoginError("Cannot create GoogleApiClient");
				}
				else
				{
					setConnecting();
				}
			}
		}
	}
	
	private void tryBuildCreateApiClient()
	{
		// Requests the default games sign-in options, and an ID token for mServerClientId when
		// given; the client's callbacks forward to the private handlers below.
		if (mApiClient != null || mRunningActivity == null) return;
		
		GoogleSignInOptions.Builder googleOptionsBuilder =
			new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
		if (mServerClientId != null)
		{
			googleOptionsBuilder = googleOptionsBuilder.requestIdToken(mServerClientId);
		}
		GoogleSignInOptions googleOptions = googleOptionsBuilder.build();
		
		mApiClient = new GoogleApiClient.Builder(mRunningActivity).
		                             addApi(Games.API).
		                             addScope(Games.SCOPE_GAMES).
		                             addApi(Auth.GOOGLE_SIGN_IN_API,googleOptions).
									 addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
									 {
										 @Override public void onConnected(Bundle connectionHint)
										 {
											 GoogleApiClient_onConnected(connectionHint);
										 }
										 @Override public void onConnectionSuspended(int cause)
										 {
											 GoogleApiClient_onConnectionSuspended(cause);
										 }
									 }).
									 addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
									 {
										 @Override public void onConnectionFailed(ConnectionResult result)
										 {
											 GoogleApiClient_onConnectionFailed(result);
										 }
									 }).
		                             build();
	}
	
	private void GoogleApiClient_onConnected(Bundle connectionHint)
	{
		debugLog("GoogleApiClient_onConnected");
		
		// Moving to SigningIn first lets the sign-in result pass the phase check in
		// GoogleApiClient_onSignInResult, whether it comes at once or later.
		mPhase = SignInPhase.SigningIn;
		
		OptionalPendingResult<GoogleSignInResult> pendingResult =
			Auth.GoogleSignInApi.silentSignIn(mApiClient);
		
		if (pendingResult.isDone())
		{
			GoogleSignInResult result = pendingResult.get();
			GoogleApiClient_onSignInResult(result);
		}
		else
		{
			pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>()
			{
				@Override public void onResult(GoogleSignInResult result)
				{
					GoogleApiClient_onSignInResult(result);
				}
			});
		}
	}
	
	private void GoogleApiClient_onConnectionSuspended(int cause)
	{
		debugLog("GoogleApiClient_onConnectionSuspended");
		
		// An interrupted connection or session becomes Suspended, from which
		// setUserInitiatedDesiredState(true) reconnects; Disconnected stays as it is.
		if (mPhase == SignInPhase.Connecting ||
			mPhase == SignInPhase.ResolvingError ||
			mPhase == SignInPhase.SigningIn ||
			mPhase == SignInPhase.SignedIn)
		{
			mPhase = SignInPhase.Suspended;
		}
	}
	
	private void GoogleApiClient_onConnectionFailed(ConnectionResult connectionResult)
	{
		debugLog("GoogleApiClient_onConnectionFailed");
		
		// Failures are handled only while Connecting; a failure during a resolution or after
		// sign-in is ignored here.
		if (mPhase == SignInPhase.Connecting)
		{
			if (!connectionResult.hasResolution())
			{
				setDisconnected();
				mCallback.onLoginError("Google Play Games login failed with unresolvable error, code = "+connectionResult.getErrorCode());
			}
			else
			{
				try
				{
					// The phase is set before starting, so the resolution's result is accepted
					// under RC_RESOLVE_CONNECTION.
					mPhase = SignInPhase.ResolvingError;
					connectionResult.startResolutionForResult(mRunningActivity, RC_RESOLVE_CONNECTION);
				}
				catch(IntentSender.SendIntentException ignored)
				{
					// If the resolution can't be launched, the client tries to connect again.
					setConnecting();
				}
			}
		}
	}
	
	private void GoogleApiClient_onSignInResult(GoogleSignInResult result)
	{
		debugLog("GoogleApiClient_onSignInResult");
		
		// Results arriving after the phase has moved on are ignored.
		
		if (mPhase == SignInPhase.SigningIn)
		{
			// Checks run in this order: cancel, a required interactive sign-in, other failures, a
			// missing Games API, then the account and player.
			if (result.getStatus().getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
			{
				setDisconnected();
				mCallback.onLoginCancel();
			}
			else if (result.getStatus().getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_REQUIRED)
			{
				// Silent sign in is not possible, launch the explicit sign in flow.
				Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mApiClient);
				// The phase stays SigningIn, so the result comes back through the
				// RC_SIGN_IN_RESULT branch of onActivityResult and re-enters this method.
				mRunningActivity.startActivityForResult(signInIntent,RC_SIGN_IN_RESULT);
			}
			else if (!result.isSuccess())
			{
				setDisconnected();
				mCallback.onLoginError("Google Sign In failed, code = "+GoogleSignInStatusCodes.getStatusCodeString(result.getStatus().getStatusCode()));
			}
			else if (!mApiClient.hasConnectedApi(Games.API))
			{
				setDisconnected();
				mCallback.onLoginCancel();
			}
			else
			{
				GoogleSignInAccount signedInAccount = result.getSignInAccount();
				Player currentPlayer = Games.Players.getCurrentPlayer(mApiClient);
				String signedInUserIDToken = signedInAccount != null ? signedInAccount.getIdToken() : null;
				
				if (signedInAccount == null || currentPlayer == null)
				{
					setDisconnected();
					mCallback.onLoginError("Login succeeded, but Play Games services refused client.");
				}
				else
				{
					// With a server client id, the id is the ID token's subject; a token without a
					// usable "sub" gives null and an error.
					String signInId = mServerClientId == null ? signedInAccount.getId() : tryGetJWTSubject(signedInUserIDToken);
					if (signInId == null)
					{
						setDisconnected();
						mCallback.onLoginError("Login succeeded, but Play Games services supplied invalid access token.");
					}
					else
					{
						String gamesPlayerId = currentPlayer.getPlayerId();
						
						String displayName = currentPlayer.getDisplayName();
						// Storing ENABLED makes every later onStart reconnect on its own.
						tryStoreShouldAutoConnect(true);
						mPhase = SignInPhase.SignedIn;
						
						// The ids are stored before onLoginSuccess, so the callback can already
						// map its id through tryMapSignInUserIdToGamesPlayerId.
						mGamesPlayerId = gamesPlayerId;
						mSignInUserId = signInId;
						
						mCallback.onLoginSuccess(signInId,displayName,signedInUserIDToken);
					}
				}
			}
		}
	}
	
	private void GoogleApiAvailability_onErrorDialogCancel()
	{
		debugLog("GoogleApiAvailability_onErrorDialogCancel");
		
		// The dialog's cancel counts only while its ResolvingError phase is still active.
		if (mPhase == SignInPhase.ResolvingError)
		{
			setDisconnected();
			mCallback.onLoginCancel();
		}
	}

	private void debugLog(String s)
	{
	}
	
	/**
	 * Returns the non-empty "sub" claim of the payload, or null if the token doesn't parse or the
	 * claim is missing, empty or not readable as a string.
	 */
	private String tryGetJWTSubject(String jwt)
	{
		String subject = null;
		
		// First, attempt to somewhat validate the JWT.
		
		final xtJWTParser.Result parserResult = xtJWTParser.tryParse(jwt);
		if (parserResult == null)
		{
			return null;
		}
		
		// Having parsed the JWT, now attempt to pull the subject from the JWT.
		
		if (!parserResult.payload.has("sub") ||
		    parserResult.payload.optString("sub") == null ||
		    parserResult.payload.optString("sub").length() == 0)
		{
			return null;
		}
		
		try
		{
			subject = parserResult.payload.getString("sub");
		}
		catch (JSONException e)
		{
			return null;
		}
		
		return subject;
	}
}
