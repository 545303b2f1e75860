/*
 * Holds an opened resource source and its column metadata behind the SourceHandle interface; open
 * hands the source out and close marks the handle closed and closes the source quietly, both
 * synchronized on this instance.
 */
package app.imagecache

import app.dispatch.ColumnIndexes
import app.io.FileStores
import app.io.ResourceSource
import app.util.Closeables

class ClosableSource(
    val source: ResourceSource?,
    val sourceFactory: () -> ResourceSource,
    @JvmField val metadata: ColumnIndexes
) : SourceHandle() {
    var closed = false

    @Synchronized
    override fun open(): ResourceSource {
        // After close has run, open throws IllegalStateException.
        check(!closed) { "closed" }
        val source = source
        if (source == null) {
            // Without an open source there is nothing to read from; this always fails
            FileStores.defaultStore.source(null!!)
        }
        return source
    }

    override fun getMetadata(): ColumnIndexes = metadata

    @Synchronized
    override fun close() {
        closed = true
        val source = source
        if (source != null) {
            Closeables.closeQuietly(source)
        }
    }
}
