/*
 * Stand-in for the company's portal server, which can't be had here: the in-memory model and rules
 * behind every call of data/PortalApi, seeded from seed.json. Each call returns its response as maps
 * and lists for Gson, or throws Fail (a 4xx status and the Spanish text the app shows).
 */
package stubs.portal

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.security.SecureRandom
import java.time.*
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlin.math.*

class Fail(val status: Int, message: String) : RuntimeException(message)

fun fail(message: String, status: Int = 400): Nothing = throw Fail(status, message)

fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

fun JsonObject.num(key: String): Double? = get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble

fun JsonObject.strings(key: String): List<String> =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { e -> e.takeIf { it.isJsonPrimitive }?.asString }.orEmpty()

// Seed shapes. Every field has a default, so Gson builds them through the no-argument constructor.
class Named(val id: String = "", val name: String = "")
class Site(val id: String = "", val code: String = "", val name: String = "", val timezone: String = "Europe/Madrid",
    val latitude: Double = 0.0, val longitude: Double = 0.0, val radiusMeters: Double = 300.0)
class Schedule(val centre: String = "", val week: List<String> = emptyList())
class Employee(
    val id: String = "", val email: String = "", var password: String? = null, val authProvider: String = "local",
    val displayName: String = "", val jobTitle: String? = null, val managerId: String? = null, val appRole: String = "EMPLOYEE",
    val employeeStatus: String = "ACTIVE", val departmentId: String = "", val legalEntityId: String = "",
    val officeSiteId: String = "", val hrEmployeeId: String? = null, val schedule: String = "", val projectIds: List<String> = emptyList(),
    val trackRemoteWork: Boolean = false, val requiresLocation: Boolean = false, val canManageProjects: Boolean = false,
    val canAccessFieldForce: Boolean = false, val isPromoterFFIO: Boolean = false, val canEditAttendance: Boolean = true,
    val receivesNotifications: Boolean = true, val isAdminOrHr: Boolean = false, val canAccessReports: Boolean = false,
    val canAccessParking: Boolean = false, val canAccessImputations: Boolean = false,
)
class LeaveType(val id: String = "", val code: String = "", val name: String = "", val daysPerYear: Int? = null,
    val countByHours: Boolean = false, val requiresCertificate: Boolean = false, val minDays: Int? = null,
    val secondLevel: Boolean = false)
class Project(val id: String = "", val name: String = "", val code: String? = null, val parentName: String? = null)
class Space(val id: String = "", val code: String = "", val description: String? = null, val simpleCapacity: Int = 0,
    val unitCapacity: Int = 0, val blockedSlots: Int = 0, val blockReason: String? = null)
class Assignment(val id: String = "", val spaceId: String = "", val employeeId: String = "", val carSize: String = "MEDIUM")
class Notice(val id: String = "", val employeeId: String = "", val type: String = "", val message: String = "",
    val createdAt: String = "", var isRead: Boolean = false)
class Document(val id: String = "", val group: String = "", val ownerId: String = "", val title: String = "",
    val documentType: String = "", val documentDate: String = "", val fileName: String = "", val content: String = "")
class Objective(val employeeId: String = "", val mes: String = "", val totalObj: Int = 0, val totalVentas: Int = 0)
class HelpTopic(val id: String = "", val label: String = "", val category: String = "", val summary: String = "",
    val bullets: List<String> = emptyList())
class Seed(
    val legalEntities: List<Named> = emptyList(), val departments: List<Named> = emptyList(), val officeSites: List<Site> = emptyList(),
    val schedules: Map<String, Schedule> = emptyMap(), val employees: List<Employee> = emptyList(),
    val holidays: Map<String, String> = emptyMap(), val leaveTypes: List<LeaveType> = emptyList(),
    val projects: List<Project> = emptyList(), val parkingSpaces: List<Space> = emptyList(),
    val parkingAssignments: List<Assignment> = emptyList(), val notifications: List<Notice> = emptyList(),
    val documents: List<Document> = emptyList(), val objectives: List<Objective> = emptyList(),
    val helpTopics: List<HelpTopic> = emptyList(),
)

// What the app creates.
class Segment(val id: String, val employeeId: String, val startAt: LocalDateTime, val endAt: LocalDateTime,
    val startLocation: List<Double>?, val endLocation: List<Double>?) {
    val minutes = Duration.between(startAt, endAt).toMinutes().toInt()
}
class OpenEntry(val startAt: LocalDateTime, val location: List<Double>?)
class Leave(val id: String, val employeeId: String, val type: LeaveType, val start: LocalDate, val end: LocalDate,
    val startTime: String?, val endTime: String?, val reason: String, val days: Double) {
    var status = "PENDING"
    var level = 1
    var firstApproverId: String? = null
    var reviewerNotes: String? = null
}
class Imputation(val id: String, val employeeId: String, val project: Project, val date: LocalDate, val minutes: Int, val notes: String)
class Booking(val id: String, val employeeId: String, val space: Space, val date: LocalDate, val carSize: String,
    val notes: String?, val offerId: String?) {
    var status = "CONFIRMED"
}
class Offer(val id: String, val assignment: Assignment, val date: LocalDate, val notes: String?)
class Conversation(val id: String, val type: String, val name: String?, val participants: List<String>) {
    var lastActivity = System.nanoTime()
}
class Message(val id: String, val conversationId: String, val senderId: String, val content: String, val createdAt: String) {
    val readBy = mutableSetOf(senderId)
}

