// Stand-in for Google Play services (play-services-games not served here; the real libraries only talk to the Play services app, absent here).
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;

public final class ImageManager
{
	public interface OnImageLoadedListener
	{
		void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
	}

	private final Context mContext;

	private ImageManager(Context context)
	{
		mContext = context;
	}

	public static ImageManager create(Context context)
	{
		return new ImageManager(context);
	}

	// Decodes the image read through the ContentResolver and hands it to the listener on the main looper.
	public void loadImage(OnImageLoadedListener listener, Uri uri)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = null;
			try (InputStream in = mContext.getContentResolver().openInputStream(uri))
			{
				bitmap = BitmapFactory.decodeStream(in, null, options);
			}
			catch (IOException | SecurityException ignored)
			{
			}
			listener.onImageLoaded(uri, bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap), bitmap != null);
		});
	}
}
