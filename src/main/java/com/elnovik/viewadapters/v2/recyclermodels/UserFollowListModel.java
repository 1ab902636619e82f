/*
 * Binds one row of a follow list for a LoginIdentity: an avatar, a display name and a follow
 * button whose label and colour show whether that user is already followed. Button clicks become
 * onFollow or onUnfollow calls on the ActionListener, and a tap anywhere else on the row opens
 * that user's profile.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.AppNavigator;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;

public class UserFollowListModel extends RecyclerViewModel<LoginIdentity, UserFollowListModel.ViewHolder> {

    public interface ActionListener {
        void onFollow(LoginIdentity loginIdentity);

        void onUnfollow(LoginIdentity loginIdentity);
    }

    private final ActionListener actionListener;
    private final ImageLoader imageLoader;

    public UserFollowListModel(Context context, LoginIdentity model, ActionListener actionListener, ImageLoader imageLoader) {
        super(context, model);
        this.actionListener = actionListener;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.USER_FOLLOW;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        imageLoader.loadUserAvatar(holder.avatar, model.networkName, model.userName);
        holder.displayName.setText(model.displayName);
        UserProfileManager profileManager = UserProfileManager.getInstance(context);
        // Following state is checked again at click time, so the call matches the current state
        // even if the label drawn at bind time is stale.
        View.OnClickListener listener = view -> {
            if (actionListener != null) {
                if (profileManager.isFollowingUser(model)) {
                    actionListener.onUnfollow(model);
                } else {
                    actionListener.onFollow(model);
                }
            }
        };
        holder.followCTA.setOnClickListener(listener);
        // The button is hidden on the signed-in user's own row; every other row sets it VISIBLE,
        // so a recycled holder does not stay hidden.
        if (CommentsManager.isCurrentUser(model.userName)) {
            holder.followCTA.setVisibility(View.GONE);
        } else {
            holder.followCTA.setVisibility(View.VISIBLE);
            // Label and background are fixed at bind time, so after a follow or unfollow the row
            // must be bound again to show the new state.
            if (!profileManager.isFollowingUser(model)) {
                holder.followCTA.setText(context.getString(R.string.follow));
                holder.followCTA.setBackground(UIUtils.getRoundedCornerDrawable(context, R.color.accent2, 4));
            } else {
                holder.followCTA.setText(context.getString(R.string.following));
                holder.followCTA.setBackground(UIUtils.getRoundedCornerDrawable(context, R.color.accent, 4));
            }
        }
        // The context is cast to BaseActivity on click, so this model must be created with a
        // BaseActivity context.
        holder.itemView.setOnClickListener(view -> AppNavigator.startUserProfile((BaseActivity) context, model));
    }

    @Override
    public long getItemId() {
        // The item id comes from the identity's hashCode, so identities with equal hashes share an
        // id.
        return model.hashCode();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView avatar;
        TextView displayName;
        TextView followCTA;

        public ViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.image_avatar);
            displayName = view.findViewById(R.id.text_display_name);
            followCTA = view.findViewById(R.id.text_cta);
        }
    }
}
