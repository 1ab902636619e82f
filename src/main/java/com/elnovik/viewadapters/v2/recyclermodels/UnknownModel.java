/*
 * Fallback row model with no data: it hands an error message to the base, reports type -1 and
 * binds nothing.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class UnknownModel extends RecyclerViewModel<Object, UnknownModel.ViewHolder> {

    public UnknownModel(Context context, String errorMsg) {
        super(context, errorMsg);
    }

    @Override
    public int getItemType() {
        return -1;
    }

    /**
     * Left empty, so the row shows its inflated layout unchanged.
     */
    @Override
    public void onBindViewHolder(UnknownModel.ViewHolder holder, int position) {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

    }

}
