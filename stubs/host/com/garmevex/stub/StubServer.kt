// Stand-in for the app's server, which is not available: a small HTTP server written from the
// app's own API calls (rules/domain/request/ApiCalls.kt). It keeps its data in memory: one
// signed-in user with settings, and tasks with attachment files.
package com.garmevex.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.imageio.ImageIO

class StubServer(port: Int = 0) {

    class Attachment(
        val id: String, val name: String, val format: String, var include: Boolean,
        val includable: Boolean, val bytes: ByteArray, val quarantined: Boolean = false
    )

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val sessions = mutableSetOf("session-of-the-signed-in-user")
    val user: JsonObject = gson.fromJson(
        """{"email":"ann.smith@example.com","priority":2,"group":{"name":"Cardiology"},
           "documentType":{"title":"Letter"},"confirmUploadEnabled":false,"securityPin":null,
           "userSettings":{"notifyPendingApproval":true,"contactEmailAddress":null,
           "allowSecurityPin":true,"intercomEnabled":true}}""", JsonObject::class.java
    )
    val settings: JsonObject get() = user.getAsJsonObject("userSettings")
    /** Calls ("METHOD path", with {} for ids) that answer as a busy server does. */
    val failing = mutableSetOf<String>()
    var device: Map<*, *>? = null
    var signature: ByteArray? = null
    val tasks = mutableMapOf(
        42 to mutableListOf(
            Attachment("a1", "scan.png", "png", false, false, png()),
            Attachment("a2", "referral.pdf", "pdf", true, true, "%PDF-1.4\n%%EOF\n".toByteArray()),
            Attachment("a3", "lab-results.pdf", "pdf", false, true, ByteArray(2048), quarantined = true)
        ),
        7 to mutableListOf()
    )

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                error(exchange, 500, 600, e.toString())
            } finally {
                exchange.close()
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token !in sessions) return error(exchange, 401, 401, "The session is not valid")
        val path = exchange.requestURI.path.trim('/').split('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = exchange.requestBody.readBytes()
        val route = exchange.requestMethod + " " + path.mapIndexed { i, p -> if (i == 1 && path[0] != "user") "{}" else p }.joinToString("/")
        if (route in failing) return error(exchange, 503, 503, "The server is busy")
        when (route) {
            "GET user" -> json(exchange, user)
            "PATCH user/settings" -> {
                val changes = gson.fromJson(String(body), JsonObject::class.java)
                if (changes.get("contactEmailAddress")?.asString?.contains('@') == false) {
                    return error(exchange, 422, 422, "Not an e-mail address")
                }
                changes.entrySet().forEach { (name, value) ->
                    (if (name == "confirmUploadEnabled") user else settings).add(name, value)
                }
                json(exchange, user)
            }
            "PUT user/device" -> { device = gson.fromJson(String(body), Map::class.java); exchange.sendResponseHeaders(204, -1) }
            "POST user/signature" -> { signature = multipart(exchange, body).third; json(exchange, user) }
            "PUT user/security-pin" -> {
                val pin = gson.fromJson(String(body), JsonObject::class.java).get("pin").asString
                if (!pin.matches(Regex("\\d{4,8}"))) return error(exchange, 422, 422, "A PIN has 4 to 8 digits")
                user.addProperty("securityPin", pin)
                json(exchange, user)
            }
            "DELETE user/security-pin" -> { user.add("securityPin", null); json(exchange, user) }
            "POST logout" -> { sessions.remove(token); exchange.sendResponseHeaders(204, -1) }
            "GET tasks/{}/attachments" -> json(exchange, (task(exchange, path[1]) ?: return).map(::describe))
            "POST tasks/{}/attachments" -> {
                val attachments = task(exchange, path[1]) ?: return
                val (name, _, bytes) = multipart(exchange, body)
                val format = name.substringAfterLast('.', "").lowercase()
                val attachment = Attachment(query["id"] ?: "a${System.nanoTime()}", name, format, query["include"] == "true", format == "pdf", bytes)
                attachments.add(attachment)
                json(exchange, describe(attachment))
            }
            "GET attachments/{}/file" -> {
                val attachment = attachment(exchange, path[1]) ?: return
                if (attachment.quarantined) return error(exchange, 409, 26951572, "The file is in quarantine")
                exchange.sendResponseHeaders(200, attachment.bytes.size.toLong())
                exchange.responseBody.write(attachment.bytes)
            }
            "DELETE attachments/{}" -> {
                attachment(exchange, path[1]) ?: return
                tasks.values.forEach { list -> list.removeAll { it.id == path[1] } }
                exchange.sendResponseHeaders(204, -1)
            }
            "PUT attachments/{}/include" -> {
                val attachment = attachment(exchange, path[1]) ?: return
                if (!attachment.includable) return error(exchange, 400, 400, "This file can't be included")
                attachment.include = query["include"] == "true"
                json(exchange, describe(attachment))
            }
            else -> error(exchange, 404, 404, "No such call: $route")
        }
    }

    private fun task(exchange: HttpExchange, id: String): MutableList<Attachment>? =
        tasks[id.toIntOrNull()] ?: null.also { error(exchange, 404, 404, "Task $id not found") }

    private fun attachment(exchange: HttpExchange, id: String): Attachment? =
        tasks.values.flatten().firstOrNull { it.id == id } ?: null.also { error(exchange, 404, 404, "Attachment $id not found") }

    private fun describe(a: Attachment) = mapOf(
        "id" to a.id, "name" to a.name, "format" to a.format, "size" to a.bytes.size,
        "include" to a.include, "includable" to a.includable
    )

    /** The first part of a multipart body: its file name, content type and bytes. */
    private fun multipart(exchange: HttpExchange, body: ByteArray): Triple<String, String?, ByteArray> {
        val boundary = "\r\n--" + exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val text = String(body, Charsets.ISO_8859_1)
        val start = text.indexOf("\r\n\r\n") + 4
        val end = text.indexOf(boundary, start)
        val headers = String(body, 0, start, Charsets.UTF_8)
        val name = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: "file"
        val type = Regex("Content-Type: (\\S+)").find(headers)?.groupValues?.get(1)
        return Triple(name, type, body.copyOfRange(start, end))
    }

    private fun json(exchange: HttpExchange, value: Any) {
        val bytes = gson.toJson(value).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun error(exchange: HttpExchange, status: Int, code: Int, message: String) {
        val bytes = gson.toJson(mapOf("code" to code, "message" to message)).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        /** A small blue square as PNG bytes. */
        fun png(): ByteArray {
            val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, 0x1E88E5)
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer(args.firstOrNull()?.toInt() ?: 8089).start()
            println("Stub server on ${server.url}")
        }
    }
}
