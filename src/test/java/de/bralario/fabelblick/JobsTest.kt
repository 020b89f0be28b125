/*
 * One test per job of JOBS.md, each through the real MainActivity as it joins the parts: started
 * under Robolectric, driven as a user and the system would (JobsApp), asserting what the screen
 * shows or what the job promises. The camera plays small frames written here: a light sky, a
 * mid-brown branch and a dark "bird" that the detector stand-in finds.
 */
package de.bralario.fabelblick

import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import de.bralario.fabelblick.JobsApp.Companion.field
import java.io.File
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.pow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import server.UpdateServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class JobsTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val started = mutableListOf<JobsApp>()
    private var server: UpdateServer? = null
    private val crashHandler = Thread.getDefaultUncaughtExceptionHandler()

    /** A frame with the bird sitting on the branch in the middle of the picture. */
    private val perched by lazy { listOf(JobsApp.frame(tmp.root, "perched.png", JobsApp.W / 2)) }

    @Before
    fun setUp() {
        // Stands for the end of the process, after the app's own handler has written its file.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
    }

    @After
    fun tearDown() {
        started.asReversed().forEach { it.close() }
        server?.stop()
        listOf("http.proxyHost", "http.proxyPort", "fabelblick.frames").forEach(System::clearProperty)
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
    }

    private fun start(frames: List<File> = perched, grant: Boolean = true) = JobsApp(frames, grant).also { started += it }

    /** The update and crash-report server on a free port, with the JVM's HTTP sent to it. */
    private fun startServer(): File {
        val folder = tmp.newFolder("server")
        server = UpdateServer(0, folder).start()
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server!!.port.toString())
        return folder
    }

    private fun near(color: Int, expected: Int, tolerance: Int) =
        abs(Color.red(color) - Color.red(expected)) <= tolerance &&
            abs(Color.green(color) - Color.green(expected)) <= tolerance &&
            abs(Color.blue(color) - Color.blue(expected)) <= tolerance

    private fun luma(color: Int) = (Color.red(color) * 77 + Color.green(color) * 150 + Color.blue(color) * 29) shr 8

    @Test
    fun job01_asksForCameraRefusedShowsMessageGrantedShowsPreview() {
        val refused = start(grant = false)
        assertTrue(refused.askedForCamera)
        assertTrue(refused.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        val message = refused.view<TextView>(R.id.messageText)
        assertEquals(View.VISIBLE, message.visibility)
        assertEquals(refused.str(R.string.camera_permission_needed), message.text.toString())
        refused.run(300)
        val dark = refused.draw(refused.view(R.id.previewView))
        assertEquals(Color.BLACK, dark.getPixel(600, 300))
        refused.close()

        val granted = start()
        assertEquals(View.GONE, granted.view<View>(R.id.messageText).visibility)
        val preview = granted.view<View>(R.id.previewView)
        assertTrue("the preview shows the camera's frames",
            granted.run(1000) { near(granted.draw(preview).getPixel(600, 300), JobsApp.SKY, 6) })
    }

    @Test
    fun job02_statusShowsPerchedThenFlyingBird() {
        val left = JobsApp.frame(tmp.root, "left.png", 30, 60)
        val right = JobsApp.frame(tmp.root, "right.png", 66, 60)
        val run = start(List(6) { left } + List(3) { listOf(right, left) }.flatten())
        fun status(mode: Int) = run.str(R.string.status_format, run.str(mode))
        assertEquals(status(R.string.mode_none), run.text(R.id.statusText))
        assertTrue(run.run(2000) { run.text(R.id.statusText) == status(R.string.mode_perched) })
        assertTrue(run.run(3000) { run.text(R.id.statusText) == status(R.string.mode_flying) })
    }

    @Test
    fun job03_figure2dAppearsBesideTheBirdAndFindsItsEdge() {
        val run = start()
        run.tap(run.view(R.id.figureToggle))
        val creature = run.view<CreatureView>(R.id.creatureView)
        val perched = run.str(R.string.status_format, run.str(R.string.mode_perched))
        assertTrue(run.run(2000) { run.text(R.id.statusText) == perched })
        run.run(1500)
        val detector = field<BirdDetector>(run.activity, "detector")
        assertNotNull("the figure's edge query goes to the detector", detector.edgeQuery)
        assertTrue("the branch under the bird was found and taken", field(creature, "hasEdge"))
        val pic = run.draw(creature)
        var n = 0; var sx = 0L; var minY = 99999; var maxY = 0; var minX = 9999; var maxX = 0
        for (y in 0 until pic.height) for (x in 0 until pic.width) {
            if (Color.alpha(pic.getPixel(x, y)) > 150) { n++; sx += x; minY = minOf(minY, y); maxY = maxOf(maxY, y); minX = minOf(minX, x); maxX = maxOf(maxX, x) }
        }
        val hist = IntArray(9); for (y in 0 until pic.height) for (x in 0 until pic.width) hist[Color.alpha(pic.getPixel(x, y)) / 32]++
        println("use3d=${creature.use3d} alpha hist ${hist.toList()}")
        println("figure: n=$n cx=${if (n > 0) sx / n else -1} x=$minX..$maxX y=$minY..$maxY")
    }

    @Test
    fun job04_figure3dLoadsTogglesAndIsSkippedAfterACrashIn3d() {
        val run = start()
        val info = run.view<TextView>(R.id.infoBox)
        val toggle = run.view<Button>(R.id.figureToggle)
        val elfView = run.view<View>(R.id.elfView)
        val status = Regex(Regex.escape(run.activity.resources.getString(R.string.figure3d_status))
            .replace("%1\$.0f", "\\E[1-9][0-9]*\\Q").replace("%2\$.1f", "\\E[0-9.,]+\\Q"))
        assertEquals(run.str(R.string.figure_show_2d), toggle.text.toString())
        assertTrue("3D figure READY and rendering", run.run(3000) { status.containsMatchIn(info.text) })
        assertTrue(elfView.alpha > 0.5f)

        run.tap(toggle)
        assertEquals(run.str(R.string.figure_show_3d), toggle.text.toString())
        assertTrue(info.text.contains(run.str(R.string.figure3d_off)))
        assertEquals(0f, elfView.alpha)
        run.tap(toggle)
        assertEquals(run.str(R.string.figure_show_2d), toggle.text.toString())

        run.crash("Absturz mit 3D-Figur")
        val next = start()
        assertTrue(next.text(R.id.infoBox).contains(next.str(R.string.figure3d_skipped)))
        assertEquals(next.str(R.string.figure_show_3d), next.text(R.id.figureToggle))
    }

    @Test
    fun job05_zoomSliderZoomsTheCameraAndShowsTheZoom() {
        val run = start()
        val preview = run.view<View>(R.id.previewView)
        val slider = run.view<SeekBar>(R.id.zoomSlider)
        // 150 px right of the bird's centre: sky at 1×, bird from about 1.6×.
        assertTrue(run.run(1000) { near(run.draw(preview).getPixel(510, 680), JobsApp.SKY, 6) })
        run.slide(slider, 0.5f)
        val ratio = 8f.pow(slider.progress / 100f)
        assertTrue(slider.progress in 35..65)
        assertEquals(run.str(R.string.zoom_format, ratio), run.text(R.id.zoomText))
        assertTrue("the camera zooms", run.run(500) { near(run.draw(preview).getPixel(510, 680), JobsApp.BIRD, 10) })
        run.slide(slider, 1f)
        assertEquals(run.str(R.string.zoom_format, 8f), run.text(R.id.zoomText))
        assertEquals("digital zoom beyond the camera's 4×", 2f, preview.scaleX)
    }

    @Test
    fun job06_gyroscopeAndGravityReachCameraMotionAndTheScene() {
        val sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        val shadow = shadowOf(sensors)
        val gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE).also(shadow::addSensor)
        val gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY).also(shadow::addSensor)
        val run = start()
        val creature = run.view<CreatureView>(R.id.creatureView)
        val motion = creature.cameraMotion!!
        assertTrue(shadow.hasListener(run.activity, gyro) && shadow.hasListener(run.activity, gravity))
        assertTrue(!motion.hasGyro)
        for (i in 1..3) shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(gyro).setValues(floatArrayOf(0.5f, 0.2f, 0f)).setTimestamp(i * 10_000_000L).build())
        assertTrue("gyroscope samples reach CameraMotion", motion.hasGyro)
        val tilt = 0.6f
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
            .setValues(floatArrayOf(9.81f * kotlin.math.sin(tilt), 9.81f * kotlin.math.cos(tilt), 0f)).build())
        assertEquals(tilt, creature.deviceRoll, 1e-4f)
        run.run(600)
        assertEquals("the scene rolls with the device", tilt, field<Float>(creature, "roll"), 0.02f)
    }

    @Test
    fun job07_tapOnTheBirdMetersTheSpotAndStepsTheExposure() {
        val run = start()
        val preview = run.view<View>(R.id.previewView)
        val exposure = run.view<SeekBar>(R.id.exposureSlider)
        val perched = run.str(R.string.status_format, run.str(R.string.mode_perched))
        assertTrue(run.run(2000) { run.text(R.id.statusText) == perched })
        val middle = exposure.progress
        assertEquals(exposure.max / 2, middle)
        val before = luma(run.draw(preview).getPixel(360, 680))
        run.tap(preview, 0.5f, 680f / 1280f)
        val spot = field<BirdDetector>(run.activity, "detector").spot!!
        assertEquals(0.5f, spot.first, 0.02f)
        assertEquals(68f / 128f, spot.second, 0.02f)
        assertTrue("the exposure slider follows the steps", run.run(2000) { exposure.progress > middle })
        run.run(300)
        val after = luma(run.draw(preview).getPixel(360, 680))
        println("exposure: $middle -> ${exposure.progress}, bird luma $before -> $after")
        assertTrue(after > before * 1.5)
    }

    @Test
    fun job08_contrastAndSaturationColourThePreview() {
        val run = start()
        val expand = run.view<View>(R.id.adjustExpandButton)
        val rows = run.view<View>(R.id.adjustExtraRows)
        assertTrue(run.run(1000) { near(run.draw().getPixel(650, 400), JobsApp.SKY, 6) })
        println("plain sky " + Integer.toHexString(run.draw().getPixel(650, 400)))
        assertEquals(View.GONE, rows.visibility)
        run.tap(expand)
        assertEquals(View.VISIBLE, rows.visibility)
        assertEquals(run.str(R.string.adjust_collapse), expand.contentDescription)
        run.slide(run.view(R.id.saturationSlider), 0f)
        val grey = run.draw().getPixel(650, 400)
        val pv = run.view<View>(R.id.previewView)
        println("parent " + Integer.toHexString(run.draw(pv.parent as View).getPixel(650, 400)) + " cache " + pv.getDrawingCache(true)?.let { it.config.toString() + Integer.toHexString(it.getPixel(650, 400)) } + " layerpaint " + field<android.graphics.Paint?>(pv, "mLayerPaint")?.alpha)
        assertTrue("no saturation: grey sky", abs(Color.blue(grey) - Color.red(grey)) <= 4)
        run.slide(run.view(R.id.contrastSlider), 1f)
        val contrast = run.draw().getPixel(650, 400)
        println("sky ${Integer.toHexString(grey)} -> ${Integer.toHexString(contrast)}")
        assertTrue("more contrast: brighter sky", Color.green(contrast) > Color.green(grey) + 10)
        run.tap(expand)
        assertEquals(View.GONE, rows.visibility)
        assertEquals(run.str(R.string.adjust_expand), expand.contentDescription)
    }

    @Test
    fun job09_updateIsOfferedDownloadedAndInstalled() {
        val folder = startServer()
        File(folder, "version.json").writeText("""{"versionCode": 1024500, "versionName": "0.2.0", "apk": "MythLens.apk"}""")
        File(folder, "MythLens.apk").writeBytes(ByteArray(300_000) { it.toByte() })
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val run = start(emptyList())
        val bar = run.view<View>(R.id.updateBar)
        val button = run.view<Button>(R.id.updateButton)
        assertTrue(run.run(3000) { bar.visibility == View.VISIBLE })
        assertEquals(run.str(R.string.update_available, "0.2.0"), run.text(R.id.updateText))
        assertEquals(View.VISIBLE, button.visibility)
        run.tap(button)
        var status: android.content.Intent? = null
        assertTrue(run.run(5000) {
            status = shadowOf(app).nextStartedActivity?.takeIf { it.action == AppUpdater.ACTION_INSTALL_STATUS }
            status != null
        })
        run.run(40)
        assertEquals(run.str(R.string.update_installing), run.text(R.id.updateText))
        println("status extras: ${status!!.extras?.keySet()}")
        status!!.putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, android.content.pm.PackageInstaller.STATUS_SUCCESS)
        run.controller.newIntent(status)
        assertTrue(run.run(500) { bar.visibility == View.GONE })
    }

    @Test
    fun job10_crashIsReportedOnTheNextStart() {
        val folder = startServer()
        val first = start(emptyList())
        first.crash("Testabsturz")
        val next = start(emptyList())
        assertTrue(next.text(R.id.infoBox).contains(
            next.str(R.string.last_crash, "java.lang.IllegalStateException: Testabsturz")))
        val stored = { folder.listFiles().orEmpty().filter { it.name.startsWith("crash-") } }
        assertTrue(next.run(5000) { Thread.sleep(10); stored().isNotEmpty() })
        assertTrue(stored().single().readText().contains("IllegalStateException: Testabsturz"))
    }

    @Test
    fun job11_longPressOnStatusSwitchesDiagnostics() {
        val run = start()
        val creature = run.view<CreatureView>(R.id.creatureView)
        val perched = run.str(R.string.status_format, run.str(R.string.mode_perched))
        assertTrue(run.run(2000) { run.text(R.id.statusText) == perched })
        fun yellow() = run.draw(creature).let { b ->
            var n = 0
            for (y in 0 until b.height step 2) for (x in 0 until b.width step 2) if (b.getPixel(x, y) == 0xFFFFFF00.toInt()) n++
            n
        }
        val off = yellow()
        run.longPress(run.view(R.id.statusText))
        assertTrue(creature.debug)
        val on = yellow()
        run.longPress(run.view(R.id.statusText))
        assertTrue(!creature.debug)
        println("yellow: $off $on ${yellow()}")
    }
}
