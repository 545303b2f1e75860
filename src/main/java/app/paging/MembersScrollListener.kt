package app.paging

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cysara.xiuliao.GroupMembersActivity

/**
 * Asks the member list for its next page once the last visible row is within [threshold] rows of
 * the end; loadMembers itself ignores the call while a page is loading or when none is left.
 */
class MembersScrollListener(
    private val threshold: Int,
    private val activity: GroupMembersActivity,
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        if (layoutManager.findLastVisibleItemPosition() >= layoutManager.itemCount - 1 - threshold) {
            activity.loadMembers()
        }
    }
}
