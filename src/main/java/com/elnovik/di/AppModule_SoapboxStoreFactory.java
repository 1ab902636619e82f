/*
 * Returns the SoapboxStore by calling AppModule.soapboxStore on every get, which delegates to
 * SoapboxDBAdapter.getInstance with the application.
 */
package com.elnovik.di;

import com.elnovik.database.SoapboxStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_SoapboxStoreFactory implements Factory<SoapboxStore> {
  private final AppModule module;

  public AppModule_SoapboxStoreFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public SoapboxStore get() {
    return soapboxStore(module);
  }

  public static AppModule_SoapboxStoreFactory create(AppModule module) {
    return new AppModule_SoapboxStoreFactory(module);
  }

  public static SoapboxStore soapboxStore(AppModule instance) {
    // checkNotNull throws with the given message if the module returns null.
    return Preconditions.checkNotNull(instance.soapboxStore(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
