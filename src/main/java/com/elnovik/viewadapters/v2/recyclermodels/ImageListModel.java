/*
 * Shows one image, given by its URL string, loaded with Glide using center crop and a disk cache
 * strategy of SOURCE. Unlike the sibling models, both diff checks first call
 * isSameModelAndViewType and then compare the URLs with String.equals. Two rows are therefore the
 * same item with unchanged content only when they pass that check and point at the same URL.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elnovik.utilities.Constants;

public class ImageListModel extends RecyclerViewModel<String, ImageListModel.ViewHolder> {

    public ImageListModel(Context context, String imgURL) {
        super(context, imgURL);
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.SIMPLE_IMAGE;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The bound model is the raw URL string; Glide starts the request bound to the stored
        // context.
        Glide.with(context)
                .load(model)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .centerCrop()
                .into(holder.imageView);
    }

    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        if(!isSameModelAndViewType(other))
            return false;
        // The cast relies on isSameModelAndViewType having passed; equals is called on this row's
        // URL, so a null URL here throws.
        String otherImg = (String) other.getModel();
        return getModel().equals(otherImg);
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        if(!isSameModelAndViewType(other))
            return false;
        String otherImg = (String) other.getModel();
        return getModel().equals(otherImg);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{

        public ImageView imageView;
        public ViewHolder(View itemView) {
            super(itemView);
            // As in FullContentImageModel, the layout root must be the ImageView itself.
            imageView = (ImageView) itemView;
        }
    }
}
