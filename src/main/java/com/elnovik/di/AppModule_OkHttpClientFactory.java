/*
 * Calls AppModule.okHttpClient on every get and throws if it returns null. This factory keeps no
 * instance, so each of its get calls builds a new client with its own cache.
 */
package com.elnovik.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class AppModule_OkHttpClientFactory implements Factory<OkHttpClient> {
  private final AppModule module;

  public AppModule_OkHttpClientFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    return okHttpClient(module);
  }

  public static AppModule_OkHttpClientFactory create(AppModule module) {
    return new AppModule_OkHttpClientFactory(module);
  }

  public static OkHttpClient okHttpClient(AppModule instance) {
    return Preconditions.checkNotNull(instance.okHttpClient(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
