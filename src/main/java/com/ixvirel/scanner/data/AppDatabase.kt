/*
 * Room database at schema version 2, holding only the mismatch log table, reached through its DAO.
 */
package com.ixvirel.scanner.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [MismatchLog::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun mismatchDao(): MismatchDao
}
