package ivr.cuentosparadormir.notificaciones;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import ivr.cuentosparadormir.SplashActivity;
import ivr.cuentosparadormir.strings.ListaCuentos;

import java.util.Calendar;

/**
 * Target of the daily alarm. It posts a notification about a random story and then schedules the
 * alarm for the next day, so the chain goes on while notifications stay enabled.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String CANAL_ID = "cuentos_diarios";
    private static final int ID_NOTIFICACION = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // With notifications turned off nothing is posted and no new alarm is set, so the chain
        // stops here until AjustesActivity schedules it again.
        if (preferences.getBoolean("notificaciones", true)) {
            int idCuento = (int) (Math.random() * ListaCuentos.nombre.length);
            mostrarNotificacion(context, idCuento);
            programarAlarma(context);
        }
    }

    //Método utilizado para mostrar la notificación del cuento elegido
    private void mostrarNotificacion(Context context, int idCuento) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8. Creating an existing channel again does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel canal = new NotificationChannel(CANAL_ID, "Cuento diario", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(canal);
        }

        // SplashActivity reads the id with getString, then opens MainActivity and the story.
        Intent intentSplash = new Intent(context, SplashActivity.class);
        intentSplash.putExtra("idCuento", "" + idCuento);
        intentSplash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentSplash,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The text is the first paragraph of the story.
        String texto = ListaCuentos.cuento[idCuento].split("\n\n")[0];

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CANAL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(ListaCuentos.nombre[idCuento])
                .setContentText(texto)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        notificationManager.notify(ID_NOTIFICACION, builder.build());
    }

    /**
     * Cancels any previous alarm and schedules the next occurrence of the stored
     * horaNotificacion:minutoNotificacion (21:00 by default). Used here and by DeviceBootReceiver.
     */
    public static void programarAlarma(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        int hora = preferences.getInt("horaNotificacion", 21);
        int minuto = preferences.getInt("minutoNotificacion", 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);

        // Same request code, target and flags as MainActivity and AjustesActivity, so this is the
        // same PendingIntent and cancelling it leaves at most one pending daily alarm.
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        alarmManager.cancel(pendingIntent);

        Calendar calendar = Calendar.getInstance();
        Calendar ahora = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hora);
        calendar.set(Calendar.MINUTE, minuto);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // If the time has already passed today, the alarm moves to tomorrow.
        if (ahora.after(calendar)) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // From Android 12 on, setAlarmClock needs the exact-alarm permission. Without it,
        // setAndAllowWhileIdle is used instead, and the system may deliver it late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), pendingIntent), pendingIntent);
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        } else {
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), pendingIntent), pendingIntent);
        }

        Log.d("LogNotif", "Notificacion programada para las " + hora + ":" + minuto);
    }
}
