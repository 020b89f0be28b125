/*
 * The program's start. It asks for the camera, binds the preview and an image analysis, and joins
 * the parts: every analysed frame goes to BirdDetector, whose results pass through BirdTracker to
 * CreatureView; gyroscope and gravity feed CameraMotion and the scene's roll; the sliders set zoom,
 * exposure and the colour correction; AppUpdater and CrashReporter run around it. Callbacks from
 * the detector's threads are handed to the main thread before they touch a view or a tracker.
 */
package de.bralario.fabelblick

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import java.util.concurrent.Executors
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt

/** Kamerabild mit Figur: verbindet Kamera, Erkennung, Spur, Figur, Regler, Updates und Absturzberichte. */
class MainActivity : ComponentActivity(), SensorEventListener {
    private lateinit var previewView: PreviewView
    private lateinit var creatureView: CreatureView
    private lateinit var statusText: TextView
    private lateinit var messageText: TextView
    private lateinit var infoBox: TextView
    private lateinit var figureToggle: Button
    private lateinit var zoomSlider: SeekBar
    private lateinit var zoomText: TextView
    private lateinit var exposureSlider: SeekBar
    private lateinit var contrastSlider: SeekBar
    private lateinit var saturationSlider: SeekBar
    private lateinit var adjustExpandButton: ImageButton
    private lateinit var adjustExtraRows: View
    private lateinit var updateBar: View
    private lateinit var updateText: TextView
    private lateinit var updateButton: Button
    private lateinit var updateDismiss: Button

    private lateinit var crashReporter: CrashReporter
    private lateinit var updater: AppUpdater
    private lateinit var adjuster: ImageAdjuster
    /**
     * The tracker is only touched inside main-thread code: onDetections posts its work and
     * showZoom runs from slider and zoom-state callbacks. It therefore needs no locking.
     */
    private val tracker = BirdTracker()
    private val cameraMotion = CameraMotion()
    /**
     * This stays null when the BirdDetector constructor throws. Every later use goes through ?.,
     * so the preview still runs, just without analysis, stats, spot metering or digital zoom.
     */
    private var detector: BirdDetector? = null
    /**
     * This stays null after a crash that happened while 3D was running. showInfo then reports the
     * figure as skipped.
     */
    private var elf3d: Elf3D? = null
    private var camera: Camera? = null
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * With a single thread, frames are analysed one at a time in arrival order. onDestroy shuts
     * the executor down after the camera is unbound.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private lateinit var sensors: SensorManager
    /**
     * Detector callbacks arrive on other threads and are posted through this handler. onDestroy
     * clears everything still queued so nothing runs against a destroyed activity.
     */
    private val main = Handler(Looper.getMainLooper())

    // Zoom: die Kamera bis zu ihrem Maximum, darüber der Digitalzoom des Detektors
    private var cameraZoom = 1f
    /**
     * The zoom factor beyond the camera's own maximum. It is always at least 1, and exactly 1
     * while the camera alone covers the requested ratio.
     */
    private var digitalZoom = 1f
    /**
     * Starts at 0, which no real product of two positive ratios equals, so the first showZoom call
     * always gets past its equality check.
     */
    private var shownZoom = 0f
    /**
     * The offset between slider progress and exposure index, because a SeekBar starts at 0. For
     * example, with a range of -12..12 the slider max is 24 and progress 12 means index 0.
     */
    private var exposureLower = 0
    /**
     * Null means nothing has been reported yet, so the first showInfo always calls mark3dRunning,
     * whichever value it finds.
     */
    private var running3d: Boolean? = null
    /**
     * The size of the last analysed image, 0 until the first result. The spot tap then falls back
     * to the view's own size.
     */
    private var lastImageWidth = 0
    private var lastImageHeight = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The crash reporter is set up before the layout, detector and 3D figure are created. Its
        // crashedIn3d flag is read further down to decide whether Elf3D is built at all.
        crashReporter = CrashReporter(this)
        crashReporter.install()
        crashReporter.collectAndSend()
        setContentView(R.layout.activity_main)
        previewView = findViewById(R.id.previewView)
        creatureView = findViewById(R.id.creatureView)
        statusText = findViewById(R.id.statusText)
        messageText = findViewById(R.id.messageText)
        infoBox = findViewById(R.id.infoBox)
        figureToggle = findViewById(R.id.figureToggle)
        zoomSlider = findViewById(R.id.zoomSlider)
        zoomText = findViewById(R.id.zoomText)
        exposureSlider = findViewById(R.id.exposureSlider)
        contrastSlider = findViewById(R.id.contrastSlider)
        saturationSlider = findViewById(R.id.saturationSlider)
        adjustExpandButton = findViewById(R.id.adjustExpandButton)
        adjustExtraRows = findViewById(R.id.adjustExtraRows)
        updateBar = findViewById(R.id.updateBar)
        updateText = findViewById(R.id.updateText)
        updateButton = findViewById(R.id.updateButton)
        updateDismiss = findViewById(R.id.updateDismiss)
        sensors = getSystemService(SensorManager::class.java)

