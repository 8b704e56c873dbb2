/*
 * Room entity for one pair of differing scanned values and its time. The unique index rejects a
 * second row with the same pair and the same millisecond timestamp.
 */
package com.ixvirel.scanner.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "mismatch_logs",
    indices = [
        Index(
            value = ["firstScannedValue", "secondScannedValue", "timestamp"],
            unique = true
        )
    ]
)
data class MismatchLog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long,
    val firstScannedValue: String,
    val secondScannedValue: String
)
