/*
 * Checks the main screen with Robolectric: loading overlay timing, the story lists, the story of
 * the day, back handling, interstitials before opening a story, premium mode, the consent-gated
 * banner, and each screen's banner retry delays. Time moves only through avanzar, esperarHilos and
 * avanzarDibujando, because frames are paused. Timings in the assertions are the app's own: the
 * overlay hides between 1700 and 1800 ms, or between 450 and 550 ms with premium. Most tests start
 * through principal(), which stops the permission screen from opening first.
 */
package ivr.cuentosparadormir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import ivr.cuentosparadormir.admob.AdManager;
import ivr.cuentosparadormir.strings.ListaCuentos;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Jobs 2 (main screen), 12 (premium) and 15 (consent and banner), with AdManager's branches and the banner retry delays. */
public class PantallaPrincipalTest extends PruebaApp {

    /**
     * A fixed-size list view over the names, used so that subList can check the recent titles by
     * index range.
     */
    private static final List<String> NOMBRES = Arrays.asList(ListaCuentos.nombre);

    /** Frames wait for the clock, so the app's 1 s animation does not move time on by itself. */
    @Before
    public void pausarFotogramas() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void laPrincipalMuestraSusListasYElCuentoDelDiaYQuitaLaCargaTrasSuTiempo() {
        MainActivity main = principal();
        View carga = main.findViewById(R.id.Loading);
        // The loading overlay is still shown at 1700 ms and gone by 1800 ms after setup.
        avanzar(1700);
        assertEquals(View.VISIBLE, carga.getVisibility());
        avanzar(100);
        assertEquals(View.GONE, carga.getVisibility());

        ViewPager slider = (ViewPager) ((ViewGroup) main.findViewById(R.id.imageSlider)).getChildAt(0);
        // Raising the offscreen limit makes the ViewPager create all ten pages as children, so
        // titulos() can read every page and not only the neighbours of the current one.
        slider.setOffscreenPageLimit(10);
        assertEquals(10, titulos(slider).size());
        assertEquals(10, titulos(main.findViewById(R.id.rvMasLeidos)).size());
        assertEquals(10, titulos(main.findViewById(R.id.rvColeccion)).size());
        Set<String> recientes = titulos(main.findViewById(R.id.rvRecientes));
        assertEquals(3, recientes.size());
        // The three recent stories must come from the names at indices 128 to 137.
        assertTrue(NOMBRES.subList(128, 138).containsAll(recientes));
        // The story of the day is chosen and kept for today in "data".
        int id = prefs("data").getInt("idUltimoCuento", 0);
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), prefs("data").getInt("ultimoDia", 0));
        assertEquals(ListaCuentos.nombre[id - 1], texto(main, R.id.tvTituloCDD));
        // The teaser is the story's text up to its first blank line, followed by "..".
        assertEquals(ListaCuentos.cuento[id - 1].split("\n\n")[0] + "..", texto(main, R.id.tvTextoCDD));
    }

    @Test
    public void tocarUnMasLeidoMuestraElIntersticialYAbreEseCuento() {
        MainActivity main = principal();
        // 1800 ms waits out the loading overlay so the tap reaches the card.
        avanzar(1800);

        View tarjeta = ((ViewGroup) main.findViewById(R.id.rvMasLeidos)).getChildAt(0);
        String titulo = ((TextView) tarjeta.findViewById(R.id.tvTitulo)).getText().toString();
        tarjeta.performClick();
        assertNull(siguiente()); // the interstitial is showing
        // These 100 ms let the preloaded interstitial finish and close, and only then is
        // CuentoActivity started.
        avanzar(100);
        Intent cuento = siguiente();
        assertEquals(CuentoActivity.class.getName(), cuento.getComponent().getClassName());
        // This idCuento is zero-based, unlike the one-based idUltimoCuento.
        assertEquals(titulo, ListaCuentos.nombre[Integer.parseInt(cuento.getStringExtra("idCuento"))]);
    }

    @Test
    public void elCuentoDelDiaSeMantieneEseDiaYAlTocarloSeAbre() {
        // Storing today's day of year keeps story 7 rather than picking a new one. It shows as
        // nombre[6] and opens with idCuento "6", which shows the one-based to zero-based shift
        // between the two ids.
        prefs("data").edit().putInt("ultimoDia", Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
                .putInt("idUltimoCuento", 7).commit();
        MainActivity main = principal();
        assertEquals(ListaCuentos.nombre[6], texto(main, R.id.tvTituloCDD));
        avanzar(1800);

        main.findViewById(R.id.cvCuentoDelDia).performClick();
        avanzar(100);
        assertEquals("6", siguiente().getStringExtra("idCuento"));
    }

    @Test
    public void atrasSeIgnoraDuranteLaCargaCierraPrimeroElMenuYDespuesSale() {
        MainActivity main = principal();
        // Back is ignored while the loading overlay is up.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(main.isFinishing());
        avanzar(1800);

        DrawerLayout menu = main.findViewById(R.id.drawerLayout);
        main.findViewById(R.id.Menu).performClick();
        // The drawer slides only as frames are drawn, so plain avanzar would leave it closed.
        avanzarDibujando(main, 1000);
        assertTrue(menu.isOpen());
        main.getOnBackPressedDispatcher().onBackPressed();
        avanzarDibujando(main, 1000);
        assertFalse(menu.isOpen());
        assertFalse(main.isFinishing());
        // With the menu closed and loading over, back finishes the activity.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void sinIntersticialListoMuestraLaCargaMientrasLlegaUnoYLuegoAbreElCuento() {
        MainActivity main = principal();
        avanzar(1800);
        View carga = main.findViewById(R.id.Loading);

        View tarjeta = ((ViewGroup) main.findViewById(R.id.rvColeccion)).getChildAt(0);
        tarjeta.performClick(); // takes the preloaded interstitial
        tarjeta.performClick(); // the next one is not loaded yet
        assertEquals(View.VISIBLE, carga.getVisibility());
        main.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(main.isFinishing());
        avanzar(100);
        // Within 100 ms a new interstitial has loaded and the overlay is hidden again.
        assertEquals(View.GONE, carga.getVisibility());
        avanzar(100); // the loaded one shows and is dismissed
        assertEquals(CuentoActivity.class.getName(), siguiente().getComponent().getClassName());
        // Each tap started a story, so two CuentoActivity intents are queued.
        assertEquals(CuentoActivity.class.getName(), siguiente().getComponent().getClassName());
    }

    @Test
    public void conPremiumNoHayAnunciosNiIntersticialYTrasLaCompraDaLasGracias() throws Exception {
        premium(true);
        prefs("settings").edit().putBoolean("compraExitosa", true).commit();
        MainActivity main = principal();

        Dialog gracias = ShadowDialog.getLatestDialog();
        assertTrue(gracias.isShowing());
        assertEquals("¡ MUCHAS GRACIAS !", ((TextView) gracias.findViewById(R.id.tvTitulo)).getText().toString());
        assertFalse(prefs("settings").getBoolean("compraExitosa", true));
        View cabecera = ((NavigationView) main.findViewById(R.id.navigationView)).getHeaderView(0);
        assertEquals("Premium", ((TextView) cabecera.findViewById(R.id.tvPremium)).getText().toString());
        View carga = main.findViewById(R.id.Loading);
        // With premium the overlay ends between 450 and 550 ms instead of 1700 to 1800 ms.
        avanzar(450);
        assertEquals(View.VISIBLE, carga.getVisibility());
        avanzar(100);
        assertEquals(View.GONE, carga.getVisibility());
        // Two seconds of real time is longer than the non-premium test needs to show a banner, so
        // an empty, hidden container means no banner was requested.
        esperarHilos(2000);
        ViewGroup banner = main.findViewById(R.id.ContenedorAdView);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());

        ((ViewGroup) main.findViewById(R.id.rvMasLeidos)).getChildAt(0).performClick();
        // The story opens at once, with no interstitial and no loading overlay.
        assertEquals(CuentoActivity.class.getName(), siguiente().getComponent().getClassName());
        assertEquals(View.GONE, carga.getVisibility());
    }

    @Test
    public void trasElConsentimientoUnBannerLlenaSuContenedor() throws Exception {
        MainActivity main = principal();
        ViewGroup banner = main.findViewById(R.id.ContenedorAdView);
        // 900 ms falls short of the 1 s delay before consent is asked.
        esperarHilos(900);
        assertEquals(0, banner.getChildCount()); // consent is asked only after 1 s

        // Two more seconds let consent and the banner load finish on their threads and post back,
        // adding the AdView and showing its container.
        esperarHilos(2000);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // No store here: billing answers unpaid and the flag stays off.
        assertFalse(prefs("settings").getBoolean("premium", false));
    }

    @Test
    public void forzarIntersticialGastaElListoYPrecargaOtro() {
        // (With none ready it throws: CuentoTest covers that through the copy path.)
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The AdManager singleton is reset before each test in PruebaApp, so the preload starts
        // here.
        AdManager ads = AdManager.getInstance(activity);
        // These 100 ms let the first interstitial preload complete.
        avanzar(100);
        assertNotNull(ads.forzarIntersticial(activity));
        assertThrows(IllegalStateException.class, () -> ads.forzarIntersticial(activity)); // used up
        avanzar(100); // its replacement is preloaded
        assertNotNull(ads.forzarIntersticial(activity));
    }

    @Test
    public void cadaPantallaEsperaSegunElErrorDelBannerAntesDeReintentar() throws Exception {
        for (Class<? extends Activity> pantalla : Arrays.asList(MainActivity.class, CuentosActivity.class,
                BusquedaActivity.class, CuentoActivity.class)) {
            // getRetryDelay is private and each of the four screens declares its own, so it is
            // reached by reflection per class.
            Method espera = pantalla.getDeclaredMethod("getRetryDelay", int.class);
            espera.setAccessible(true);
            // The activity is built but not created; invoking the method only needs an instance.
            Activity activity = Robolectric.buildActivity(pantalla).get();
            long[] esperas = new long[5];
            // Codes 0 to 3 are the AdRequest error constants: internal gets 5000, invalid request
            // 10000, network 2500 and no fill 30000. Code 4 falls outside them and expects 20000.
            for (int codigo = 0; codigo < 5; codigo++) {
                esperas[codigo] = (long) espera.invoke(activity, codigo);
            }
            assertArrayEquals(pantalla.getSimpleName(), new long[]{5000, 10000, 2500, 30000, 20000}, esperas);
        }
    }

    /** The main screen, its notification permission already asked (no permission screen is started). */
    private MainActivity principal() {
        prefs("settings").edit().putBoolean("solicitarPermisos_v2", false).commit();
        return iniciar(MainActivity.class, new Intent(app, MainActivity.class));
    }

    /** Robolectric draws no frames: this draws the screen every 100 ms, so the menu slides. */
    private static void avanzarDibujando(Activity activity, int ms) {
        // The time moves in 100 ms steps, so ms is effectively rounded up to a multiple of 100.
        for (int t = 0; t < ms; t += 100) {
            avanzar(100);
            // Drawing onto a bare Canvas is enough to drive the pending animation frame.
            activity.getWindow().getDecorView().draw(new Canvas());
        }
    }

    private static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lays the list out large enough for every item and returns the titles shown. */
    private static Set<String> titulos(ViewGroup lista) {
        // Exact 99999-pixel specs give the list room to lay out every item as a child, so none are
        // left unbound or recycled off screen.
        lista.measure(MeasureSpec.makeMeasureSpec(99999, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(99999, MeasureSpec.EXACTLY));
        lista.layout(0, 0, 99999, 99999);
        Set<String> titulos = new HashSet<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            // A set drops repeats, so a size of 10 means ten distinct titles.
            titulos.add(((TextView) lista.getChildAt(i).findViewById(R.id.tvTitulo)).getText().toString());
        }
        return titulos;
    }
}
