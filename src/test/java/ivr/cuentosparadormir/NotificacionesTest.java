/*
 * Checks the daily notification with Robolectric, sharing state through the "settings" preferences
 * and the shadow alarm manager. Launching MainActivity on first use stores the defaults, enables
 * the boot receiver and schedules one alarm. Firing that alarm posts a notification whose tap
 * opens SplashActivity with a story id, then schedules the alarm again. The other tests call
 * AlarmReceiver and DeviceBootReceiver directly, with the clock set to midday, and compare trigger
 * times with hoy().
 */
package ivr.cuentosparadormir;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import ivr.cuentosparadormir.notificaciones.AlarmReceiver;
import ivr.cuentosparadormir.notificaciones.DeviceBootReceiver;
import ivr.cuentosparadormir.strings.ListaCuentos;


/** Job 8: the daily notification (first use, the alarm's story, the boot receiver, the day rule). */
public class NotificacionesTest extends PruebaApp {

    @Test
    public void elPrimerUsoProgramaLasNueveYLaAlarmaPublicaUnCuento() {
        // With the local clock at 12:xx, 21:00 is still ahead, so the first alarm is expected
        // today (hoy with dias 0).
        mediodia();
        iniciar(MainActivity.class, new Intent(app, MainActivity.class));
        assertEquals("SI", prefs("settings").getString("primeruso", ""));
        assertEquals(21, prefs("settings").getInt("horaNotificacion", 0));
        // The -1 fallback makes this fail if no minute was stored, since a fallback of 0 would
        // look the same as a stored 0.
        assertEquals(0, prefs("settings").getInt("minutoNotificacion", -1));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, DeviceBootReceiver.class)));
        ScheduledAlarm alarma = alarma();
        // hoy() cuts to whole seconds, so an exact match means the app schedules at second 0 of
        // 21:00.
        assertEquals(hoy(21, 0, 0), alarma.getTriggerAtMs());

        // The system fires the alarm: it is removed and its broadcast delivered.
        alarmas().fireAlarm(alarma);
        // fireAlarm only queues the broadcast; idling for 0 ms runs the tasks already due, so the
        // receiver has posted the notification before it is read.
        avanzar(0);
        Notification aviso = shadowOf(gestor()).getAllNotifications().get(0);
        assertNotNull(gestor().getNotificationChannel(aviso.getChannelId()));
        Intent abrir = shadowOf(aviso.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), abrir.getComponent().getClassName());
        // idCuento is a string holding a zero-based index into ListaCuentos.nombre, and the
        // notification title must be that name; for example "6" gives nombre[6].
        assertEquals(ListaCuentos.nombre[Integer.parseInt(abrir.getStringExtra("idCuento"))],
                aviso.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // alarma() also asserts exactly one scheduled alarm, so the fired alarm was replaced once,
        // again for 21:00 today because 12:xx is before it.
        assertEquals(hoy(21, 0, 0), alarma().getTriggerAtMs());
    }

    @Test
    public void unPedidoDePermisoInterrumpidoCuentaComoDenegado() {
        MainActivity main = iniciar(MainActivity.class, new Intent(app, MainActivity.class));
        // The request is cut short: the system answers with empty arrays.
        main.onRequestPermissionsResult(80, new String[0], new int[0]);
        // The fallback true means this passes only if false was actually written.
        assertFalse(prefs("settings").getBoolean("notificaciones", true));
        assertEquals(1, prefs("settings").getInt("permisosSolicitados", 0));
    }

    @Test
    public void laHoraYaPasadaPasaAMananaYLaPendienteQuedaHoy() {
        mediodia();
        prefs("settings").edit().putInt("horaNotificacion", 11).putInt("minutoNotificacion", 30).commit();
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        // dias 1: a time already past moves to tomorrow.
        assertEquals(hoy(11, 30, 1), alarma().getTriggerAtMs());

        // Only the hour changes, so the minute stays 30 from the previous edit.
        prefs("settings").edit().putInt("horaNotificacion", 13).commit();
        new DeviceBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver replaces the earlier alarm rather than adding one, since alarma()
        // requires exactly one.
        assertEquals(hoy(13, 30, 0), alarma().getTriggerAtMs());
    }

    @Test
    public void conLasNotificacionesApagadasNiAvisaNiProgramaNada() {
        // With notificaciones false, neither receiver may post or schedule. The clock is not set
        // because timing does not matter here.
        prefs("settings").edit().putBoolean("notificaciones", false).commit();
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        new DeviceBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(shadowOf(gestor()).getAllNotifications().isEmpty());
        assertTrue(alarmas().getScheduledAlarms().isEmpty());
    }

    private NotificationManager gestor() {
        return app.getSystemService(NotificationManager.class);
    }
}
