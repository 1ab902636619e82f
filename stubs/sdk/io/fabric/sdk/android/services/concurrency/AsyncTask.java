/*
 * Stand-in for Fabric's AsyncTask (io.fabric.sdk.android), which Maven Central does not serve.
 * Only the member the app calls: the shared thread pool tasks are executed on.
 */
package io.fabric.sdk.android.services.concurrency;

import java.util.concurrent.Executor;

public class AsyncTask {

    /** The platform's AsyncTask pool. */
    public static final Executor THREAD_POOL_EXECUTOR = android.os.AsyncTask.THREAD_POOL_EXECUTOR;
}
