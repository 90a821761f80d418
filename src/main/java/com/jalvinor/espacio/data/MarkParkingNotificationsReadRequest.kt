/*
 * Posts the given ids as a JSON array under "ids" and returns the raw response object; the ids are
 * not deduplicated.
 */
package com.jalvinor.espacio.data

import com.google.gson.JsonObject

suspend fun PortalApi.markParkingNotificationsReadRequest(ids: List<String>): JsonObject {
    val idsJson = ids.joinToString(prefix = "[", postfix = "]") { it.quote() }
    val body = """{"ids":$idsJson}"""
    return request("/api/mobile/parking/notifications/read", "POST", body)
}
