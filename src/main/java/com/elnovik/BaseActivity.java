package com.elnovik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnovik.di.ManagersProvider;
import com.elnovik.extras.ElnoVikApplication;

import javax.inject.Inject;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base of the app's screens: injected from the AppComponent; the layout's toolbar (id toolbar)
 * becomes the action bar when first asked for; subscriptions end with the screen. A badge won while
 * a screen is open (EVENT_WON_BADGE) opens the won-badge screen from it.
 */
public class BaseActivity extends AppCompatActivity {

    @Inject protected ManagersProvider managersProvider;

    protected final CompositeDisposable disposables = new CompositeDisposable();

    private Toolbar toolbar;

    private final BroadcastReceiver wonBadgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startActivity(new Intent(BaseActivity.this, WonBadgeActivity.class)
                    .putExtra("badgeType", intent.getStringExtra("badgeType"))
                    .putExtra("badgeLevel", intent.getIntExtra("badgeLevel", 1)));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ElnoVikApplication.getApp(this).getAppComponent().inject(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(wonBadgeReceiver, new IntentFilter("EVENT_WON_BADGE"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wonBadgeReceiver);
        super.onPause();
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
