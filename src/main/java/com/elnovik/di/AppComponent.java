/*
 * A singleton-scoped Dagger component that builds the objects it exposes from AppModule and fills
 * injected fields in activities, fragments and helpers.
 */
package com.elnovik.di;

import com.google.gson.Gson;
import com.elnovik.BaseActivity;
import com.elnovik.ComposeSoapboxAnswerActivity;
import com.elnovik.ComposeSoapboxEntryActivity;
import com.elnovik.FollowersFollowingActivity;
import com.elnovik.connection.NetworkService;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.fragments.BaseFragment;
import com.elnovik.fragments.DismissAnswerComposeDialog;

import dagger.Component;

import javax.inject.Singleton;

import okhttp3.OkHttpClient;

@Singleton
@Component(modules = {AppModule.class})
public interface AppComponent {

    SoapboxManager provideSoapboxManager();

    Gson provideGson();

    OkHttpClient provideOkHttpClient();

    NetworkService provideNetworkService();

    ManagersProvider provideManagersProvider();

    // An object returned by the module's @Provides method has its @Inject fields left empty, so a
    // ManagersProvider that needs them has to be passed here.
    void inject(ManagersProvider managersProvider);

    void inject(ComposeSoapboxEntryActivity composeSoapboxEntryActivity);

    void inject(ComposeSoapboxAnswerActivity composeSoapboxAnswerActivity);

    void inject(FollowersFollowingActivity followersFollowingActivity);

    void inject(BaseActivity baseActivity);

    void inject(DismissAnswerComposeDialog dismissAnswerComposeDialog);

    void inject(BaseFragment baseFragment);
}
