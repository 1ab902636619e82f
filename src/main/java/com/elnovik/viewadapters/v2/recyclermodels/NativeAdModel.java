/*
 * Wraps a NativeAdItem as a recycler row whose view type and binding come from the ad assigned to
 * it. getItemType returns -1 when there is no assigned ad or provider. Otherwise it sets the
 * provider's layout mode from the assigned ad before asking that provider for its view type.
 * Binding is handed to the item only after the item reports it is loaded.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.viewadapters.v2.ads.NativeAdItem;

public class NativeAdModel extends RecyclerViewModel<NativeAdItem,RecyclerView.ViewHolder> {

   public NativeAdModel(Context context, NativeAdItem ad)
    {
        super(context,ad);
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,int indexInDataset)
    {
        // Until the ad has loaded, the holder is left untouched.
        if (model.isLoaded()) {
            model.bindView(viewHolder,indexInDataset);
        }
    }

    @Override
    public int getItemType() {
        if (model.getAssignedAd() == null || model.getAssignedAd().getProvider() == null)
            return -1;

        // Asking for the view type also updates the provider's layout mode as a side effect, so
        // this call order must be kept.
        model.getAssignedAd().getProvider().setLayoutMode(model.getAssignedAd().getLayoutMode());
        return model.getAssignedAd().getProvider().getItemViewType();
    }

    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        if (!isSameModelClass(other)) return false;
        NativeAdItem otherModel = (NativeAdItem) other.getModel();
        // Both identity and content use NativeAdItem.equals, so any two equal items are treated as
        // the same row with unchanged content.
        return otherModel.equals(getModel());
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        if (!isSameModelClass(other)) return false;
        NativeAdItem otherModel = (NativeAdItem) other.getModel();
        return otherModel.equals(getModel());
    }
}
