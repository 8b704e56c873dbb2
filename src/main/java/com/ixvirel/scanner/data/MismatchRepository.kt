/*
 * Wraps the DAO, stamping each new row with the current wall-clock time and turning a day count
 * into a millisecond cutoff for pruning. purgeOlderThanDays launches on an IO coroutine and
 * returns at once, while the suspend variant waits and returns how many rows were deleted.
 */
package com.ixvirel.scanner.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class MismatchRepository(private val dao: MismatchDao) {
    fun observeAll(): Flow<List<MismatchLog>> = dao.observeAll()

    suspend fun logMismatch(first: String, second: String) {
        dao.insert(
            MismatchLog(
                timestamp = System.currentTimeMillis(),
                firstScannedValue = first,
                secondScannedValue = second
            )
        )
    }

    suspend fun getAll(): List<MismatchLog> = dao.getAll()

    suspend fun clearAll() = dao.clearAll()

    /** Delete mismatch logs older than [days] days. */
    fun purgeOlderThanDays(days: Long) {
        CoroutineScope(Dispatchers.IO).launch {
            // Example: days = 30 subtracts 2,592,000,000 ms from now, so rows stamped before that
            // instant are removed.
            val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)
            dao.deleteOlderThan(cutoff)
        }
    }

    suspend fun purgeOlderThanDaysSuspend(days: Long): Int {
        val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)
        return dao.deleteOlderThan(cutoff)
    }
}
