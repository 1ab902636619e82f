/*
 * When the process starts, onCreate reads assets/settings.json with Gson into Settings, copies a
 * few values into public static fields and builds the AppComponent. It then starts the Firebase,
 * Facebook, Flurry, Amplitude, Kiip and analytics SDKs and registers SessionManager. The static
 * getters read through instance.settings, so they work only after onCreate has run; before that
 * they throw NullPointerException. getSourceLocales turns the settings' locale entries into
 * SourceLocale objects.
 */
package com.elnovik.extras;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import android.text.TextUtils;

import com.amplitude.api.Amplitude;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.gson.Gson;
import com.elnovik.FCMMessagingService;
import com.elnovik.di.AppComponent;
import com.elnovik.di.AppModule;
import com.elnovik.di.DaggerAppComponent;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.SessionManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.utilities.LogUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import me.kiip.sdk.Kiip;

/**
 * The application: reads the app's settings (assets/settings.json), builds the AppComponent and
 * starts what the app needs at launch.
 */
public class ElnoVikApplication extends Application {

    private static final String TAG = "ElnoVikApplication";
    private static final String SETTINGS_FILE = "settings.json";

    /**
     * Assigned at the start of onCreate; null until then.
     */
    private static ElnoVikApplication instance;

    /**
     * Copied out of settings so that callers can read them without going through the instance.
     */
    public static boolean supportTopics;
    public static String kiipAppKey;
    public static String kiipAppSecret;
    public static String amplitudeKey;

    public ElnovikConfig config;

    private Settings settings;
    private AppComponent appComponent;

    /**
     * The settings file: the config, the editions and the keys and unit ids of the outside services.
     */
    static class Settings {
        /**
         * Gson fills the fields by name; a key missing from the file leaves null, false or an
         * empty value.
         */
        ElnovikConfig config;
        List<LocaleEntry> sourceLocales;
        String appName;
        boolean hebrewApp;
        boolean supportTopics;
        boolean cropToTop;
        boolean userProfileDisabled;
        boolean soapboxDisabled;
        boolean removeDiscussedPerspective;
        String dfpNativeUnitId;
        String dfpInterstitialUnitId;
        String dfpCommentsUnitId;
        String androidNativeAdFlurryKey;
        String kiipAppKey;
        String kiipAppSecret;
        String amplitudeKey;
        String firebaseAppId;
        String firebaseApiKey;
        String firebaseProjectId;
        String firebaseSenderId;
    }

    /**
     * One edition's language, its two hosts and its subsystem path segment.
     */
    static class LocaleEntry {
        String lang;
        String staticContentHost;
        String contentHost;
        String subsystem;
    }

    public static ElnoVikApplication getinstance() {
        return instance;
    }

    public static ElnoVikApplication getApp(Context context) {
        return (ElnoVikApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so that code called later in onCreate, or through getinstance from the
        // network interceptor, already finds the instance.
        instance = this;
        // Settings are read before anything uses config; an unreadable file stops the launch with
        // the IllegalStateException thrown by readSettings.
        settings = readSettings();
        config = settings.config;
        supportTopics = settings.supportTopics;
        kiipAppKey = settings.kiipAppKey;
        kiipAppSecret = settings.kiipAppSecret;
        amplitudeKey = settings.amplitudeKey;

        // Building the component only creates factories and DoubleCheck wrappers; the client, Gson
        // and managers are made when first asked for.
        appComponent = DaggerAppComponent.builder()
                .appModule(new AppModule(this))
                .build();

        // Skips initializing Firebase when an app already exists, since initializing the default
        // app a second time throws IllegalStateException.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                    .setApplicationId(settings.firebaseAppId)
                    .setApiKey(settings.firebaseApiKey)
                    .setProjectId(settings.firebaseProjectId)
                    .setGcmSenderId(settings.firebaseSenderId)
                    .build());
        }
        FacebookSdk.sdkInitialize(this);
        // Needs config to be non-null, so settings.json must contain a config object.
        new FlurryAgent.Builder().build(this, config.flurryKey);
        // Amplitude starts only when a key is set; both null and "" skip it.
        if (!TextUtils.isEmpty(amplitudeKey)) {
            Amplitude.getInstance().initialize(this, amplitudeKey);
        }
        // Kiip needs both key and secret, and is skipped when either is missing.
        if (!TextUtils.isEmpty(kiipAppKey) && !TextUtils.isEmpty(kiipAppSecret)) {
            Kiip.setInstance(Kiip.init(this, kiipAppKey, kiipAppSecret));
        }
        AnalyticsManager.init();

        SessionManager sessionManager = new SessionManager();
        // The same SessionManager is registered for activity lifecycle callbacks and for component
        // callbacks.
        registerActivityLifecycleCallbacks(sessionManager);
        registerComponentCallbacks(sessionManager);
        FCMMessagingService.createNotificationChannel(this);
    }

    private Settings readSettings() {
        // The file is decoded explicitly as UTF-8, and the reader is closed on every path.
        try (Reader reader = new InputStreamReader(getAssets().open(SETTINGS_FILE), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Settings.class);
        } catch (IOException e) {
            // Wrapped in an unchecked exception so that onCreate does not have to declare or
            // handle it.
            throw new IllegalStateException("Cannot read assets/" + SETTINGS_FILE, e);
        }
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    public ElnovikConfig.AppConfig getAppConfig() {
        return config.getAppConfig();
    }

    public List<SourceLocale> getSourceLocales() {
        // Builds a new list on every call. A settings file without sourceLocales leaves the field
        // null, and the loop then throws NullPointerException.
        List<SourceLocale> locales = new ArrayList<>();
        for (LocaleEntry entry : settings.sourceLocales) {
            locales.add(new SourceLocale(entry.lang, entry.staticContentHost, entry.contentHost, entry.subsystem));
        }
        return locales;
    }

    public String getPreviewLocale() {
        return config.previewLocale;
    }

    public Context getActivityContext() {
        return this;
    }

    public PackageInfo getPackageInfo() {
        try {
            // Flag 0 asks for no optional package data.
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.LOGE(TAG, e.getMessage());
            // Null when the package cannot be found, so callers must check the result.
            return null;
        }
    }

    public static boolean isHebrewApp() {
        // This getter and those below read instance.settings directly, so each of them needs
        // onCreate to have run.
        return instance.settings.hebrewApp;
    }

    public static String getAppName() {
        return instance.settings.appName;
    }

    public static String getDFPNativeUnitID() {
        return instance.settings.dfpNativeUnitId;
    }

    public static String getDFPInterstitialUnitID() {
        return instance.settings.dfpInterstitialUnitId;
    }

    public static String getDfpCommentsUnitID() {
        return instance.settings.dfpCommentsUnitId;
    }

    public static String getAndroidNativeAdFlurryKey() {
        return instance.settings.androidNativeAdFlurryKey;
    }

    public static boolean isUserProfileDisabled() {
        return instance.settings.userProfileDisabled;
    }

    public static boolean isSoapboxDisabled() {
        return instance.settings.soapboxDisabled;
    }

    public static boolean isCropToTop() {
        return instance.settings.cropToTop;
    }

    public static boolean removeDiscussedPerspective() {
        return instance.settings.removeDiscussedPerspective;
    }
}
