// Stand-in for the native engine: records what xtActivity's native methods receive.
package engine;

import io.bravaria.xtActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each native entry point only records its name and arguments through Engine.record. The engine's
 * own handling of them never runs, and extending ShadowNativeActivity keeps onCreate from loading
 * native code.
 */
@Implements(xtActivity.class)
public class ShadowXtActivity extends ShadowNativeActivity
{
	@Implementation public static void XTSetupPlatformDetails(float xdpi, float ydpi, int audioSampleRate, int audioSamplesPerBuffer) { Engine.record("XTSetupPlatformDetails", xdpi, ydpi, audioSampleRate, audioSamplesPerBuffer); }
	@Implementation public static void unlockCallback(boolean result, String achievementId, long userData) { Engine.record("unlockCallback", result, achievementId, userData); }
	@Implementation public static void GPGSConnectionSucceeded(String signInUserId, String displayName, String accessToken) { Engine.record("GPGSConnectionSucceeded", signInUserId, displayName, accessToken); }
	@Implementation public static void GPGSConnectionError(String errorStringMaybe) { Engine.record("GPGSConnectionError", errorStringMaybe); }
	@Implementation public static void GPGSConnectionCancel() { Engine.record("GPGSConnectionCancel"); }
	@Implementation public static void GPGSConnectionLogout() { Engine.record("GPGSConnectionLogout"); }
	@Implementation public static void GPGSAvatarFetchCallback(String signInUserId, boolean result, byte[] pixelData, int width, int height) { Engine.record("GPGSAvatarFetchCallback", signInUserId, result, pixelData, width, height); }
	@Implementation public static void FBLoginCallbackOnLoginSuccess(String signInId, String displayName, String accessToken) { Engine.record("FBLoginCallbackOnLoginSuccess", signInId, displayName, accessToken); }
	@Implementation public static void FBLoginCallbackOnLogout() { Engine.record("FBLoginCallbackOnLogout"); }
	@Implementation public static void FBLoginCallbackOnLoginCancelled(String errorStringMaybe) { Engine.record("FBLoginCallbackOnLoginCancelled", errorStringMaybe); }
	@Implementation public static void FBLoginCallbackOnLoginError(String errorStringMaybe) { Engine.record("FBLoginCallbackOnLoginError", errorStringMaybe); }
	@Implementation public static void FBLoginCallbackOnPhotoLoadSuccess(String signInId, byte[] jpegBytes, int width, int height) { Engine.record("FBLoginCallbackOnPhotoLoadSuccess", signInId, jpegBytes, width, height); }
	@Implementation public static void FBLoginCallbackOnPhotoLoadFailed(String signInId) { Engine.record("FBLoginCallbackOnPhotoLoadFailed", signInId); }
}
