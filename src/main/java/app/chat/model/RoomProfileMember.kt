/*
 * Holds one room member's identities, role and remarks, and derives identity matches and display
 * values from them while passing over any value that isMaskedIdentity flags.
 */
package app.chat.model

data class RoomProfileMember(
    val userId: Long? = null,
    val username: String,
    val matrixUserId: String,
    val publicUserId: String? = null,
    val displayName: String?,
    val accountCancelled: Boolean = false,
    val role: String? = null,
    val privileged: Boolean = false,
    val mentionToken: String? = null,
    val avatarUrl: String? = null,
    val groupRemark: String? = null,
    val friendRemark: String? = null
) {
    // Masked identities never count as a match.
    fun matchesIdentity(identities: Set<String>): Boolean {
        // An empty set matches nothing, so no field is checked.
        if (identities.isEmpty()) return false
        // A null, zero or negative userId is skipped; otherwise it is compared as its decimal
        // string, so 42 matches "42".
        if (userId != null && userId > 0 && identities.contains(userId.toString())) return true
        if (!username.isMaskedIdentity() && identities.contains(username)) return true
        if (!matrixUserId.isMaskedIdentity() && identities.contains(matrixUserId)) return true
        // Display name and mention token are trimmed first, so " Ann " matches "Ann", while
        // username and matrixUserId are compared as stored.
        if (displayName?.trim().orEmpty().let { !it.isMaskedIdentity() && identities.contains(it) }) return true
        return mentionToken?.trim().orEmpty().let { !it.isMaskedIdentity() && identities.contains(it) }
    }

    fun revealedPublicId(): String? = publicUserId?.takeUnless { it.isMaskedIdentity() }

    fun revealedUsername(): String? = username.takeUnless { it.isMaskedIdentity() }

    /**
     * Takes the first non-blank trimmed value among group remark, friend remark and unmasked
     * display name, in that order, else a fixed label.
     */
    fun visibleNickname(): String =
        groupRemark?.trim()?.takeIf { it.isNotEmpty() }
            ?: friendRemark?.trim()?.takeIf { it.isNotEmpty() }
            ?: displayName?.trim()?.takeIf { it.isNotEmpty() && !it.isMaskedIdentity() }
            ?: "成员"
}
