/*
 * Callback for tasks that report only success or failure, with no result value.
 */
package com.elnovik.tasks;

public interface EmptyTaskListener {
    void onError();
    void onSuccess();
}
