// Stand-in for Fabric (io.fabric.sdk.android:fabric is not served): with() keeps the kits it is set up with.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric
{
	public static Kit[] kits;

	public static void with(Context context, Kit... kits)
	{
		Fabric.kits = kits;
	}
}
