package com.elnovik;

import com.elnovik.di.ManagersProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the managersProvider field of a BaseActivity; the static injectManagersProvider is also
 * used by the injectors of its subclasses.
 */
public final class BaseActivity_MembersInjector implements MembersInjector<BaseActivity> {
  private final Provider<ManagersProvider> managersProvider;

  public BaseActivity_MembersInjector(Provider<ManagersProvider> managersProvider) {
    this.managersProvider = managersProvider;
  }

  public static MembersInjector<BaseActivity> create(Provider<ManagersProvider> managersProvider) {
    return new BaseActivity_MembersInjector(managersProvider);
  }

  @Override
  public void injectMembers(BaseActivity instance) {
    injectManagersProvider(instance, managersProvider.get());
  }

  public static void injectManagersProvider(BaseActivity instance, ManagersProvider managersProvider) {
    instance.managersProvider = managersProvider;
  }
}
