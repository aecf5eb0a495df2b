/*
 * Shows one story, chosen by an index passed as a string extra. It lets the user resize,
 * uppercase, copy and share the story text, vote on it, send feedback by email and open a randomly
 * recommended story. onCreate loads the fonts and views, calls recibirCuento to fill in the story,
 * the stored vote and the recommendation from the parallel ListaCuentos arrays, and then attaches
 * every click handler. Votes live in the "data" preferences, keyed by title. The "premium" flag in
 * the "settings" preferences decides whether banners load, whether copying first goes through an
 * interstitial, and how long the loading overlay stays. The onBack flag links the loading overlay
 * to the back gesture, which closes the screen only once loading has ended.
 */
package ivr.cuentosparadormir;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import ivr.cuentosparadormir.admob.AdManager;
import ivr.cuentosparadormir.strings.ListaCuentos;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Expects the launching intent to carry "idCuento" as a decimal string. The recommendation card
 * relaunches this same class with a new index in that form.
 */
public class CuentoActivity extends AppCompatActivity {

    //Dispositivos de prueba
    private String testDevices[] = {"46B202EEA20A02330CE0526CD56C973F", "40EB6774E4BBFC83A3EBD2166F9A85C1", "19DAD9C4CE59CD20A222109523B04025", "F8C57B2C9F66DB55EE421F35AA4861EB", "09FEC7E8BB49DA9D86F0035BE3D8CC6F"};

    //Tipos de letra
    private Typeface Oswald_Light, Quicksand_Regular, Quicksand_Bold, Beiruti_Light;

    //Controles
    private TextView tvTitulo, tvCuento, tvCalificar, tvRecomendado, tvNombreCuentoRecomendado, tvVotoSi1, tvVotoSi2, tvSugerenciasSi, tvVotoNo1, tvVotoNo2, tvSugerenciasNo, ocultarVotoSi, ocultarVotoNo;
    /**
     * Calificar holds the vote buttons, and VotoSi and VotoNo are the panels shown after a like or
     * a dislike. These three are looked up in recibirCuento, not here in onCreate, so they are
     * already set before any vote handler can run.
     */
    private LinearLayout Copiar, Menos, Mas, Mayus, Calificar, VotoSi, VotoNo, Loading;
    private CardView CalificarSi, CalificarNo, cvSugereciasSi, cvSugereciasNo, cvRecomendado, Volver;
    private ImageView ivCuento;

