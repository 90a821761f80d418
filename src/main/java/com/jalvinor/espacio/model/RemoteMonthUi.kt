/*
 * Month summary that stores office, remote and unfilled day counts alongside its list of
 * RemoteDayUi entries.
 */
package com.jalvinor.espacio.model

data class RemoteMonthUi(
    val year: Int,
    val month: Int,
    val officeDays: Int,
    val remoteDays: Int,
    val unfilledDays: Int,
    val days: List<RemoteDayUi>,
)
