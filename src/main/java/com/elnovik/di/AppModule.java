/*
 * Tells Dagger how the app's shared network, JSON and storage objects are built from the
 * application instance. The OkHttpClient and Gson feed Retrofit, Retrofit creates the
 * NetworkService, and the NetworkService together with the SoapboxStore feeds the SoapboxManager.
 * Methods marked @Singleton run once per component, while retrofit and managersProvider run again
 * for every request of their type.
 */
package com.elnovik.di;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elnovik.connection.CurlLoggingInterceptor;
import com.elnovik.connection.NetworkService;
import com.elnovik.connection.ElnovikInterceptor;
import com.elnovik.database.SoapboxDBAdapter;
import com.elnovik.database.SoapboxStore;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.api.SoapboxEntryGsonAdapter;
import com.elnovik.locale.LocaleManager;

import dagger.Module;
import dagger.Provides;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Provides app-wide dependencies built on the ElnoVikApplication instance.
 */
@Module
public class AppModule {

    /**
     * Used both as the provided Context and as the owner of the cache directory.
     */
    private final ElnoVikApplication app;

    public AppModule(ElnoVikApplication app) {
        this.app = app;
    }

    @Provides
    @Singleton
    Context provideApplicationContext() {
        return app;
    }

    @Provides
    @Singleton
    OkHttpClient okHttpClient() {
        // Request/response logging, switched off.
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        // Cache 8MB
        File cacheFile = new File(app.getCacheDir().getAbsolutePath(), "HttpCache");
        // 8 * 1024 * 1024 = 8,388,608 bytes, the largest size the HttpCache folder under the app
        // cache directory may reach.
        Cache cache = new Cache(cacheFile, 8 * 1024 * 1024);

        // ElnovikInterceptor and the logging interceptor are application interceptors and run once
        // per call, in the order they were added. The curl interceptor is a network interceptor,
        // so it sees only requests that really go to the network and not responses served from the
        // cache.
        return new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .cache(cache)
                .addInterceptor(new ElnovikInterceptor())
                .addNetworkInterceptor(new CurlLoggingInterceptor())
                .addInterceptor(loggingInterceptor)
                .build();
    }

    /**
     * Not scoped, so each call reads the content host that is current at that moment. The
     * singleton NetworkService therefore keeps the host that was current when it was first built.
     */
    @Provides
    Retrofit retrofit(OkHttpClient okHttpClient, Gson gson) {

        return new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(LocaleManager.getInstance().getCurrentLocale().getContentHost())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    @Provides
    @Singleton
    Gson provideGson() {
        return new GsonBuilder()
                .registerTypeAdapter(SoapboxEntry.class, new SoapboxEntryGsonAdapter())
                .create();
    }

    @Provides
    @Singleton
    NetworkService soapboxNetworkService(Retrofit retrofit) {
        return retrofit.create(NetworkService.class);
    }

    @Provides
    @Singleton
    SoapboxManager soapboxManager(NetworkService networkService, SoapboxStore store) {
        return new SoapboxManager(app, networkService, store);
    }

    /**
     * Unscoped, so each request builds a new ManagersProvider.
     */
    @Provides
    ManagersProvider managersProvider() {
        return new ManagersProvider(app);
    }

    @Provides
    @Singleton
    SoapboxStore soapboxStore() {
        return SoapboxDBAdapter.getInstance(app);
    }
    
}
