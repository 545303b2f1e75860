package util

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Edge-to-edge insets for a screen: the status-bar inset is added to the top padding of the
 * toolbar (or other top views), and the larger of the navigation-bar and IME insets to the bottom
 * padding of the content. Each inset is added to the view's padding as first laid out, so applying
 * insets again gives the same result.
 */
object ColumnIndexes {
    @JvmStatic
    fun applyInsets(activity: Activity, topViews: List<View>, contentRoot: View) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        topViews.forEach { view ->
            val initialTop = view.paddingTop
            ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
                val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                v.setPadding(v.paddingLeft, initialTop + top, v.paddingRight, v.paddingBottom)
                insets
            }
        }
        val initialBottom = contentRoot.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot) { v, insets ->
            val bottom = maxOf(
                insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom,
                insets.getInsets(WindowInsetsCompat.Type.ime()).bottom,
            )
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, initialBottom + bottom)
            insets
        }
    }

    @JvmStatic
    fun applyInsetsPadding(activity: Activity, topViews: List<View>, contentRoot: View) =
        applyInsets(activity, topViews, contentRoot)

    @JvmStatic
    fun applyToolbarInsets(activity: Activity, toolbar: View, contentRoot: View) =
        applyInsets(activity, listOf(toolbar), contentRoot)

    @JvmStatic
    fun setupToolbar(activity: Activity, toolbar: View, contentRoot: View) =
        applyToolbarInsets(activity, toolbar, contentRoot)

    @JvmStatic
    fun setUpToolbar(activity: Activity, toolbar: View, contentRoot: View) =
        applyToolbarInsets(activity, toolbar, contentRoot)
}
