package cache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Entity;

/**
 * One cached message of an account's room, kept as the message's JSON. A row with no payload is a
 * tombstone: the message was deleted on this device and later pages must not bring it back.
 */
@Entity(tableName = "cached_messages", primaryKeys = {"accountKey", "roomId", "eventId"})
public class CachedMessageRow {
    @NonNull public final String accountKey;
    @NonNull public final String roomId;
    @NonNull public final String eventId;
    public final long timestamp;
    @Nullable public final String payload;

    public CachedMessageRow(@NonNull String accountKey, @NonNull String roomId, @NonNull String eventId, long timestamp,
                            @Nullable String payload) {
        this.accountKey = accountKey;
        this.roomId = roomId;
        this.eventId = eventId;
        this.timestamp = timestamp;
        this.payload = payload;
    }
}
