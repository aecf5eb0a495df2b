/*
 * Tests the navigation drawer header shown by MainActivity, and the AppsRecomendadasActivity list.
 * principal starts the main screen, keeps the header in the shared menu field and empties the
 * queue of started activities, so each test reads only the intents its own clicks produce. pulsar
 * and texto act on that header. Results are checked through started intents and toasts, while
 * conexion and checkActivities switch on the offline and no-browser branches.
 */
package ivr.cuentosparadormir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import ivr.cuentosparadormir.recomendadas.AppsRecomendadasActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs 10 and 11: the side menu and the recommended apps screen. */
public class MenuLateralTest extends PruebaApp {

    /**
     * The store listing prefix; a package name is appended to form each expected URI.
     */
    private static final String FICHA = "https://play.google.com/store/apps/details?id=";

    /**
     * The drawer's header view, where the options live. It is set by principal and stays null
     * until principal has run.
     */
    private View menu;

    private MainActivity principal() {
        MainActivity main = iniciar(MainActivity.class, new Intent(app, MainActivity.class));
        menu = ((NavigationView) main.findViewById(R.id.navigationView)).getHeaderView(0);
        // Let the screen's own start-up timers run, and drop the activities they start.
        avanzar(2000);
        while (siguiente() != null) ;
        return main;
    }

    private void pulsar(int id) {
        menu.findViewById(id).performClick();
    }

    private String texto(int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    @Test
    public void elBotonMenuAbreElCajonConEstadoYVersion() {
        MainActivity main = principal();
        DrawerLayout cajon = main.findViewById(R.id.drawerLayout);
        assertFalse(cajon.isOpen());

        main.findViewById(R.id.Menu).performClick();
        // Robolectric draws no frames: step the slide as each frame's draw would.
        for (int i = 0; i < 60; i++) {
            // 60 frames of 16 ms cover about 960 ms of slide, enough for the drawer to report
            // itself open.
            avanzar(16);
            cajon.computeScroll();
        }
        assertTrue(cajon.isOpen());
        assertEquals("Freemium", texto(R.id.tvPremium));
        // A free user sees "Freemium" and the premium option.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.OpcionPremium).getVisibility());
        assertEquals("Versión: 1.6.8", texto(R.id.tvVersion));
    }

    @Test
    public void calificarAbreLaFichaSoloConConexion() {
        principal();
        conexion(true);
        // With a connection, the store listing opens. Without one, a toast shows and nothing
        // starts.
        pulsar(R.id.OpcionCalificar);
        Intent ficha = siguiente();
        assertEquals(Intent.ACTION_VIEW, ficha.getAction());
        assertEquals(Uri.parse(FICHA + "com.IVR.cuentosparadormir"), ficha.getData());

        conexion(false);
        pulsar(R.id.OpcionCalificar);
        assertNull(siguiente());
        assertEquals("No hay conexión a Internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void compartirEnviaLaCapturaDeLaTarjeta() {
        principal();
        File captura = new File(app.getExternalCacheDir(), "screenshot.jpg");
        // Deleting any old capture means the length check later proves that this share wrote the
        // file.
        captura.delete();

        pulsar(R.id.OpcionCompartir);
        // The chooser appears between 450 and 550 ms after the tap, once the capture has been
        // written.
        avanzar(450);
        assertNull(siguiente());
        avanzar(100);
        Intent selector = siguiente();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        Uri imagen = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture is shared as a content URI under the app's FileProvider authority, not as a
        // file path.
        assertEquals("content", imagen.getScheme());
        assertEquals("com.IVR.cuentosparadormir.provider", imagen.getAuthority());
        assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT).startsWith("Cuentos para dormir disponible en Google Play"));
        assertTrue(captura.length() > 0);
    }

    @Test
    public void sugerenciaYProblemaPreparanUnCorreo() {
        principal();
        // Both options are pressed first, then each intent is read and checked as a chooser over a
        // message/rfc822 send with the version body.
        pulsar(R.id.OpcionSugerencia);
        pulsar(R.id.OpcionProblema);
        for (int i = 0; i < 2; i++) {
            Intent selector = siguiente();
            assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
            Intent correo = selector.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, correo.getAction());
            assertEquals("message/rfc822", correo.getType());
            assertEquals("contacto@example.com", correo.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            assertEquals("Versión: 1.6.8\n\n~", correo.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void unUsuarioPremiumLoVeEnElMenuYEnSuCorreo() {
        // Premium is set before principal, so the header reads it when built: "Premium" shows and
        // the upgrade option is hidden.
        premium(true);
        principal();
        assertEquals("Premium", texto(R.id.tvPremium));
        assertEquals(View.GONE, menu.findViewById(R.id.OpcionPremium).getVisibility());

        pulsar(R.id.OpcionSugerencia);
        Intent correo = siguiente().getParcelableExtra(Intent.EXTRA_INTENT);
        // For premium users, the mail body gains a "Premium" line after the version.
        assertEquals("Versión: 1.6.8\nPremium\n\n~", correo.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void lasOpcionesDePantallaAbrenSuActividad() {
        principal();
        pulsar(R.id.OpcionRecomendadas);
        pulsar(R.id.OpcionAjustes);
        pulsar(R.id.tvOpcionTerminos);
        // The three screens come back in reverse order of the clicks, because intents are read
        // newest first.
        assertEquals(TerminosActivity.class.getName(), siguiente().getComponent().getClassName());
        assertEquals(AjustesActivity.class.getName(), siguiente().getComponent().getClassName());
        assertEquals(AppsRecomendadasActivity.class.getName(), siguiente().getComponent().getClassName());
    }

    @Test
    public void laPoliticaAbreElNavegadorOAvisaSinEl() {
        principal();
        pulsar(R.id.tvOpcionPolitica);
        Intent web = siguiente();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https", web.getData().getScheme());

        // checkActivities(true) makes Robolectric refuse intents that no activity resolves, so the
        // same tap now raises the no-browser toast.
        shadowOf(app).checkActivities(true);
        pulsar(R.id.tvOpcionPolitica);
        assertEquals("No se ha encontrado ningún navegador instalado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lasAppsRecomendadasAbrenSuFichaYVolverCierra() {
        AppsRecomendadasActivity apps = iniciar(AppsRecomendadasActivity.class, new Intent(app, AppsRecomendadasActivity.class));
        String[] nombres = app.getResources().getStringArray(R.array.nombresAppsRecomendadas);
        String[] paquetes = app.getResources().getStringArray(R.array.paquetesAppsRecomendadas);
        ListView lista = apps.findViewById(R.id.lvApps);
        assertEquals(nombres.length, lista.getAdapter().getCount());
        int ultima = nombres.length - 1;
        assertEquals(nombres[ultima], lista.getAdapter().getItem(ultima));

        // Tapping the last app opens the store listing for the package at the same index.
        shadowOf(lista).performItemClick(ultima);
        assertEquals(Uri.parse(FICHA + paquetes[ultima]), siguiente().getData());

        shadowOf(app).checkActivities(true);
        // With unresolved starts refused, tapping an app shows the no-browser toast instead.
        shadowOf(lista).performItemClick(0);
        assertEquals("No se ha encontrado ningún navegador instalado", ShadowToast.getTextOfLatestToast());

        apps.findViewById(R.id.Volver).performClick();
        assertTrue(apps.isFinishing());
    }
}