private val ACTIVE = setOf("PENDING", "APPROVED", "CANCEL_REQUESTED")
private val USED = setOf("APPROVED", "CANCEL_REQUESTED")
private val CAR_WEIGHTS = mapOf("SMALL" to 0.5, "MEDIUM" to 1.0, "LARGE" to 1.5)
private val HHMM = DateTimeFormatter.ofPattern("HH:mm")
private val DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy")
private val MONTH_LABEL = DateTimeFormatter.ofPattern("LLLL yyyy", Locale.forLanguageTag("es"))

private fun now() = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS)
private fun iso(t: LocalDateTime) = t.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
private fun date(s: String?) = runCatching { LocalDate.parse(s) }.getOrNull() ?: fail("Fecha no válida")
private fun time(s: String?) = runCatching { LocalTime.parse(s) }.getOrNull() ?: fail("Indica la hora de inicio y de fin")
private fun month(s: String?) = runCatching { YearMonth.parse(s) }.getOrNull() ?: fail("Mes no válido")
private fun month(year: String?, month: String?) =
    runCatching { YearMonth.of(year!!.toInt(), month!!.toInt()) }.getOrNull() ?: fail("Mes no válido")
private fun daysOf(m: YearMonth) = (1..m.lengthOfMonth()).map { m.atDay(it) }

private fun meters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val a = sin(Math.toRadians(lat2 - lat1) / 2).pow(2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lon2 - lon1) / 2).pow(2)
    return 6_371_000 * 2 * asin(sqrt(a))
}

// Hours as typed: "1.5", "1,5", "2" or "1:30"; null when empty, invalid, not above 0 or above 24 h.
private fun durationMinutes(text: String?): Int? {
    val t = text.orEmpty().trim()
    val minutes = Regex("""(\d{1,2}):([0-5]\d)""").matchEntire(t)?.destructured?.let { (h, m) -> h.toLong() * 60 + m.toLong() }
        ?: Regex("""\d*[.,]?\d+""").matchEntire(t)?.let { Math.round(t.replace(',', '.').toDouble() * 60) }
    return minutes?.takeIf { it in 1..1440 }?.toInt()
}

class PortalState(seed: Seed) {
    private val legalEntities = seed.legalEntities.associateBy { it.id }
    private val departments = seed.departments.associateBy { it.id }
    private val sites = seed.officeSites.associateBy { it.id }
    private val schedules = seed.schedules
    private val employees = seed.employees.associateBy { it.id }
    private val holidays = seed.holidays.mapKeys { LocalDate.parse(it.key) }
    private val leaveTypes = seed.leaveTypes.associateBy { it.id }
    private val projects = seed.projects.associateBy { it.id }
    private val spaces = seed.parkingSpaces.associateBy { it.id }
    private val assignments = seed.parkingAssignments
    private val documents = seed.documents
    private val objectives = seed.objectives
    private val help = seed.helpTopics

    private val tokens = mutableMapOf<String, String>()
    private val openEntries = mutableMapOf<String, OpenEntry>()
    private val segments = mutableListOf<Segment>()
    private val leaves = mutableListOf<Leave>()
    private val remote = mutableMapOf<Pair<String, LocalDate>, String>()
    private val imputations = mutableListOf<Imputation>()
    private val bookings = mutableListOf<Booking>()
    private val offers = mutableListOf<Offer>()
    private val notices = seed.notifications.toMutableList()
    private val conversations = mutableListOf<Conversation>()
    private val messages = mutableListOf<Message>()
    private val random = SecureRandom()
    private var seq = 100

    private fun newId(prefix: String) = "$prefix-${++seq}"
    private fun reports(e: Employee) = employees.values.filter { it.managerId == e.id }
    private fun peers(e: Employee) = employees.values.filter { it.managerId == e.managerId }
    private fun workingDay(d: LocalDate) = d.dayOfWeek.value <= 5 && d !in holidays

    fun accounts() = employees.values.map { "${it.email} / ${it.password ?: "(Microsoft 365)"}  ${it.displayName}, ${it.appRole}" }

    // ---- Sessions and profile

