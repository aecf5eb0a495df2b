/*
 * Shows a launch screen that fades in the title, refreshes the stored premium flag from Google
 * Play Billing, sets up the ad manager and then hands off to the main screen. onCreate schedules
 * three timed steps on the main thread: the title fade after 250 ms, ad setup after 500 ms, and
 * the hand-off after 2000 ms for premium users or 3000 ms otherwise. The premium flag lives in the
 * "settings" preferences, which the purchase query writes and onCreate reads. The hand-off opens a
 * story directly when the launching intent carries a story id, and onDestroy cancels a pending
 * hand-off and closes the billing connection.
 */
package ivr.cuentosparadormir;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import ivr.cuentosparadormir.admob.AdManager;

public class SplashActivity extends AppCompatActivity {

    /**
     * Kept in a field so onDestroy can end the connection that inicializarCompras opens.
     */
    private BillingClient billingClient;
    /**
     * Compared with the first product id of each owned in-app purchase; the same text also serves
     * as the preferences key for the flag.
     */
    public static final String PRODUCT_ID = "premium";

    private TextView tvTitulo;
    private Typeface Oswald_Light;

    /**
     * Hand-off delay in milliseconds, set once in onCreate from the stored premium flag.
     */
    int DURACION_SPLASH;
    /**
     * Held in a field, unlike the other handlers here, so onDestroy can remove the pending
     * hand-off before it starts an activity from a destroyed screen.
     */
    private final Handler handlerIniciar = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Window window = getWindow();
        // setStatusBarColor only takes effect when the window draws the system bar backgrounds, so
        // this flag must be added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#012a43"));

        //Fuentes
        Oswald_Light = Typeface.createFromAsset(getAssets(), "fuentes/Oswald-Light.ttf");

        //TextView
        tvTitulo = findViewById(R.id.tvTitulo);

        tvTitulo.setTypeface(Oswald_Light);

        // Started before the flag is read below, but the query answers asynchronously, so what it
        // stores is meant for later reads rather than this launch's delay.
        inicializarCompras();

        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                // Only the creation of the shared instance is wanted here; the returned manager is
                // discarded.
                AdManager.getInstance(SplashActivity.this);
            }
        }, 500);

        inicializarEfectosVisuales();

        SharedPreferences preferenciasApp = getSharedPreferences("settings", MODE_PRIVATE);
        boolean premium = preferenciasApp.getBoolean("premium", false);

        // For example, a user stored as premium waits 2000 ms before iniciar runs, while everyone
        // else, including a first launch with no stored value, waits 3000 ms.
        if(premium){
            DURACION_SPLASH = 2000;
        }else {
            DURACION_SPLASH = 3000;
        }

        handlerIniciar.postDelayed(new Runnable(){
            @Override
            public void run() {
                iniciar();
            }
        }, DURACION_SPLASH);
    }

    private void inicializarEfectosVisuales(){
        // The title starts fully transparent so it stays hidden for the 250 ms before the fade
        // begins.
        tvTitulo.setAlpha(0);

        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                //Transición del TextView de 0 a 0.75 en 1 segundo
                ValueAnimator fadeAnim = ValueAnimator.ofFloat(0, 0.75F);
                fadeAnim.setDuration(1000);
                fadeAnim.addUpdateListener(updatedAnimation ->
                {
                    // The animator was built from floats, so each animated value is a Float
                    // between 0 and 0.75 that becomes the title's alpha.
                    float progress = (float) updatedAnimation.getAnimatedValue();
                    tvTitulo.setAlpha(progress);
                });

                fadeAnim.start();
            }
        }, 250);
    }

    private void iniciar(){
        // With no extras, no id, or an empty id, only MainActivity is opened; each branch finishes
        // the splash so Back never returns to it.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            String idCuento = extras.getString("idCuento");
            if(idCuento != null && !idCuento.isEmpty()){
                Log.d("Notificaciones", "ID: " + idCuento);
                // MainActivity is started first and without animation so the story screen lands on
                // top of it and Back from the story leads to the main screen instead of leaving
                // the app.
                Intent intentMain = new Intent(this, MainActivity.class);
                intentMain.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intentMain);
                Intent intent = new Intent(this, CuentoActivity.class);
                intent.putExtra("idCuento", idCuento);
                intent.putExtra("notificacion", "true");
                startActivity(intent);
                finish();
            }else{
                Log.d("Notificaciones", "SIN ID");
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }else{
            Log.d("Notificaciones", "SIN EXTRAS");
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void inicializarCompras(){
        SharedPreferences preferenciasApp = getSharedPreferences("settings", MODE_PRIVATE);
        // One editor is shared by every callback below; each write is applied on its own.
        final SharedPreferences.Editor editor = preferenciasApp.edit();

        // Crear billingClient launcher
        final BillingClient billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener((billingResult, purchases) -> {
                }).build();

        this.billingClient = billingClient;

        // Conectarse a Google play
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                // Any setup result other than OK leaves the stored flag as it was.
                if(responseCode == BillingClient.BillingResponseCode.OK){
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build(),
                            (resultCode, purchaseList) -> {
                                int response = resultCode.getResponseCode();
                                if(response == BillingClient.BillingResponseCode.OK){
                                    // A non-empty list sets the flag only when a matching
                                    // purchased item is found; it never clears it, so a list
                                    // without one leaves the old value in place.
                                    if (!purchaseList.isEmpty()) {
                                        for (Purchase purchase: purchaseList){
                                            // Only the first product of each purchase is checked.
                                            String idCompra = purchase.getProducts().get(0);
                                            if(idCompra.equals(PRODUCT_ID)
                                                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){    //Se ha comprado el producto
                                                Log.d("inAppPurchase", "USUARIO PREMIUM");
                                                editor.putBoolean("premium", true).apply();
                                            }
                                        }
                                    }else{      //No se ha comprado el producto
                                        // An empty list with an OK response is the one case that
                                        // stores false.
                                        Log.d("inAppPurchase", "USUARIO NORMAL");
                                        editor.putBoolean("premium", false).apply();
                                    }
                                }
                            }
                    );
                }
            }

            // A dropped connection is not retried; the flag simply keeps its last stored value.
            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Passing null removes every pending callback and message of this handler, which here is
        // only the delayed hand-off.
        handlerIniciar.removeCallbacksAndMessages(null);

        if(billingClient != null){
            billingClient.endConnection();
        }
    }
}
