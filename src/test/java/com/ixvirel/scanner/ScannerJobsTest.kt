/*
 * Drives MainActivity end to end under Robolectric. The Compose rule launches the activity for
 * each test. Frames come from ZXing-encoded labels, drawn into PNGs and passed to
 * ProcessCameraProvider.showPicture, which delivers them to the bound analyzer. Assertions cover
 * on-screen texts, the beeps played, the database and WorkManager. Helpers read private fields by
 * reflection (the view model's soundHelper and soundPool, and the factory's _instance), so
 * renaming those fields breaks these tests. Timing depends on the main looper being advanced by
 * hand: the 900 ms same-key window, the reset after a match and the arming timeout.
 */
package com.ixvirel.scanner

import android.Manifest
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.media.SoundPool
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.ixvirel.scanner.settings.ScanFormat
import com.ixvirel.scanner.settings.SettingsRepository
import com.ixvirel.scanner.viewmodel.ScannerViewModel
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScannerJobsTest {
    private val app = ApplicationProvider.getApplicationContext<StamperApp>()

    init {
        // Granted before the rule launches the activity, so onCreate binds the camera directly
        // instead of launching the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The factory keeps the first Application that it sees in a static; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Hands the stand-in camera a picture of [text] encoded by ZXing's writer. */
    private fun show(text: String, format: BarcodeFormat = BarcodeFormat.DATA_MATRIX) {
        val matrix = MultiFormatWriter().encode(text, format, 200, 200)
        // Adds a 20-pixel white margin on every side (hence +40) as a quiet zone. For example, a
        // 200×200 matrix becomes a 240×240 image.
        val image = BufferedImage(matrix.width + 40, matrix.height + 40, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until image.height) for (x in 0 until image.width) {
            // A pixel is dark only when, after shifting by the 20-pixel margin, it falls inside
            // the matrix and that module is set.
            val dark = x - 20 in 0 until matrix.width && y - 20 in 0 until matrix.height && matrix[x - 20, y - 20]
            image.setRGB(x, y, if (dark) 0 else 0xFFFFFF)
        }
        // deleteOnExit removes the temporary PNG when the JVM ends.
        val file = File.createTempFile("label", ".png").apply { deleteOnExit() }
        ImageIO.write(image, "png", file)
        ProcessCameraProvider.showPicture(file)
        // The frame is posted through the analysis' executor, the main executor. Waiting for idle
        // lets it be analyzed and the UI recompose before the caller asserts.
        rule.waitForIdle()
    }

    private fun scan(text: String, format: BarcodeFormat = BarcodeFormat.DATA_MATRIX) {
        // Arms first, then shows the label. A frame shown while unarmed is ignored, as
        // framesCountOnlyWhileArmedOnceAndBeforeTheComparison checks.
        click("Scan")
        show(text, format)
    }

    private fun click(text: String) {
        rule.onNodeWithText(text).performClick()
        rule.waitForIdle()
    }

    /**
     * True when at least one node has the text. Unlike assertExists, it does not fail when none
     * does, so it suits assertFalse.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Idles the main looper too, where coroutines resume after Room's background work. */
    private fun waitUntil(condition: () -> Boolean) =
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun idleFor(millis: Long) {
        // Advances the main looper's clock, firing delayed posts that fall due within that time,
        // such as the reset after a match or the arming timeout. Compose then settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        rule.waitForIdle()
    }

    /** The view model's sound pool, with both beeps reported loaded. */
    private fun sounds() = shadowOf(field(field(viewModel(), "soundHelper"), "soundPool") as SoundPool).apply {
        notifyResourceLoaded(R.raw.success_beep, true)
        notifyResourceLoaded(R.raw.error_beep, true)
    }

    private fun field(owner: Any, name: String) =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /**
     * Returns the ScannerViewModel already held in the activity's store rather than a new one.
     */
    private fun viewModel() = ViewModelProvider(rule.activity)[ScannerViewModel::class.java]

    @Test
    fun launchOpensDatabaseSchedulesRetentionAndShowsScanner() {
        assertEquals("stamper.db", app.database.openHelper.databaseName)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("mismatch_retention").get()
        // Exactly one entry under the unique name, so launch leaves a single retention job.
        assertEquals(1, work.size)
        rule.onNodeWithText("Scan label 1").assertExists()
        rule.onNodeWithText("Format: Data Matrix").assertExists()
    }

    @Test
    fun launchOpensADatabaseLeftByVersion1() = runBlocking {
        // Closed first so the raw SQLite handle can set user_version on the same file before
        // onCreate opens it again.
        app.database.close()
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("stamper.db"), null).use { it.version = 1 }
        app.onCreate()
        assertEquals(0, app.repository.getAll().size)
    }

    @Test
    fun matchingPairShowsMatchBeepsAndResetsItself() {
        val sounds = sounds()
        // The label has a leading space and a " / lot7" tail. The screen shows it trimmed, and the
        // comparison below treats it as AB12.
        scan(" AB12 / lot7")
        rule.onNodeWithText("Label 1: AB12 / lot7").assertExists()
        Thread.sleep(1_000) // past the 900 ms window for the same key
        scan("AB12")
        rule.onNodeWithText("MATCH").assertExists()
        rule.onNodeWithText("AB12 vs AB12").assertExists()
        assertTrue(sounds.wasResourcePlayed(R.raw.success_beep))
        // 1,200 ms of looper time is past the automatic reset after a match.
        idleFor(1_200)
        rule.onNodeWithText("Scan label 1").assertExists()
        assertFalse(shown("MATCH"))
    }

    @Test
    fun differingPairShowsMismatchBeepsAndIsListedInHistory() {
        val sounds = sounds()
        scan("AB12")
        scan("ZZ99")
        rule.onNodeWithText("MISMATCH").assertExists()
        rule.onNodeWithText("AB12 vs ZZ99").assertExists()
        assertTrue(sounds.wasResourcePlayed(R.raw.error_beep))
        assertFalse(sounds.wasResourcePlayed(R.raw.success_beep))
        click("History")
        waitUntil { shown("AB12 vs ZZ99") }
    }

    @Test
    fun framesCountOnlyWhileArmedOnceAndBeforeTheComparison() {
        // Shown while unarmed, so it must not count.
        show("AB12")
        click("Scan")
        click("Cancel")
        show("AB12")
        click("Scan")
        idleFor(8_000) // the arming times out
        show("AB12")
        rule.onNodeWithText("Scan label 1").assertExists()

        scan("AB12")
        scan("AB12") // the same key within 900 ms
        rule.onNodeWithText("Scan label 2").assertExists()
        show("ZZ99") // still armed
        rule.onNodeWithText("MISMATCH").assertExists()
        // Scan stays disabled after the verdict, and the next frame (QQ11) leaves the shown pair
        // unchanged.
        rule.onNodeWithText("Scan").assertIsNotEnabled()
        show("QQ11")
        rule.onNodeWithText("AB12 vs ZZ99").assertExists()
    }

    @Test
    fun resetReturnsToTheFirstLabel() {
        scan("AB12")
        rule.onNodeWithText("Scan label 2").assertExists()
        click("Reset")
        rule.onNodeWithText("Scan label 1").assertExists()
        assertFalse(shown("Label 1: AB12"))
    }

    @Test
    fun formatChoiceIsSavedResetsThePairAndSwitchesTheReader() {
        scan("AB12")
        // Picking QR drops the half-built pair and saves the choice. A Data Matrix frame is then
        // ignored until a QR frame arrives.
        click("QR")
        rule.onNodeWithText("Format: QR Code").assertExists()
        rule.onNodeWithText("Scan label 1").assertExists()
        assertEquals(ScanFormat.QR, SettingsRepository(app).scanFormat.value)
        scan("CD34")
        assertFalse(shown("Label 1: CD34"))
        show("CD34", BarcodeFormat.QR_CODE)
        rule.onNodeWithText("Label 1: CD34").assertExists()
    }

    @Test
    fun clearEmptiesTheHistory() {
        runBlocking { app.repository.logMismatch("AB12", "ZZ99") }
        click("History")
        waitUntil { shown("AB12 vs ZZ99") }
        click("Clear")
        waitUntil { shown("No mismatches logged") }
    }

    @Test
    fun exportSharesTheHistoryAsQuotedCsv() {
        // A comma and a quote test the CSV quoting: every field is wrapped in quotes and an inner
        // quote is doubled, so B"2 is written as "B""2".
        runBlocking { app.repository.logMismatch("A,1", "B\"2") }
        click("History")
        click("Export CSV")
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        // The chooser wraps the share intent in EXTRA_INTENT, so the ACTION_SEND is read from
        // there.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/csv", send.type)
        val rows = send.getStringExtra(Intent.EXTRA_TEXT)!!.lines()
        assertEquals("timestamp,first_scanned_value,second_scanned_value", rows[0])
        assertTrue(rows[1].endsWith(",\"A,1\",\"B\"\"2\""))
    }
}
