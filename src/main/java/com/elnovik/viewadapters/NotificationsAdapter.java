/*
 * Shows notification rows, taking each row's view type from its model's getItemType. Holders come
 * from NotificationRecyclerViewModel.createViewHolder, and binding is handed to the model. A null
 * entry gets TYPE_UNKNOWN and is bound as an article holder whose container height is set to 0.
 * setData replaces the whole list and refreshes every row.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.social.UserProfileManager;
import com.elnovik.viewadapters.v2.recyclermodels.ArticleNotificationModel;
import com.elnovik.viewadapters.v2.recyclermodels.NotificationRecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

public class NotificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type reported for a null entry in the list.
     */
    private static final int TYPE_UNKNOWN = -1;
    private List<NotificationRecyclerViewModel<?, RecyclerView.ViewHolder>> models;

    private Context mContext;
    private LayoutInflater inflater;
    private UserProfileManager mUserProfileManager;

    public NotificationsAdapter(Context context) {
        mContext = context;
        mUserProfileManager = UserProfileManager.getInstance(mContext);
        inflater = LayoutInflater.from(mContext);
    }

    /**
     * Keeps the given list itself, so later changes the caller makes to it show up at the next
     * bind; null means no rows.
     */
    public void setData(List<NotificationRecyclerViewModel<?, RecyclerView.ViewHolder>> models) {
        this.models = models;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // For TYPE_UNKNOWN, the returned holder must be an
        // ArticleNotificationModel.ArticleViewHolder, or the cast in onBindViewHolder throws.
        return NotificationRecyclerViewModel.createViewHolder(inflater, parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        RecyclerViewModel model = models.get(position);

        int viewType = getItemViewType(position);
        if(viewType == TYPE_UNKNOWN) {
            bindUnknown((ArticleNotificationModel.ArticleViewHolder) holder, position);
        } else {
            //noinspection unchecked
            model.onBindViewHolder(holder, position);
        }
    }

    /**
     * Sets the height on the container's existing layout params, so the row stays in the list but
     * takes no height; position isn't used.
     */
    private void bindUnknown(ArticleNotificationModel.ArticleViewHolder holder, int position) {

        //just hiding the empty cell from the list view
        ArticleNotificationModel.ArticleViewHolder cell = holder;
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) cell.container.getLayoutParams();
        params.height = 0;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return models == null ? 0 : models.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Needs a non-null list, so it is only reached when getItemCount reported rows.
        RecyclerViewModel model = models.get(position);
        if(model != null) {
            return model.getItemType();
        } else {
            return TYPE_UNKNOWN;
        }
    }
}
