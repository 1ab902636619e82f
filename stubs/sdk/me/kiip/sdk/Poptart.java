// Stand-in for the Kiip rewards SDK, which Maven Central does not serve: a reward for a moment,
// shown as a plain line of text.
package me.kiip.sdk;

import android.view.ViewGroup;
import android.widget.TextView;

public class Poptart {
    private final String momentId;

    Poptart(String momentId) {
        this.momentId = momentId;
    }

    public void showNativeReward(ViewGroup nativeRewardView) {
        TextView text = new TextView(nativeRewardView.getContext());
        text.setText("Reward: " + momentId);
        nativeRewardView.removeAllViews();
        nativeRewardView.addView(text);
    }
}
