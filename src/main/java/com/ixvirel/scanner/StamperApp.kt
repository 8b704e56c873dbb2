package com.ixvirel.scanner

import android.app.Application
import androidx.room.Room
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.ixvirel.scanner.data.AppDatabase
import com.ixvirel.scanner.data.MismatchRepository
import com.ixvirel.scanner.worker.RetentionWorker
import java.util.concurrent.TimeUnit

class StamperApp : Application(), Configuration.Provider {
    lateinit var database: AppDatabase
        private set
    lateinit var repository: MismatchRepository
        private set

    override fun onCreate() {
        super.onCreate()

        // Built once per process; everything else reaches the database through this instance and
        // the repository below. No schema of version 1 is kept, so a database left by it is
        // recreated empty rather than failing to open.
        database = Room.databaseBuilder(
            applicationContext,
            AppDatabase::class.java,
            "stamper.db"
        ).fallbackToDestructiveMigrationFrom(dropAllTables = true, 1).build()

        repository = MismatchRepository(database.mismatchDao())

        // Prune stale logs on launch and schedule future cleanup
        repository.purgeOlderThanDays(30)
        scheduleRetentionWork()
    }

    // WorkManager initialises on demand from this, as no androidx.startup provider is declared.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * Registered by unique name with KEEP, so relaunching the app leaves an already scheduled job
     * and its daily timing untouched.
     */
    private fun scheduleRetentionWork() {
        val request = PeriodicWorkRequestBuilder<RetentionWorker>(1, TimeUnit.DAYS).build()
        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork(
                "mismatch_retention",
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
    }
}
