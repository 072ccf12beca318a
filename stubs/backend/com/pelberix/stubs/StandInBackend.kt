/*
 * Stand-in for the SDK's backend, which can't be had here: a small HTTP server on 127.0.0.1 that
 * does the real work of the three requests the SDK makes. It turns an API token into its config
 * from its own data file (tokens.json beside this file), takes telemetry messages and activity
 * pings, printing a line for each, and answers a ping with the interval it was started with.
 * Built with the tests and never shipped in the SDK; tests and the example start it in-process.
 *
 * Alone: java ... com.pelberix.stubs.StandInBackendKt PORT [INTERVAL_SECONDS] [TOKENS_FILE]
 */
package com.pelberix.stubs

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class StandInBackend(port: Int, private val intervalSec: Long, tokensFile: File = File(TOKENS_FILE)) {
    companion object {
        const val TOKENS_FILE = "stubs/backend/tokens.json"

        private val jsonObject = Moshi.Builder().build()
            .adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
    }

    /** Bodies of the telemetry messages received, in order */
    val telemetry = CopyOnWriteArrayList<Map<String, Any?>>()

    /** Bodies of the pings received, in order */
    val pings = CopyOnWriteArrayList<Map<String, Any?>>()

    private val configs = jsonObject.fromJson(tokensFile.readText()).orEmpty()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/config") { exchange ->
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            @Suppress("UNCHECKED_CAST")
            val config = configs[token] as Map<String, Any?>?
            if (config == null) {
                println("backend: config refused for an unknown token")
                reply(exchange, 401, "Unknown token")
            } else {
                println("backend: config of ${config["productId"]}/${config["distId"]}")
                reply(exchange, 200, jsonObject.toJson(config))
            }
        }
        server.createContext("/telemetry/") { exchange ->
            val body = readJson(exchange) ?: return@createContext
            val info = body["info"] as? Map<*, *>
            println("backend: telemetry ${segments(exchange)[2]} ${info?.get("type")}/${info?.get("name")}")
            telemetry.add(body)
            reply(exchange, 200, "{}")
        }
        server.createContext("/ping/") { exchange ->
            val body = readJson(exchange) ?: return@createContext
            val (_, _, source, productId, distId) = segments(exchange)
            println("backend: ping $source $productId/$distId ${body["data"]}")
            pings.add(body)
            reply(exchange, 200, "{\"interval\": $intervalSec}")
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun segments(exchange: HttpExchange) = exchange.requestURI.path.split("/") + List(5) { "" }

    /** The request's JSON object, or null after answering 400 to a body that is not one */
    private fun readJson(exchange: HttpExchange): Map<String, Any?>? {
        val text = exchange.requestBody.bufferedReader().use { it.readText() }
        val body = try {
            jsonObject.fromJson(text)
        } catch (e: Exception) {
            null
        }
        if (body == null) reply(exchange, 400, "Body is not a JSON object")
        return body
    }

    private fun reply(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val backend = StandInBackend(
        args[0].toInt(),
        args.getOrNull(1)?.toLong() ?: 30,
        File(args.getOrNull(2) ?: StandInBackend.TOKENS_FILE)
    )
    println("backend: listening on ${backend.url}")
}