    fun login(b: JsonObject): Any {
        val e = employees.values.find { it.email.equals(b.str("email")?.trim(), ignoreCase = true) }
        if (e?.authProvider == "microsoft") fail("Esta cuenta usa Microsoft 365: entra con el botón de Microsoft", 401)
        if (e?.password == null || e.password != b.str("password")) fail("Credenciales incorrectas", 401)
        return session(e)
    }

    fun loginMicrosoft(b: JsonObject): Any {
        val email = b.str("accessToken")?.takeIf { it.startsWith("msal-stub:") }?.removePrefix("msal-stub:")
        val e = employees.values.find { it.authProvider == "microsoft" && it.email.equals(email, ignoreCase = true) }
            ?: fail("No hay ninguna cuenta de Microsoft 365 para este usuario", 401)
        return session(e)
    }

    private fun session(e: Employee): Any {
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = e.id
        return mapOf("token" to token, "employee" to employeeJson(e))
    }

    fun authenticate(token: String?): Employee = tokens[token]?.let(employees::get) ?: fail("Sesión no válida", 401)

    fun profile(e: Employee) = mapOf("employee" to employeeJson(e))

    private fun employeeJson(e: Employee): Map<String, Any?> {
        val site = sites.getValue(e.officeSiteId)
        val reports = reports(e).size
        return mapOf(
            "id" to e.id, "displayName" to e.displayName, "email" to e.email, "appRole" to e.appRole,
            "authProvider" to e.authProvider, "employeeStatus" to e.employeeStatus, "trackRemoteWork" to e.trackRemoteWork,
            "requiresLocation" to e.requiresLocation, "canManageProjects" to e.canManageProjects,
            "canAccessFieldForce" to e.canAccessFieldForce, "isPromoterFFIO" to e.isPromoterFFIO,
            "canEditAttendance" to e.canEditAttendance, "receivesNotifications" to e.receivesNotifications,
            "hrEmployeeId" to e.hrEmployeeId, "managerId" to e.managerId, "department" to departments[e.departmentId]?.name,
            "jobTitle" to e.jobTitle, "officeSiteId" to site.id,
            "officeSite" to mapOf("id" to site.id, "code" to site.code, "name" to site.name, "timezone" to site.timezone),
            "departmentRef" to departments[e.departmentId], "legalEntity" to legalEntities[e.legalEntityId],
            "counts" to mapOf("directReports" to reports, "projectAssignments" to e.projectIds.size),
            "capabilities" to mapOf(
                "isAdminOrHr" to e.isAdminOrHr, "isManager" to (reports > 0), "canAccessReports" to e.canAccessReports,
                "canAccessParking" to e.canAccessParking, "canAccessImputations" to e.canAccessImputations,
            ),
        )
    }

    fun changePassword(e: Employee, b: JsonObject): Any {
        if (e.authProvider == "microsoft") fail("Tu cuenta usa Microsoft 365: la contraseña se cambia en Microsoft")
        if (e.password != b.str("currentPassword")) fail("La contraseña actual no es correcta")
        val password = b.str("newPassword").orEmpty()
        if (password.length < 6) fail("La nueva contraseña debe tener al menos 6 caracteres")
        e.password = password
        return mapOf("ok" to true)
    }

    // ---- Schedule and attendance

    private fun shifts(e: Employee, d: LocalDate): List<List<String>> =
        if (d in holidays) emptyList()
        else schedules[e.schedule]?.week?.getOrNull(d.dayOfWeek.value - 1).orEmpty().split(' ').filter { it.isNotBlank() }.map { it.split('-') }

    private fun targetMinutes(e: Employee, d: LocalDate) =
        shifts(e, d).sumOf { (from, to) -> Duration.between(LocalTime.parse(from), LocalTime.parse(to)).toMinutes().toInt() }

    private fun scheduleDay(e: Employee, d: LocalDate): Map<String, Any?> {
        val s = shifts(e, d)
        return mapOf(
            "fecha" to d.toString(), "nombreCentro" to schedules[e.schedule]?.centre.orEmpty(),
            "inicioManana" to s.getOrNull(0)?.get(0), "finManana" to s.getOrNull(0)?.get(1),
            "inicioTarde" to s.getOrNull(1)?.get(0), "finTarde" to s.getOrNull(1)?.get(1),
            "horasTeoricas" to String.format(Locale.ROOT, "%.1f", targetMinutes(e, d) / 60.0),
        )
    }

    fun scheduleMonth(e: Employee, month: String?) = mapOf("days" to daysOf(month(month)).map { scheduleDay(e, it) })

    private fun segmentsOf(e: Employee, d: LocalDate) = segments.filter { it.employeeId == e.id && it.startAt.toLocalDate() == d }
    private fun workMinutes(e: Employee, d: LocalDate) = segmentsOf(e, d).sumOf { it.minutes }
    private fun segmentsJson(e: Employee, d: LocalDate) = segmentsOf(e, d).map {
        mapOf("id" to it.id, "segmentType" to "WORK", "startAt" to iso(it.startAt), "endAt" to iso(it.endAt), "durationMinutes" to it.minutes)
    }

