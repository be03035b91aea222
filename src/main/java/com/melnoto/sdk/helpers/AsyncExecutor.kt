/*
 * Holds one process-wide cached thread pool that creates threads on demand and reuses idle ones.
 */
package com.melnoto.sdk.helpers

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal abstract class AsyncExecutor private constructor() {
    companion object {
        val executor: ExecutorService = Executors.newCachedThreadPool()
    }

}
