/*
 * Creates a SoapboxManager through AppModule.soapboxManager from a NetworkService and a
 * SoapboxStore that its two providers supply. The manager is not cached here, so each get builds a
 * new one.
 */
package com.elnovik.di;

import com.elnovik.connection.NetworkService;
import com.elnovik.database.SoapboxStore;
import com.elnovik.features.soapbox.SoapboxManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_SoapboxManagerFactory implements Factory<SoapboxManager> {
  private final AppModule module;

  private final Provider<NetworkService> networkServiceProvider;

  private final Provider<SoapboxStore> storeProvider;

  public AppModule_SoapboxManagerFactory(
      AppModule module,
      Provider<NetworkService> networkServiceProvider,
      Provider<SoapboxStore> storeProvider) {
    this.module = module;
    this.networkServiceProvider = networkServiceProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public SoapboxManager get() {
    // Each get asks both providers again, so the manager receives whatever instances they return
    // at that moment; a null manager makes checkNotNull throw.
    return soapboxManager(module, networkServiceProvider.get(), storeProvider.get());
  }

  public static AppModule_SoapboxManagerFactory create(AppModule module,
      Provider<NetworkService> networkServiceProvider, Provider<SoapboxStore> storeProvider) {
    return new AppModule_SoapboxManagerFactory(module, networkServiceProvider, storeProvider);
  }

  /**
   * Static form for callers that already hold the service and the store.
   */
  public static SoapboxManager soapboxManager(AppModule instance, NetworkService networkService,
      SoapboxStore store) {
    return Preconditions.checkNotNull(instance.soapboxManager(networkService, store), "Cannot return null from a non-@Nullable @Provides method");
  }
}
