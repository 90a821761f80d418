/*
 * Converts Gson objects from portal responses into model and UI types. Every mapper rests on the
 * accessors at the bottom: the required ones read a key directly and throw when it is absent or of
 * the wrong kind, while the optional ones fall back to null, zero, false or an empty array when
 * the key is missing or JSON null. The two flatten functions turn nested reporting trees into flat
 * pre-order lists, recursing through each node's directReports array and recording how deep each
 * node sits.
 */
package com.jalvinor.espacio.data

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.jalvinor.espacio.model.DocumentUi
import com.jalvinor.espacio.model.EmployeeCapabilities
import com.jalvinor.espacio.model.EmployeeCounts
import com.jalvinor.espacio.model.HorarioHoyUi
import com.jalvinor.espacio.model.LeaveRequestUi
import com.jalvinor.espacio.model.MobileEmployee
import com.jalvinor.espacio.model.OfficeSite
import com.jalvinor.espacio.model.RemoteTeamMemberUi
import com.jalvinor.espacio.model.SimpleNamedEntity
import com.jalvinor.espacio.model.TeamCalendarDayUi
import com.jalvinor.espacio.model.TeamCalendarMemberUi

/**
 * canEditAttendance and receivesNotifications default to true when absent or null, and every other
 * flag defaults to false. A missing counts or capabilities object gives the default-constructed
 * value, while a missing officeSite, departmentRef or legalEntity gives null.
 */
internal fun JsonObject.toEmployee(): MobileEmployee =
    MobileEmployee(
        id = requiredString("id"),
        displayName = requiredString("displayName"),
        email = requiredString("email"),
        appRole = requiredString("appRole"),
        authProvider = requiredString("authProvider"),
        employeeStatus = string("employeeStatus"),
        trackRemoteWork = bool("trackRemoteWork"),
        requiresLocation = bool("requiresLocation"),
        canManageProjects = bool("canManageProjects"),
        canAccessFieldForce = bool("canAccessFieldForce"),
        isPromoterFFIO = bool("isPromoterFFIO"),
        canEditAttendance = bool("canEditAttendance", default = true),
        receivesNotifications = bool("receivesNotifications", default = true),
        hrEmployeeId = string("hrEmployeeId"),
        managerId = string("managerId"),
        department = string("department"),
        jobTitle = string("jobTitle"),
        officeSiteId = string("officeSiteId"),
        officeSite = obj("officeSite")?.let {
            // Every field is read with string, so a present but empty officeSite object gives an
            // OfficeSite full of nulls rather than null.
            OfficeSite(it.string("id"), it.string("code"), it.string("name"), it.string("timezone"))
        },
        departmentRef = obj("departmentRef")?.let {
            SimpleNamedEntity(it.string("id"), it.string("name"))
        },
        legalEntity = obj("legalEntity")?.let {
            SimpleNamedEntity(it.string("id"), it.string("name"))
        },
        counts = obj("counts")?.let {
            // Inside a present counts object, a missing or null count reads as 0.
            EmployeeCounts(directReports = it.int("directReports"), projectAssignments = it.int("projectAssignments"))
        } ?: EmployeeCounts(),
        capabilities = obj("capabilities")?.let {
            EmployeeCapabilities(
                isAdminOrHr = it.bool("isAdminOrHr"),
                isManager = it.bool("isManager"),
                canAccessReports = it.bool("canAccessReports"),
                canAccessParking = it.bool("canAccessParking"),
                canAccessImputations = it.bool("canAccessImputations"),
            )
        } ?: EmployeeCapabilities()
    )

/**
 * All five fields are optional, so an empty object maps to a HorarioHoyUi whose fields are all
 * null.
 */
internal fun JsonObject.toHorarioHoy(): HorarioHoyUi =
    HorarioHoyUi(
        inicioManana = string("inicioManana"),
        finManana = string("finManana"),
        inicioTarde = string("inicioTarde"),
        finTarde = string("finTarde"),
        nombreCentro = string("nombreCentro"),
    )

internal fun JsonObject.toLeaveRequest(): LeaveRequestUi {
    // absenceType may be missing or JSON null, in which case both the absence type name and code
    // stay null.
    val type = obj("absenceType")
    return LeaveRequestUi(
        id = requiredString("id"),
        status = requiredString("status"),
        startDate = requiredString("startDate"),
        endDate = requiredString("endDate"),
        startTime = string("startTime"),
        endTime = string("endTime"),
        reason = string("reason"),
        reviewerNotes = string("reviewerNotes"),
        absenceTypeName = type?.string("name"),
        absenceTypeCode = type?.string("code"),
    )
}

/**
 * Arguments are positional; type is not read from the JSON but comes from the caller and is placed
 * last.
 */
internal fun JsonObject.toDocument(type: String): DocumentUi =
    DocumentUi(
        requiredString("id"),
        requiredString("title"),
        requiredString("documentType"),
        requiredString("documentDate"),
        string("originalFileName"),
        type,
    )

