package com.elnovik;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elnovik.di.ManagersProvider;
import com.elnovik.extras.ElnoVikApplication;

import javax.inject.Inject;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base of the app's screens: injected from the AppComponent; the layout's toolbar (id toolbar)
 * becomes the action bar when first asked for; subscriptions end with the screen.
 */
public class BaseActivity extends AppCompatActivity {

    @Inject protected ManagersProvider managersProvider;

    protected final CompositeDisposable disposables = new CompositeDisposable();

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ElnoVikApplication.getApp(this).getAppComponent().inject(this);
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    protected Toolbar getToolbar() {
        if (toolbar == null) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        return toolbar;
    }

    public ManagersProvider getManagerProvider() {
        return managersProvider;
    }
}
