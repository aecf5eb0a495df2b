/*
 * Runs the home screen of a bedtime-story app. It fills four story rows and a story-of-the-day
 * card from the static ListaCuentos arrays, opens every story through AdManager's interstitial
 * flow, and hosts a side drawer for rating, sharing, feedback, settings and the premium purchase.
 * onCreate builds the UI, starts the billing connection and schedules a daily reminder alarm, then
 * after one second asks for the notification permission and ad consent, which in turn may load a
 * banner. Each onResume re-checks unacknowledged purchases, hides the banner for premium users,
 * polls an update server on a background thread and counts uses toward an in-app review prompt.
 * The "settings" and "data" SharedPreferences files are the shared state: the premium flag written
 * after a purchase drives every ad and menu decision, and the first-run and alarm-time keys drive
 * reminder scheduling.
 */
package ivr.cuentosparadormir;

import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.common.collect.ImmutableList;
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;
import com.smarteist.autoimageslider.IndicatorView.draw.controller.DrawController;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;

import ivr.cuentosparadormir.adapters.RecientesAdapter;
import ivr.cuentosparadormir.adapters.RecomendadosAdapter;
import ivr.cuentosparadormir.adapters.SliderAdapter;
import ivr.cuentosparadormir.admob.AdManager;
import ivr.cuentosparadormir.modelos.Cuentos;
import ivr.cuentosparadormir.notificaciones.AlarmReceiver;
import ivr.cuentosparadormir.notificaciones.DeviceBootReceiver;
import ivr.cuentosparadormir.recomendadas.AppsRecomendadasActivity;
import ivr.cuentosparadormir.strings.ListaCuentos;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Single activity that owns all home-screen state. The fields below are shared between UI
 * listeners, the ad, billing and update callbacks, and the lifecycle methods, so a field set in
 * one of them is often read in another.
 */
public class MainActivity extends AppCompatActivity {
    private TextView tvTitulo, tvMasLeidos, tvMasLeidos2, tvTituloCDD, tvTextoCDD, tvCDD1, tvCDD2, tvColeccion, tvColeccion2, tvRecientes, tvRecientes2, tvVerTodos;
    private EditText etBuscar;
    private CardView Buscar, Menu;
    /**
     * Application context kept in a static field by onCreate so that the static comprobarConexion
     * can reach the connectivity service; calling that method before any onCreate has run would
     * find it null.
     */
    private static Context context;
    private View view;
    private Intent intent;
    SliderView sliderView;
    /**
     * Reassigned with a brand-new list by each row builder in turn, so the slider, the two
     * horizontal rows and the recent list each receive their own list object.
     */
    private List<Cuentos> cuentos;
    /**
     * Lets the update sheet appear at most once per activity instance: the background check clears
     * it before posting the sheet, and the sheet's dismiss buttons clear it again.
     */
    private boolean actualizar = true;
    /**
     * Counts onResume calls in this instance; solicitarReview increments it and only asks for a
     * review on even counts, so at most on every second return to this screen.
     */
    public int usos = 0;
    private Typeface Oswald_Light, Oswald, Roboto, Quicksand_Regular, Beiruti_Light, Roboto_Medium, Roboto_Bold;
    /**
     * estadoBuscar is true while the search field replaces the title. onBack gates the back key;
     * it stays false until the loading overlay is hidden, either by the startup delay in
     * cargarCuentos or by the AdManager listener reporting that loading ended.
     */
    private boolean estadoBuscar = false, onBack = false;
    private LinearLayout Loading, OpcionPremium;
    private FrameLayout ContenedorAdView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private NavigationView navigationView;
    private Uri url;
    private AdView adView;
    /**
     * Banner load retries used so far; reset to zero on a successful load and capped at three in
     * onAdFailedToLoad.
     */
    int intentos = 0;
    /**
     * Posts delayed banner retries; kept in a field so onDestroy can remove any retry that is
     * still pending.
     */
    private final Handler handlerReintentos = new Handler();
    private BillingClient billingClient;
    /**
     * Filled only when the user taps the premium option; launchPurchaseFlow is always given its
     * first element.
     */
    List<ProductDetails> productDetailsList;
    /**
     * Product id of the one-time in-app purchase that unlocks premium, used to query its details
     * before the purchase flow can start.
     */
    public static final String PRODUCT_ID = "premium";
    /**
     * Device ids handed to the ads request configuration as test devices.
     */
    private String[] testDevices = new String[]{
            "46C617032C6BC99FB3043884A9D01D8F", "4083F0D65C4B34D6FDF8F2AF5B8B71A6", "1977C94E715CEE283731B90378E7618F",
            "F8128E4FAE0FD08B787F69A4A0CF183A", "09029E6FCE99953A037DD6D73FAE493B", "CDA547DD5BE51FE15C5BCAD375C4B43C",
            "2D13BD89B68E47F65AEF040CF0F1B6A4"};
    /**
     * Set by the first call to initializeMobileAdsSdk. Consent can report that ads are allowed
     * both synchronously and from its callback, and this flag keeps the banner setup from running
     * twice.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * Kept in a field because the consent-form callback reads canRequestAds from it after the
     * asynchronous update has finished.
     */
    private ConsentInformation consentInformation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Portrait is forced at runtime; getAdSize later computes the adaptive banner width for
        // the current orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        view = getWindow().getDecorView().findViewById(android.R.id.content);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#012a43"));
        context = getApplicationContext();

        // Fonts are created once here and reused by the drawer header, the dialogs and the update
        // sheet, so they must exist before inicializarMenu and any later popup runs.
        Oswald_Light = Typeface.createFromAsset(getAssets(), "fuentes/Oswald-Light.ttf");
        Oswald = Typeface.createFromAsset(getAssets(), "fuentes/Oswald.otf");
        Roboto = Typeface.createFromAsset(getAssets(), "fuentes/Roboto.ttf");
        Roboto_Medium = Typeface.createFromAsset(getAssets(), "fuentes/Roboto-Medium.ttf");
        Roboto_Bold = Typeface.createFromAsset(getAssets(), "fuentes/Roboto-Bold.ttf");
        Quicksand_Regular = Typeface.createFromAsset(getAssets(), "fuentes/Quicksand-Regular.ttf");
        Beiruti_Light = Typeface.createFromAsset(getAssets(), "fuentes/Beiruti-Light.ttf");

        tvTitulo = findViewById(R.id.tvTitulo);
        etBuscar = findViewById(R.id.etBuscar);
        tvMasLeidos = findViewById(R.id.tvMasLeidos);
        tvMasLeidos2 = findViewById(R.id.tvMasLeidos2);
        tvTituloCDD = findViewById(R.id.tvTituloCDD);
        tvTextoCDD = findViewById(R.id.tvTextoCDD);
        tvCDD1 = findViewById(R.id.tvCDD1);
        tvCDD2 = findViewById(R.id.tvCDD2);
        tvColeccion = findViewById(R.id.tvColeccion);
        tvColeccion2 = findViewById(R.id.tvColeccion2);
        tvRecientes = findViewById(R.id.tvRecientes);
        tvRecientes2 = findViewById(R.id.tvRecientes2);
        tvVerTodos = findViewById(R.id.tvVerTodos);

        tvTitulo.setTypeface(Oswald_Light);
        etBuscar.setTypeface(Oswald_Light);
        tvMasLeidos.setTypeface(Oswald_Light);
        tvMasLeidos2.setTypeface(Quicksand_Regular);
        tvTituloCDD.setTypeface(Oswald_Light);
        tvTextoCDD.setTypeface(Quicksand_Regular);
        tvCDD1.setTypeface(Oswald_Light);
        tvCDD2.setTypeface(Oswald_Light);
        tvColeccion.setTypeface(Oswald_Light);
        tvColeccion2.setTypeface(Quicksand_Regular);
        tvRecientes.setTypeface(Oswald_Light);
        tvRecientes2.setTypeface(Quicksand_Regular);
        tvVerTodos.setTypeface(Oswald_Light);

        Loading = findViewById(R.id.Loading);
        // The overlay stays up until cargarCuentos' delayed runnable or the AdManager listener
        // hides it; while it shows, the back key is ignored because onBack is still false.
        Loading.setVisibility(View.VISIBLE);

        // Billing starts before the drawer is built, but the premium option's click listener is
        // only attached when the asynchronous product query answers, and by then inicializarMenu
        // has assigned OpcionPremium.
        inicializarCompras();

        inicializarMenu();

