/*
 * Injects a ComposeSoapboxEntryActivity with two values taken from their providers when
 * injectMembers runs. The ManagersProvider is set through the BaseActivity injector, then the
 * SoapboxManager is set into the mgr field.
 */
package com.elnovik;

import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.SoapboxManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ComposeSoapboxEntryActivity_MembersInjector
    implements MembersInjector<ComposeSoapboxEntryActivity> {
  private final Provider<ManagersProvider> managersProvider;

  private final Provider<SoapboxManager> mgrProvider;

  public ComposeSoapboxEntryActivity_MembersInjector(
      Provider<ManagersProvider> managersProvider, Provider<SoapboxManager> mgrProvider) {
    this.managersProvider = managersProvider;
    this.mgrProvider = mgrProvider;
  }

  public static MembersInjector<ComposeSoapboxEntryActivity> create(
      Provider<ManagersProvider> managersProvider, Provider<SoapboxManager> mgrProvider) {
    return new ComposeSoapboxEntryActivity_MembersInjector(managersProvider, mgrProvider);
  }

  @Override
  public void injectMembers(ComposeSoapboxEntryActivity instance) {
    BaseActivity_MembersInjector.injectManagersProvider(instance, managersProvider.get());
    // Runs after the base injection, so both fields are set when injectMembers returns.
    injectMgr(instance, mgrProvider.get());
  }

  /**
   * Static so it can be called with any SoapboxManager. It writes the field directly, so mgr must
   * be reachable from this package.
   */
  public static void injectMgr(ComposeSoapboxEntryActivity instance, SoapboxManager mgr) {
    instance.mgr = mgr;
  }
}
