/*
 * Runs one bitmap load as a suspend call while holding a permit of the shared semaphore, so the
 * permit count caps how many loads run at once.
 */
package app.imagecache

import app.base.DatabaseConnectionConfig
import app.request.RequestOptions
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlin.coroutines.EmptyCoroutineContext

class CoroutineBitmapLoader(
    val source: SourceHandle,
    val options: RequestOptions,
    val permits: Semaphore,
    val bitmapCache: BitmapCache
) {
    suspend fun load(): DrawableEntry = permits.withPermit {
        runInterruptible(EmptyCoroutineContext, DatabaseConnectionConfig(1, this)) as DrawableEntry
    }
}
