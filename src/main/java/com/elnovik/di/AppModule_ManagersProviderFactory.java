/*
 * Supplies a ManagersProvider by calling AppModule.managersProvider on every get, with no caching,
 * so each call returns a new object. checkNotNull rejects a null result by throwing with the given
 * message.
 */
package com.elnovik.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ManagersProviderFactory implements Factory<ManagersProvider> {
  private final AppModule module;

  public AppModule_ManagersProviderFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public ManagersProvider get() {
    return managersProvider(module);
  }

  public static AppModule_ManagersProviderFactory create(AppModule module) {
    return new AppModule_ManagersProviderFactory(module);
  }

  public static ManagersProvider managersProvider(AppModule instance) {
    return Preconditions.checkNotNull(instance.managersProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
