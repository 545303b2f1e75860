/*
 * Loads one page of up to 50 room members for the current keyword and offset, appends unseen ones
 * to the list and adapter, and advances paging.
 */
package app.chat2

import android.widget.Toast
import androidx.core.view.isVisible
import com.cysara.xiuliao.GroupMembersActivity

@Suppress("DEPRECATION")
internal suspend fun GroupMembersActivity.loadMembers() {
    repository.getRoomMembers(roomId.orEmpty(), keyword, offset, 50).onSuccess { response ->
        val oldSize = members.size
        // Skip members that are already in the list
        val newMembers = response.members.filter { !members.any { current -> current.userId != null && current.userId == it.userId } }
        members.addAll(newMembers)
        // Counts every returned member, filtered duplicates included, so offset 50 with 50
        // returned becomes 100.
        offset = response.offset + response.members.size
        hasMore = response.hasMore
        if (oldSize == 0) adapter.notifyDataSetChanged() else adapter.notifyItemRangeInserted(oldSize, newMembers.size)
        emptyText.isVisible = members.isEmpty()
    }.onFailure {
        if (members.isEmpty()) emptyText.isVisible = true
        Toast.makeText(this, it.message ?: "群成员加载失败", Toast.LENGTH_SHORT).show()
    }
    // Reached after success or failure, clearing the spinner and the loading flag.
    progressBar.isVisible = false
    loading = false
}
