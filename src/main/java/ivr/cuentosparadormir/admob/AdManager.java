package ivr.cuentosparadormir.admob;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import ivr.cuentosparadormir.R;

/**
 * Shared interstitial gate. Every story tap passes its intent through cargarIntersticial, and the
 * copy path of CuentoActivity uses forzarIntersticial. One interstitial is kept preloaded, and it
 * is replaced each time one is shown.
 */
public class AdManager {

    private static AdManager instancia;

    /**
     * The application context, so the single instance never holds on to an activity.
     */
    private final Context context;

    /**
     * The preloaded interstitial, or null while none is ready. It is cleared as soon as it is
     * shown, because an interstitial can only be shown once.
     */
    private InterstitialAd intersticial;

    /**
     * Set by the screen in front. It is told when an interstitial starts and stops loading on
     * demand, so that screen can show its loading overlay and block back.
     */
    private AdManagerListener listener;

    public interface AdManagerListener {
        void onCargando(boolean cargando);
    }

    /**
     * The first call creates the instance with that context's application context. Later calls
     * ignore the argument.
     */
    public static synchronized AdManager getInstance(Context context) {
        if (instancia == null) {
            instancia = new AdManager(context.getApplicationContext());
        }
        return instancia;
    }

    /**
     * Premium users never see interstitials, so neither the SDK is started nor one preloaded.
     */
    private AdManager(Context context) {
        this.context = context;

        boolean premium = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("premium", false);
        if (!premium) {
            MobileAds.initialize(context, initializationStatus -> precargarIntersticial());
        }
    }

    /**
     * Replaces the previous listener, so only the last screen that set it is told.
     */
    public void setAdManagerListener(AdManagerListener listener) {
        this.listener = listener;
    }

    //Método utilizado para mostrar un intersticial antes de abrir el intent
    public void cargarIntersticial(Activity activity, Intent intent) {
        // The flag is read on every call, so a purchase made after the instance was created
        // takes effect at once.
        boolean premium = activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("premium", false);
        if (premium) {
            activity.startActivity(intent);
            return;
        }

        if (intersticial != null) {
            InterstitialAd anuncio = intersticial;
            intersticial = null;
            mostrarIntersticial(activity, intent, anuncio);
            return;
        }

        // No interstitial is ready, so one is loaded now while the screen shows its overlay. If
        // the load fails, the intent is started without an ad.
        avisarCargando(true);
        InterstitialAd.load(context, context.getString(R.string.intersticialMain), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        Log.i("adMob", "onAdLoadedIntersticial");
                        avisarCargando(false);
                        mostrarIntersticial(activity, intent, interstitialAd);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.i("adMob", loadAdError.getMessage());
                        avisarCargando(false);
                        activity.startActivity(intent);
                    }
                });
    }

    /**
     * Shows the ready interstitial now and returns it, so the caller can attach its own
     * FullScreenContentCallback. With none ready it throws IllegalStateException.
     */
    public InterstitialAd forzarIntersticial(Activity activity) {
        if (intersticial == null) {
            throw new IllegalStateException("No hay ningún intersticial cargado");
        }
        InterstitialAd anuncio = intersticial;
        intersticial = null;
        anuncio.show(activity);
        precargarIntersticial();
        return anuncio;
    }

    /**
     * Shows the interstitial and starts the intent when it is dismissed or fails to show. The
     * next interstitial is preloaded straight away.
     */
    private void mostrarIntersticial(Activity activity, Intent intent, InterstitialAd anuncio) {
        anuncio.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d("adMob", "Ad dismissed fullscreen content.");
                activity.startActivity(intent);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                Log.e("adMob", "Ad failed to show fullscreen content.");
                activity.startActivity(intent);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                Log.d("adMob", "Ad showed fullscreen content.");
            }
        });
        anuncio.show(activity);
        precargarIntersticial();
    }

    //Método utilizado para dejar un intersticial listo para el siguiente uso
    private void precargarIntersticial() {
        InterstitialAd.load(context, context.getString(R.string.intersticialMain), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        Log.i("adMob", "onAdLoadedIntersticial");
                        intersticial = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Nothing is retried here. The next cargarIntersticial loads on demand.
                        Log.i("adMob", loadAdError.getMessage());
                    }
                });
    }

    private void avisarCargando(boolean cargando) {
        if (listener != null) {
            listener.onCargando(cargando);
        }
    }
}
