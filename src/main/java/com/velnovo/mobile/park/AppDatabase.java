package com.velnovo.mobile.park;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {CacheString.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract CacheStringDao cacheStringDao();
}
