/*
 * Single-method callback that takes one value of type T and returns nothing.
 */
package com.elnovik.utilities;

public interface Action<T> {
    void act(T t);
}
