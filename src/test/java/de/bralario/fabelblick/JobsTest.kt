/*
 * One test per job of JOBS.md, each through the real MainActivity as it joins the parts: started
 * under Robolectric, driven as a user and the system would (JobsApp), asserting what the screen
 * shows or what the job promises. The camera plays small frames written here: a light sky, a
 * mid-brown branch and a dark "bird" that the detector stand-in finds. The screen is 720 × 1280 px;
 * a frame of 96 × 128 fills it, so the frame's pixel (x, y) shows at (10 x - 120, 10 y).
 */
package de.bralario.fabelblick

import android.content.Intent
import android.content.pm.PackageInstaller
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
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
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
    /**
     * Every JobsApp started through start(), closed by tearDown in reverse order so that later
     * instances go first.
     */
    private val started = mutableListOf<JobsApp>()
    /**
     * Set only by startServer; tests that never call it leave this null, and tearDown skips
     * stopping it.
     */
    private var server: UpdateServer? = null
    /**
     * Captured when the test object is built, before setUp replaces the handler, so tearDown can
     * put the JVM's own handler back.
     */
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
        // Runs even when an assertion failed, so no activity or camera thread from one test leaks
        // into the next.
        started.asReversed().forEach { it.close() }
        server?.stop()
        // Clears the proxy settings from startServer and the frames setting, so the next test does
        // not send HTTPS to a stopped server.
        listOf("https.proxyHost", "https.proxyPort", "fabelblick.frames").forEach(System::clearProperty)
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
    }

    /**
     * Defaults to the perched frame and a granted camera permission; the instance is recorded
     * before the test uses it, so it is closed even if the test fails.
     */
    private fun start(frames: List<File> = perched, grant: Boolean = true) = JobsApp(frames, grant).also { started += it }

    /** The update and crash-report server on a free port, with the JVM's HTTP sent to it. */
    private fun startServer(): File {
        val folder = tmp.newFolder("server")
        // Port 0 lets the server pick a free port, read back below; the folder is both what it
        // serves and where it stores crash reports (job10 reads crash-* files from it).
        server = UpdateServer(0, folder).start()
        // HTTPS requests made through the JVM's proxy settings now reach the local server in place
        // of the real host.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server!!.port.toString())
        return folder
    }

    /**
     * Compares red, green and blue each within tolerance and ignores alpha, so a slightly scaled
     * or filtered frame still matches.
     */
    private fun near(color: Int, expected: Int, tolerance: Int) =
        abs(Color.red(color) - Color.red(expected)) <= tolerance &&
            abs(Color.green(color) - Color.green(expected)) <= tolerance &&
            abs(Color.blue(color) - Color.blue(expected)) <= tolerance

    /**
     * Weights sum to 256, so shr 8 divides by 256: white stays 255, and (150, 170, 200) gives
     * (11550 + 25500 + 5800) >> 8 = 167.
     */
    private fun luma(color: Int) = (Color.red(color) * 77 + Color.green(color) * 150 + Color.blue(color) * 29) shr 8

    @Test
    fun job01_asksForCameraRefusedShowsMessageGrantedShowsPreview() {
        val refused = start(grant = false)
        assertTrue(refused.askedForCamera)
        // The activity asks for full screen even before any permission is answered.
        assertTrue(refused.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        val message = refused.view<TextView>(R.id.messageText)
        assertEquals(View.VISIBLE, message.visibility)
        assertEquals(refused.str(R.string.camera_permission_needed), message.text.toString())
        refused.run(300)
        // Screen (600, 300) is frame pixel (72, 30), sky in the written frames; without the camera
        // it must stay black.
        val dark = refused.draw(refused.view(R.id.previewView))
        assertEquals(Color.BLACK, dark.getPixel(600, 300))
        refused.close()

        val granted = start()
        assertEquals(View.GONE, granted.view<View>(R.id.messageText).visibility)
        val preview = granted.view<View>(R.id.previewView)
        // run with a predicate returns whether it became true within the given app time.
        assertTrue("the preview shows the camera's frames",
            granted.run(1000) { near(granted.draw(preview).getPixel(600, 300), JobsApp.SKY, 6) })
    }

    @Test
    fun job02_statusShowsPerchedThenFlyingBird() {
        // The two frames differ only in the bird's x: 30 against 66, 36 frame pixels apart.
        val left = JobsApp.frame(tmp.root, "left.png", 30, 60)
        val right = JobsApp.frame(tmp.root, "right.png", 66, 60)
        // Six still frames let the bird be seen perched; then it alternates right and left three
        // times, jumping 360 screen px each frame.
        val run = start(List(6) { left } + List(3) { listOf(right, left) }.flatten())
        assertEquals(run.status(R.string.mode_none), run.text(R.id.statusText))
        assertTrue(run.untilPerched())
        assertTrue(run.run(3000) { run.text(R.id.statusText) == run.status(R.string.mode_flying) })
    }

    @Test
    fun job03_figure2dAppearsBesideTheBirdAndFindsItsEdge() {
        val run = start()
        run.tap(run.view(R.id.figureToggle)) // the 3D stand-in draws nothing: show the 2D figure
        val creature = run.view<CreatureView>(R.id.creatureView)
        assertTrue(run.untilPerched())
        run.run(1500)
        assertNotNull("the figure's edge query goes to the detector", field<BirdDetector>(run.activity, "detector").edgeQuery)
        assertTrue("the branch under the bird came back as the figure's ground", field(creature, "hasEdge"))
        // The bird on the screen: the frame fills the view, centred.
        val s = maxOf(creature.width / JobsApp.W.toFloat(), creature.height / JobsApp.H.toFloat())
        // The bird spans 20 frame px from W / 2 - 10: (38 × 10) + (720 - 960) / 2 = 260, so
        // birdRight is 460.
        val birdLeft = (JobsApp.W / 2 - 10) * s + (creature.width - JobsApp.W * s) / 2
        val birdRight = birdLeft + 20 * s
        val branchTop = JobsApp.BRANCH_TOP * s + (creature.height - JobsApp.H * s) / 2
        // The figure's body: its clearly opaque pixels (halo and sparkles are fainter).
        val pic = run.draw(creature)
        val xs = ArrayList<Int>(); val ys = ArrayList<Int>()
        // Alpha above 180 keeps the body and drops the fainter halo and sparkles.
        for (y in 0 until pic.height) for (x in 0 until pic.width) if (Color.alpha(pic.getPixel(x, y)) > 180) { xs += x; ys += y }
        assertTrue("the figure is drawn (${xs.size} pixels)", xs.size > 3000)
        // Fewer than one body pixel in 30 may fall between the bird's edges.
        assertTrue("beside the bird, not on it", xs.count { it > birdLeft && it < birdRight } < xs.size / 30)
        // The 99.5th percentile of body rows ignores a few stray low pixels; it must lie within 5
        // frame px (50 screen px) of the branch top.
        assertEquals("standing on the branch", branchTop, ys.sorted()[ys.size * 199 / 200].toFloat(), 5 * s)
    }

    @Test
    fun job04_figure3dLoadsTogglesAndIsSkippedAfterACrashIn3d() {
        val run = start()
        val info = run.view<TextView>(R.id.infoBox)
        val toggle = run.view<Button>(R.id.figureToggle)
        val elfView = run.view<View>(R.id.elfView)
        // The format string is quoted with \Q…\E; each placeholder breaks out of the quote: the
        // first becomes a positive integer, the second digits with a dot or comma, for either
        // decimal separator.
        val status = Regex(Regex.escape(run.activity.resources.getString(R.string.figure3d_status))
            .replace("%1\$.0f", "\\E[1-9][0-9]*\\Q").replace("%2\$.1f", "\\E[0-9.,]+\\Q"))
        assertEquals(run.str(R.string.figure_show_2d), toggle.text.toString())
        assertTrue("3D figure READY and rendering", run.run(3000) { status.containsMatchIn(info.text) })
        assertTrue(elfView.alpha > 0.5f)
        // Screen (650, 400) is frame (77, 40), sky to the right of the bird; opaque alpha shows
        // that nothing translucent covers the camera there.
        val sky = run.draw().getPixel(650, 400)
        assertTrue("the camera frame shows under the 3D view", Color.alpha(sky) == 255 && near(sky, JobsApp.SKY, 6))

        run.tap(toggle)
        assertEquals(run.str(R.string.figure_show_3d), toggle.text.toString())
        assertTrue(info.text.contains(run.str(R.string.figure3d_off)))
        assertEquals(0f, elfView.alpha)
        run.tap(toggle)
        assertEquals(run.str(R.string.figure_show_2d), toggle.text.toString())

        // The uncaught crash happens while the 3D figure is on, so the next start must show it
        // skipped and offer 3D again.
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
        // The slider maps 0..100 to 8^(p / 100): 50 gives about 2.83×, 100 gives 8×.
        val ratio = 8f.pow(slider.progress / 100f)
        assertTrue(slider.progress in 35..65)
        assertEquals(run.str(R.string.zoom_format, ratio), run.text(R.id.zoomText))
        // Screen (510, 680) is frame (63, 68), 15 frame px right of the bird's centre at 48. Zoom
        // z about the centre brings it to 15 / z, inside the bird's half-width of 10 once z passes
        // 1.5.
        assertTrue("the camera zooms", run.run(500) { near(run.draw(preview).getPixel(510, 680), JobsApp.BIRD, 10) })
        run.slide(slider, 1f)
        assertEquals(run.str(R.string.zoom_format, 8f), run.text(R.id.zoomText))
        // 8× asked, 4× from the camera, so the view scales by the remaining 8 / 4 = 2.
        assertEquals("digital zoom beyond the camera's 4×", 2f, preview.scaleX)
    }

    @Test
    fun job06_gyroscopeAndGravityReachCameraMotionAndTheScene() {
        val sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        val shadow = shadowOf(sensors)
        // The sensors are added before start(), so the activity finds them when it registers its
        // listeners.
        val gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE).also(shadow::addSensor)
        val gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY).also(shadow::addSensor)
        val run = start()
        val creature = run.view<CreatureView>(R.id.creatureView)
        val motion = creature.cameraMotion!!
        assertTrue(shadow.hasListener(run.activity, gyro) && shadow.hasListener(run.activity, gravity))
        // No gyroscope sample has arrived yet.
        assertTrue(!motion.hasGyro)
        // Gyroscope events go to CameraMotion, gravity becomes the device roll that turns the scene.
        for (i in 1..3) shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(gyro).setValues(floatArrayOf(0.5f, 0.2f, 0f)).setTimestamp(i * 10_000_000L).build())
        assertTrue("gyroscope samples reach CameraMotion", motion.hasGyro)
        val tilt = 0.6f
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
            .setValues(floatArrayOf(9.81f * sin(tilt), 9.81f * cos(tilt), 0f)).build())
        assertEquals(tilt, creature.deviceRoll, 1e-4f)
        run.run(600)
        // The wider tolerance allows for smoothing over the 600 ms of app time.
        assertEquals("the scene rolls with the device", tilt, field<Float>(creature, "roll"), 0.02f)
    }

    @Test
    fun job07_tapOnTheBirdMetersTheSpotAndStepsTheExposure() {
        val run = start()
        val preview = run.view<View>(R.id.previewView)
        val exposure = run.view<SeekBar>(R.id.exposureSlider)
        assertTrue(run.untilPerched())
        val middle = exposure.progress
        // Exposure starts at index 0, the slider's middle.
        assertEquals(exposure.max / 2, middle)
        val before = luma(run.draw(preview).getPixel(360, 680))
        // Screen (360, 680) is frame (48, 68), the bird's centre; the tap fractions are of the
        // view's width and height.
        run.tap(preview, 0.5f, 680f / 1280f)
        val spot = field<BirdDetector>(run.activity, "detector").spot!!
        assertEquals(0.5f, spot.first, 0.02f)
        // The detector's spot is in frame coordinates: x 48 / 96 = 0.5, y 68 / 128.
        assertEquals(68f / 128f, spot.second, 0.02f)
        assertTrue("the exposure slider follows the steps", run.run(2000) { exposure.progress > middle })
        run.run(300)
        val after = luma(run.draw(preview).getPixel(360, 680))
        // The dark bird must grow at least 1.5 times brighter as the exposure steps up.
        assertTrue(after > before * 1.5)
    }

    @Test
    fun job08_slidersColourAndExposeThePreviewAndMoreSlidersOpen() {
        val run = start()
        val expand = run.view<View>(R.id.adjustExpandButton)
        val rows = run.view<View>(R.id.adjustExtraRows)
        // Screen (650, 400) is frame (77, 40), sky clear of the bird.
        val sky = { run.draw().getPixel(650, 400) } // right of the bird, clear of the figure and the texts
        assertTrue(run.run(1000) { near(sky(), JobsApp.SKY, 6) })
        assertEquals(View.GONE, rows.visibility)
        run.tap(expand)
        assertEquals(View.VISIBLE, rows.visibility)
        assertEquals(run.str(R.string.adjust_collapse), expand.contentDescription)
        run.slide(run.view(R.id.saturationSlider), 0f)
        val grey = sky()
        // With no saturation, red, green and blue converge; the blue and red channels must be
        // within 4.
        assertTrue("no saturation: a grey sky", abs(Color.blue(grey) - Color.red(grey)) <= 4)
        run.slide(run.view(R.id.contrastSlider), 1f)
        assertTrue("more contrast: a brighter light sky", Color.green(sky()) > Color.green(grey) + 10)
        run.tap(expand)
        assertEquals(View.GONE, rows.visibility)
        assertEquals(run.str(R.string.adjust_expand), expand.contentDescription)
        // The exposure slider by hand: the camera's frames get darker by 2^(index / 6).
        val exposure = run.view<SeekBar>(R.id.exposureSlider)
        run.slide(exposure, 0.25f)
        // Every 6 steps below the middle halve the light: e.g. 6 below gives gain 0.5.
        val gain = 2f.pow((exposure.progress - exposure.max / 2) / 6f)
        assertTrue(gain < 0.8f)
        // The sky's channels 150, 170 and 200 scaled by the gain.
        val expected = Color.rgb((150 * gain).toInt(), (170 * gain).toInt(), (200 * gain).toInt())
        assertTrue(run.run(500) { near(run.draw(run.view(R.id.previewView)).getPixel(600, 300), expected, 6) })
    }

    @Test
    fun job09_updateIsOfferedDownloadedAndInstalled() {
        val folder = startServer()
        File(folder, "version.json").writeText("""{"versionCode": 1024500, "versionName": "0.2.0", "apk": "MythLens.apk"}""")
        // 300,000 bytes of a repeating byte pattern: enough for a download that takes several loop
        // turns.
        File(folder, "MythLens.apk").writeBytes(ByteArray(300_000) { it.toByte() })
        val app = RuntimeEnvironment.getApplication()
        // With package installs already allowed, the app need not open the "unknown apps" setting.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // No frames: only the update path matters here.
        val run = start(emptyList())
        val bar = run.view<View>(R.id.updateBar)
        val button = run.view<Button>(R.id.updateButton)
        assertTrue(run.run(3000) { bar.visibility == View.VISIBLE })
        assertEquals(run.str(R.string.update_available, "0.2.0"), run.text(R.id.updateText))
        assertEquals(View.VISIBLE, button.visibility)
        run.tap(button)
        // The installer's status intent comes as a started activity.
        var status: Intent? = null
        assertTrue(run.text(R.id.updateText), run.run(5000) {
            // nextStartedActivity consumes each started intent; only one with the installer status
            // action ends the wait.
            status = shadowOf(app).nextStartedActivity?.takeIf { it.action == AppUpdater.ACTION_INSTALL_STATUS }
            status != null
        })
        // Gives the activity 40 ms to show the installing text before it is checked.
        run.run(40)
        assertEquals(run.str(R.string.update_installing), run.text(R.id.updateText))
        // Robolectric's session commit sends it without EXTRA_STATUS; the system's part adds the success.
        status!!.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
        // The status intent reaches the activity as a new intent, as the system would deliver it.
        run.controller.newIntent(status)
        assertTrue(run.run(500) { bar.visibility == View.GONE })
    }

    @Test
    fun job10_crashIsReportedOnTheNextStart() {
        val folder = startServer()
        val first = start(emptyList())
        // The crash goes through the app's own handler, which writes its file before the no-op
        // handler from setUp.
        first.crash("Testabsturz")
        val next = start(emptyList())
        val info = next.text(R.id.infoBox)
        assertTrue(info, info.contains(next.str(R.string.last_crash, "java.lang.IllegalStateException: Testabsturz")))
        assertTrue(info, info.contains(next.str(R.string.version_format, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)))
        val stored = { folder.listFiles().orEmpty().filter { it.name.startsWith("crash-") } }
        // The sleep gives the upload thread real time, since app time alone does not run it.
        assertTrue(next.run(5000) { Thread.sleep(10); stored().isNotEmpty() })
        assertTrue(stored().single().readText().contains("IllegalStateException: Testabsturz"))
    }

    @Test
    fun job11_longPressOnStatusSwitchesDiagnostics() {
        val run = start()
        val creature = run.view<CreatureView>(R.id.creatureView)
        assertTrue(run.untilPerched())
        // Counts pure yellow pixels on every second row and column, a quarter of the view.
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
        val offAgain = yellow()
        // Diagnostics on must draw over 100 such pixels; off, both before and after, below a tenth
        // of that.
        assertTrue("the bird's box shows while on: $off, $on, $offAgain", on > 100 && off < on / 10 && offAgain < on / 10)
    }
}
