/*
 * Exercises CuentoActivity, which abrir opens with a story index passed as a string in the
 * "idCuento" extra. The tests cover the shown title, text and picture; the loading overlay;
 * font-size limits; the case toggle; votes kept in the "data" preferences under the story title;
 * mail intents; the recommended story; and copy-and-share. Timing matters throughout: avanzar
 * steps the clock so each test can look at the state just before and just after a delay. The
 * premium and conexion settings decide which copy branch runs, and compruebaCopiadoYCompartido
 * verifies every copy that succeeds.
 */
package ivr.cuentosparadormir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ivr.cuentosparadormir.strings.ListaCuentos;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Jobs 5 and 6: reading a story (size, case, votes, suggestions, recommended) and copy and share. */
public class CuentoTest extends PruebaApp {

    /**
     * The index goes in as text, so story 3 is sent as "3", the form the activity reads back.
     */
    private CuentoActivity abrir(int i) {
        return iniciar(CuentoActivity.class, new Intent(app, CuentoActivity.class).putExtra("idCuento", "" + i));
    }

    private static void pulsar(CuentoActivity a, int id) {
        a.findViewById(id).performClick();
    }

    private static boolean visible(CuentoActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void muestraElCuentoDelIdYQuitaLaCargaTrasMedioSegundo() {
        CuentoActivity a = abrir(3);

        assertEquals(ListaCuentos.nombre[3], ((TextView) a.findViewById(R.id.tvTitulo)).getText().toString());
        assertEquals(ListaCuentos.cuento[3], ((TextView) a.findViewById(R.id.tvCuento)).getText().toString());
        ImageView iv = a.findViewById(R.id.ivCuento);
        assertEquals(ListaCuentos.imagen[3], shadowOf(iv.getDrawable()).getCreatedFromResId());
        // The overlay is still visible at 450 ms. Back is ignored while it shows, and once it is
        // gone at 550 ms, back finishes the activity.
        avanzar(450);
        assertTrue(visible(a, R.id.Loading));
        a.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(a.isFinishing());
        avanzar(100);
        assertFalse(visible(a, R.id.Loading));
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void paraPremiumLaCargaDuraUnCuartoDeSegundo() {
        // For premium users, the overlay is still up at 200 ms and gone by 300 ms.
        premium(true);
        CuentoActivity a = abrir(0);
        avanzar(200);
        assertTrue(visible(a, R.id.Loading));
        avanzar(100);
        assertFalse(visible(a, R.id.Loading));
    }

    @Test
    public void elTamanoSeMueveEntreCuatroPasosArribaYUnoAbajo() {
        CuentoActivity a = abrir(1);
        TextView tv = a.findViewById(R.id.tvCuento);
        float inicio = tv.getTextSize();

        // Each Mas press adds 8 px, so four presses give +32. A fifth press shows the maximum
        // toast and leaves the size unchanged.
        for (int i = 0; i < 4; i++) pulsar(a, R.id.Mas);
        assertEquals(inicio + 32, tv.getTextSize(), 0.01);
        pulsar(a, R.id.Mas);
        assertEquals("Tamaño de fuente máximo", ShadowToast.getTextOfLatestToast());
        assertEquals(inicio + 32, tv.getTextSize(), 0.01);
        // The limits follow the difference of the counters: one down frees one step up again.
        pulsar(a, R.id.Menos);
        pulsar(a, R.id.Mas);
        assertEquals(inicio + 32, tv.getTextSize(), 0.01);
        // Clears the earlier maximum toast, so the next assertion proves that this press raised a
        // new one.
        ShadowToast.reset();
        pulsar(a, R.id.Mas);
        assertEquals("Tamaño de fuente máximo", ShadowToast.getTextOfLatestToast());
        // Five Menos presses from +32 reach -8 (32 - 5 × 8). One step below the starting size is
        // therefore the floor, and a sixth press is refused.
        for (int i = 0; i < 5; i++) pulsar(a, R.id.Menos);
        assertEquals(inicio - 8, tv.getTextSize(), 0.01);
        pulsar(a, R.id.Menos);
        assertEquals("Tamaño de fuente mínimo", ShadowToast.getTextOfLatestToast());
        assertEquals(inicio - 8, tv.getTextSize(), 0.01);
    }

    @Test
    public void mayusculasAlternaYDevuelveElTextoExacto() {
        CuentoActivity a = abrir(2);
        TextView tv = a.findViewById(R.id.tvCuento);

        // Toggling back restores the exact original text, not a lowercased copy of the upper-case
        // version.
        pulsar(a, R.id.Mayus);
        assertEquals(ListaCuentos.cuento[2].toUpperCase(), tv.getText().toString());
        pulsar(a, R.id.Mayus);
        assertEquals(ListaCuentos.cuento[2], tv.getText().toString());
        pulsar(a, R.id.Mayus);
        assertEquals(ListaCuentos.cuento[2].toUpperCase(), tv.getText().toString());
    }

    @Test
    public void losVotosSeGuardanPorTituloYSeRestauranAlVolver() {
        String titulo = ListaCuentos.nombre[4];
        CuentoActivity a = abrir(4);

        // After a like, the Calificar panel stays visible for 400 ms. The vote is stored and shown
        // between 400 and 500 ms.
        pulsar(a, R.id.CalificarSi);
        avanzar(400);
        assertTrue(visible(a, R.id.Calificar));
        avanzar(100);
        // The vote is keyed by the story title in the "data" preferences, so any new instance of
        // the same story restores it.
        assertEquals("like", prefs("data").getString(titulo, null));
        assertTrue(visible(a, R.id.VotoSi));
        assertFalse(visible(a, R.id.Calificar));
        CuentoActivity otra = abrir(4);
        assertTrue(visible(otra, R.id.VotoSi));
        assertFalse(visible(otra, R.id.Calificar));

        // Hiding a vote stores an empty string instead of removing the key, and brings the voting
        // panel back.
        pulsar(otra, R.id.ocultarVotoSi);
        avanzar(500);
        assertEquals("", prefs("data").getString(titulo, null));
        assertTrue(visible(otra, R.id.Calificar));
        assertFalse(visible(otra, R.id.VotoSi));

        pulsar(otra, R.id.CalificarNo);
        avanzar(500);
        assertEquals("dislike", prefs("data").getString(titulo, null));
        assertTrue(visible(otra, R.id.VotoNo));
        CuentoActivity tercera = abrir(4);
        assertTrue(visible(tercera, R.id.VotoNo));
        assertFalse(visible(tercera, R.id.Calificar));
        pulsar(tercera, R.id.ocultarVotoNo);
        avanzar(500);
        assertEquals("", prefs("data").getString(titulo, null));
        assertTrue(visible(tercera, R.id.Calificar));
    }

    @Test
    public void lasSugerenciasAbrenElCorreoConElTitulo() {
        CuentoActivity a = abrir(5);

        // Both buttons are pressed before either intent is read. Intents come back newest first,
        // so the No press ("No me ha gustado") is read before the Si press.
        pulsar(a, R.id.cvSugereciasSi);
        pulsar(a, R.id.cvSugereciasNo);
        for (String texto : new String[]{"No me ha gustado", "Me ha gustado"}) {
            Intent selector = siguiente();
            assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
            Intent correo = selector.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, correo.getAction());
            assertArrayEquals(new String[]{"sugerencias@correo.example"}, correo.getStringArrayExtra(Intent.EXTRA_EMAIL));
            // The subject ends with the story title, and the body starts with the answer matching
            // the button.
            assertTrue(correo.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(ListaCuentos.nombre[5]));
            assertTrue(correo.getStringExtra(Intent.EXTRA_TEXT).startsWith(texto));
        }
    }

    @Test
    public void elRecomendadoEsOtroCuentoYSeAbreTrasElIntersticial() {
        CuentoActivity a = abrir(6);
        avanzar(100); // the ads SDK initialises and an interstitial is preloaded
        String nombre = ((TextView) a.findViewById(R.id.tvNombreCuentoRecomendado)).getText().toString();
        // Maps the recommended title back to its index, which must exist and differ from the open
        // story, 6.
        int id = Arrays.asList(ListaCuentos.nombre).indexOf(nombre);
        assertTrue(id >= 0 && id != 6);

        pulsar(a, R.id.cvRecomendado);
        // Nothing starts until the interstitial is dismissed. After 100 ms, the recommended story
        // opens with its index as a string.
        assertNull(siguiente());
        avanzar(100);
        Intent abierto = siguiente();
        assertEquals(CuentoActivity.class.getName(), abierto.getComponent().getClassName());
        assertEquals("" + id, abierto.getStringExtra("idCuento"));
    }

    private void compruebaCopiadoYCompartido(int i) throws Exception {
        // The clipboard text starts with the title, a blank line, the story text, another blank
        // line, and "Fin.".
        String copiado = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copiado.startsWith(ListaCuentos.nombre[i] + "\n\n" + ListaCuentos.cuento[i] + "\n\nFin."));
        assertEquals("Cuento copiado con éxito!", ShadowToast.getTextOfLatestToast());
        Intent selector = siguiente();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        // A single send intent carries both the copied text and the picture stream, typed
        // image/jpg.
        assertEquals("image/jpg", envio.getType());
        assertEquals(copiado, envio.getStringExtra(Intent.EXTRA_TEXT));
        // The story's picture, written as a JPEG to the external cache and shared through the provider.
        File foto = new File(app.getExternalCacheDir(), "screenshot.jpg");
        assertEquals(FileProvider.getUriForFile(app, "com.IVR.cuentosparadormir.provider", foto), envio.getParcelableExtra(Intent.EXTRA_STREAM));
        byte[] jpeg = Files.readAllBytes(foto.toPath());
        // The first two bytes must be 0xFF 0xD8, the JPEG start-of-image marker.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        assertTrue(BitmapFactory.decodeFile(foto.getPath()).getWidth() > 0);
    }

