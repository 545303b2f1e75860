/*
 * Sets the rooms tab badge to the friend-request count; an empty list hides it, a failed request
 * leaves it unchanged.
 */
package app.chat2

import com.cysara.xiuliao.MainActivity
import com.cysara.xiuliao.R

suspend fun MainActivity.updateBadge() {
    repository.getFriendRequests().onSuccess { rooms ->
        bottomNavigation.getOrCreateBadge(R.id.nav_rooms).apply {
            isVisible = rooms.isNotEmpty()
            number = rooms.size
        }
    }
}
