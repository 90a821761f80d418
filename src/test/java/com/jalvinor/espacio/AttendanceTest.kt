/*
 * Drives the attendance screen after signing in, and asserts only on the texts it shows. One test
 * checks in and then out, and reads the day's summary. The other signs in as a user whose check-in
 * needs a location: the first attempt fails, and the second succeeds once Robolectric's location
 * manager has a last known fix.
 */
package com.jalvinor.espacio

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AttendanceTest : AppTestBase() {
    /**
     * Checking out right after checking in leaves a segment of zero length, so both the segment
     * line and the day total read 0h 0m.
     */
    @Test fun checkInThenOutAddsTodaysSegment() {
        signIn("ana@espacio.test", "ana123")
        compose.waitFor("Sin fichajes hoy.")
        compose.tap("Fichar entrada")
        compose.waitFor("Entrada registrada a las")
        assertTrue(compose.shows("Entrada abierta desde"))
        compose.tap("Fichar salida")
        compose.waitFor("Salida registrada a las")
        compose.waitFor("Fichar entrada")
        assertFalse(compose.shows("Entrada abierta desde"))
        assertFalse(compose.shows("Sin fichajes hoy."))
        assertTrue(compose.shows(" · 0h 0m"))
        assertTrue(compose.shows("Trabajado 0h 0m de"))
    }

    @Test fun checkInWhereLocationIsRequiredSendsLastKnownLocation() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The permission is granted before either tap, so the only change between the failing tap
        // and the succeeding one is the last known location set below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        signIn("sara@espacio.test", "sara123")
        compose.tap("Fichar entrada")
        compose.waitFor("Se requiere la ubicación para fichar")
        val office = Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.4699; longitude = -0.3763; accuracy = 10f }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, office)
        compose.tap("Fichar entrada")
        compose.waitFor("Entrada registrada a las")
        compose.waitFor("Entrada abierta desde")
        assertFalse(compose.shows("Se requiere la ubicación"))
    }
}
