/*
 * Inserts extra items into a list in place, either at given indices or at a regular spacing that
 * skips slots already holding a NativeAdItem.
 */
package com.elnovik.viewadapters.v2;

import com.elnovik.viewadapters.v2.ads.NativeAdItem;

import java.util.ArrayList;
import java.util.List;

public class ListMergeUtil {
    /**
     * Mutates and returns a. Insertions run in order, so each position is an index into the list
     * as already grown by earlier insertions. A position out of range makes List.add throw.
     */
    public static <T> List<T> mergeWithPositions(List<T> a, List<T> b, int... positions) {
        if(positions.length != b.size()) {
            throw new IllegalStateException("b size and positions length must be the same!");
        }


        for (int i = 0; i < b.size(); i++) {
            a.add(positions[i], b.get(i));
        }

        return a;
    }

    /**
     * Returns the indices actually used. The first item goes at startingIndex, and each later item
     * i goes at (i-1)*frequency+frequencyOffset, counted in the growing list. For example, start
     * 2, offset 5 and frequency 4 give 2, 5, 9 and 13. An item is dropped, not retried, if its
     * index is at or past the end or already holds a NativeAdItem.
     */
    public static List<Integer> mergeWithFrequency(List<Object> baseList, List<?> adsList, int startingIndex,
                                                int frequencyOffset, int frequency) {

        // A start at or past the end inserts nothing, and this check runs before the argument
        // check.
        if(startingIndex >= baseList.size()) {
            return new ArrayList<>();
        }

        if (frequency <= 0 || startingIndex < 0)
            throw new IllegalArgumentException("frequency and startingIndex must be positive");


        List<Integer> insertedPositions = new ArrayList<>();
        for (int i = 0; i < adsList.size(); i++) {
            int indexToAdd;
            if (i == 0) {
                indexToAdd = startingIndex;
            } else {
                indexToAdd = (i-1) * frequency + frequencyOffset;
            }

            if (indexToAdd < baseList.size() && !(baseList.get(indexToAdd) instanceof NativeAdItem)) {
                baseList.add(indexToAdd, adsList.get(i));
                insertedPositions.add(indexToAdd);
            }
        }

        return insertedPositions;
    }
}
