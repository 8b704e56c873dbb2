/*
 * Ties the camera, the view model and the Compose screens together: CameraX frames go through
 * BarcodeAnalyzer into ScannerViewModel.onBarcodeDetected, and the view model's state drives both
 * the UI and the analyzer's barcode format. The preview view and the analyzer are built in
 * onCreate before anything calls bindCamera, because bindCamera's listener reads both. The camera
 * is bound at once when permission is already held, and otherwise only after the permission dialog
 * grants it. A saveable flag chooses between the scanner and history screens, and the analyzer is
 * closed when the activity is destroyed.
 */
package com.ixvirel.scanner

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.ixvirel.scanner.camera.BarcodeAnalyzer
import com.ixvirel.scanner.ui.HistoryScreen
import com.ixvirel.scanner.ui.ScannerScreen
import com.ixvirel.scanner.ui.theme.StamperTheme
import com.ixvirel.scanner.viewmodel.ScannerViewModel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val viewModel: ScannerViewModel by viewModels()
    private lateinit var analyzer: BarcodeAnalyzer
    private lateinit var previewView: PreviewView

    /**
     * Registered in a property initializer, so it exists before the activity starts, as the
     * Activity Result API requires. A denial leaves the camera unbound, and nothing asks again.
     */
    private val cameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) bindCamera()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        previewView = PreviewView(this)
        // Seeded with the state's current format so that frames arriving before the collector
        // below first runs are already read in the right format.
        analyzer = BarcodeAnalyzer(viewModel.uiState.value.scanFormat) { viewModel.onBarcodeDetected(it) }
        // updateFormat ignores a repeat of the current format, so every state change may call it.
        lifecycleScope.launch { viewModel.uiState.collect { analyzer.updateFormat(it.scanFormat) } }

        val camera = Manifest.permission.CAMERA
        if (ContextCompat.checkSelfPermission(this, camera) == PackageManager.PERMISSION_GRANTED) {
            bindCamera()
        } else {
            cameraPermission.launch(camera)
        }

        setContent {
            StamperTheme {
                // rememberSaveable keeps the screen choice across configuration changes such as
                // rotation.
                var showHistory by rememberSaveable { mutableStateOf(false) }
                if (showHistory) {
                    HistoryScreen(viewModel, onExport = ::exportCsv, onBack = { showHistory = false })
                } else {
                    ScannerScreen(viewModel, previewView, onHistory = { showHistory = true })
                }
            }
        }
    }

    private fun bindCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        val mainExecutor = ContextCompat.getMainExecutor(this)
        // The listener runs on the main executor once the provider future completes, and the
        // analyzer is also set to run there, so every frame is analyzed on the main thread.
        future.addListener({
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)
            val analysis = ImageAnalysis.Builder().build()
            analysis.setAnalyzer(mainExecutor, analyzer)
            val provider = future.get()
            // Unbinding first means a second bindCamera call replaces the earlier binding instead
            // of adding a second preview and analysis.
            provider.unbindAll()
            provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        }, mainExecutor)
    }

    private fun exportCsv() {
        // The CSV is built inside lifecycleScope, so the export is dropped if the activity is
        // destroyed first. The whole log goes out as the EXTRA_TEXT of an ACTION_SEND wrapped in a
        // chooser.
        lifecycleScope.launch {
            val send = Intent(Intent.ACTION_SEND)
                .setType("text/csv")
                .putExtra(Intent.EXTRA_TEXT, viewModel.exportCsv())
            startActivity(Intent.createChooser(send, "Export CSV"))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The analyzer outlives no frame source: the camera binding ends with this activity's
        // lifecycle, and then the analyzer's resources are released here.
        analyzer.close()
    }
}