    fun today(e: Employee): Any {
        val d = LocalDate.now()
        return mapOf(
            "date" to d.toString(), "openEntry" to openEntries[e.id]?.let { mapOf("startAt" to iso(it.startAt)) },
            "totalWorkMinutes" to workMinutes(e, d), "targetMinutes" to targetMinutes(e, d), "holidayName" to holidays[d],
            "requiresLocation" to e.requiresLocation, "canEditAttendance" to e.canEditAttendance, "isPromoterFFIO" to e.isPromoterFFIO,
            "horarioHoy" to scheduleDay(e, d).takeIf { shifts(e, d).isNotEmpty() }, "segments" to segmentsJson(e, d),
        )
    }

    fun week(e: Employee): Any {
        val monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        return mapOf("weekStart" to monday.toString(), "days" to (0L..6L).map(monday::plusDays).map { d ->
            mapOf("date" to d.toString(), "isoWeekday" to d.dayOfWeek.value, "workMinutes" to workMinutes(e, d), "segments" to segmentsJson(e, d))
        })
    }

    fun clock(e: Employee, b: JsonObject, checkIn: Boolean): Any {
        if (!e.canEditAttendance) fail("No tienes permiso para fichar", 403)
        val open = openEntries[e.id]
        if (checkIn && open != null) fail("Ya tienes una entrada abierta", 409)
        if (!checkIn && open == null) fail("No tienes ninguna entrada abierta", 409)
        val location = location(e, b)
        val t = now()
        if (open == null) openEntries[e.id] = OpenEntry(t, location)
        else segments += Segment(newId("seg"), e.id, open.startAt, t, open.location, location).also { openEntries.remove(e.id) }
        return mapOf("effectiveTime" to t.format(HHMM))
    }

    private fun location(e: Employee, b: JsonObject): List<Double>? {
        val lat = b.num("latitude")
        val lon = b.num("longitude")
        if (lat == null || lon == null) return if (e.requiresLocation) fail("Se requiere la ubicación para fichar") else null
        val site = sites.getValue(e.officeSiteId)
        if (e.requiresLocation && meters(lat, lon, site.latitude, site.longitude) > site.radiusMeters)
            fail("Estás demasiado lejos de tu oficina para fichar")
        return listOf(lat, lon)
    }

    // ---- Leave

    fun leaveTypes() = mapOf("types" to leaveTypes.values)

    private fun balance(e: Employee, t: LeaveType, year: Int): Map<String, Any?> {
        val mine = leaves.filter { it.employeeId == e.id && it.type == t && it.start.year == year }
        val used = mine.filter { it.status in USED }.sumOf { it.days }
        val pending = mine.filter { it.status == "PENDING" }.sumOf { it.days }
        val granted = t.daysPerYear?.toDouble()
        return mapOf(
            "absenceTypeId" to t.id, "name" to t.name, "code" to t.code, "grantedDays" to granted,
            "usedDays" to used, "pendingDays" to pending, "availableDays" to granted?.minus(used + pending),
        )
    }

    fun balances(e: Employee, year: String?): Any {
        val y = year?.toIntOrNull() ?: fail("Año no válido")
        return leaveTypes.values.map { balance(e, it, y) }
    }

    fun submitLeave(e: Employee, b: JsonObject): Any {
        val type = leaveTypes[b.str("absenceTypeId")] ?: fail("Tipo de ausencia no válido")
        val start = date(b.str("startDate"))
        val end = date(b.str("endDate"))
        if (end < start) fail("La fecha de fin es anterior a la de inicio")
        val from = if (type.countByHours) time(b.str("startTime")) else null
        val to = if (type.countByHours) time(b.str("endTime")) else null
        if (from != null && to != null && to <= from) fail("La hora de fin debe ser posterior a la de inicio")
        val perDay = if (from != null && to != null) Duration.between(from, to).toMinutes() / 480.0 else 1.0
        val days = generateSequence(start) { it.plusDays(1) }.takeWhile { it <= end }.count(::workingDay) * perDay
        if (days == 0.0) fail("Las fechas no incluyen ningún día laborable")
        if (leaves.any { it.employeeId == e.id && it.status in ACTIVE && it.start <= end && start <= it.end })
            fail("Ya tienes una solicitud en esas fechas", 409)
        val available = balance(e, type, start.year)["availableDays"] as Double?
        if (available != null && days > available) fail("Saldo insuficiente")
        val leave = Leave(newId("leave"), e.id, type, start, end, from?.format(HHMM), to?.format(HHMM), b.str("reason").orEmpty(), days)
        leaves += leave
        return mapOf("id" to leave.id, "status" to leave.status)
    }

