/*
 * Builds a Retrofit through AppModule.retrofit and takes the client and the Gson from their
 * providers. The result is not kept, so every get builds a new Retrofit with the content host that
 * is current at that moment.
 */
package com.elnovik.di;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class AppModule_RetrofitFactory implements Factory<Retrofit> {
  private final AppModule module;

  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Gson> gsonProvider;

  public AppModule_RetrofitFactory(
      AppModule module,
      Provider<OkHttpClient> clientProvider,
      Provider<Gson> gsonProvider) {
    this.module = module;
    this.clientProvider = clientProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public Retrofit get() {
    // Both dependencies are fetched at the moment of the call, not when the factory is
    // constructed.
    return retrofit(module, clientProvider.get(), gsonProvider.get());
  }

  public static AppModule_RetrofitFactory create(AppModule module,
      Provider<OkHttpClient> clientProvider, Provider<Gson> gsonProvider) {
    return new AppModule_RetrofitFactory(module, clientProvider, gsonProvider);
  }

  /**
   * Callers that already hold the arguments use this static form; it throws with the message if
   * the module returns null.
   */
  public static Retrofit retrofit(AppModule instance, OkHttpClient okHttpClient, Gson gson) {
    return Preconditions.checkNotNull(instance.retrofit(okHttpClient, gson), "Cannot return null from a non-@Nullable @Provides method");
  }
}
