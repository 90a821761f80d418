/*
 * Tests PortalApi's parsing and request bodies against a MockWebServer. Each test enqueues canned
 * replies with reply, makes its calls in order, and inspects what was sent with takeRequest, which
 * returns requests in the order they arrived. Replies are served first in, first out, so each one
 * must be enqueued before the call that consumes it. failure turns a thrown exception into its
 * message, so error texts can be compared.
 */
package com.jalvinor.espacio.data

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The parsing and request rules of PortalApi, against a local HTTP server. */
class PortalApiTest {
    /**
     * Started at construction so the client below can take its URL; JUnit builds a fresh instance,
     * and so a fresh server, for each test.
     */
    private val server = MockWebServer().apply { start() }
    private val api = PortalApi(server.url("/").toString(), "tok")

    @After fun stop() = server.shutdown()

    /**
     * The status defaults to 200.
     */
    private fun reply(json: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(json))

    /**
     * Returns null when the block completes without throwing.
     */
    private fun failure(block: suspend () -> Unit): String? =
        runCatching { runBlocking { block() } }.exceptionOrNull()?.message

    /**
     * authProvider is the field dropped in the last case of employeeRequiredFieldsAndDefaults,
     * whose parsing then fails.
     */
    private val employee = """{"id":"e1","displayName":"Ana","email":"a@x","appRole":"EMPLOYEE","authProvider":"local"}"""

    @Test fun employeeRequiredFieldsAndDefaults() {
        reply("""{"employee":$employee}""")
        val ana = runBlocking { api.getProfile() }
        // With no flags in the JSON, canEditAttendance and receivesNotifications default to true,
        // the other flags to false, and directReports to 0.
        assertTrue(ana.canEditAttendance && ana.receivesNotifications)
        assertFalse(ana.trackRemoteWork || ana.isPromoterFFIO || ana.capabilities.canAccessParking)
        assertEquals(0, ana.counts.directReports)
        val flags = ""","canEditAttendance":false,"counts":{"directReports":3},"capabilities":{"canAccessParking":true}}"""
        // dropLast(1) removes the closing brace, so flags adds its fields to the same employee
        // object and closes it.
        reply("""{"employee":${employee.dropLast(1)}$flags}""")
        val edited = runBlocking { api.getProfile() }
        assertFalse(edited.canEditAttendance)
        assertEquals(3, edited.counts.directReports)
        assertTrue(edited.capabilities.canAccessParking)
        reply("""{"employee":{"id":"e1","displayName":"Ana","email":"a@x","appRole":"EMPLOYEE"}}""")
        assertTrue(failure { api.getProfile() } != null)
    }

    @Test fun quotedBodiesAndBearerOnlyWhenAuthenticated() {
        reply("""{"token":"t","employee":$employee}""")
        // The email and password hold a quote, a backslash and a newline, which must arrive
        // escaped in the JSON body.
        runBlocking { PortalApi(server.url("/").toString(), "tok").login("a\"b\\c", "x\ny") }
        val login = server.takeRequest()
        assertEquals("""{"email":"a\"b\\c","password":"x\ny"}""", login.body.readUtf8())
        // Login sends no Authorization header even from a client that holds a token, while
        // sendMessage below does send one.
        assertNull(login.getHeader("Authorization"))
        reply("{}")
        runBlocking { api.sendMessage("c1", "hola") }
        assertEquals("Bearer tok", server.takeRequest().getHeader("Authorization"))
    }

    @Test fun failedCallsCarryServerErrorOrStatus() {
        reply("""{"error":"Saldo insuficiente"}""", 400)
        // A 400 reply with an error field yields that text as the exception message.
        assertEquals("Saldo insuficiente", failure { api.submitLeave("t", "2026-01-01", "2026-01-02", "") })
        reply("", 404)
        // An empty 404 body falls back to "HTTP " followed by the status code.
        assertEquals("HTTP 404", failure { api.deleteImputation("x") })
    }

    @Test fun optionalFieldsAreLeftOutOfBodies() {
        // One empty reply for each of the four calls below.
        repeat(4) { reply("{}") }
        runBlocking {
            api.checkIn()
            // Coordinates and accuracy are sent only when given; 12f is written as 12.0.
            api.checkIn(40.5, -3.7, 12f)
            // The blank and null trailing arguments are left out of the body, and so is the empty
            // one in bookParking, while reason "r" is kept.
            api.submitLeave("t", "2026-01-01", "2026-01-01", "r", " ", null)
            api.bookParking("s", "2026-01-01", "MEDIUM", "")
        }
        assertEquals("{}", server.takeRequest().body.readUtf8())
        assertEquals("""{"latitude":40.5,"longitude":-3.7,"accuracy":12.0}""", server.takeRequest().body.readUtf8())
        assertEquals("""{"absenceTypeId":"t","startDate":"2026-01-01","endDate":"2026-01-01","reason":"r"}""", server.takeRequest().body.readUtf8())
        assertEquals("""{"spaceId":"s","date":"2026-01-01","carSize":"MEDIUM"}""", server.takeRequest().body.readUtf8())
    }

    @Test fun leaveTeamListsFoldManagerIntoLevelTwo() {
        val item = """"status":"PENDING","startDate":"2026-01-01","endDate":"2026-01-02","typeName":"Vacaciones""""
        reply("""{"requests":[],"team":{"pendingApprovals":[{"id":"p","employeeName":"Luis",$item}],
            "level2Approvals":[{"id":"l","managerName":"M",$item}]}}""")
        // getLeaves returns three lists: the user's own requests, the pending approvals and the
        // second-level approvals.
        val (mine, pending, level2) = runBlocking { api.getLeaves() }
        assertTrue(mine.isEmpty())
        assertEquals("Luis" to "Vacaciones", pending.single().employeeName to pending.single().absenceTypeName)
        // This second-level item has no employeeName, so the name becomes "Empleado" followed by "
        // · Responsable: " and the manager name.
        assertEquals("Empleado · Responsable: M", level2.single().employeeName)
    }

    @Test fun teamTreesFlattenDepthFirst() {
        reply("""{"members":[{"id":"a","displayName":"A","days":[{"date":"d1","leaveType":"VAC"},{"date":"d2"}],
            "directReports":[{"id":"b","displayName":"B","directReports":[{"id":"c","displayName":"C"}]}]},
            {"id":"d","displayName":"D"}]}""")
        val members = runBlocking { api.getLeaveTeamCalendar("2026-01") }
        // Members are flattened depth first, with depth as the nesting level: a at 0, its report b
        // at 1, b's report c at 2, then the next root d at 0.
        assertEquals(listOf("a" to 0, "b" to 1, "c" to 2, "d" to 0), members.map { it.id to it.depth })
        // Only d1 has a leaveType, so a counts one day with leave, and directReportCount counts
        // only b, not b's report c.
        assertEquals(1, members[0].daysWithLeave)
        assertEquals(1, members[0].directReportCount)
        reply("""{"data":{"roots":[{"employeeId":"a","displayName":"A","officeDays":2,
            "directReports":[{"employeeId":"b","displayName":"B"}]}]}}""")
        val remote = runBlocking { api.getRemoteTeam(2026, 1) }
        // The remote team reply nests its roots under data and is flattened the same way.
        assertEquals(listOf("a" to 0, "b" to 1), remote.map { it.employeeId to it.depth })
        assertEquals(2, remote[0].officeDays)
    }
}
