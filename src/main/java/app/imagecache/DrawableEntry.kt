/*
 * Pairs a bitmap drawable with whether it came from the cache, with value equality and hashing
 * over both fields.
 */
package app.imagecache

import android.graphics.drawable.BitmapDrawable

class DrawableEntry(
    val drawable: BitmapDrawable,
    val fromCache: Boolean
) {
    override fun equals(other: Any?): Boolean =
        this === other || (other is DrawableEntry && drawable == other.drawable && fromCache == other.fromCache)

    override fun hashCode(): Int = drawable.hashCode() * 31 + fromCache.hashCode()
}
