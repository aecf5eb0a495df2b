/*
 * Shows the stories whose title or text contains the search term passed in the launching Intent
 * under the "busqueda" extra, matching without regard to case or accents. onCreate styles the
 * screen and hides the banner area for premium users. It then calls cargarResultados, which
 * filters ListaCuentos, sorts the matches by descending index and fills a grid whose column count
 * depends on how many matched. A banner is requested only when there are results and the user is
 * not premium, and failed loads get up to three timed retries. The onBack flag, shared by a
 * delayed timer and the AdManager listener, decides whether the back gesture closes the screen,
 * and tapping a result hands its Intent to AdManager.cargarIntersticial.
 */
package ivr.cuentosparadormir;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import ivr.cuentosparadormir.adapters.CuentosAdapter;
import ivr.cuentosparadormir.admob.AdManager;
import ivr.cuentosparadormir.modelos.Cuentos;
import ivr.cuentosparadormir.strings.ListaCuentos;

import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BusquedaActivity extends AppCompatActivity {

    /**
     * Parent for the banner AdView; it is hidden for premium users and made visible by onAdLoaded
     * once a banner arrives.
     */
    private FrameLayout ContenedorAdView;

    /**
     * Loading overlay, shown from onCreate until the post-load delay ends and again whenever
     * AdManager reports that it is loading.
     */
    private LinearLayout Loading;

    private Typeface Quicksand_Regular;

    private Typeface Oswald_Light;

    private TextView tvNoResultados;

    private AdView adView;

    private CardView Volver, cvSubir;

    private TextView tvTitulo;

    /**
     * Mirrors cvSubir's visibility so the scroll listener only touches the view when the state
     * actually flips, not on every scroll event.
     */
    private boolean isButtonVisible = false;

    /**
     * Back presses close the screen only while this is true; the delayed timer in cargarResultados
     * sets it, and the AdManager listener clears it while loading.
     */
    private boolean onBack = false;

    /**
     * Consecutive banner load failures retried so far; onAdLoaded resets it to 0 and
     * onAdFailedToLoad stops retrying once it reaches 3.
     */
    public int intentos = 0;
    /**
     * Built on the main thread along with the activity, so queued retries run there; onDestroy
     * empties it so no retry fires after the screen is gone.
     */
    private final Handler handlerReintentos = new Handler();

    /**
     * Device IDs handed to setTestDeviceIds in the request configuration that cargarAnuncios
     * builds.
     */
    private String[] testDevices = new String[] {
            "46C617032C6BC99FB3043884A9D01D8F",
            "4083F0D65C4B34D6FDF8F2AF5B8B71A6",
            "1977C94E715CEE283731B90378E7618F",
            "F8128E4FAE0FD08B787F69A4A0CF183A",
            "09029E6FCE99953A037DD6D73FAE493B"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_busqueda);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#012a43"));

        Oswald_Light = Typeface.createFromAsset(getAssets(), "fuentes/Oswald-Light.ttf");
        Quicksand_Regular = Typeface.createFromAsset(getAssets(), "fuentes/Quicksand-Regular.ttf");

        tvTitulo = findViewById(R.id.tvTitulo);
        tvNoResultados = findViewById(R.id.tvNoResultados);
        tvTitulo.setTypeface(Oswald_Light);
        tvNoResultados.setTypeface(Quicksand_Regular);

        Loading = findViewById(R.id.Loading);
        // Visible right away; cargarResultados hides it after 250 ms for premium users and 500 ms
        // for everyone else.
        Loading.setVisibility(View.VISIBLE);

        // comprobarPremium runs before cargarResultados, so premium users have the banner
        // container hidden before results, and possibly ads, are loaded.
        comprobarPremium();
        cargarResultados();

        // cvSubir is assigned after cargarResultados has attached the scroll listener that uses
        // it; this works because that listener only fires once the user scrolls.
        cvSubir = findViewById(R.id.cvSubir);
        cvSubir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop();
            }
        });

        // While AdManager reports cargando as true, the overlay shows and back is blocked, and
        // false releases both; runOnUiThread keeps these view changes on the main thread whichever
        // thread calls the listener.
        AdManager.getInstance(this).setAdManagerListener(cargando -> {
            runOnUiThread(() -> {
                onBack = !cargando;
                Loading.setVisibility(cargando ? View.VISIBLE : View.GONE);
            });
        });

        // The callback is created enabled and never disabled, so it consumes every back press;
        // when onBack is false the press is simply ignored instead of reaching the default back
        // behaviour.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if(onBack){
                    finish();
                }
            }
        });

        // The on-screen back button closes the screen unconditionally, unlike the back gesture,
        // which waits for onBack.
        Volver = findViewById(R.id.Volver);
        Volver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Requires the launching Intent to carry a "busqueda" string extra, since both the extras
     * Bundle and the string are dereferenced directly. Also schedules the delay that re-enables
     * back and hides the overlay.
     */
    private void cargarResultados(){
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean premium = prefs.getBoolean("premium", false);

        // Example: a premium user waits 250 ms before back works and the overlay hides; a
        // non-premium user waits 500 ms.
        int tiempoEspera = premium ? 250 : 500;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BusquedaActivity.this.onBack = true;
                Loading.setVisibility(View.GONE);
            }
        }, tiempoEspera);

        Bundle bundle = getIntent().getExtras();
        // Example: a query of "Canción" becomes "cancion", so it also matches stories written with
        // or without the accent.
        String buscarCuento = normalizar(bundle.getString("busqueda").toLowerCase());

        List<Cuentos> cuentosFiltrados = new ArrayList<>();

        // Se muestran como máximo 100 resultados
        for (int i = 0; i < ListaCuentos.nombre.length; i++) {
            // The limit is checked before each match is added, so at most 100 stories are kept,
            // namely the first 100 matches in ListaCuentos index order before sorting.
            if (cuentosFiltrados.size() >= 100) {
                break;
            }

            // Title and full text are normalised exactly like the query, so matching ignores case
            // and accents; an empty query is contained in every string and fills all 100 slots.
            String nombreCuento = normalizar(ListaCuentos.nombre[i].toLowerCase());
            String textoCuento = normalizar(ListaCuentos.cuento[i].toLowerCase());

            if (nombreCuento.contains(buscarCuento) || textoCuento.contains(buscarCuento)) {
                // The id is the story's index in ListaCuentos as a string, while the title and
                // image shown come from the unnormalised arrays.
                cuentosFiltrados.add(new Cuentos(i + "", ListaCuentos.nombre[i],ListaCuentos.imagen[i]));
            }
        }

        LinearLayout SinResultados = findViewById(R.id.SinResultados);
        LinearLayout ConResultados = findViewById(R.id.ConResultados);

        // Ads are requested only when there is something to show; with no matches only the
        // SinResultados panel appears and adView stays null.
        if(!cuentosFiltrados.isEmpty()){
            cargarAnuncios();
            ConResultados.setVisibility(View.VISIBLE);

            // Padding to three digits makes the string comparison follow numeric order, for
            // example ids 7 and 42 become "007" and "042"; comparing t1 against cuentos reverses
            // it, so index 42 is listed before 7.
            final DecimalFormat df = new DecimalFormat("000");

            Collections.sort(cuentosFiltrados, new Comparator<Cuentos>() {
                @Override
                public int compare(Cuentos cuentos, Cuentos t1) {
                    return df.format(Integer.parseInt(t1.id)).compareTo(df.format(Integer.parseInt(cuentos.id)));
                }
            });

            final int spanCount;

            // Example: 1 to 3 results use one column, 4 to 8 use two, and 9 or more use three.
            if(cuentosFiltrados.size() <= 8){
                spanCount = cuentosFiltrados.size() <= 3 ? 1 :  2;
            } else {
                spanCount = 3;
            }

            RecyclerView rvCuentos = findViewById(R.id.rvCuentos);
            rvCuentos.setLayoutManager(new GridLayoutManager(this, spanCount));
            // Tapping a result passes the Intent built by CuentosAdapter to cargarIntersticial
            // instead of starting it here.
            rvCuentos.setAdapter(new CuentosAdapter(cuentosFiltrados, new CuentosAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Intent intent) {
                    cargarIntersticial(intent);
                }
            }));

            rvCuentos.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Compares the scroll offset in pixels with half the number of child views
                    // currently attached; with 12 attached children, any offset above 6 px shows
                    // cvSubir and returning to 6 px or less hides it.
                    int scrollY = recyclerView.computeVerticalScrollOffset();
                    int threshold = recyclerView.getChildCount() / 2;
                    if (scrollY > threshold) {
                        showButton();
                    } else{
                        hideButton();
                    }
                }
            });

        } else {
            SinResultados.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lowercases, decomposes to Unicode NFD so accented letters split into a base letter plus
     * combining marks, then strips those marks; "Ñandú" becomes "nandu". Lowercasing a string that
     * is already lowercase changes nothing, so callers that lowercase first get the same result.
     */
    public static String normalizar(String str){
        return Normalizer.normalize(str.toLowerCase(), Normalizer.Form.NFD)
                .replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
    }

    /**
     * Animates back to the first grid item, looking the RecyclerView up by id instead of keeping
     * it in a field.
     */
    private void scrollToTop() {
        RecyclerView rvCuentos = this.findViewById(R.id.rvCuentos);
        rvCuentos.smoothScrollToPosition(0);
    }

    /**
     * showButton and hideButton check isButtonVisible first, so repeated scroll events with the
     * same outcome make no view calls.
     */
    private void showButton() {
        if (!isButtonVisible) {
            cvSubir.setVisibility(View.VISIBLE);
            isButtonVisible = true;
        }
    }

    private void hideButton() {
        if (isButtonVisible) {
            cvSubir.setVisibility(View.GONE);
            isButtonVisible = false;
        }
    }

    /**
     * Reads "premium" from the "settings" preferences, defaulting to false, and hides the banner
     * container only for premium users; for everyone else the container keeps its layout
     * visibility until a banner loads.
     */
    private void comprobarPremium() {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean premium = prefs.getBoolean("premium", false);

        ContenedorAdView = findViewById(R.id.ContenedorAdView);

        if (premium) {
            ContenedorAdView.setVisibility(View.GONE);
        }
    }

    /**
     * For non-premium users, starts MobileAds initialisation from a new background thread, and the
     * completion callback switches back to the main thread to build the banner. Premium users
     * never get an AdView.
     */
    private void cargarAnuncios() {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean premium = prefs.getBoolean("premium", false);

        ContenedorAdView = findViewById(R.id.ContenedorAdView);

        if (!premium) {
            Thread threadAdMob = new Thread(() -> {
                MobileAds.initialize(BusquedaActivity.this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        runOnUiThread(() -> {
                            // Requests are marked child-directed, ad content is capped at the G
                            // rating and testDevices are registered, all set globally before the
                            // banner's first request.
                            RequestConfiguration config = new RequestConfiguration.Builder()
                                    .setTestDeviceIds(Arrays.asList(testDevices))
                                    .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                                    .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
                                    .build();
                            MobileAds.setRequestConfiguration(config);

                            // The banner is sized to the screen width and added to the container
                            // at once, but the container only becomes visible through onAdLoaded.
                            adView = new AdView(BusquedaActivity.this);
                            adView.setAdUnitId(getString(R.string.bannerMain));
                            adView.setAdSize(getAdSize());

                            AdRequest adRequest = new AdRequest.Builder().build();
                            adView.loadAd(adRequest);

                            ContenedorAdView.addView(adView);

                            adView.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    BusquedaActivity.this.intentos = 0;
                                    Log.i("adMob", "onAdLoadedBanner");
                                    ContenedorAdView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAdFailedToLoad(LoadAdError adError) {
                                    // Reintenta la carga hasta 3 veces
                                    if (BusquedaActivity.this.intentos < 3) {
                                        // intentos is 0, 1 or 2 when a retry is allowed, so after
                                        // the first failure at most three retries follow, four
                                        // loads in total, before the limit is logged; any success
                                        // resets the count.
                                        BusquedaActivity.this.intentos++;
                                        Log.i("adMob", adError.getMessage());

                                        // Example: a network error waits 2500 ms before the same
                                        // AdRequest is sent again through handlerReintentos.
                                        long delayMillis = getRetryDelay(adError.getCode());

                                        handlerReintentos.postDelayed(() -> {
                                            adView.loadAd(adRequest);
                                        }, delayMillis);
                                    } else {
                                        Log.d("adMob", "Máximo de intentos alcanzado.");
                                    }
                                }
                            });
                        });
                    }
                });
            });
            threadAdMob.start();
        }
    }

    /**
     * Converts the screen width from pixels to density-independent pixels for the adaptive banner;
     * 1080 px at density 2.75 gives 392 dp, because the int cast drops the fraction.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        int width = 0;

        if (widthPixels != 0) {
            width = (int) (widthPixels / outMetrics.density);
        } else {
            width = (int) (outMetrics.widthPixels / outMetrics.density);
        }

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, width);
    }

    /**
     * Hands this activity and the story Intent to the AdManager singleton, whose listener set in
     * onCreate reports loading back to this screen.
     */
    public void cargarIntersticial(Intent intent) {
        AdManager.getInstance(this).cargarIntersticial(this, intent);
    }

    /**
     * adView is null for premium users, when there were no results, or before initialisation
     * completes, hence the null checks here and in onResume and onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending retries are removed before the banner is destroyed, so a queued loadAd cannot
        // run against a destroyed AdView.
        handlerReintentos.removeCallbacksAndMessages(null);

        if (adView != null) {
            adView.destroy();
        }
    }

    // Tiempo de espera antes de reintentar la carga según el código de error
    private long getRetryDelay(int errorCode) {
        // No fill waits longest at 30 s and network errors retry soonest at 2.5 s; any code not
        // listed falls back to 20 s.
        long delayMillis;

        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                delayMillis = 5000;
                break;

            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                delayMillis = 10000;
                break;

            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                delayMillis = 2500;
                break;

            case AdRequest.ERROR_CODE_NO_FILL:
                delayMillis = 30000;
                break;

            default:
                delayMillis = 20000;
                break;
        }

        return delayMillis;
    }
}