    //Variables
    private float size_actual;
    /**
     * cont_mas and cont_menos only ever grow, and the font limits depend on their difference, not
     * on their values. idCuento is the index of the recommended story, not of the one shown.
     */
    private int clicsMayus, idCuento, cont_mas, cont_menos;
    /**
     * Text captured on the first uppercase tap and put back on the second.
     */
    private String cuentoOriginal;
    /**
     * The back gesture closes the activity only while this is true. It starts false, so back is
     * ignored while the loading overlay is up.
     */
    private boolean onBack = false;
    /**
     * Count of consecutive failed banner loads. It is reset to 0 when a banner loads.
     */
    public int intentos = 0;
    /**
     * A single handler for banner retries, so onDestroy can cancel every pending retry with one
     * call.
     */
    private final Handler handlerReintentos = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cuento);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // PINTAR COLOR DE LA BARRA DE ESTADO
        Window window = getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#012a43"));

        // CARGAR ANUNCIOS
        cargarAnuncios();

        // TIPOS DE LETRA
        Oswald_Light = Typeface.createFromAsset(getAssets(), "fuentes/Oswald-Light.ttf");
        Quicksand_Regular = Typeface.createFromAsset(getAssets(), "fuentes/Quicksand-Regular.ttf");
        Quicksand_Bold = Typeface.createFromAsset(getAssets(), "fuentes/Quicksand-Bold.ttf");
        Beiruti_Light = Typeface.createFromAsset(getAssets(), "fuentes/Beiruti-Light.ttf");

        // Asignar controles
        tvTitulo = findViewById(R.id.tvTitulo);
        tvCuento = findViewById(R.id.tvCuento);
        tvCalificar = findViewById(R.id.tvCalificar);
        tvRecomendado = findViewById(R.id.tvRecomendado);
        tvNombreCuentoRecomendado = findViewById(R.id.tvNombreCuentoRecomendado);
        tvVotoSi1 = findViewById(R.id.tvVotoSi1);
        tvVotoSi2 = findViewById(R.id.tvVotoSi2);
        tvSugerenciasSi = findViewById(R.id.tvSugerenciasSi);
        ocultarVotoSi = findViewById(R.id.ocultarVotoSi);
        tvVotoNo1 = findViewById(R.id.tvVotoNo1);
        tvVotoNo2 = findViewById(R.id.tvVotoNo2);
        tvSugerenciasNo = findViewById(R.id.tvSugerenciasNo);
        ocultarVotoNo = findViewById(R.id.ocultarVotoNo);

        // Cambio de letra
        tvTitulo.setTypeface(Oswald_Light);
        tvCuento.setTypeface(Quicksand_Regular);
        tvCalificar.setTypeface(Quicksand_Bold);
        tvRecomendado.setTypeface(Oswald_Light);
        tvNombreCuentoRecomendado.setTypeface(Oswald_Light);
        tvVotoSi1.setTypeface(Quicksand_Bold);
        tvVotoSi2.setTypeface(Beiruti_Light);
        tvSugerenciasSi.setTypeface(Oswald_Light);
        ocultarVotoSi.setTypeface(Beiruti_Light);
        tvVotoNo1.setTypeface(Quicksand_Bold);
        tvVotoNo2.setTypeface(Beiruti_Light);
        tvSugerenciasNo.setTypeface(Oswald_Light);
        ocultarVotoNo.setTypeface(Beiruti_Light);

        //Mostrar pantalla de carga
        Loading = findViewById(R.id.Loading);
        // The overlay stays up until recibirCuento's timer or the AdManager listener hides it,
        // whichever runs first.
        Loading.setVisibility(View.VISIBLE);

        // Recibir cuento
        recibirCuento();

        // Tamaño de texto
        size_actual = tvCuento.getTextSize();
        // size_actual is read after recibirCuento, in pixels as getTextSize returns them. With
        // both counters at zero, the allowed range is one 8 px step below the starting size and
        // four steps above it.
        cont_mas = 0;
        cont_menos = 0;

        // COPIAR CUENTO
        Copiar = findViewById(R.id.Copiar);
        Copiar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copiarCuento();
            }
        });

        // ACHICAR TEXTO
        Menos = findViewById(R.id.Menos);
        Menos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Allows at most one net shrink step. From the start, the first tap passes (0 >= 1
                // is false) and the second is refused (1 >= 1). After four taps on Mas, five taps
                // on Menos are accepted before this limit is hit.
                if (cont_menos >= cont_mas+1) {
                    Toast.makeText(CuentoActivity.this, "Tamaño de fuente mínimo", Toast.LENGTH_SHORT).show();
                } else {
                    cont_menos++;
                    // The new size is computed from the view's current pixel size and applied in
                    // pixels. With a 48 px start, the reachable range runs from 40 px to 80 px.
                    size_actual = tvCuento.getTextSize() - 8;
                    tvCuento.setTextSize(TypedValue.COMPLEX_UNIT_PX, size_actual);
                }
            }
        });

        // AGRANDAR TEXTO
        Mas = findViewById(R.id.Mas);
        Mas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Allows at most four net growth steps: cont_mas may exceed cont_menos by 4 before
                // further taps are refused.
                if (cont_mas >= cont_menos+4) {
                    Toast.makeText(CuentoActivity.this, "Tamaño de fuente máximo", Toast.LENGTH_SHORT).show();
                } else {
                    cont_mas++;
                    size_actual = tvCuento.getTextSize() + 8;
                    tvCuento.setTextSize(TypedValue.COMPLEX_UNIT_PX, size_actual);
                }
            }
        });

        // TEXTO EN MAYÚSCULA
        Mayus = findViewById(R.id.Mayus);
        Mayus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The counter cycles 1, 2, 0, so odd taps uppercase the text and even taps restore
                // it.
                clicsMayus++;
                if (clicsMayus == 1) {
                    // Saving the shown text first means the restore puts back exactly what was
                    // displayed, not a fresh copy from ListaCuentos.
                    cuentoOriginal = tvCuento.getText().toString();
                    tvCuento.setText(cuentoOriginal.toUpperCase());
                } else if (clicsMayus == 2){
                    tvCuento.setText(cuentoOriginal);
                    clicsMayus = 0;
                }
            }
        });

        // CALIFICACION COMO SI
        CalificarSi = findViewById(R.id.CalificarSi);
        CalificarSi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After 500 ms, the vote buttons are swapped for the like panel, and the vote is
                // written in the same runnable.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvCalificar.setVisibility(View.GONE);
                        Calificar.setVisibility(View.GONE);
                        VotoNo.setVisibility(View.GONE);
                        VotoSi.setVisibility(View.VISIBLE);
                        //GUARDAR VOTO
                        SharedPreferences prefs = getSharedPreferences("data", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // The key is the displayed title, which recibirCuento set from
                        // ListaCuentos.nombre, so it matches the key read back there. commit
                        // writes synchronously before the runnable returns.
                        editor.putString(tvTitulo.getText().toString(), "like");
                        editor.commit();
                    }
                }, 500);
            }
        });

        // CALIFICACION COMO NO
        CalificarNo = findViewById(R.id.CalificarNo);
        CalificarNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvCalificar.setVisibility(View.GONE);
                        Calificar.setVisibility(View.GONE);
                        VotoSi.setVisibility(View.GONE);
                        VotoNo.setVisibility(View.VISIBLE);
                        //GUARDAR VOTO
                        SharedPreferences prefs = getSharedPreferences("data", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Stored as "dislike", the third value recibirCuento recognises besides
                        // "like" and the empty string.
                        editor.putString(tvTitulo.getText().toString(), "dislike");
                        editor.commit();
                    }
                }, 500);
            }
        });

        // OCULTAR VOTO SI
        ocultarVotoSi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding a vote writes an empty string instead of removing the key, and
                // recibirCuento treats that the same as never having voted.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvCalificar.setVisibility(View.VISIBLE);
                        Calificar.setVisibility(View.VISIBLE);
                        VotoSi.setVisibility(View.GONE);
                        VotoNo.setVisibility(View.GONE);
                        //GUARDAR VOTO
                        SharedPreferences prefs = getSharedPreferences("data", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(tvTitulo.getText().toString(), "");
                        editor.commit();
                    }
                }, 500);
            }
        });

        // OCULTAR VOTO NO
        ocultarVotoNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same reset as the like panel's hide control, triggered from the dislike
                // panel.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvCalificar.setVisibility(View.VISIBLE);
                        Calificar.setVisibility(View.VISIBLE);
                        VotoSi.setVisibility(View.GONE);
                        VotoNo.setVisibility(View.GONE);
                        //GUARDAR VOTO
                        SharedPreferences prefs = getSharedPreferences("data", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(tvTitulo.getText().toString(), "");
                        editor.commit();
                    }
                }, 500);
            }
        });

        // ENVIAR SUGERENCIA PORQUE SI
        cvSugereciasSi = findViewById(R.id.cvSugereciasSi);
        cvSugereciasSi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The message/rfc822 type limits the targets to apps that handle email. The
                // subject carries the current title, so feedback can be matched to a story.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"sugerencias@correo.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Sugerencia para el cuento: " + tvTitulo.getText().toString());
                intent.putExtra(Intent.EXTRA_TEXT, "Me ha gustado el cuento.\n\nSugerencia: ");

                try {
                    // createChooser wraps the send intent. If starting it throws
                    // ActivityNotFoundException, a toast is shown instead.
                    startActivity(Intent.createChooser(intent, "Elije tu servicio de correo..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(CuentoActivity.this, "No hay clientes de correo instaladas.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // ENVIAR SUGERENCIA PORQUE NO
        cvSugereciasNo = findViewById(R.id.cvSugereciasNo);
        cvSugereciasNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"sugerencias@correo.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Sugerencia para el cuento: " + tvTitulo.getText().toString());
                // Only the opening body line differs from the like feedback.
                intent.putExtra(Intent.EXTRA_TEXT, "No me ha gustado el cuento.\n\nSugerencia: ");

                try {
                    startActivity(Intent.createChooser(intent, "Elije tu servicio de correo..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(CuentoActivity.this, "No hay clientes de correo instaladas.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // CARGAR CUENTO RECOMENDADO
        cvRecomendado = findViewById(R.id.cvRecomendado);
        cvRecomendado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Relaunches this same activity with the recommended index as a decimal string,
                // the form recibirCuento parses. FLAG_ACTIVITY_CLEAR_TOP is set on it.
                Intent intent = new Intent(CuentoActivity.this, CuentoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("idCuento", "" + idCuento);
                // The intent is handed to AdManager, not started here.
                cargarIntersticial(intent);
            }
        });

        // AL TERMINAR DE CARGAR LOS ANUNCIOS SE QUITA EL LOADING
        AdManager.getInstance(this).setAdManagerListener(cargando -> runOnUiThread(() -> {
            // While the AdManager reports loading, back is blocked and the overlay shown. When it
            // reports done, both are released.
            onBack = !cargando;
            Loading.setVisibility(cargando ? View.VISIBLE : View.GONE);
        }));

        // Registered with this activity as lifecycle owner. While onBack is false, the gesture is
        // consumed and nothing happens.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (onBack) { finish(); }
            }
        });

        // VOLVER ATRAS
        Volver = findViewById(R.id.Volver);
        Volver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The on-screen back button finishes at once, even while onBack is false.
                finish();
            }
        });
    }

    /**
     * Picks one of three paths from the premium flag and connectivity. Premium users get a short
     * delay and no ad. Others need a validated connection, and the copy runs only after the
     * interstitial returned by AdManager is dismissed. Without a connection, only a toast is
     * shown.
     */
    private void copiarCuento() {
        // Si el usuario es premium, copia el cuento sin enviar anuncio a pantalla completa
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        boolean compra = prefs.getBoolean("premium", false);
        if (compra) {
            copiarCuentoPremium();
        } else if (hayConexion()) {
            Toast.makeText(CuentoActivity.this, "Copiando cuento...", Toast.LENGTH_SHORT).show();
            // The copy icon is swapped for a progress bar during the 1.5 s wait, and swapped back
            // at the end of the runnable whatever the outcome.
            ImageView ivCopiar = findViewById(R.id.ivCopiar);
            ivCopiar.setVisibility(View.GONE);
            ProgressBar progressBar = findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InterstitialAd Intersticial_Main = null;
                    try {
                        // If this call throws, the exception is dropped and the variable stays
                        // null, so the next try reaches its catch and shows the error toast.
                        Intersticial_Main = AdManager.getInstance(CuentoActivity.this).forzarIntersticial(CuentoActivity.this);
                    } catch (Exception ignored) { }
                    try {
                        Intersticial_Main.setFullScreenContentCallback(new FullScreenContentCallback() {

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // QUITA EL INTERSTICIAL Y MUESTRA EL MENSAJE DE QUE SE HA COPIADO EL CUENTO.
                                Log.d("adMob", "Ad dismissed fullscreen content.");
                                // The clipboard text is the title, a blank line, the story, a
                                // closing word and an attribution line. The same string is also
                                // used as the share text.
                                String mensajeCompartir = tvTitulo.getText().toString() + "\n\n" + tvCuento.getText().toString() + "\n\n" + "Fin." + "\n\n\n" + "Cuento extraído de la aplicación Cuentos para Dormir: https://enlace.example/app";
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("Cuento", mensajeCompartir);
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(CuentoActivity.this, "Cuento copiado con éxito!", Toast.LENGTH_SHORT).show();

                                // DESPLEGAR MENÚ PARA COMPARTIR LA IMAGEN
                                int valor = Integer.parseInt(getIntent().getExtras().getString("idCuento"));
                                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), ListaCuentos.imagen[valor]);
                                try {
                                    // Writes the story image to a fixed name in the external
                                    // cache, so each share overwrites the previous file.
                                    File file = new File(getApplicationContext().getExternalCacheDir(), File.separator + "screenshot.jpg");
                                    FileOutputStream stream = new FileOutputStream(file);
                                    // JPEG at quality 100. The stream is flushed and closed before
                                    // the file is shared, so the receiver reads a complete image.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                    stream.flush();
                                    stream.close();
                                    file.setReadable(true, false);

                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // FileProvider.getUriForFile throws IllegalArgumentException
                                    // if this authority or the file's folder is not configured for
                                    // the provider. That exception, and any write error, lands in
                                    // the catch below, which only prints a stack trace.
                                    Uri screenshotUri = FileProvider.getUriForFile(getApplicationContext(), "com.IVR.cuentosparadormir.provider", file);

                                    intent.putExtra(Intent.EXTRA_TEXT, mensajeCompartir);
                                    intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setType("image/jpg");
                                    Intent intent1 = Intent.createChooser(intent, "Compartir");
                                     // Each app that can receive the chooser intent is granted
                                     // read and write access to the content URI explicitly, on top
                                     // of the read flag on the inner intent.
                                     List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent1, PackageManager.MATCH_DEFAULT_ONLY);
                                     for (ResolveInfo resolveInfo : resInfoList) {
                                         String packageName = resolveInfo.activityInfo.packageName;
                                         grantUriPermission(packageName, screenshotUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION );
                                     }
                                    startActivity(intent1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // If the ad cannot be shown, only a log line is written and
                                // nothing is copied or shared.
                                Log.e("adMob", "Ad failed to show fullscreen content.");
                            }
                        });
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        Toast.makeText(CuentoActivity.this, "Ha ocurrido un error, intentalo de nuevo más tarde", Toast.LENGTH_SHORT).show();
                    }
                    // Runs right after the callback is set or the error toast is shown, not after
                    // the ad closes.
                    progressBar.setVisibility(View.GONE);
                    ivCopiar.setVisibility(View.VISIBLE);
                }
            }, 1500);
        } else {
            Toast.makeText(CuentoActivity.this, "Se necesita una conexión a Internet para poder copiar el cuento", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same copy and share steps as the ad path, without an interstitial. It runs after a 1 s delay
     * and restores the icon before copying.
     */
    private void copiarCuentoPremium() {
        // COPIAR EL CUENTO PORQUE EL USUARIO ES PREMIUM.
        Toast.makeText(CuentoActivity.this, "Copiando cuento...", Toast.LENGTH_SHORT).show();
        ImageView ivCopiar = findViewById(R.id.ivCopiar);
        ivCopiar.setVisibility(View.GONE);
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                ivCopiar.setVisibility(View.VISIBLE);
                String mensajeCompartir = tvTitulo.getText().toString() + "\n\n" + tvCuento.getText().toString() + "\n\n" + "Fin." + "\n\n\n" + "Cuento extraído de la aplicación Cuentos para Dormir: https://enlace.example/app";
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Cuento", mensajeCompartir);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(CuentoActivity.this, "Cuento copiado con éxito!", Toast.LENGTH_SHORT).show();

                // DESPLEGAR MENÚ PARA COMPARTIR LA IMAGEN
                int valor = Integer.parseInt(getIntent().getExtras().getString("idCuento"));
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), ListaCuentos.imagen[valor]);
                try {
                    File file = new File(getApplicationContext().getExternalCacheDir(), File.separator + "screenshot.jpg");
                    FileOutputStream stream = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    stream.flush();
                    stream.close();
                    file.setReadable(true, false);

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri screenshotUri = FileProvider.getUriForFile(getApplicationContext(), "com.IVR.cuentosparadormir.provider", file);

                    intent.putExtra(Intent.EXTRA_TEXT, mensajeCompartir);
                    intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setType("image/jpg");
                    Intent intent1 = Intent.createChooser(intent, "Compartir");
                     List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent1, PackageManager.MATCH_DEFAULT_ONLY);
                     for (ResolveInfo resolveInfo : resInfoList) {
                         String packageName = resolveInfo.activityInfo.packageName;
                         grantUriPermission(packageName, screenshotUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION );
                     }
                    startActivity(intent1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * Returns true only when the active network has both the internet and validated capabilities
     * and uses Wi-Fi, cellular or Ethernet transport. A null manager or null capabilities gives
     * false.
     */
    private boolean hayConexion() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        return capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                 capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                 capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    /**
     * Precondition: the launching intent has an "idCuento" extra holding a decimal index that is
     * valid for the ListaCuentos arrays. A missing extra or non-numeric text throws before any
     * view is filled. Must run after the title, story, rating label and Loading views are looked
     * up.
     */
    public void recibirCuento() {
        // Overlay delay in ms: 500 for free users, 250 for premium users.
        int tiempoQuitarLoading = 500;
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        boolean compra = prefs.getBoolean("premium", false);
        if (compra) {
            tiempoQuitarLoading = 250;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Enables back independently of the AdManager listener, so back works even if that
                // listener never reports.
                onBack = true;
                Loading.setVisibility(View.GONE);
            }
        }, tiempoQuitarLoading);

        // For example, an extra of "3" shows the image, title and text at index 3 of each array.
        int valor = Integer.parseInt(getIntent().getExtras().getString("idCuento"));

        ivCuento = findViewById(R.id.ivCuento);
        ivCuento.setImageResource(ListaCuentos.imagen[valor]);
        tvTitulo.setText(ListaCuentos.nombre[valor]);
        tvCuento.setText(ListaCuentos.cuento[valor]);
        // The selected state is what lets a TextView with marquee ellipsizing scroll its text.
        tvTitulo.setSelected(true);

        // The recommendation is chosen only after the current index is known, so that index can be
        // excluded.
        cargarRecomendado(valor);

        // Cargar informacion del voto
        Calificar = findViewById(R.id.Calificar);
        VotoSi = findViewById(R.id.VotoSi);
        VotoNo = findViewById(R.id.VotoNo);
        SharedPreferences prefsVotos = getSharedPreferences("data", MODE_PRIVATE);
        // The default "" covers stories never voted on.
        String votoSeleccionado = prefsVotos.getString(ListaCuentos.nombre[valor], "");

        // Any stored value other than the three handled here leaves visibility as the layout
        // declares it.
        if (votoSeleccionado.equals("")) {
            tvCalificar.setVisibility(View.VISIBLE);
            Calificar.setVisibility(View.VISIBLE);
            VotoSi.setVisibility(View.GONE);
            VotoNo.setVisibility(View.GONE);
        } else if (votoSeleccionado.equals("like")) {
            tvCalificar.setVisibility(View.GONE);
            Calificar.setVisibility(View.GONE);
            VotoSi.setVisibility(View.VISIBLE);
            VotoNo.setVisibility(View.GONE);
        } else if (votoSeleccionado.equals("dislike")) {
            tvCalificar.setVisibility(View.GONE);
            Calificar.setVisibility(View.GONE);
            VotoSi.setVisibility(View.GONE);
            VotoNo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws an index in [0, length) into idCuento for the recommendation card. If it equals the
     * current story, the method calls itself again until the two differ. For example, with 10
     * stories and a random value of 0.37, idCuento becomes 3.
     */
    private void cargarRecomendado(int idCuentoActual) {
        ImageView ivRecomendado = findViewById(R.id.ivRecomendado);
        // Local lookup of the same view id the field tvNombreCuentoRecomendado already holds.
        TextView tvNombreCuentoRecomendado = findViewById(R.id.tvNombreCuentoRecomendado);

        // Cargar un cuento recomendado
        idCuento = (int) (Math.random() * ListaCuentos.nombre.length);

        // Si el indice es igual al del cuento actual, lo vuelve a generar
        if (idCuento == idCuentoActual) {
            cargarRecomendado(idCuentoActual);
        } else {
            ivRecomendado.setImageResource(ListaCuentos.imagen[idCuento]);
            tvNombreCuentoRecomendado.setText(ListaCuentos.nombre[idCuento]);
        }
    }

    /**
     * Created only for non-premium users once the ads SDK has initialized. It stays null
     * otherwise, which the lifecycle methods check.
     */
    private AdView adView;
    /**
     * Called on every resume. It hides the banner container once premium is set, but never makes
     * it visible again.
     */
    private void comprobarPremium() {
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        boolean compra = prefs.getBoolean("premium",false);  /*false es el valor default solo para saber que vale false*/
        ContenedorAdView = findViewById(R.id.ContenedorAdView);
        if (compra) {
            ContenedorAdView.setVisibility(View.GONE);
        }
    }
    /**
     * Host for the banner. It is made visible only from onAdLoaded.
     */
    private FrameLayout ContenedorAdView;
    /**
     * Runs for non-premium users only. MobileAds.initialize is started on a new thread, and its
     * completion callback switches back to the UI thread. There the request configuration is set
     * before the banner is created, sized, attached and loaded.
     */
    private void cargarAnuncios() {
        // Comprobar si el usuario es premium.
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        boolean compra = prefs.getBoolean("premium",false);  /*false es el valor default solo para saber que vale false*/
        ContenedorAdView = findViewById(R.id.ContenedorAdView);
        if (!compra) {
            new Thread(() -> MobileAds.initialize(this, initializationStatus -> runOnUiThread(() -> {

                // Banner
                List<String> testDeviceIds = Arrays.asList(testDevices);
                // Registers the test device IDs, marks requests as child-directed and caps content
                // rating at G. It is set before the first banner load, so it applies to that load.
                RequestConfiguration configuration = new RequestConfiguration.Builder() .setTestDeviceIds(testDeviceIds).setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE).setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G).build();
                MobileAds.setRequestConfiguration(configuration);
                adView = new AdView(CuentoActivity.this);
                adView.setAdUnitId(getString(R.string.bannerMain));
                // The adaptive size is set before loadAd is called.
                adView.setAdSize(getAdSize());
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);

                ContenedorAdView.addView(adView);

                // Attached after loadAd. Retries reuse the same request object.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        intentos = 0;
                        Log.i("adMob", "onAdLoadedBanner");
                        ContenedorAdView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // Allows up to three retries after the first failure, four attempts in
                        // all. For example, three network errors each wait 2.5 s, and a fourth
                        // failure only logs.
                        if (intentos < 3) {
                            intentos++;
                            Log.i("adMob", adError.getMessage());
                            long retryDelay = getRetryDelay(adError.getCode());
                            // Retries go through handlerReintentos, so onDestroy can cancel them.
                            handlerReintentos.postDelayed(() -> adView.loadAd(adRequest), retryDelay);
                        } else {
                            Log.d("adMob", "Máximo de intentos alcanzado.");
                        }
                    }
                });

            }))).start();
        }
    }
    /**
     * Converts the display width from pixels to density-independent units for the adaptive
     * anchored banner. For example, 1080 px at density 2.625 gives 411.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        if (widthPixels == 0)
            widthPixels = outMetrics.widthPixels;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    /**
     * Maps a load error code to a wait in ms: internal error 5 s, invalid request 10 s, network
     * error 2.5 s, no fill 30 s, anything else 20 s.
     */
    private long getRetryDelay(int errorCode) {
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR: return 5000;
            case AdRequest.ERROR_CODE_INVALID_REQUEST: return 10000;
            case AdRequest.ERROR_CODE_NETWORK_ERROR: return 2500;
            case AdRequest.ERROR_CODE_NO_FILL: return 30000;
            default: return 20000;
        }
    }
    /**
     * Public entry used by the recommendation card. It hands this activity and the intent to the
     * AdManager singleton.
     */
    public void cargarIntersticial(Intent intent) {
        AdManager.getInstance(this).cargarIntersticial(this, intent);
    }
    @Override
    public void onPause() {
        super.onPause();
        // adView is null for premium users, or while SDK initialization has not yet finished.
        if (adView != null) {
            adView.pause();
        }
    }
    @Override
    public void onResume() {
        // The premium check runs after resuming, so a premium flag set while this screen was in
        // the background hides the banner on return.
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        //Recibe el valor premium del ads para saber si el usuario lo ha comprado, en caso de ser asi, elimina el anuncio.
        comprobarPremium();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending retries are cancelled before the view is destroyed, so no retry calls loadAd on
        // a destroyed AdView.
        handlerReintentos.removeCallbacksAndMessages(null);
        if (adView != null) {
            adView.destroy();
        }
    }
}
