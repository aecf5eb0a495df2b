/*
 * Lists recommended apps by name from one string array and, on a tap, opens the store page for the
 * package at the same index of a second array through an ACTION_VIEW intent. onCreate styles the
 * title and status bar, sets the list adapter and click handler, and wires the Volver card to
 * close the screen.
 */
package ivr.cuentosparadormir.recomendadas;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import ivr.cuentosparadormir.R;

/**
 * Recommended apps screen, opened from the side menu. Each entry opens its Google Play page.
 */
public class AppsRecomendadasActivity extends AppCompatActivity {

    private Typeface Oswald_Light;
    private TextView tvTitulo;
    private ListView lvApps;
    private CardView Volver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps_recomendadas);
        // The screen stays in portrait whatever the device orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Window window = getWindow();
        // The status bar color set next only takes effect with this flag on the window.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#012a43"));

        //Fuentes
        Oswald_Light = Typeface.createFromAsset(getAssets(), "fuentes/Oswald-Light.ttf");

        //TextView
        tvTitulo = findViewById(R.id.tvTitulo);
        // The title text is set in code with the Oswald Light font loaded from assets.
        tvTitulo.setTypeface(Oswald_Light);
        tvTitulo.setText("Apps recomendadas");

        // Both arrays line up by index: entry i of nombres is the app whose package is paquetes[i].
        String[] nombres = getResources().getStringArray(R.array.nombresAppsRecomendadas);
        String[] paquetes = getResources().getStringArray(R.array.paquetesAppsRecomendadas);

        lvApps = findViewById(R.id.lvApps);
        // simple_list_item_1 shows each name as one text row. The position passed to the click
        // handler is then the same index used in paquetes.
        lvApps.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, nombres));

        // When no app can handle ACTION_VIEW, startActivity throws, and the user gets a short toast
        // instead of a crash.
        lvApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + paquetes[position]);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(AppsRecomendadasActivity.this, "No se ha encontrado ningún navegador instalado", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Volver = findViewById(R.id.Volver);
        Volver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ending this activity returns to the screen that opened it.
                finish();
            }
        });
    }
}
