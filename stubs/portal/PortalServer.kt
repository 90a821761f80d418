/*
 * Stand-in for the company's portal server, which can't be had here: HTTP and routing (JDK HttpServer,
 * Gson) for every /api/mobile path data/PortalApi calls, plus document files at /files/<id>/<name>.
 * Tests: PortalServer.start() / baseUrl / stop(). By hand: mvn -q test-compile exec:java
 * -Dexec.mainClass=stubs.portal.PortalServerKt -Dexec.classpathScope=test -Dportal.port=8080
 */
package stubs.portal

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class PortalServer private constructor(private val http: HttpServer, private val state: PortalState) {
    val baseUrl = "http://127.0.0.1:${http.address.port}"

    fun stop() = http.stop(0)

    fun accounts() = state.accounts()

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

    private fun handle(x: HttpExchange) = x.use {
        val path = x.requestURI.path
        try {
            if (path.startsWith("/files/") && x.requestMethod == "GET") {
                val (id, name) = path.removePrefix("/files/").split('/', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                send(x, 200, "text/plain; charset=utf-8", state.file(id, name) ?: fail("Documento no encontrado", 404))
            } else {
                send(x, 200, route(x, path.removePrefix("/api/mobile/").takeIf { it != path } ?: fail("Ruta no encontrada", 404)))
            }
        } catch (f: Fail) {
            send(x, f.status, mapOf("error" to f.message))
        } catch (e: Exception) {
            e.printStackTrace()
            send(x, 500, mapOf("error" to "Error interno del servidor"))
        }
    }

    private fun send(x: HttpExchange, status: Int, json: Any) =
        send(x, status, "application/json; charset=utf-8", gson.toJson(json).toByteArray())

    private fun send(x: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        x.responseHeaders.set("Content-Type", type)
        x.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        x.responseBody.use { it.write(bytes) }
    }

    private fun route(x: HttpExchange, path: String): Any {
        val parts = path.trim('/').split('/')
        val q = x.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }
        val text = x.requestBody.readBytes().toString(Charsets.UTF_8)
        val b = if (text.isBlank()) JsonObject()
        else runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: fail("Petición no válida")
        var arg = ""
        // Matches the method and the path segments; a "*" segment is captured in arg.
        fun at(method: String, pattern: String): Boolean {
            val p = pattern.split('/')
            if (method != x.requestMethod || p.size != parts.size || p.indices.any { p[it] != "*" && p[it] != parts[it] }) return false
            p.indexOf("*").takeIf { it >= 0 }?.let { arg = parts[it] }
            return true
        }
        val s = state
        if (at("POST", "auth/login")) return s.login(b)
        if (at("POST", "auth/microsoft")) return s.loginMicrosoft(b)
        val me = s.authenticate(x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim())
        return when {
            at("GET", "profile") -> s.profile(me)
            at("POST", "profile") -> s.changePassword(me, b)
            at("GET", "attendance/today") -> s.today(me)
            at("GET", "attendance/week") -> s.week(me)
            at("POST", "attendance/checkin") -> s.clock(me, b, checkIn = true)
            at("POST", "attendance/checkout") -> s.clock(me, b, checkIn = false)
            at("GET", "leave") -> s.leaves(me, q["includeTeam"] != "false")
            at("POST", "leave") -> s.submitLeave(me, b)
            at("GET", "leave/types") -> s.leaveTypes()
            at("GET", "leave/balance") -> mapOf("balances" to s.balances(me, q["year"]))
            at("GET", "leave/team") -> s.leaveCalendar(me, q["month"], q["scope"])
            at("POST", "leave/review") -> s.review(me, b)
            at("POST", "leave/*") -> s.updateLeave(me, arg, b)
            at("GET", "remote/month") -> s.remoteMonth(me, q["year"], q["month"], q["employeeId"])
            at("POST", "remote/save") -> s.saveRemote(me, b)
            at("GET", "remote/team") -> s.remoteTeam(me, q["year"], q["month"], q["scope"])
            at("GET", "documents") -> s.documents(me)
            at("GET", "documents/*") -> s.documentUrl(me, arg, q["type"], "http://" + (x.requestHeaders.getFirst("Host") ?: baseUrl.removePrefix("http://")))
            at("GET", "imputaciones") -> s.imputations(me)
            at("POST", "imputaciones") -> s.addImputation(me, b)
            at("DELETE", "imputaciones/*") -> s.deleteImputation(me, arg)
            at("GET", "reports") -> s.report(me, q)
            at("GET", "parking") -> s.parking(me)
            at("POST", "parking") || at("POST", "parking/notifications/read") -> s.markRead(me, b)
            at("POST", "parking/book") -> s.book(me, b)
            at("DELETE", "parking/request/*") -> s.cancelBooking(me, arg)
            at("POST", "parking/offer") -> s.offer(me, b)
            at("DELETE", "parking/offer/*") -> s.revokeOffer(me, arg)
            at("GET", "chat") -> s.conversations(me)
            at("POST", "chat") -> s.createConversation(me, b)
            at("GET", "chat/employees") -> s.chatEmployees(me, q["q"])
            at("GET", "chat/*") -> s.messages(me, arg)
            at("POST", "chat/*") -> s.send(me, arg, b)
            at("GET", "objetivos") -> s.objectives(me)
            at("GET", "horario/month") -> s.scheduleMonth(me, q["month"])
            at("GET", "help") -> s.help()
            else -> fail("Ruta no encontrada", 404)
        }
    }

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    companion object {
        /** Binds 127.0.0.1 (port 0 picks a free one) with fresh state seeded from the file. */
        fun start(port: Int = 0): PortalServer {
            val state = PortalState.load(System.getProperty("portal.seed", "stubs/portal/seed.json"))
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val server = PortalServer(http, state)
            // No executor: requests run one at a time on the server's thread, so the state needs no locks.
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }
    }
}

fun main() {
    val portal = PortalServer.start(System.getProperty("portal.port")?.toIntOrNull() ?: 8080)
    println("Portal stand-in running. Server address for the app's login screen: ${portal.baseUrl}")
    println("Seeded accounts (email / password):")
    portal.accounts().forEach { println("  $it") }
    Thread.currentThread().join()
}
