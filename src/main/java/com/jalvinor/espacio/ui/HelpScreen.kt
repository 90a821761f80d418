/*
 * Fetches the help topics and shows one card per category, with each topic's label, summary and
 * bullet lines.
 */
package com.jalvinor.espacio.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.ui.theme.Slate300
import com.jalvinor.espacio.ui.theme.Slate400

@Composable
internal fun HelpScreen(api: PortalApi) {
    ScreenColumn {
        // With the key fixed at Unit, the load runs once each time the screen enters composition.
        // groupBy keeps categories in the order they first appear in the response.
        LoadedContent(Unit, api::getHelp) { topics ->
            topics.groupBy { it.category }.forEach { (category, items) ->
                PortalCard(category) {
                    items.forEach { topic ->
                        Text(topic.label, color = Slate300, fontWeight = FontWeight.SemiBold)
                        Text(topic.summary, color = Slate400, fontSize = 13.sp)
                        topic.bullets.forEach { Text("• $it", color = Slate400, fontSize = 12.sp) }
                    }
                }
            }
        }
    }
}
