package com.jalvinor.espacio

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.portal.PortalServer

/**
 * Starts the app as a user would, outside the normal test run (Surefire's default includes skip
 * this name). Boots MainActivity under Robolectric, starts the portal stand-in in-process unless
 * -Dserver gives an address, types that address into "Servidor", performs -Dactions (comma
 * separated: type:Label=text, click:Text or content description, wait:Text; {server} stands for the
 * address) and prints the texts on screen after each step. As a user answering Android's dialogs,
 * it grants the location and notification permissions; -Dlocation=lat,lon sets the device's last
 * known location. See the README.
 */
@RunWith(AndroidJUnit4::class)
class LaunchApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun launch() {
        installSigningCertificate(compose.activity)
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        System.getProperty("location")?.split(',')?.let { (lat, lon) ->
            val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat.toDouble(); longitude = lon.toDouble() }
            shadowOf(compose.activity.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        }
        val portal = if (System.getProperty("server").isNullOrBlank()) PortalServer.start() else null
        val server = System.getProperty("server")?.takeIf { it.isNotBlank() } ?: portal!!.baseUrl
        try {
            compose.waitForIdle()
            if (compose.shows("Servidor")) compose.typeInto("Servidor", server)
            show("start (server $server)")
            System.getProperty("actions", "").replace("{server}", server).split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { action ->
                val (verb, arg) = action.split(':', limit = 2)
                when (verb) {
                    "type" -> arg.split('=', limit = 2).let { (label, text) -> compose.typeInto(label, text) }
                    "click" -> compose.tap(arg)
                    "wait" -> compose.waitFor(arg)
                    else -> error("unknown action $action (use type:Label=text, click:Text, wait:Text)")
                }
                compose.waitForIdle()
                show(action)
            }
        } finally {
            portal?.stop()
        }
    }

    private fun show(step: String) {
        println("== screen after: $step")
        compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("   text: $it") }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("   field: [$it]") }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("   icon: $it") }
        }
    }
}
