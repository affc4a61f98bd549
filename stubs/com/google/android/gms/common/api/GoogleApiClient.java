// Stand-in for Google Play services (play-services-games not served here; the real libraries only talk to the Play services app, absent here).
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient
{
	public static final int SIGN_IN_MODE_OPTIONAL = 2;

	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder
	{
		private final GoogleApiClient mClient;

		public Builder(Context context)
		{
			mClient = new GoogleApiClient(context);
		}

		public Builder addApi(Api<?> api)
		{
			mClient.mApis.put(api, null);
			return this;
		}

		public <O> Builder addApi(Api<O> api, O options)
		{
			mClient.mApis.put(api, options);
			return this;
		}

		/**
		 * The scope is ignored here, unlike the real builder, which requests it at sign-in.
		 */
		public Builder addScope(Scope scope)
		{
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			mClient.mCallbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			mClient.mFailedListener = listener;
			return this;
		}

		public GoogleApiClient build()
		{
			return mClient;
		}
	}

	private final Context mContext;
	private final Map<Api<?>, Object> mApis = new HashMap<>();
	private ConnectionCallbacks mCallbacks;
	private OnConnectionFailedListener mFailedListener;
	private int mAttempt;
	private boolean mConnected;

	private GoogleApiClient(Context context)
	{
		mContext = context;
	}

	// The Play services app's state on this device (the signed-in account, what a test set), kept with the app's data.
	public static SharedPreferences device(Context context)
	{
		return context.getSharedPreferences("com.google.android.gms", Context.MODE_PRIVATE);
	}

	// For tests: connections on this device fail with this error code (ConnectionResult.SUCCESS to undo).
	public static void setConnectionFailure(Context context, int errorCode)
	{
		device(context).edit().putInt("connectionFailure", errorCode).apply();
	}

	public Context getContext()
	{
		return mContext;
	}

	@SuppressWarnings("unchecked")
	public <O> O getOptions(Api<O> api)
	{
		return (O) mApis.get(api);
	}

	/**
	 * Unlike the real client, nothing is contacted. The outcome is read now from the stored
	 * connectionFailure code and posted to the main looper. A later connect or disconnect bumps
	 * mAttempt, and that drops the posted outcome.
	 */
	public void connect(int signInMode)
	{
		final int attempt = ++mAttempt;
		final int failure = device(mContext).getInt("connectionFailure", ConnectionResult.SUCCESS);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (attempt != mAttempt)
				return;
			if (failure != ConnectionResult.SUCCESS)
			{
				mFailedListener.onConnectionFailed(new ConnectionResult(failure,
					GoogleApiAvailability.getInstance().getErrorResolutionPendingIntent(mContext, failure, 0)));
			}
			else
			{
				mConnected = true;
				mCallbacks.onConnected(null);
			}
		});
	}

	public void disconnect()
	{
		++mAttempt;
		mConnected = false;
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	public boolean hasConnectedApi(Api<?> api)
	{
		return mConnected && mApis.containsKey(api) && (!api.mRequiresSignIn || device(mContext).contains("id"));
	}
}
