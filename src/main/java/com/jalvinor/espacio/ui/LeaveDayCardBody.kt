/*
 * Draws one cell of the team calendar from its date and that member's record for the day.
 */
package com.jalvinor.espacio.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvinor.espacio.model.TeamCalendarDayUi
import com.jalvinor.espacio.ui.theme.Slate300
import com.jalvinor.espacio.ui.theme.Slate400

/** One team-calendar cell: the day number, then the leave type's name or the hours worked. */
@Composable
internal fun LeaveDayCardBody(date: String?, day: TeamCalendarDayUi?) {
    // Padding cells arrive with a null date and draw nothing.
    if (date == null) return
    Column(Modifier.padding(4.dp)) {
        // Takes the last two characters without a leading zero, so a date ending in 05 shows 5.
        Text(date.takeLast(2).trimStart('0'), color = Slate300, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
        // The leave type name wins, then the raw type, then minutes above zero (480 shows "8h
        // 0m"). A null day or zero minutes leaves just the number.
        val detail = day?.leaveTypeName ?: day?.leaveType ?: day?.workMinutes?.takeIf { it > 0 }?.let(::formatMinutes)
        detail?.let { Text(it, color = Slate400, fontSize = 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
}