// Flattens the reporting tree depth-first, tagging each member with its depth.
internal fun JsonArray.flatMapMembers(depth: Int = 0): List<TeamCalendarMemberUi> {
    val result = mutableListOf<TeamCalendarMemberUi>()
    // Each element must be a JSON object, or asJsonObject throws.
    forEach { element ->
        val item = element.asJsonObject
        // An absent or non-array directReports becomes an empty array, which ends the recursion
        // for leaf members.
        val directReports = item.array("directReports")
        val daysArray = item.array("days")
        // Counts the days whose leaveType is present and non-null, so days with leaveType null,
        // "VAC" and absent give 1.
        val daysWithLeave = (0 until daysArray.size()).count { index ->
            val day = daysArray[index].asJsonObject
            day.string("leaveType") != null
        }
        result += TeamCalendarMemberUi(
            id = item.requiredString("id"),
            displayName = item.requiredString("displayName"),
            jobTitle = item.string("jobTitle"),
            officeSiteId = item.string("officeSiteId"),
            directReportCount = directReports.size(),
            daysWithLeave = daysWithLeave,
            depth = depth,
            days = daysArray.map { dayElement ->
                val day = dayElement.asJsonObject
                TeamCalendarDayUi(
                    date = day.requiredString("date"),
                    workMinutes = day.int("workMinutes"),
                    leaveType = day.string("leaveType"),
                    leaveStatus = day.string("leaveStatus"),
                    leaveTypeName = day.string("leaveTypeName"),
                )
            },
        )
        // Reports follow right after their manager, so A with report B, who has report C, yields
        // [A at 0, B at 1, C at 2].
        result += directReports.flatMapMembers(depth + 1)
    }
    return result
}

// Flattens the remote-work reporting tree depth-first, tagging each node with its depth.
internal fun JsonArray.flatMapRemoteNodes(depth: Int = 0): List<RemoteTeamMemberUi> {
    // Uses the same pre-order walk as flatMapMembers, but reads employeeId and per-type day totals
    // instead of per-day entries.
    val result = mutableListOf<RemoteTeamMemberUi>()
    forEach { element ->
        val item = element.asJsonObject
        val directReports = item.array("directReports")
        result += RemoteTeamMemberUi(
            employeeId = item.requiredString("employeeId"),
            displayName = item.requiredString("displayName"),
            department = item.string("department"),
            officeDays = item.int("officeDays"),
            remoteDays = item.int("remoteDays"),
            absentDays = item.int("absentDays"),
            depth = depth,
        )
        // Each level adds one to depth, and a missing directReports ends the branch.
        result += directReports.flatMapRemoteNodes(depth + 1)
    }
    return result
}

/**
 * There is no fallback here: a value that is not an object makes the cast inside getAsJsonObject
 * throw.
 */
internal fun JsonObject.requiredObject(key: String): JsonObject = getAsJsonObject(key)

/**
 * JSON null gives null, but a present value that is not an object, such as a string, still throws
 * in getAsJsonObject.
 */
internal fun JsonObject.obj(key: String): JsonObject? =
    if (has(key) && !get(key).isJsonNull) getAsJsonObject(key) else null

/**
 * Any value that is not an array, including JSON null or an object, gives a new empty array, so
 * callers can iterate without checks.
 */
internal fun JsonObject.array(key: String): JsonArray =
    if (has(key) && get(key).isJsonArray) getAsJsonArray(key) else JsonArray()

/**
 * A missing key makes get return null, so the call throws; a JSON null value also throws.
 */
internal fun JsonObject.requiredString(key: String): String = get(key).asString

/**
 * Numeric and boolean primitives come back as text, so 5 reads as "5".
 */
internal fun JsonObject.string(key: String): String? =
    if (has(key) && !get(key).isJsonNull) get(key).asString else null

/**
 * Missing or null reads as 0, which looks the same as a real 0; intOrNull keeps the two apart.
 */
internal fun JsonObject.int(key: String): Int =
    if (has(key) && !get(key).isJsonNull) get(key).asInt else 0

internal fun JsonObject.intOrNull(key: String): Int? =
    if (has(key) && !get(key).isJsonNull) get(key).asInt else null

/**
 * Follows the same fallback rule as int and returns 0.0.
 */
internal fun JsonObject.double(key: String): Double =
    if (has(key) && !get(key).isJsonNull) get(key).asDouble else 0.0

internal fun JsonObject.doubleOrNull(key: String): Double? =
    if (has(key) && !get(key).isJsonNull) get(key).asDouble else null

/**
 * default applies only to missing or null keys; a present false stays false.
 */
internal fun JsonObject.bool(key: String, default: Boolean = false): Boolean =
    if (has(key) && !get(key).isJsonNull) get(key).asBoolean else default

/**
 * Applies transform to each element in order and collects the results into a read-only list.
 */
internal fun <T> JsonArray.map(transform: (JsonElement) -> T): List<T> =
    buildList {
        this@map.forEach { add(transform(it)) }
    }
