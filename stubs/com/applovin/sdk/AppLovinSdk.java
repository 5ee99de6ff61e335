/* Stand-in for the AppLovin SDK (outside code, no registry serves it): only the members the applovin adapters call. */
package com.applovin.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import java.lang.ref.WeakReference;

/**
 * One SDK per process. It keeps the application, the settings and the activity in front (the
 * fullscreen ads of the mediation classes show on it), and becomes initialised once
 * {@link #initialize} has a non-blank SDK key.
 */
public final class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinAdService adService = new AppLovinAdService(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private volatile AppLovinSdkConfiguration configuration;
    private volatile WeakReference<Activity> resumedActivity = new WeakReference<>(null);

    private final Application.ActivityLifecycleCallbacks activityTracker = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityResumed(Activity activity) { resumedActivity = new WeakReference<>(activity); }
        @Override public void onActivityPaused(Activity activity) {
            if (resumedActivity.get() == activity) resumedActivity = new WeakReference<>(null);
        }
        @Override public void onActivityCreated(Activity activity, Bundle state) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    };

    private AppLovinSdk() {}

    /** An activity handed in is taken as the one in front until another one resumes. */
    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        instance.attach(context.getApplicationContext());
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            instance.resumedActivity = new WeakReference<>((Activity) context);
        }
        return instance;
    }

    /** The SDK of this process, or null before anything asked for it (the MAX classes take no context). */
    public static synchronized AppLovinSdk peekInstance() { return instance; }

    private void attach(Context applicationContext) {
        if (context == applicationContext) return;
        if (context instanceof Application) ((Application) context).unregisterActivityLifecycleCallbacks(activityTracker);
        context = applicationContext;
        if (context instanceof Application) ((Application) context).registerActivityLifecycleCallbacks(activityTracker);
    }

    public AppLovinSdkSettings getSettings() { return settings; }

    public AppLovinAdService getAdService() { return adService; }

    public boolean isInitialized() { return configuration != null; }

    /**
     * Initialises with the configuration's SDK key and answers the listener on the main thread.
     * Without a key the SDK stays uninitialised (its loads then fail with SDK_DISABLED).
     */
    public void initialize(AppLovinSdkInitializationConfiguration initConfiguration, SdkInitializationListener listener) {
        String sdkKey = initConfiguration.getSdkKey();
        boolean hasKey = sdkKey != null && !sdkKey.trim().isEmpty();
        mainHandler.post(() -> {
            AppLovinSdkConfiguration answer = new AppLovinSdkConfiguration(initConfiguration);
            if (hasKey && configuration == null) configuration = answer;
            if (listener != null) listener.onSdkInitialized(configuration != null ? configuration : answer);
        });
    }

    public void showMediationDebugger() { requireFront("Mediation Debugger"); }

    public void showCreativeDebugger() {
        if (!settings.isCreativeDebuggerEnabled()) throw new IllegalStateException("Creative Debugger is disabled");
        requireFront("Creative Debugger");
    }

    private void requireFront(String what) {
        Activity activity = getResumedActivity();
        if (activity == null) throw new IllegalStateException(what + " needs an activity in front");
        new android.app.AlertDialog.Builder(activity).setTitle(what)
                .setMessage("SDK key " + configuration(what).getSdkKey()).show();
    }

    private AppLovinSdkConfiguration configuration(String what) {
        if (configuration == null) throw new IllegalStateException(what + " needs an initialised SDK");
        return configuration;
    }

    public Context getApplicationContext() { return context; }

    public Activity getResumedActivity() { return resumedActivity.get(); }

    public Handler getMainHandler() { return mainHandler; }
}
