/*
 * Static helpers built around one NativeActivity: device and display info, a network check,
 * launching the browser and text input, dialogs and toasts, finding a writable cache directory,
 * and naming threads. init stores the activity and its UI-thread handler, and every helper that
 * touches either one relies on init having run. Device info, display metrics and the cache
 * directory are computed on first use and kept for the life of the process. The dialog and toast
 * helpers hand work to the UI thread; only displayAssertDialog waits for the user.
 */
package io.bravaria;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Semaphore;

public final class xtSystem
{
    private static final String TAG = "xtSystem";

    /**
     * Taken from the decor view, which returns a handler only while it is attached; displayToast
     * and displayDialog post through it.
     */
    private static Handler uiThreadHandler;
    private static NativeActivity activity;
    private static DisplayMetrics displayMetrics = null;
    private static String deviceInfo = null;
    private static String s_cacheDir;
    /**
     * A separate flag, so a null result is cached too and the directory search is not repeated.
     */
    private static boolean s_cacheDirResolved = false;

    /**
     * Implemented natively; they pass text input state back to native code.
     */
    public static native void xtTextInputUpdateIsFocused(boolean isFocused);
    public static native void xtTextInputUpdateText(String text);
    public static native void xtTextInputUpdateHeight(float textInputHeight);
    public static native void xtTextInputOver(int keyCode);

    private static void init(NativeActivity nativeActivity)
    {
        Log.v(TAG, "Init...");
        activity = nativeActivity;
        uiThreadHandler = activity.getWindow().getDecorView().getHandler();
    }

    private static void deinit()
    {
    }

    /**
     * Appends one line per entry of Build.SUPPORTED_ABIS, numbered by index; for example, two ABIs
     * give SUPPORTED_ABIS[0] and SUPPORTED_ABIS[1] lines.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP) private static String concatSupportedABIs(String deviceInfo, String valueSep, String fieldSep)
    {
        for (int i=0; i<Build.SUPPORTED_ABIS.length; ++i)
        {
            deviceInfo += "SUPPORTED_ABIS[" + i + "]" + valueSep + Build.SUPPORTED_ABIS[i] + fieldSep;
        }

        return deviceInfo;
    }

    /**
     * Older devices expose only the primary and secondary ABI fields.
     */
    @TargetApi(Build.VERSION_CODES.FROYO) private static String concatCPUABIs(String deviceInfo, String valueSep, String fieldSep)
    {
        deviceInfo += "CPU_ABI_1" + valueSep + Build.CPU_ABI + fieldSep;
        deviceInfo += "CPU_ABI_2" + valueSep + Build.CPU_ABI2  + fieldSep;
        return deviceInfo;
    }

    /**
     * Built once as Key:value lines, each ending in a newline, such as Manufacturer:X; later calls
     * return the cached string.
     */
    private static String getDeviceInfo()
    {
        if(deviceInfo == null)
        {
            deviceInfo = "";
            deviceInfo += "OS_Version:" + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")" + "\n";
            deviceInfo += "OS_API_Level:" + Build.VERSION.SDK_INT + "\n";
            deviceInfo += "Manufacturer:" + Build.MANUFACTURER + "\n";
            deviceInfo += "Device:" + Build.DEVICE + "\n";
            deviceInfo += "Model:" + Build.MODEL + "\n";
            deviceInfo += "Product:" + Build.PRODUCT + "\n";
            deviceInfo += "Hardware:" + Build.HARDWARE + "\n";

            // SUPPORTED_ABIS only exists from Lollipop on, so older releases fall back to the
            // CPU_ABI fields.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                deviceInfo = concatSupportedABIs(deviceInfo, ":", "\n");
            } else {
                deviceInfo = concatCPUABIs(deviceInfo, ":", "\n");
            }
        }