    // The one who must act now: the first-level approver's manager at the second level, else the owner's manager.
    private fun reviewerId(l: Leave) =
        employees[if (l.status == "PENDING" && l.level == 2) l.firstApproverId else l.employeeId]?.managerId

    fun leaves(e: Employee, includeTeam: Boolean): Any {
        fun item(l: Leave) = mapOf("id" to l.id, "status" to l.status, "startDate" to l.start.toString(), "endDate" to l.end.toString())
        val own = leaves.filter { it.employeeId == e.id }.sortedByDescending { it.start }.map {
            item(it) + mapOf("startTime" to it.startTime, "endTime" to it.endTime, "reason" to it.reason, "reviewerNotes" to it.reviewerNotes,
                "absenceType" to mapOf("id" to it.type.id, "name" to it.type.name, "code" to it.type.code))
        }
        fun teamItem(l: Leave) = item(l) + mapOf("employeeName" to employees[l.employeeId]?.displayName, "typeName" to l.type.name)
        val waiting = leaves.filter { reviewerId(it) == e.id }
        val team = mapOf(
            "pendingApprovals" to waiting.filter { it.status == "CANCEL_REQUESTED" || it.status == "PENDING" && it.level == 1 }.map(::teamItem),
            "level2Approvals" to waiting.filter { it.status == "PENDING" && it.level == 2 }
                .map { teamItem(it) + ("managerName" to employees[it.firstApproverId]?.displayName) },
        )
        return mapOf("requests" to own, "team" to team.takeIf { includeTeam })
    }

    fun review(e: Employee, b: JsonObject): Any {
        val l = leaves.find { it.id == b.str("requestId") } ?: fail("Solicitud no encontrada", 404)
        val approve = when (b.str("decision")) {
            "APPROVED" -> true
            "REJECTED" -> false
            else -> fail("Decisión no válida")
        }
        if (l.status != "PENDING" && l.status != "CANCEL_REQUESTED") fail("La solicitud ya no está pendiente", 409)
        if (reviewerId(l) != e.id) fail("No te corresponde revisar esta solicitud", 403)
        l.status = when {
            l.status == "CANCEL_REQUESTED" -> if (approve) "CANCELLED" else "APPROVED"
            !approve -> "REJECTED"
            // With no one above the first approver, the first approval is final.
            l.level == 1 && l.type.secondLevel && e.managerId != null -> "PENDING".also { l.level = 2; l.firstApproverId = e.id }
            else -> "APPROVED"
        }
        b.str("reviewerNotes")?.takeIf { it.isNotBlank() }?.let { l.reviewerNotes = it }
        return mapOf("id" to l.id, "status" to l.status)
    }

    fun updateLeave(e: Employee, id: String, b: JsonObject): Any {
        val l = leaves.find { it.id == id && it.employeeId == e.id } ?: fail("Solicitud no encontrada", 404)
        l.status = when (b.str("action")) {
            "CANCELLED" -> if (l.status == "PENDING") "CANCELLED" else fail("Solo se pueden anular solicitudes pendientes", 409)
            "CANCEL_REQUESTED" -> if (l.status == "APPROVED") "CANCEL_REQUESTED" else fail("Solo se puede pedir la anulación de una solicitud aprobada", 409)
            else -> fail("Acción no válida")
        }
        return mapOf("id" to l.id, "status" to l.status)
    }

    private fun leaveOn(e: Employee, d: LocalDate, statuses: Set<String>) =
        if (!workingDay(d)) null else leaves.find { it.employeeId == e.id && it.status in statuses && d in it.start..it.end }

    // hierarchy: the caller as the root with reports nested under "directReports"; peers: the manager's reports, flat.
    private fun team(e: Employee, scope: String?, node: (Employee) -> Map<String, Any?>): List<Map<String, Any?>> {
        fun tree(m: Employee): Map<String, Any?> = node(m) + ("directReports" to reports(m).map(::tree))
        return if (scope == "peers") peers(e).map(node) else listOf(tree(e))
    }

    fun leaveCalendar(e: Employee, month: String?, scope: String?): Any {
        val days = daysOf(month(month))
        return mapOf("members" to team(e, scope) { m ->
            mapOf("id" to m.id, "displayName" to m.displayName, "jobTitle" to m.jobTitle, "officeSiteId" to m.officeSiteId,
                "days" to days.map { d ->
                    val l = leaveOn(m, d, ACTIVE)
                    mapOf("date" to d.toString(), "workMinutes" to workMinutes(m, d), "leaveType" to l?.type?.code,
                        "leaveStatus" to l?.status, "leaveTypeName" to l?.type?.name)
                })
        })
    }

    // ---- Remote work