    @Test
    public void premiumCopiaYComparteTrasUnSegundo() throws Exception {
        premium(true);
        CuentoActivity a = abrir(7);

        // For premium users, the toast shows at once, and the clip appears between 900 and 1100 ms
        // after the tap.
        pulsar(a, R.id.Copiar);
        assertEquals("Copiando cuento...", ShadowToast.getTextOfLatestToast());
        avanzar(900);
        assertFalse(app.getSystemService(ClipboardManager.class).hasPrimaryClip());
        avanzar(200);
        compruebaCopiadoYCompartido(7);
    }

    @Test
    public void sinPremiumNiConexionNoCopia() {
        // For a free user offline, copying stops with a connection toast. After two seconds there
        // is still no clip and no intent.
        conexion(false);
        CuentoActivity a = abrir(8);

        pulsar(a, R.id.Copiar);
        avanzar(2000);
        assertEquals("Se necesita una conexión a Internet para poder copiar el cuento", ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSystemService(ClipboardManager.class).hasPrimaryClip());
        assertNull(siguiente());
    }

    @Test
    public void sinPremiumCopiaTrasCerrarseElIntersticial() throws Exception {
        conexion(true);
        CuentoActivity a = abrir(9);
        avanzar(100);

        pulsar(a, R.id.Copiar);
        assertEquals("Copiando cuento...", ShadowToast.getTextOfLatestToast());
        // For a free user online, the clip appears between 1400 and 1600 ms after the tap, later
        // than the premium copy.
        avanzar(1400);
        assertFalse(app.getSystemService(ClipboardManager.class).hasPrimaryClip());
        avanzar(200);
        compruebaCopiadoYCompartido(9);
    }

    @Test
    public void sinIntersticialListoAvisaDelError() {
        // AdManager was made while premium (no ads SDK, nothing preloaded); the store then clears the flag.
        premium(true);
        CuentoActivity a = abrir(10);
        premium(false);
        conexion(true);

        // With no interstitial loaded, the copy falls back to a generic error toast, and neither a
        // clip nor an intent appears.
        pulsar(a, R.id.Copiar);
        avanzar(2000);
        assertEquals("Ha ocurrido un error, intentalo de nuevo más tarde", ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSystemService(ClipboardManager.class).hasPrimaryClip());
        assertNull(siguiente());
    }
}
