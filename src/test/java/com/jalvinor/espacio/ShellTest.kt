/*
 * Covers the app shell: password login and the error for a wrong password, Office 365 login
 * through MSAL, and restoring a session saved in SessionStore when the activity is recreated. It
 * also checks that logout clears that store and that the drawer shows different entries for Ana
 * and Luis.
 */
package com.jalvinor.espacio

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.data.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ShellTest : AppTestBase() {
    /**
     * A getter, so each use builds a new SessionStore over the application context and reads what
     * is stored at that moment.
     */
    private val store get() = SessionStore(ApplicationProvider.getApplicationContext())

    @Test fun startShowsLoginThenRestoresSavedSession() {
        assertTrue(compose.shows("Entrar con Office 365"))
        val login = runBlocking { PortalApi(portal.baseUrl).login("ana@espacio.test", "ana123") }
        // Saving the portal URL and token and then recreating the activity makes it open on the
        // saved session instead of the login screen.
        store.save(portal.baseUrl, login.token)
        compose.activityRule.scenario.recreate()
        compose.waitFor("Ana López")
        assertFalse(compose.shows("Entrar con Office 365"))
    }

    @Test fun passwordLoginReachesShellAndWrongPasswordShowsError() {
        compose.typeInto("Servidor", portal.baseUrl)
        compose.typeInto("Email", "ana@espacio.test")
        compose.typeInto("Contraseña", "mala")
        compose.tap("Entrar")
        compose.waitFor("Credenciales incorrectas")
        // Replaces the wrong password rather than typing after it.
        compose.onNode(hasText("Contraseña")).performTextReplacement("ana123")
        compose.tap("Entrar")
        compose.waitFor("Ana López")
    }

    @Test fun officeLoginThroughMsal() {
        compose.typeInto("Servidor", portal.baseUrl)
        compose.tap("Entrar con Office 365")
        // With no msal.account property set, the sign-in ends as cancelled; once the property is
        // set, the same tap signs in as that account.
        compose.waitFor("Inicio de sesión cancelado.")
        System.setProperty("msal.account", "luis@espacio.test")
        compose.tap("Entrar con Office 365")
        compose.waitFor("Luis Martín")
    }

    @Test fun logoutReturnsToLoginAndClearsSession() {
        signIn("ana@espacio.test", "ana123")
        compose.tap("Menú")
        // Ana's drawer lists these entries, none of which Luis's drawer shows in
        // drawerFollowsFlagsAndSetsTitle.
        listOf("Teletrabajo", "Imputaciones", "Informes", "Parking", "Objetivos").forEach { assertTrue(it, compose.shows(it)) }
        compose.tap("Cerrar sesión")
        compose.waitFor("Entrar con Office 365")
        assertNull(store.saved)
    }

    @Test fun drawerFollowsFlagsAndSetsTitle() {
        System.setProperty("msal.account", "luis@espacio.test")
        compose.typeInto("Servidor", portal.baseUrl)
        compose.tap("Entrar con Office 365")
        compose.waitFor("Cerrar sesión")
        listOf("Teletrabajo", "Imputaciones", "Informes", "Parking", "Objetivos").forEach { assertFalse(it, compose.shows(it)) }
        open("Ausencias")
        // The title moved on: "Fichajes" is left only in the drawer.
        compose.waitUntil { compose.onAllNodes(hasText("Fichajes")).fetchSemanticsNodes().size == 1 }
    }
}
