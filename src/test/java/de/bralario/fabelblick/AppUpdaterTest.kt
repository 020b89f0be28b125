/*
 * Robolectric tests of AppUpdater's offer, dismiss and failure rules, driven by writing a
 * version.json into a temporary folder that an UpdateServer serves. HTTPS proxy properties send
 * the updater's requests to that server. check() advances the main looper past the pause between
 * checks, starts a check, then pumps the looper until a new state arrives or 10 s pass. The states
 * list collects every state passed to the callback, in order.
 */
package de.bralario.fabelblick

import android.app.Activity
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import server.UpdateServer

/** AppUpdater against the stand-in server; this build is versionCode 1024478. */
@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    /**
     * nanoTime gives each test instance its own folder, which stop() deletes.
     */
    private val folder = File(System.getProperty("java.io.tmpdir"), "updates-${System.nanoTime()}").apply { mkdirs() }
    /**
     * Port 0 lets the server choose a free port, which start() reads back from server.port.
     */
    private val server = UpdateServer(0, folder).start()
    private val states = mutableListOf<UpdateState>()
    private lateinit var updater: AppUpdater

    @Before
    fun start() {
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server.port.toString())
        // The callback collects every state, so tests compare states.size before and after a
        // check.
        updater = AppUpdater(Robolectric.buildActivity(Activity::class.java).setup().get()) { states += it }
    }

    @After
    fun stop() {
        updater.close()
        server.stop()
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        folder.deleteRecursively()
    }

    /**
     * Only versionCode changes between calls. The name and apk file stay fixed.
     */
    private fun serve(code: Long) =
        File(folder, "version.json").writeText("""{"versionCode": $code, "versionName": "0.2.0", "apk": "Neu.apk"}""")

    /** Checks (after the 10 minute pause) and waits for the next state. */
    private fun check(force: Boolean = false): UpdateState {
        // The idling runs first, so even back-to-back checks are not held back by the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        val before = states.size
        updater.check(force)
        val deadline = System.currentTimeMillis() + 10_000
        // The looper has to be pumped because the result is delivered through the main thread.
        while (states.size == before && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // If nothing new arrives within 10 s, this returns the previous state, and with no states
        // at all it throws.
        return states.last()
    }

    @Test
    fun aNewerBuildIsOfferedAnEqualOneIsNot() {
        // This is one above the build's code, the smallest newer version.
        serve(1024479)
        val offer = check() as UpdateState.Available
        assertEquals(1024479L, offer.info.versionCode)
        assertEquals("0.2.0", offer.info.versionName)
        assertEquals("https://updates.example/download/Neu.apk", offer.info.apkUrl)
        serve(1024478)
        assertEquals(UpdateState.None, check())
    }

    @Test
    fun aDismissedVersionIsNotOfferedAgainUnlessForcedOrNewer() {
        serve(1024500)
        assertTrue(check() is UpdateState.Available)
        updater.dismiss()
        // Idling lets the dismissal reach state before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(UpdateState.None, updater.state)
        assertEquals(UpdateState.None, check())
        // force overrides the dismissal for the same version.
        assertTrue(check(force = true) is UpdateState.Available)
        updater.dismiss()
        serve(1024501)
        assertEquals(1024501L, (check() as UpdateState.Available).info.versionCode)
    }

    @Test
    fun aFailedCheckLeavesTheOfferAsItIs() {
        serve(1024500)
        val offer = check()
        File(folder, "version.json").delete() // the server answers 404
        ShadowLog.clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        val before = states.size
        updater.check()
        val deadline = System.currentTimeMillis() + 10_000
        // A failed check sends no state, so the test waits for the log line instead.
        while (ShadowLog.getLogsForTag("MythLensUpdate").isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(5)
        assertTrue("the failure is logged", ShadowLog.getLogsForTag("MythLensUpdate").isNotEmpty())
        // The short sleep and idle give any late state a chance to arrive before the count is
        // compared.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, states.size)
        assertEquals(offer, updater.state)
        // The failed check is over: the next one goes ahead.
        serve(1024478)
        assertEquals(UpdateState.None, check())
    }
}
