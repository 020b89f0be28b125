/* Stand-in for the update server (https://updates.example/download/...) and the crash-report
 * server (https://reports.example/crash) that AppUpdater and CrashReporter talk to. It runs on
 * 127.0.0.1 only, as the proxy that the JVM's settings (-Dhttps.proxyHost=127.0.0.1
 * -Dhttps.proxyPort=N) name: it answers each CONNECT and tunnels it to an HTTPS server of its own,
 * which shows the key pair of the keystore that javax.net.ssl.keyStore names (the build makes
 * target/server.p12 for updates.example and reports.example; the app's JVM trusts it through
 * javax.net.ssl.trustStore). Routing uses only the request's path; the host is not checked.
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
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.system.exitProcess

/** Binds 127.0.0.1:[port] on construction (0 = any free port, see [UpdateServer.port]) and its
 *  HTTPS server on a free port; [start] begins serving, [stop] closes the sockets and threads. */
class UpdateServer(port: Int, val folder: File) {
    private val loopback = InetAddress.getLoopbackAddress()
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress(loopback, 0), 0)
    private val proxy = ServerSocket(port, 50, loopback)
    private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "UpdateServer").apply { isDaemon = true }
    }
    private val crashCount = AtomicInteger()

    /** The bound port (the real one, also when constructed with port 0). */
    val port: Int = proxy.localPort

    init {
        server.httpsConfigurator = HttpsConfigurator(tls())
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
        // Ends when stop() closes the proxy socket.
        executor.execute { runCatching { while (true) proxy.accept().let { executor.execute { tunnel(it) } } } }
        return this
    }

    fun stop() {
        proxy.close()
        server.stop(0)
        executor.shutdownNow()
    }

    /** Answers a CONNECT, then relays the bytes both ways between the client and the HTTPS server. */
    private fun tunnel(client: Socket) {
        client.use {
            val input = client.getInputStream()
            val head = StringBuilder()
            while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: return)
            val request = head.toString().substringBefore("\r\n")
            if (!request.startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nAllow: CONNECT\r\nContent-Length: 0\r\n\r\n".toByteArray())
                println("$request -> 405")
                return
            }
            Socket(loopback, server.address.port).use { inner ->
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                executor.execute { runCatching { inner.getInputStream().copyTo(client.getOutputStream()) }; client.close() }
                runCatching { input.copyTo(inner.getOutputStream()) }
            }
        }
    }

    /** TLS with the key pair of the keystore that javax.net.ssl.keyStore names. */
    private fun tls(): SSLContext {
        val file = checkNotNull(System.getProperty("javax.net.ssl.keyStore")) { "javax.net.ssl.keyStore is not set" }
        val password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        File(file).inputStream().use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, password)
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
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
        println("$method https://${exchange.requestHeaders.getFirst("Host")}${exchange.requestURI} -> $code")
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
