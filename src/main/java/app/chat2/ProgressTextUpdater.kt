/*
 * Writes a percentage, or "…" for a negative value, into the TextView. It does this only while the
 * view's tag still equals the given tag, so a retagged view is left untouched.
 */
package app.chat2

import android.widget.TextView

class ProgressTextUpdater(
    private val view: TextView?,
    private val tag: String,
    private val mode: Int
) : (Int) -> Unit {
    override fun invoke(pct: Int) {
        val pctStr = if (pct >= 0) "$pct%" else "…"
        when (mode) {
            0 -> {
                if (view == null || view.tag != tag) return
                view.text = pctStr
            }
            else -> {
                if (view == null || view.tag != tag) return
                view.text = pctStr
            }
        }
    }
}
