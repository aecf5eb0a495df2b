/*
 * Checks CuentosActivity's list of all stories: its count and columns, the back gesture held while
 * it loads, and the Ordenar button's three-step cycle saved as "modoOrdenamiento". It also checks
 * the cvSubir button, whose visibility follows the scroll position. Titles are read from bound
 * view holders at given positions, which is why only the top rows are compared.
 */
package ivr.cuentosparadormir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import ivr.cuentosparadormir.strings.ListaCuentos;

import java.util.Arrays;

/** Job 4: the screen with all the stories, its three sort orders and its scroll-up button. */
public class CuentosTest extends PruebaApp {

    @Test
    public void muestraLosCientoTreintaYOchoEnTresColumnasYAtrasEsperaALaCarga() {
        CuentosActivity a = iniciar(CuentosActivity.class, new Intent(app, CuentosActivity.class));
        RecyclerView rv = a.findViewById(R.id.rvCuentos);

        // All 138 stories show in three columns, in index order at first.
        assertEquals(138, rv.getAdapter().getItemCount());
        assertEquals(3, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        assertTitulos(rv, ListaCuentos.nombre[0], ListaCuentos.nombre[1], ListaCuentos.nombre[2]);
        // Back is ignored during the loading period and finishes the activity once 600 ms have
        // passed.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(a.isFinishing());
        avanzar(600);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void ordenarPasaPorRecienteAntiguoYAlfabetico() {
        CuentosActivity a = iniciar(CuentosActivity.class, new Intent(app, CuentosActivity.class));
        RecyclerView rv = a.findViewById(R.id.rvCuentos);
        String[] az = ListaCuentos.nombre.clone();
        Arrays.sort(az);
        String[][] esperados = {
                {"Mostrando el más reciente primero.", ListaCuentos.nombre[137], ListaCuentos.nombre[136]},
                {"Mostrando el más antiguo primero.", ListaCuentos.nombre[0], ListaCuentos.nombre[1]},
                {"Mostrando por orden alfabético (A–Z).", az[0], az[1]}};
        // The presses store modes 2 (newest), 3 (oldest) and 1 (A–Z), in that order.
        int[] modos = {2, 3, 1};

        for (int i = 0; i < 3; i++) {
            String antes = titulo(rv, 0);
            a.findViewById(R.id.Ordenar).performClick();
            // The mode is stored at once, but the list keeps its old first title at 200 ms and
            // shows the new order only by 300 ms.
            assertEquals(modos[i], prefs("data").getInt("modoOrdenamiento", 0));
            avanzar(200);
            assertEquals(antes, titulo(rv, 0));
            avanzar(100);
            assertEquals(esperados[i][0], ((TextView) a.findViewById(R.id.snackbar_text)).getText().toString());
            assertTitulos(rv, esperados[i][1], esperados[i][2]);
            // Let the snackbar go before the next one.
            avanzar(5000);
        }
    }

    @Test
    public void subirApareceAlDesplazarYVuelveArribaYVolverCierra() {
        CuentosActivity a = iniciar(CuentosActivity.class, new Intent(app, CuentosActivity.class));
        RecyclerView rv = a.findViewById(R.id.rvCuentos);
        View subir = a.findViewById(R.id.cvSubir);

        assertEquals(View.GONE, subir.getVisibility());
        // Scrolling 3000 px shows the button. Clicking it scrolls back to offset 0, and the button
        // hides again.
        rv.scrollBy(0, 3000);
        assertEquals(View.VISIBLE, subir.getVisibility());
        subir.performClick();
        avanzar(5000);
        assertEquals(0, rv.computeVerticalScrollOffset());
        assertEquals(View.GONE, subir.getVisibility());
        a.findViewById(R.id.Volver).performClick();
        assertTrue(a.isFinishing());
    }

    private static String titulo(RecyclerView rv, int posicion) {
        // Works only for positions that have a bound view holder, so callers ask for rows near the
        // top.
        TextView t = rv.findViewHolderForAdapterPosition(posicion).itemView.findViewById(R.id.tvNombreCuento);
        return t.getText().toString();
    }

    private static void assertTitulos(RecyclerView rv, String... titulos) {
        for (int i = 0; i < titulos.length; i++) {
            assertEquals(titulos[i], titulo(rv, i));
        }
    }
}
