/*
 * Runs MainActivity under Robolectric against a local update server fed from a temp file, then
 * checks the update bottom sheet and the review request. ofrecer writes one offer line and starts
 * the server on the first call, publishing its port through a system property. capturarSalida
 * redirects System.out into salida, so the review outcome can be checked in the printed text, and
 * restaurar undoes that, stops the server and deletes the file. hoja lets start-up time pass with
 * PruebaApp's helpers before picking up the newest dialog.
 */
package ivr.cuentosparadormir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import servidor.ServidorActualizaciones;

/** Jobs 13 and 14: the update sheet from the update server, and the in-app review request. */
public class ActualizacionTest extends PruebaApp {

    /**
     * One day in milliseconds, 86,400,000, used to back-date fechaInicio.
     */
    private static final long DIA = 24 * 60 * 60 * 1000L;
    /** What the app prints when it asks Play for a review, which fails here. */
    private static final String FALLIDA = "REVIEW -> NO MOSTRADA";

    private HttpServer servidor;
    private Path datos;
    /**
     * The real System.out is kept so restaurar can put it back, while salida collects everything
     * printed during a test.
     */
    private final PrintStream consola = System.out;
    private final ByteArrayOutputStream salida = new ByteArrayOutputStream();

    @Before
    public void capturarSalida() {
        // Autoflush makes each println reach salida at once.
        System.setOut(new PrintStream(salida, true));
    }

    @After
    public void restaurar() throws Exception {
        System.setOut(consola);
        // The server and temp file exist only if the test called ofrecer.
        if (servidor != null) servidor.stop(0);
        if (datos != null) Files.delete(datos);
    }

    private void ofrecer(int codigo, String nombre, String novedades) throws Exception {
        if (datos == null) datos = Files.createTempFile("actualizaciones", ".txt");
        // Each call overwrites the file with one pipe-separated line of package, version code,
        // version name and notes, e.g. ...|70|1.7.0|Mejoras.
        Files.writeString(datos, "com.IVR.cuentosparadormir|" + codigo + "|" + nombre + "|" + novedades + "\n");
        if (servidor == null) {
            // Port 0 lets the system choose a free port, read back from the server's address.
            // Later calls only rewrite the file, so the same server returns the new offer.
            servidor = ServidorActualizaciones.iniciar(0, datos);
            System.setProperty("servidorActualizaciones", "http://127.0.0.1:" + servidor.getAddress().getPort());
        }
    }

    /** The update sheet, once shown; the main screen's own start-up timers (and the activities they start) past. */
    private Dialog hoja() throws InterruptedException {
        avanzar(2000);
        while (siguiente() != null) ;
        // Polls up to 50 times at 100 ms, about five seconds, until a dialog appears.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) esperarHilos(100);
        return ShadowDialog.getLatestDialog();
    }

    private static String texto(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void unaVersionNuevaMuestraLaHojaYActualizarAbreLaTienda() throws Exception {
        ofrecer(70, "1.7.0", "Nuevos cuentos.-Mejoras.");
        iniciar(MainActivity.class, new Intent(app, MainActivity.class));
        Dialog hoja = hoja();
        assertTrue(hoja instanceof BottomSheetDialog);
        assertTrue(hoja.isShowing());
        assertEquals("1.7.0", texto(hoja, R.id.tvVersionActualizacion));
        // The ".-" in the offered notes comes back as a period, a newline and the dash.
        assertEquals("Nuevos cuentos.\n-Mejoras.", texto(hoja, R.id.tvNovedadesActualizacion));

        hoja.findViewById(R.id.cvActualizar).performClick();
        // After the tap, the progress bar replaces the button text. Nothing has started at 900 ms,
        // and by 1100 ms the sheet is closed and the store intent comes next.
        assertEquals(View.VISIBLE, hoja.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.INVISIBLE, hoja.findViewById(R.id.tvActualizarActualizacion).getVisibility());
        avanzar(900);
        assertNull(siguiente());
        avanzar(200);
        assertFalse(hoja.isShowing());
        Intent tienda = siguiente();
        assertEquals(Intent.ACTION_VIEW, tienda.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.IVR.cuentosparadormir"), tienda.getData());
    }

    @Test
    public void enOtroMomentoYCerrarQuitanLaHoja() throws Exception {
        ofrecer(70, "1.7.0", "Mejoras.");
        for (int boton : new int[]{R.id.cvOtroMomento, R.id.cvCerrar}) {
            // Cleared each pass, so hoja finds the dialog of this pass and not the previous one.
            ShadowDialog.reset();
            iniciar(MainActivity.class, new Intent(app, MainActivity.class));
            Dialog hoja = hoja();
            hoja.findViewById(boton).performClick();
            avanzar(200);
            assertFalse(hoja.isShowing());
            assertNull(siguiente());
        }
    }

    @Test
    public void unaVersionQueNoEsNuevaNoMuestraNadaHastaQueLaHaya() throws Exception {
        // Version code 69 is not treated as an update, so no dialog exists after 1.5 seconds.
        ofrecer(69, "1.6.8", "Nada.");
        ActivityController<MainActivity> control = Robolectric.buildActivity(MainActivity.class).setup();
        esperarHilos(1500);
        assertNull(ShadowDialog.getLatestDialog());

        // The server is asked again on every resume.
        ofrecer(70, "1.7.0", "Mejoras.");
        // Pause and resume make the app ask the server again, which now offers 70.
        control.pause().resume();
        assertTrue(hoja().isShowing());
    }

    @Test
    public void trasCincoDiasPideLaResenaCadaDosVueltas() throws Exception {
        // Five days and one minute ago, just past the threshold for asking for a review.
        prefs("data").edit().putLong("fechaInicio", System.currentTimeMillis() - 5 * DIA - 60_000).commit();
        ActivityController<MainActivity> control = Robolectric.buildActivity(MainActivity.class).setup();
        esperarHilos(3500);
        assertFalse(salida.toString().contains(FALLIDA));

        control.pause().resume();
        // After the second resume the failed review is not printed within 2400 ms of advanced
        // time, but it is after one more second of waiting.
        avanzar(2400);
        assertFalse(salida.toString().contains(FALLIDA));
        esperarHilos(1000);
        assertTrue(salida.toString().contains(FALLIDA));

        // Cleared so the third resume can be checked on its own, and it prints nothing, giving one
        // request every second resume.
        salida.reset();
        control.pause().resume();
        esperarHilos(3500);
        assertFalse(salida.toString().contains(FALLIDA));
    }

    @Test
    public void antesDeCincoDiasNoLaPideYLaPrimeraVueltaGuardaLaFecha() throws Exception {
        long antes = System.currentTimeMillis();
        ActivityController<MainActivity> control = Robolectric.buildActivity(MainActivity.class).setup();
        long fecha = prefs("data").getLong("fechaInicio", 0);
        // The first setup stores the current time as fechaInicio when none is stored.
        assertTrue(fecha >= antes && fecha <= System.currentTimeMillis());

        // One minute short of five days, so the resume stays under the threshold.
        prefs("data").edit().putLong("fechaInicio", System.currentTimeMillis() - 5 * DIA + 60_000).commit();
        control.pause().resume();
        esperarHilos(3500);
        assertFalse(salida.toString().contains(FALLIDA));
    }
}
