/*
 * Settings screen that lets the user turn a daily notification on or off and pick its time, kept
 * in the "settings" SharedPreferences under notificaciones, horaNotificacion and
 * minutoNotificacion (defaults true, 21 and 0). onCreate loads fonts and views, then
 * verificarPermisos syncs the switch and subtitle with the stored values before the switch
 * listener is attached. Turning the switch on (after the POST_NOTIFICATIONS request on Android
 * 13+) or confirming a new time in the picker leads to programarNotificacion, which schedules the
 * next broadcast to AlarmReceiver, saves the time and enables DeviceBootReceiver.
 * comprobarPermisoExacto then offers the exact-alarm settings screen when exact alarms are not
 * allowed. Two flags record a trip to a system settings screen so that onResume can recheck the
 * permission when the user returns.
 */
package ivr.cuentosparadormir;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;

import ivr.cuentosparadormir.notificaciones.AlarmReceiver;
import ivr.cuentosparadormir.notificaciones.DeviceBootReceiver;

import java.text.DecimalFormat;
import java.util.Calendar;

public class AjustesActivity extends AppCompatActivity{

    /**
     * Loaded once in onCreate and reused by the permission bottom sheet, so comprobarPermisoExacto
     * must only run after onCreate has set them.
     */
    private Typeface Oswald, Oswald_Light, Roboto, Roboto_Medium;
    private CardView Volver;
    private TextView tvTitulo, tvNotificacionesTitulo, tvNotificacionesSubtitulo;
    private SwitchMaterial swNotificaciones;
    private LinearLayout Notificaciones;
    /**
     * The scheduled time shared by all methods: verificarPermisos loads it from preferences, the
     * time picker overwrites it, and programarNotificacion reads it, schedules it and writes it
     * back.
     */
    private int hora, minuto;
    /**
     * Set when the user is sent to the app's notification settings; onResume checks the permission
     * again and then clears it.
     */
    private boolean permisoNotificacionesSolicitado = false;
    /**
     * Set when the user is sent to the exact-alarm settings screen; onResume rechecks and may show
     * the permission sheet again.
     */
    private boolean permisoAlarmasSolicitado = false;
    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ajustes);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Window window = getWindow();
        // let the window draw the status bar background
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // finally change the color
        window.setStatusBarColor(Color.parseColor("#012a43"));

        Oswald = Typeface.createFromAsset(getAssets(), "fuentes/Oswald.otf");
        Oswald_Light = Typeface.createFromAsset(getAssets(), "fuentes/Oswald-Light.ttf");
        Roboto = Typeface.createFromAsset(getAssets(), "fuentes/Roboto.ttf");
        Roboto_Medium = Typeface.createFromAsset(getAssets(), "fuentes/Roboto-Medium.ttf");

        tvTitulo = findViewById(R.id.tvTitulo);
        tvNotificacionesTitulo = findViewById(R.id.tvNotificacionesTitulo);
        tvNotificacionesSubtitulo = findViewById(R.id.tvNotificacionesSubtitulo);

        tvTitulo.setTypeface(Oswald_Light);
        tvNotificacionesTitulo.setTypeface(Oswald);
        tvNotificacionesSubtitulo.setTypeface(Oswald_Light);

        // Runs before the switch listener is attached, so its setChecked call only sets the
        // initial state and does not trigger scheduling or a permission request. It also assigns
        // Notificaciones, which the listener uses.
        verificarPermisos();

        swNotificaciones = findViewById(R.id.swNotificaciones);

        swNotificaciones.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
                SharedPreferences.Editor editor  = settings.edit();
                // These locals shadow the fields and only feed the subtitle text;
                // programarNotificacion uses the fields hora and minuto instead.
                int hora = settings.getInt("horaNotificacion", 21);
                int minuto = settings.getInt("minutoNotificacion", 00);
                // The "00" pattern pads to two digits, so hour 9 and minute 5 show as "09:05".
                DecimalFormat formatter = new DecimalFormat("00");

                if(swNotificaciones.isChecked()){
                    // From Android 13, posting notifications needs a runtime permission. Without
                    // it, the switch only asks, and the preference is written later in
                    // onRequestPermissionsResult.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        //SI PERMISOS NO HABILITADOS
                        if (ActivityCompat.checkSelfPermission(AjustesActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED){
                            solicitarPermisos();
                        }
                        //SI PERMISOS HABILITADOS
                        else{
                            Notificaciones.setEnabled(true);
                            editor.putBoolean("notificaciones", true).apply();
                            tvNotificacionesSubtitulo.setText(formatter.format(hora)+":"+formatter.format(minuto));
                            programarNotificacion();
                            // Exact-alarm permission is checked only on this branch; below Android
                            // 13 the schedule is set without the exact-alarm prompt.
                            comprobarPermisoExacto();
                        }
                    }else{
                        Notificaciones.setEnabled(true);
                        editor.putBoolean("notificaciones", true).apply();
                        tvNotificacionesSubtitulo.setText(formatter.format(hora)+":"+formatter.format(minuto));
                        programarNotificacion();
                    }
                }else{
                    // Turning the switch off only stores the flag and disables the time row; it
                    // does not cancel an alarm that is already scheduled.
                    Notificaciones.setEnabled(false);
                    editor.putBoolean("notificaciones", false).apply();
                    tvNotificacionesSubtitulo.setText("DESACTIVADAS");
                }
            }
        });

        Notificaciones = findViewById(R.id.Notificaciones);

        Notificaciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
                // Defaults to true, like verificarPermisos, so a first run with nothing saved
                // counts as enabled and the picker opens.
                Boolean notificaciones = settings.getBoolean("notificaciones", true);
                if(notificaciones){
                    final int horaSp = settings.getInt("horaNotificacion", 21);
                    final int minutosSp = settings.getInt("minutoNotificacion", 00);

                    // Opens in 24-hour mode (last argument true), preset to the saved time, 21:00
                    // when nothing is stored.
                    TimePickerDialog horaDialog = new TimePickerDialog(
                            AjustesActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hora, int minuto) {
                            // Manual zero padding, the same result as DecimalFormat("00"): hour 7
                            // gives "07" and hour 21 gives "21".
                            String horaText = (hora < 10) ? "0"+hora : ""+hora;
                            String minutoText = (minuto < 10) ? "0"+minuto : ""+minuto;
                            // The previous time is kept so that answering NO can put the old value
                            // back in the subtitle.
                            String horaTextPrev = (horaSp < 10) ? "0"+horaSp : ""+horaSp;
                            String minutoTextPrev = (minutosSp < 10) ? "0"+minutosSp : ""+minutosSp;
                            AlertDialog.Builder builder = new AlertDialog.Builder(AjustesActivity.this);
                            builder.setTitle("Notificaciones");
                            builder.setMessage("¿Seguro que deseas establecer las notificaciones diarias a las "+horaText+":"+minutoText+"?")
                                    .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Copies the chosen time into the fields first,
                                            // because programarNotificacion schedules and saves
                                            // from the fields, not from these parameters.
                                            AjustesActivity.this.hora = hora;
                                            AjustesActivity.this.minuto = minuto;
                                            programarNotificacion();
                                            comprobarPermisoExacto();
                                            tvNotificacionesSubtitulo.setText(horaText+":"+minutoText);
                                        }
                                    })
                                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // No scheduling happens on NO; the stored time and the
                                            // alarm stay as they were.
                                            tvNotificacionesSubtitulo.setText(horaTextPrev+":"+minutoTextPrev);
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }, horaSp, minutosSp, true);

                    horaDialog.show();
                }
            }
        });

        Volver = findViewById(R.id.Volver);
        Volver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });
    }

    /**
     * Reads the enabled flag and time from preferences into the fields and makes the switch, time
     * row and subtitle match them. When notifications are off, the subtitle reads DESACTIVADAS
     * instead of a time.
     */
    public void verificarPermisos() {
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        Boolean notificaciones = settings.getBoolean("notificaciones", true);
        hora = settings.getInt("horaNotificacion", 21);
        minuto = settings.getInt("minutoNotificacion", 00);

        // Looks up both views here, so the method works even when called before onCreate's own
        // lookups.
        swNotificaciones = findViewById(R.id.swNotificaciones);
        Notificaciones = findViewById(R.id.Notificaciones);
        DecimalFormat formatter = new DecimalFormat("00");

        if(notificaciones){
            Notificaciones.setEnabled(true);
            swNotificaciones.setChecked(true);
            tvNotificacionesSubtitulo.setText(formatter.format(hora)+":"+formatter.format(minuto));
        }else{
            Notificaciones.setEnabled(false);
            swNotificaciones.setChecked(false);
            tvNotificacionesSubtitulo.setText("DESACTIVADAS");
        }
    }

    /**
     * Schedules a single broadcast to AlarmReceiver at the next occurrence of hora:minuto, saves
     * that time, enables the boot receiver and shows a confirmation Snackbar.
     */
    private void programarNotificacion(){
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        Intent intentR = new Intent(this, AlarmReceiver.class);

        PendingIntent pendingIntent;
        // Android 12 and later require an explicit mutability flag on PendingIntent. Request code
        // 100 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(this, 100, intentR,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }else{
            pendingIntent = PendingIntent.getBroadcast(this, 100, intentR, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        intentR.setData(Uri.parse("custom://" + System.currentTimeMillis()));
        // Removes any alarm already registered with this PendingIntent, so picking a new time
        // replaces the old schedule instead of adding another.
        alarmManager.cancel(pendingIntent);

        Calendar calendar = Calendar.getInstance();
        Calendar currentCalendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hora);
        calendar.set(Calendar.MINUTE, minuto);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Rolls over to tomorrow when the time has already passed today. At 22:30 with a stored
        // 21:00, the target becomes 21:00 the next day; at 20:00 it stays 21:00 today.
        if(currentCalendar.after(calendar)){
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // setAlarmClock needs exact-alarm permission from Android 12. Without it,
        // setAndAllowWhileIdle still wakes the device in Doze but lets the system adjust the
        // firing time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), pendingIntent), pendingIntent);
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        } else {
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), pendingIntent), pendingIntent);
        }

        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        SharedPreferences.Editor editor  = settings.edit();
        editor.putInt("horaNotificacion", hora);
        editor.putInt("minutoNotificacion", minuto);
        // commit writes synchronously, so the new time is stored before the method continues.
        editor.commit();

        String minutoText = (minuto < 10) ? "0"+minuto : ""+minuto;
        String horaText = (hora < 10) ? "0"+hora : ""+hora;
        Log.d("LogNotif", "NOTIFICACIÓN #01 REPROGRAMADA PARA LAS "+(horaText)+":"+(minutoText));

        // Enables the DeviceBootReceiver component each time a notification is scheduled.
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        ComponentName receiver = new ComponentName(this, DeviceBootReceiver.class);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        // Anchored to tvTitulo so the Snackbar attaches to this activity's view hierarchy.
        Snackbar.make(tvTitulo, "Notificación programada para las "+(horaText)+":"+(minutoText), Snackbar.LENGTH_SHORT).setAction("Action", null).show();
    }

    /**
     * On Android 12 and later, when exact alarms are not allowed, shows a bottom sheet that
     * explains the "Alarmas y recordatorios" permission and can open its settings screen. Earlier
     * versions and a granted permission leave it with nothing to do.
     */
    private void comprobarPermisoExacto() {


        AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);

        //INTENTAR PROGRAMAR UNA ALARMA EXACTA
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            //SI NO SE PUEDE PROGRAMAR ALARMAS EXACTAS
            if (!alarmManager.canScheduleExactAlarms()) {
                BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(this);
                View sheetView = View.inflate(this, R.layout.popup_permisos, null);
                mBottomSheetDialog.setContentView(sheetView);
                ((View) sheetView.getParent()).setBackgroundColor(getColor(android.R.color.transparent));
                mBottomSheetDialog.show();
                TextView tvTituloPopup = sheetView.findViewById(R.id.tvTitulo),
                        tvTexto1 = sheetView.findViewById(R.id.tvTexto1),
                        tvTexto2 = sheetView.findViewById(R.id.tvTexto2),
                        tvOmitir = sheetView.findViewById(R.id.tvOmitir),
                        tvOtorgar = sheetView.findViewById(R.id.tvOtorgar);
                tvTituloPopup.setTypeface(Oswald);
                tvTexto1.setTypeface(Roboto);
                tvTexto2.setTypeface(Roboto_Medium);
                tvOmitir.setTypeface(Roboto);
                tvOtorgar.setTypeface(Roboto);
                tvTituloPopup.setText("PERMISO REQUERIDO");
                tvTexto1.setText("Para garantizar que recibas notificaciones exactas, es necesario que otorgues el permiso de \"Alarmas y recordatorios\" a nuestra aplicación.");
                tvTexto2.setText("¿Qué deseas hacer?");
                tvOmitir.setText("Omitir");
                tvOtorgar.setText("Otorgar permiso");

                CardView cvOmitir = sheetView.findViewById(R.id.cvOmitir);
                cvOmitir.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Omitir only dismisses the sheet; the alarm stays on the inexact
                        // setAndAllowWhileIdle path.
                        mBottomSheetDialog.cancel();
                    }
                });
                CardView cvOtorgar = sheetView.findViewById(R.id.cvOtorgar);
                cvOtorgar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Disables both buttons and swaps the label for a spinner, so repeated
                        // taps cannot queue several settings launches during the delay.
                        cvOmitir.setEnabled(false);
                        cvOtorgar.setEnabled(false);
                        tvOtorgar.setVisibility(View.INVISIBLE);
                        ProgressBar pbProgress = sheetView.findViewById(R.id.progressBar);
                        pbProgress.setVisibility(View.VISIBLE);
                        // The sheet closes after 500 ms and the settings screen opens at 650 ms,
                        // so the sheet is gone before the system screen appears.
                        new Handler().postDelayed(mBottomSheetDialog::cancel, 500);
                        new Handler().postDelayed(new Runnable(){
                            public void run() {
                                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                                // Tells onResume to recheck exact-alarm permission when the user
                                // comes back from settings.
                                permisoAlarmasSolicitado = true;
                            }
                        }, 650L);
                    }
                });
            }
        }
    }

    /**
     * Request code 80 must match the case handled in onRequestPermissionsResult.
     */
    private void solicitarPermisos() {
        String[] permisoNotificaciones = {Manifest.permission.POST_NOTIFICATIONS};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            this.requestPermissions(permisoNotificaciones,80);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode){
            case 80: {
                SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
                SharedPreferences.Editor editor  = settings.edit();
                // SI SE OTORGA EL PERMISO
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Besides enabling, this reschedules with the fields that verificarPermisos
                    // reloads from preferences, then offers the exact-alarm prompt when needed.
                    swNotificaciones.setChecked(true);
                    editor.putBoolean("notificaciones", true).apply();
                    verificarPermisos();
                    programarNotificacion();
                    comprobarPermisoExacto();
                }
                // SI SE DENIEGA EL PERMISO
                else {
                    // The switch was on when the request was made, so unchecking it fires the
                    // listener's off branch, which stores false and shows DESACTIVADAS.
                    swNotificaciones.setChecked(false);
                    // A true result means the user denied but can still be asked again, so the app
                    // only records notifications as off.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                        editor.putBoolean("notificaciones", false).apply();
                    } else {
                        //Muestra las ajustes solo cuando ha seleccionado la opcion "Nunca volver a preguntar"
                        Boolean permisoDenegado = settings.getBoolean("permisoDenegado", false);
                        // The first denial that gives no rationale only sets permisoDenegado; a
                        // later one opens the system notification settings after 250 ms, so the
                        // user can enable notifications there.
                        if(permisoDenegado==true){
                            Handler mHandler = new Handler();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Android 8.0 and later have a direct app notification
                                    // settings screen; older versions fall back to the general app
                                    // details screen.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                                        startActivity(intent);
                                    }
                                    // Makes onResume check whether the user turned notifications
                                    // on in settings.
                                    permisoNotificacionesSolicitado = true;
                                }
                            }, 250);
                        }
                        editor.putBoolean("permisoDenegado", true).apply();
                    }
                }
            }break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Handles the return from the notification settings screen: if the permission is now
        // granted, it stores notifications as on, refreshes the UI and schedules the alarm. The
        // flag is cleared either way, so this happens once per trip.
        if(permisoNotificacionesSolicitado){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                //SI LOS PERMISOS HAN SIDO ACTIVADOS MANUALMENTE
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                {
                    SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
                    settings.edit().putBoolean("notificaciones", true).apply();
                    verificarPermisos();
                    programarNotificacion();
                }
            }
            permisoNotificacionesSolicitado = false;
        }

        // Handles the return from the exact-alarm settings screen. If the permission is still
        // missing and notifications are enabled, the bottom sheet is shown again; the flag is
        // cleared so it reappears only after another Otorgar tap.
        if(permisoAlarmasSolicitado){
            SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
            Boolean notificacionesHabilitadas = settings.getBoolean("notificaciones", true);
            AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                //SI NO SE PUEDE PROGRAMAR ALARMAS EXACTAS
                if (!alarmManager.canScheduleExactAlarms()) {
                    if(notificacionesHabilitadas){
                        comprobarPermisoExacto();
                    }
                }
            }
            permisoAlarmasSolicitado = false;
        }

    }
}
