package util

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import app.ui.insets.HeightPaddingInsetsListener
import app.ui.insets.ModalInsetsListener

/**
 * Edge-to-edge insets for a screen: the status-bar inset is added to the top padding (and fixed
 * height) of the toolbar or other top views, and the larger of the navigation-bar and IME insets
 * to the bottom padding of the content. Each inset is added to the view's size as first laid out,
 * so applying insets again gives the same result.
 */
object EdgeToEdgeInsets {
    @JvmStatic
    fun applyInsets(activity: Activity, topViews: List<View>, contentRoot: View) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        topViews.forEach { view ->
            ViewCompat.setOnApplyWindowInsetsListener(view, HeightPaddingInsetsListener(view.layoutParams?.height ?: 0, view.paddingTop))
        }
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot, ModalInsetsListener(contentRoot.paddingBottom, 3))
    }

    @JvmStatic
    fun applyToolbarInsets(activity: Activity, toolbar: View, contentRoot: View) =
        applyInsets(activity, listOf(toolbar), contentRoot)
}
