package com.elnovik;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.elnovik.grow.GrowManager;
import com.elnovik.nfa.interstitial.InterstitialLoader;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.tasks.RegisterNotificationIdTaskV7;
import com.elnovik.utilities.CommonUtilities;

/**
 * The launcher: shows the splash while the device logs in silently and the launch interstitial
 * loads, shows the interstitial if one came, then opens the home screen.
 */
public class SplashActivity extends BaseActivity implements InterstitialLoader.InterstitialListener {

    private static final long SPLASH_MILLIS = 1500;
    /**
     * Not every ad network tells when its interstitial closes.
     */
    private static final long INTERSTITIAL_MILLIS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable openMain = this::openMainActivity;
    private InterstitialLoader interstitialLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        GrowManager.incSessionCount();
        CommentsManager.getInstance(this).doInitialSilentLogin(this);
        if (CommonUtilities.shouldRegisterForGCM(this)) {
            new RegisterNotificationIdTaskV7(this).execute();
        }
        interstitialLoader = new InterstitialLoader(this, this);
        interstitialLoader.load();
        handler.postDelayed(openMain, SPLASH_MILLIS);
    }

    @Override
    public void onInterstitialLoaded() {
        if (isFinishing()) {
            return;
        }
        handler.removeCallbacks(openMain);
        if (interstitialLoader.show(this::openMainActivity)) {
            handler.postDelayed(openMain, INTERSTITIAL_MILLIS);
        } else {
            openMainActivity();
        }
    }

    @Override
    public void onInterstitialFailed() {
        handler.removeCallbacks(openMain);
        openMainActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SocialManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(openMain);
        interstitialLoader.destroy();
        super.onDestroy();
    }

    public void openMainActivity() {
        if (isFinishing()) {
            return;
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
