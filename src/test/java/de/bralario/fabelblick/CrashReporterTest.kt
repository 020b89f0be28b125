/*
 * Tests CrashReporter under Robolectric. A crash goes through the handler that install() sets and
 * is written to absturz.txt in the app's files. A later reporter reads that file and sends it over
 * HTTPS. The https proxy properties point at a local UpdateServer, and the tests expect it to
 * leave each received report in folder, so reports() counts what arrived. After each test, stop()
 * restores the global handler, the server and the properties.
 */
package de.bralario.fabelblick

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import server.UpdateServer

@RunWith(RobolectricTestRunner::class)
class CrashReporterTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The reporter writes this file on a crash. The tests check that it exists before the earlier
     * handler runs and that it is gone once a report has been stored.
     */
    private val crashFile = File(app.filesDir, "absturz.txt")
    /**
     * Each instance gets a new folder named by nanoTime, so reports from other runs never count in
     * reports().
     */
    private val folder = File(System.getProperty("java.io.tmpdir"), "reports-${System.nanoTime()}").apply { mkdirs() }
    private val server = UpdateServer(0, folder).start()
    private val originalHandler = Thread.getDefaultUncaughtExceptionHandler()

    /**
     * HTTPS requests that use the default proxy selection go to the local server's port. stop()
     * clears these properties again so later tests are unaffected.
     */
    init {
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server.port.toString())
    }

    @After
    fun stop() {
        // install() replaces the process-wide handler, so without this restore the next test would
        // chain onto this test's handler.
        Thread.setDefaultUncaughtExceptionHandler(originalHandler)
        server.stop()
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        folder.deleteRecursively()
    }

    /** collectAndSend, then waits for its sending thread to end. */
    private fun CrashReporter.collectAndWait() {
        collectAndSend()
        // getAllStackTraces lists only live threads, so a sending thread that has already ended is
        // not joined. Each join waits at most 15 s.
        Thread.getAllStackTraces().keys.filter { it.name == "Absturzbericht" }.forEach { it.join(15_000) }
    }

    private fun reports() = folder.listFiles { f -> f.name.startsWith("crash-") }!!.map { it.readText() }

    /** A crash on a thread, through the handler that install() put in place. */
    private fun crash(): Boolean {
        var passedOnWithFile = false
        // This earlier handler records whether the crash file already exists when it is reached,
        // so a true result means the file was written before the crash was passed on.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> passedOnWithFile = crashFile.exists() }
        CrashReporter(app).install()
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread("Zeichner"), IllegalStateException("Pinsel leer"))
        return passedOnWithFile
    }

    @Test
    fun aCrashIsWrittenCollectedSentAndThenRemoved() {
        assertTrue("written before passed on", crash())
        // Next start, with the 3D figure marked as running.
        val next = CrashReporter(app)
        next.mark3dRunning(true)
        next.collectAndWait()
        assertEquals("java.lang.IllegalStateException: Pinsel leer", next.lastCrash)
        // This is true because the marker was set and a new crash was found. The later reporter
        // shows that the marker alone does not make it true.
        assertTrue(next.crashedIn3d)
        val body = reports().single()
        assertTrue(body, body.startsWith("MythLens 0.1.0-c90eb56 (1024478), Android "))
        assertTrue(body, body.contains("3D-Figur lief: true"))
        assertTrue(body, body.contains("Java-Ausnahme im Thread Zeichner\njava.lang.IllegalStateException: Pinsel leer"))
        assertFalse("deleted after it was stored", crashFile.exists())

        // Nothing new: nothing sent, no crash in 3D though the marker is still set.
        val later = CrashReporter(app)
        later.collectAndWait()
        assertNull(later.lastCrash)
        assertFalse(later.crashedIn3d)
        assertEquals(1, reports().size)
    }

    @Test
    fun aReportThatCannotBeSentIsKeptForTheNextStart() {
        crash()
        // With the server stopped, sending fails, so the crash file must stay for the next start.
        server.stop() // the proxy port refuses connections
        val first = CrashReporter(app)
        first.collectAndWait()
        assertTrue(crashFile.exists())
        assertFalse("not marked", first.crashedIn3d)

        val second = UpdateServer(0, folder).start()
        try {
            // The second server has its own port, so the proxy property must change before the
            // next reporter sends.
            System.setProperty("https.proxyPort", second.port.toString())
            CrashReporter(app).collectAndWait()
            assertTrue(reports().single().contains("Pinsel leer"))
            assertFalse(crashFile.exists())
        } finally {
            second.stop()
        }
    }

    @Test
    fun processExitsAreReportedOnceAndOnlyCrashes() {
        // Robolectric's ActivityManager shadow supplies two exit records: a native crash and a
        // user-requested exit. Only the crash may appear, prefixed with nativer Absturz.
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        fun exit(reason: Int, ts: Long, text: String) = am.addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setReason(reason).setTimestamp(ts).setDescription(text).build())
        exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 1000L, "SIGSEGV in libfilament")
        exit(ApplicationExitInfo.REASON_USER_REQUESTED, 2000L, "swiped away")
        val first = CrashReporter(app)
        first.collectAndWait()
        assertEquals("nativer Absturz: SIGSEGV in libfilament", first.lastCrash)
        val body = reports().single()
        assertTrue(body.contains("nativer Absturz: SIGSEGV in libfilament"))
        assertFalse(body.contains("swiped away"))

        // The exit records are unchanged, yet this reporter finds no new crash and stores no
        // further report.
        val second = CrashReporter(app)
        second.collectAndWait()
        assertNull("already reported", second.lastCrash)
        assertEquals(1, reports().size)
    }
}
