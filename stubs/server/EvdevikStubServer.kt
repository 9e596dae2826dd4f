// Stands in for the self-hosted Evdevik server, which cannot be had here: an HTTPS server on loopback
// (certificate for localhost in localhost.p12) answering every call of the app's EvdevikApi and
// AuthManager, computed from evdevik-data.json and in-memory state. Started by the tests and the
// start, or alone: `mvn -q test-compile exec:java -Dexec.mainClass=com.evdevik.stubs.server.EvdevikStubServer -Dexec.classpathScope=test`.
package com.evdevik.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

object EvdevikStubServer {
    /** Folder of the data file and the certificate, from the project's base directory. */
    private val dir = File(System.getProperty("evdevik.stub.dir", "stubs/server"))
    private const val KEYSTORE_PASSWORD = "evdevik"

    /** The server's clock (epoch millis): tests move it on to expire tokens or advance downloads. */
    @Volatile var clock: () -> Long = System::currentTimeMillis

    /** How long a subtitle track takes to be ready after its first request. */
    @Volatile var subtitleDelayMs = 3_000L

    private var server: HttpsServer? = null
    @Volatile internal var state = StubState(load())
        private set

    /** Starts serving on localhost (port 0 picks a free one) and returns the base URL https://localhost:PORT. */
    @Synchronized
    fun start(port: Int = 0): String {
        server?.let { return url(it) }
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        https.httpsConfigurator = HttpsConfigurator(sslContext())
        https.executor = Executors.newCachedThreadPool { Thread(it, "evdevik-stub").apply { isDaemon = true } }
        https.createContext("/") { exchange -> handle(exchange) }
        https.start()
        server = https
        return url(https)
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Back to the data file's state: no sign-in, job, favorite, history or playback session; real clock. */
    fun reset() {
        clock = System::currentTimeMillis
        subtitleDelayMs = 3_000L
        state = StubState(load())
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val url = start(args.firstOrNull()?.toInt() ?: 8443)
        println("Evdevik stand-in server: $url (users in ${File(dir, "evdevik-data.json")})")
        Thread.currentThread().join()
    }

    private fun url(https: HttpsServer) = "https://localhost:${https.address.port}"

    private fun load(): JsonObject = Json.parseToJsonElement(File(dir, "evdevik-data.json").readText()).jsonObject

    private fun sslContext(): SSLContext {
        val password = KEYSTORE_PASSWORD.toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { File(dir, "localhost.p12").inputStream().use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(store, password) }
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys.keyManagers, null, null) }
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val uri = exchange.requestURI
            val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val parts = it.split('=', limit = 2)
                URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
            }
            val call = Call(exchange.requestMethod, uri.path, query, exchange.requestHeaders.getFirst("Authorization"),
                exchange.requestHeaders.getFirst("Range"), exchange.requestBody.readBytes().decodeToString())
            state.route(call)
        } catch (e: ApiError) {
            Reply.error(e.status, e.code)
        } catch (e: Exception) {
            Reply.error(500, "internal_error")
        }
        try {
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
            reply.type?.let { exchange.responseHeaders.set("Content-Type", it) }
            val length = if (reply.length == 0L || exchange.requestMethod == "HEAD") -1 else reply.length
            exchange.sendResponseHeaders(reply.status, length)
            if (length > 0) exchange.responseBody.use { reply.write(it) }
        } catch (_: IOException) {
            // The client went away (a player closing the stream to seek).
        } finally {
            exchange.close()
        }
    }
}

/** One request, as the routes read it. */
internal class Call(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val authorization: String?,
    val range: String?,
    private val body: String,
) {
    fun json(): JsonObject = try {
        Json.parseToJsonElement(body).jsonObject
    } catch (e: Exception) {
        throw ApiError(400, "invalid_request")
    }
}

/** An error answered as {"error": code} with its status. */
internal class ApiError(val status: Int, val code: String) : Exception(code)

internal class Reply(
    val status: Int,
    val type: String? = null,
    val length: Long = 0,
    val headers: Map<String, String> = emptyMap(),
    val write: (OutputStream) -> Unit = {},
) {
    companion object {
        val NO_CONTENT = Reply(204)

        fun bytes(type: String, bytes: ByteArray, status: Int = 200) = Reply(status, type, bytes.size.toLong()) { it.write(bytes) }

        fun json(value: JsonElement, status: Int = 200) =
            bytes("application/json; charset=utf-8", value.toString().encodeToByteArray(), status)

        fun error(status: Int, code: String) = json(buildJsonObject { put("error", code) }, status)
    }
}
