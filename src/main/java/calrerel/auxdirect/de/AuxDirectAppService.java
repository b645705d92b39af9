package calrerel.auxdirect.de;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Starts the music app chosen in the Apps tab (APP_PACKAGE_NAME in preffile) when a headset is
 * plugged in. FragmentApps starts it with the startforeground action.
 */
public class AuxDirectAppService extends Service {

    public static String PREF_FILE_NAME = "preffile";
    private static final int NOTIFICATION_ID = 165;
    private HeadsetReceiver myReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        myReceiver = new HeadsetReceiver();
        registerReceiver(myReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "calrerel.auxdirect.de.customnotification.action.startforeground".equals(intent.getAction())) {
            // Tapping the notification opens the main screen
            Intent notificationIntent = new Intent(this, AuxDirectActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            Notification notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.icon_aux_direct)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.str_app_service_running))
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        }
        // Like AuxDirectService, the system recreates the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(myReceiver);
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * On a plugged headset (state 1) launches the stored app. An unset or uninstalled package
     * launches nothing.
     */
    public class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("state", -1) == 1) {
                String packageName = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).getString("APP_PACKAGE_NAME", null);
                Intent launchIntent = packageName == null ? null : getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                }
            }
        }
    }
}
