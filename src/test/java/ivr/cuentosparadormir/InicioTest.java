/*
 * Covers SplashActivity. The launcher intent resolves to it, and it opens MainActivity after about
 * three seconds. Backing out and destroying it prevents that start. A non-empty "idCuento" extra
 * makes it open that story on top as well. The billing result is observed through the "premium"
 * flag in the "settings" preferences.
 */
package ivr.cuentosparadormir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the start through SplashActivity, and Play Billing answering unpaid here. */
public class InicioTest extends PruebaApp {

    @Test
    public void elLanzadorAbreLaPantallaPrincipalTrasTresSegundos() {
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = iniciar(SplashActivity.class, lanzador);

        // Nothing has started at 2900 ms, and MainActivity has started by 3100 ms.
        avanzar(2900);
        assertNull(siguiente());
        avanzar(200);
        assertEquals(MainActivity.class.getName(), siguiente().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // No store is present: the billing client answers unpaid and the flag stays off.
        assertFalse(prefs("settings").getBoolean("premium", false));
    }

    @Test
    public void volverAtrasDuranteElSplashNoAbreNada() {
        // Uses the controller directly so the activity can be paused, stopped and destroyed before
        // its timer fires.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup();
        avanzar(1000);
        splash.get().getOnBackPressedDispatcher().onBackPressed();
        splash.pause().stop().destroy();

        avanzar(3000);
        assertNull(siguiente());
    }

    @Test
    public void conUnCuentoDeLaNotificacionAbreLaPrincipalYEseCuento() {
        premium(true);
        SplashActivity splash = iniciar(SplashActivity.class, new Intent(app, SplashActivity.class).putExtra("idCuento", "12"));

        // With premium set and a story id, both starts are in place by 2100 ms.
        avanzar(2100);
        // The most recent start comes first: the story, over the main screen started before it.
        Intent cuento = siguiente();
        assertEquals(CuentoActivity.class.getName(), cuento.getComponent().getClassName());
        assertEquals("12", cuento.getStringExtra("idCuento"));
        assertEquals(MainActivity.class.getName(), siguiente().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void unIdVacioAbreSoloLaPrincipal() {
        // An empty id counts as none: only the main screen opens.
        iniciar(SplashActivity.class, new Intent(app, SplashActivity.class).putExtra("idCuento", ""));

        avanzar(3100);
        assertEquals(MainActivity.class.getName(), siguiente().getComponent().getClassName());
        assertNull(siguiente());
    }
}
