package com.velnovo.mobile.park;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One key/value row of the local cache.
 */
@Entity(tableName = "cache_string")
public class CacheString {
    @PrimaryKey
    @NonNull
    public String id;

    @NonNull
    public String value;

    public CacheString(@NonNull String id, @NonNull String value) {
        this.id = id;
        this.value = value;
    }
}
