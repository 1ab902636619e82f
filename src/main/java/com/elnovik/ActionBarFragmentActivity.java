package com.elnovik;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnovik.social.SocialManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;

/**
 * Base of the screens with the app's action bar: sets up their titles, the font-size popup, and
 * tells the screen's ad managers whether ads may show once the ad-removal status is known.
 */
public class ActionBarFragmentActivity extends BaseActivity implements AdsRemovalHelper.IABEventListener {

    protected AdsRemovalHelper adsRemovalHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adsRemovalHelper = AdsRemovalHelper.getInstance(this);
        adsRemovalHelper.addListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initAdManagers();
    }

    /**
     * Sign-ins started from this screen's dialogs answer here; the SDKs take their results on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SocialManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        adsRemovalHelper.removeListener(this);
        super.onDestroy();
    }

    /**
     * Called when the ad-removal status may have changed; screens with ads pass showAds() on.
     */
    protected void initAdManagers() {
    }

    @Override
    public void onConnected() {
        runOnUiThread(this::initAdManagers);
    }

    @Override
    public void onError(int code) {
    }

    /**
     * A screen opened from a notification counts the user's engagements as seen.
     */
    public void markEngagementsAsSeen(Intent intent) {
        if (intent != null && intent.getBooleanExtra("from_notification", false)) {
            UserProfileManager.getInstance(this).markEngagementsAsSeen();
        }
    }

    public void setupActionBarItemView() {
        UIUtils.initToolbar(this, getToolbar(), 0, true);
    }

    public void setUpActionBarCoverge(String title) {
        UIUtils.initToolbar(this, getToolbar(), 0, true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public void setUpActionBarSeettings() {
        UIUtils.initToolbar(this, getToolbar(), R.string.settings, true);
    }

    public void setUpActionBarFeedback() {
        UIUtils.initToolbar(this, getToolbar(), R.string.send_feedback, true);
    }

    /**
     * Wires the plus and minus buttons of font_popup_layout to changeFont.
     */
    public void setFontOnClickListeners(View popupView) {
        ImageView fontPlus = popupView.findViewById(R.id.imgFontPlus);
        ImageView fontMinus = popupView.findViewById(R.id.imgFontMinus);
        fontPlus.setOnClickListener(v -> changeFont(true));
        fontMinus.setOnClickListener(v -> changeFont(false));
    }

    /**
     * Steps the stored font size within -2..2 and tells the lists through event_font.
     */
    public void changeFont(boolean increase) {
        int fontState = SharedPreference.readInteger("font_size", 0);
        if (increase ? fontState <= 1 : fontState >= -1) {
            SharedPreference.writeInteger("font_size", increase ? fontState + 1 : fontState - 1);
            Intent intent = new Intent("event_font");
            intent.putExtra("font_increase", increase);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