        return deviceInfo;
    }

    private static DisplayMetrics getDisplayMetrics()
    {
        // Measured once, so later display changes such as rotation are not reflected in the cached
        // metrics.
        if(displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        }

        return displayMetrics;
    }

    private static float getDisplayDensityInfo()
    {
        return getDisplayMetrics().density;
    }

    /**
     * An unknown or disconnected device id gives an empty string rather than null.
     */
    private static String getInputDeviceNameByDeviceId( int deviceId )
    {
        InputDevice device = InputDevice.getDevice( deviceId );
        return ( device != null ) ? device.getName() : "";
    }

    private static boolean getNetworkAvailability()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True when any network is active, without checking that it reaches the internet.
        return (connectivityManager.getActiveNetworkInfo() != null);
    }

    private static void launchBrowser(String uri)
    {
        Log.v(TAG, "Open web browser: " + uri);

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        // startActivity throws if no app can handle the URI.
        activity.startActivity(browserIntent);
    }

    /**
     * Passes every option as an extra to the text-input activity and returns at once.
     */
    private static void showTextInput(String title, String hint, String initialText, int maxLength, boolean allowAutoCorrect)
    {
        Intent intent = new Intent(activity, xtTextInputActivity.class);
        intent.putExtra(xtTextInputActivity.EXTRAS_PARAM_TITLE, title);
        intent.putExtra(xtTextInputActivity.EXTRAS_PARAM_HINT, hint);
        intent.putExtra(xtTextInputActivity.EXTRAS_PARAM_INITIAL_TEXT, initialText);
        intent.putExtra(xtTextInputActivity.EXTRAS_PARAM_MAX_LENGTH, maxLength);
        intent.putExtra(xtTextInputActivity.EXTRAS_PARAM_ALLOW_AUTO_CORRECT, allowAutoCorrect);

        activity.startActivity(intent);
    }

    private static void displayAssertDialog(final String condition, final String msg, final String file, final int line)
    {
        try {
            // Zero permits with fair ordering: the caller blocks on acquire until the OK button
            // releases one.
            final Semaphore dialogSemaphore = new Semaphore(0, true);
        // runOnUiThread runs the task at once when already on the UI thread, so calling this from
        // that thread would block it before OK could be clicked.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                    String content = file + "(" + line + "): '" + condition + "'\n" + msg;
                    AlertDialog ad = new AlertDialog.Builder(activity).create();
                // Not cancelable, so only the OK button can release the waiting caller.
                ad.setCancelable(false);
            ad.setTitle("Assert failed!");
                ad.setMessage( content );
            ad.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                                dialogSemaphore.release();
                    }
            });
            ad.show();
        }});

            dialogSemaphore.acquire();
        } catch ( InterruptedException e) {
            // Restores the interrupt flag and returns without waiting for the dialog, which stays
            // on screen.
            Thread.currentThread().interrupt();
        }
    }

    private static void displayToast(final String msg)
    {

        // Posts and returns immediately; the toast appears once the UI thread runs the task.
        uiThreadHandler.post( new Runnable(){
            @Override
            public void run()
            {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static void displayDialog(final String msg)
    {
        uiThreadHandler.post( new Runnable(){
            @Override
            public void run()
            {
                AlertDialog ad = new AlertDialog.Builder(activity).create();
                // Unlike displayAssertDialog, the caller does not wait for the user.
                ad.setCancelable(false);
                ad.setMessage( msg );
                ad.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });
                ad.show();
            }
        });
    }

    private static String getCacheDirectory()
    {

        // The search runs once, and its result, even null, is reused by every later call.
        if(!s_cacheDirResolved) {
            s_cacheDir = resolveCacheDir();
            s_cacheDirResolved = true;
        }

        return s_cacheDir;
    }

    /**
     * Returns the first writable directory in this order: internal cache, internal files, each
     * external cache dir, then each external files dir; returns null if none passes the write
     * probe.
     */
    private static String resolveCacheDir()
    {
        String cacheDir;

        File cacheDirFile = activity.getCacheDir();
        if (cacheDirFile != null)
        {
            cacheDir = cacheDirFile.getAbsolutePath();
            if(testWriteToCacheDirectory(cacheDir)) {
                return cacheDir;
            }
        }

        File filesDirFile = activity.getFilesDir();
        if (filesDirFile != null)
        {
            cacheDir = filesDirFile.getAbsolutePath();
            if(testWriteToCacheDirectory(cacheDir)) {
                return cacheDir;
            }
        }

        File[] externalCacheDirFiles = activity.getExternalCacheDirs();
        // Entries can be null when that storage volume is unavailable, hence the check.
        for (File externalCacheDirFile : externalCacheDirFiles) {
            if (externalCacheDirFile != null) {
                cacheDir = externalCacheDirFile.getAbsolutePath();

                if (testWriteToCacheDirectory(cacheDir)) {
                    return cacheDir;
                }
            }
        }

        File[] externalFilesDirFiles = activity.getExternalFilesDirs(null);
        for (File externalFilesDirFile : externalFilesDirFiles) {
            if (externalFilesDirFile != null) {
                cacheDir = externalFilesDirFile.getAbsolutePath();

                if (testWriteToCacheDirectory(cacheDir)) {
                    return cacheDir;
                }
            }
        }

        return null;
    }

    private static boolean testWriteToCacheDirectory(String cacheDir)
    {

        try {
            File cacheDirFile  = new File(cacheDir);
            File file = new File(cacheDirFile, "_canWriteProbe");
            // Opening the stream creates or truncates the probe file and throws an IOException if
            // the directory cannot be written.
            FileOutputStream fs = new FileOutputStream(file);
            byte[] buffer = { 'a', 'b', 'c' };
            try {
                fs.write(buffer);
            } finally {
                fs.close();
                file.delete();
            }


            return true;
        }
        catch(IOException e) {
        }
        catch(SecurityException e) {
        }

        return false;
    }
    
    /**
     * Renames the calling thread, not a chosen one; null names are ignored and a refused rename is
     * dropped silently.
     */
    private static void xtSetThreadName(String name)
    {
        try {
            if (name != null)
                Thread.currentThread().setName(name);
        } catch (SecurityException e) {}    
    }
}
