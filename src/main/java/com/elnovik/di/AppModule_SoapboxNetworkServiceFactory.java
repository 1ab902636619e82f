/*
 * Turns a Retrofit from its provider into the NetworkService interface by calling
 * AppModule.soapboxNetworkService on each get, which in turn calls retrofit.create.
 */
package com.elnovik.di;

import com.elnovik.connection.NetworkService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class AppModule_SoapboxNetworkServiceFactory implements Factory<NetworkService> {
  private final AppModule module;

  private final Provider<Retrofit> retrofitProvider;

  public AppModule_SoapboxNetworkServiceFactory(
      AppModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public NetworkService get() {
    // The Retrofit is fetched only when get runs, so its base URL is the content host that is
    // current at that moment.
    return soapboxNetworkService(module, retrofitProvider.get());
  }

  public static AppModule_SoapboxNetworkServiceFactory create(AppModule module,
      Provider<Retrofit> retrofitProvider) {
    return new AppModule_SoapboxNetworkServiceFactory(module, retrofitProvider);
  }

  /**
   * Throws with the given message if the module returns null.
   */
  public static NetworkService soapboxNetworkService(AppModule instance, Retrofit retrofit) {
    return Preconditions.checkNotNull(instance.soapboxNetworkService(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
