package app.chat2

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.cysara.xiuliao.GroupMembersActivity
import com.cysara.xiuliao.InviteMembersActivity
import com.cysara.xiuliao.UserSearchActivity
import kotlinx.coroutines.launch

/**
 * A search field's watcher. Each change cancels the screen's pending search and starts a new one:
 * mode 1 the group member list (debounceSearch), mode 2 the invite list (inviteSearchDelayTask, or
 * inviteEmptySearchTask at once for an empty field), any other mode the user search
 * (searchAfterDelay). activity must match the mode or the cast throws.
 */
class SearchTextWatcher(private val activity: AppCompatActivity, private val mode: Int) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        when (mode) {
            1 -> {
                val members = activity as GroupMembersActivity
                members.searchJob?.cancel()
                members.searchJob = members.lifecycleScope.launch { members.debounceSearch(s) }
            }
            2 -> {
                val invite = activity as InviteMembersActivity
                invite.loadJob?.cancel()
                invite.loadJob = invite.lifecycleScope.launch {
                    if (s.isNullOrEmpty()) inviteEmptySearchTask(invite) else inviteSearchDelayTask(invite, s)
                }
            }
            else -> {
                val search = activity as UserSearchActivity
                val query = s?.toString().orEmpty()
                search.searchJob?.cancel()
                search.searchJob = search.lifecycleScope.launch { search.searchAfterDelay(query) }
            }
        }
    }
}
