/*
 * Main game activity: it loads the native library, sets up the analytics, login and crash-report
 * SDKs in onCreate, keeps the window in immersive fullscreen, and connects native code to Google
 * Play Games, Facebook, Firebase and Helpshift. Native code calls the public Java methods here,
 * and results come back through the static native callback methods, often after an asynchronous
 * Games result, Graph request, AsyncTask or image load. Shared state is the static Facebook and
 * Firebase logger fields and the sign-in helpers created during onCreate, so most bridge methods
 * expect onCreate to have finished. Lifecycle overrides pass start, stop and activity results to
 * those helpers and reapply immersive mode after focus, configuration and volume-key changes.
 */
package io.bravaria;

import android.annotation.TargetApi;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.achievement.Achievements;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.helpshift.support.ApiConfig;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class xtActivity extends NativeActivity
{
	final static String TAG = "xtActivity";
	
	/**
	 * Gets screen density in pixels per meter and the device's output sample rate and frames per
	 * buffer; any value that could not be read arrives as 0.
	 */
	public static native void XTSetupPlatformDetails(float xdpi, float ydpi,
													  int audioSampleRate, int audioSamplesPerBuffer);
	
	// java side interaction with Google Play Games:
	public static native void unlockCallback(boolean result, String achievementId, long userData);
	public static native void GPGSConnectionSucceeded(String signInUserId, String displayName, String accessToken);
	public static native void GPGSConnectionError(String errorStringMaybe);
	public static native void GPGSConnectionCancel();
	public static native void GPGSConnectionLogout();
	/**
	 * On failure this is called with false, a null array and 0 by 0, through
	 * GPGSAvatarFetchCallbackFail; on success the bytes are JPEG data and the width and height are
	 * those of the source bitmap.
	 */
	public static native void GPGSAvatarFetchCallback(String signInUserId,
													   boolean result, byte[] pixelData,
	                                                   int width, int height);
	// java side interaction with Crashlytics:
	static private void setCrashlyticsUserId(String userid) {
		try
		{
			// Crashlytics is reached by reflection, so the app builds and runs without it; each
			// listed exception is swallowed and the call then does nothing.
			Class<?> crashlyticsClass = Class.forName("com.crashlytics.android.Crashlytics");
			Method setUserIdentifierMethod = crashlyticsClass.getMethod("setUserIdentifier", String.class);
			// The target object is null because setUserIdentifier is a static method.
			setUserIdentifierMethod.invoke(null /* static method */, userid /* userid */);
		}
		catch (NoSuchMethodException|ClassNotFoundException|IllegalAccessException|InvocationTargetException ex)
		{
			// either Crashlytics isn't present or method doesn't exist: ignore
		}
		
	}
	
	static private void setCrashlyticsUserName(String username) {
		try
		{
			Class<?> crashlyticsClass = Class.forName("com.crashlytics.android.Crashlytics");
			// Same reflective pattern as setCrashlyticsUserId, calling the static
			// setUserName(String).
			Method setUserNameMethod = crashlyticsClass.getMethod("setUserName", String.class);
			setUserNameMethod.invoke(null /* static method */, username /* username */);
		}
		catch (NoSuchMethodException|ClassNotFoundException|IllegalAccessException|InvocationTargetException ex)
		{
			// either Crashlytics isn't present or method doesn't exist: ignore
		}
	}
	
	static public void XTSetUserId(String userId)
	{
		// A null id is dropped here, so Crashlytics never receives null from this path.
		if (userId != null)
		{
			setCrashlyticsUserId(userId);
		}
	}
	
	static public void XTSetUserName(String userName)
	{
		// A null name is dropped, as in XTSetUserId.
		if (userName != null)
		{
			setCrashlyticsUserName(userName);
		}
	}
	
	// a special wrapper that wraps a result callback and also manages lifetime of itself
	public static class LifeTimeManagedResultWrapper<R extends Result> implements ResultCallback<R> {
		/**
		 * A pending wrapper stays strongly reachable through this static set until its result
		 * arrives; onResult removes it. The set is a plain HashSet with no locking.
		 */
		private static Set<LifeTimeManagedResultWrapper> sLiveReferences =
				new HashSet<LifeTimeManagedResultWrapper>();
		
		private final ResultCallback<R> mCallback;
		
		/**
		 * Every wrapper registers itself as it is built, so an object created but never given a
		 * result stays in the set.
		 */
		public LifeTimeManagedResultWrapper(ResultCallback<R> callback) {
			mCallback = callback;
			sLiveReferences.add(this);
		}
		
		@Override
		public void onResult(R r) {
			// The inner callback runs first. The result is released only after that, so the
			// callback must read everything it needs from the result before it returns.
			mCallback.onResult(r);
			sLiveReferences.remove(this);
			if (r instanceof Releasable) {
				((Releasable) r).release();
			}
		}
	}
	
	static public class AvatarImageFetchListener
	                            implements ImageManager.OnImageLoadedListener
	{
		/**
		 * Registers itself in the static set so it stays reachable while ImageManager loads the
		 * image; onImageLoaded removes it.
		 */
		public AvatarImageFetchListener(String signInUserId)
		{
			sLiveReferences.add(this);
			mId = signInUserId;
		}
		
		/**
		 * Does not convert: it returns the drawable's own bitmap only when it is a BitmapDrawable
		 * already in ARGB_8888, and null otherwise, for example for a bitmap in RGB_565.
		 */
		Bitmap resolveDrawableTo8888(Drawable drawable)
		{
			if (drawable instanceof BitmapDrawable)
			{
				if (((BitmapDrawable)drawable).getBitmap().getConfig() == Bitmap.Config.ARGB_8888)
					return ((BitmapDrawable) drawable).getBitmap();
			}
			
			return null;
		}
		
		@Override
		public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable)
		{
			// Deregisters first, so the listener is released on every outcome, including each
			// failure return below.
			sLiveReferences.remove(this);
			
			// A drawable that is not the requested one counts as a failed fetch.
			if (!isRequestedDrawable)
			{
				GPGSAvatarFetchCallbackFail(mId);
				return;
			}
			
			Bitmap rgba8888Bitmap = resolveDrawableTo8888(drawable);
			if (rgba8888Bitmap == null)
			{
				GPGSAvatarFetchCallbackFail(mId);
				return;
			}
			
			// The pixels are sent as JPEG at quality 70, not as raw RGBA, even though the bitmap
			// was required to be ARGB_8888.
			byte[] jpegBytes = encodeToJPEG(rgba8888Bitmap);
			
			if (jpegBytes == null)
			{
				GPGSAvatarFetchCallbackFail(mId);
				return;
			}
			
			GPGSAvatarFetchCallback(mId, true, jpegBytes,
					rgba8888Bitmap.getWidth(), rgba8888Bitmap.getHeight());
		}
		
		final private String mId;
		
		/**
		 * Shared by all listeners and only touched in the constructor and in onImageLoaded.
		 */
		static private Set<AvatarImageFetchListener> sLiveReferences =
		                new HashSet<AvatarImageFetchListener>();
	}
	
	// requested Facebook profile picture size, in pixels
	static final int FBDesiredImageSize = 120;
	
	public static native void FBLoginCallbackOnLoginSuccess(String signInId, String displayName, String accessToken);
	public static native void FBLoginCallbackOnLogout();
	public static native void FBLoginCallbackOnLoginCancelled(String errorStringMaybe);
	public static native void FBLoginCallbackOnLoginError(String errorStringMaybe);
	public static native void FBLoginCallbackOnPhotoLoadSuccess(String signInId, byte[] jpegBytes, int width, int height);
	public static native void FBLoginCallbackOnPhotoLoadFailed(String signInId);
	
	/**
	 * Returns the compressed bytes, or null when Bitmap.compress reports failure; callers turn
	 * null into a failure callback.
	 */
	static private byte[] encodeToJPEG(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] resultData;
		if (bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos)) {
			resultData = baos.toByteArray();
		} else {
			Log.d(TAG, "encodeToJPEG, compress failed");
			resultData = null;
		}
		return resultData;
	}
	
	void initFacebookAnalytics()
	{
		Log.d(TAG, "initFacebookAnalytics(analyticsEnabled=true)");
		
		// The SDK is initialized before the logger is created, and both use the application
		// context rather than this activity.
		FacebookSdk.sdkInitialize(this.getApplicationContext());
		
		mFacebookEventLogger = AppEventsLogger.newLogger(this.getApplicationContext());
	}
	
	void initFacebookLogin() {
		// Each login event goes straight to the matching native FBLoginCallback method.
		xtFacebookLogin.Callback callback = new xtFacebookLogin.Callback() {
			@Override
			public void onLoginSuccess(String signInUserId, String displayName, String accessToken) {
				FBLoginCallbackOnLoginSuccess(signInUserId, displayName, accessToken);
			}
			
			@Override
			public void onLogout() {
				FBLoginCallbackOnLogout();
			}
			
			@Override
			public void onLoginCancel(String errorStringMaybe) {
				FBLoginCallbackOnLoginCancelled(errorStringMaybe);
			}
			
			@Override
			public void onLoginError(String errorStringMaybe) {
				FBLoginCallbackOnLoginError(errorStringMaybe);
			}
		};
		
		// Stored in mFacebookLogin; FBAttemptLogin, FBDoLogout and onActivityResult use it without
		// a null check except in onActivityResult.
		mFacebookLogin = new xtFacebookLogin(this, callback);
		Log.d(TAG, "FacebookLogin initialized");
	}
	
	void initFirebaseAnalytics() {
		Log.d(TAG, "initFirebaseAnalytics(enabled=true)");
		// Stores the instance in a static field used by FirebaseLogEvent.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	}
	
	void initFirebaseMessaging() {
		// The token is only logged here; FirebaseGetRemoteNotificationToken makes the same call
		// with true.
		String token = xtFirebaseInstanceIdService.tryGetFirebaseTokenInAReasonableTime(false);
		Log.d(TAG, "initFirebaseMessaging(token=" + token + ")");
	}
	
	void initFabricCrashlytics() {
		
		try {
			// All classes are looked up by name, so when any of them is missing the catch below
			// logs the error and startup goes on without Fabric.
			Class<?> crashlyticsClass = Class.forName("com.crashlytics.android.Crashlytics");
			Class<?> ndkClass = Class.forName("com.crashlytics.android.ndk.CrashlyticsNdk");
			
			Constructor<?> crashlyticsNew = crashlyticsClass.getConstructor();
			Constructor<?> ndkNew = ndkClass.getConstructor();
			
			Class<?> fabricClass = Class.forName("io.fabric.sdk.android.Fabric");
			
			Class<?> kitClass = Class.forName("io.fabric.sdk.android.Kit");
			
			// Builds a Kit[2] holding new Crashlytics and CrashlyticsNdk instances, because
			// reflection must pass the varargs parameter of Fabric.with(Context, Kit...) as an
			// actual Kit array.
			Object kitsArray = Array.newInstance(kitClass, 2);
			Array.set(kitsArray, 0, crashlyticsNew.newInstance());
			Array.set(kitsArray, 1, ndkNew.newInstance());
			
			// kitsArray.getClass() is Kit[].class, which matches the varargs parameter type.
			Method withMethod = fabricClass.getMethod("with", Context.class, kitsArray.getClass());
			withMethod.invoke(null, this, kitsArray);
			
		} catch (NoSuchMethodException|ClassNotFoundException|InstantiationException
				|IllegalAccessException|InvocationTargetException e) {
			Log.e(TAG, "Failed to init Fabric", e);
		}
		
	}
	
	void initGooglePlayGames()
	{
		String webClientId = getString(io.bravaria.tradetown.R.string.google_auth_backend_client_id);
		// An empty resource string becomes null, so the sign-in helper gets either a real client
		// id or null.
		if (webClientId == null || webClientId.isEmpty())
			webClientId = null;
		
		// Each sign-in event maps one to one onto a native GPGS callback.
		xtGooglePlaySignIn.Callback callback = new xtGooglePlaySignIn.Callback() {
			@Override
			public void onLoginSuccess(String signInUserId, String displayName, String accessToken)
			{
				GPGSConnectionSucceeded(signInUserId, displayName, accessToken);
			}
			
			@Override
			public void onLogout()
			{
				GPGSConnectionLogout();
			}
			
			@Override
			public void onLoginCancel()
			{
				GPGSConnectionCancel();
			}
			
			@Override
			public void onLoginError(String errorStringMaybe)
			{
				GPGSConnectionError(errorStringMaybe);
			}
		};
		
		mGooglePlaySignIn = new xtGooglePlaySignIn(this, webClientId, callback);
		Log.d(TAG, "GooglePlaySignIn initialized");
	}
	
	/**
	 * Instance flag that makes setupPlatformDetails report to native code only once per activity
	 * instance.
	 */
	private boolean xtPlatformDetailsUpdated = false;
	/**
	 * Below API 19 nothing happens. Enabled gives sticky immersive mode, where swiped-in bars hide
	 * again by themselves; disabled, used on focus loss, gives plain immersive mode with the same
	 * hidden bars.
	 */
	@TargetApi(19) private void setImmersiveMode(boolean enable)
	{
		if (Build.VERSION.SDK_INT >= 19)
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| (enable ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_IMMERSIVE));
	}
	
	private void setImmersiveModeDelayed() {
		// The Handler binds to the calling thread's looper, so this must run on a thread that has
		// one, such as the UI thread in onResume and onKeyUp.
		Handler h = new Handler();
		Runnable r = new Runnable() {
			@Override public void run() {
				setImmersiveMode(true);
			}
		};
		// Reapplies sticky immersive mode 500 ms later, after transient system UI such as the
		// volume panel may have shown the bars.
		h.postDelayed(r, 500);
	}
	
	public void UiChangeListener() {
		if (Build.VERSION.SDK_INT >= 19) {
			final View decorView = getWindow().getDecorView();
			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// A cleared FULLSCREEN flag means the system bars became visible, so immersive
					// mode is turned back on at once.
					if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
						setImmersiveMode(true);
					}
				}
			});
		}
	}
	
	/**
	 * Both overrides only delegate to the superclass, so no extra state is saved here.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);
	}
	
	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Static reference to the most recently created activity, set at the start of onCreate.
	 */
	public static Context context = null;
	
	@Override
	protected void onCreate(Bundle icicle) {
		xtActivity.context = this;
		
		// enforce CLASS REGISTRATION
		try
		{
			// Each Class.forName loads and initializes the named class through this activity's
			// class loader; any Throwable is swallowed so a missing class does not stop startup.
			Class.forName("android.os.AsyncTask");
		}
		catch (Throwable t){}
		try
		{
			Class.forName("io.bravaria.xtSystem");
			Class.forName("io.bravaria.xtPurchase");
			Class.forName("io.bravaria.xtNotificationService");
			Class.forName("io.bravaria.xtSSLStream");
		}
		catch (Throwable t){}
		
		Log.d(TAG, "onCreate() thread: " + Thread.currentThread().getId());
		
		// Hide status bar
		setImmersiveMode(true);
		UiChangeListener();
		
		// hardware volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		try
		{
			// Loaded before super.onCreate, so a device whose ABI has no build of the library is
			// reported and fails here, before NativeActivity starts.
			System.loadLibrary("tradetown-native");
		}
		catch (UnsatisfiedLinkError ex)
		{
			// for CRITICAL ERROR analytics:
			{
				// Only the analytics SDKs are set up in this path, so the event can be sent; the
				// original error is rethrown after the logger is flushed.
				Log.d(TAG, "CRITICAL! No native lib for this ABI.", ex);
				
				initFacebookAnalytics();
				initFirebaseAnalytics();
				
				// fill-in event data
				Bundle params = new Bundle();
				params.putString("manufacturer", Build.MANUFACTURER);
				params.putString("model", Build.MODEL);
				params.putString("product", Build.PRODUCT);
				
				//noinspection deprecation
				params.putString("cpu_abi", Build.CPU_ABI);
				//noinspection deprecation
				params.putString("cpu_abi2", Build.CPU_ABI2);
				
				params.putString("error", ex.toString());
				try
				{
					StringBuilder abis = new StringBuilder();
					// Joins the ABIs with semicolons, for example arm64-v8a and armeabi-v7a give
					// "arm64-v8a;armeabi-v7a".
					for (String abi: Build.SUPPORTED_ABIS)
					{
						if (abis.length() > 0)
							abis.append(';');
						abis.append(abi);
					}
					params.putString("supported_abis", abis.toString());
				}
				catch (NoSuchFieldError err)
				{
					// Build.SUPPORTED_ABIS does not exist before API 21, where reading it throws
					// NoSuchFieldError; this marker value is recorded instead.
					params.putString("supported_abis", "no_such_method");
				}
				
				// store it
				FBLogEvent("App_MissingABI", 1.0, params);
				FirebaseLogEvent("App_MissingABI", params);
				
				// Flushes at once, because the rethrow below ends the activity before any later
				// flush.
				if (mFacebookEventLogger != null)
					mFacebookEventLogger.flush();
			}
			
			// rethrow
			throw ex;
		}
		
		
		// All SDK setup and sign-in helpers exist before super.onCreate starts the native side, so
		// native code can call the bridge methods right away; Fabric is set up only afterwards.
		initFacebookAnalytics();
		initFacebookLogin();
		initFirebaseAnalytics();
		initFirebaseMessaging();
		initGooglePlayGames();
		
		super.onCreate(icicle);
		
		initFabricCrashlytics();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	@Override
	protected void onStart()
	{
		super.onStart();
		// The sign-in helper is null only if onCreate did not reach initGooglePlayGames.
		if (mGooglePlaySignIn != null)
			mGooglePlaySignIn.onStart(this);
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		if (mGooglePlaySignIn != null)
			mGooglePlaySignIn.onStop();
		// facebook
		AppEventsLogger.onContextStop();
	}
	@Override
	protected void onResume()
	{
		// Schedules a delayed immersive reapply and sends platform details before super.onResume
		// passes the resume on to the native side.
		setImmersiveModeDelayed();
		setupPlatformDetails();
		super.onResume();
		
		// activateApp may throw BadParcelableException; it is ignored
		try
		{
			// A BadParcelableException from activateApp is swallowed so that resume goes on.
			AppEventsLogger.activateApp(this);
		}
		catch (BadParcelableException e)
		{
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mFacebookEventLogger.flush();
		// The logger is flushed before the app is deactivated, so queued events go out on pause.
		AppEventsLogger.deactivateApp(this);
	}
	
	
	private void setupPlatformDetails()
	{
		// Runs on the first onResume of this instance only; later resumes skip it because of the
		// flag set below.
		if (!xtPlatformDetailsUpdated)
		{
			final Resources res = getResources();
			float xdpi = 0.f;
			float ydpi = 0.f;
			int audioSampleRate = 0;
			int audioSamplesPerBuffer = 0;
			
			// updating screen pixel density
			if (res != null)
			{
				final DisplayMetrics metrics = res.getDisplayMetrics();
				if (metrics != null)
				{
					// pixels per meter
					xdpi = metrics.xdpi / 25.4e-3f;
					ydpi = metrics.ydpi / 25.4e-3f;
				}
			}
			
			// reading audio details
			try
			{
				AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				
				if (am != null)
				{
					// The properties are strings; each one that is null or not an integer leaves
					// its value at 0.
					String sampleRateValue = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
					String samplesPerBufferValue =
					         am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
					
					if (sampleRateValue != null)
					{
						try
						{
							audioSampleRate = Integer.parseInt(sampleRateValue);
						}
						catch (NumberFormatException e)
						{
							// ignore
						}
					}
					if (samplesPerBufferValue != null)
					{
						try
						{
							audioSamplesPerBuffer = Integer.parseInt(samplesPerBufferValue);
						}
						catch (NumberFormatException e)
						{
							// ignore
						}
					}
				}
			}
			catch (UnsatisfiedLinkError ex)
			{
				// ignore
			}
			catch (NoSuchMethodError ex)
			{
				// ignore
			}
			
			// Called even when nothing could be read, so native code always gets a report,
			// possibly with all four values at 0.
			XTSetupPlatformDetails(xdpi, ydpi, audioSampleRate, audioSamplesPerBuffer);
			// Set after the native call, so the details go to native code once per activity
			// instance.
			xtPlatformDetailsUpdated = true;
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Immersive mode is applied before the superclass hears of the focus change.
		setImmersiveMode(hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void onConfigurationChanged(Configuration conf) {
		// A configuration change such as rotation can bring the bars back, so immersive mode is
		// reapplied first.
		setImmersiveMode(true);
		super.onConfigurationChanged(conf);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				// Volume keys bring up system UI, so immersive mode is reapplied 500 ms later; the
				// key is still passed on to the superclass.
				setImmersiveModeDelayed();
				break;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Static, so once set it stays set for the rest of the process and applies to whichever
	 * instance's onDestroy runs next.
	 */
	static boolean recreateInitiated = false;
	
	/**
	 * Once recreate() has been called, onDestroy() exits the process.
	 */
	@Override
	public void recreate()
	{
		super.recreate();
		// Set after super.recreate() returns, so onDestroy can see it.
		recreateInitiated = true;
	}
	
	@Override
	public void finish()
	{
		Log.d(TAG, "finish");
		super.finish();
	}
	
	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy");
		// The process exit comes after super.onDestroy(), so the superclass teardown has finished
		// first.
		super.onDestroy();
		
		if (recreateInitiated) {
			System.exit(0);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handlers are tried in a fixed order, purchases then Google sign-in then Facebook login;
		// the first one that claims the request code stops the chain.
		if (xtPurchase.handleActivityResult(requestCode, resultCode, data))
			return;
		
		if (mGooglePlaySignIn != null && mGooglePlaySignIn.onActivityResult(requestCode, resultCode, data))
			return;
		
		if (mFacebookLogin != null && mFacebookLogin.onActivityResult(requestCode, resultCode, data))
			return;
	}
	
	// HIGH LEVEL: java side interaction with Google Play Games:
	public void setGPGSLogin(boolean value) {
		// With no sign-in helper, asking to log in reports an error to native code, while asking
		// to log out does nothing.
		if (mGooglePlaySignIn != null)
			mGooglePlaySignIn.setUserInitiatedDesiredState(value);
		else if (value)
			GPGSConnectionError("Google Play Games login client is not initialized.");
	}
	
	public void unlockAchievement(String achievementId, long userData)
	{
		GoogleApiClient apiClient = null;
		// Without a connected client the native callback fires at once with false, before this
		// method returns.
		if (mGooglePlaySignIn != null)
			apiClient = mGooglePlaySignIn.tryGetConnectedApiClient();
		
		if (apiClient != null)
		{
			Games.Achievements.unlockImmediate(apiClient, achievementId).
			                   setResultCallback(new LifeTimeManagedResultWrapper<Achievements.UpdateAchievementResult>(new ResultCallback<Achievements.UpdateAchievementResult>()
			                   {
				                   @Override
				                   public void onResult(Achievements.UpdateAchievementResult result)
				                   {
					                   int statusCode = result.getStatus().getStatusCode();
					                   // Only STATUS_OK counts as success for an unlock.
					                   unlockCallback(statusCode == GamesStatusCodes.STATUS_OK, achievementId, userData);
				                   }
			                   }));
		}
		else
			unlockCallback(false, achievementId, userData);
	}
	
	public void setAchievementSteps(String achievementId, int steps, long userData)
	{
		GoogleApiClient apiClient = null;
		if (mGooglePlaySignIn != null)
			apiClient = mGooglePlaySignIn.tryGetConnectedApiClient();
		
		if (apiClient != null)
		{
			Games.Achievements.setStepsImmediate(apiClient, achievementId, steps).
			                   setResultCallback(new LifeTimeManagedResultWrapper<Achievements.UpdateAchievementResult>(new ResultCallback<Achievements.UpdateAchievementResult>()
			                   {
				                   @Override
				                   public void onResult(Achievements.UpdateAchievementResult result)
				                   {
					                   int statusCode = result.getStatus().getStatusCode();
					                   // STATUS_ACHIEVEMENT_UNLOCKED also counts as success, so
					                   // setting steps that complete the achievement reports true.
					                   unlockCallback(statusCode == GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED || statusCode == GamesStatusCodes.STATUS_OK, achievementId, userData);
				                   }
			                   }));
		}
		else
			unlockCallback(false, achievementId, userData);
	}
	
	public void showAchievements() {
		GoogleApiClient apiClient = null;
		if (mGooglePlaySignIn != null)
			apiClient = mGooglePlaySignIn.tryGetConnectedApiClient();
		
		// Without a connected client this does nothing and tells native code nothing.
		if (apiClient != null)
		{
			// The activity result comes back under this request code through onActivityResult,
			// where none of the handlers may claim it.
			startActivityForResult(Games.Achievements.getAchievementsIntent(apiClient), 3227993);
		}
	}
	
	public String getVersionName() {
		// Returns an empty string if the package info cannot be found.
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ignored) {
			// ignored
		}
		return "";
	}
	
	public int getVersionCode() {
		// Returns 0 if the package info cannot be found.
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException ignored) {
			// ignored
		}
		return 0;
	}
	
	/**
	 * Static loggers set by initFacebookAnalytics and initFirebaseAnalytics; FBLogEvent,
	 * FBLogPurchase and FirebaseLogEvent use them without null checks.
	 */
	private static AppEventsLogger mFacebookEventLogger = null;
	private static FirebaseAnalytics mFirebaseAnalytics = null;
	
	public void FBLogEvent(String eventName, double valueToSum, Bundle values) {
		mFacebookEventLogger.logEvent(eventName, valueToSum, values);
	}
	
	public void FBLogPurchase(float amount, String currency, Bundle parameters) {
		// new BigDecimal(float) keeps the float's exact binary value, so 0.99f becomes
		// 0.9900000095367431640625. Currency.getInstance throws IllegalArgumentException for a
		// code that is not an ISO 4217 currency.
		mFacebookEventLogger.logPurchase(new BigDecimal(amount), Currency.getInstance(currency), parameters);
	}
	
	private xtFacebookLogin mFacebookLogin;
	
	public void FBAttemptLogin() {
		mFacebookLogin.attemptLogin();
	}
	
	public void FBDoLogout() {
		mFacebookLogin.logout();
	}
	
	/**
	 * Downloads and decodes the picture off the UI thread; onPostExecute then sends one success or
	 * failure callback to native code on the UI thread.
	 */
	private static class FBPhotoFetch extends AsyncTask<Void, Void, FBPhotoFetchResult> {
		
		public FBPhotoFetch(URL url, String signInUserId) {
			mUrl = url;
			mUserId = signInUserId;
		}
		
		@Override
		protected FBPhotoFetchResult doInBackground(Void... params) {
			Bitmap bitmap = null;
			// The stream is closed by try-with-resources; an IOException leaves the bitmap null,
			// which counts as a failure.
			try (InputStream in = mUrl.openConnection().getInputStream()) {
				bitmap = BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				// ignore
			}
			
			if (bitmap == null)
				return null; // failed
			
			// Pictures wider or taller than 240 pixels, twice the 120 that was requested, are
			// rejected instead of scaled.
			if (bitmap.getWidth() > 240 || bitmap.getHeight() > 240)
				return null; // failed, too large
			
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// The dimensions are read from the decoded bitmap before encoding, so native code gets
			// the real pixel size together with the JPEG bytes.
			byte[] resultData = encodeToJPEG(bitmap);
			if (resultData == null)
				return null; // failed
			
			FBPhotoFetchResult result = new FBPhotoFetchResult();
			result.width = width;
			result.height = height;
			result.jpegBytes = resultData;
			return result;
		}
		
		@Override
		protected void onPostExecute(FBPhotoFetchResult result) {
			if (result == null) {
				FBLoginCallbackOnPhotoLoadFailed(mUserId);
			} else {
				FBLoginCallbackOnPhotoLoadSuccess(mUserId, result.jpegBytes, result.width, result.height);
			}
		}
		
		private final URL mUrl;
		private final String mUserId;
	}
	
	private static class FBPhotoFetchResult {
		public int width, height;
		public byte[] jpegBytes;
	}
	
	
	public void FBLoadPhoto(String signInUserId) {
		// Without a current access token, failure is reported at once and no request is made.
		if (AccessToken.getCurrentAccessToken() == null) {
			FBLoginCallbackOnPhotoLoadFailed(signInUserId);
		} else {
			
			Bundle parameters = new Bundle();
			parameters.putInt("width", FBDesiredImageSize);
			parameters.putInt("height", FBDesiredImageSize);
			// With redirect set to false the Graph picture endpoint answers with JSON that holds a
			// data.url, not the image bytes, and the callback below parses that JSON.
			parameters.putBoolean("redirect", false);
			
			GraphRequest.Callback completionHandler = new GraphRequest.Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					// The do-while(true) loop acts as a block that can be left early: every break
					// goes to the failure callback after the loop, and only the path that starts
					// the download returns.
					do {
						if (response.getError() != null)
							break;
						
						JSONObject wrapper = response.getJSONObject();
						if (wrapper == null)
							break;
						
						JSONObject data = wrapper.optJSONObject("data");
						if (data == null)
							break;
						
						// A missing is_silhouette field is treated as true, so a default or
						// unknown picture counts as a failure.
						if (data.optBoolean("is_silhouette", true))
							break;
						if (!data.has("url") || data.optString("url") == null ||
								data.optString("url").length() == 0)
							break;
						
						String pictureURLString = null;
						try
						{
							pictureURLString = data.getString("url");
						}
						catch (JSONException ignored) {
							// ignore it, this situation is covered
						}
						if (pictureURLString == null)
							break;
						
						URL pictureURL = null;
						try {
							pictureURL = new URL(pictureURLString);
						} catch (MalformedURLException ignored) {
							break;
						}
						
						// The download runs on the AsyncTask, which sends the final success or
						// failure callback, so this path must return and skip the failure call
						// below.
						new FBPhotoFetch(pictureURL, signInUserId).execute();
						return;
						
					} while (true);
					
					FBLoginCallbackOnPhotoLoadFailed(signInUserId);
				}
			};
			
			// Builds the Graph path from the sign-in id, for example id 42 gives "/42/picture".
			GraphRequest request = new GraphRequest(
					AccessToken.getCurrentAccessToken(),
					"/" + signInUserId + "/picture",
					parameters,
					HttpMethod.GET,
					completionHandler
			);
			request.executeAsync();
		}
	}
	
	public String FirebaseGetRemoteNotificationToken() {
		// Passes true, where initFirebaseMessaging passes false; the returned token goes straight
		// back to the native caller.
		return xtFirebaseInstanceIdService.tryGetFirebaseTokenInAReasonableTime(true);
	}
	
	public void FirebaseLogEvent(String eventName, Bundle parameters) {
		// Throws if initFirebaseAnalytics has not run, since the static field is still null.
		mFirebaseAnalytics.logEvent(eventName, parameters);
	}
	
	public void GPGSBeginFetchPlayerAvatar(final String signInUserId)
	{
		// Each early check below sends a failure callback at once: no sign-in helper, no connected
		// client, or no games player id for this sign-in id.
		if (mGooglePlaySignIn == null)
		{
			GPGSAvatarFetchCallbackFail(signInUserId);
			return;
		}
		
		GoogleApiClient apiClient = mGooglePlaySignIn.tryGetConnectedApiClient();
		if (apiClient == null)
		{
			GPGSAvatarFetchCallbackFail(signInUserId);
			return;
		}
		
		String gamesPlayerId = mGooglePlaySignIn.tryMapSignInUserIdToGamesPlayerId(signInUserId);
		if (gamesPlayerId == null)
		{
			GPGSAvatarFetchCallbackFail(signInUserId);
			return;
		}
		
		// The application context is captured so that ImageManager does not hold this activity.
		final Context globalContext = getApplicationContext();
		Games.Players.loadPlayer(apiClient, gamesPlayerId).
		              setResultCallback(new LifeTimeManagedResultWrapper<Players.LoadPlayersResult>(new ResultCallback<Players.LoadPlayersResult>()
		              {
			              @Override
			              public void onResult(Players.LoadPlayersResult result)
			              {
				              // Only a successful result with exactly one non-null player whose
				              // icon URI is set goes on to the image load; every other case falls
				              // through to the failure callback.
				              PlayerBuffer players = result.getPlayers();
				              // expect exactly one player
				              if (result.getStatus().isSuccess() && players != null && players.getCount() >= 1
						              && players.get(0) != null && players.getCount() <= 1)
				              {
					              Player player = players.get(0);
					              Uri iconImageUri = player != null ? player.getIconImageUri() : null;
					              if (iconImageUri != null)
					              {
						              // The player buffer is released before the image load
						              // starts; the icon URI was read first.
						              players.release();
						              ImageManager imageManager = ImageManager.create(globalContext);
						              // The listener sends the final success or failure callback
						              // once ImageManager finishes.
						              imageManager.loadImage(new AvatarImageFetchListener(signInUserId), iconImageUri);
						              return;
					              }
				              }
				              
				              // The buffer is released on failure too, then the wrapper releases
				              // the result itself if it is Releasable.
				              if (players != null)
					              players.release();
				              GPGSAvatarFetchCallbackFail(signInUserId);
			              }
		              }));
	}
	
	/**
	 * A failure is sent as false with no pixel data and 0 by 0 size.
	 */
	private static void GPGSAvatarFetchCallbackFail(String id) {
		GPGSAvatarFetchCallback(id, false, null, 0, 0);
	}
	
	// Helpshift support
	public void HSStartConversation(String playerId, int playerLevel, String prefillText) {
		xtApplication application = (xtApplication) getApplication();
		// Returns without notice when Helpshift is unavailable, so native code gets no sign that
		// nothing was shown.
		if (!application.isHelpshiftAvailable())
			return;
		
		HashMap<String, Object> config = new HashMap<>();
		config.put("playerId", playerId);
		// playerLevel is stored as a boxed Integer in the custom metadata map.
		config.put("playerLevel", playerLevel);
		
		ApiConfig.Builder builder = new ApiConfig.Builder();
		builder = builder.setCustomMetadata(new Metadata(config));
		// Prefill text is set only when it is non-null.
		if (prefillText != null)
			builder = builder.setConversationPrefillText(prefillText);
		Support.showConversation(this, builder.build());
	}
	
	/**
	 * Created by initGooglePlayGames during onCreate; the bridge methods above null-check it
	 * before use.
	 */
	private xtGooglePlaySignIn mGooglePlaySignIn;
}