    private fun absent(e: Employee, d: LocalDate) = leaveOn(e, d, USED)?.type?.countByHours == false

    private fun remoteCounts(e: Employee, m: YearMonth): Map<String, Int> {
        val days = daysOf(m)
        val work = days.filter(::workingDay)
        return mapOf(
            "officeDays" to days.count { remote[e.id to it] == "OFFICE" }, "remoteDays" to days.count { remote[e.id to it] == "REMOTE" },
            "absentDays" to work.count { absent(e, it) }, "unfilledDays" to work.count { remote[e.id to it] == null && !absent(e, it) },
        )
    }

    fun remoteMonth(e: Employee, year: String?, month: String?, employeeId: String?): Any {
        val who = if (employeeId.isNullOrBlank()) e else employees[employeeId] ?: fail("Empleado no encontrado", 404)
        val m = month(year, month)
        val today = LocalDate.now()
        return mapOf("year" to m.year, "month" to m.monthValue, "stats" to remoteCounts(who, m), "days" to daysOf(m).map { d ->
            mapOf("dateStr" to d.toString(), "dayNum" to d.dayOfMonth, "mode" to remote[who.id to d], "isAbsent" to absent(who, d),
                "isWeekend" to (d.dayOfWeek.value > 5), "isHoliday" to (d in holidays), "holidayName" to holidays[d], "isToday" to (d == today))
        })
    }

    fun saveRemote(e: Employee, b: JsonObject): Any {
        if (!e.trackRemoteWork) fail("No tienes activada la planificación del teletrabajo", 403)
        val d = date(b.str("date"))
        if (!workingDay(d)) fail("Solo se pueden planificar días laborables")
        val mode = b.str("mode")?.takeIf { it == "OFFICE" || it == "REMOTE" } ?: fail("Modo no válido")
        remote[e.id to d] = mode
        return mapOf("date" to d.toString(), "mode" to mode)
    }

    fun remoteTeam(e: Employee, year: String?, month: String?, scope: String?): Any {
        val m = month(year, month)
        val nodes = team(e, scope) {
            mapOf("employeeId" to it.id, "displayName" to it.displayName, "department" to departments[it.departmentId]?.name) + remoteCounts(it, m)
        }
        return mapOf("data" to mapOf((if (scope == "peers") "members" else "roots") to nodes))
    }

    // ---- Documents

    private fun visible(e: Employee, group: String?) = documents.filter {
        it.group == group && it.ownerId == when (group) { "personal" -> e.id; "entity" -> e.legalEntityId; else -> e.departmentId }
    }

    fun documents(e: Employee) = listOf("personal", "entity", "department").associateWith { g ->
        visible(e, g).map {
            mapOf("id" to it.id, "title" to it.title, "documentType" to it.documentType, "documentDate" to it.documentDate, "originalFileName" to it.fileName)
        }
    }

    fun documentUrl(e: Employee, id: String, type: String?, baseUrl: String): Any {
        val doc = visible(e, type).find { it.id == id } ?: fail("Documento no encontrado", 404)
        return mapOf("downloadUrl" to "$baseUrl/files/${doc.id}/${doc.fileName}")
    }

    fun file(id: String, name: String): ByteArray? = documents.find { it.id == id && it.fileName == name }?.content?.toByteArray()

    // ---- Project hours

    fun imputations(e: Employee) = mapOf(
        "projects" to e.projectIds.mapNotNull(projects::get),
        "entries" to imputations.filter { it.employeeId == e.id }.reversed().sortedByDescending { it.date }.map {
            mapOf("id" to it.id, "projectId" to it.project.id, "projectName" to it.project.name, "projectCode" to it.project.code,
                "workDate" to it.date.toString(), "minutes" to it.minutes, "notes" to it.notes)
        },
    )

    fun addImputation(e: Employee, b: JsonObject): Any {
        val project = projects[b.str("projectId")] ?: fail("Proyecto no encontrado", 404)
        if (project.id !in e.projectIds) fail("No estás asignado a ese proyecto", 403)
        val d = date(b.str("workDate"))
        val minutes = durationMinutes(b.str("duration")) ?: fail("Duración no válida")
        val entry = Imputation(newId("imp"), e.id, project, d, minutes, b.str("notes").orEmpty())
        imputations += entry
        return mapOf("id" to entry.id)
    }

    fun deleteImputation(e: Employee, id: String): Any {
        if (!imputations.removeIf { it.id == id && it.employeeId == e.id }) fail("Imputación no encontrada", 404)
        return mapOf("id" to id)
    }

    // ---- Reports