        statusText.text = getString(R.string.status_format, getString(R.string.mode_none))
        // Langes Drücken auf die Statuszeile schaltet die Diagnose ein und aus.
        statusText.setOnLongClickListener { creatureView.debug = !creatureView.debug; true }
        // The view shares this single CameraMotion object, which is fed by both the gyroscope and
        // the detector's image shifts.
        creatureView.cameraMotion = cameraMotion
        // When the adjuster changes the exposure itself, the index is turned back into slider
        // progress. onUserChange ignores that non-user change, so it does not loop back into the
        // camera.
        adjuster = ImageAdjuster(
            onExposureIndexChanged = { exposureSlider.progress = it - exposureLower },
            onAutoCorrectionChanged = ::applyCorrection,
        )
        // The listeners are set up before any camera exists. Each one checks camera for null.
        setUpSliders()

        // Nach einem Absturz mit laufender 3D-Figur startet die App ohne 3D.
        if (crashReporter.crashedIn3d) {
            creatureView.use3d = false
        } else {
            elf3d = Elf3D(this, findViewById<TextureView>(R.id.elfView))
            creatureView.figure3d = elf3d
        }
        // Toggling calls showFigureToggle, which runs showInfo and so also updates the 3D-running
        // crash mark at once.
        figureToggle.setOnClickListener {
            creatureView.use3d = !creatureView.use3d
            showFigureToggle()
        }
        showFigureToggle()

        updater = AppUpdater(this, ::showUpdate)
        // A Failed state without info has nothing to retry. showUpdate hides the button in that
        // case anyway.
        updateButton.setOnClickListener {
            when (val state = updater.state) {
                is UpdateState.Available -> updater.install(state.info)
                is UpdateState.Failed -> state.info?.let(updater::install)
                else -> {}
            }
        }
        updateDismiss.setOnClickListener { updater.dismiss() }

        // If the constructor throws, the error goes to the message line and detector stays null.
        // startCamera then binds the analysis use case without an analyzer.
        detector = try {
            BirdDetector(this, ::onDetections).apply {
                // Each callback is reposted to the main thread because the views and the adjuster
                // are only used there.
                onEdge = { search -> main.post { creatureView.onEdgeResult(search) } }
                // Verschiebung in Bildbreiten, wie CreatureView.followCamera sie zurückrechnet
                onCameraMotion = { dx, dy, width, _, frame0Ns, frame1Ns ->
                    main.post { cameraMotion.onImageShift(dx / width, dy / width, frame0Ns, frame1Ns) }
                }
                // The camera is read on the main thread at the moment the post runs, so it may
                // still be null before binding finishes.
                onStats = { stats ->
                    main.post { adjuster.onStats(stats, camera, SystemClock.uptimeMillis()) }
                }
            }
        } catch (e: Exception) {
            showMessage(getString(R.string.model_error, e.message ?: e.toString()))
            null
        }
        setUpSpotTap()

