/*
 * Keeps the session count in shared preferences and builds the list of promotional cards that may
 * go into the feed. A card is dropped if its class was removed during this session or its own
 * canBeShown fails. Removals are kept only in memory and are cleared whenever a new session is
 * counted.
 */
package com.elnovik.grow;

import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GrowManager {

    public static final int GROW_ITEM_FREQUENCY = 5;

    public static void incSessionCount() {
        SharedPreference.writeInteger("session_count",
                SharedPreference.readInteger("session_count", 0) + 1);
        removedItems.clear();
    }

    public static int getSessionCount() {
        return SharedPreference.readInteger("session_count", 0);
    }

    /**
     * Keyed by class, so removing one card hides every instance of that class until
     * incSessionCount clears the map.
     */
    private static Map<Class<?>, Boolean> removedItems = new HashMap<>();

    public static List<GrowItem> getGrowItems() {
        ArrayList<GrowItem> growItems = new ArrayList<>();

        growItems.add(new GPlusItem());

        Iterator<GrowItem> iterator = growItems.iterator();
        while (iterator.hasNext()) {
            if (!canAddItem(iterator.next()))
                iterator.remove();
        }

        return growItems;
    }

    public static boolean canAddItem(GrowItem growItem) {
        return growItem != null && !isItemRemoved(growItem.getClass()) && growItem.canBeShown();
    }

    public static void removeItem(Class itemClass) {
        if (removedItems.get(itemClass) == null)
            removedItems.put(itemClass, true);
    }

    private static boolean isItemRemoved(Class itemClass) {
        return removedItems.containsKey(itemClass);
    }

}
