/*
 * Writes a SoapboxManager into ManagersProvider's package-visible field. injectMembers takes a
 * value from its provider first. The component calls the static injectSoapboxManager directly,
 * with a value it has already obtained.
 */
package com.elnovik.di;

import com.elnovik.features.soapbox.SoapboxManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the injected SoapboxManager field on ManagersProvider.
 */
public final class ManagersProvider_MembersInjector implements MembersInjector<ManagersProvider> {
  private final Provider<SoapboxManager> soapboxManagerProvider;

  public ManagersProvider_MembersInjector(Provider<SoapboxManager> soapboxManagerProvider) {
    this.soapboxManagerProvider = soapboxManagerProvider;
  }

  public static MembersInjector<ManagersProvider> create(Provider<SoapboxManager> soapboxManagerProvider) {
    return new ManagersProvider_MembersInjector(soapboxManagerProvider);
  }

  @Override
  public void injectMembers(ManagersProvider instance) {
    injectSoapboxManager(instance, soapboxManagerProvider.get());
  }

  public static void injectSoapboxManager(ManagersProvider instance, SoapboxManager soapboxManager) {
    // A plain field write; it compiles only because the field is not private and this class is in
    // the same package.
    instance.soapboxManager = soapboxManager;
  }
}
