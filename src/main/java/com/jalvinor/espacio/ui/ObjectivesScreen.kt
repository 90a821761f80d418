package com.jalvinor.espacio.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.ui.theme.amber400
import com.jalvinor.espacio.ui.theme.mint400
import com.jalvinor.espacio.ui.theme.slate300
import com.jalvinor.espacio.ui.theme.surfaceAlt
import kotlin.math.roundToInt

@Composable
internal fun ObjectivesScreen(api: PortalApi) {
    ScreenColumn {
        LoadedContent(Unit, api::getObjectives) { months ->
            months.forEach { month ->
                val share = month.totalVentas * 100.0 / month.totalObj.coerceAtLeast(1)
                val color = if (share >= 100) mint400 else amber400
                PortalCard(month.mesLabel) {
                    Text("Objetivo ${month.totalObj} · Ventas ${month.totalVentas}", color = slate300)
                    LinearProgressIndicator({ (share / 100).toFloat() }, Modifier.fillMaxWidth(), color = color, trackColor = surfaceAlt)
                    Badge("${share.roundToInt()} % alcanzado", color)
                }
            }
        }
    }
}
