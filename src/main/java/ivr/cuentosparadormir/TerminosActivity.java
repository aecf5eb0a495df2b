/*
 * Shows the app's terms and conditions in Spanish with four tappable third-party terms links, a
 * tappable support e-mail address inside the contact paragraph, and a back button. onCreate styles
 * the status bar, binds every TextView and applies the two Beiruti typefaces, then cargarIdioma
 * fills in all texts and the toast messages before the click listeners are attached. Each link
 * opens its page through an ACTION_VIEW intent and falls back to a short toast when no app can
 * take it, while the e-mail span opens a mail-app chooser with its own longer toast on failure.
 */
package ivr.cuentosparadormir;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

public class TerminosActivity extends AppCompatActivity {

    /**
     * Used for the body and link texts.
     */
    private Typeface Beiruti_Light;
    /**
     * Used for the title and the two subtitles.
     */
    private Typeface Beiruti_SemiBold;

    private TextView tvTitulo;
    private TextView tvContenido1Terminos;
    private TextView tvContenido2Terminos;
    private TextView tvContenido3Terminos;
    private TextView tvContenido4Terminos;
    private TextView tvEnlace1Terminos;
    private TextView tvEnlace2Terminos;
    private TextView tvEnlace3Terminos;
    private TextView tvEnlace4Terminos;
    private TextView tvSubtitulo1Terminos;
    private TextView tvSubtitulo2Terminos;

    /**
     * Inserted into the first paragraph of the terms text.
     */
    private String nombreApp;
    /**
     * Contact paragraph that cargarIdioma turns into a span with a clickable address.
     */
    private String contacto;
    /**
     * Toast text shown when a terms link cannot be opened.
     */
    private String msgNavegador;
    /**
     * Toast text shown when the e-mail address cannot be opened.
     */
    private String msgError;

