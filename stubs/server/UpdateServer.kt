/* Stand-in for the update server (http://updates.example/download/...) and the crash-report
 * server (http://reports.example/crash) that AppUpdater and CrashReporter talk to. It runs on
 * 127.0.0.1 only; the JVM's proxy settings (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=N) send
 * the app's HTTP here, so requests arrive in proxy form with an absolute URI
 * ("GET http://updates.example/download/version.json"). Routing uses only the URI's path; the
 * host is not checked, so plain requests to http://127.0.0.1:N/... work too.
 *
 *   GET  /download/<name>  the file <folder>/<name> (version.json, the APK it names, anything
 *                          else lying directly in the folder), with Content-Length; else 404
 *   POST /crash            the body is stored as <folder>/crash-<timestamp>-<n>.txt; 201
 *   anything else          404; a wrong method on one of the two paths: 405
 *
 * Nothing is canned: it serves what the folder holds at the time of the request.
 * Run: main(<port> <folder>) — port 0 picks a free one; the listening line names it.
 */
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.system.exitProcess

/** Binds 127.0.0.1:[port] on construction (0 = any free port, see [UpdateServer.port]);
 *  [start] begins serving, [stop] closes the socket and its threads. */
class UpdateServer(port: Int, val folder: File) {
    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "UpdateServer").apply { isDaemon = true }
    }
    private val crashCount = AtomicInteger()

    /** The bound port (the real one, also when constructed with port 0). */
    val port: Int = server.address.port

    init {
        // One context for everything: the JDK matches contexts by plain path prefix
        // ("/crash" would also take "/crashes"), so the routing is done in handle().
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                System.err.println("UpdateServer: ${exchange.requestMethod} ${exchange.requestURI}: $e")
            } finally {
                exchange.close()
            }
        }
        server.executor = executor
    }

    fun start(): UpdateServer {
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path ?: ""
        val code = when {
            path.startsWith("/download/") ->
                if (method == "GET") download(exchange, path.removePrefix("/download/"))
                else send(exchange, 405, "method not allowed\n", "Allow" to "GET")
            path == "/crash" ->
                if (method == "POST") crash(exchange)
                else send(exchange, 405, "method not allowed\n", "Allow" to "POST")
            else -> send(exchange, 404, "not found\n")
        }
        println("$method ${exchange.requestURI} -> $code")
    }

    /** Serves <folder>/<name> if name is a plain file name of a regular file there. */
    private fun download(exchange: HttpExchange, name: String): Int {
        // The path is already %-decoded: "%2F" arrives as '/', "%2E%2E" as "..".
        val plain = name.isNotEmpty() && name != "." && name != ".." && name.none { it == '/' || it == '\\' }
        val file = File(folder, name)
        if (!plain || !file.isFile) return send(exchange, 404, "not found\n")
        val bytes = file.readBytes()
        exchange.responseHeaders.set("Content-Type",
            if (name.endsWith(".json")) "application/json" else "application/octet-stream")
        // For the JDK server 0 would mean chunked; -1 means no body and Content-length: 0.
        exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        return 200
    }

    /** Stores the request body as a new crash-<timestamp>-<n>.txt in the folder. */
    private fun crash(exchange: HttpExchange): Int {
        val body = exchange.requestBody.use { it.readBytes() }
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(Date())
        val target = File(folder, "crash-$stamp-${crashCount.incrementAndGet()}.txt")
        target.writeBytes(body)
        println("crash report stored: $target (${body.size} bytes)")
        return send(exchange, 201, "stored ${target.name}\n")
    }

    private fun send(exchange: HttpExchange, code: Int, text: String,
                     vararg headers: Pair<String, String>): Int {
        val bytes = text.toByteArray()
        exchange.responseHeaders.set("Content-Type", "text/plain; charset=utf-8")
        for ((key, value) in headers) exchange.responseHeaders.set(key, value)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        return code
    }
}

/** Usage: `<port> <folder>`. Prints one line when listening, then runs until killed. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull()
    if (args.size != 2 || port == null || port !in 0..65535) {
        System.err.println("usage: server.UpdateServerKt <port> <folder>")
        exitProcess(2)
    }
    val folder = File(args[1]).absoluteFile
    folder.mkdirs()
    if (!folder.isDirectory) {
        System.err.println("not a folder: $folder")
        exitProcess(2)
    }
    val server = UpdateServer(port, folder).start()
    println("UpdateServer listening on 127.0.0.1:${server.port}, " +
        "serving /download/ and /crash from $folder")
    // The JDK server's dispatcher thread is not a daemon: the process runs until killed.
}
