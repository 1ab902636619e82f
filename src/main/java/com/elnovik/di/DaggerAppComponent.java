/*
 * Builds the object graph once from an AppModule. initialize wires each binding's factory to the
 * providers it depends on, and every inject method fills the fields of one kind of screen from
 * those providers. The Retrofit binding is not wrapped in DoubleCheck, so each get() on it calls
 * the module again. It is read only while building the network service, whose own provider is
 * wrapped, so that happens once in practice.
 */
package com.elnovik.di;

import com.google.gson.Gson;
import com.elnovik.BaseActivity;
import com.elnovik.BaseActivity_MembersInjector;
import com.elnovik.ComposeSoapboxAnswerActivity;
import com.elnovik.ComposeSoapboxAnswerActivity_MembersInjector;
import com.elnovik.ComposeSoapboxEntryActivity;
import com.elnovik.ComposeSoapboxEntryActivity_MembersInjector;
import com.elnovik.FollowersFollowingActivity;
import com.elnovik.connection.NetworkService;
import com.elnovik.database.SoapboxStore;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.fragments.BaseFragment;
import com.elnovik.fragments.BaseFragment_MembersInjector;
import com.elnovik.fragments.DismissAnswerComposeDialog;
import com.elnovik.fragments.DismissAnswerComposeDialog_MembersInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * The AppComponent over AppModule: singletons are held by DoubleCheck providers, ManagersProvider
 * is made anew for each request.
 */
public final class DaggerAppComponent implements AppComponent {
  private final AppModule appModule;

  /**
   * Each provider field is assigned once, in initialize, and not changed afterwards.
   */
  private Provider<OkHttpClient> okHttpClientProvider;

  private Provider<Gson> provideGsonProvider;

  private Provider<Retrofit> retrofitProvider;

  private Provider<NetworkService> soapboxNetworkServiceProvider;

  private Provider<SoapboxStore> soapboxStoreProvider;

  private Provider<SoapboxManager> soapboxManagerProvider;

  private Provider<ManagersProvider> managersProvider;

  private DaggerAppComponent(AppModule appModuleParam) {
    this.appModule = appModuleParam;
    initialize(appModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final AppModule appModuleParam) {
    // Order matters: each provider must be assigned before a later factory receives it, or that
    // factory would capture null. Here okHttpClientProvider and provideGsonProvider must exist
    // before retrofitProvider.
    this.okHttpClientProvider = DoubleCheck.provider(AppModule_OkHttpClientFactory.create(appModuleParam));
    this.provideGsonProvider = DoubleCheck.provider(AppModule_ProvideGsonFactory.create(appModuleParam));
    // Not wrapped, so a second get() on it would build a second Retrofit.
    this.retrofitProvider = AppModule_RetrofitFactory.create(appModuleParam, okHttpClientProvider, provideGsonProvider);
    this.soapboxNetworkServiceProvider = DoubleCheck.provider(AppModule_SoapboxNetworkServiceFactory.create(appModuleParam, retrofitProvider));
    this.soapboxStoreProvider = DoubleCheck.provider(AppModule_SoapboxStoreFactory.create(appModuleParam));
    // SoapboxManager gets the single network service and the single store, so every screen shares
    // the same two.
    this.soapboxManagerProvider = DoubleCheck.provider(AppModule_SoapboxManagerFactory.create(appModuleParam, soapboxNetworkServiceProvider, soapboxStoreProvider));
    // Not wrapped, so provideManagersProvider and every inject below get a new ManagersProvider.
    this.managersProvider = AppModule_ManagersProviderFactory.create(appModuleParam);
  }

  @Override
  public SoapboxManager provideSoapboxManager() {
    return soapboxManagerProvider.get();
  }

  @Override
  public Gson provideGson() {
    return provideGsonProvider.get();
  }

  @Override
  public OkHttpClient provideOkHttpClient() {
    return okHttpClientProvider.get();
  }

  @Override
  public NetworkService provideNetworkService() {
    return soapboxNetworkServiceProvider.get();
  }

  @Override
  public ManagersProvider provideManagersProvider() {
    return managersProvider.get();
  }

  @Override
  public void inject(ManagersProvider managersProvider) {
    // ManagersProvider.getSoapboxManager calls this when its field is still null, so the singleton
    // SoapboxManager is set only at first use.
    ManagersProvider_MembersInjector.injectSoapboxManager(managersProvider, soapboxManagerProvider.get());
  }

  @Override
  public void inject(ComposeSoapboxEntryActivity composeSoapboxEntryActivity) {
    // A new members injector is made on each call from the two providers: the activity gets a new
    // ManagersProvider and the shared SoapboxManager.
    ComposeSoapboxEntryActivity_MembersInjector.create(managersProvider, soapboxManagerProvider)
        .injectMembers(composeSoapboxEntryActivity);
  }

  @Override
  public void inject(ComposeSoapboxAnswerActivity composeSoapboxAnswerActivity) {
    ComposeSoapboxAnswerActivity_MembersInjector.create(managersProvider).injectMembers(composeSoapboxAnswerActivity);
  }

  @Override
  public void inject(FollowersFollowingActivity followersFollowingActivity) {
    // FollowersFollowingActivity has only the field it inherits from BaseActivity to fill.
    BaseActivity_MembersInjector.injectManagersProvider(followersFollowingActivity, managersProvider.get());
  }

  @Override
  public void inject(BaseActivity baseActivity) {
    BaseActivity_MembersInjector.injectManagersProvider(baseActivity, managersProvider.get());
  }

  @Override
  public void inject(DismissAnswerComposeDialog dismissAnswerComposeDialog) {
    DismissAnswerComposeDialog_MembersInjector.injectSoapboxManager(dismissAnswerComposeDialog, soapboxManagerProvider.get());
  }

  @Override
  public void inject(BaseFragment baseFragment) {
    BaseFragment_MembersInjector.injectManagersProvider(baseFragment, managersProvider.get());
  }

  public static final class Builder {
    private AppModule appModule;

    private Builder() {
    }

    public Builder appModule(AppModule appModule) {
      // A null module throws NullPointerException here, not later in build.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    public AppComponent build() {
      // Calling build without appModule throws IllegalStateException.
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      return new DaggerAppComponent(appModule);
    }
  }
}
