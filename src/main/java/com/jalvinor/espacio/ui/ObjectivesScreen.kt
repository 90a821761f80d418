/*
 * Shows each month's sales against its target as a card with a progress bar and a percentage
 * badge. The months come from api::getObjectives through LoadedContent. Its key is the constant
 * Unit, so nothing on this screen triggers a second fetch.
 */
package com.jalvinor.espacio.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.ui.theme.Amber400
import com.jalvinor.espacio.ui.theme.Mint400
import com.jalvinor.espacio.ui.theme.Slate300
import com.jalvinor.espacio.ui.theme.SurfaceAlt
import kotlin.math.roundToInt

@Composable
internal fun ObjectivesScreen(api: PortalApi) {
    ScreenColumn {
        LoadedContent(Unit, api::getObjectives) { months ->
            months.forEach { month ->
                val share = month.totalVentas * 100.0 / month.totalObj.coerceAtLeast(1)
                // Green (Mint400) only from 100 % up, amber below.
                val color = if (share >= 100) Mint400 else Amber400
                PortalCard(month.mesLabel) {
                    Text("Objetivo ${month.totalObj} · Ventas ${month.totalVentas}", color = Slate300)
                    // Progress is the share as a fraction: 75.0 becomes 0.75, and anything over
                    // 100 % gives a value above 1.
                    LinearProgressIndicator({ (share / 100).toFloat() }, Modifier.fillMaxWidth(), color = color, trackColor = SurfaceAlt)
                    // roundToInt rounds halves up, so 74.5 shows as 75.
                    Badge("${share.roundToInt()} % alcanzado", color)
                }
            }
        }
    }
}
