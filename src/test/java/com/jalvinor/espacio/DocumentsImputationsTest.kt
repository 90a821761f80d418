/*
 * Signs in as Ana and checks two screens. Opening a company document must start a view intent for
 * that file's URL on the portal. The imputations form must reject an entry without hours, then
 * save, list and delete a valid one.
 */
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
        // The first started activity may be the notification permission request made at start.
        lateinit var intent: Intent
        // nextStartedActivity hands out one started intent per call and null when none are left,
        // which ends generateSequence; the first ACTION_VIEW intent found is kept and the wait
        // ends.
        compose.waitUntil(10_000) {
            generateSequence { shadowOf(compose.activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }?.also { intent = it } != null
        }
        assertEquals("${portal.baseUrl}/files/doc-7/calendario-2027.txt", intent.dataString)
    }

    @Test fun rejectedThenAddedImputationIsListedAndDeleted() {
        signIn("ana@espacio.test", "ana123")
        open("Imputaciones")
        compose.waitFor("Renovación de portátiles [SIS-02]")
        compose.tap("Guardar imputación")
        compose.waitFor("Duración no válida")
        compose.tap("Renovación de portátiles [SIS-02]")
        // Hours are typed with a decimal comma; 1,5 hours is then listed as 1h 30m.
        compose.typeInto("Horas", "1,5")
        compose.typeInto("Notas", "Inventario")
        compose.tap("Guardar imputación")
        compose.waitFor("Renovación de portátiles · 1h 30m")
        // Waits until the error from the first attempt has gone and the note is listed, so that
        // Eliminar acts on the saved entry.
        compose.waitUntil { !compose.shows("Duración no válida") && compose.shows("Inventario") }
        compose.tap("Eliminar")
        compose.waitFor("Sin imputaciones.")
    }
}