    fun report(e: Employee, q: Map<String, String>): Any = mapOf("data" to when (q["report"]) {
        "saldos" -> balances(e, q["year"])
        "fichajes" -> daysOf(month(q["year"], q["month"])).filter { workingDay(it) && it <= LocalDate.now() || workMinutes(e, it) > 0 }.map { d ->
            val work = workMinutes(e, d)
            val target = targetMinutes(e, d)
            mapOf("date" to d.toString(), "workMinutes" to work, "targetMinutes" to target, "diffMinutes" to work - target)
        }
        "imputaciones" -> month(q["year"], q["month"]).let { m ->
            imputations.filter { it.employeeId == e.id && YearMonth.from(it.date) == m }.sortedBy { it.date }
                .map { mapOf("workDate" to it.date.toString(), "projectName" to it.project.name, "minutes" to it.minutes, "notes" to it.notes) }
        }
        else -> fail("Informe no válido")
    })

    // ---- Parking

    private fun offerJson(o: Offer) = mapOf("id" to o.id, "date" to o.date.toString(), "holderCarSize" to o.assignment.carSize)

    fun parking(e: Employee) = mapOf(
        "spaces" to spaces.values.map { s ->
            val holders = assignments.filter { it.spaceId == s.id }
            mapOf(
                "id" to s.id, "code" to s.code, "description" to s.description, "simpleCapacity" to s.simpleCapacity,
                "unitCapacity" to s.unitCapacity, "blockedSlots" to s.blockedSlots, "blockReason" to s.blockReason,
                "myAssignment" to holders.find { it.employeeId == e.id }?.let { a ->
                    mapOf("id" to a.id, "carSize" to a.carSize, "offers" to offers.filter { it.assignment == a }.map(::offerJson))
                },
                "confirmedRequests" to bookings.filter { it.space == s && it.status == "CONFIRMED" }
                    .map { mapOf("id" to it.id, "employeeId" to it.employeeId, "date" to it.date.toString(), "carSize" to it.carSize) },
                "allHolderOffers" to offers.filter { it.assignment.spaceId == s.id }.map(::offerJson),
                "activeHolderCount" to holders.size,
            )
        },
        "requests" to bookings.filter { it.employeeId == e.id }.sortedByDescending { it.date }.map {
            mapOf("id" to it.id, "date" to it.date.toString(), "status" to it.status, "carSize" to it.carSize,
                "parkingSpace" to mapOf("code" to it.space.code, "description" to it.space.description))
        },
        "notifications" to notices.filter { it.employeeId == e.id }.sortedByDescending { it.createdAt },
    )

    // Holder spaces take a free offer for the date; others weigh cars against capacity less blocked slots.
    fun book(e: Employee, b: JsonObject): Any {
        val s = spaces[b.str("spaceId")] ?: fail("Plaza no encontrada", 404)
        val d = date(b.str("date"))
        if (d < LocalDate.now()) fail("No se puede reservar una fecha pasada")
        val size = b.str("carSize")?.takeIf { it in CAR_WEIGHTS } ?: fail("Tamaño de coche no válido")
        if (bookings.any { it.employeeId == e.id && it.date == d && it.status == "CONFIRMED" }) fail("Ya tienes una reserva para esa fecha", 409)
        val taken = bookings.filter { it.space == s && it.date == d && it.status == "CONFIRMED" }
        val full = "No quedan plazas libres para esa fecha"
        val offer = if (assignments.any { it.spaceId == s.id }) {
            val dayOffers = offers.filter { it.assignment.spaceId == s.id && it.date == d }
            if (dayOffers.size <= taken.size) fail(full, 409)
            dayOffers.first { o -> taken.none { it.offerId == o.id } }
        } else {
            val unit = s.unitCapacity > 0
            fun weight(car: String) = if (unit) CAR_WEIGHTS.getValue(car) else 1.0
            val capacity = if (unit) s.unitCapacity.toDouble() else maxOf(s.simpleCapacity, 1).toDouble()
            if (capacity - s.blockedSlots - taken.sumOf { weight(it.carSize) } < weight(size)) fail(full, 409)
            null
        }
        val booking = Booking(newId("book"), e.id, s, d, size, b.str("notes"), offer?.id)
        bookings += booking
        if (offer != null) notices += Notice(newId("notif"), offer.assignment.employeeId, "OFFER_TAKEN",
            "${e.displayName} ha reservado tu plaza ${s.code} para el ${d.format(DMY)}", iso(now()))
        return mapOf("id" to booking.id, "status" to booking.status)
    }

    fun cancelBooking(e: Employee, id: String): Any {
        val booking = bookings.find { it.id == id && it.employeeId == e.id } ?: fail("Reserva no encontrada", 404)
        if (booking.status != "CONFIRMED") fail("La reserva ya está cancelada", 409)
        booking.status = "CANCELLED"
        return mapOf("id" to id, "status" to booking.status)
    }