        //Solicitando los permisos para las notificaciones en Android 13 y superiores
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs one second after onCreate so the home screen is shown first;
                // solicitarPermisos chains into the ad consent request, so no banner can load
                // earlier than this.
                solicitarPermisos();
            }
        }, 1000);

        //Cargando las notificaciones de la aplicación
        cargarNotificaciones();

        //Cargando los contenidos visuales de la aplicación
        cargarCuentos();

        // Search runs from the keyboard's search or done action. A blank or whitespace-only query,
        // such as three spaces, only shows a toast and keeps focus; otherwise the trimmed text
        // goes to BusquedaActivity under the key busqueda. Returning true consumes the action so
        // the keyboard does not also treat it.
        etBuscar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (etBuscar.getText().toString().trim().equals("")) {
                        etBuscar.requestFocus();
                        Toast.makeText(view.getContext(), "Introduce una búsqueda válida", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent b = new Intent(view.getContext(), BusquedaActivity.class);
                        b.putExtra("busqueda", etBuscar.getText().toString().trim());
                        startActivity(b);
                        // Collapses the search bar again, since estadoBuscar is still true. Buscar
                        // is assigned a few lines below, but this listener only fires after
                        // onCreate has finished, so the field is set by then.
                        Buscar.performClick();
                    }
                    return true;
                }
                return false;
            }
        });

        Buscar = findViewById(R.id.Buscar);
        // Toggles between the title and the search field. Both branches clear the text and focus
        // first; opening shows the close icon, focuses the field and asks for the soft keyboard,
        // while closing restores the title and hides the keyboard through the tapped view's window
        // token.
        Buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView ivBuscar = findViewById(R.id.ivBuscar);
                etBuscar.setText("");
                etBuscar.clearFocus();
                if (estadoBuscar) {
                    estadoBuscar = false;
                    tvTitulo.setVisibility(View.VISIBLE);
                    ivBuscar.setImageResource(R.drawable.img_buscar);
                    etBuscar.setVisibility(View.GONE);
                    InputMethodManager in = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } else {
                    estadoBuscar = true;
                    tvTitulo.setVisibility(View.GONE);
                    ivBuscar.setImageResource(R.drawable.ico_cerrar);
                    etBuscar.setVisibility(View.VISIBLE);
                    etBuscar.requestFocus();
                    InputMethodManager in = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.showSoftInput(etBuscar, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        CardView cvCuentoDelDia = findViewById(R.id.cvCuentoDelDia);
        // Opens the story of the day chosen by cargarCuentoDia. The stored id is one-based, so it
        // is sent as idCuento - 1; with the default 90 the extra is the string 89. The story opens
        // through cargarIntersticial like every other story tap.
        cvCuentoDelDia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = getSharedPreferences("data", Context.MODE_PRIVATE);
                int idCuento = preferences.getInt("idUltimoCuento", 90);
                Intent i = new Intent(MainActivity.this, CuentoActivity.class);
                i.putExtra("idCuento", "" + (idCuento - 1));
                cargarIntersticial(i);
            }
        });

        CardView VerTodo = findViewById(R.id.VerTodo);
        VerTodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MainActivity.this, CuentosActivity.class);
                startActivity(i);
            }
        });

        // While AdManager reports that it is loading, the overlay shows, search hides and back is
        // blocked; when loading ends all three revert. The callback may arrive off the main
        // thread, so the view changes are posted to the UI thread.
        AdManager.getInstance(this).setAdManagerListener(cargando -> {
            runOnUiThread(() -> {
                onBack = !cargando;
                Loading.setVisibility(cargando ? View.VISIBLE : View.GONE);
                Buscar.setVisibility(cargando ? View.GONE : View.VISIBLE);
            });
        });

        // Back closes an open drawer first. Otherwise it finishes the activity only when onBack is
        // true, so during the startup delay or an interstitial load the press does nothing at all.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (drawerLayout.isOpen()) {
                    drawerLayout.close();
                    return;
                } else {
                    if (onBack) {
                        finish();
                    }
                }
            }
        });

        //Inicializando el botón para abrir el menú lateral
        Menu = findViewById(R.id.Menu);
        // Opens the drawer from the start edge; every option inside it is wired in
        // inicializarMenu.
        Menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
    }

    //Método utilizado para inicializar el menú lateral de la aplicación
    private void inicializarMenu() {
        drawerLayout = findViewById(R.id.drawerLayout);
        // The toggle is built without a toolbar; syncState is called once so its indicator matches
        // the drawer's current position.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.app_name, R.string.app_name);
        actionBarDrawerToggle.syncState();
        navigationView = findViewById(R.id.navigationView);
        // A null tint list leaves the menu icons in their own colors instead of tinting them.
        navigationView.setItemIconTintList(null);

        // All drawer options live inside the header view rather than as menu items, so each row is
        // looked up in the header and given its own click listener.
        final View headerView = navigationView.getHeaderView(0);
        final TextView tvTitulo = headerView.findViewById(R.id.tvTitulo);
        final TextView tvPremium = headerView.findViewById(R.id.tvPremium);
        final TextView tvOpcionPremium = headerView.findViewById(R.id.tvOpcionPremium);
        final TextView tvOpcionCalificar = headerView.findViewById(R.id.tvOpcionCalificar);
        final TextView tvOpcionCompartir = headerView.findViewById(R.id.tvOpcionCompartir);
        final TextView tvOpcionRecomendadas = headerView.findViewById(R.id.tvOpcionRecomendadas);
        final TextView tvOpcionSugerencia = headerView.findViewById(R.id.tvOpcionSugerencia);
        final TextView tvOpcionProblema = headerView.findViewById(R.id.tvOpcionProblema);
        final TextView tvOpcionAjustes = headerView.findViewById(R.id.tvOpcionAjustes);
        final TextView tvOpcionPolitica = headerView.findViewById(R.id.tvOpcionPolitica);
        final TextView tvOpcionTerminos = headerView.findViewById(R.id.tvOpcionTerminos);
        final TextView tvVersion = headerView.findViewById(R.id.tvVersion);
        final TextView tvIVR = headerView.findViewById(R.id.tvIVR);

        tvTitulo.setTypeface(Oswald_Light);
        tvPremium.setTypeface(Roboto);
        tvOpcionPremium.setTypeface(Roboto);
        tvOpcionCalificar.setTypeface(Roboto);
        tvOpcionCompartir.setTypeface(Roboto);
        tvOpcionRecomendadas.setTypeface(Roboto);
        tvOpcionSugerencia.setTypeface(Roboto);
        tvOpcionProblema.setTypeface(Roboto);
        tvOpcionAjustes.setTypeface(Roboto);
        tvOpcionPolitica.setTypeface(Roboto);
        tvOpcionTerminos.setTypeface(Roboto);
        tvVersion.setTypeface(Roboto);
        tvIVR.setTypeface(Roboto);

        // Fixed text, not read from the build; the same label is copied into the body of both
        // feedback emails below.
        tvVersion.setText("Versión: 1.6.8");

        LinearLayout OpcionCalificar = headerView.findViewById(R.id.OpcionCalificar);
        // Opens the app's store page only when comprobarConexion reports a validated connection,
        // otherwise shows a toast. In both cases the drawer close is posted 250 ms later rather
        // than done immediately, the same pattern used by the other rows.
        OpcionCalificar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (comprobarConexion()) {
                    url = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                    intent = new Intent(Intent.ACTION_VIEW, url);
                    startActivity(intent);
                } else {
                    Toast.makeText(MainActivity.this, "No hay conexión a Internet", Toast.LENGTH_SHORT).show();
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.close();
                    }
                }, 250);
            }
        });

        final LinearLayout OpcionCompartir = headerView.findViewById(R.id.OpcionCompartir);
        OpcionCompartir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabled until the delayed capture below finishes, so repeated taps cannot stack
                // several popups and share sheets; it is re-enabled on both the success and the
                // failure path.
                OpcionCompartir.setEnabled(false);

                LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                // The share card is inflated from its own layout, measured with unspecified specs
                // to get its natural size, and set fully transparent, so the popup can lay it out
                // without the user seeing it.
                View popupView = inflater.inflate(R.layout.screenshot_app, null);

                popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                popupView.setAlpha(0);

                final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                // The focusable popup is shown only so the card is attached and drawable; 400 is a
                // vertical offset in pixels from the bottom.
                popup.showAtLocation(v, Gravity.BOTTOM, 0, 400);

                ImageView ivBadgeCaptura = popupView.findViewById(R.id.ivBadgeCaptura);
                TextView tvLogoCaptura = popupView.findViewById(R.id.tvLogoCaptura);
                TextView tvTextoCaptura = popupView.findViewById(R.id.tvTextoCaptura);
                tvLogoCaptura.setTypeface(Oswald_Light);
                tvTextoCaptura.setTypeface(Roboto);
                // The card reuses the drawer header's title text as its logo text.
                tvLogoCaptura.setText(tvTitulo.getText().toString());
                tvTextoCaptura.setText("Descarga desde Google Play:");
                ivBadgeCaptura.setImageResource(R.drawable.googleplay);

                final RelativeLayout tarjetaCompartir = popupView.findViewById(R.id.tarjetaCompartir);
                final ImageView ivCaptura = popupView.findViewById(R.id.ivCaptura);

                // After 500 ms, giving the popup time to lay out, the card is drawn into an ARGB
                // bitmap of its measured size, written as a quality-100 JPEG named screenshot.jpg
                // in the external cache, and shared through a content URI together with a text
                // message. Any exception, such as a failed write, ends in a toast; the popup is
                // dismissed, the option re-enabled and the drawer closed either way.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap returnedBitmap = Bitmap.createBitmap(tarjetaCompartir.getMeasuredWidth(), tarjetaCompartir.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(returnedBitmap);
                        tarjetaCompartir.draw(canvas);
                        ivCaptura.setImageBitmap(returnedBitmap);

                        BitmapDrawable drawable = (BitmapDrawable) ivCaptura.getDrawable();
                        Bitmap bitmap = drawable.getBitmap();
                        try {
                            File file = new File(getApplicationContext().getExternalCacheDir(), File.separator + "screenshot.jpg");
                            FileOutputStream fOut = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                            fOut.flush();
                            fOut.close();
                            // Passing false as the second argument makes the file readable by
                            // everyone, not only its owner, alongside the URI permission grants
                            // below.
                            file.setReadable(true, false);
                            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // getUriForFile throws IllegalArgumentException when the authority or
                            // the file location is not configured for the provider, and that case
                            // ends in the catch toast.
                            Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), "com.IVR.cuentosparadormir.provider", file);
                            intent.putExtra(Intent.EXTRA_TEXT, "Cuentos para dormir disponible en Google Play: https://bit.ly/cuentos-app-example");
                            intent.putExtra(Intent.EXTRA_STREAM, photoURI);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("image/jpg");
                            Intent chooser = Intent.createChooser(intent, "Compartir imagen");

                            // Each activity the package manager resolves for the chooser intent is
                            // granted read and write access to the URI explicitly, in addition to
                            // the read flag set on the inner intent.
                            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);

                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            startActivity(chooser);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(MainActivity.this, "No se ha podido compartir la imagen", Toast.LENGTH_SHORT).show();
                        }

                        popup.dismiss();
                        OpcionCompartir.setEnabled(true);
                        drawerLayout.close();
                    }
                }, 500);
            }
        });

        // Opens the recommended-apps screen; as with the other navigation rows, the drawer closes
        // 250 ms after the activity is started.
        LinearLayout OpcionRecomendadas = headerView.findViewById(R.id.OpcionRecomendadas);
        OpcionRecomendadas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, AppsRecomendadasActivity.class);
                startActivity(i);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.close();
                    }
                }, 250);
            }
        });

        // Builds a feedback email to a fixed address. The body is the version label, a newline,
        // then either Premium plus a blank line when the header reads Premium or just a newline,
        // then a tilde; a free user gets the version line, two newlines and ~. Without a way to
        // handle the chooser, ActivityNotFoundException becomes a toast.
        LinearLayout OpcionSugerencia = headerView.findViewById(R.id.OpcionSugerencia);
        OpcionSugerencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String aviso = "";
                if (tvPremium.getText().toString().equals("Premium")) {
                    aviso = "Premium\n\n";
                } else {
                    aviso = "\n";
                }
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"contacto@example.com"});
                email.putExtra(Intent.EXTRA_SUBJECT, "Sugerencia para " + getResources().getString(R.string.app_name));
                email.putExtra(Intent.EXTRA_TEXT, tvVersion.getText().toString() + "\n" + aviso + "~");
                try {
                    startActivity(Intent.createChooser(email, "Selecciona tu servicio de correo..."));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(MainActivity.this, "No hay clientes de correo instaladas", Toast.LENGTH_SHORT).show();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.close();
                    }
                }, 250);
            }
        });

        // Same email as the suggestion row, differing only in the subject prefix; premium status
        // is again taken from the header label text set at the end of this method.
        LinearLayout OpcionProblema = headerView.findViewById(R.id.OpcionProblema);
        OpcionProblema.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String aviso = "";
                if (tvPremium.getText().toString().equals("Premium")) {
                    aviso = "Premium\n\n";
                } else {
                    aviso = "\n";
                }
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"contacto@example.com"});
                email.putExtra(Intent.EXTRA_SUBJECT, "Problema con " + getResources().getString(R.string.app_name));
                email.putExtra(Intent.EXTRA_TEXT, tvVersion.getText().toString() + "\n" + aviso + "~");
                try {
                    startActivity(Intent.createChooser(email, "Selecciona tu servicio de correo..."));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(MainActivity.this, "No hay clientes de correo instaladas", Toast.LENGTH_SHORT).show();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.close();
                    }
                }, 250);
            }
        });

        LinearLayout OpcionAjustes = headerView.findViewById(R.id.OpcionAjustes);
        OpcionAjustes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, AjustesActivity.class);
                startActivity(i);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.close();
                    }
                }, 250);
            }
        });

        // The privacy policy opens in a browser and the catch turns a missing browser into a
        // toast. This listener and the terms one sit on the text views themselves, not on a row
        // layout.
        tvOpcionPolitica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    url = Uri.parse("https://apps.example/apps/cuentosparadormir/es");
                    intent = new Intent(Intent.ACTION_VIEW, url);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "No se ha encontrado ningún navegador instalado", Toast.LENGTH_SHORT).show();
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.close();
                    }
                }, 250);
            }
        });

        tvOpcionTerminos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, TerminosActivity.class);
                startActivity(i);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.close();
                    }
                }, 250);
            }
        });

        OpcionPremium = headerView.findViewById(R.id.OpcionPremium);
        ImageView ivPremium = headerView.findViewById(R.id.ivPremium);

        // The header reflects the stored premium flag only when built. After a purchase,
        // handlePurchase restarts the activity, which rebuilds the header in its premium form:
        // badge visible, buy option hidden.
        boolean premium = getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("premium", false);
        if (premium) {
            tvPremium.setText("Premium");
            ivPremium.setVisibility(View.VISIBLE);
            OpcionPremium.setVisibility(View.GONE);
        } else {
            tvPremium.setText("Freemium");
            ivPremium.setVisibility(View.GONE);
            OpcionPremium.setVisibility(View.VISIBLE);
        }
    }

    //Método utilizado para cargar el contenido de la aplicación
    public void cargarCuentos() {
        // Premium users wait 500 ms before the overlay lifts and free users 1750 ms. The four rows
        // and the daily card are built synchronously in the meantime, each row replacing the
        // shared cuentos list with its own before handing it to its adapter.
        boolean premium = getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("premium", false);
        int tiempo = 0;
        if (premium) {
            tiempo = 500;
        } else {
            tiempo = 1750;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Hiding the overlay also enables the back key and shows search, the same state
                // the AdManager listener sets when loading ends.
                onBack = true;
                Loading.setVisibility(View.GONE);
                Buscar.setVisibility(View.VISIBLE);
            }
        }, tiempo);
        cargarSlider();
        cargarMasLeidos();
        cargarCuentoDia();
        cargarColeccion();
        cargarRecientes();

        // The header image collapses 750 ms in, after layout has given it a height to animate
        // from.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                contraer();
            }
        }, 750);

        // compraExitosa is only set by handlePurchase just before it restarts the activity, so the
        // thank-you dialog appears on the first load after a purchase; mostrarAgradecimiento
        // clears the flag so it is not shown again.
        SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean compraExitosa = preferences.getBoolean("compraExitosa", false);
        if (compraExitosa) {
            mostrarAgradecimiento();
        }
    }

    /**
     * Animates ivImagen1's layout height from its current pixel height down to zero over one
     * second, writing each value back into its layout params; an image 300 px tall is about 150 px
     * at the halfway point. If it has not been laid out yet, getHeight is 0 and nothing visible
     * changes.
     */
    private void contraer() {
        final ImageView ivImagen1 = findViewById(R.id.ivImagen1);
        ValueAnimator anim = ValueAnimator.ofInt(ivImagen1.getHeight(), 0);
        anim.setDuration(1000);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = ivImagen1.getLayoutParams();
                layoutParams.height = val;
                ivImagen1.setLayoutParams(layoutParams);
            }
        });
        anim.start();
    }

    private void mostrarAgradecimiento() {
        // The flag is cleared before the dialog is built, so the thank-you message cannot repeat
        // on a later load even if the dialog is dismissed at once.
        getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("compraExitosa", false).apply();
        abrirPopUp();
    }

    /**
     * Thank-you dialog for a new premium purchase. Fonts and texts are applied to the inflated
     * view after show; the close card, the OK card and the back key each cancel the dialog.
     */
    private void abrirPopUp() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        View mView = getLayoutInflater().inflate(R.layout.popup_premium, null);
        mBuilder.setView(mView);
        final AlertDialog dialog = mBuilder.create();
        dialog.show();

        TextView tvTitulo = mView.findViewById(R.id.tvTitulo);
        TextView tvTexto1 = mView.findViewById(R.id.tvTexto1);
        TextView tvBeneficio1 = mView.findViewById(R.id.tvBeneficio1);
        TextView tvBeneficio2 = mView.findViewById(R.id.tvBeneficio2);
        TextView tvBeneficio3 = mView.findViewById(R.id.tvBeneficio3);
        TextView tvBoton = mView.findViewById(R.id.tvBoton);

        tvTitulo.setTypeface(Oswald);
        tvTexto1.setTypeface(Beiruti_Light);
        tvBeneficio1.setTypeface(Beiruti_Light);
        tvBeneficio2.setTypeface(Beiruti_Light);
        tvBeneficio3.setTypeface(Beiruti_Light);
        tvBoton.setTypeface(Oswald);

        tvTitulo.setText("¡ MUCHAS GRACIAS !");
        tvTexto1.setText("Tu compra nos ayuda a seguir mejorando la aplicación. Ahora podrás disfrutar de todos los siguientes beneficios:");
        tvBeneficio1.setText("Contenido sin anuncios.");
        tvBeneficio2.setText("Soporte prioritario.");
        tvBeneficio3.setText("Prioridad en actualizaciones.");
        tvBoton.setText("ENTENDIDO");

        CardView cvCerrar = mView.findViewById(R.id.cvCerrar);
        cvCerrar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        CardView cvBoton = mView.findViewById(R.id.cvBoton);
        cvBoton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                // Back cancels the dialog, but the listener returns false, so the key event still
                // continues to the dialog's own handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    arg0.cancel();
                }
                return false;
            }
        });
    }

    //Método utilizado para inicializar el slider de la página principal de la aplicación
    private void cargarSlider() {
        // Picks ten distinct indexes across the whole ListaCuentos.nombre range. A draw equal to
        // an earlier one decrements i, so the outer loop draws that slot again; if slot 3 repeats
        // slot 1 it is redrawn until it differs. The loop can only finish when the list holds at
        // least ten stories.
        int aux = ListaCuentos.nombre.length;
        int[] random = new int[10];

        random[0] = (int) (Math.random() * aux);
        for (int i = 1; i < 10; i++) {
            random[i] = (int) (Math.random() * aux);
            for (int j = 0; j < i; j++) {
                if (random[i] == random[j]) {
                    i--;
                }
            }
        }

        // Each slider item's id is its zero-based array index as text, paired with that index's
        // name and image.
        cuentos = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            cuentos.add(new Cuentos(random[i] + "", ListaCuentos.nombre[random[i]], ListaCuentos.imagen[random[i]]));
        }

        // Item taps hand back an already-built Intent, which goes through cargarIntersticial like
        // every other story tap on this screen.
        SliderAdapter adapter = new SliderAdapter(cuentos, new SliderAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Intent i) {
                cargarIntersticial(i);
            }
        });

        sliderView = findViewById(R.id.imageSlider);
        sliderView.setSliderAdapter(adapter);
        sliderView.setIndicatorAnimation(IndicatorAnimationType.THIN_WORM);
        sliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
        sliderView.setAutoCycleDirection(SliderView.AUTO_CYCLE_DIRECTION_RIGHT);
        sliderView.setIndicatorSelectedColor(Color.WHITE);
        sliderView.setIndicatorUnselectedColor(Color.GRAY);
        sliderView.setIndicatorMargins(0, 0, 0, 50);
        // Auto-cycles to the right every five seconds; tapping an indicator dot jumps straight to
        // that page.
        sliderView.setScrollTimeInSec(5);
        sliderView.startAutoCycle();

        sliderView.setOnIndicatorClickListener(new DrawController.ClickListener() {
            @Override
            public void onIndicatorClicked(int position) {
                sliderView.setCurrentPagePosition(position);
            }
        });
    }

    //Método utilizado para inicializar la lista de Más Leídos de la página principal
    private void cargarMasLeidos() {
        // Draws ten distinct numbers from 0 to 19 with the same redraw-on-duplicate loop, then
        // maps each through the switch to a fixed story index: drawing 0 shows story 48 and
        // drawing 15 shows story 2. Math.random is below 1, so the cast never yields 20 or more
        // and every draw hits a case.
        int[] random = new int[10];

        random[0] = (int) (Math.random() * 20);
        for (int i = 1; i < 10; i++) {
            random[i] = (int) (Math.random() * 20);
            for (int j = 0; j < i; j++) {
                if (random[i] == random[j]) {
                    i--;
                }
            }
        }

        cuentos = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            switch (random[i]) {
                case 0:
                    cuentos.add(new Cuentos("48", ListaCuentos.nombre[48], ListaCuentos.imagen[48]));
                    break;
                case 1:
                    cuentos.add(new Cuentos("59", ListaCuentos.nombre[59], ListaCuentos.imagen[59]));
                    break;
                case 2:
                    cuentos.add(new Cuentos("92", ListaCuentos.nombre[92], ListaCuentos.imagen[92]));
                    break;
                case 3:
                    cuentos.add(new Cuentos("75", ListaCuentos.nombre[75], ListaCuentos.imagen[75]));
                    break;
                case 4:
                    cuentos.add(new Cuentos("37", ListaCuentos.nombre[37], ListaCuentos.imagen[37]));
                    break;
                case 5:
                    cuentos.add(new Cuentos("62", ListaCuentos.nombre[62], ListaCuentos.imagen[62]));
                    break;
                case 6:
                    cuentos.add(new Cuentos("20", ListaCuentos.nombre[20], ListaCuentos.imagen[20]));
                    break;
                case 7:
                    cuentos.add(new Cuentos("61", ListaCuentos.nombre[61], ListaCuentos.imagen[61]));
                    break;
                case 8:
                    cuentos.add(new Cuentos("70", ListaCuentos.nombre[70], ListaCuentos.imagen[70]));
                    break;
                case 9:
                    cuentos.add(new Cuentos("91", ListaCuentos.nombre[91], ListaCuentos.imagen[91]));
                    break;
                case 10:
                    cuentos.add(new Cuentos("26", ListaCuentos.nombre[26], ListaCuentos.imagen[26]));
                    break;
                case 11:
                    cuentos.add(new Cuentos("77", ListaCuentos.nombre[77], ListaCuentos.imagen[77]));
                    break;
                case 12:
                    cuentos.add(new Cuentos("96", ListaCuentos.nombre[96], ListaCuentos.imagen[96]));
                    break;
                case 13:
                    cuentos.add(new Cuentos("76", ListaCuentos.nombre[76], ListaCuentos.imagen[76]));
                    break;
                case 14:
                    cuentos.add(new Cuentos("32", ListaCuentos.nombre[32], ListaCuentos.imagen[32]));
                    break;
                case 15:
                    cuentos.add(new Cuentos("2", ListaCuentos.nombre[2], ListaCuentos.imagen[2]));
                    break;
                case 16:
                    cuentos.add(new Cuentos("13", ListaCuentos.nombre[13], ListaCuentos.imagen[13]));
                    break;
                case 17:
                    cuentos.add(new Cuentos("74", ListaCuentos.nombre[74], ListaCuentos.imagen[74]));
                    break;
                case 18:
                    cuentos.add(new Cuentos("54", ListaCuentos.nombre[54], ListaCuentos.imagen[54]));
                    break;
                case 19:
                    cuentos.add(new Cuentos("58", ListaCuentos.nombre[58], ListaCuentos.imagen[58]));
                    break;
            }
        }
        // Horizontal row built with the same RecomendadosAdapter as the collection row.
        RecyclerView rvMasLeidos = findViewById(R.id.rvMasLeidos);
        rvMasLeidos.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        RecomendadosAdapter adapter = new RecomendadosAdapter(cuentos, new RecomendadosAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Intent i) {
                cargarIntersticial(i);
            }
        });
        rvMasLeidos.setAdapter(adapter);
    }

    //Método utilizado para inicializar el cuento del día de la página principal
    private void cargarCuentoDia() {
        // Picks a new story of the day when the day of the year differs from the stored one. The
        // stored id is one-based, from 1 to the list length, so each lookup below subtracts one; a
        // draw of 0.5 with 140 stories gives id 71 and shows index 70. Before anything is stored
        // the defaults are day 0 and id 90, and since DAY_OF_YEAR starts at 1 the first run always
        // picks.
        int dia = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        SharedPreferences preferences = getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        int ultimoDia = preferences.getInt("ultimoDia", 0);
        int idCuento = preferences.getInt("idUltimoCuento", 90);
        if (dia != ultimoDia) {
            idCuento = (int) (Math.random() * ListaCuentos.nombre.length) + 1;
            editor.putInt("ultimoDia", dia);
            editor.putInt("idUltimoCuento", idCuento);
            editor.commit();
        }
        ImageView ivCuentoDelDia = findViewById(R.id.ivCuentoDelDia);
        tvTituloCDD.setText(ListaCuentos.nombre[idCuento - 1]);
        ivCuentoDelDia.setImageResource(ListaCuentos.imagen[idCuento - 1]);
        // The teaser is only the first paragraph, the text before the first blank line, followed
        // by two dots.
        String textoCuento = ListaCuentos.cuento[idCuento - 1].split("\n\n")[0];
        tvTextoCDD.setText(textoCuento + "..");
    }

    //Método utilizado para inicializar la lista de Colección de la página principal de la aplicación
    private void cargarColeccion() {
        // Ten distinct numbers from 0 to 67 select from 68 fixed story indexes in the switch, so
        // this row only ever shows stories from that table; drawing 30 shows story 90 and drawing
        // 67 shows story 137.
        int[] random = new int[10];

        random[0] = (int) (Math.random() * 68);
        for (int i = 1; i < 10; i++) {
            random[i] = (int) (Math.random() * 68);
            for (int j = 0; j < i; j++) {
                if (random[i] == random[j]) {
                    i--;
                }
            }
        }

        cuentos = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            switch (random[i]) {
                case 0:
                    cuentos.add(new Cuentos("0", ListaCuentos.nombre[0], ListaCuentos.imagen[0]));
                    break;
                case 1:
                    cuentos.add(new Cuentos("6", ListaCuentos.nombre[6], ListaCuentos.imagen[6]));
                    break;
                case 2:
                    cuentos.add(new Cuentos("8", ListaCuentos.nombre[8], ListaCuentos.imagen[8]));
                    break;
                case 3:
                    cuentos.add(new Cuentos("11", ListaCuentos.nombre[11], ListaCuentos.imagen[11]));
                    break;
                case 4:
                    cuentos.add(new Cuentos("14", ListaCuentos.nombre[14], ListaCuentos.imagen[14]));
                    break;
                case 5:
                    cuentos.add(new Cuentos("15", ListaCuentos.nombre[15], ListaCuentos.imagen[15]));
                    break;
                case 6:
                    cuentos.add(new Cuentos("17", ListaCuentos.nombre[17], ListaCuentos.imagen[17]));
                    break;
                case 7:
                    cuentos.add(new Cuentos("21", ListaCuentos.nombre[21], ListaCuentos.imagen[21]));
                    break;
                case 8:
                    cuentos.add(new Cuentos("22", ListaCuentos.nombre[22], ListaCuentos.imagen[22]));
                    break;
                case 9:
                    cuentos.add(new Cuentos("44", ListaCuentos.nombre[44], ListaCuentos.imagen[44]));
                    break;
                case 10:
                    cuentos.add(new Cuentos("45", ListaCuentos.nombre[45], ListaCuentos.imagen[45]));
                    break;
                case 11:
                    cuentos.add(new Cuentos("65", ListaCuentos.nombre[65], ListaCuentos.imagen[65]));
                    break;
                case 12:
                    cuentos.add(new Cuentos("66", ListaCuentos.nombre[66], ListaCuentos.imagen[66]));
                    break;
                case 13:
                    cuentos.add(new Cuentos("67", ListaCuentos.nombre[67], ListaCuentos.imagen[67]));
                    break;
                case 14:
                    cuentos.add(new Cuentos("68", ListaCuentos.nombre[68], ListaCuentos.imagen[68]));
                    break;
                case 15:
                    cuentos.add(new Cuentos("69", ListaCuentos.nombre[69], ListaCuentos.imagen[69]));
                    break;
                case 16:
                    cuentos.add(new Cuentos("71", ListaCuentos.nombre[71], ListaCuentos.imagen[71]));
                    break;
                case 17:
                    cuentos.add(new Cuentos("72", ListaCuentos.nombre[72], ListaCuentos.imagen[72]));
                    break;
                case 18:
                    cuentos.add(new Cuentos("78", ListaCuentos.nombre[78], ListaCuentos.imagen[78]));
                    break;
                case 19:
                    cuentos.add(new Cuentos("79", ListaCuentos.nombre[79], ListaCuentos.imagen[79]));
                    break;
                case 20:
                    cuentos.add(new Cuentos("80", ListaCuentos.nombre[80], ListaCuentos.imagen[80]));
                    break;
                case 21:
                    cuentos.add(new Cuentos("81", ListaCuentos.nombre[81], ListaCuentos.imagen[81]));
                    break;
                case 22:
                    cuentos.add(new Cuentos("82", ListaCuentos.nombre[82], ListaCuentos.imagen[82]));
                    break;
                case 23:
                    cuentos.add(new Cuentos("83", ListaCuentos.nombre[83], ListaCuentos.imagen[83]));
                    break;
                case 24:
                    cuentos.add(new Cuentos("84", ListaCuentos.nombre[84], ListaCuentos.imagen[84]));
                    break;
                case 25:
                    cuentos.add(new Cuentos("85", ListaCuentos.nombre[85], ListaCuentos.imagen[85]));
                    break;
                case 26:
                    cuentos.add(new Cuentos("86", ListaCuentos.nombre[86], ListaCuentos.imagen[86]));
                    break;
                case 27:
                    cuentos.add(new Cuentos("87", ListaCuentos.nombre[87], ListaCuentos.imagen[87]));
                    break;
                case 28:
                    cuentos.add(new Cuentos("88", ListaCuentos.nombre[88], ListaCuentos.imagen[88]));
                    break;
                case 29:
                    cuentos.add(new Cuentos("89", ListaCuentos.nombre[89], ListaCuentos.imagen[89]));
                    break;
                case 30:
                    cuentos.add(new Cuentos("90", ListaCuentos.nombre[90], ListaCuentos.imagen[90]));
                    break;
                case 31:
                    cuentos.add(new Cuentos("91", ListaCuentos.nombre[91], ListaCuentos.imagen[91]));
                    break;
                case 32:
                    cuentos.add(new Cuentos("92", ListaCuentos.nombre[92], ListaCuentos.imagen[92]));
                    break;
                case 33:
                    cuentos.add(new Cuentos("93", ListaCuentos.nombre[93], ListaCuentos.imagen[93]));
                    break;
                case 34:
                    cuentos.add(new Cuentos("94", ListaCuentos.nombre[94], ListaCuentos.imagen[94]));
                    break;
                case 35:
                    cuentos.add(new Cuentos("95", ListaCuentos.nombre[95], ListaCuentos.imagen[95]));
                    break;
                case 36:
                    cuentos.add(new Cuentos("97", ListaCuentos.nombre[97], ListaCuentos.imagen[97]));
                    break;
                case 37:
                    cuentos.add(new Cuentos("98", ListaCuentos.nombre[98], ListaCuentos.imagen[98]));
                    break;
                case 38:
                    cuentos.add(new Cuentos("100", ListaCuentos.nombre[100], ListaCuentos.imagen[100]));
                    break;
                case 39:
                    cuentos.add(new Cuentos("101", ListaCuentos.nombre[101], ListaCuentos.imagen[101]));
                    break;
                case 40:
                    cuentos.add(new Cuentos("102", ListaCuentos.nombre[102], ListaCuentos.imagen[102]));
                    break;
                case 41:
                    cuentos.add(new Cuentos("103", ListaCuentos.nombre[103], ListaCuentos.imagen[103]));
                    break;
                case 42:
                    cuentos.add(new Cuentos("105", ListaCuentos.nombre[105], ListaCuentos.imagen[105]));
                    break;
                case 43:
                    cuentos.add(new Cuentos("109", ListaCuentos.nombre[109], ListaCuentos.imagen[109]));
                    break;
                case 44:
                    cuentos.add(new Cuentos("110", ListaCuentos.nombre[110], ListaCuentos.imagen[110]));
                    break;
                case 45:
                    cuentos.add(new Cuentos("111", ListaCuentos.nombre[111], ListaCuentos.imagen[111]));
                    break;
                case 46:
                    cuentos.add(new Cuentos("113", ListaCuentos.nombre[113], ListaCuentos.imagen[113]));
                    break;
                case 47:
                    cuentos.add(new Cuentos("114", ListaCuentos.nombre[114], ListaCuentos.imagen[114]));
                    break;
                case 48:
                    cuentos.add(new Cuentos("115", ListaCuentos.nombre[115], ListaCuentos.imagen[115]));
                    break;
                case 49:
                    cuentos.add(new Cuentos("117", ListaCuentos.nombre[117], ListaCuentos.imagen[117]));
                    break;
                case 50:
                    cuentos.add(new Cuentos("118", ListaCuentos.nombre[118], ListaCuentos.imagen[118]));
                    break;
                case 51:
                    cuentos.add(new Cuentos("120", ListaCuentos.nombre[120], ListaCuentos.imagen[120]));
                    break;
                case 52:
                    cuentos.add(new Cuentos("122", ListaCuentos.nombre[122], ListaCuentos.imagen[122]));
                    break;
                case 53:
                    cuentos.add(new Cuentos("123", ListaCuentos.nombre[123], ListaCuentos.imagen[123]));
                    break;
                case 54:
                    cuentos.add(new Cuentos("124", ListaCuentos.nombre[124], ListaCuentos.imagen[124]));
                    break;
                case 55:
                    cuentos.add(new Cuentos("125", ListaCuentos.nombre[125], ListaCuentos.imagen[125]));
                    break;
                case 56:
                    cuentos.add(new Cuentos("126", ListaCuentos.nombre[126], ListaCuentos.imagen[126]));
                    break;
                case 57:
                    cuentos.add(new Cuentos("127", ListaCuentos.nombre[127], ListaCuentos.imagen[127]));
                    break;
                case 58:
                    cuentos.add(new Cuentos("128", ListaCuentos.nombre[128], ListaCuentos.imagen[128]));
                    break;
                case 59:
                    cuentos.add(new Cuentos("129", ListaCuentos.nombre[129], ListaCuentos.imagen[129]));
                    break;
                case 60:
                    cuentos.add(new Cuentos("130", ListaCuentos.nombre[130], ListaCuentos.imagen[130]));
                    break;
                case 61:
                    cuentos.add(new Cuentos("131", ListaCuentos.nombre[131], ListaCuentos.imagen[131]));
                    break;
                case 62:
                    cuentos.add(new Cuentos("132", ListaCuentos.nombre[132], ListaCuentos.imagen[132]));
                    break;
                case 63:
                    cuentos.add(new Cuentos("133", ListaCuentos.nombre[133], ListaCuentos.imagen[133]));
                    break;
                case 64:
                    cuentos.add(new Cuentos("134", ListaCuentos.nombre[134], ListaCuentos.imagen[134]));
                    break;
                case 65:
                    cuentos.add(new Cuentos("135", ListaCuentos.nombre[135], ListaCuentos.imagen[135]));
                    break;
                case 66:
                    cuentos.add(new Cuentos("136", ListaCuentos.nombre[136], ListaCuentos.imagen[136]));
                    break;
                case 67:
                    cuentos.add(new Cuentos("137", ListaCuentos.nombre[137], ListaCuentos.imagen[137]));
                    break;
            }
        }
        RecyclerView rvColeccion = findViewById(R.id.rvColeccion);
        rvColeccion.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        RecomendadosAdapter adapter = new RecomendadosAdapter(cuentos, new RecomendadosAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Intent i) {
                cargarIntersticial(i);
            }
        });
        rvColeccion.setAdapter(adapter);
    }

    //Método utilizado para mostrar los Cuentos Recientes de la página principal de la aplicación
    private void cargarRecientes() {
        // Three distinct numbers from 0 to 9 map to story indexes 128 through 137, each index
        // being the draw plus 128; drawing 4 shows story 132.
        int[] random = new int[3];

        random[0] = (int) (Math.random() * 10);
        for (int i = 1; i < 3; i++) {
            random[i] = (int) (Math.random() * 10);
            for (int j = 0; j < i; j++) {
                if (random[i] == random[j]) {
                    i--;
                }
            }
        }

        cuentos = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            switch (random[i]) {
                case 0:
                    cuentos.add(new Cuentos("128", ListaCuentos.nombre[128], ListaCuentos.imagen[128]));
                    break;
                case 1:
                    cuentos.add(new Cuentos("129", ListaCuentos.nombre[129], ListaCuentos.imagen[129]));
                    break;
                case 2:
                    cuentos.add(new Cuentos("130", ListaCuentos.nombre[130], ListaCuentos.imagen[130]));
                    break;
                case 3:
                    cuentos.add(new Cuentos("131", ListaCuentos.nombre[131], ListaCuentos.imagen[131]));
                    break;
                case 4:
                    cuentos.add(new Cuentos("132", ListaCuentos.nombre[132], ListaCuentos.imagen[132]));
                    break;
                case 5:
                    cuentos.add(new Cuentos("133", ListaCuentos.nombre[133], ListaCuentos.imagen[133]));
                    break;
                case 6:
                    cuentos.add(new Cuentos("134", ListaCuentos.nombre[134], ListaCuentos.imagen[134]));
                    break;
                case 7:
                    cuentos.add(new Cuentos("135", ListaCuentos.nombre[135], ListaCuentos.imagen[135]));
                    break;
                case 8:
                    cuentos.add(new Cuentos("136", ListaCuentos.nombre[136], ListaCuentos.imagen[136]));
                    break;
                case 9:
                    cuentos.add(new Cuentos("137", ListaCuentos.nombre[137], ListaCuentos.imagen[137]));
                    break;
            }
        }
        RecyclerView rvRecientes = findViewById(R.id.rvRecientes);
        // Vertical list with nested scrolling off, so it moves with the enclosing page instead of
        // scrolling on its own.
        rvRecientes.setLayoutManager(new LinearLayoutManager(this));
        rvRecientes.setNestedScrollingEnabled(false);
        RecientesAdapter adapter = new RecientesAdapter(cuentos, new RecientesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Intent i) {
                cargarIntersticial(i);
            }
        });
        rvRecientes.setAdapter(adapter);
    }

    //Método utilizado para inicializar las notificaciones de la aplicación
    private void cargarNotificaciones() {
        // A missing primeruso key, read as the empty string, marks the first launch: the daily
        // reminder is scheduled for 21:00 and that time is saved. Later launches reschedule it at
        // the saved hour and minute, but only while the notificaciones setting is true.
        SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (preferences.getString("primeruso", "").equals("")) {

            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Request code 100 with FLAG_UPDATE_CURRENT makes this the same PendingIntent as any
            // earlier one for AlarmReceiver, so the cancel below removes a previously scheduled
            // reminder before the new one is set.
            Intent intent = new Intent(this, AlarmReceiver.class);
            PendingIntent pendingIntent;


            // From Android 12 a PendingIntent must declare its mutability, so FLAG_MUTABLE is
            // added only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(this, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(this, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }


            intent.setData(Uri.parse("custom://" + System.currentTimeMillis()));
            alarmManager.cancel(pendingIntent);

            // The target is today at 21:00:00.000; if that moment has already passed, it moves to
            // tomorrow. At 22:30 the alarm lands at 21:00 the next day, at 20:00 it lands one hour
            // later.
            Calendar calendar = Calendar.getInstance();
            Calendar ahora = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, 21);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            if (ahora.after(calendar)) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            // On Android 12 and later, exact alarms depend on a user-granted permission: with it
            // the reminder is set as an alarm clock, without it as an inexact alarm that may still
            // fire in idle mode. Older versions use setExact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), pendingIntent), pendingIntent);
                } else {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                }
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }

            // commit writes synchronously; primeruso becomes SI here and NO on later scheduling
            // runs, and either non-empty value sends the next launch to the else branch.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("primeruso", "SI");
            editor.putInt("horaNotificacion", 21);
            editor.putInt("minutoNotificacion", 0);
            editor.commit();

            Log.d("LogNotif", "Notificacion programada para las 21:00");

            // Enables the boot receiver component so it can receive broadcasts after a restart;
            // DONT_KILL_APP keeps the running app alive while the component state changes.
            ComponentName receiver = new ComponentName(this, DeviceBootReceiver.class);
            PackageManager pm = getPackageManager();
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        } else {
            // Defaults match the first-run values, so a missing hour or minute still means 21:00,
            // and a missing notificaciones key counts as enabled.
            boolean notificaciones = preferences.getBoolean("notificaciones", true);
            int hora = preferences.getInt("horaNotificacion", 21);
            int minuto = preferences.getInt("minutoNotificacion", 0);

            if (notificaciones) {

                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(this, AlarmReceiver.class);
                PendingIntent pendingIntent;


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getBroadcast(this, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                } else {
                    pendingIntent = PendingIntent.getBroadcast(this, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }


                intent.setData(Uri.parse("custom://" + System.currentTimeMillis()));
                alarmManager.cancel(pendingIntent);

                Calendar calendar = Calendar.getInstance();
                Calendar ahora = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // Same rule as the first run but with the saved time: with 7:30 saved and the
                // clock at 8:00, the alarm is set for 7:30 tomorrow.
                calendar.set(Calendar.HOUR_OF_DAY, hora);
                calendar.set(Calendar.MINUTE, minuto);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                if (ahora.after(calendar)) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (alarmManager.canScheduleExactAlarms()) {
                        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), pendingIntent), pendingIntent);
                    } else {
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    }
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                }

                SharedPreferences.Editor editor = preferences.edit();
                // notificaciones is rewritten as true, the value it already held for this branch
                // to run.
                editor.putString("primeruso", "NO");
                editor.putBoolean("notificaciones", true);
                editor.commit();

                // Minutes are printed unpadded, so 21:00 is logged as 21:0.
                Log.d("LogNotif", "Notificacion programada para las " + hora + ":" + minuto);

                ComponentName receiver = new ComponentName(this, DeviceBootReceiver.class);
                PackageManager pm = getPackageManager();
                pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            } else {
                Log.d("LogNotif", "Las notificaciones están desactivadas");
            }
        }
    }

    //Método utilizado para comprobar si hay alguna nueva versión de la aplicación disponible
    private void comprobarActualizaciones() {
        // Runs the network check on a new thread. The reply is one line split on ',x ' into
        // version code, version name and release notes; for 170,x 1.7.0,x Menos errores.-Nuevos
        // cuentos the code is 170, the sheet shows 1.7.0 and the notes become two lines because
        // each '.-' turns into a period, newline and dash. Network and parse errors are only
        // printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;

                try {
                    // The server's address is a setting (system property "servidorActualizaciones"), so a run
                    // can point it at the update server stand-in of stubs/.
                    URL url = new URL(System.getProperty("servidorActualizaciones", "https://apps.example") + "/apps/updates.php?paquete=" + getPackageName());
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");

                    // Any status other than 200, like a thrown exception, silently skips the
                    // check; the connection is disconnected in finally whenever it was opened.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                        //La respuesta tiene el formato: código de versión,x nombre de versión,x novedades
                        String resultado = converInputStreamtoString(in);
                        String[] temp = resultado.split(",x ");
                        int codigo = Integer.parseInt(temp[0]);

                        // Compared against this build's version code. actualizar is cleared on the
                        // background thread before the sheet is posted, so a later resume of the
                        // same activity does not queue a second sheet.
                        if (BuildConfig.VERSION_CODE < codigo && actualizar) {
                            actualizar = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // setCancelable(false) blocks both outside taps and the back
                                    // key, leaving the sheet's buttons as its only exits; 150 is
                                    // the dismissal delay in milliseconds.
                                    boolean touchOutside = false;
                                    int interval = 150;
                                    final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(MainActivity.this);
                                    final View bottomSheetDialogView = View.inflate(MainActivity.this, R.layout.popup_actualizacion,
                                            null);
                                    // Once setContentView has run, the layout has a parent
                                    // container, and that container's background is made
                                    // transparent so only the layout's own shape shows.
                                    bottomSheetDialog.setContentView(bottomSheetDialogView);
                                    ((View) bottomSheetDialogView.getParent()).setBackgroundColor(getColor(android.R.color.transparent));
                                    bottomSheetDialog.setCancelable(touchOutside);
                                    bottomSheetDialog.show();

                                    TextView tvTituloActualizacion = bottomSheetDialogView.findViewById(R.id.tvTituloActualizacion);
                                    TextView tvDescripcionActualizacion = bottomSheetDialogView.findViewById(R.id.tvDescripcionActualizacion);
                                    TextView tvNombreActualizacion = bottomSheetDialogView.findViewById(R.id.tvNombreActualizacion);
                                    TextView tvVersionActualizacion = bottomSheetDialogView.findViewById(R.id.tvVersionActualizacion);
                                    TextView tvTituloNovedades = bottomSheetDialogView.findViewById(R.id.tvTituloNovedadesActualizacion);
                                    TextView tvNovedadesActualizacion = bottomSheetDialogView.findViewById(R.id.tvNovedadesActualizacion);
                                    TextView tvOtroMomento = bottomSheetDialogView.findViewById(R.id.tvOtroMomentoActualizacion);
                                    TextView tvActualizarActualizacion = bottomSheetDialogView.findViewById(R.id.tvActualizarActualizacion);

                                    tvTituloActualizacion.setTypeface(Roboto_Medium);
                                    tvDescripcionActualizacion.setTypeface(Roboto);
                                    tvNombreActualizacion.setTypeface(Roboto_Medium);
                                    tvVersionActualizacion.setTypeface(Roboto);
                                    tvTituloNovedades.setTypeface(Roboto_Bold);
                                    tvNovedadesActualizacion.setTypeface(Roboto);
                                    tvOtroMomento.setTypeface(Roboto);
                                    tvActualizarActualizacion.setTypeface(Roboto);

                                    tvTituloActualizacion.setText("¡Actualización disponible!");
                                    tvDescripcionActualizacion.setText("Descarga la última versión de la aplicación para recibir todas las novedades.");
                                    tvVersionActualizacion.setText(temp[1]);
                                    tvTituloNovedades.setText("Novedades:");
                                    tvOtroMomento.setText("En otro momento");
                                    tvActualizarActualizacion.setText("Actualizar");
                                    tvNombreActualizacion.setText("Cuentos para Dormir");

                                    String novedades = temp[2].replace(".-", ".\n-");
                                    tvNovedadesActualizacion.setText(novedades);

                                    final CardView cvCerrar = bottomSheetDialogView.findViewById(R.id.cvCerrar);
                                    cvCerrar.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            actualizar = false;
                                            // Both dismissal buttons clear actualizar and cancel
                                            // the sheet after the 150 ms delay.
                                            new Handler().postDelayed(bottomSheetDialog::cancel, interval);
                                        }
                                    });

                                    final CardView cvOtroMomento = bottomSheetDialogView.findViewById(R.id.cvOtroMomento);
                                    cvOtroMomento.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            actualizar = false;
                                            new Handler().postDelayed(bottomSheetDialog::cancel, interval);
                                        }
                                    });
                                    final CardView cvActualizar = bottomSheetDialogView.findViewById(R.id.cvActualizar);
                                    cvActualizar.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Update disables all three buttons, swaps the label
                                            // for a spinner, then after one second closes the
                                            // sheet and opens the store page; if nothing can open
                                            // the link, the exception becomes a toast.
                                            cvCerrar.setEnabled(false);
                                            cvOtroMomento.setEnabled(false);
                                            cvActualizar.setEnabled(false);
                                            tvActualizarActualizacion.setVisibility(View.INVISIBLE);
                                            ProgressBar pbCarga = bottomSheetDialogView.findViewById(R.id.progressBar);
                                            pbCarga.setVisibility(View.VISIBLE);
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    bottomSheetDialog.cancel();
                                                    try {
                                                        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                        startActivity(intent);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        Toast.makeText(MainActivity.this, "No se ha encontrado ningún navegador instalado", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }, 1000);
                                        }
                                    });
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Reads the stream line by line and joins the lines with no separator, since readLine drops
     * line breaks; a reply of two lines a and b becomes ab. The parsing in
     * comprobarActualizaciones therefore sees a single line.
     */
    private String converInputStreamtoString(InputStream in) throws IOException {
        BufferedReader rd = new BufferedReader(new InputStreamReader(in));
        String line = "";
        String result = "";
        while ((line = rd.readLine()) != null) {
            result += line;
        }
        if (in != null) {
            in.close();
        }
        return result;
    }

    //Método utilizado para mostrar el Google Review en base al número de días que se lleva utilizando la aplicación
    private void solicitarReview() {
        // The first call stores now as fechaInicio; later calls count whole days from it. A review
        // is requested 2.5 s later when at least five days have passed and this is an
        // even-numbered resume; once the flow completes, fechaInicio resets to now, so the next
        // prompt waits another five days.
        SharedPreferences datos = getSharedPreferences("data", Context.MODE_PRIVATE);
        Date date = new Date();
        if (!datos.contains("fechaInicio")) {
            datos.edit().putLong("fechaInicio", date.getTime()).apply();
        } else {
            date = new Date(datos.getLong("fechaInicio", 0L));
        }

        int dias = obtenerDias(date);
        usos++;
        System.out.println("REVIEW -> DIAS: " + dias + " | USOS: " + usos);
        // Six days after fechaInicio, the first resume gives usos 1 and nothing happens, the
        // second gives usos 2 and the flow is requested.
        if (dias >= 5 && usos % 2 == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ReviewManager manager = ReviewManagerFactory.create(MainActivity.this);
                    Task<ReviewInfo> request = manager.requestReviewFlow();
                    // The launch completion listener runs whether or not the card was actually
                    // displayed, so fechaInicio resets either way. On a failed request only the
                    // review error code is read inside a try; fechaInicio stays, so the next
                    // even-numbered resume tries again.
                    request.addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            ReviewInfo reviewInfo = task.getResult();
                            Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
                            flow.addOnCompleteListener(task2 -> {
                                datos.edit().putLong("fechaInicio", new Date().getTime()).apply();
                                System.out.println("REVIEW -> MOSTRADA");
                            });
                        } else {
                            try {
                                int reviewErrorCode = ((ReviewException) task.getException()).getErrorCode();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            System.out.println("REVIEW -> NO MOSTRADA");
                        }
                    });
                }
            }, 2500);
        }
    }

    /**
     * Whole days between the given date and now, truncated toward zero: a day is 86,400,000 ms,
     * which fits in an int, and 36 hours gives 1. A date in the future gives zero or a negative
     * count.
     */
    public int obtenerDias(Date date) {
        long unDia = 1000 * 60 * 60 * 24;
        return (int) ((new Date().getTime() - date.getTime()) / unDia);
    }

    //Método utilizado para solicitar el permiso de notificaciones y después el consentimiento de Google AdMob
    private void solicitarPermisos() {
        // The notification permission is requested once per install, guarded by
        // solicitarPermisos_v2, and only on Android 13 or later where the permission exists; the
        // flag is cleared on every version. Consent is requested on every call regardless.
        SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);

        if (preferences.getBoolean("solicitarPermisos_v2", true)) {
            String[] permisos = new String[]{"android.permission.POST_NOTIFICATIONS"};

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Request code 80 is the one onRequestPermissionsResult handles.
                requestPermissions(permisos, 80);
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("solicitarPermisos_v2", false);
            editor.apply();

        }
        solicitarConsentimiento();
    }

    /**
     * For request 80, a grant turns the notificaciones setting on; a denial or an empty result, as
     * when the request is interrupted, turns it off, stores permisosSolicitados as 1 and shows a
     * snackbar pointing to the settings screen. Only the setting changes here; the alarm set in
     * cargarNotificaciones is left as it is.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        switch (requestCode) {
            case 80: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("LogAjustes", "NOTIFICACIONES ACTIVADAS");
                    editor.putBoolean("notificaciones", true);
                    editor.apply();
                } else {
                    Log.d("LogAjustes", "NOTIFICACIONES DESACTIVADAS");
                    Snackbar.make(tvTitulo, "Para volver a activar las notificaciones vaya a Menú > Ajustes > Recibir notificaciones", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    editor.putBoolean("notificaciones", false);
                    editor.putInt("permisosSolicitados", 1);
                    editor.apply();
                }
                break;
            }
        }
    }

    //Método utilizado para solicitar el consentimiento requerido por AdMob
    private void solicitarConsentimiento() {
        // Requests an update of consent status with the under-age tag off. If a form is required
        // it is shown, and ads start once consent allows them; errors are only logged.
        // canRequestAds is also checked at once so consent stored in an earlier session starts ads
        // without waiting for the network, and initializeMobileAdsSdk keeps the two paths from
        // setting up the banner twice.
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(this, params, () -> {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> {

                        if (null != formError) {
                            Log.w(
                                    "GDPR", String.format(
                                            "%s: %s",
                                            formError.getErrorCode(),
                                            formError.getMessage()));
                        }

                        if (consentInformation.canRequestAds()) {
                            initializeMobileAdsSdk();
                        }
                    });
                },
                requestConsentError -> {
                    Log
                            .w("GDPR", String.format(
                                    "%s: %s",
                                    requestConsentError.getErrorCode(),
                                    requestConsentError.getMessage()));
                });

        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }
    }

    private void initializeMobileAdsSdk() {
        // getAndSet returns the previous value, so only the first caller sees false and goes on to
        // load ads.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }
        cargarAnuncios();
    }

    /**
     * Hides the banner container for premium users on every resume; for free users it leaves the
     * visibility as the banner listener last set it.
     */
    private void comprobarPremium() {
        boolean premium = getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("premium", false);
        ContenedorAdView = findViewById(R.id.ContenedorAdView);
        if (premium) ContenedorAdView.setVisibility(View.GONE);
    }

    //Método utilizado para cargar los Banners promocionales de la aplicación
    private void cargarAnuncios() {
        // Skipped entirely for premium users. Otherwise MobileAds.initialize is started from a new
        // thread and its completion callback returns to the UI thread, where the request
        // configuration is set before any ad is requested, marking requests as child-directed with
        // a G content rating.
        boolean premium = getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("premium", false);
        ContenedorAdView = findViewById(R.id.ContenedorAdView);


        if (!premium) {
            new Thread(() -> {
                MobileAds.initialize(this, initializationStatus -> {
                    runOnUiThread(() -> {
                        RequestConfiguration configuration =
                                new RequestConfiguration.Builder()
                                        .setTestDeviceIds(Arrays.asList(testDevices))
                                        .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                                        .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
                                        .build();

                        MobileAds.setRequestConfiguration(configuration);

                        // The banner view is created in code with the adaptive size and the ad
                        // unit from resources, loaded and added to the container; the container is
                        // only made visible in onAdLoaded.
                        adView = new AdView(this);
                        adView.setAdUnitId(getString(R.string.bannerMain));
                        adView.setAdSize(getAdSize());
                        AdRequest adRequest = new AdRequest.Builder().build();

                        adView.loadAd(adRequest);
                        ContenedorAdView.addView(adView);
                        adView.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                intentos = 0;
                                Log.i("adMob", "onAdLoadedBanner");
                                ContenedorAdView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError adError) {

                                // Up to three retries of the same request, each delayed by
                                // getRetryDelay: a no-fill error waits 30 s, a network error 2.5
                                // s. A success resets the count, so a later failure gets three
                                // fresh retries.
                                if (intentos < 3) {
                                    intentos++;

                                    Log.i("adMob", adError.getMessage());

                                    long delay = getRetryDelay(adError.getCode());

                                    handlerReintentos.postDelayed(() -> {
                                        adView.loadAd(adRequest);
                                    }, delay);
                                } else {
                                    Log.d("adMob", "Máximo de intentos alcanzado.");
                                }
                            }
                        });
                    });
                });
            }).start();
        }
    }

    /**
     * The anchored adaptive banner needs the screen width in dp, the pixel width divided by
     * density; 1080 px at density 2.75 gives 392 dp after truncation.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        if (widthPixels == 0) {
            widthPixels = outMetrics.widthPixels;
        }
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    //Método utilizado para cargar Interticiales
    public void cargarIntersticial(Intent i) {
        // Delegates to the AdManager singleton with this activity and the story Intent; its
        // loading state comes back through the listener registered in onCreate.
        AdManager.getInstance(this).cargarIntersticial(this, i);
    }

    /**
     * Creates the billing client with pending one-time purchases enabled. The purchase listener
     * passes every purchase in a successful update to handlePurchase; any other result, such as a
     * cancelled purchase or an OK with a null list, writes premium as false.
     */
    private void inicializarCompras() {
        SharedPreferences.Editor editor = getSharedPreferences("settings", Context.MODE_PRIVATE).edit();

        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .setListener((billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                        for (Purchase purchase : list) {
                            handlePurchase(purchase);
                        }
                    } else {
                        editor.putBoolean("premium", false).apply();
                    }
                })
                .build();
        establishConnection();
    }

    /**
     * Connects to the billing service: a successful setup queries the premium product, and a
     * disconnect reconnects by calling this method again. If startConnection throws, the client's
     * connection is ended.
     */
    void establishConnection() {
        try {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        showProducts();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    establishConnection();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (billingClient != null) {
                billingClient.endConnection();
            }
        }
    }

    /**
     * Queries the premium product and, when the answer arrives, attaches the premium option's
     * click listener, so the option does nothing until billing has connected and answered. A tap
     * closes the drawer after 250 ms and after one second appends the returned details and
     * launches the purchase for the first element when online; an empty result makes get(0) throw,
     * which is caught and printed.
     */
    void showProducts() {
        // The list is reset here on each successful billing setup, not on each tap, so repeated
        // taps append the same details again while get(0) still returns the first entry.
        productDetailsList = new ArrayList<>();
        productDetailsList.clear();
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT_ID)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, prodDetailsList) -> {
                    OpcionPremium.setOnClickListener(v -> {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                drawerLayout.close();
                            }
                        }, 250);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                productDetailsList.addAll(prodDetailsList.getProductDetailsList());
                                if (comprobarConexion()) {
                                    try {
                                        launchPurchaseFlow(productDetailsList.get(0));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(context, "No hay conexión a Intenet", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, 1000);
                    });
                }
        );
    }

    /**
     * True only for an active network that reports internet capability, has been validated by the
     * system and runs over Wi-Fi, cellular or Ethernet; a network behind an unpassed captive
     * portal fails validation and gives false. Relies on the static context set in onCreate.
     */
    public static boolean comprobarConexion() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        return nc != null
                && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    /**
     * Starts the Play purchase sheet for the one product; the outcome arrives later through the
     * listener set in inicializarCompras, not through the returned BillingResult.
     */
    void launchPurchaseFlow(ProductDetails productDetails) {
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParams = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build());
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParams)
                .build();
        BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
    }

    void handlePurchase(Purchase purchase) {
        // Only purchased, unacknowledged items are handled; pending ones wait for a later update.
        // Play refunds purchases left unacknowledged for three days. On a successful
        // acknowledgement premium and compraExitosa are stored and the activity restarts itself
        // without transition animations, so the rebuilt screen hides ads and opens the thank-you
        // dialog from cargarCuentos.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("inAppPurchase", "Compra exitosa");
                    SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
                    preferences.edit().putBoolean("premium", true).apply();
                    preferences.edit().putBoolean("compraExitosa", true).apply();
                    finish();
                    overridePendingTransition(0, 0);
                    startActivity(getIntent());
                    overridePendingTransition(0, 0);
                }
            };
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            Log.d("inAppPurchase", "Purchase Time: " + purchase.getPurchaseTime());
            Log.d("inAppPurchase", "Purchase OrderID: " + purchase.getOrderId());
        }
    }

    @Override
    public void onPause() {
        // Pauses the banner while the activity is hidden; adView stays null for premium users or
        // until consent allows ads.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    //Método para reanudar la aplicación y las promociones de AdMob
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

        // Catches purchases completed while the app was away or whose acknowledgement did not
        // succeed earlier: each owned INAPP purchase that is purchased but unacknowledged goes
        // through handlePurchase.
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        billingClient.queryPurchasesAsync(
                queryPurchasesParams,
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (Purchase purchase : list) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                                handlePurchase(purchase);
                            }
                        }
                    }
                }
        );

        // Runs while the purchase query is still in flight, so it reads the stored premium flag;
        // the update check and review counting then run on every return to this screen.
        comprobarPremium();
        comprobarActualizaciones();
        solicitarReview();
    }

    //Método usado para destruir los Banners de AdMob
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending banner retry so it cannot call loadAd on the destroyed view.
        handlerReintentos.removeCallbacksAndMessages(null);
        if (adView != null) {
            adView.destroy();
        }

        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * Retry delay in milliseconds by banner error code: 2.5 s for network errors, 5 s internal, 10
     * s invalid request, 30 s no fill and 20 s for any other code.
     */
    private long getRetryDelay(int errorCode) {
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return 5000;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return 10000;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return 2500;
            case AdRequest.ERROR_CODE_NO_FILL:
                return 30000;
            default:
                return 20000;
        }
    }
}
