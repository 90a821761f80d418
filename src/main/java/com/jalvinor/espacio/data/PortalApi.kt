/*
 * Wraps the mobile portal's REST endpoints as suspend functions that each move to the IO
 * dispatcher, build a path and, for writes, a JSON body, then call request(). request() runs a
 * blocking OkHttp call, turns the response into a Gson JsonObject and throws IllegalStateException
 * for any non-2xx status. Read methods map that object into UI model types through accessor
 * helpers such as requiredString, int, obj and array, while most write methods return the raw
 * JsonObject. The only state is the read-only base URL, token and client, so the token returned by
 * a login call must be passed to a new PortalApi before authenticated calls can use it.
 */
package com.jalvinor.espacio.data

import android.net.Uri

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jalvinor.espacio.model.AttendanceReportRowUi
import com.jalvinor.espacio.model.AttendanceSegmentUi
import com.jalvinor.espacio.model.AttendanceTodayUi
import com.jalvinor.espacio.model.AttendanceWeekDayUi
import com.jalvinor.espacio.model.AttendanceWeekUi
import com.jalvinor.espacio.model.BalanceReportUi
import com.jalvinor.espacio.model.ChatEmployeeUi
import com.jalvinor.espacio.model.ConversationUi
import com.jalvinor.espacio.model.DocumentsBundleUi
import com.jalvinor.espacio.model.HelpTopicUi
import com.jalvinor.espacio.model.ImputationEntryUi
import com.jalvinor.espacio.model.ImputationReportRowUi
import com.jalvinor.espacio.model.ImputationsBundleUi
import com.jalvinor.espacio.model.LeaveBalanceUi
import com.jalvinor.espacio.model.LeaveRequestUi
import com.jalvinor.espacio.model.LeaveTypeUi
import com.jalvinor.espacio.model.LoginResultUi
import com.jalvinor.espacio.model.MessageUi
import com.jalvinor.espacio.model.MobileEmployee
import com.jalvinor.espacio.model.ObjectiveMonthUi
import com.jalvinor.espacio.model.ParkingAssignmentUi
import com.jalvinor.espacio.model.ParkingBundleUi
import com.jalvinor.espacio.model.ParkingConfirmedRequestUi
import com.jalvinor.espacio.model.ParkingNotificationUi
import com.jalvinor.espacio.model.ParkingOfferUi
import com.jalvinor.espacio.model.ParkingRequestUi
import com.jalvinor.espacio.model.ParkingSpaceUi
import com.jalvinor.espacio.model.ProjectUi
import com.jalvinor.espacio.model.RemoteDayUi
import com.jalvinor.espacio.model.RemoteMonthUi
import com.jalvinor.espacio.model.RemoteTeamMemberUi
import com.jalvinor.espacio.model.ScheduleDayUi
import com.jalvinor.espacio.model.TeamCalendarMemberUi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP client for the mobile portal API. The token is fixed for the life of the instance and goes
 * on every authenticated call. Request bodies are JSON text built by hand, with string values
 * passed through quote().
 */
