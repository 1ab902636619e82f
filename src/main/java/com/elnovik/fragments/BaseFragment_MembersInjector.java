/*
 * Fills the managersProvider field of a BaseFragment from a Provider; the static
 * injectManagersProvider writes the field directly, so it can be used without an instance of this
 * class.
 */
package com.elnovik.fragments;

import com.elnovik.di.ManagersProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseFragment_MembersInjector implements MembersInjector<BaseFragment> {
  private final Provider<ManagersProvider> managersProvider;

  public BaseFragment_MembersInjector(Provider<ManagersProvider> managersProvider) {
    this.managersProvider = managersProvider;
  }

  public static MembersInjector<BaseFragment> create(Provider<ManagersProvider> managersProvider) {
    return new BaseFragment_MembersInjector(managersProvider);
  }

  @Override
  public void injectMembers(BaseFragment instance) {
    // The provider is asked anew on every injection, so it decides whether fragments share one
    // ManagersProvider.
    injectManagersProvider(instance, managersProvider.get());
  }

  public static void injectManagersProvider(BaseFragment instance, ManagersProvider managersProvider) {
    instance.managersProvider = managersProvider;
  }
}
