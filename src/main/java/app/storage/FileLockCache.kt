/*
 * Gives each instance the ReentrantLock shared for its file name and, when animate is true, an
 * InvalidationClient.
 */
package app.storage

import app.invalidation.InvalidationClient
import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantLock

class FileLockCache(
    filename: String,
    animate: Boolean
) {

    // One lock per file name, shared by all instances.
    val lock = synchronized(holders) {
        // LinkedHashMap isn't thread-safe, so the lookup-or-insert runs under the companion
        // holder's monitor.
        locks.getOrPut(filename) { ReentrantLock() }
    }

    val cache: InvalidationClient? = if (animate) {
        InvalidationClient(filename, 8)
    } else {
        null
    }

    companion object {
        val locks = LinkedHashMap<String, ReentrantLock>()
        val holders = CacheHolder(0)
    }
}
