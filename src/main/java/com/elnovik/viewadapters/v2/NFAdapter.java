/*
 * Minimal contract for an adapter that takes a whole list of recycler view models at once.
 */
package com.elnovik.viewadapters.v2;

import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

public interface NFAdapter {
    void setModels(List<RecyclerViewModel> models);
}
