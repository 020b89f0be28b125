/*
 * Starts the app under Robolectric, its host, and plays the system's part: the permission dialog,
 * the "unknown apps" setting and the package installer's status intent. It lets the app run for a
 * number of seconds of app time while clicking the views that a setting names, then writes a PNG
 * of the window and prints the texts of the status, message, info and update views.
 *
 * Settings (system properties): fabelblick.frames (the camera's frame images, see the README),
 * fabelblick.seconds (default 5), fabelblick.permission (grant | deny, default grant),
 * fabelblick.clicks (view ids with the app second to click them at, e.g. "figureToggle@0,updateButton@2"),
 * fabelblick.installPermission (allow | deny: what the user answers in the setting, default allow),
 * fabelblick.installResult (success | failure: what the package installer reports, default success),
 * fabelblick.crashAt (an app second at which the app crashes and is started again; default never),
 * fabelblick.screenshot (default target/fabelblick.png).
 */
package de.bralario.fabelblick

import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launcher {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val grant = System.getProperty("fabelblick.permission", "grant") != "deny"
        var controller = startMainActivity(grant)
        var activity = controller.get()
        val clicks = System.getProperty("fabelblick.clicks", "").split(',').filter { it.isNotBlank() }
            .map { it.substringBefore('@').trim() to (it.substringAfter('@', "0").toDouble() * 1000).toLong() }
            .toMutableList()
        val seconds = System.getProperty("fabelblick.seconds", "5").toDouble()
        val looper = shadowOf(Looper.getMainLooper())
        var crashAt = System.getProperty("fabelblick.crashAt")?.let { (it.toDouble() * 1000).toLong() }
        var ms = 0L
        while (ms < seconds * 1000) {
            if (crashAt != null && crashAt <= ms) {
                // The app dies of an uncaught exception (no lifecycle call follows) and is started again.
                Thread({ throw IllegalStateException("Absturz im Launcher") }, "Absturztest").apply { start(); join() }
                controller = startMainActivity(grant)
                activity = controller.get()
                crashAt = null
            }
            clicks.filter { it.second <= ms }.forEach { (name, _) ->
                activity.findViewById<android.view.View>(app.resources.getIdentifier(name, "id", app.packageName))
                    .performClick()
            }
            clicks.removeAll { it.second <= ms }
            // The system's part: the "unknown apps" setting and the installer's status intent.
            val started = shadowOf(app).nextStartedActivity
            if (started?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                controller.pause()
                val allow = System.getProperty("fabelblick.installPermission", "allow") == "allow"
                shadowOf(app.packageManager).setCanRequestPackageInstalls(allow)
                controller.resume()
            } else if (started?.action == AppUpdater.ACTION_INSTALL_STATUS) {
                // Robolectric's installer reports a finished session without the system's status.
                if (System.getProperty("fabelblick.installResult", "success") == "success") {
                    started.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                } else {
                    started.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_ABORTED")
                }
                controller.newIntent(started)
            }
            looper.idleFor(Duration.ofMillis(STEP_MS))
            // App time runs about as fast as real time, so the analysis threads keep up.
            Thread.sleep(STEP_MS)
            ms += STEP_MS
        }
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File(System.getProperty("fabelblick.screenshot", "target/fabelblick.png"))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
        for (id in listOf(R.id.statusText, R.id.messageText, R.id.infoBox, R.id.updateText)) {
            val view = activity.findViewById<TextView>(id)
            val shown = if (view.isShown) "" else " (hidden)"
            println("${app.resources.getResourceEntryName(id)}$shown: ${view.text.toString().replace("\n", " | ")}")
        }
        controller.pause().stop().destroy()
    }

    private companion object {
        const val STEP_MS = 16L
    }
}
