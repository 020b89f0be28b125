/*
 * Collects crash reports from two sources and posts them together as one plain-text body.
 * install() registers an uncaught-exception handler that writes the stack trace to a file in app
 * storage before passing the exception on. collectAndSend(), run on a later start, reads that file
 * and, on API 30 and above, recent process exit records newer than a timestamp kept in shared
 * preferences. It sets lastCrash and crashedIn3d, then sends on a daemon thread and deletes the
 * file only after a 2xx response.
 */
package de.bralario.fabelblick

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Meldet Abstürze an einen Server.
 *
 * Zwei Quellen: der Uncaught-Handler (eigene Java-Abstürze) und die
 * ApplicationExitInfo früherer Prozesse (ab API 30; auch native Abstürze
 * und ANRs).
 */
class CrashReporter(private val context: Context) {
    private val prefs = context.getSharedPreferences("absturz", Context.MODE_PRIVATE)
    private val file = File(context.filesDir, "absturz.txt")

    /** Kurzbeschreibung des letzten Absturzes. */
    var lastCrash: String? = null
        private set
    /** Lief beim Absturz die 3D-Figur? */
    var crashedIn3d: Boolean = false
        private set

    /** Schreibt Java-Abstürze in eine Datei und reicht sie an den vorigen Handler weiter. */
    fun install() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val text = StringWriter()
                throwable.printStackTrace(PrintWriter(text))
                // writeText replaces the file, so only the most recent Java crash survives until
                // it is sent.
                file.writeText("Java-Ausnahme im Thread ${thread.name}\n$text")
            } catch (_: Throwable) {}
            // The previous handler runs only after the file is written, so the report is on disk
            // before the default handling ends the process.
            previous?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Sammelt neue Berichte und schickt sie gesammelt als einen Bericht im
     * Hintergrund.
     */
    fun collectAndSend() {
        val reports = mutableListOf<String>()
        var crashed = false

        if (file.exists()) {
            val text = file.readText()
            reports.add(text)
            // The first line is the thread header written by install(), so the second line (the
            // exception and its message) becomes the summary, cut to 160 characters.
            lastCrash = text.lineSequence().drop(1).firstOrNull()?.take(160)
            crashed = true
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val am = context.getSystemService(ActivityManager::class.java)
            // Exits at or before this stored timestamp were already handled, which keeps each exit
            // from being reported twice.
            val since = prefs.getLong(KEY_LAST_EXIT, 0L)
            var newest = since
            val exits = try {
                am.getHistoricalProcessExitReasons(null, 0, 5)
            } catch (_: Exception) { emptyList() }
            for (info in exits) {
                if (info.timestamp <= since) continue
                // The timestamp advances for every new exit, including reasons skipped below, so
                // those are not revisited either.
                newest = maxOf(newest, info.timestamp)
                val reason = when (info.reason) {
                    ApplicationExitInfo.REASON_CRASH -> "Java-Absturz"
                    ApplicationExitInfo.REASON_CRASH_NATIVE -> "nativer Absturz"
                    ApplicationExitInfo.REASON_ANR -> "ANR (hängt)"
                    else -> continue
                }
                crashed = true
                val text = StringBuilder("$reason: ${info.description}\n")
                try {
                    // Traces may be binary, so only readable text runs are appended; a failing
                    // read still leaves the reason line in the report.
                    info.traceInputStream?.use { text.append(readableText(it.readBytes())) }
                } catch (_: Exception) {}
                reports.add(text.toString())
                // A summary already taken from the crash file takes precedence over exit records.
                if (lastCrash == null) lastCrash = "$reason: ${info.description}".take(160)
            }
            // The newest timestamp is stored here, before sending, whatever the send outcome is.
            prefs.edit().putLong(KEY_LAST_EXIT, newest).apply()
        }

        val in3d = prefs.getInt(KEY_3D_RUNNING, 0)
        // Only counts when a crash was found and the stored marker equals the value
        // mark3dRunning(true) writes.
        crashedIn3d = crashed && in3d == BuildConfig.VERSION_CODE

        if (reports.isEmpty()) return
        val header = "MythLens ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}), " +
                "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), " +
                "${Build.MANUFACTURER} ${Build.MODEL}\n" +
                "3D-Figur lief: ${in3d != 0}\n\n"
        val body = (header + reports.joinToString("\n\n----\n\n")).take(MAX_BYTES)
        thread(name = "Absturzbericht", isDaemon = true) {
            // On failure the file stays, so its report is collected again on the next start.
            if (send(body)) file.delete()
        }
    }

    /** Markiert eine laufende 3D-Sitzung — überlebt den Absturz. */
    fun mark3dRunning(running: Boolean) {
        // commit writes synchronously, so the marker is on disk even if the process dies right
        // after.
        prefs.edit().putInt(KEY_3D_RUNNING, if (running) BuildConfig.VERSION_CODE else 0).commit()
    }

    private fun send(body: String): Boolean = try {
        val conn = URL("https://reports.example/crash").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
        val code = try {
            conn.outputStream.use { it.write(body.toByteArray()) }
            conn.responseCode
        } finally {
            conn.disconnect()
        }
        Log.i(TAG, "Absturzbericht gesendet: $code")
        code in 200..299
    } catch (e: Exception) {
        Log.w(TAG, "Absturzbericht nicht gesendet", e)
        false
    }

    /** Druckbare ASCII-Ketten (mindestens vier Zeichen) aus binären Trace-Daten. */
    private fun readableText(bytes: ByteArray): String {
        val out = StringBuilder()
        val run = StringBuilder()
        for (b in bytes) {
            // Masking turns the signed byte into 0..255, so bytes above 127 fall outside the
            // printable range.
            val c = b.toInt() and 0xff
            // Printable ASCII, tab and newline extend the current run; any other byte ends it. For
            // example, bytes "ab", 0, "abcd", 0 yield only "abcd".
            if (c in 32..126 || c == 10 || c == 9) run.append(c.toChar())
            else {
                if (run.length >= 4) out.append(run).append('\n')
                run.setLength(0)
            }
            // Output is capped near 200,000 characters, matching the length limit applied to the
            // report body.
            if (out.length > MAX_BYTES) break
        }
        if (run.length >= 4) out.append(run)
        return out.toString()
    }

    private companion object {
        const val TAG = "CrashReporter"
        const val KEY_LAST_EXIT = "letzter_exit"
        const val KEY_3D_RUNNING = "3d_laeuft"
        const val MAX_BYTES = 200_000
    }
}
