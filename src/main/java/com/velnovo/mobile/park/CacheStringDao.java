package com.velnovo.mobile.park;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Upsert;

import java.util.List;

/**
 * Blocking queries; callers run them off the main thread. A prefix is matched literally, so "_"
 * and "%" in it are plain characters.
 */
@Dao
public interface CacheStringDao {
    @Query("SELECT * FROM cache_string WHERE id = :id")
    CacheString getById(String id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(CacheString cacheString);

    @Upsert
    void upsert(List<CacheString> cacheStrings);

    @Query("DELETE FROM cache_string WHERE id = :id")
    void deleteById(String id);

    @Query("DELETE FROM cache_string WHERE substr(id, 1, length(:prefix)) = :prefix")
    void deleteByPrefix(String prefix);

    @Query("DELETE FROM cache_string")
    void deleteAll();

    @Query("SELECT id FROM cache_string ORDER BY id")
    List<String> getIds();

    @Query("SELECT id FROM cache_string WHERE substr(id, 1, length(:prefix)) = :prefix ORDER BY id")
    List<String> getIdsByPrefix(String prefix);

    @Query("SELECT * FROM cache_string WHERE id IN (:ids)")
    List<CacheString> getByIds(List<String> ids);

    @Query("DELETE FROM cache_string WHERE id IN (:ids)")
    void deleteByIds(List<String> ids);
}
