/*
 * A stand-in for the SDK's backend, which can't be had here: a small HTTP server on loopback
 * with only the calls that the SDK's ApiClient makes. It keeps devices (id, token, user id,
 * custom attributes, notifications allowed, location), profile vars, messages with their read
 * state, the event sessions and analytics events it received, and serves images, answering
 * from what it holds. Tests and the example start it on a free port.
 */
package com.fentetec.mobile.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONObject

class StubBackend : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The devices by id, as the SDK last sent them. */
    val devices = LinkedHashMap<String, JSONObject>()
    val vars = HashMap<String, JSONObject>()
    /** Messages in stream order; each has id, title, text, image_url, in_app and read. */
    val messages = mutableListOf<JSONObject>()
    val sessions = mutableListOf<JSONObject>()
    val events = mutableListOf<JSONObject>()
    /** How many of the next calls to answer 503, as a backend that is down would. */
    var failNext = 0

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val (code, body) = try {
                synchronized(this) { route(exchange) }
            } catch (e: Exception) {
                500 to JSONObject().put("error", e.toString())
            }
            exchange.sendResponseHeaders(code, 0)
            exchange.responseBody.use { out ->
                when (body) {
                    is ByteArray -> out.write(body)
                    else -> out.write(body.toString().toByteArray())
                }
            }
        }
        server.start()
    }

    fun addMessage(title: String, text: String, inApp: Boolean = false, imageUrl: String? = null): JSONObject =
        synchronized(this) {
            JSONObject().put("id", UUID.randomUUID().toString()).put("title", title).put("text", text)
                .put("in_app", inApp).put("read", false).putOpt("image_url", imageUrl).also { messages.add(it) }
        }

    /** The address of a generated PNG image; it answers after [delayMs]. */
    fun imageUrl(name: String, delayMs: Long = 0) = "${url}images/$name.png?delay_ms=$delayMs"

    private fun route(exchange: HttpExchange): Pair<Int, Any> {
        if (failNext > 0) {
            failNext--
            return 503 to JSONObject().put("error", "unavailable")
        }
        val path = exchange.requestURI.path.trim('/').split('/')
        val method = exchange.requestMethod
        if (path[0] == "images") return image(exchange)
        if (exchange.requestHeaders.getFirst("X-App-Key").isNullOrEmpty()) return 401 to JSONObject()
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        if (path == listOf("devices") && method == "POST") {
            val device = merge(JSONObject().put("id", UUID.randomUUID().toString()), body.optJSONObject("device"))
            devices[device.getString("id")] = device
            return 200 to JSONObject().put("device", device)
        }
        val device = devices[path.getOrNull(1)]
        if (path[0] != "devices" || device == null) return 404 to JSONObject()
        val id = path[1]
        return when (method + " " + path.drop(2).joinToString("/")) {
            "PUT " -> 200 to JSONObject().put("device", merge(device, body.optJSONObject("device")))
            "GET " -> 200 to JSONObject().put("device", device)
            "POST " -> 200 to JSONObject().also { body.optJSONObject("session")?.let { sessions.add(it.put("device_id", id)) } }
            "GET vars" -> 200 to JSONObject().putOpt("vars", vars[id])
            "POST vars" -> 200 to JSONObject().also { vars[id] = body.getJSONObject("vars") }
            "POST location" -> 200 to JSONObject().also { device.put("location", body.getJSONObject("location")) }
            "GET messages/unread_count" -> 200 to JSONObject().put("unread_count", messages.count { !it.getBoolean("read") })
            "GET in_app_message" ->
                200 to JSONObject().putOpt("message", messages.firstOrNull { it.getBoolean("in_app") && !it.getBoolean("read") })
            "POST events" -> {
                events.add(body.put("device_id", id))
                if (body.optString("type") == "impression") {
                    messages.firstOrNull { it.getString("id") == body.optString("message_id") }?.put("read", true)
                }
                200 to JSONObject()
            }
            else -> messages.firstOrNull { method == "GET" && path.size == 4 && path[2] == "messages" && it.getString("id") == path[3] }
                ?.let { 200 to JSONObject().put("message", it) } ?: (404 to JSONObject())
        }
    }

    /** Copies the fields of [update] into [device]; custom attributes are replaced whole. */
    private fun merge(device: JSONObject, update: JSONObject?): JSONObject {
        update?.keys()?.forEach { device.put(it, update.get(it)) }
        return device
    }

    private fun image(exchange: HttpExchange): Pair<Int, Any> {
        exchange.requestURI.query?.substringAfter("delay_ms=")?.toLongOrNull()?.let { Thread.sleep(it) }
        val out = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out)
        return 200 to out.toByteArray()
    }

    override fun close() {
        server.stop(0)
    }
}
