/*
 * Fills the user detail screen by working out who is shown and setting button labels and
 * visibility. The signed-in user exits early. Anyone else goes through these steps: an optional
 * lookup of a group member by the displayed name, a privilege check, then either a group role
 * check or a username search, and finally a match against the friend list. The activity fields
 * userId, username, shownUser, groupRemark, canLoadBalance and identityLoaded are read and
 * overwritten along the way, so the steps depend on this order.
 */
package app.chat2

import android.view.View
import android.widget.TextView
import app.chat.model.Friend
import app.chat.model.isMaskedIdentity
import com.google.android.material.button.MaterialButton
import com.cysara.xiuliao.R
import com.cysara.xiuliao.UserDetailActivity

suspend fun UserDetailActivity.loadUserDetail() {
    val selfUsername = repository.sessionStore.currentUsername()
    // The id is parsed through its string form, so a non-numeric id gives null and only the
    // username comparison can mark self.
    val selfId = repository.sessionStore.currentUserId()?.toString()?.toLongOrNull()
    // An id match needs a positive userId, so 0 or a negative id never counts as self even if
    // selfId were 0.
    val isSelf = (selfUsername != null && username == selfUsername) ||
        (selfId != null && userId > 0 && userId == selfId)
    if (isSelf) {
        showIdentity(username = selfUsername, publicUserId = null)
        UserDetailActivity.setAddButtonText(this, getString(R.string.edit_profile))
        addButton.visibility = View.VISIBLE
        findViewById<MaterialButton>(R.id.btnChat).visibility = View.GONE
        return
    }

    // Shown only after the self check and hidden again at the end of the method.
    progressBar.visibility = View.VISIBLE

    // Opened from a group without a user id: resolve the member by the shown name
    if (groupRoomId.isNotBlank() && userId <= 0) {
        val name = findViewById<TextView>(R.id.tvName).text?.toString()
            ?.takeIf { it.isNotBlank() && it != "成员" }
        if (name != null) {
            // Searches the first 20 members by name and takes the first whose display name or
            // visible nickname equals it exactly; a failed call yields null and changes nothing.
            repository.getRoomMembers(groupRoomId, name, 0, 20).getOrNull()
                ?.members
                ?.firstOrNull { it.displayName == name || it.visibleNickname() == name }
                ?.let { member ->
                    member.userId?.takeIf { it > 0 }?.let { userId = it }
                    // A remark that is already set is kept, not replaced by the member's.
                    if (groupRemark.isBlank()) groupRemark = member.groupRemark.orEmpty()
                    member.revealedUsername()?.let { username = it }
                    member.revealedPublicId()?.let {
                        shownUser = shownUser.copy(publicUserId = it)
                    }
                }
        }
    }

    val session = repository.fetchCurrentUser().getOrNull()
    val sessionPrivileged = session?.privileged == true
    // A failed session fetch gives null, which leaves balance loading disabled.
    canLoadBalance = sessionPrivileged

    if (groupRoomId.isNotBlank()) {
        val group = repository.loadRoom(groupRoomId, false).getOrNull()
        val role = group?.currentUserRole
        // Only OWNER or ADMIN sets this, and it later gates the group remark button.
        identityLoaded = role == "OWNER" || role == "ADMIN"
    } else if (!username.isMaskedIdentity()) {
        repository.searchUsers(username).getOrNull()
            ?.firstOrNull { it.username == username }
            ?.let { user ->
                shownUser = user
                userId = user.id
                if (canLoadBalance) {
                    // Runs after userId is replaced, so the balance is loaded for the found user.
                    loadBalance()
                }
            }
    }

    val friends = repository.getFriends().getOrNull().orEmpty()
    // A friend matches by id only when userId is positive, and by username only when it is
    // unmasked.
    val matchFriend = { friend: Friend ->
        (userId > 0 && friend.userId == userId) ||
            (!username.isMaskedIdentity() && friend.username == username)
    }
    val currentFriend = friends.firstOrNull(matchFriend)
    val isGroupMode = groupRoomId.isNotBlank()
    val shareButton = findViewById<MaterialButton>(R.id.btnInvite)
    val remarkButton = findViewById<MaterialButton>(R.id.btnChat)

    // Three cases follow: a direct view, a group member who is a friend, and a group member who is
    // not a friend.
    if (!isGroupMode) {
        val ordinaryPrivileged = sessionPrivileged || shownUser.privileged
        addButton.visibility = if (ordinaryPrivileged) View.VISIBLE else View.GONE
        // Being a friend overrides the privilege rule and always shows "send message".
        currentFriend?.let {
            userId = it.userId
            UserDetailActivity.setAddButtonText(this, getString(R.string.send_message))
            addButton.visibility = View.VISIBLE
            remarkButton.text = "设置好友备注"
            remarkButton.visibility = View.VISIBLE
        }
    } else if (currentFriend != null) {
        userId = currentFriend.userId
        username = currentFriend.username
        shownUser = shownUser.copy(
            id = currentFriend.userId,
            publicUserId = currentFriend.publicUserId,
            username = currentFriend.username,
            displayName = currentFriend.displayName ?: shownUser.displayName,
        )
        // A masked friend public id falls back to the one already on shownUser.
        showIdentity(
            username = currentFriend.username,
            publicUserId = currentFriend.publicUserId?.takeIf { !it.isMaskedIdentity() }
                ?: shownUser.publicUserId,
        )
        UserDetailActivity.setAddButtonText(this, getString(R.string.send_message))
        addButton.visibility = View.VISIBLE
        shareButton.visibility = View.VISIBLE
        remarkButton.text = "群内备注"
        // Needs an owner or admin role and a resolved positive id that is not self; a null selfId
        // counts as not self.
        remarkButton.visibility = if (identityLoaded && userId > 0 && (selfId == null || userId != selfId)) {
            View.VISIBLE
        } else {
            View.GONE
        }
    } else {
        showIdentity(username = username, publicUserId = shownUser.publicUserId)
        // In a group, a non-friend gets add and share only with session privilege and an unmasked
        // username.
        val visible = sessionPrivileged &&
            !username.isMaskedIdentity()
        addButton.visibility = if (visible) View.VISIBLE else View.GONE
        shareButton.visibility = if (visible) View.VISIBLE else View.GONE
        remarkButton.text = "群内备注"
        remarkButton.visibility = if (identityLoaded && userId > 0 && (selfId == null || userId != selfId)) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    progressBar.visibility = View.GONE
}
