/*
 * Posts local notifications, and schedules or cancels them through alarms that restart this
 * service. scheduleNotification stores each pending notification as JSON in the "schedules"
 * preferences, keyed by its id, and sets an RTC_WAKEUP alarm whose intent carries set=true;
 * cancelAll starts the service with set=false. Each start runs PollTask or CancelTask on the
 * thread pool while a partial wake lock keeps the CPU awake. The running-task counter decides when
 * the service stops itself, which releases the lock in onDestroy.
 */
package io.bravaria;

import android.app.AlarmManager;
import android.app.NativeActivity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import io.bravaria.tradetown.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class xtNotificationService extends Service {
	/**
	 * Created and acquired on the first start, kept across overlapping starts, and released only
	 * in onDestroy.
	 */
	private PowerManager.WakeLock mWakeLock;
	private int mRunningTasks; // the service stops when the last task is done

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Runs on the main thread from onStartCommand, so mRunningTasks is only changed on that
	 * thread, here and in onPostExecute.
	 */
	private void handleIntent(Intent intent) {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "xtNotificationService");
			mWakeLock.acquire();
		}
		
		Params params = new Params(this, intent);
		// Incremented before the task starts, so the count is still positive when that task's
		// onPostExecute decrements it.
		mRunningTasks++;

		// A missing extra counts as false, so any intent without set=true clears every schedule.
		if (intent.getBooleanExtra("set", false)) {
			new PollTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			new CancelTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
	}

	/**
	 * Bundles the context and the triggering intent as the single AsyncTask argument.
	 */
	private class Params {
	    public Params(Context c, Intent i) {
	    	this.context = c;
	    	this.intent = i;
		}
        public final Context context;
	    public final Intent intent;
	}

	private class PollTask extends AsyncTask<Params, Void, Void> {
		@Override
		protected Void doInBackground(Params... params) {
			Params p = params[0];
			Context context = p.context;
			Intent intent = p.intent;
			// Falls back to a fixed id when the extra is absent; the same id keys both the
			// preference entry and the notification.
			int id = intent.getIntExtra("id", 0xD00D);
			String msg = intent.getStringExtra("msg");
			String call = intent.getStringExtra("call");
			
			SharedPreferences scheduleFile = getSharedPreferences("schedules", Context.MODE_PRIVATE);
	        // The alarm has fired, so its record is removed; CancelTask only walks ids that are
	        // still stored.
	        scheduleFile.edit().remove("" + id).apply();
	        
	        post(context, msg, id);
			return null;
		}
		
		@Override  
		protected void onPostExecute(Void result) {  
		    // Runs on the main thread; the last task to finish stops the service, which leads to
		    // onDestroy and the wake lock release.
		    if (--mRunningTasks == 0) xtNotificationService.this.stopSelf();  
		}  
	}
	
	private class CancelTask extends AsyncTask<Params, Void, Void> {
		@Override
		protected Void doInBackground(Params... params) {
			Params p = params[0];
			Context context = p.context;
			SharedPreferences scheduleFile = getSharedPreferences("schedules", Context.MODE_PRIVATE);
			// Read before the clear so the stored ids can still be walked below.
			Map<String,?> schedules = scheduleFile.getAll();
	        scheduleFile.edit().clear().apply();
	        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        // No extras are needed because PendingIntent matching ignores extras, so a request
	        // code plus this component finds each alarm set by scheduleNotification.
	        Intent schedule = new Intent(context, xtNotificationService.class);
	        for (String key : schedules.keySet()) {
				// Keys were written as decimal strings of the id; FLAG_NO_CREATE returns null
				// instead of creating an intent when no matching alarm intent exists.
				PendingIntent pendingIntent = PendingIntent.getService(context, Integer.decode(key), schedule, PendingIntent.FLAG_NO_CREATE);
				if (pendingIntent != null) {
					try {
						am.cancel(pendingIntent);
					} catch (SecurityException e) {
					}
				}
			}
	        
	        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        // Also removes notifications already shown, not only pending alarms.
	        mNotificationManager.cancelAll();
			return null;
		}
		
		@Override  
		protected void onPostExecute(Void result) {  
			if (--mRunningTasks == 0) xtNotificationService.this.stopSelf();
		}
	}

	/**
	 * Tapping the notification brings the launcher activity forward; posting again with the same
	 * id replaces the earlier notification.
	 */
	public static void post(Context context, String msg, int id) {
		Intent intent = new Intent(context, xtActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Request code 0 and no flags, so every notification shares one content PendingIntent.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context, xtNotificationChannelHelper.getChannelId(context))
						.setSmallIcon(R.drawable.notification_icon)
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
						.setContentTitle(context.getString(context.getApplicationInfo().labelRes))
						.setContentText(msg)
						.setAutoCancel(true)
						.setContentIntent(pIntent);
		
		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(id, mBuilder.build());
	}
	

    /**
     * Fire-and-forget: if the platform refuses the start, it is dropped silently and alarms and
     * notifications stay in place.
     */
    static void cancelAll(NativeActivity ctx) {
        Intent notificationIntent = new Intent(ctx, xtNotificationService.class);
        notificationIntent.putExtra("set", false);
        try {
            ctx.startService(notificationIntent);
        } catch (IllegalStateException | SecurityException e) {
        }
    }

    static void scheduleNotification(NativeActivity ctx, int secs, String msg, String call, int id) {
        // Multiplying by a long avoids int overflow: secs=60 gives now+60000 ms, and secs=3000000
        // gives 3000000000 ms, which is beyond int range.
        long scheduledTime = System.currentTimeMillis() + secs*1000L;

        try
        {
            JSONObject object = new JSONObject();
            object.put("Time", scheduledTime);
            object.put("Message", msg);
            object.put("Call", call);
            String t = object.toString();

            SharedPreferences scheduleFile = ctx.getSharedPreferences("schedules", ctx.MODE_PRIVATE);
            // Stored under the id as a string so CancelTask can later decode it back to the
            // alarm's request code.
            scheduleFile.edit().putString(""+id, t).apply();

            AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

            Intent schedule = new Intent(ctx, xtNotificationService.class);
            schedule.putExtra("set", true);
            schedule.putExtra("id", id);
            schedule.putExtra("msg", msg);
            schedule.putExtra("call", call);
            // The id is the request code, so each id has its own alarm slot.
            PendingIntent pi = PendingIntent.getService(ctx, id, schedule, 0);

            try {
                // Clears any alarm already set for this id before the new time is set.
                am.cancel(pi);

                am.set(AlarmManager.RTC_WAKEUP, scheduledTime, pi);
            } catch (SecurityException e) {
            }
        }
        catch (JSONException e) {
            // If building the JSON fails, nothing is stored and no alarm is set.
            Log.e("xtNotificationService", "JSONException", e);
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has nothing to handle; START_NOT_STICKY keeps the system from recreating
        // the service after it is killed.
        if (intent != null) {
        	handleIntent(intent);
        }
		return START_NOT_STICKY;
	}

    @Override
    public void onDestroy() {
    	super.onDestroy();
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
    }
}
