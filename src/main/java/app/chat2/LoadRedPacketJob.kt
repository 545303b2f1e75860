/*
 * Fetches a red packet and opens it, or shows the failure message, then clears loading.
 */
package app.chat2

import com.cysara.xiuliao.RedPacketActivity

internal suspend fun RedPacketActivity.loadRedPacket(packetId: String) {
    repository.getRedPacket(packetId)
        .onSuccess { RedPacketActivity.onRedPacketClick(this, it) }
        .onFailure { showError(it.message) }
    setLoading(false)
}
