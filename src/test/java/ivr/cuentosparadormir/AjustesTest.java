/*
 * Drives AjustesActivity through its notification row and switch. Each user action is checked
 * against three results: the alarm handed to the shadow AlarmManager, the "settings" preferences
 * and the subtitle text. Every test first calls abrir, which sets the clock to midday and starts a
 * new activity into the shared ajustes field, so elegir, interruptor and subtitulo only work after
 * it. Each test sets exact-alarm capability on ShadowAlarmManager before opening, because the
 * outcome differs: an alarm-clock alarm when it is allowed, an inexact one and a permission sheet
 * when it is not.
 */
package ivr.cuentosparadormir;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import ivr.cuentosparadormir.notificaciones.AlarmReceiver;
import ivr.cuentosparadormir.notificaciones.DeviceBootReceiver;


/** Job 7: the daily notification settings (time, switch, permissions, exact alarms). */
public class AjustesTest extends PruebaApp {

    /**
     * Holds the activity under test and is replaced by every abrir call, so the denial test gets a
     * new activity, and a new permission request, on each visit.
     */
    private AjustesActivity ajustes;

    @Test
    public void laFilaProgramaLaHoraConfirmada() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        abrir();
        assertTrue(interruptor().isChecked());
        assertEquals("21:00", subtitulo());

