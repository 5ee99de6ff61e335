package com.dorderen.knotifications;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows one banner at a time, added over the activity's content view and slid in from the left.
 * State is static, so a new call always replaces whatever banner is current.
 */
public class NativeNotificationPlugin {
    private static final String TAG = "NativeNotification";
    private static View currentNotification = null;
    private static ViewGroup rootView = null;

    public static void showNotification(Activity activity, String message, String subtitle, int durationMillis, float notificationTopMarginPercent, float minTitleFontSizePercent, float maxTitleFontSizePercent) {
        Log.d(TAG, "showNotification called with message: " + message + ", subtitle: " + subtitle + ", duration: " + durationMillis + ", topMargin: " + notificationTopMarginPercent + ", minFontSize: " + minTitleFontSizePercent + ", maxFontSize: " + maxTitleFontSizePercent);
        showNotificationInternal(activity, message, subtitle, durationMillis, notificationTopMarginPercent, minTitleFontSizePercent, maxTitleFontSizePercent);
    }

    public static void showNotification(Activity activity, String message, String subtitle, int durationMillis, float notificationTopMarginPercent) {
        Log.d(TAG, "showNotification called with message: " + message + ", subtitle: " + subtitle + ", duration: " + durationMillis + ", topMargin: " + notificationTopMarginPercent);
        showNotificationInternal(activity, message, subtitle, durationMillis, notificationTopMarginPercent, 0.05f, 0.12f);
    }

    public static void showNotification(Activity activity, String message, String subtitle, int durationMillis) {
        Log.d(TAG, "showNotification called with message: " + message + ", subtitle: " + subtitle + ", duration: " + durationMillis);
        showNotificationInternal(activity, message, subtitle, durationMillis, 0.27f, 0.05f, 0.12f);
    }

    public static void showNotification(Activity activity, String message, int durationMillis) {
        Log.d(TAG, "showNotification called (old signature) with message: " + message + ", duration: " + durationMillis);
        showNotificationInternal(activity, message, "", durationMillis, 0.27f, 0.05f, 0.12f);
    }

