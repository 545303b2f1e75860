package com.cysara.xiuliao.data.cache;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import cache.CacheDao;
import cache.CachedMessageRow;

/** The local message cache; one per process, built by LocalMessageCache.database(). */
@Database(entities = {CachedMessageRow.class}, version = 1, exportSchema = false)
public abstract class MessageCacheDatabase extends RoomDatabase {
    public static volatile MessageCacheDatabase instance;

    public abstract CacheDao cacheDao();
}