        // On a first launch the permission dialog decides, and onRequestPermissionsResult starts
        // the camera.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        @Suppress("DEPRECATION")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CAMERA) return
        // firstOrNull treats an empty result, as from a cancelled request, as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startCamera()
        else showMessage(getString(R.string.camera_permission_needed))
    }

    private fun startCamera() {
        messageText.visibility = View.GONE
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor. The isDestroyed check covers a provider that
        // arrives after the activity has already gone.
        future.addListener({
            if (isDestroyed) return@addListener
            val provider = future.get().also { cameraProvider = it }
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)
            // With KEEP_ONLY_LATEST, frames that arrive while the detector is busy are dropped,
            // and only the newest one waits.
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            detector?.let { d -> analysis.setAnalyzer(analysisExecutor) { proxy -> d.detect(proxy) } }
            // Unbinding first means a second call to startCamera rebinds cleanly instead of adding
            // use cases on top of the old ones.
            provider.unbindAll()
            val cam = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            camera = cam
            cam.cameraInfo.zoomState.observeForever(FunctionObserver(::onZoomState))
            val exposure = cam.cameraInfo.exposureState
            // This maps the camera's exposure range onto 0..max. For example, a range of -6..6
            // gives a max of 12, and index 2 shows as progress 8.
            exposureLower = exposure.exposureCompensationRange.lower
            exposureSlider.isEnabled = exposure.isExposureCompensationSupported
            exposureSlider.max = exposure.exposureCompensationRange.upper - exposureLower
            exposureSlider.progress = exposure.exposureCompensationIndex - exposureLower
        }, mainExecutor)
    }

    /** Ergebnis des Detektors (auf dessen Thread): Spur nachführen und an die Figur geben. */
    private fun onDetections(boxes: List<Box>, width: Int, height: Int, timestampMs: Long, dx: Float, dy: Float) {
        // The result arrives on the detector's thread, so all tracker, view and field work is
        // posted to the main thread.
        main.post {
            if (isDestroyed) return@post
            lastImageWidth = width
            lastImageHeight = height
            // The pan is applied to the track before update, so camera movement is not counted as
            // bird speed.
            tracker.onCameraMotion(dx, dy)
            val state = tracker.update(boxes, width, height, timestampMs)
            creatureView.onTracking(state)
            // The query is recomputed from the view after each update, and the detector uses it on
            // later frames.
            detector?.edgeQuery = creatureView.edgeQuery()
            val mode = when (state.mode) {
                BirdMode.NONE -> R.string.mode_none
                BirdMode.PERCHED -> R.string.mode_perched
                BirdMode.FLYING -> R.string.mode_flying
            }
            statusText.text = getString(R.string.status_format, getString(mode))
        }
    }

    private fun setUpSliders() {
        zoomSlider.setOnSeekBarChangeListener(onUserChange { progress ->
            val cam = camera ?: return@onUserChange
            val state = cam.cameraInfo.zoomState.value ?: return@onUserChange
            // Logarithmisch von 1× bis zum Doppelten des Kamera-Maximums
            val top = state.maxZoomRatio * MAX_DIGITAL_ZOOM
            // A log scale from minZoomRatio to twice maxZoomRatio. For example, with min 1 and max
            // 8 the top is 16; half-way on the slider gives 16^0.5 = 4, and the far end gives 16,
            // so the camera is set to 8 and digitalZoom to 2.
            val ratio = state.minZoomRatio * (top / state.minZoomRatio).pow(progress / zoomSlider.max.toFloat())
            cam.cameraControl.setZoomRatio(ratio.coerceAtMost(state.maxZoomRatio))
            // The share above the camera's maximum goes to digital zoom, and max keeps it at 1
            // below that maximum.
            digitalZoom = max(1f, ratio / state.maxZoomRatio)
            detector?.digitalZoom = digitalZoom
            // Die Vorschau zeigt denselben Ausschnitt wie die Analyse.
            previewView.scaleX = digitalZoom
            previewView.scaleY = digitalZoom
            showZoom()
        })
        exposureSlider.setOnSeekBarChangeListener(onUserChange { progress ->
            val index = progress + exposureLower
            camera?.cameraControl?.setExposureCompensationIndex(index)
            adjuster.onManualExposure(index)
        })
        contrastSlider.setOnSeekBarChangeListener(onUserChange { applyCorrection() })
        saturationSlider.setOnSeekBarChangeListener(onUserChange { applyCorrection() })
        adjustExpandButton.setOnClickListener {
            val expand = adjustExtraRows.visibility != View.VISIBLE
            adjustExtraRows.visibility = if (expand) View.VISIBLE else View.GONE
            adjustExpandButton.contentDescription =
                getString(if (expand) R.string.adjust_collapse else R.string.adjust_expand)
            adjustExpandButton.rotation = if (expand) 180f else 0f
        }
    }

    /**
     * Only changes with fromUser set call the action, so progress set from code (for example by
     * the adjuster) does not feed back into the camera or the correction.
     */
    private fun onUserChange(action: (Int) -> Unit) = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) action(progress)
        }
        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }

    private fun onZoomState(state: ZoomState?) {
        // A null zoom state leaves cameraZoom unchanged and skips the display update.
        cameraZoom = state?.zoomRatio ?: return
        showZoom()
    }

    /** Gesamtzoom (Kamera mal Digitalzoom) anzeigen und an Spur, Figur und Bewegung geben. */
    private fun showZoom() {
        val zoom = cameraZoom * digitalZoom
        // Repeated zoom states with an unchanged ratio would otherwise call tracker.onZoomChanged
        // again, and BirdTrackerTest shows that this starts a new hold.
        if (zoom == shownZoom) return
        shownZoom = zoom
        zoomText.text = getString(R.string.zoom_format, zoom)
        zoomSlider.contentDescription = getString(R.string.zoom_description, zoom)
        tracker.onZoomChanged(zoom, SystemClock.uptimeMillis())
        creatureView.onZoomChanged(zoom)
        cameraMotion.zoom = zoom
    }

    /** Autokorrektur für den Detektor, dazu Kontrast und Sättigung für die Vorschau. */
    private fun applyCorrection() {
        // Only the automatic matrix reaches the detector. Contrast and saturation from the sliders
        // affect the preview alone.
        detector?.correction = adjuster.autoMatrix()?.let(::ColorMatrixColorFilter)
        // Contrast runs from 0.5 to 1.5 and saturation from 0 to 2. Both sliders at their middle
        // give 1 and 1.
        val contrast = 0.5f + contrastSlider.progress / contrastSlider.max.toFloat()
        val saturation = 2f * saturationSlider.progress / saturationSlider.max
        val matrix = adjuster.colorMatrix(contrast, saturation)
        // A null matrix removes the hardware layer, so the preview is drawn without a colour
        // filter.
        if (matrix == null) previewView.setLayerType(View.LAYER_TYPE_NONE, null)
        else previewView.setLayerType(View.LAYER_TYPE_HARDWARE,
            Paint().apply { colorFilter = ColorMatrixColorFilter(matrix) })
    }

    /** Tippen in die Vorschau: Messpunkt (normiert im Analysebild) setzen und nachregeln. */
    @SuppressLint("ClickableViewAccessibility")
    private fun setUpSpotTap() {
        previewView.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                view.performClick()
                // Vom Digitalzoom unskalierte View-Koordinaten in Bildschirmkoordinaten
                val x = view.width / 2f + (event.x - view.width / 2f) * digitalZoom
                val y = view.height / 2f + (event.y - view.height / 2f) * digitalZoom
                val w = lastImageWidth.takeIf { it > 0 } ?: view.width
                val h = lastImageHeight.takeIf { it > 0 } ?: view.height
                // Umkehrung der füllenden, mittigen Abbildung Bild -> View
                val s = max(view.width / w.toFloat(), view.height / h.toFloat())
                val nx = (x - (view.width - w * s) / 2f) / s / w
                val ny = (y - (view.height - h * s) / 2f) / s / h
                // Clamping keeps taps in the cropped-away margins on the image's edge.
                detector?.spot = nx.coerceIn(0f, 1f) to ny.coerceIn(0f, 1f)
                camera?.let { adjuster.startSpot(it, SystemClock.uptimeMillis()) }
            }
            // Returning true consumes every touch, so only ACTION_UP does any work.
            true
        }
    }

    private fun showFigureToggle() {
        figureToggle.text = getString(if (creatureView.use3d) R.string.figure_show_2d else R.string.figure_show_3d)
        showInfo()
    }

    /** Infokasten: Version, Zustand der 3D-Figur, Autokorrektur und letzter Absturz. */
    private fun showInfo() {
        // A local copy lets the when branches smart-cast it to non-null.
        val f3 = elf3d
        val figure = when {
            f3 == null -> getString(R.string.figure3d_skipped)
            !creatureView.use3d -> getString(R.string.figure3d_off)
            f3.state == Elf3D.State.LOADING -> getString(R.string.figure3d_loading)
            f3.state == Elf3D.State.FAILED -> getString(R.string.figure3d_failed, f3.error ?: "")
            else -> getString(R.string.figure3d_status, f3.fps, f3.cpuMs)
        }
        // Markiert, solange die 3D-Figur läuft, damit ein Absturz darin beim nächsten Start auffällt.
        val running = f3 != null && creatureView.use3d && f3.state != Elf3D.State.FAILED
        // mark3dRunning is only called when the value changes, although showInfo runs every 500
        // ms.
        if (running != running3d) {
            running3d = running
            crashReporter.mark3dRunning(running)
        }
        // listOfNotNull drops the crash line when there is no last crash.
        infoBox.text = listOfNotNull(
            getString(R.string.version_format, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE),
            figure,
            getString(R.string.auto_correction_format, (adjuster.autoStrength * 100).roundToInt()),
            crashReporter.lastCrash?.let { getString(R.string.last_crash, it) },
        ).joinToString("\n")
    }

    /**
     * Refreshes the info box, including the figure's fps and CPU time, while resumed. onResume
     * starts it and onPause removes it.
     */
    private val infoTicker = object : Runnable {
        override fun run() {
            showInfo()
            main.postDelayed(this, INFO_INTERVAL_MS)
        }
    }

    private fun showUpdate(state: UpdateState) {
        // The button is hidden first on every state and shown again only for Available, or for
        // Failed when there is info to retry.
        updateBar.visibility = if (state is UpdateState.None) View.GONE else View.VISIBLE
        updateButton.visibility = View.GONE
        when (state) {
            is UpdateState.None -> {}
            is UpdateState.Available -> {
                updateText.text = getString(R.string.update_available, state.info.versionName)
                updateButton.text = getString(R.string.update_install)
                updateButton.visibility = View.VISIBLE
            }
            is UpdateState.Downloading -> updateText.text = if (state.fraction < 0f)
                getString(R.string.update_downloading_unknown)
            else getString(R.string.update_downloading, (state.fraction * 100).roundToInt())
            is UpdateState.Installing -> updateText.text = getString(R.string.update_installing)
            is UpdateState.Failed -> {
                updateText.text = state.message
                updateButton.text = getString(R.string.update_retry)
                if (state.info != null) updateButton.visibility = View.VISIBLE
            }
        }
    }

    private fun showMessage(text: String) {
        messageText.text = text
        messageText.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        updater.onResume()
        // Both sensors are optional. When there is no gravity sensor, the raw accelerometer stands
        // in for the roll.
        sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.let {
            sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
        (sensors.getDefaultSensor(Sensor.TYPE_GRAVITY) ?: sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))?.let {
            sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
        main.post(infoTicker)
    }

    override fun onPause() {
        // Unregistering here pairs with the registrations in onResume, so no sensor events arrive
        // while paused.
        sensors.unregisterListener(this)
        main.removeCallbacks(infoTicker)
        super.onPause()
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            // Only the x and y rates are passed on; z is not used.
            Sensor.TYPE_GYROSCOPE -> cameraMotion.onGyro(event.timestamp, event.values[0], event.values[1])
            // Schwerkraft in Gerätekoordinaten: 0 im Hochformat, positiv im Uhrzeigersinn gekippt
            else -> creatureView.deviceRoll = atan2(event.values[0], event.values[1])
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The intent is handed to the updater, which reads any install status from it.
        updater.onInstallStatus(intent)
    }

    override fun onDestroy() {
        // The order matters: the camera is unbound so no new frames arrive, the executor stops,
        // and only then is the detector closed. The figure is detached from the view before it is
        // destroyed.
        camera?.cameraInfo?.zoomState?.removeObserver(FunctionObserver(::onZoomState))
        cameraProvider?.unbindAll()
        analysisExecutor.shutdown()
        detector?.close()
        creatureView.figure3d = null
        elf3d?.destroy()
        // Clearing the mark on a normal exit keeps the next start from treating it as a crash in
        // 3D.
        if (running3d == true) crashReporter.mark3dRunning(false)
        updater.close()
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private companion object {
        const val REQUEST_CAMERA = 1
        /**
         * Multiplies the camera's maximum ratio to give the top of the zoom slider.
         */
        const val MAX_DIGITAL_ZOOM = 2f
        const val INFO_INTERVAL_MS = 500L
    }
}
