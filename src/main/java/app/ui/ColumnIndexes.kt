package app.ui

import android.app.Activity
import android.view.View
import util.ColumnIndexes as InsetsPadding

/**
 * The same edge-to-edge inset padding as util.ColumnIndexes, under the names these callers use.
 */
object ColumnIndexes {

    @JvmStatic
    fun applyInsets(activity: Activity, topViews: List<View>, contentRoot: View) =
        InsetsPadding.applyInsetsPadding(activity, topViews, contentRoot)

    @JvmStatic
    fun applyToolbarInsets(activity: Activity, toolbar: View, contentRoot: View) =
        InsetsPadding.setupToolbar(activity, toolbar, contentRoot)
}
