/*
 * Binds one Photo into a row whose root view is itself an ImageView, and hands loading to the
 * injected ImageLoader. Item identity and content identity both reduce to Photo.equals after the
 * shared model-class and view-type check.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.model.Photo;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;

public class PhotoListModel extends RecyclerViewModel<Photo, PhotoListModel.ViewHolder> {

    private final ImageLoader imageLoader;

    public PhotoListModel(Context context, ImageLoader imageLoader, Photo model) {
        super(context, model);
        this.imageLoader = imageLoader;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        imageLoader.loadPhoto(model).into(holder.imageView);
    }

    /**
     * Returns false first when the other row has a different view type or a model of another
     * class, which guarantees that the Photo cast below succeeds.
     */
    public boolean isSameItem(RecyclerViewModel model) {
        if (!isSameModelAndViewType(model)) {
            return false;
        }
        Photo unwrapped = (Photo) model.getModel();
        return getModel().equals(unwrapped);
    }

    /**
     * The test is the same as isSameItem, so a row is seen as changed content only when it is also
     * a different item.
     */
    public boolean isSameContent(RecyclerViewModel model) {
        if (!isSameModelAndViewType(model)) {
            return false;
        }
        Photo unwrapped = (Photo) model.getModel();
        return getModel().equals(unwrapped);
    }

    public int getItemType() {
        return Constants.ViewTypes.PHOTO;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        /**
         * The cast requires the inflated layout's root to be an ImageView; otherwise construction
         * throws ClassCastException.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView;
        }
    }
}
