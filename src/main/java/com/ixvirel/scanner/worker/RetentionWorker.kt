package com.ixvirel.scanner.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ixvirel.scanner.StamperApp

/**
 * Daily cleanup scheduled by StamperApp: deletes mismatch logs older than 30 days.
 */
class RetentionWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        (applicationContext as StamperApp).repository.purgeOlderThanDaysSuspend(30)
        return Result.success()
    }
}
