/*
 * Runs a JDK HttpServer on a free localhost port chosen by the system. It records every request in
 * calls before answering, and takes each reply from the answer function, always sent as JSON.
 * Tests build URLs from origin and must close the server.
 */
package com.evdevik.player.tv.data

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/** In-test HTTP server on localhost: records each request and answers (status, JSON body) from [answer]. */
class TestServer(private val answer: (Call) -> Pair<Int, String>) : Closeable {
    data class Call(val method: String, val path: String, val auth: String?, val body: String)

    /**
     * Copy-on-write, so tests can read calls while the server thread appends to it.
     */
    val calls = CopyOnWriteArrayList<Call>()
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            val call = Call(
                exchange.requestMethod, exchange.requestURI.toString(),
                exchange.requestHeaders.getFirst("Authorization"), exchange.requestBody.readBytes().decodeToString(),
            )
            calls += call
            val (status, body) = answer(call)
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // A length of -1 tells HttpServer there is no body; a length of 0 would mean chunked
            // encoding.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val origin: HttpUrl = "http://localhost:${server.address.port}/".toHttpUrl()

    override fun close() = server.stop(0)
}
