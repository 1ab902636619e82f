/*
 * Shows a single Photo as a full-content image. Each bind resizes the ImageView through
 * ImageViewAspectRatioUtil with argument 3, then loads the photo through the ImageLoader passed in
 * by the caller. isSameItem and isSameContent use the same test: after a model-class check, the
 * photos are compared with Photo.equals, so equal photos are treated as the same unchanged row.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.model.Photo;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.ImageViewAspectRatioUtil;

public class FullContentImageModel extends RecyclerViewModel<Photo,FullContentImageModel.ViewHolder> {

    private final ImageLoader imageLoader;

    public FullContentImageModel(Context context, ImageLoader imageLoader, Photo photo) {
        super(context,photo);
       this.imageLoader = imageLoader;
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.FULL_CONTENT_IMAGE;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Layout params are updated on every bind before the load starts, so the target view
        // already has its new size when the image arrives.
        ImageViewAspectRatioUtil.updateLayoutParams(3,holder.imageView);
       imageLoader.loadImage(model).into(holder.imageView);
    }

    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        if(!isSameModelClass(other))
            return false;
        // The cast is only reached after isSameModelClass succeeds, which is what lets it assume
        // the other model is a Photo.
        Photo otherPhoto = (Photo) other.getModel();
        return getModel().equals(otherPhoto);
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        if(!isSameModelClass(other))
            return false;
        Photo otherPhoto = (Photo) other.getModel();
        return getModel().equals(otherPhoto);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{

        public ImageView imageView;
        public ViewHolder(View itemView) {
            super(itemView);
            // The row's root view is itself the ImageView, so the inflated layout must be an
            // ImageView or this cast throws.
            imageView = (ImageView) itemView;
        }
    }

}
