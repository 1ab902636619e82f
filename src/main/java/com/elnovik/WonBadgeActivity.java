package com.elnovik;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.CreateBadgeTask;
import com.elnovik.utilities.CommonUtilities;

/**
 * Shown from the won-badge notification: the badge of type "badgeType" at level "badgeLevel" in
 * this app's subsystem, its name and what it takes to reach the next level, and a way on to the
 * user's profile.
 */
public class WonBadgeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_won_badge);

        Badge badge = new Badge();
        badge.badgeType = getIntent().getStringExtra("badgeType");
        badge.ownedLevel = getIntent().getIntExtra("badgeLevel", 1);
        badge.subsystem = LocaleManager.getInstance().getCurrentLocale().getSubsystem();

        ((TextView) findViewById(R.id.title)).setText(R.string.congratulations);
        ((TextView) findViewById(R.id.badge_text1)).setText(UserProfileManager.getInstance(this).getBadgeNameAndLevel(badge));
        ((TextView) findViewById(R.id.badge_text2)).setText(UserProfileManager.getBadgeDescription(this, badge));
        findViewById(R.id.badge_text3).setVisibility(View.GONE);

        CreateBadgeTask task = new CreateBadgeTask();
        task.init(findViewById(R.id.badge_image), null, badge, false);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        findViewById(R.id.action).setOnClickListener(view -> {
            startActivity(CommonUtilities.generateUserProfileIntent(this));
            finish();
        });
    }
}
