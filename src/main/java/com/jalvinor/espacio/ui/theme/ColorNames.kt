package com.jalvinor.espacio.ui.theme

// Lower-case names under which the screens import the colours of Color.kt (a file of its own,
// since each pair would share one JVM getter name).
val navy950 = Navy950
val navy900 = Navy900
val navy800 = Navy800
val blue300 = Blue300
val mint400 = Mint400
val amber400 = Amber400
val red400 = Red400
val slate300 = Slate300
val slate400 = Slate400
val surfaceAlt = SurfaceAlt
