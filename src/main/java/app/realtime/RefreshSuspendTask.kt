/*
 * Wraps a guarded token refresh of the owner's token manager as a suspendable task.
 */
package app.realtime

import app.net.TokenRefresher

class RefreshSuspendTask(
    private val owner: EventStreamClient
) {
    suspend fun run(): Any {
        return TokenRefresher.instance.refreshTokenGuarded(owner.tokenManager)
    }
}
