/*
 * Posts a GROUP chat body built from the name and participant ids, and returns the response's id
 * string.
 */
package com.jalvinor.espacio.data

suspend fun PortalApi.createGroupConversationRequest(
    participantIds: List<String>,
    name: String,
): String {
    // distinct keeps first occurrences, so ids [a, b, a] are sent as [a, b].
    val participantsJson = participantIds.distinct().joinToString(prefix = "[", postfix = "]") { it.quote() }
    val body =
        """{"type":"GROUP","name":${name.quote()},"participantIds":$participantsJson}"""
    val result = request("/api/mobile/chat", "POST", body)
    return result.requiredString("id")
}
