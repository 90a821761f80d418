package com.jalvinor.espacio

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DocumentsImputationsTest : AppTestBase() {
    @Test fun openingAnEntityDocumentViewsItsDownloadUrl() {
        signIn("ana@espacio.test", "ana123")
        open("Documentos")
        compose.waitFor("Contrato de trabajo")
        compose.tap("Empresa")
        compose.tap("Calendario laboral 2027")
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("${portal.baseUrl}/files/doc-7/calendario-2027.txt", intent.dataString)
    }

    @Test fun rejectedThenAddedImputationIsListedAndDeleted() {
        signIn("ana@espacio.test", "ana123")
        open("Imputaciones")
        compose.waitFor("Sin imputaciones.")
        compose.tap("Guardar imputación")
        compose.waitFor("Duración no válida")
        compose.tap("Renovación de portátiles [SIS-02]")
        compose.typeInto("Horas", "1,5")
        compose.typeInto("Notas", "Inventario")
        compose.tap("Guardar imputación")
        compose.waitFor("Renovación de portátiles · 1h 30m")
        compose.waitUntil { !compose.shows("Duración no válida") && compose.shows("Inventario") }
        compose.tap("Eliminar")
        compose.waitFor("Sin imputaciones.")
    }
}
