/*
 * Empties the fragment's cache directory on the IO dispatcher, then shows a short toast once
 * deletion finishes.
 */
package app.chat3

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MeFragment.clearCache() {
    withContext(Dispatchers.IO) {
        requireContext().cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
    Toast.makeText(requireContext(), "缓存已清除", Toast.LENGTH_SHORT).show()
}
