/*
 * Sets DismissAnswerComposeDialog's soapboxManager field from a Dagger provider. injectMembers
 * asks the provider for a value on each call and assigns it through the static helper.
 */
package com.elnovik.fragments;

import com.elnovik.features.soapbox.SoapboxManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DismissAnswerComposeDialog_MembersInjector implements MembersInjector<DismissAnswerComposeDialog> {
  private final Provider<SoapboxManager> soapboxManagerProvider;

  public DismissAnswerComposeDialog_MembersInjector(Provider<SoapboxManager> soapboxManagerProvider) {
    this.soapboxManagerProvider = soapboxManagerProvider;
  }

  public static MembersInjector<DismissAnswerComposeDialog> create(
      Provider<SoapboxManager> soapboxManagerProvider) {
    return new DismissAnswerComposeDialog_MembersInjector(soapboxManagerProvider);
  }

  @Override
  public void injectMembers(DismissAnswerComposeDialog instance) {
    injectSoapboxManager(instance, soapboxManagerProvider.get());
  }

  /**
   * Writes the field directly, so soapboxManager has to stay non-private and in this package.
   */
  public static void injectSoapboxManager(DismissAnswerComposeDialog instance,
      SoapboxManager soapboxManager) {
    instance.soapboxManager = soapboxManager;
  }
}
