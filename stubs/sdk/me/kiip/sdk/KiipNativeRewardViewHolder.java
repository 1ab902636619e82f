// Stand-in for the Kiip rewards SDK, which Maven Central does not serve: a list row that holds the
// container a native reward is shown in.
package me.kiip.sdk;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class KiipNativeRewardViewHolder extends RecyclerView.ViewHolder {
    public final ViewGroup nativeRewardView;

    public KiipNativeRewardViewHolder(View itemView, int nativeRewardViewId) {
        super(itemView);
        nativeRewardView = itemView.findViewById(nativeRewardViewId);
    }
}
