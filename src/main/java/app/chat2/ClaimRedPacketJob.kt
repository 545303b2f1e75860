/*
 * Claims a red packet, opening it on success and showing the error on failure.
 */
package app.chat2

import com.cysara.xiuliao.RedPacketActivity

internal suspend fun RedPacketActivity.claimRedPacket(packetId: String) {
    repository.claimRedPacket(packetId)
        .onSuccess {
            showError("红包已领取")
            RedPacketActivity.onRedPacketClick(this, it)
        }
        .onFailure { showError(it.message) }
    // Clears loading after either outcome.
    setLoading(false)
}
