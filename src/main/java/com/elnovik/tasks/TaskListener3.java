package com.elnovik.tasks;

/**
 * Result callback of a task with three result values.
 */
public interface TaskListener3<A, B, C> {
    void onSuccess(A first, B second, C third);

    void onError();
}