class PortalApi(
    private val baseUrl: String,
    private val token: String? = null,
    private val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * Labels every JSON body that request() sends: all POST bodies, and DELETE bodies when one is
     * given.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Exchanges credentials for a session token and the employee record. The password goes through
     * quote(), so quotes or backslashes in it cannot break the JSON.
     */
    suspend fun login(email: String, password: String): LoginResultUi = withContext(Dispatchers.IO) {
        val body = "{\"email\":${quote(email)},\"password\":${quote(password)}}"
        // authenticated = false leaves out the Authorization header, even when this instance was
        // built with a token.
        val json = request("/api/mobile/auth/login", method = "POST", body = body, authenticated = false)
        // The returned token is not stored here, because the constructor token cannot change;
        // later authenticated calls need an instance built with it.
        LoginResultUi(
            token = json.requiredString("token"),
            employee = json.requiredObject("employee").toEmployee(),
        )
    }

    /**
     * Works like login but sends a Microsoft access token as {"accessToken":"..."} to a separate
     * endpoint, also without the Authorization header, and maps the same token and employee
     * fields.
     */
    suspend fun loginWithMicrosoft(accessToken: String): LoginResultUi = withContext(Dispatchers.IO) {
        val body = "{\"accessToken\":${quote(accessToken)}}"
        val json = request("/api/mobile/auth/microsoft", method = "POST", body = body, authenticated = false)
        LoginResultUi(
            token = json.requiredString("token"),
            employee = json.requiredObject("employee").toEmployee(),
        )
    }

    /**
     * Reads the same "employee" object shape that the login calls return, so all three map it
     * through toEmployee().
     */
    suspend fun getProfile(): MobileEmployee = withContext(Dispatchers.IO) {
        request("/api/mobile/profile").requiredObject("employee").toEmployee()
    }

    suspend fun getAttendanceToday(): AttendanceTodayUi = withContext(Dispatchers.IO) {
        val json = request("/api/mobile/attendance/today")
        // When "canEditAttendance" is absent it defaults to true, while the other booleans use
        // bool()'s own default. openEntryStartAt is null when there is no "openEntry" object.
        AttendanceTodayUi(
            date = json.requiredString("date"),
            openEntryStartAt = json.obj("openEntry")?.string("startAt"),
            totalWorkMinutes = json.int("totalWorkMinutes"),
            targetMinutes = json.int("targetMinutes"),
            holidayName = json.string("holidayName"),
            requiresLocation = json.bool("requiresLocation"),
            canEditAttendance = json.bool("canEditAttendance", true),
            isPromoterFFIO = json.bool("isPromoterFFIO"),
            horarioHoy = json.obj("horarioHoy")?.toHorarioHoy(),
            segments = json.array("segments").map { node ->
                val item = node.asJsonObject
                // The same segment mapping appears again in getAttendanceWeek, so a change to the
                // segment fields must be made in both places.
                AttendanceSegmentUi(
                    id = item.requiredString("id"),
                    segmentType = item.requiredString("segmentType"),
                    startAt = item.requiredString("startAt"),
                    endAt = item.requiredString("endAt"),
                    durationMinutes = item.int("durationMinutes"),
                )
            },
        )
    }

    /**
     * Builds a two-level result: each entry of "days" carries its own "segments" array, mapped the
     * same way as in getAttendanceToday.
     */
    suspend fun getAttendanceWeek(): AttendanceWeekUi = withContext(Dispatchers.IO) {
        val json = request("/api/mobile/attendance/week")
        AttendanceWeekUi(
            weekStart = json.requiredString("weekStart"),
            days = json.array("days").map { node ->
                val item = node.asJsonObject
                AttendanceWeekDayUi(
                    date = item.requiredString("date"),
                    isoWeekday = item.int("isoWeekday"),
                    workMinutes = item.int("workMinutes"),
                    segments = item.array("segments").map { segmentNode ->
                        val segment = segmentNode.asJsonObject
                        AttendanceSegmentUi(
                            id = segment.requiredString("id"),
                            segmentType = segment.requiredString("segmentType"),
                            startAt = segment.requiredString("startAt"),
                            endAt = segment.requiredString("endAt"),
                            durationMinutes = segment.int("durationMinutes"),
                        )
                    },
                )
            },
        )
    }

    /**
     * Sends only the coordinates that are given, so a call with no arguments posts {}. It returns
     * the response's "effectiveTime", which can be null.
     */
    suspend fun checkIn(
        latitude: Double? = null,
        longitude: Double? = null,
        accuracy: Float? = null,
    ): String? = withContext(Dispatchers.IO) {
        // Collecting the present fields and joining them with commas leaves no trailing comma.
        // Example: latitude 40.4, longitude -3.7 and a null accuracy give
        // {"latitude":40.4,"longitude":-3.7}. Numbers go in unquoted, using Kotlin's toString.
        val body = buildString {
            append("{")
            val fields = mutableListOf<String>()
            if (latitude != null) fields.add("\"latitude\":$latitude")
            if (longitude != null) fields.add("\"longitude\":$longitude")
            if (accuracy != null) fields.add("\"accuracy\":$accuracy")
            append(fields.joinToString(","))
            append("}")
        }
        val json = request("/api/mobile/attendance/checkin", method = "POST", body = body)
        json.string("effectiveTime")
    }

    /**
     * Builds the same optional-coordinate body as checkIn but posts to the checkout endpoint,
     * again returning the response's "effectiveTime".
     */
    suspend fun checkOut(
        latitude: Double? = null,
        longitude: Double? = null,
        accuracy: Float? = null,
    ): String? = withContext(Dispatchers.IO) {
        val body = buildString {
            append("{")
            val fields = mutableListOf<String>()
            if (latitude != null) fields.add("\"latitude\":$latitude")
            if (longitude != null) fields.add("\"longitude\":$longitude")
            if (accuracy != null) fields.add("\"accuracy\":$accuracy")
            append(fields.joinToString(","))
            append("}")
        }
        val json = request("/api/mobile/attendance/checkout", method = "POST", body = body)
        json.string("effectiveTime")
    }

    /**
     * Returns a Triple of the caller's own requests, the first-level pending approvals and the
     * level-2 approvals, in that order. Callers read the three lists by position.
     */
    suspend fun getLeaves(includeTeam: Boolean = true): Triple<List<LeaveRequestUi>, List<LeaveRequestUi>, List<LeaveRequestUi>> =
        withContext(Dispatchers.IO) {
            // The Boolean is written into the query as true or false.
            val json = request("/api/mobile/leave?includeTeam=$includeTeam")
            val myLeaves = json.array("requests").map { it.asJsonObject.toLeaveRequest() }
            // Either team list is empty when obj("team") or the array lookup gives null, because
            // orEmpty() turns a null list into an empty one.
            val pending = json.obj("team")?.array("pendingApprovals")?.map { node ->
                val item = node.asJsonObject
                // Team entries are mapped inline rather than through toLeaveRequest(), and the
                // type name is read from "typeName" into absenceTypeName.
                LeaveRequestUi(
                    id = item.requiredString("id"),
                    status = item.requiredString("status"),
                    startDate = item.requiredString("startDate"),
                    endDate = item.requiredString("endDate"),
                    employeeName = item.string("employeeName"),
                    absenceTypeName = item.string("typeName"),
                )
            }.orEmpty()
            // A level-2 entry packs the manager into employeeName. Example: employeeName E with
            // managerName M gives "E · Responsable: M". With both missing it gives just
            // "Empleado".
            val level2 = json.obj("team")?.array("level2Approvals")?.map { node ->
                val item = node.asJsonObject
                LeaveRequestUi(
                    id = item.requiredString("id"),
                    status = item.requiredString("status"),
                    startDate = item.requiredString("startDate"),
                    endDate = item.requiredString("endDate"),
                    employeeName = buildString {
                        append(item.string("employeeName") ?: "Empleado")
                        item.string("managerName")?.let { append(" · Responsable: $it") }
                    },
                    absenceTypeName = item.string("typeName"),
                )
            }.orEmpty()
            Triple(myLeaves, pending, level2)
        }

    suspend fun getLeaveTypes(): List<LeaveTypeUi> = withContext(Dispatchers.IO) {
        // id, code and name are read with requiredString, while the two flags go through bool()
        // with its default.
        request("/api/mobile/leave/types").array("types").map { node ->
            val item = node.asJsonObject
            // minDays stays null when the key is absent.
            LeaveTypeUi(
                id = item.requiredString("id"),
                code = item.requiredString("code"),
                name = item.requiredString("name"),
                countByHours = item.bool("countByHours"),
                requiresCertificate = item.bool("requiresCertificate"),
                minDays = item.intOrNull("minDays"),
            )
        }
    }

    suspend fun getLeaveBalances(year: Int): List<LeaveBalanceUi> = withContext(Dispatchers.IO) {
        request("/api/mobile/leave/balance?year=$year").array("balances").map { node ->
            val item = node.asJsonObject
            // grantedDays and availableDays are read with doubleOrNull, so they can be null in the
            // result, while usedDays and pendingDays are plain doubles.
            LeaveBalanceUi(
                absenceTypeId = item.requiredString("absenceTypeId"),
                name = item.requiredString("name"),
                code = item.requiredString("code"),
                grantedDays = item.doubleOrNull("grantedDays"),
                usedDays = item.double("usedDays"),
                pendingDays = item.double("pendingDays"),
                availableDays = item.doubleOrNull("availableDays"),
            )
        }
    }

    /**
     * The four required fields are always sent. startTime and endTime are added only when
     * non-blank, so an empty string is treated the same as null.
     */
    suspend fun submitLeave(
        absenceTypeId: String,
        startDate: String,
        endDate: String,
        reason: String,
        startTime: String? = null,
        endTime: String? = null,
    ): JsonObject = withContext(Dispatchers.IO) {
        val body = buildString {
            append("{")
            append("\"absenceTypeId\":${quote(absenceTypeId)},")
            append("\"startDate\":${quote(startDate)},")
            append("\"endDate\":${quote(endDate)},")
            // This field has no trailing comma, so each optional field below starts with its own
            // leading comma to keep the JSON valid whichever ones are present.
            append("\"reason\":${quote(reason)}")
            if (!startTime.isNullOrBlank()) append(",\"startTime\":${quote(startTime)}")
            if (!endTime.isNullOrBlank()) append(",\"endTime\":${quote(endTime)}")
            append("}")
        }
        request("/api/mobile/leave", method = "POST", body = body)
    }

    /**
     * reviewerNotes is always sent, so the default gives "reviewerNotes":"". decision is passed
     * through exactly as the caller gives it.
     */
    suspend fun reviewLeave(requestId: String, decision: String, reviewerNotes: String = ""): JsonObject =
        withContext(Dispatchers.IO) {
            val body = "{\"requestId\":${quote(requestId)},\"decision\":${quote(decision)},\"reviewerNotes\":${quote(reviewerNotes)}}"
            request("/api/mobile/leave/review", method = "POST", body = body)
        }

    /**
     * The request id becomes the last path segment and the action goes in the body as
     * {"action":"..."}.
     */
    suspend fun updateOwnLeave(requestId: String, action: String): JsonObject = withContext(Dispatchers.IO) {
        request("/api/mobile/leave/$requestId", method = "POST", body = "{\"action\":${quote(action)}}")
    }

    suspend fun getLeaveTeamCalendar(month: String, scope: String = "hierarchy"): List<TeamCalendarMemberUi> =
        withContext(Dispatchers.IO) {
            // month and scope go into the query as given, and the "members" array is turned into
            // the result list by flatMapMembers().
            request("/api/mobile/leave/team?month=$month&scope=$scope")
                .array("members")
                .flatMapMembers()
        }

    /**
     * The counts come from the nested "stats" object, while year, month and the per-day list are
     * read from the top level.
     */
    suspend fun getRemoteMonth(year: Int, month: Int, employeeId: String? = null): RemoteMonthUi =
        withContext(Dispatchers.IO) {
            val path = buildString {
                append("/api/mobile/remote/month?year=$year&month=$month")
                // employeeId is added only when non-blank, and Uri.encode escapes characters that
                // would otherwise break the query string.
                if (!employeeId.isNullOrBlank()) append("&employeeId=${Uri.encode(employeeId)}")
            }
            val json = request(path)
            RemoteMonthUi(
                year = json.int("year"),
                month = json.int("month"),
                officeDays = json.requiredObject("stats").int("officeDays"),
                remoteDays = json.requiredObject("stats").int("remoteDays"),
                unfilledDays = json.requiredObject("stats").int("unfilledDays"),
                days = json.array("days").map { node ->
                    val item = node.asJsonObject
                    RemoteDayUi(
                        dateStr = item.requiredString("dateStr"),
                        dayNum = item.int("dayNum"),
                        mode = item.string("mode"),
                        isAbsent = item.bool("isAbsent"),
                        isWeekend = item.bool("isWeekend"),
                        isHoliday = item.bool("isHoliday"),
                        holidayName = item.string("holidayName"),
                        isToday = item.bool("isToday"),
                    )
                },
            )
        }

    /**
     * Both date and mode are sent as JSON strings in the caller's format.
     */
    suspend fun saveRemote(date: String, mode: String): JsonObject = withContext(Dispatchers.IO) {
        request("/api/mobile/remote/save", method = "POST", body = "{\"date\":${quote(date)},\"mode\":${quote(mode)}}")
    }

    /**
     * The response shape depends on scope. With "peers", data.members is a flat list and each
     * member gets depth 0. With any other scope, including the default "hierarchy", data.roots is
     * flattened by flatMapRemoteNodes().
     */
    suspend fun getRemoteTeam(year: Int, month: Int, scope: String = "hierarchy"): List<RemoteTeamMemberUi> =
        withContext(Dispatchers.IO) {
            val json = request("/api/mobile/remote/team?year=$year&month=$month&scope=$scope")
            if (scope == "peers") {
                json.requiredObject("data").array("members").map { node ->
                    val item = node.asJsonObject
                    RemoteTeamMemberUi(
                        employeeId = item.requiredString("employeeId"),
                        displayName = item.requiredString("displayName"),
                        department = item.string("department"),
                        officeDays = item.int("officeDays"),
                        remoteDays = item.int("remoteDays"),
                        absentDays = item.int("absentDays"),
                        depth = 0,
                    )
                }
            } else {
                json.requiredObject("data").array("roots").flatMapRemoteNodes()
            }
        }

    suspend fun getDocuments(): DocumentsBundleUi = withContext(Dispatchers.IO) {
        val json = request("/api/mobile/documents")
        DocumentsBundleUi(
            personal = json.array("personal").map { it.asJsonObject.toDocument("personal") },
            entity = json.array("entity").map { it.asJsonObject.toDocument("entity") },
            department = json.array("department").map { it.asJsonObject.toDocument("department") },
        )
    }

    /**
     * The document id goes in the path and type in the query. The call returns only the
     * "downloadUrl" string, not the file contents.
     */
    suspend fun getDocumentUrl(id: String, type: String): String = withContext(Dispatchers.IO) {
        request("/api/mobile/documents/$id?type=$type").requiredString("downloadUrl")
    }

    suspend fun getImputations(): ImputationsBundleUi = withContext(Dispatchers.IO) {
        val json = request("/api/mobile/imputaciones")
        ImputationsBundleUi(
            projects = json.array("projects").map { node ->
                val item = node.asJsonObject
                // The arguments are positional, so their order must match ProjectUi's constructor:
                // id, name, code, parentName.
                ProjectUi(item.requiredString("id"), item.requiredString("name"), item.string("code"), item.string("parentName"))
            },
            entries = json.array("entries").map { node ->
                val item = node.asJsonObject
                ImputationEntryUi(
                    id = item.requiredString("id"),
                    projectId = item.requiredString("projectId"),
                    projectName = item.requiredString("projectName"),
                    projectCode = item.string("projectCode"),
                    workDate = item.requiredString("workDate"),
                    minutes = item.int("minutes"),
                    notes = item.string("notes"),
                )
            },
        )
    }

    /**
     * duration is a string formatted by the caller and quoted like the other fields, while entries
     * read back by getImputations carry integer minutes.
     */
    suspend fun addImputation(projectId: String, workDate: String, duration: String, notes: String): JsonObject =
        withContext(Dispatchers.IO) {
            request(
                "/api/mobile/imputaciones",
                method = "POST",
                body = "{\"projectId\":${quote(projectId)},\"workDate\":${quote(workDate)},\"duration\":${quote(duration)},\"notes\":${quote(notes)}}",
            )
        }

    /**
     * Sends a DELETE with no body. A blank response still yields an empty JsonObject through
     * request().
     */
    suspend fun deleteImputation(entryId: String): JsonObject = withContext(Dispatchers.IO) {
        request("/api/mobile/imputaciones/$entryId", method = "DELETE")
    }

    suspend fun getParking(): ParkingBundleUi = withContext(Dispatchers.IO) {
        val json = request("/api/mobile/parking")
        ParkingBundleUi(
            spaces = json.array("spaces").map { node ->
                val item = node.asJsonObject
                ParkingSpaceUi(
                    id = item.requiredString("id"),
                    code = item.requiredString("code"),
                    description = item.string("description"),
                    simpleCapacity = item.int("simpleCapacity"),
                    unitCapacity = item.int("unitCapacity"),
                    blockedSlots = item.int("blockedSlots"),
                    blockReason = item.string("blockReason"),
                    myAssignment = item.obj("myAssignment")?.let { assignment ->
                        ParkingAssignmentUi(
                            id = assignment.requiredString("id"),
                            carSize = assignment.requiredString("carSize"),
                            offers = assignment.array("offers").map { offerNode ->
                                val offer = offerNode.asJsonObject
                                // The positional two-argument form, id then date, leaves any
                                // further ParkingOfferUi parameter at its default. The holder
                                // offers below pass a third value, holderCarSize.
                                ParkingOfferUi(offer.requiredString("id"), offer.requiredString("date"))
                            },
                        )
                    },
                    confirmedRequests = item.array("confirmedRequests").map { confirmedNode ->
                        val confirmed = confirmedNode.asJsonObject
                        ParkingConfirmedRequestUi(
                            id = confirmed.requiredString("id"),
                            employeeId = confirmed.requiredString("employeeId"),
                            date = confirmed.requiredString("date"),
                            carSize = confirmed.requiredString("carSize"),
                        )
                    },
                    allHolderOffers = item.array("allHolderOffers").map { offerNode ->
                        val offer = offerNode.asJsonObject
                        ParkingOfferUi(offer.requiredString("id"), offer.requiredString("date"), offer.string("holderCarSize"))
                    },
                    activeHolderCount = item.int("activeHolderCount"),
                )
            },
            requests = json.array("requests").map { node ->
                val item = node.asJsonObject
                // Each request's space code and description come from its nested "parkingSpace"
                // object rather than from the spaces list above.
                val space = item.requiredObject("parkingSpace")
                ParkingRequestUi(
                    id = item.requiredString("id"),
                    date = item.requiredString("date"),
                    status = item.requiredString("status"),
                    carSize = item.requiredString("carSize"),
                    parkingSpaceCode = space.requiredString("code"),
                    parkingSpaceDescription = space.string("description"),
                )
            },
            notifications = json.array("notifications").map { node ->
                val item = node.asJsonObject
                ParkingNotificationUi(
                    id = item.requiredString("id"),
                    type = item.requiredString("type"),
                    message = item.requiredString("message"),
                    isRead = item.bool("isRead"),
                    createdAt = item.requiredString("createdAt"),
                )
            },
        )
    }

    /**
     * spaceId, date and carSize are always sent. notes is added with a leading comma only when
     * non-blank.
     */
    suspend fun bookParking(spaceId: String, date: String, carSize: String, notes: String? = null): JsonObject =
        withContext(Dispatchers.IO) {
            val body = buildString {
                append("{")
                append("\"spaceId\":${quote(spaceId)},")
                append("\"date\":${quote(date)},")
                append("\"carSize\":${quote(carSize)}")
                if (!notes.isNullOrBlank()) append(",\"notes\":${quote(notes)}")
                append("}")
            }
            request("/api/mobile/parking/book", method = "POST", body = body)
        }

    /**
     * The request id forms the path, and the DELETE is sent with no body.
     */
    suspend fun cancelParkingRequest(id: String): JsonObject = withContext(Dispatchers.IO) {
        request("/api/mobile/parking/request/$id", method = "DELETE")
    }

    /**
     * Offers the caller's assigned space for one date. notes is optional and left out when blank,
     * the same way as in bookParking.
     */
    suspend fun createParkingOffer(assignmentId: String, date: String, notes: String? = null): JsonObject =
        withContext(Dispatchers.IO) {
            val body = buildString {
                append("{")
                append("\"assignmentId\":${quote(assignmentId)},")
                append("\"date\":${quote(date)}")
                if (!notes.isNullOrBlank()) append(",\"notes\":${quote(notes)}")
                append("}")
            }
            request("/api/mobile/parking/offer", method = "POST", body = body)
        }

    /**
     * The offer id forms the path, and the DELETE is sent with no body.
     */
    suspend fun revokeParkingOffer(id: String): JsonObject = withContext(Dispatchers.IO) {
        request("/api/mobile/parking/offer/$id", method = "DELETE")
    }

    suspend fun markParkingNotificationsRead(ids: List<String>): JsonObject = withContext(Dispatchers.IO) {
        // An empty id list gives {"ids":[]}. Each id is quoted through quote().
        val body = "{\"ids\":[${ids.joinToString(",") { quote(it) }}]}"
        // Uses the same path as getParking. Only the method differs, POST here and GET there.
        request("/api/mobile/parking", method = "POST", body = body)
    }

    suspend fun getConversations(): List<ConversationUi> = withContext(Dispatchers.IO) {
        request("/api/mobile/chat").array("conversations").map { node ->
            val item = node.asJsonObject
            // lastMessage holds the nested object's "content", and it is null when the
            // conversation has no "lastMessage" object.
            ConversationUi(
                id = item.requiredString("id"),
                type = item.requiredString("type"),
                name = item.requiredString("name"),
                jobTitle = item.string("jobTitle"),
                unread = item.int("unread"),
                lastMessage = item.obj("lastMessage")?.string("content"),
            )
        }
    }

    suspend fun getChatEmployees(query: String = ""): List<ChatEmployeeUi> = withContext(Dispatchers.IO) {
        // The search text is escaped with Uri.encode. The default empty query sends q= with no
        // value.
        request("/api/mobile/chat/employees?q=${Uri.encode(query)}").array("employees").map { node ->
            val item = node.asJsonObject
            ChatEmployeeUi(item.requiredString("id"), item.requiredString("displayName"), item.string("jobTitle"), item.string("email"))
        }
    }

    suspend fun createDirectConversation(targetEmployeeId: String): String = withContext(Dispatchers.IO) {
        // The type is fixed to DIRECT, and only the new conversation's "id" is returned.
        val json = request("/api/mobile/chat", method = "POST", body = "{\"type\":\"DIRECT\",\"targetEmployeeId\":${quote(targetEmployeeId)}}")
        json.requiredString("id")
    }

    /**
     * participantIds becomes a JSON array with each id quoted, so an empty list sends
     * "participantIds":[]. The method returns the new conversation's "id".
     */
    suspend fun createGroupConversation(name: String, participantIds: List<String>): String = withContext(Dispatchers.IO) {
        val body = buildString {
            append("{")
            append("\"type\":\"GROUP\",")
            append("\"name\":${quote(name)},")
            append("\"participantIds\":[${participantIds.joinToString(",") { quote(it) }}]")
            append("}")
        }
        request("/api/mobile/chat", method = "POST", body = body).requiredString("id")
    }

    suspend fun getMessages(conversationId: String): List<MessageUi> = withContext(Dispatchers.IO) {
        // Uses the same path as sendMessage. A GET here lists the messages and a POST there adds
        // one.
        request("/api/mobile/chat/$conversationId").array("messages").map { node ->
            val item = node.asJsonObject
            MessageUi(
                id = item.requiredString("id"),
                content = item.requiredString("content"),
                senderName = item.requiredString("senderName"),
                createdAt = item.requiredString("createdAt"),
                isOwn = item.bool("isOwn"),
            )
        }
    }

    suspend fun sendMessage(conversationId: String, content: String): JsonObject = withContext(Dispatchers.IO) {
        // The message text goes through quote(), so quotes, backslashes and line breaks in it stay
        // inside the JSON string.
        request("/api/mobile/chat/$conversationId", method = "POST", body = "{\"content\":${quote(content)}}")
    }

    suspend fun getObjectives(): List<ObjectiveMonthUi> = withContext(Dispatchers.IO) {
        request("/api/mobile/objetivos").array("months").map { node ->
            val item = node.asJsonObject
            // totalObj and totalVentas are read as integers, and mes and mesLabel are required
            // strings.
            ObjectiveMonthUi(
                mes = item.requiredString("mes"),
                mesLabel = item.requiredString("mesLabel"),
                totalObj = item.int("totalObj"),
                totalVentas = item.int("totalVentas"),
            )
        }
    }

    suspend fun getHorario(month: String): List<ScheduleDayUi> = withContext(Dispatchers.IO) {
        // month is written into the query as given. The four time fields are nullable through
        // string(), while fecha, nombreCentro and horasTeoricas use requiredString.
        request("/api/mobile/horario/month?month=$month").array("days").map { node ->
            val item = node.asJsonObject
            ScheduleDayUi(
                fecha = item.requiredString("fecha"),
                nombreCentro = item.requiredString("nombreCentro"),
                inicioManana = item.string("inicioManana"),
                finManana = item.string("finManana"),
                inicioTarde = item.string("inicioTarde"),
                finTarde = item.string("finTarde"),
                horasTeoricas = item.requiredString("horasTeoricas"),
            )
        }
    }

    suspend fun getHelp(): List<HelpTopicUi> = withContext(Dispatchers.IO) {
        request("/api/mobile/help").array("topics").map { node ->
            val item = node.asJsonObject
            HelpTopicUi(
                id = item.requiredString("id"),
                label = item.requiredString("label"),
                category = item.requiredString("category"),
                summary = item.requiredString("summary"),
                bullets = item.array("bullets").map { it.asString },
            )
        }
    }

    suspend fun getBalanceReport(year: Int): List<BalanceReportUi> = withContext(Dispatchers.IO) {
        // The reports endpoint picks its dataset from the report parameter, here "saldos" for a
        // year. The rows sit under "data", with the same nullable day fields as getLeaveBalances.
        request("/api/mobile/reports?report=saldos&year=$year").array("data").map { node ->
            val item = node.asJsonObject
            BalanceReportUi(
                name = item.requiredString("name"),
                grantedDays = item.doubleOrNull("grantedDays"),
                usedDays = item.double("usedDays"),
                pendingDays = item.double("pendingDays"),
                availableDays = item.doubleOrNull("availableDays"),
            )
        }
    }

    suspend fun getAttendanceReport(year: Int, month: Int): List<AttendanceReportRowUi> = withContext(Dispatchers.IO) {
        // Same reports endpoint with report "fichajes" and both year and month. diffMinutes comes
        // from the server as is and is not computed here.
        request("/api/mobile/reports?report=fichajes&year=$year&month=$month").array("data").map { node ->
            val item = node.asJsonObject
            AttendanceReportRowUi(
                date = item.requiredString("date"),
                workMinutes = item.int("workMinutes"),
                targetMinutes = item.int("targetMinutes"),
                diffMinutes = item.int("diffMinutes"),
            )
        }
    }

    suspend fun getImputationReport(year: Int, month: Int): List<ImputationReportRowUi> = withContext(Dispatchers.IO) {
        // Same reports endpoint with report "imputaciones". notes is nullable and the other fields
        // are required or integer.
        request("/api/mobile/reports?report=imputaciones&year=$year&month=$month").array("data").map { node ->
            val item = node.asJsonObject
            ImputationReportRowUi(
                workDate = item.requiredString("workDate"),
                projectName = item.requiredString("projectName"),
                minutes = item.int("minutes"),
                notes = item.string("notes"),
            )
        }
    }

    /**
     * Posts to the same profile path that getProfile reads with GET, and both passwords are quoted
     * into the body.
     */
    suspend fun changePassword(currentPassword: String, newPassword: String): JsonObject = withContext(Dispatchers.IO) {
        request(
            "/api/mobile/profile",
            method = "POST",
            body = "{\"currentPassword\":${quote(currentPassword)},\"newPassword\":${quote(newPassword)}}",
        )
    }

    // Wraps the value in quotes as a JSON string literal, escaping quotes, backslashes and line breaks.
    internal fun String.quote(): String = quote(this)

    /**
     * Example: the input a"b\c becomes "a\"b\\c", with the surrounding quotes added.
     */
    private fun quote(value: String): String = buildString {
        append('"')
        // Each character is escaped on its own, so a backslash added for one character is never
        // escaped a second time.
        value.forEach { character ->
            when (character) {
                '\\' -> append("\\\\")
                '"' -> append("\\\"")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                else -> append(character)
            }
        }
        append('"')
    }

    /**
     * Shared by every call above: builds the URL and headers, picks the HTTP method and body, runs
     * the call and returns the parsed object or throws.
     */
    internal suspend fun request(
        path: String,
        method: String = "GET",
        body: String? = null,
        authenticated: Boolean = true,
    ): JsonObject = withContext(Dispatchers.IO) {
        // A trailing slash on baseUrl is dropped before the path, which always starts with "/", is
        // appended, so the joined URL has a single slash there.
        val requestBuilder = Request.Builder().url(baseUrl.removeSuffix("/") + path)
        // The Bearer header is added only for authenticated calls when the token is non-null and
        // non-blank. Otherwise the request goes out with no Authorization header.
        if (authenticated && !token.isNullOrBlank()) {
            requestBuilder.header("Authorization", "Bearer $token")
        }
        // The match is exact and case-sensitive, so any other method string, including "post" or
        // "PUT", is sent as a GET.
        when (method) {
            "POST" -> requestBuilder.post((body ?: "{}").toRequestBody(jsonMediaType))
            "DELETE" -> {
                // A null body gives a DELETE without a body. A non-null one, even "{}", is sent as
                // JSON.
                val deleteBody = body?.toRequestBody(jsonMediaType)
                if (deleteBody != null) requestBuilder.delete(deleteBody) else requestBuilder.delete()
            }
            else -> requestBuilder.get()
        }
        // execute() blocks the calling thread, which is why this runs on Dispatchers.IO. use()
        // closes the response after its body has been read.
        client.newCall(requestBuilder.build()).execute().use { response ->
            val payload = response.body?.string().orEmpty()
            // An empty or whitespace body becomes an empty JsonObject, so DELETE and other calls
            // that return no content still yield a value. A successful non-blank body must be a
            // JSON object, or parsing or asJsonObject throws; a failed call's other body counts as empty.
            val json = if (payload.isBlank()) JsonObject() else runCatching { JsonParser.parseString(payload).asJsonObject }
                .getOrElse { if (response.isSuccessful) throw it else JsonObject() }
            // The error text comes from the response's "error" field, or else from the status
            // code. Example: a 403 with {"error":"Forbidden"} throws "Forbidden", while a 500 with
            // a non-JSON body parses to an empty object and throws "HTTP 500".
            if (!response.isSuccessful) {
                val error = json.string("error")
                throw IllegalStateException(error ?: "HTTP ${response.code}")
            }
            // Only a successful response reaches this point, and its value may be an empty
            // JsonObject when the body was blank.
            json
        }
    }
}
