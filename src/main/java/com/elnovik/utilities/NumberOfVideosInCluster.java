/*
 * Counts the RelatedItems whose isVideo is true. An empty list gives 0.
 */
package com.elnovik.utilities;

import com.elnovik.model.RelatedItems;

import java.util.List;

public class NumberOfVideosInCluster {

    public static int getNumbersOfVideos(List<RelatedItems> items) {
        int count = 0;
        for (RelatedItems item : items) {
            if (item.isVideo()) {
                count++;
            }
        }
        return count;
    }
}
