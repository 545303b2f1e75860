package util

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Lays the activity out edge to edge: each top view gets the status-bar inset added to its top
 * padding (and to its height when that is fixed), and the content root gets the larger of the
 * navigation-bar and keyboard insets added to its bottom padding.
 */
object ColumnIndexes {

    @JvmStatic
    fun applyInsetsPadding(activity: Activity, topViews: List<View>, contentRoot: View) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        for (view in topViews) {
            // Height and padding are rebuilt from the values read here on every dispatch, so the
            // inset is never added twice.
            val height = view.layoutParams?.height ?: 0
            val paddingTop = view.paddingTop
            ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
                val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                if (height > 0) v.layoutParams = v.layoutParams.apply { this.height = height + top }
                v.setPadding(v.paddingLeft, paddingTop + top, v.paddingRight, v.paddingBottom)
                insets
            }
        }
        val paddingBottom = contentRoot.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot) { v, insets ->
            val bottom = maxOf(
                insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom,
                insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            )
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, paddingBottom + bottom)
            insets
        }
    }

    @JvmStatic
    fun setupToolbar(activity: Activity, toolbar: View, contentRoot: View) =
        applyInsetsPadding(activity, listOf(toolbar), contentRoot)
}