    private static void showNotificationInternal(final Activity activity, final String message, final String subtitle, final int durationMillis, final float notificationTopMarginPercent, final float minTitleFontSizePercent, final float maxTitleFontSizePercent) {
        // All view work is posted to the UI thread, so callers may call from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cerrar notificación previa si existe
                    if (currentNotification != null) {
                        // The previous banner slides out while the new one is built and slides in.
                        hideNotification(activity);
                    }

                    // Obtener el root view de la ventana
                    View decorView = activity.getWindow().getDecorView();
                    rootView = decorView.findViewById(android.R.id.content);
                    
                    if (rootView == null) {
                        Log.e(TAG, "Could not find root view");
                        return;
                    }

                    // Obtener dimensiones de la pantalla para cálculos relativos
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    final int screenWidth = displayMetrics.widthPixels;
                    final int screenHeight = displayMetrics.heightPixels;

                    // Calcular tamaños relativos
                    final int notificationWidth = (int) (screenWidth * 0.25f); // 25% del ancho de pantalla
                    // Example for a screen 1920 px wide: width 480, height 192, horizontal padding
                    // 38 (480*0.08=38.4), vertical padding 19 (192*0.1=19.2).
                    final int notificationHeight = (int) (notificationWidth * 0.4f); // Aspect ratio para imagen real
                    final int horizontalPadding = (int) (notificationWidth * 0.08f); // 8% del ancho
                    final int verticalPadding = (int) (notificationHeight * 0.1f); // 10% de la altura
                    
                    // Calcular tamaños de texto relativos
                    final int contentHeight = notificationHeight - (verticalPadding * 2);
                    // Example continued: content 192-38=154, title row 89 (154*0.58=89.32),
                    // subtitle row 58 (154*0.38=58.52).
                    final int titleHeight = (int) (contentHeight * 0.58f); // 58% para título
                    final int subtitleHeight = (int) (contentHeight * 0.38f); // 38% para subtítulo
                    // Example continued: (480-76)*0.6=242.4, so 242 px.
                    final int reservedWidthForText = (int) ((notificationWidth - (horizontalPadding * 2)) * 0.6f); // 60% | hay un padding invisible a la derecha por 40%
                    
                    // With the default fractions 0.05 and 0.12 at width 480, the title ranges from
                    // 24 to 57 px. The subtitle maximum is 72 px.
                    final int maxTitleFontSize = (int) (notificationWidth * maxTitleFontSizePercent); // Tamaño máximo
                    final int minTitleFontSize = (int) (notificationWidth * minTitleFontSizePercent); // Tamaño mínimo
                    final int subtitleFontSize = (int) (notificationWidth * 0.15f); // 15% del ancho

                    // Crear LinearLayout para contener mensaje y subtítulo
                    final LinearLayout contentLayout = new LinearLayout(activity);
                    contentLayout.setOrientation(LinearLayout.VERTICAL);
                    
                            // Intentar cargar el background desde el app principal primero, luego el módulo knotifications
                            Drawable drawable = null;
                            // The app package is tried first, so the app can supply its own
                            // knotif_background over the module's. The first non-zero id that
                            // yields a drawable wins, and null is tried last.
                            String[] packageNames = {activity.getPackageName(), "com.dorderen.knotifications", null}; // null = default package
                            
                            for (String packageName : packageNames) {
                                try {
                                    Resources resources = activity.getResources();
                                    int resourceId = resources.getIdentifier("knotif_background", "drawable", packageName);
                                    if (resourceId != 0) {
                                        Log.d(TAG, "Found knotif_background in package: " + (packageName != null ? packageName : "default") + ", ID: " + resourceId);
                                        drawable = activity.getResources().getDrawable(resourceId);
                                        if (drawable != null) {
                                            Log.d(TAG, "Successfully loaded knotif_background from package: " + (packageName != null ? packageName : "default"));
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Error loading knotif_background from package " + (packageName != null ? packageName : "default") + ": " + e.getMessage());
                                }
                            }
                            
                            if (drawable != null) {
                                // Registrar la clase del drawable cargado
                                Log.d(TAG, "Drawable loaded: " + drawable.getClass().getName());
                                
                                // Aplicar el drawable como background
                                contentLayout.setBackground(drawable);
                                Log.d(TAG, "Background applied successfully");
                            } else {
                                // Fallback to a solid color if drawable is not found
                                Log.w(TAG, "No drawable found, using fallback color #FF5733");
                                contentLayout.setBackgroundColor(Color.parseColor("#FF5733"));
                            }

                    // Ajustar padding para escalar el contenido real de la imagen
                    contentLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                    
                    // Establecer elevación muy alta para mantenerla siempre por encima
                    contentLayout.setElevation(1000f);
                    contentLayout.setZ(1000f);
                    
                    // Alinear todo el contenido a la izquierda y centrado verticalmente
                    contentLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                    // Crear TextView para el mensaje principal (título)
                    TextView mainMessage = new TextView(activity);
                    mainMessage.setText(message);
                    mainMessage.setTextColor(Color.WHITE); // Color blanco para el texto principal
                    mainMessage.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                    
                    // Configurar AutoSize Text
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Sizes are in pixels because they derive from screen pixels. Auto-size
                        // requires a positive minimum below the maximum, otherwise it throws and
                        // the catch below drops the banner. The subtitle uses the same rule.
                        mainMessage.setAutoSizeTextTypeUniformWithConfiguration(minTitleFontSize, maxTitleFontSize, 1, TypedValue.COMPLEX_UNIT_PX);
                    } else {
                        // Without auto-size the title uses the fixed maximum size, and long text
                        // relies on the two-line limit and the ellipsis.
                        mainMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTitleFontSize);
                    }
                    
                    mainMessage.setMaxLines(2);
                    mainMessage.setEllipsize(TextUtils.TruncateAt.END);
                    mainMessage.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    
                    // Agregar el TextView del mensaje al layout
                    LinearLayout.LayoutParams mainMessageParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        titleHeight
                    );
                    contentLayout.addView(mainMessage, mainMessageParams);
                    
