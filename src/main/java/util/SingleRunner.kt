/*
 * Serialises suspend blocks with a kotlinx Mutex, so waiting callers suspend rather than block a
 * thread.
 */
package util

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs the blocks given to execute one at a time, in the order they ask, and returns each block's
 * value.
 */
class SingleRunner {

    private val mutex = Mutex()

    /**
     * The lock is not reentrant: a block that calls execute on this same runner waits on itself.
     */
    suspend fun <T> execute(block: suspend () -> T): T = mutex.withLock { block() }
}
