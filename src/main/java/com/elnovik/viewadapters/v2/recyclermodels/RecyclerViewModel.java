/*
 * Base for row models that pair one data object with a ViewHolder type. Subclasses supply the view
 * type and the bind logic, and may override the item and content comparisons used for list
 * diffing. By default, both comparisons only check that the other row's model is an instance of
 * this row's model class.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class RecyclerViewModel<T, S extends RecyclerView.ViewHolder> {
    protected T model;
    protected final Context context;

    public T getModel() {
        return model;
    }

    public RecyclerViewModel(Context context, T model) {
        this.context = context;
        this.model = model;
    }

    /**
     * Only the other row is null-checked; this row's own model must be non-null, or getClass
     * throws.
     */
    protected boolean isSameModelClass(RecyclerViewModel model) {
        if (model == null || model.getModel() == null) {
            return false;
        }
        return getModel().getClass().isInstance(model.getModel());
    }

    public boolean isSameItem(RecyclerViewModel model) {
        return isSameModelClass(model);
    }

    public boolean isSameContent(RecyclerViewModel model) {
        return isSameModelClass(model);
    }

    /**
     * Stricter than isSameModelClass: it also requires equal view types, and it returns false
     * instead of throwing when either model is null.
     */
    protected boolean isSameModelAndViewType(RecyclerViewModel model) {
        return model != null
                && model.getModel() != null
                && getModel() != null
                && getItemType() == model.getItemType()
                && getModel().getClass().isInstance(model.getModel());
    }

    /**
     * -1 is the default id; subclasses that have a stable key override this.
     */
    public long getItemId() {
        return -1;
    }

    abstract public int getItemType();

    abstract public void onBindViewHolder(S holder, int position);

    /**
     * Partial bind with payloads, empty by default; overriders receive the untyped holder.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int currentPosition, List<Object> payloads) {

    }

    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {

    }

    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {

    }
}
