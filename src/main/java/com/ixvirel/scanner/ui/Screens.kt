/*
 * Draws the two Compose screens over ScannerViewModel. The scanner screen collects uiState and
 * shows the format chips, the camera preview, the pair being built and the last verdict. The
 * history screen collects the mismatch list. Neither screen keeps state of its own beyond a
 * remembered date formatter. Every button calls straight into the view model or into callbacks
 * from MainActivity, which decides which screen is shown.
 */
package com.ixvirel.scanner.ui

import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.ixvirel.scanner.settings.ScanFormat
import com.ixvirel.scanner.viewmodel.FeedbackKind
import com.ixvirel.scanner.viewmodel.ScanStep
import com.ixvirel.scanner.viewmodel.ScannerViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shared 8 dp spacing for every row and column in both screens.
 */
private val gap = Arrangement.spacedBy(8.dp)

@Composable
fun ScannerScreen(viewModel: ScannerViewModel, previewView: View, onHistory: () -> Unit) {
    val state by viewModel.uiState.collectAsState()
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(16.dp), verticalArrangement = gap) {
            Row(horizontalArrangement = gap) {
                // Shows one chip per ScanFormat entry, in declaration order, and selects the chip
                // equal to state.scanFormat. Tapping a chip calls setScanFormat even when that
                // chip is already selected.
                for (format in ScanFormat.entries) {
                    FilterChip(
                        selected = format == state.scanFormat,
                        onClick = { viewModel.setScanFormat(format) },
                        label = { Text(format.shortLabel()) }
                    )
                }
            }
            Text("Format: ${state.scanFormat.displayName()}")
            // The factory hands back the activity's own PreviewView rather than building one, so
            // the view shown is the one whose surface provider the camera was bound to.
            AndroidView({ previewView }, Modifier.fillMaxWidth().height(240.dp))
            // Any step other than FIRST reads as label 2.
            Text(if (state.step == ScanStep.FIRST) "Scan label 1" else "Scan label 2")
            state.firstValue?.let { Text("Label 1: $it") }
            // The verdict block appears only once feedback is set. The enum name is printed as it
            // is, in the tertiary colour for MATCH and in the error colour for any other kind.
            if (state.feedback != FeedbackKind.NONE) {
                val colors = MaterialTheme.colorScheme
                Text(
                    state.feedback.name,
                    color = if (state.feedback == FeedbackKind.MATCH) colors.tertiary else colors.error,
                    style = MaterialTheme.typography.headlineLarge
                )
                Text("${state.lastComparedFirst} vs ${state.lastComparedSecond}")
            }
            Row(horizontalArrangement = gap) {
                // While the scanner is armed, only Cancel is offered. Otherwise Scan is shown, and
                // it stays disabled while scanningEnabled is false.
                if (state.armed) {
                    Button(onClick = viewModel::disarmScan) { Text("Cancel") }
                } else {
                    Button(onClick = viewModel::armScan, enabled = state.scanningEnabled) { Text("Scan") }
                }
                OutlinedButton(onClick = viewModel::resetPair) { Text("Reset") }
                OutlinedButton(onClick = onHistory) { Text("History") }
            }
        }
    }
}

@Composable
fun HistoryScreen(viewModel: ScannerViewModel, onExport: () -> Unit, onBack: () -> Unit) {
    // Rows appear in the order the flow emits them. Each row is keyed by its id, so rows keep
    // their identity when entries are added or cleared.
    val logs by viewModel.mismatches.collectAsState()
    // Remembered so the formatter is built once rather than on every recomposition.
    val time = remember { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()) }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(16.dp), verticalArrangement = gap) {
            Row(horizontalArrangement = gap) {
                OutlinedButton(onClick = onBack) { Text("Back") }
                OutlinedButton(onClick = viewModel::clearHistory) { Text("Clear") }
                Button(onClick = onExport) { Text("Export CSV") }
            }
            // The empty-state text sits above an empty LazyColumn rather than replacing it.
            if (logs.isEmpty()) Text("No mismatches logged")
            LazyColumn(verticalArrangement = gap) {
                items(logs, key = { it.id }) { log ->
                    Column {
                        // Date takes epoch milliseconds, so timestamp must be in milliseconds. The
                        // formatter renders it in the device's default time zone.
                        Text(time.format(Date(log.timestamp)), style = MaterialTheme.typography.labelSmall)
                        Text("${log.firstScannedValue} vs ${log.secondScannedValue}")
                    }
                }
            }
        }
    }
}
