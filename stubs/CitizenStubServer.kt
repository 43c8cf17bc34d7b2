// Stand-in for the citizen API server that the app's CitizenApi calls, which can't be had here: a
// small working server over the citizens in stubs/citizens.json. Login issues a token, every other
// call needs that citizen's token in X-Citizen-Token, and logout ends it. Run it as the README says.
package stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class CitizenStubServer(port: Int = 0, dataFile: File = File("stubs/citizens.json")) {
    private val citizens: List<JsonObject> =
        Json.parseToJsonElement(dataFile.readText()).jsonObject.getValue("citizens").jsonArray.map { it.jsonObject }
    private val tokens = ConcurrentHashMap<String, Int>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The base URL to give the app's API setting. */
    val url: String get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/api/citizen/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun JsonObject.record() = getValue("record").jsonObject
    private fun JsonObject.field(name: String) = record()[name]?.jsonPrimitive?.content

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/api/citizen/").split("/")
        if (ex.requestMethod == "POST" && path == listOf("login")) return login(ex)
        val token = ex.requestHeaders.getFirst("X-Citizen-Token")
        val id = path[0].toIntOrNull()
        if (id == null || token == null || tokens[token] != id) {
            return send(ex, 401, error("Your session has ended. Please log in again."))
        }
        val citizen = citizens.first { it.record().getValue("id").jsonPrimitive.int == id }
        when ("${ex.requestMethod} ${path.drop(1).joinToString("/")}") {
            "GET record" -> send(ex, 200, citizen.record())
            "GET advisories" -> send(ex, 200, citizen.getValue("advisories"))
            "GET qr.png" -> send(ex, 200, qrPng(citizen.field("citizenCode")!!), "image/png")
            "POST logout" -> {
                tokens.remove(token)
                send(ex, 200, JsonObject(emptyMap()))
            }
            else -> send(ex, 404, error("Not found"))
        }
    }

    private fun login(ex: HttpExchange) {
        val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
        val code = body["citizenCode"]?.jsonPrimitive?.content
        val pin = body["pin"]?.jsonPrimitive?.content
        val citizen = citizens.firstOrNull { it.field("citizenCode") == code && it["pin"]?.jsonPrimitive?.content == pin }
            ?: return send(ex, 401, error("Wrong citizen code or PIN."))
        val id = citizen.record().getValue("id").jsonPrimitive.int
        val token = UUID.randomUUID().toString()
        tokens[token] = id
        send(ex, 200, buildJsonObject {
            put("citizenId", id)
            put("token", token)
            put("fullName", citizen.field("fullName"))
            put("expiresAt", Instant.now().plus(8, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString())
        })
    }

    private fun error(message: String) = JsonObject(mapOf("error" to JsonPrimitive(message)))

    private fun qrPng(text: String): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_BYTE_BINARY)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun send(ex: HttpExchange, status: Int, json: JsonElement) =
        send(ex, status, json.toString().encodeToByteArray(), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

/** Serves on this machine's loopback, on port 8080 or -Dstub.port. */
fun main() {
    val server = CitizenStubServer(System.getProperty("stub.port", "8080").toInt())
    println("Citizen API stub serving at ${server.url}")
}
