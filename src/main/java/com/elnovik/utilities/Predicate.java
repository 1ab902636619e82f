package com.elnovik.utilities;

/**
 * A test on one value, used to find, filter and remove list entries.
 */
public interface Predicate<T> {
    boolean apply(T input);
}
