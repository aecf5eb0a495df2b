package ivr.cuentosparadormir;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import ivr.cuentosparadormir.admob.AdManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * Base of the tests: each starts with no AdManager instance and no FileProvider paths kept from an
 * earlier test (both are static, and Robolectric reuses its class loader), with the update check
 * pointed at this machine, and these shared steps.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {

    protected Application app;

    @Before
    public void limpiarEstadoEstatico() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The update check asks this machine, where nothing answers unless a test starts the
        // update server stand-in.
        System.setProperty("servidorActualizaciones", "http://127.0.0.1:1");
        Field instancia = AdManager.class.getDeclaredField("instancia");
        instancia.setAccessible(true);
        instancia.set(null, null);
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void zonaDelSistema() {
        TimeZone.setDefault(null);
    }

    /**
     * Puts the local clock at 12:xx (the app schedules with the real clock), so 11:30 has passed
     * today and 13:30 has not.
     */
    protected static void mediodia() {
        int h = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - h)));
    }

    /** hora:minuto of today plus dias, in whole seconds. */
    protected static long hoy(int hora, int minuto, int dias) {
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE) + dias, hora, minuto, 0);
        return c.getTimeInMillis() / 1000 * 1000;
    }

    protected ShadowAlarmManager alarmas() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** The only scheduled alarm. */
    protected ScheduledAlarm alarma() {
        assertEquals(1, alarmas().getScheduledAlarms().size());
        return alarmas().peekNextScheduledAlarm();
    }

    /** Runs the main looper's tasks due within the next ms milliseconds. */
    protected static void avanzar(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Like avanzar, also giving the app's background threads time to post their results. */
    protected static void esperarHilos(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(100);
            avanzar(100);
        }
    }

    protected SharedPreferences prefs(String nombre) {
        return app.getSharedPreferences(nombre, Context.MODE_PRIVATE);
    }

    protected void premium(boolean premium) {
        prefs("settings").edit().putBoolean("premium", premium).commit();
    }

    /** A validated Wi-Fi connection, or none. */
    protected void conexion(boolean hay) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capacidades = ShadowNetworkCapabilities.newInstance();
        if (hay) {
            shadowOf(capacidades).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capacidades).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(capacidades).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capacidades);
    }

    protected static <T extends Activity> T iniciar(Class<T> clase, Intent intent) {
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    protected Intent siguiente() {
        return shadowOf(app).getNextStartedActivity();
    }
}
