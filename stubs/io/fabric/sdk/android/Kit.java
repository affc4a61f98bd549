// Stand-in for Fabric's Kit (io.fabric.sdk.android:fabric is not served): what Crashlytics' kits extend.
package io.fabric.sdk.android;

public abstract class Kit
{
}
