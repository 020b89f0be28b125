package de.bralario.fabelblick

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Schlanke Update-Logik:
 *
 * 1. [check] fragt `version.json` auf dem Update-Server ab.
 * 2. [install] lädt das `MythLens.apk` und schiebt es in einer
 *    [PackageInstaller]-Session an.
 *
 * Zustandsobjekt (UpdateState): check/dismiss/install setzen, onState
 * meldet jede Änderung (auf dem Main-Thread). Den Abschluss der Session
 * liefert [onInstallStatus].
 */
class AppUpdater(
    private val activity: Activity,
    private val onState: (UpdateState) -> Unit,
) {
    var state: UpdateState = UpdateState.None
        private set

    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /** Versionscode, dessen Hinweis verworfen wurde; er wird bei späteren
     *  Prüfungen nicht erneut angeboten. */
    private var dismissedCode = 0L

    // Entprellung: höchstens eine Abfrage gleichzeitig und ein
    // Mindestabstand zwischen zwei Abfragen. Beide nur Main-Thread.
    private var checking = false
    private var lastCheckMs = 0L
    private var pendingPermission: UpdateInfo? = null

    private fun post(newState: UpdateState) = main.post {
        if (activity.isDestroyed) return@post
        state = newState
        onState(newState)
    }

    /** Sucht ein neueres Build. Mindestens 10 min zwischen zwei Abfragen,
     *  außer mit [force]; [force] bietet auch einen verworfenen Hinweis
     *  wieder an. */
    fun check(force: Boolean = false) {
        val now = SystemClock.elapsedRealtime()
        if (checking || state is UpdateState.Downloading
            || state is UpdateState.Installing) return
        if (!force && lastCheckMs != 0L && now - lastCheckMs < CHECK_INTERVAL_MS) return
        if (force) dismissedCode = 0L
        lastCheckMs = now
        checking = true
        executor.execute {
            val result = try {
                val info = fetchInfo()
                if (info.versionCode > BuildConfig.VERSION_CODE &&
                    info.versionCode != dismissedCode
                ) {
                    UpdateState.Available(info)
                } else {
                    UpdateState.None
                }
            } catch (e: Exception) {
                // Kein Netz / Server weg: nur protokollieren, der Zustand
                // bleibt unverändert.
                Log.i(TAG, "Updateprüfung fehlgeschlagen: $e")
                null
            }
            main.post {
                checking = false
                if (result != null && state !is UpdateState.Downloading &&
                    state !is UpdateState.Installing
                ) {
                    post(result)
                }
            }
        }
    }

    fun dismiss() {
        (state as? UpdateState.Available)?.let { dismissedCode = it.info.versionCode }
        // Ein fehlgeschlagenes Update nicht erneut anbieten, sondern erst
        // die nächste Version.
        (state as? UpdateState.Failed)?.info?.let { dismissedCode = it.versionCode }
        post(UpdateState.None)
    }

    /** Lädt das Update und reicht es dem PackageInstaller. Der Stream
     *  geht direkt in die Session — nie in den Speicher. */
    fun install(info: UpdateInfo) {
        if (state is UpdateState.Downloading || state is UpdateState.Installing) return
        // Ohne Installationsrecht erst die Systemeinstellung öffnen;
        // onResume setzt danach fort.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            pendingPermission = info
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")
                )
            )
            return
        }
        post(UpdateState.Downloading(info, -1f))
        executor.execute { downloadAndCommit(info) }
    }

    /** Setzt nach dem Erlauben-Dialog die Installation fort oder meldet die
     *  fehlende Berechtigung; sonst normale Updateprüfung. */
    fun onResume() {
        val pending = pendingPermission
        if (pending == null) {
            check(); return
        }
        pendingPermission = null
        if (activity.packageManager.canRequestPackageInstalls()) {
            install(pending)
        } else {
            val message = activity.getString(R.string.update_permission_missing)
            post(UpdateState.Failed(pending, message))
        }
    }

    /** Der PackageInstaller meldet seinen Status über den PendingIntent aus
     *  [downloadAndCommit] an die Activity. @return ob der [intent] ein
     *  Installationsstatus war (und wir ihn verarbeitet haben). */
    fun onInstallStatus(intent: Intent): Boolean {
        if (intent.action != ACTION_INSTALL_STATUS) return false
        val info = (state as? UpdateState.Installing)?.info
            ?: (state as? UpdateState.Downloading)?.info
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Bestätigungsdialog des Systems anzeigen.
                @Suppress("DEPRECATION")
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else intent.getParcelableExtra(Intent.EXTRA_INTENT)
                if (confirm != null) activity.startActivity(confirm)
            }
            PackageInstaller.STATUS_SUCCESS ->
                // Installiert: Banner ausblenden.
                post(UpdateState.None)
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                // Nutzer hat im Bestätigungsdialog abgebrochen —
                // kein Fehler, nur zurück ins Angebot.
                post(info?.let(UpdateState::Available) ?: UpdateState.None)
            else -> {
                val detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    ?: "Status $status"
                Log.w(TAG, "Installation fehlgeschlagen: $detail")
                val message = activity.getString(R.string.update_install_failed, detail)
                post(UpdateState.Failed(info, message))
            }
        }
        return true
    }

    fun close() {
        executor.shutdownNow()
    }

    private fun fetchInfo(): UpdateInfo {
        val base = URL("https://updates.example/download/")
        val connection = URL(base, "version.json").open()
        try {
            check(connection.responseCode == HttpURLConnection.HTTP_OK) {
                "HTTP ${connection.responseCode}"
            }
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            return UpdateInfo(
                versionCode = json.getLong("versionCode"),
                versionName = json.optString("versionName"),
                commit = json.optString("commit"),
                subject = json.optString("subject"),
                built = json.optString("built"),
                apkUrl = URL(base, json.optString("apk", "MythLens.apk")).toString(),
            )
        } finally {
            connection.disconnect()
        }
    }

    /** Läuft im [executor]: streamt das APK direkt in eine
     *  PackageInstaller-Session, meldet den Fortschritt höchstens alle
     *  200 ms an den Main-Thread und committet die Session. */
    private fun downloadAndCommit(info: UpdateInfo) {
        val installer = activity.packageManager.packageInstaller
        var sessionId = -1
        try {
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            ).apply {
                setAppPackageName(activity.packageName)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Update ohne Nutzerbestätigung, sofern das System es
                    // zulässt.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            }
            sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                val connection = URL(info.apkUrl).open()
                try {
                    check(connection.responseCode == HttpURLConnection.HTTP_OK) {
                        "HTTP ${connection.responseCode}"
                    }
                    val total = connection.contentLengthLong
                    session.openWrite("MythLens.apk", 0, total).use { out ->
                        connection.inputStream.use { input ->
                            val buffer = ByteArray(64 * 1024)
                            var done = 0L
                            var lastTick = 0L
                            while (true) {
                                if (Thread.interrupted()) throw InterruptedException()
                                val n = input.read(buffer)
                                if (n < 0) break
                                out.write(buffer, 0, n)
                                done += n
                                val now = SystemClock.uptimeMillis()
                                if (now - lastTick > 200) {
                                    lastTick = now
                                    val fraction = if (total > 0) done.toFloat() / total else -1f
                                    post(UpdateState.Downloading(info, fraction))
                                }
                            }
                            check(total <= 0 || done == total) {
                                "unvollständig ($done von $total Bytes)"
                            }
                        }
                        session.fsync(out)
                    }
                } finally {
                    connection.disconnect()
                }
                post(UpdateState.Installing(info))
                val callback = Intent(activity, activity.javaClass)
                    .setAction(ACTION_INSTALL_STATUS)
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        PendingIntent.FLAG_MUTABLE
                    else 0
                val pending = PendingIntent.getActivity(
                    activity, REQUEST_INSTALL, callback, flags
                )
                session.commit(pending.intentSender)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Update fehlgeschlagen", e)
            if (sessionId >= 0) runCatching { installer.abandonSession(sessionId) }
            if (e !is InterruptedException) {
                val detail = e.message ?: e.toString()
                val message = activity.getString(R.string.update_download_failed, detail)
                post(UpdateState.Failed(info, message))
            }
        }
    }

    private fun URL.open() = (openConnection() as HttpURLConnection).apply {
        connectTimeout = 8_000
        readTimeout = 15_000
        useCaches = false
    }

    companion object {
        private const val TAG = "MythLensUpdate"
        private const val REQUEST_INSTALL = 4711
        /** Action des Intents, mit dem der PackageInstaller das
         *  Installationsergebnis an die Activity zurückgibt. */
        const val ACTION_INSTALL_STATUS = "com.example.reader.INSTALL_STATUS"
        /** Mindestabstand zwischen zwei Updateprüfungen. */
        private const val CHECK_INTERVAL_MS = 10 * 60_000L
    }
}
