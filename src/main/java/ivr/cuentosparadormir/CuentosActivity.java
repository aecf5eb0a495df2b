/*
 * Lists every story in ListaCuentos in a three-column grid, ordered by a mode stored under
 * "modoOrdenamiento" in the "data" preferences. Each tap on Ordenar advances the mode, and 250 ms
 * later calls cargarCuentos again. That reload rebuilds the list, re-sorts it, replaces the
 * adapter and scroll listener and shows a Snackbar naming the new order. For non-premium users a
 * banner is requested in onCreate, and failed loads get up to three timed retries. The onBack
 * flag, set by a delayed timer and by the AdManager listener, decides whether the back gesture
 * closes the screen, and tapping a story passes its Intent to AdManager.cargarIntersticial.
 */
package ivr.cuentosparadormir;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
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
import com.google.android.material.snackbar.Snackbar;

import ivr.cuentosparadormir.adapters.CuentosAdapter;
import ivr.cuentosparadormir.admob.AdManager;
import ivr.cuentosparadormir.modelos.Cuentos;
import ivr.cuentosparadormir.strings.ListaCuentos;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CuentosActivity extends AppCompatActivity {

    /**
     * Stays null until MobileAds initialisation finishes, and always stays null for premium users;
     * the lifecycle methods check for that.
     */
    private AdView adView;

    /**
     * Banner parent; comprobarPremium hides it for premium users and onAdLoaded shows it once a
     * banner arrives.
     */
    private FrameLayout ContenedorAdView;

    /**
     * Loading overlay, visible from onCreate until the delay posted by cargarCuentos and again
     * whenever AdManager reports loading.
     */
    private LinearLayout Loading;

    private Typeface Oswald_Light;

    /**
     * Ordenar is hidden while AdManager reports loading, and shown again when loading ends or when
     * the delay posted by cargarCuentos elapses.
     */
    private CardView Volver, Ordenar, cvSubir;

    /**
     * Replaced with a fresh list on every cargarCuentos call; the new adapter receives this list.
     */
    private List<Cuentos> cuentos;

    private TextView tvTitulo;

    /**
     * Snackbar message set by the Ordenar click and read by the delayed reload; if the stored mode
     * is outside 1 to 3 it keeps its previous value, initially empty.
     */
    private String texto = "";

    /**
     * Mirrors cvSubir's visibility so scroll events change the view only when the state flips.
     */
    private boolean isButtonVisible = false;

    /**
     * Back presses close the screen only while true; set by the delay in cargarCuentos and cleared
     * while AdManager reports loading.
     */
    private boolean onBack = false;

    /**
     * Consecutive banner failures retried so far; reset to 0 by onAdLoaded, with retries stopping
     * at 3.
     */
    public int intentos = 0;
    /**
     * Built on the main thread with the activity; onDestroy clears it so a pending retry cannot
     * outlive the screen.
     */
    private final Handler handlerReintentos = new Handler();

    /**
     * Device IDs passed to setTestDeviceIds in the ads request configuration.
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
        setContentView(R.layout.activity_cuentos);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#012a43"));

        Oswald_Light = Typeface.createFromAsset(getAssets(), "fuentes/Oswald-Light.ttf");

        tvTitulo = findViewById(R.id.tvTitulo);
        tvTitulo.setTypeface(Oswald_Light);

        Loading = findViewById(R.id.Loading);
        // Visible immediately; cargarCuentos hides it after 250 ms for premium users and 500 ms
        // otherwise.
        Loading.setVisibility(View.VISIBLE);

        // Unlike the search screen, ads are requested here unconditionally for non-premium users,
        // after comprobarPremium has hidden the container for premium ones; cargarCuentos(false,
        // "") then shows the list without a Snackbar.
        comprobarPremium();
        cargarAnuncios();
        cargarCuentos(false, "");

        cvSubir = findViewById(R.id.cvSubir);
        cvSubir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop();
            }
        });

        // Ordenar is assigned after cargarCuentos, whose delayed runnable already uses it; this
        // works only because that runnable fires after onCreate has returned.
        Ordenar = findViewById(R.id.Ordenar);
        Ordenar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getSharedPreferences("data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                // Defaults to 1 here but to 0 in cargarCuentos, so before any tap the list keeps
                // index order, and the first tap stores 2, most recent first.
                int modo = prefs.getInt("modoOrdenamiento", 1);

                // Alterna entre alfabético (1), más reciente (2) y más antiguo (3)
                switch (modo) {
                    case 1:
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so the reload 250 ms later already reads the new mode.
                        editor.putInt("modoOrdenamiento", 2).apply();
                        texto = "Mostrando el más reciente primero.";
                        break;
                    case 2:
                        editor.putInt("modoOrdenamiento", 3).apply();
                        texto = "Mostrando el más antiguo primero.";
                        break;
                    case 3:
                        editor.putInt("modoOrdenamiento", 1).apply();
                        texto = "Mostrando por orden alfabético (A–Z).";
                        break;
                }

                // The progress bar shows until the reload, which runs 250 ms later on the main
                // thread. It always rebuilds the whole list from ListaCuentos.
                ProgressBar progressBar = CuentosActivity.this.findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cargarCuentos(true, texto);
                    }
                }, 250);
            }
        });

        // While cargando is true the overlay shows, Ordenar hides and back is blocked; false
        // reverses all three, applied on the main thread through runOnUiThread.
        AdManager.getInstance(this).setAdManagerListener(cargando -> {
            runOnUiThread(() -> {
                onBack = !cargando;
                Loading.setVisibility(cargando ? View.VISIBLE : View.GONE);
                Ordenar.setVisibility(cargando ? View.GONE : View.VISIBLE);
            });
        });

        // Always enabled, so every back press is consumed; with onBack false it is silently
        // ignored.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if(onBack){
                    finish();
                }
            }
        });

        // The on-screen back button finishes unconditionally, unlike the back gesture.
        Volver = findViewById(R.id.Volver);
        Volver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * mostrarToast decides whether a Snackbar showing valor appears; onCreate passes false, and
     * the Ordenar reload passes true with texto. Every call also posts its own delay that
     * re-enables back, hides Loading and shows Ordenar.
     */
    private void cargarCuentos(boolean mostrarToast, String valor) {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean premium = prefs.getBoolean("premium", false);

        // Example: 250 ms for premium users and 500 ms for others before the delayed runnable
        // runs.
        int tiempoEspera = premium ? 250 : 500;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CuentosActivity.this.onBack = true;
                Loading.setVisibility(View.GONE);
                Ordenar.setVisibility(View.VISIBLE);
            }
        }, tiempoEspera);

        cuentos = new ArrayList<>();

        for (int i = 0; i < ListaCuentos.nombre.length; i++) {
            // Index i becomes the id string, so the sort modes below can recover each story's
            // position in ListaCuentos.
            cuentos.add(new Cuentos(i + "", ListaCuentos.nombre[i], ListaCuentos.imagen[i]));
        }

        SharedPreferences dataPrefs = getSharedPreferences("data", Context.MODE_PRIVATE);
        // Mode 0, which is the default before any tap, and any value outside 1 to 3 skip every
        // sort and leave ListaCuentos order.
        int modoOrdenamiento = dataPrefs.getInt("modoOrdenamiento", 0);

        if(modoOrdenamiento == 1){
            Collections.sort(cuentos, new Comparator<Cuentos>() {
                @Override
                public int compare(Cuentos cuentos, Cuentos t1) {
                    // String.compareTo orders by UTF-16 code units, so the order is case-sensitive
                    // and accented initials sort after the plain letters.
                    return cuentos.nombre.compareTo(t1.nombre);
                }
            });
        }

        if(modoOrdenamiento == 2){
            // Zero-padded ids compare in numeric order, so "009" comes before "010"; passing t1
            // first makes the order descending, highest index first.
            final DecimalFormat df = new DecimalFormat("000");

            Collections.sort(cuentos, new Comparator<Cuentos>() {
                public int compare(Cuentos cuentos, Cuentos t1) {
                    return df.format(Integer.parseInt(t1.id)).compareTo(df.format(Integer.parseInt(cuentos.id)));
                }
            });
        }

        if(modoOrdenamiento == 3){
            // Same padding with the arguments in natural order, lowest index first, which is also
            // the order the list was built in.
            final DecimalFormat df = new DecimalFormat("000");

            Collections.sort(cuentos, new Comparator<Cuentos>() {
                public int compare(Cuentos cuentos, Cuentos t1) {
                    return df.format(Integer.parseInt(cuentos.id)).compareTo(df.format(Integer.parseInt(t1.id)));
                }
            });
        }

        if(mostrarToast) {
            // Margins are in pixels: 195 at the bottom for non-premium users and 25 for premium
            // ones, with 25 on each side.
            int marginBottom = premium ? 25 : 195;

            // Anchored to the view with id main; the text colour and the snackbars drawable
            // replace the Snackbar's default look.
            Snackbar snackbar = Snackbar.make(findViewById(R.id.main), valor, Snackbar.LENGTH_SHORT);
            snackbar.setTextColor(Color.parseColor("#012a43"));

            View snackbarLayout = snackbar.getView();
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) snackbarLayout.getLayoutParams();
            layoutParams.setMargins(25, 0, 25, marginBottom);
            snackbarLayout.setLayoutParams(layoutParams);

            Drawable background = ContextCompat.getDrawable(this, R.drawable.snackbars);
            snackbarLayout.setBackground(background);

            snackbar.show();
        }

        RecyclerView rvCuentos = findViewById(R.id.rvCuentos);
        // Always three columns, unlike the search screen where the count depends on the number of
        // results.
        rvCuentos.setLayoutManager(new GridLayoutManager(this, 3));
        // Scheduling the layout animation before swapping in a new adapter makes the rebuilt grid
        // animate on its next layout, including after each re-sort.
        rvCuentos.scheduleLayoutAnimation();
        rvCuentos.setAdapter(new CuentosAdapter(cuentos, new CuentosAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Intent intent) {
                cargarIntersticial(intent);
            }
        }));

        // Needed because this method runs again on every re-sort; without clearing, each call
        // would stack one more listener on the same RecyclerView.
        rvCuentos.clearOnScrollListeners();
        rvCuentos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Compares the pixel scroll offset with half the attached child count; with 12
                // children, any offset above 6 px shows cvSubir.
                int scrollY = recyclerView.computeVerticalScrollOffset();
                int threshold = recyclerView.getChildCount() / 2;
                if (scrollY > threshold) {
                    showButton();
                } else{
                    hideButton();
                }
            }
        });

        // Hides the progress bar that the Ordenar click showed; on the first load it is simply set
        // hidden again.
        ProgressBar progressBar = this.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Smoothly scrolls the grid back to position 0, looking the RecyclerView up by id each time.
     */
    private void scrollToTop() {
        RecyclerView rvCuentos = this.findViewById(R.id.rvCuentos);
        rvCuentos.smoothScrollToPosition(0);
    }

    /**
     * showButton and hideButton only call setVisibility when isButtonVisible disagrees with the
     * requested state.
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
     * Reads "premium" from "settings", defaulting to false, and hides the banner container only
     * when it is true.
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
     * Non-premium users only: starts MobileAds initialisation on a new thread, then builds and
     * loads the banner on the main thread once initialisation completes.
     */
    private void cargarAnuncios() {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean premium = prefs.getBoolean("premium", false);

        ContenedorAdView = findViewById(R.id.ContenedorAdView);

        if (!premium) {
            Thread threadAdMob = new Thread(() -> {
                MobileAds.initialize(CuentosActivity.this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        runOnUiThread(() -> {
                            // Marks requests child-directed, caps ad content at the G rating and
                            // registers testDevices, applied globally before the banner's first
                            // request.
                            RequestConfiguration config = new RequestConfiguration.Builder()
                                    .setTestDeviceIds(Arrays.asList(testDevices))
                                    .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                                    .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
                                    .build();
                            MobileAds.setRequestConfiguration(config);

                            // The banner is added to the container immediately, but the container
                            // is only shown from onAdLoaded.
                            adView = new AdView(CuentosActivity.this);
                            adView.setAdUnitId(getString(R.string.bannerMain));
                            adView.setAdSize(getAdSize());

                            AdRequest adRequest = new AdRequest.Builder().build();
                            adView.loadAd(adRequest);

                            ContenedorAdView.addView(adView);

                            adView.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    CuentosActivity.this.intentos = 0;
                                    Log.i("adMob", "onAdLoadedBanner");
                                    ContenedorAdView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAdFailedToLoad(LoadAdError adError) {
                                    // Reintenta la carga hasta 3 veces
                                    if (CuentosActivity.this.intentos < 3) {
                                        // Retries happen while intentos is 0, 1 or 2, so a failure
                                        // streak gets at most three retries, four loads in total;
                                        // a success resets it.
                                        CuentosActivity.this.intentos++;
                                        Log.i("adMob", adError.getMessage());

                                        // Example: a no-fill error waits 30000 ms before the same
                                        // AdRequest is sent again.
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
     * Converts the screen width in pixels to dp for the adaptive banner; 1440 px at density 3.5
     * gives 411 dp after the int cast.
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
     * Passes this activity and the story Intent to the AdManager singleton, whose listener set in
     * onCreate toggles the overlay and back handling.
     */
    public void cargarIntersticial(Intent intent) {
        AdManager.getInstance(this).cargarIntersticial(this, intent);
    }

    /**
     * adView may be null for premium users or before initialisation completes, hence the null
     * checks here and in onResume and onDestroy.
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
        // Pending retries are removed before destroy so no queued loadAd runs on a destroyed
        // banner.
        handlerReintentos.removeCallbacksAndMessages(null);

        if (adView != null) {
            adView.destroy();
        }
    }

    // Tiempo de espera antes de reintentar la carga según el código de error
    private long getRetryDelay(int errorCode) {
        // Network errors retry soonest at 2.5 s and no fill waits longest at 30 s; any unlisted
        // code waits 20 s.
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
