/*
 * Room queries over the mismatch log table: insert, newest-first reads as a live Flow or a
 * one-shot list, a full clear, and deletion before a timestamp cutoff.
 */
package com.ixvirel.scanner.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MismatchDao {
    /**
     * A row colliding with the unique index is skipped, and the call returns -1 instead of a row
     * id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(log: MismatchLog): Long

    @Query("SELECT * FROM mismatch_logs ORDER BY timestamp DESC")
    fun observeAll(): Flow<List<MismatchLog>>

    @Query("SELECT * FROM mismatch_logs ORDER BY timestamp DESC")
    suspend fun getAll(): List<MismatchLog>

    @Query("DELETE FROM mismatch_logs")
    suspend fun clearAll()

    /**
     * Returns the number of rows deleted.
     */
    @Query("DELETE FROM mismatch_logs WHERE timestamp < :cutoffMillis")
    suspend fun deleteOlderThan(cutoffMillis: Long): Int
}
