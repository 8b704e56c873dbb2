/*
 * Checks RetentionWorker against the app's real database and repository. The test inserts one log
 * just past 30 days old, one a day newer, and a fresh one through logMismatch. It then runs the
 * worker directly and expects only the oldest log to be removed, with the rest listed newest
 * first.
 */
package com.ixvirel.scanner

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.ixvirel.scanner.data.MismatchLog
import com.ixvirel.scanner.worker.RetentionWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RetentionWorkerTest {
    @Test
    fun workerDeletesLogsOlderThan30DaysAndKeepsNewerOnesNewestFirst() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<StamperApp>()
        // If the purge at launch ran at time t, sleeping 5 ms makes old at least t − 30 days + 4
        // ms, which is still newer than that purge's cutoff.
        Thread.sleep(5)
        // Just past 30 days now, yet newer than the cutoff of the purge that ran at launch, so
        // only the worker can remove it.
        val old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30) - 1
        val dao = app.database.mismatchDao()
        dao.insert(MismatchLog(timestamp = old, firstScannedValue = "OLD", secondScannedValue = "X"))
        // About 29 days old, inside the window, so it must survive.
        dao.insert(MismatchLog(timestamp = old + TimeUnit.DAYS.toMillis(1), firstScannedValue = "DAY29", secondScannedValue = "X"))
        app.repository.logMismatch("NEW", "Y")

        // doWork is called directly, with no WorkManager scheduling or constraints in between.
        val result = TestListenableWorkerBuilder<RetentionWorker>(app).build().doWork()

        assertEquals(ListenableWorker.Result.success(), result)
        // getAll must give newest first: NEW (now) before DAY29, with OLD gone.
        assertEquals(listOf("NEW", "DAY29"), app.repository.getAll().map { it.firstScannedValue })
    }
}
