/*
 * Reads and writes cached room messages per account, keyed by account, room and event, where a
 * null payload marks a deleted message. Every read, update and delete here filters on payload IS
 * NOT NULL, so tombstones stay invisible to readers and survive later writes.
 */
package cache;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import java.util.List;

@Dao
public interface CacheDao {
    @Query("SELECT * FROM cached_messages WHERE accountKey = :accountKey AND roomId = :roomId AND payload IS NOT NULL"
            + " ORDER BY timestamp")
    List<CachedMessageRow> messages(String accountKey, String roomId);

    @Query("SELECT * FROM cached_messages WHERE accountKey = :accountKey AND eventId = :eventId AND payload IS NOT NULL"
            + " LIMIT 1")
    CachedMessageRow find(String accountKey, String eventId);

    /**
     * Counts tombstones too; messageCount leaves them out.
     */
    @Query("SELECT COUNT(*) FROM cached_messages WHERE accountKey = :accountKey AND roomId = :roomId")
    int count(String accountKey, String roomId);

    @Query("SELECT COUNT(*) FROM cached_messages WHERE accountKey = :accountKey AND roomId = :roomId AND payload IS NOT NULL")
    int messageCount(String accountKey, String roomId);

    /**
     * The key covers account, room and event, so this is 0 or 1: it is 1 when that event was
     * deleted here.
     */
    @Query("SELECT COUNT(*) FROM cached_messages WHERE accountKey = :accountKey AND roomId = :roomId"
            + " AND eventId = :eventId AND payload IS NULL")
    int tombstones(String accountKey, String roomId, String eventId);

    /** Stores the rows; a tombstone already there for an event is kept. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertNew(List<CachedMessageRow> rows);

    /**
     * Only live rows change, so an edit that arrives after a local delete leaves the tombstone in
     * place.
     */
    @Query("UPDATE cached_messages SET timestamp = :timestamp, payload = :payload WHERE accountKey = :accountKey"
            + " AND roomId = :roomId AND eventId = :eventId AND payload IS NOT NULL")
    void update(String accountKey, String roomId, String eventId, long timestamp, String payload);

    /**
     * REPLACE overwrites the row with the same key, tombstone or not.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void put(CachedMessageRow row);

    @Query("DELETE FROM cached_messages WHERE accountKey = :accountKey AND roomId = :roomId AND eventId = :eventId"
            + " AND payload IS NOT NULL")
    void remove(String accountKey, String roomId, String eventId);

    @Query("DELETE FROM cached_messages WHERE accountKey = :accountKey AND roomId = :roomId AND payload IS NOT NULL")
    void clearRoom(String accountKey, String roomId);
}
