/*
 * Compares related items by item id in ascending order through one shared instance; compare does
 * not use the hit-count helpers.
 */
package com.elnovik.utilities;

import com.elnovik.model.RelatedItems;

import java.util.Comparator;

/**
 * Orders items by ascending item id.
 */
public class ItemCompare implements Comparator<RelatedItems> {

    public final static ItemCompare instance = new ItemCompare();

    private ItemCompare() {

    }

    private int getCountTransformed(String source) {
        Integer count = SharedPreference.getHitSourcesCount(source);
        if (count == null) {
            return 0;
        }
        return count;
    }

    /**
     * Takes the floor of the natural log: a count of 20 gives 2 and a count of 1 gives 0.
     */
    protected int rankTransform(int count) {
        return (int) Math.floor(Math.log(count));
    }

    @Override
    public int compare(RelatedItems model, RelatedItems model2) {
        return Long.compare(model.getItemID(), model2.getItemID());
    }
}
