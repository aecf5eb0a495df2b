/*
 * Tests search in two stages. On MainActivity, the toggle and the field validate the query and
 * start BusquedaActivity with the trimmed text in the "busqueda" extra. BusquedaActivity is then
 * started directly by buscar with a query, and its loading overlay, result list, column count and
 * empty state are checked. Expected results are indexes and titles from ListaCuentos, so they
 * depend on that fixed story data.
 */
package ivr.cuentosparadormir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ivr.cuentosparadormir.strings.ListaCuentos;

/** Job 3: the search field on the main screen and the results screen. */
public class BusquedaTest extends PruebaApp {

    @Test
    public void laLupaAbreYCierraElCampoYBuscaLoEscrito() {
        MainActivity main = iniciar(MainActivity.class, new Intent(app, MainActivity.class));
        View buscar = main.findViewById(R.id.Buscar);
        EditText campo = main.findViewById(R.id.etBuscar);
        ImageView lupa = main.findViewById(R.id.ivBuscar);

        // Each click on Buscar toggles the bar. The first shows the field, hides the title and
        // switches the icon to the close drawable; the second reverses all of this.
        buscar.performClick();
        assertEquals(View.VISIBLE, campo.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tvTitulo).getVisibility());
        assertEquals(R.drawable.ico_cerrar, shadowOf(lupa.getDrawable()).getCreatedFromResId());
        buscar.performClick();
        assertEquals(View.GONE, campo.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvTitulo).getVisibility());

        buscar.performClick();
        // A blank query only raises a toast and starts nothing. " Pinocho " is then sent trimmed
        // as "Pinocho".
        campo.setText("  ");
        campo.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Introduce una búsqueda válida", ShadowToast.getTextOfLatestToast());
        campo.setText(" Pinocho ");
        campo.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent busqueda = siguiente();
        assertEquals(BusquedaActivity.class.getName(), busqueda.getComponent().getClassName());
        assertEquals("Pinocho", busqueda.getStringExtra("busqueda"));
    }

    @Test
    public void muestraLoEncontradoEnLosTextosDelMasNuevoAlMasAntiguoYAbreElElegido() {
        // "preparó" is in the text of stories 0, 131 and 135 and in no title.
        long inicio = SystemClock.uptimeMillis();
        // The upper-case, unaccented PREPARO still finds "preparó", so the search ignores both
        // case and accents.
        BusquedaActivity b = buscar("PREPARO");
        RecyclerView rv = b.findViewById(R.id.rvCuentos);
        // Starting the screen already moves the clock a little; count from before it.
        avanzar(490 - (SystemClock.uptimeMillis() - inicio));
        // The loading overlay is still up at 490 ms and gone by 510 ms, so it lasts about half a
        // second.
        assertEquals(View.VISIBLE, b.findViewById(R.id.Loading).getVisibility());
        avanzar(20);
        assertEquals(View.GONE, b.findViewById(R.id.Loading).getVisibility());
        assertEquals(View.VISIBLE, b.findViewById(R.id.ConResultados).getVisibility());
        // Three results fit in one column.
        assertEquals(1, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        // The higher index comes first, giving newest-first order: 135, 131, then 0.
        int[] esperados = {135, 131, 0};
        assertEquals(3, rv.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            TextView titulo = rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvNombreCuento);
            assertEquals(ListaCuentos.nombre[esperados[i]], titulo.getText().toString());
        }

        // Tapping the second row picks story 131, which is passed on as the string "131".
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The interstitial shows first; the story opens once it is dismissed.
        assertNull(siguiente());
        avanzar(100);
        Intent cuento = siguiente();
        assertEquals(CuentoActivity.class.getName(), cuento.getComponent().getClassName());
        assertEquals("131", cuento.getStringExtra("idCuento"));
    }

    @Test
    public void lasColumnasDependenDelNumeroDeResultadosYSinNadaLoDice() {
        // "salvo" matches the title "...SALVÓ..." of 135 and three texts; the others only texts.
        String[] consultas = {"Salvo", "descubrió", "dormia"};
        // The column count follows the result count: 4 and 8 give two columns, 9 gives three, and
        // the 3 results above gave one.
        int[] resultados = {4, 8, 9};
        int[] columnas = {2, 2, 3};
        for (int i = 0; i < consultas.length; i++) {
            RecyclerView rv = buscar(consultas[i]).findViewById(R.id.rvCuentos);
            assertEquals(resultados[i], rv.getAdapter().getItemCount());
            assertEquals(columnas[i], ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        }
        // A query that matches nothing shows the SinResultados view in place of the list
        // container.
        BusquedaActivity nada = buscar("zzzz");
        assertEquals(View.VISIBLE, nada.findViewById(R.id.SinResultados).getVisibility());
        assertEquals(View.GONE, nada.findViewById(R.id.ConResultados).getVisibility());
    }

    private BusquedaActivity buscar(String consulta) {
        return iniciar(BusquedaActivity.class, new Intent(app, BusquedaActivity.class).putExtra("busqueda", consulta));
    }
}
