/*
 * Loads one page of chat messages into the activity's list, from a local cache first and from the
 * repository when the cache is skipped or lacks the unread jump target. The activity's
 * loadGeneration is compared with requestId before the page is applied, and again when the
 * skeleton is hidden, so only the newest load changes the screen. A successful page replaces the
 * adapter's messages, sets the history and newer-page flags, then picks one scroll outcome: jump
 * to the first unread event, offset up by the unread count, keep the reading position, or go to
 * the bottom. A page served from cache can start a follow-up load with the same requestId.
 */
package app.chat2

import android.widget.Toast
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.cysara.xiuliao.ChatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ChatMessagesLoader(
    private val activity: ChatActivity,
    private val requestId: Int,
    private val refreshOnResult: Boolean,
    private val initialLoad: Boolean,
    private val skipFetch: Boolean,
    private val hasPending: Boolean
) {

    suspend fun load() {
        if (initialLoad) {
            // The skeleton appears only on an initial load before any messages have been shown.
            if (!activity.messagesLoaded) {
                activity.messageSkeleton.isVisible = true
            }
        }
        // Locally cached page; skipped when a fresh load is forced
        val page = if (skipFetch) {
            null
        } else {
            withContext(Dispatchers.IO) {
                CachedPageLoader(activity).load()
            }
        }
        try {
            // A jump target exists only when pending unread messages are counted and a fetch is
            // allowed.
            val targetEventId = if (skipFetch || !hasPending || activity.unreadCount <= 0) {
                null
            } else {
                activity.firstUnreadEventId
            }
            val unreadCount = activity.unreadCount
            // Without a target, an unread count of 1 to 80 becomes a bottom offset: 5 unread gives
            // 5, while 0 or 81 gives 0.
            val offsetCount = if (skipFetch || !hasPending || targetEventId != null || unreadCount !in 1..80) {
                0
            } else {
                unreadCount
            }
            // The cached page is only usable if it already contains the jump target
            val hasLoadedTarget = if (targetEventId == null) {
                true
            } else {
                page != null && page.messages.any { it.eventId == targetEventId }
            }
            // With no target, any cached page counts as usable.
            val servedFromCache = page != null && hasLoadedTarget
            val loadResult = if (page != null && hasLoadedTarget) {
                Result.success(page)
            } else {
                if (targetEventId != null) {
                    activity.repository.fetchMessagesAround(activity.roomId, targetEventId)
                } else {
                    activity.repository.fetchMessages(activity.roomId, 80, null)
                }
            }
            // A newer load has started meanwhile; drop this result
            if (requestId != activity.loadGeneration) {
                return
            }
            loadResult.onSuccess { loadedPage ->
                val layoutManager = activity.messageRecyclerView.layoutManager as LinearLayoutManager
                // Read before setMessages, so the saved position and offset describe the list as
                // the user last saw it.
                val wasAtBottom = hasPending || activity.isAtBottom()
                val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                val firstVisibleOffset = layoutManager.findViewByPosition(firstVisiblePosition)?.top ?: 0
                // Events deleted on this device are left out. The rest are
                // ordered oldest first by timestamp.
                val newMessages = loadedPage.messages
                    .filterNot { activity.repository.isDeletedLocally(activity.roomId, it.eventId) }
                    .sortedWith(compareBy { it.timestamp })
                activity.adapter.setMessages(newMessages)
                activity.hasOlderMessages = loadedPage.hasOlder
                activity.hasNewerMessages = loadedPage.hasNewer
                // A page that stops short of the newest message is browsed like history.
                activity.isBrowsingHistory = loadedPage.hasNewer
                activity.messagesLoaded = true
                activity.scrollTarget = when {
                    // For example, a target with unreadCount 0 still sets scrollTarget to 1.
                    targetEventId != null -> maxOf(unreadCount, 1)
                    offsetCount > 0 -> offsetCount
                    loadedPage.hasNewer -> maxOf(unreadCount, 1)
                    else -> 0
                }
                activity.updateLatestButton()
                if (targetEventId != null) {
                    activity.isJumping = true
                    val targetIndex = activity.adapter.indexOfEvent(targetEventId)
                    if (targetIndex >= 0) {
                        layoutManager.scrollToPositionWithOffset(targetIndex, 0)
                    } else {
                        activity.scrollToBottom()
                    }
                    // Posting keeps isJumping set until work already queued on the view has run
                    // after the scroll.
                    activity.messageRecyclerView.post { activity.isJumping = false }
                    activity.unreadCount = 0
                    activity.firstUnreadEventId = null
                } else if (offsetCount > 0 && activity.adapter.messages.size > 0) {
                    activity.isJumping = true
                    // With 100 messages and offset 5 this lands on index 95; an offset above the
                    // size is clamped to index 0.
                    val targetIndex = (activity.adapter.messages.size - offsetCount).coerceIn(0, activity.adapter.messages.size - 1)
                    layoutManager.scrollToPositionWithOffset(targetIndex, 0)
                    activity.messageRecyclerView.post { activity.isJumping = false }
                    activity.unreadCount = 0
                    activity.firstUnreadEventId = null
                } else if (!skipFetch && !wasAtBottom) {
                    // Keep the user's reading position
                    if (firstVisiblePosition >= 0 && activity.adapter.messages.size > 0) {
                        // The new list may be shorter than the old one, so the index is clamped to
                        // its last item.
                        layoutManager.scrollToPositionWithOffset(firstVisiblePosition.coerceAtMost(activity.adapter.messages.size - 1), firstVisibleOffset)
                    }
                } else {
                    // Reached on a forced load, or when the user was at the bottom, so all unread
                    // state is cleared.
                    activity.isJumping = false
                    activity.scrollToBottom()
                    activity.hasNewerMessages = false
                    activity.unreadCount = 0
                    activity.firstUnreadEventId = null
                    activity.scrollTarget = 0
                    activity.updateLatestButton()
                    activity.resetUnread()
                    activity.pendingScrollToBottom = false
                }
                // The follow-up load gets the same requestId, so it is not dropped as stale unless
                // another load starts first.
                if (servedFromCache && refreshOnResult) {
                    activity.lifecycleScope.launch {
                        loadMessagePage(activity, requestId)
                    }
                } else if (activity.pendingScrollToBottom && activity.isAtBottom()) {
                    activity.resetUnread()
                    activity.pendingScrollToBottom = false
                }
                // Pinned messages are refreshed only once, on the first successful load.
                if (!activity.membersLoaded) {
                    activity.membersLoaded = true
                    activity.refreshPinnedMessages()
                }
                activity.handleJumpEvent()
            }.onFailure {
                Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show()
            }
        } finally {
            // A stale load must not hide the skeleton that a newer load is still showing.
            if (requestId == activity.loadGeneration) {
                activity.messageSkeleton.isVisible = false
            }
        }
    }
}
