/*
 * One day's record: a date string, day number, nullable mode and holiday name, and absence,
 * weekend, holiday and today flags.
 */
package com.jalvinor.espacio.model

data class RemoteDayUi(
    val dateStr: String,
    val dayNum: Int,
    val mode: String?,
    val isAbsent: Boolean,
    val isWeekend: Boolean,
    val isHoliday: Boolean,
    val holidayName: String?,
    val isToday: Boolean,
)
