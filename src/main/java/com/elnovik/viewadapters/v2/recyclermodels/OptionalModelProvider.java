/*
 * Declares a supplier whose provide returns a value of type T on demand.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

public interface OptionalModelProvider<T> {
    T provide();
}
