package com.elnovik.tasks;

/**
 * Result callback of a task with one result value.
 */
public interface TaskListener<T> {
    void onSuccess(T result);

    void onError();
}