        // 13:05 comes after the 12:xx clock, so the trigger falls today (last argument 0 to hoy).
        // A non-null AlarmClockInfo marks it as an exact alarm clock, unlike the inexact case
        // below.
        elegir(13, 5, BUTTON_POSITIVE);
        ScheduledAlarm alarma = alarma();
        assertEquals(hoy(13, 5, 0), alarma.getTriggerAtMs());
        assertNotNull(alarma.getAlarmClockInfo());
        // The alarm's PendingIntent must name AlarmReceiver as its component. Confirming the time
        // also enables DeviceBootReceiver, which is checked at the end.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarma.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(13, prefs("settings").getInt("horaNotificacion", 0));
        assertEquals(5, prefs("settings").getInt("minutoNotificacion", 0));
        assertEquals("13:05", subtitulo());
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, DeviceBootReceiver.class)));
    }

    @Test
    public void responderNoConservaLaHoraAnteriorYVolverCierra() {
        abrir();
        // A negative answer stores nothing. The subtitle therefore keeps the 21:00 default, and
        // neither an alarm nor a horaNotificacion key appears.
        elegir(7, 30, BUTTON_NEGATIVE);
        assertEquals("21:00", subtitulo());
        assertTrue(alarmas().getScheduledAlarms().isEmpty());
        assertFalse(prefs("settings").contains("horaNotificacion"));

        ajustes.findViewById(R.id.Volver).performClick();
        assertTrue(ajustes.isFinishing());
    }

    @Test
    public void apagarBloqueaLaFilaYDenegarDosVecesAbreLosAjustesDelSistema() {
        abrir();
        // The switch starts checked (the first test shows this), so one click turns notifications
        // off and stores false.
        interruptor().performClick();
        assertFalse(prefs("settings").getBoolean("notificaciones", true));
        assertEquals("DESACTIVADAS", subtitulo());
        // Switching off disables the row, so clicking it opens no time picker, and no dialog is
        // found.
        assertFalse(ajustes.findViewById(R.id.Notificaciones).isEnabled());
        ajustes.findViewById(R.id.Notificaciones).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        // Two visits (an activity asks once at a time), each turning the switch on and denying.
        for (int vez = 1; vez <= 2; vez++) {
            abrir();
            interruptor().performClick();
            siguiente(); // the system's permission screen
            PermissionsRequest pedido = shadowOf(ajustes).getLastRequestedPermission();
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, pedido.requestedPermissions[0]);
            // The user denies: the answer comes back with the request's own code.
            ajustes.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            // After a denial the switch falls back to unchecked, and permisoDenegado is stored for
            // the next visit to read.
            assertFalse(interruptor().isChecked());
            assertTrue(prefs("settings").getBoolean("permisoDenegado", false));
            // The system screen is opened later, never at once.
            assertNull(siguiente());
            // Runs the pending delay before the next visit. The delay queued by the second pass
            // starts the system-settings intent that is read after the loop.
            avanzar(300);
        }
        // Only the second denial (permisoDenegado already stored) opens the system screen.
        Intent ajustesSistema = siguiente();
        // The intent targets the app-level notification settings, with EXTRA_APP_PACKAGE set to
        // this app's own package.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, ajustesSistema.getAction());
        assertEquals(app.getPackageName(), ajustesSistema.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void encenderConElPermisoConcedidoProgramaYMuestraLaHora() {
        // Notifications start off, but POST_NOTIFICATIONS is already granted, so switching on
        // schedules the default 21:00 at once and requests no permission.
        prefs("settings").edit().putBoolean("notificaciones", false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        abrir();
        assertEquals("DESACTIVADAS", subtitulo());

        interruptor().performClick();
        assertEquals("21:00", subtitulo());
        assertTrue(prefs("settings").getBoolean("notificaciones", false));
        // 21:00 is later than the midday clock, so the alarm falls today.
        assertEquals(hoy(21, 0, 0), alarma().getTriggerAtMs());
        assertNull(shadowOf(ajustes).getLastRequestedPermission());
    }

    @Test
    public void sinAlarmasExactasOfreceElPermisoYProgramaUnaInexacta() {
        // Without exact-alarm rights, confirming still schedules an alarm, but an inexact one, and
        // it also shows a sheet asking for the permission.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        abrir();
        elegir(11, 0, BUTTON_POSITIVE);
        // 11:00 has already passed at 12:xx: tomorrow.
        ScheduledAlarm alarma = alarma();
        // The last argument 1 puts the trigger on the next day. The null AlarmClockInfo shows the
        // inexact path was taken.
        assertEquals(hoy(11, 0, 1), alarma.getTriggerAtMs());
        assertNull(alarma.getAlarmClockInfo());

        Dialog hoja = ShadowDialog.getLatestDialog();
        assertEquals("PERMISO REQUERIDO", ((TextView) hoja.findViewById(R.id.tvTitulo)).getText().toString());
        hoja.findViewById(R.id.cvOtorgar).performClick();
        // After tapping grant, the exact-alarm settings screen opens only between 600 and 650 ms
        // later.
        avanzar(600);
        assertNull(siguiente());
        avanzar(50);
        Intent permiso = siguiente();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, permiso.getAction());
        // The request carries the app as a package: URI, so the system opens this app's own
        // exact-alarm page.
        assertEquals("package:com.IVR.cuentosparadormir", permiso.getDataString());
    }

    /** Opens the settings with the local clock at 12:xx, so 11:00 has passed today and 13:00 has not. */
    private void abrir() {
        mediodia();
        // Replaces ajustes, so views found through an earlier instance no longer belong to the
        // activity under test.
        ajustes = iniciar(AjustesActivity.class, new Intent(app, AjustesActivity.class));
    }

    /** Picks hora:minuto in the row's time picker and answers the confirm dialog with boton. */
    private void elegir(int hora, int minuto, int boton) {
        // The row opens a TimePickerDialog. Its positive button leads to a confirm AlertDialog
        // whose message carries the time zero-padded; for example, 7 and 30 give "07:30".
        ajustes.findViewById(R.id.Notificaciones).performClick();
        TimePickerDialog selector = (TimePickerDialog) ShadowDialog.getLatestDialog();
        selector.updateTime(hora, minuto);
        selector.getButton(BUTTON_POSITIVE).performClick();
        AlertDialog confirmar = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(String.format("¿Seguro que deseas establecer las notificaciones diarias a las %02d:%02d?", hora, minuto),
                shadowOf(confirmar).getMessage().toString());
        confirmar.getButton(boton).performClick();
        // avanzar(0) runs the tasks posted for now, so the alarm and the preferences are in place
        // when elegir returns.
        avanzar(0);
    }

    private CompoundButton interruptor() {
        return ajustes.findViewById(R.id.swNotificaciones);
    }

    /**
     * Reads either the chosen time as HH:MM or "DESACTIVADAS" when notifications are off.
     */
    private String subtitulo() {
        return ((TextView) ajustes.findViewById(R.id.tvNotificacionesSubtitulo)).getText().toString();
    }
}
