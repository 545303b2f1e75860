/*
 * Shares activity.searchJob with the user search text watcher, so each side cancels the other's
 * job and only the search started last keeps running.
 */
package app.chat2

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.cysara.xiuliao.UserSearchActivity
import kotlinx.coroutines.launch

/** The keyboard's search action searches at once, replacing any pending delayed search. */
class SearchEditorActionListener(
    private val activity: UserSearchActivity,
    private val input: TextView,
) : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Returning false for any other action leaves the editor to its default handling.
        if (actionId != EditorInfo.IME_ACTION_SEARCH) return false
        val keyword = input.text?.toString().orEmpty()
        // This stops a watcher's pending searchAfterDelay from running after this immediate
        // search.
        activity.searchJob?.cancel()
        activity.searchJob = activity.lifecycleScope.launch { activity.searchUsers(keyword) }
        return true
    }
}
