/*
 * Shared Compose pieces the portal screens are built from: the scrolling column and cards they sit
 * in, a badge, number formatters, and inputs for months, dates and picks from a list. Months and
 * days pass between them as ISO text, "yyyy-MM" and yyyy-MM-dd, which each piece parses with
 * java.time or compares as plain strings. The only state they keep is a dropdown's open flag.
 * Every other value arrives as a parameter, and every change goes back through a callback.
 */
package com.jalvinor.espacio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvinor.espacio.ui.theme.Slate300
import com.jalvinor.espacio.ui.theme.Slate400
import com.jalvinor.espacio.ui.theme.SurfaceCard
import java.time.LocalDate
import java.time.YearMonth

/** The scrolling column every screen lays its cards in. */
@Composable
internal fun ScreenColumn(content: @Composable ColumnScope.() -> Unit) {
    // The scroll modifier comes before the padding, so the 16 dp inset scrolls along with the
    // cards instead of framing the viewport.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/**
 * Full-width rounded card on SurfaceCard. It holds a bold title, an optional smaller subtitle,
 * then the caller's content, all in one column padded 16 dp with 8 dp between children.
 */
@Composable
fun PortalCard(title: String, subtitle: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceCard),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = Slate300, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            // A null subtitle adds no line at all, so the content moves up under the title.
            subtitle?.let { Text(it, color = Slate400, fontSize = 13.sp) }
            content()
        }
    }
}

/**
 * Pill label whose background is the text color at 16 percent opacity, so one color argument gives
 * both. RoundedCornerShape(50) rounds each corner by half the height, which makes the ends fully
 * round.
 */
@Composable
fun Badge(text: String, color: Color) {
    Text(
        text,
        color = color,
        fontSize = 12.sp,
        modifier = Modifier
            .background(color.copy(alpha = 0.16f), RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/** Minutes as hours and minutes, e.g. 135 gives "2h 15m". */
internal fun formatMinutes(minutes: Int): String =
    (if (minutes < 0) "-" else "") + "${kotlin.math.abs(minutes) / 60}h ${kotlin.math.abs(minutes) % 60}m"

/** Days as a number without a needless ".0" (1.25, 22); a missing figure shows as "—", never as 0. */
internal fun formatDays(days: Double?): String =
    days?.let { (Math.round(it * 100) / 100.0).toString().removeSuffix(".0") } ?: "—"

/** Steps a "yyyy-MM" month back and forth. */
@Composable
fun MonthSwitcher(month: String, onChange: (String) -> Unit) {
    // month must read yyyy-MM or YearMonth.parse throws. toString returns the same form, and the
    // arithmetic crosses years, so stepping back from a January gives the previous December.
    val current = YearMonth.parse(month)
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { onChange(current.minusMonths(1).toString()) }) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Mes anterior", tint = Slate300)
        }
        Text(month, color = Slate300, fontWeight = FontWeight.SemiBold)
        IconButton(onClick = { onChange(current.plusMonths(1).toString()) }) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Mes siguiente", tint = Slate300)
        }
    }
}

/** A read-only field that opens a menu of (id, label) options and hands the chosen id on. */
@Composable
fun SimpleDropdownField(label: String, value: String, options: List<Pair<String, String>>, onSelect: (String) -> Unit) {
    // Only the open flag lives here; the shown value and the choice stay with the caller.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // value is the label text the caller shows, not the id. Typing does nothing because the
        // field is read-only with an empty change handler.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
            modifier = Modifier.fillMaxWidth(),
        )
        // Transparent box sized to the field by matchParentSize. It is drawn after the field, so
        // it sits on top and takes the taps that open the menu.
        Box(Modifier.matchParentSize().clickable { expanded = true })
        // Tapping outside the menu closes it without a choice.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each item closes the menu before passing its id up; an empty options list opens an
            // empty menu.
            options.forEach { (id, text) ->
                DropdownMenuItem(text = { Text(text) }, onClick = { expanded = false; onSelect(id) })
            }
        }
    }
}

/** A date typed as yyyy-MM-dd. */
@Composable
fun DateField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // The text goes up exactly as typed; nothing here checks that it forms a valid date.
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) }, placeholder = { Text("AAAA-MM-DD") }, modifier = modifier)
}

/**
 * Chips for today, tomorrow and the day after, counted from the device's current date. A chip is
 * marked only when selected equals its yyyy-MM-dd text exactly, so a date typed in any other form
 * marks none.
 */
@Composable
fun DateShortcutChips(selected: String, onSelect: (String) -> Unit) {
    val today = LocalDate.now()
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("Hoy", "Mañana", "Pasado mañana").forEachIndexed { offset, text ->
            val date = today.plusDays(offset.toLong()).toString()
            FilterChip(selected = selected == date, onClick = { onSelect(date) }, label = { Text(text) })
        }
    }
}

/**
 * The days of a "yyyy-MM" month in weeks from Monday: cell gets each day as yyyy-MM-dd, and null
 * for the blank cells before the first day and after the last.
 */
@Composable
fun MonthGrid(month: String, cell: @Composable (String?) -> Unit) {
    val yearMonth = YearMonth.parse(month)
    // DayOfWeek runs from Monday 1 to Sunday 7, so this gives the number of blank cells before day
    // 1: a month starting on a Sunday gets 6.
    val blanks = yearMonth.atDay(1).dayOfWeek.value - 1
    val days = List(blanks) { null } + (1..yearMonth.lengthOfMonth()).map { yearMonth.atDay(it).toString() }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Column heads in the same Monday-first order, each weighted 1 so they line up with
            // the day cells below.
            listOf("L", "M", "X", "J", "V", "S", "D").forEach {
                Text(it, color = Slate400, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            }
        }
        // Every row gets seven equal-weight cells, with the last week padded with nulls so its
        // days stay under the right heads. For example, 6 blanks plus 31 days make 37 cells: five
        // full weeks, then a sixth row of 2 days and 5 padding cells.
        days.chunked(7).forEach { week ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                (week + List(7 - week.size) { null }).forEach { date -> Box(Modifier.weight(1f)) { cell(date) } }
            }
        }
    }
}
