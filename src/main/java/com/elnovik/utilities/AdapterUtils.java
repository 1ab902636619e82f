/*
 * Finds positions in a recycler data list by type. indexOfModelClass tests each item's wrapped
 * model, while indexOfClass tests the item itself.
 */
package com.elnovik.utilities;

import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

public class AdapterUtils {
    /**
     * afterIndex is a zero-based count of matches, not a list position. With matches at positions
     * 2, 5 and 9, afterIndex 1 returns 5 and afterIndex 3 returns -1.
     */
    public static int indexOfModelClass(List<RecyclerViewModel> data, Class<?> cls, int afterIndex) {
        int index = 0, cntr = 0;
        for (RecyclerViewModel viewModel : data) {
            if (cls.isInstance(viewModel.getModel())) {
                if (cntr == afterIndex) return index;
                ++cntr;
            }
            ++index;
        }
        return -1;
    }

    public static int indexOfClass(List<RecyclerViewModel> data, Class<?> cls, int afterIndex) {
        int index = 0, cntr = 0;
        for (RecyclerViewModel viewModel : data) {
            if (cls.isInstance(viewModel)) {
                if (cntr == afterIndex) return index;
                ++cntr;
            }
            ++index;
        }
        return -1;
    }

    public static int indexOfClass(List<RecyclerViewModel> data, Class<?> cls) {
        return indexOfClass(data, cls, 0);
    }
}
