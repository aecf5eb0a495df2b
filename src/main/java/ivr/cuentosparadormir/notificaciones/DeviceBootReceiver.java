package ivr.cuentosparadormir.notificaciones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms are lost when the device restarts. MainActivity and AjustesActivity enable this receiver
 * when they schedule the alarm, and after a boot it sets the alarm again at the stored time.
 */
public class DeviceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            boolean notificaciones = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("notificaciones", true);
            if (notificaciones) {
                AlarmReceiver.programarAlarma(context);
            }
        }
    }
}
