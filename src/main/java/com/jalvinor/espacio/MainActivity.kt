/*
 * Hosts the Compose UI, setting AppRoot as the content. On a fresh creation it first asks for the
 * notification permission when the platform requires it.
 */
package com.jalvinor.espacio

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Chat notifications need this permission from Android 13 on; asked on a fresh start only.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        // The permission request is asynchronous and its answer is not awaited, so the content is
        // set whatever the user decides.
        setContent {
            AppRoot()
        }
    }
}