    /**
     * Card that closes this screen when tapped.
     */
    private CardView Volver;
    private View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminos);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        view = this.getWindow().getDecorView().findViewById(android.R.id.content);

        Window window = getWindow();
        // A light status bar makes the system draw dark icons, so they stay readable on the light
        // grey bar color set below.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // setStatusBarColor only takes effect when the window draws the system bar backgrounds, so
        // this flag must be added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#AAB2BD"));

        //Fuentes
        Beiruti_Light = Typeface.createFromAsset(getAssets(), "fuentes/Beiruti-Light.ttf");
        Beiruti_SemiBold = Typeface.createFromAsset(getAssets(), "fuentes/Beiruti-SemiBold.ttf");

        //TextView
        tvTitulo = findViewById(R.id.tvTitulo);
        tvContenido1Terminos = findViewById(R.id.tvContenido1Terminos);
        tvContenido2Terminos = findViewById(R.id.tvContenido2Terminos);
        tvContenido3Terminos = findViewById(R.id.tvContenido3Terminos);
        tvContenido4Terminos = findViewById(R.id.tvContenido4Terminos);
        tvEnlace1Terminos = findViewById(R.id.tvEnlace1Terminos);
        tvEnlace2Terminos = findViewById(R.id.tvEnlace2Terminos);
        tvEnlace3Terminos = findViewById(R.id.tvEnlace3Terminos);
        tvEnlace4Terminos = findViewById(R.id.tvEnlace4Terminos);
        tvSubtitulo1Terminos = findViewById(R.id.tvSubtitulo1Terminos);
        tvSubtitulo2Terminos = findViewById(R.id.tvSubtitulo2Terminos);

        // The semi-bold face marks headings; every body and link view gets the light face.
        tvTitulo.setTypeface(Beiruti_SemiBold);
        tvContenido1Terminos.setTypeface(Beiruti_Light);
        tvContenido2Terminos.setTypeface(Beiruti_Light);
        tvContenido3Terminos.setTypeface(Beiruti_Light);
        tvContenido4Terminos.setTypeface(Beiruti_Light);
        tvEnlace1Terminos.setTypeface(Beiruti_Light);
        tvEnlace2Terminos.setTypeface(Beiruti_Light);
        tvEnlace3Terminos.setTypeface(Beiruti_Light);
        tvEnlace4Terminos.setTypeface(Beiruti_Light);
        tvSubtitulo1Terminos.setTypeface(Beiruti_SemiBold);
        tvSubtitulo2Terminos.setTypeface(Beiruti_SemiBold);

        // Must run after all views are bound, since it sets their text and reads the first link's
        // paint flags and text color; it also sets msgNavegador, which the link listeners below
        // read only when tapped.
        cargarIdioma();

        // Each of the four link listeners follows the same pattern: build an ACTION_VIEW intent
        // for a fixed terms page and start it.
        tvEnlace1Terminos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startActivity throws when no installed app can handle the intent, so the catch
                // turns that case into a short toast with msgNavegador instead of a crash.
                try {
                    Uri uri = Uri.parse("https://policies.google.com/terms");
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(TerminosActivity.this, msgNavegador, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same pattern as the first link, for the ad network's terms.
        tvEnlace2Terminos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Uri uri = Uri.parse("https://developers.google.com/admob/terms");
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(TerminosActivity.this, msgNavegador, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same pattern as the first link, for the analytics terms.
        tvEnlace3Terminos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Uri uri = Uri.parse("https://www.google.com/analytics/terms/");
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(TerminosActivity.this, msgNavegador, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same pattern as the first link, for the crash-reporting terms.
        tvEnlace4Terminos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Uri uri = Uri.parse("https://firebase.google.com/terms/crashlytics");
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(TerminosActivity.this, msgNavegador, Toast.LENGTH_SHORT).show();
                }
            }
        });

        Volver = findViewById(R.id.Volver);

        // finish closes this screen and returns to whichever activity opened it; nothing is passed
        // back.
        Volver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Fills every text on the screen from fixed Spanish strings, then styles the four link rows
     * and turns the support address inside the contact paragraph into a clickable link.
     */
    private void cargarIdioma(){
        tvTitulo.setText("Terminos y Condiciones");
        nombreApp = "Cuentos para Dormir";
        tvContenido1Terminos.setText("Estos términos y condiciones se aplican a la aplicación " + nombreApp + " (de ahora en adelante, \"Aplicación\") para dispositivos móviles, creada por ACME (de ahora en adelante, \"Proveedor de Servicios\") como un servicio Freemium.\n\nAl descargar o utilizar la Aplicación, acepta automáticamente los siguientes términos. Se recomienda encarecidamente que lean y comprendan antes de usar la Aplicación.\n\nEstá estrictamente prohibido copiar o modificar la Aplicación, cualquier parte de la Aplicación o nuestras marcas comerciales sin autorización. Cualquier intento de extraer el código fuente de la Aplicación, traducirla a otros idiomas o crear versiones derivadas no está permitido. Todas las marcas comerciales, derechos de autor, derechos de base de datos y otros derechos de propiedad intelectual relacionados con la Aplicación siguen siendo propiedad del Proveedor de Servicios.\n\nEl Proveedor de Servicios está comprometido a asegurar que la Aplicación sea lo más útil y eficiente posible. Por lo tanto, se reserva el derecho de modificar la Aplicación o cobrar por sus servicios en cualquier momento y por cualquier motivo. El Proveedor de Servicios asegura que cualquier cargo por la Aplicación o sus servicios será claramente comunicado.\n\nLa Aplicación almacena y procesa los datos proporcionados al Proveedor de Servicios con el fin de ofrecer el Servicio. Es su responsabilidad mantener la seguridad de su teléfono y el acceso a la Aplicación.\n\nEl Proveedor de Servicios recomienda encarecidamente no hacer jailbreak o root a su dispositivo, lo que implica eliminar las restricciones y limitaciones de software impuestas por el sistema operativo oficial del dispositivo. Tales acciones podrían exponer su teléfono a malwares, virus, programas maliciosos, comprometer las funciones de seguridad del dispositivo y podrían provocar que la Aplicación no funcione correctamente o que deje de funcionar por completo.\n\nTenga en cuenta que la Aplicación utiliza servicios de terceros que tienen sus propios Términos y Condiciones. A continuación se encuentran los enlaces a los Términos y Condiciones de los proveedores de servicios de terceros utilizados por la Aplicación:");
        tvEnlace1Terminos.setText("Google Play Services");
        tvEnlace2Terminos.setText("AdMob");
        tvEnlace3Terminos.setText("Google Analytics for Firebase");
        tvEnlace4Terminos.setText("Firebase Crashlytics");
        tvContenido2Terminos.setText("Tenga en cuenta que el Proveedor de Servicios no asume responsabilidades por ciertos aspectos. Algunas funciones de la Aplicación requieren una conexión a internet activa, que puede ser por Wi-Fi o proporcionada por tu proveedor de red móvil. El Proveedor de Servicios no puede ser responsable si la Aplicación no funciona a plena capacidad debido a la falta de acceso a Wi-Fi o si has agotado tu límite de datos.\n\nSi estás utilizando la Aplicación fuera de una zona de Wi-Fi, tenga en cuenta que los términos de su acuerdo con el proveedor de red móvil aún se aplican. Como resultado, podría incurrir en cargos de su proveedor por el uso de datos durante la conexión a la Aplicación, u otros cargos de terceros. Al utilizar la Aplicación, acepta la responsabilidad por dichos cargos, incluidos los cargos por datos en roaming si usa la Aplicación fuera de su territorio de origen (es decir, región o país) sin desactivar el roaming de datos. Si no es el titular de la factura del dispositivo en el que está utilizando la Aplicación, se asume que ha obtenido permiso del titular de la factura.\n\nDe manera similar, el Proveedor de Servicios no puede asumir siempre la responsabilidad por el uso que se haga de la Aplicación. Por ejemplo, es su responsabilidad asegurarse de que el dispositivo se mantenga cargado. Si su dispositivo se queda sin batería y no puedes acceder al Servicio, el Proveedor de Servicios no puede ser considerado responsable.\n\nEn cuanto a la responsabilidad del Proveedor de Servicios por el uso de la Aplicación, es importante señalar que, aunque se esfuerza por asegurarse de que esté actualizada y sea precisa en todo momento, dependen de terceros para proporcionar la información que luego se pone a disposición. El Proveedor de Servicios no acepta responsabilidad alguna por cualquier pérdida, directa o indirecta, que experimente como resultado de confiar completamente en esta funcionalidad de la Aplicación.\n\nEl Proveedor de Servicios puede desear actualizar la Aplicación en algún momento. Actualmente, la Aplicación está disponible según los requisitos del sistema operativo (y para cualquier sistema adicional al que decidan extender la disponibilidad de la Aplicación). Es posible que los requisitos cambien, y necesitará descargar las actualizaciones si deseas seguir utilizando la Aplicación. El Proveedor de Servicios no garantiza que siempre actualizará la Aplicación para que sea relevante para usted y/o compatible con la versión particular del sistema operativo instalada en su dispositivo. Sin embargo, acepta siempre recibir las actualizaciones de la Aplicación cuando le sean ofrecidas.\n\nEl Proveedor de Servicios también puede decidir dejar de proporcionar la Aplicación y puede terminar su uso en cualquier momento sin previo aviso de termino. A menos que se informe lo contrario, al producirse la terminación: (a) los derechos y licencias que se le otorgaron en estos términos finalizarán; (b) deberá dejar de usar la Aplicación y (si es necesario) eliminarla de su dispositivo.");
        tvSubtitulo1Terminos.setText("Cambios en estos Términos y Condiciones");
        tvContenido3Terminos.setText("El Proveedor de Servicios puede actualizar periódicamente sus Términos y Condiciones. Por lo tanto, se recomienda revisar esta página regularmente para ver si hay cambios. El Proveedor de Servicios notificará sobre cualquier cambio publicando los nuevos Términos y Condiciones en esta página.\n\nEstos términos y condiciones son efectivos a partir del 1 de Enero del 2022.");
        tvSubtitulo2Terminos.setText("Contacto");
        contacto = "Si tiene alguna pregunta o sugerencia sobre los Términos y Condiciones, no dude en contactar al Proveedor de Servicios por medio de un correo electronico a: soporte@app.example.";
        msgNavegador = "No se ha encontrado ningún navegador instalado";
        msgError = "No hay clientes de correo instaladas";

        // The underline bit is OR'ed into the current flags so existing paint flags stay set.
        tvEnlace1Terminos.setPaintFlags(tvEnlace1Terminos.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
        tvEnlace2Terminos.setPaintFlags(tvEnlace1Terminos.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
        tvEnlace3Terminos.setPaintFlags(tvEnlace1Terminos.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
        tvEnlace4Terminos.setPaintFlags(tvEnlace1Terminos.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);

        // A SpannableString is needed because plain text cannot carry the click, color and
        // underline spans added below.
        SpannableString ss = new SpannableString(contacto);

        // The span covers the address's characters from its first index up to, but not including,
        // end; the address must appear in contacto, because a missing one gives -1 from indexOf
        // and setSpan then throws an IndexOutOfBoundsException.
        int start = contacto.indexOf("soporte@app.example");
        int end = start + "soporte@app.example".length();
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                try {
                    // ACTION_SENDTO with a mailto address limits the targets to apps that can send
                    // e-mail, and the chooser lets the user pick one.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:" + "soporte@app.example"));
                    startActivity(Intent.createChooser(emailIntent, "Enviar correo con..."));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(TerminosActivity.this, msgError, Toast.LENGTH_LONG).show();
                }
            }
        };

        // Without LinkMovementMethod the TextView does not deliver taps to ClickableSpan, so the
        // address would look like a link but do nothing.
        tvContenido4Terminos.setMovementMethod(LinkMovementMethod.getInstance());
        ss.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The address takes the first link's default text color so it matches the four link rows
        // above.
        ss.setSpan(new ForegroundColorSpan(tvEnlace1Terminos.getTextColors().getDefaultColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The explicit underline keeps the address underlined alongside the link rows.
        ss.setSpan(new UnderlineSpan(),start,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The text is set only after all three spans are attached.
        tvContenido4Terminos.setText(ss);
    }
}
