/*
 * Checks the profile screen. It shows the signed-in employee's details, and a password change that
 * first fails on a wrong current password and then works. The new password is proven by signing in
 * with it after logging out. For an Office 365 account, a message replaces the password form.
 */
package com.jalvinor.espacio

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileTest : AppTestBase() {
    @Test fun profileShowsSignedInEmployee() {
        signIn("ana@espacio.test", "ana123")
        open("Mi perfil")
        compose.waitFor("ana@espacio.test")
        listOf("Puesto: Técnica de sistemas", "Departamento: Sistemas", "Oficina: Oficina Madrid", "Empresa: Jalvinor Servicios S.L.",
            "Responsable: emp-marta", "Personas a cargo: 0", "Proyectos: 2", "EMPLOYEE").forEach { assertTrue(it, compose.shows(it)) }
    }

    @Test fun localAccountChangesPasswordAfterWrongCurrentOne() {
        signIn("ana@espacio.test", "ana123")
        open("Mi perfil")
        compose.typeInto("Contraseña actual", "mala")
        compose.typeInto("Nueva contraseña", "nueva123")
        compose.tap("Actualizar contraseña")
        compose.waitFor("La contraseña actual no es correcta")
        // performTextReplacement swaps out the wrong value instead of appending to it.
        compose.onNode(hasText("Contraseña actual")).performTextReplacement("ana123")
        compose.tap("Actualizar contraseña")
        compose.waitFor("Contraseña actualizada.")
        assertFalse(compose.shows("La contraseña actual no es correcta"))
        // Logs out through the drawer entry, so the next sign-in has to use the new password.
        open("Cerrar sesión")
        compose.waitFor("Entrar con Office 365")
        signIn("ana@espacio.test", "nueva123")
    }

    @Test fun microsoftAccountSeesMicrosoftMessage() {
        // With msal.account set, the Office 365 sign-in succeeds as that account; ShellTest shows
        // that without it the sign-in ends as cancelled.
        System.setProperty("msal.account", "luis@espacio.test")
        compose.typeInto("Servidor", portal.baseUrl)
        compose.tap("Entrar con Office 365")
        compose.waitFor("Cerrar sesión")
        open("Mi perfil")
        compose.waitFor("luis@espacio.test")
        assertTrue(compose.shows("El cambio de contraseña debe hacerse desde Microsoft"))
        assertFalse(compose.shows("Actualizar contraseña"))
    }
}
