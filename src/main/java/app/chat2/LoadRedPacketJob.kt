package app.chat2

import com.cysara.xiuliao.RedPacketActivity

internal suspend fun RedPacketActivity.loadJob(packetId: String) {
    repository.deleteRoom(packetId)
        .onSuccess { renderPacket(it) }
        .onFailure { showError(it.message) }
    // Reached after either branch, so the loading indicator always stops.
    setLoading(false)
}