                    // Crear TextView para el subtítulo solo si hay subtítulo
                    if (subtitle != null && !subtitle.isEmpty()) {
                        TextView subtitleView = new TextView(activity);
                        subtitleView.setText(subtitle);
                        subtitleView.setTextColor(Color.parseColor("#01FE40")); // Color verde para el subtítulo (#01FE40)
                        subtitleView.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        
                        // Configurar AutoSize Text para el subtítulo usando el tamaño mínimo del título
                        // Esto permitirá que el subtítulo se escale para la mayor cantidad de palabras
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Subtítulo usa el tamaño mínimo del título como tamaño mínimo
                            // y el tamaño del subtítulo como tamaño máximo
                            subtitleView.setAutoSizeTextTypeUniformWithConfiguration(
                                minTitleFontSize,      // Tamaño mínimo (mismo que título mínimo)
                                subtitleFontSize,       // Tamaño máximo (15% del ancho)
                                1, 
                                TypedValue.COMPLEX_UNIT_PX
                            );
                        } else {
                            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleFontSize);
                        }
                        
                        subtitleView.setMaxLines(1);
                        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
                        subtitleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        
                        // Agregar el TextView del subtítulo al layout
                        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                            reservedWidthForText,
                            subtitleHeight // 38% del alto del contenido
                        );
                        contentLayout.addView(subtitleView, subtitleParams);
                    }
                    

                    // Crear LayoutParams para el FrameLayout con tamaños calculados
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        notificationWidth, // 25% del ancho
                        notificationHeight // 40% del ancho de la notificación
                    );
                    layoutParams.gravity = Gravity.TOP | Gravity.START;
                    layoutParams.leftMargin = 0; // Pegada a la izquierda
                    // Example: with the default 0.27 on a screen 1080 px high, the banner sits 291
                    // px from the top.
                    layoutParams.topMargin = (int) (screenHeight * notificationTopMarginPercent); // Usar el parámetro de margen superior
                    
                    // Configurar animación de entrada deslizándose desde la izquierda
                    contentLayout.setAlpha(0f);
                    // The banner starts 50 px past its own width to the left, so it is fully off
                    // screen before sliding in. The exit animation mirrors this.
                    contentLayout.setTranslationX(-notificationWidth - 50); // Empezar fuera de pantalla
                    
                    // Agregar la vista directamente al root
                    rootView.addView(contentLayout, layoutParams);
                    currentNotification = contentLayout;
                    
                    Log.d(TAG, "Notification view added to root");

                    // Animar entrada deslizándose desde la izquierda
                    contentLayout.animate()
                        .alpha(1f)
                        .translationX(0f) // Deslizarse hasta su posición final
                        .setDuration(300)
                        .start();

                    // Configurar timer para ocultar la notificación (solo si sigue siendo la actual)
                    final Handler handler = new Handler(Looper.getMainLooper());
                    // The identity check stops an older timer from hiding a newer banner that
                    // replaced it. The delay is counted from the show and includes the 300 ms
                    // entry animation.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (currentNotification == contentLayout) {
                                hideNotification(activity);
                            }
                        }
                    }, durationMillis);

                } catch (Exception e) {
                    Log.e(TAG, "Error showing notification: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the UI thread and is only called from the UI runnables in this class. The current
     * reference is cleared at once, while the view is removed only after the 300 ms exit
     * animation. A new banner can therefore be added while the old one is still leaving.
     */
    private static void hideNotification(final Activity activity) {
        if (currentNotification != null && rootView != null) {
            Log.d(TAG, "Hiding notification");
            final View notifToRemove = currentNotification;
            
            // Animar salida deslizándose hacia la izquierda
            try {
                notifToRemove.animate()
                    .alpha(0f)
                    .translationX(-notifToRemove.getWidth() - 50) // Deslizarse hacia la izquierda fuera de pantalla
                    .setDuration(300)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (notifToRemove != null && notifToRemove.getParent() instanceof ViewGroup) {
                                    ((ViewGroup) notifToRemove.getParent()).removeView(notifToRemove);
                                    Log.d(TAG, "Notification removed");
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Error removing notification: " + e.getMessage());
                            }
                        }
                    })
                    .start();
            } catch (Exception e) {
                Log.e(TAG, "Error in hide animation: " + e.getMessage());
            }

            // The reference is cleared even if the animation could not start, so the next show
            // does not try to hide the same view again.
            currentNotification = null;
        }
    }

    private static int dpToPx(Activity activity, int dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }
}
