/*
 * Test support for Robolectric Compose tests. The helpers find nodes by text or content
 * description and wait up to 10 seconds before acting. AppTestBase starts a PortalServer before
 * each test, installs a signing certificate on the package, and stops the server after the test.
 * The rule launches MainActivity first. Tests then call signIn, which types into the login form,
 * and open, which goes through the drawer.
 */
package com.jalvinor.espacio

import android.app.Activity
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import stubs.portal.PortalServer

/** Gives the app the signing certificate Android hands every installed app (MicrosoftAuthManager hashes it). */
fun installSigningCertificate(activity: Activity) {
    // Takes the package's mutable PackageInfo from Robolectric's shadow package manager, so the
    // change is seen by later package lookups.
    val info = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
    // Replaces signingInfo with one holding a single Signature built from the given hex string.
    info.signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature("0a1b2c3d4e5f"))) }
}

/** Waits for what a user would tap by its text or content description, and taps it: a clickable node first. */
fun AndroidComposeTestRule<*, *>.tap(text: String) {
    val named = hasText(text) or hasContentDescription(text)
    // Waits until a match exists; after 10 seconds waitUntil throws and the test fails.
    waitUntil(10_000) { onAllNodes(named).fetchSemanticsNodes().isNotEmpty() }
    // Clickable matches come first. If there are none, it falls back to any match, which still
    // lets a text node be clicked directly.
    val nodes = onAllNodes(named and hasClickAction()).takeIf { it.fetchSemanticsNodes().isNotEmpty() } ?: onAllNodes(named)
    // Scroll failures are ignored because performScrollTo throws for nodes outside a scrollable
    // parent.
    nodes.onFirst().apply { runCatching { performScrollTo() } }.performClick()
    // Waits for idle, so the caller sees the UI after the click has been handled.
    waitForIdle()
}

fun AndroidComposeTestRule<*, *>.typeInto(label: String, text: String) {
    // hasText here uses its defaults, so the label must match exactly, and the first match gets
    // the input.
    waitUntil(10_000) { onAllNodes(hasText(label)).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasText(label)).onFirst().apply { runCatching { performScrollTo() } }.performTextInput(text)
}

/**
 * Unlike hasText's default, substring matching is on unless asked otherwise.
 */
fun AndroidComposeTestRule<*, *>.shows(text: String, substring: Boolean = true) =
    onAllNodes(hasText(text, substring = substring) or hasContentDescription(text, substring = substring))
        .fetchSemanticsNodes().isNotEmpty()

/**
 * Fails the test if the text does not appear within 10 seconds.
 */
fun AndroidComposeTestRule<*, *>.waitFor(text: String, substring: Boolean = true) =
    waitUntil(10_000) { shows(text, substring) }

/** Starts the app and the portal stand-in; signIn goes through the login form. */
@RunWith(AndroidJUnit4::class)
abstract class AppTestBase {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    lateinit var portal: PortalServer

    @Before fun startPortal() {
        // A new server for each test, so state does not carry over between tests.
        portal = PortalServer.start()
        installSigningCertificate(compose.activity)
    }

    @After fun stopPortal() {
        portal.stop()
        // The msal.account system property is cleared so it does not leak into the next test.
        System.clearProperty("msal.account")
    }

    fun signIn(email: String, password: String) {
        // The server field gets the stub's base URL, so the app talks to this test's PortalServer.
        compose.typeInto("Servidor", portal.baseUrl)
        compose.typeInto("Email", email)
        compose.typeInto("Contraseña", password)
        compose.tap("Entrar")
        // "Cerrar sesión" appearing is the sign that login has finished.
        compose.waitFor("Cerrar sesión")
    }

    /** Opens a section from the drawer. */
    fun open(section: String) {
        // The drawer must be opened first so the section entry is on screen to tap.
        compose.tap("Menú")
        compose.tap(section)
    }
}
