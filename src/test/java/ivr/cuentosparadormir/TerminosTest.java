/*
 * Checks the terms screen with Robolectric: its title, the back button, four links that start
 * ACTION_VIEW intents, and a clickable contact address in the fourth section that starts a mail
 * chooser. Started intents are read in order from the shadow application's queue. With activity
 * checking on, no intent resolves, and the screen must fall back to a toast for each link and for
 * the address.
 */
package ivr.cuentosparadormir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 9: the terms screen, its browser links and the contact e-mail. */
public class TerminosTest extends PruebaApp {

    private static final int[] ENLACES = {R.id.tvEnlace1Terminos, R.id.tvEnlace2Terminos, R.id.tvEnlace3Terminos, R.id.tvEnlace4Terminos};

    private TerminosActivity abrir() {
        return iniciar(TerminosActivity.class, new Intent(app, TerminosActivity.class));
    }

    private static ClickableSpan enlaceCorreo(TerminosActivity a) {
        Spanned texto = (Spanned) ((TextView) a.findViewById(R.id.tvContenido4Terminos)).getText();
        // If the address is missing, inicio is -1 and the span assertions fail.
        int inicio = texto.toString().indexOf("soporte@app.example");
        // Spans over the address's first character are read, then checked to start and end exactly
        // at the address bounds.
        ClickableSpan[] spans = texto.getSpans(inicio, inicio + 1, ClickableSpan.class);
        assertEquals(1, spans.length);
        assertEquals(inicio, texto.getSpanStart(spans[0]));
        assertEquals(inicio + "soporte@app.example".length(), texto.getSpanEnd(spans[0]));
        return spans[0];
    }

    @Test
    public void muestraLosTerminosYVolverCierra() {
        TerminosActivity a = abrir();

        assertEquals("Terminos y Condiciones", ((TextView) a.findViewById(R.id.tvTitulo)).getText().toString());
        assertEquals("AdMob", ((TextView) a.findViewById(R.id.tvEnlace2Terminos)).getText().toString());
        a.findViewById(R.id.Volver).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void losCuatroEnlacesAbrenElNavegador() {
        TerminosActivity a = abrir();
        // All four links are clicked first; each siguiente() call below then takes the next
        // started intent in click order.
        for (int id : ENLACES) a.findViewById(id).performClick();

        String[] urls = {"https://firebase.google.com/terms/crashlytics", "https://www.google.com/analytics/terms/",
                "https://developers.google.com/admob/terms", "https://policies.google.com/terms"};
        for (String url : urls) {
            Intent i = siguiente();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(url, i.getDataString());
        }
    }

    @Test
    public void elCorreoDeContactoAbreElSelectorDeCorreo() {
        TerminosActivity a = abrir();
        // The span's onClick is called directly with its TextView, so no touch has to land on the
        // address.
        enlaceCorreo(a).onClick(a.findViewById(R.id.tvContenido4Terminos));

        Intent selector = siguiente();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        // The chooser wraps a SENDTO intent whose data is a mailto URI for the contact address.
        Intent correo = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, correo.getAction());
        assertEquals("mailto:soporte@app.example", correo.getDataString());
    }

    @Test
    public void sinNavegadorNiCorreoAvisaConUnToast() {
        TerminosActivity a = abrir();
        // With activity checking on, Robolectric throws ActivityNotFoundException for intents that
        // nothing installed can handle, which is what makes the screen show its toasts.
        shadowOf(app).checkActivities(true);

        for (int id : ENLACES) {
            // Resetting before each click makes each assertion read the toast from that link
            // alone.
            ShadowToast.reset();
            a.findViewById(id).performClick();
            assertEquals("No se ha encontrado ningún navegador instalado", ShadowToast.getTextOfLatestToast());
        }
        enlaceCorreo(a).onClick(a.findViewById(R.id.tvContenido4Terminos));
        assertEquals("No hay clientes de correo instaladas", ShadowToast.getTextOfLatestToast());
        // No intent was started for any link or for the address.
        assertNull(siguiente());
    }
}
