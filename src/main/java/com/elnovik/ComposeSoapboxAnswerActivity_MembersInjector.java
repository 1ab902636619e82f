/*
 * Injects the shared ManagersProvider into a ComposeSoapboxAnswerActivity through the BaseActivity
 * injector.
 */
package com.elnovik;

import com.elnovik.di.ManagersProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ComposeSoapboxAnswerActivity_MembersInjector
    implements MembersInjector<ComposeSoapboxAnswerActivity> {
  private final Provider<ManagersProvider> managersProvider;

  public ComposeSoapboxAnswerActivity_MembersInjector(
      Provider<ManagersProvider> managersProvider) {
    this.managersProvider = managersProvider;
  }

  public static MembersInjector<ComposeSoapboxAnswerActivity> create(
      Provider<ManagersProvider> managersProvider) {
    return new ComposeSoapboxAnswerActivity_MembersInjector(managersProvider);
  }

  @Override
  public void injectMembers(ComposeSoapboxAnswerActivity instance) {
    // The provider is asked for its value at injection time, not when the injector is built.
    BaseActivity_MembersInjector.injectManagersProvider(instance, managersProvider.get());
  }
}
