// Stand-in for Crashlytics' NDK kit (com.crashlytics.sdk.android:crashlytics-ndk is not served): the kit that
// xtActivity hands to Fabric beside Crashlytics.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit
{
}
