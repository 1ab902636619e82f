package com.elnovik.tasks;

/**
 * Result callback of a task with two result values.
 */
public interface TaskListener2<A, B> {
    void onSuccess(A first, B second);

    void onError();
}