    fun offer(e: Employee, b: JsonObject): Any {
        val a = assignments.find { it.id == b.str("assignmentId") && it.employeeId == e.id } ?: fail("Asignación no encontrada", 404)
        val d = date(b.str("date"))
        if (d < LocalDate.now()) fail("No se puede ofrecer una fecha pasada")
        if (offers.any { it.assignment == a && it.date == d }) fail("Ya has ofrecido tu plaza para esa fecha", 409)
        val offer = Offer(newId("offer"), a, d, b.str("notes"))
        offers += offer
        return mapOf("id" to offer.id)
    }

    fun revokeOffer(e: Employee, id: String): Any {
        val offer = offers.find { it.id == id && it.assignment.employeeId == e.id } ?: fail("Oferta no encontrada", 404)
        if (bookings.any { it.offerId == id && it.status == "CONFIRMED" }) fail("Tu plaza ya está reservada para ese día", 409)
        offers -= offer
        return mapOf("id" to id)
    }

    fun markRead(e: Employee, b: JsonObject): Any {
        val ids = b.strings("ids").toSet()
        val mine = notices.filter { it.employeeId == e.id && it.id in ids }
        mine.forEach { it.isRead = true }
        return mapOf("updated" to mine.size)
    }

    // ---- Chat

    private fun conversation(e: Employee, id: String) =
        conversations.find { it.id == id && e.id in it.participants } ?: fail("Conversación no encontrada", 404)

    fun conversations(e: Employee) = mapOf("conversations" to conversations.filter { e.id in it.participants }
        .sortedByDescending { it.lastActivity }.map { c ->
            val other = if (c.type == "DIRECT") employees[c.participants.first { it != e.id }] else null
            val list = messages.filter { it.conversationId == c.id }
            mapOf("id" to c.id, "type" to c.type, "name" to (other?.displayName ?: c.name), "jobTitle" to other?.jobTitle,
                "unread" to list.count { e.id !in it.readBy }, "lastMessage" to list.lastOrNull()?.let { mapOf("content" to it.content) })
        })

    fun chatEmployees(e: Employee, q: String?) = mapOf("employees" to employees.values
        .filter { it != e && (it.displayName.contains(q.orEmpty(), true) || it.email.contains(q.orEmpty(), true)) }
        .sortedBy { it.displayName }
        .map { mapOf("id" to it.id, "displayName" to it.displayName, "jobTitle" to it.jobTitle, "email" to it.email) })

    fun createConversation(e: Employee, b: JsonObject): Any {
        val c = when (b.str("type")) {
            "DIRECT" -> {
                val target = employees[b.str("targetEmployeeId")] ?: fail("Empleado no encontrado", 404)
                if (target == e) fail("No puedes abrir una conversación contigo")
                conversations.find { it.type == "DIRECT" && it.participants.toSet() == setOf(e.id, target.id) }
                    ?: Conversation(newId("conv"), "DIRECT", null, listOf(e.id, target.id)).also { conversations += it }
            }
            "GROUP" -> {
                val name = b.str("name")?.trim().orEmpty().ifEmpty { fail("Indica un nombre para el grupo") }
                val others = b.strings("participantIds").distinct() - e.id
                if (others.isEmpty()) fail("Añade al menos un participante")
                if (others.any { it !in employees }) fail("Empleado no encontrado", 404)
                Conversation(newId("conv"), "GROUP", name, listOf(e.id) + others).also { conversations += it }
            }
            else -> fail("Tipo de conversación no válido")
        }
        return mapOf("id" to c.id)
    }

    fun messages(e: Employee, id: String): Any {
        val c = conversation(e, id)
        return mapOf("messages" to messages.filter { it.conversationId == c.id }.map {
            it.readBy += e.id
            mapOf("id" to it.id, "content" to it.content, "senderName" to employees[it.senderId]?.displayName.orEmpty(),
                "createdAt" to it.createdAt, "isOwn" to (it.senderId == e.id))
        })
    }

    fun send(e: Employee, id: String, b: JsonObject): Any {
        val c = conversation(e, id)
        val content = b.str("content")?.takeIf { it.isNotBlank() } ?: fail("El mensaje no puede estar vacío")
        val message = Message(newId("msg"), c.id, e.id, content, iso(now()))
        messages += message
        c.lastActivity = System.nanoTime()
        return mapOf("id" to message.id)
    }

    // ---- Objectives and help

    fun objectives(e: Employee) = mapOf("months" to objectives.filter { e.isPromoterFFIO && it.employeeId == e.id }.sortedByDescending { it.mes }.map {
        mapOf("mes" to it.mes, "mesLabel" to YearMonth.parse(it.mes).format(MONTH_LABEL).replaceFirstChar(Char::uppercase),
            "totalObj" to it.totalObj, "totalVentas" to it.totalVentas)
    })

    fun help() = mapOf("topics" to help)

    companion object {
        fun load(path: String) = PortalState(Gson().fromJson(File(path).readText(), Seed::class.java))
    }
}
