package com.jalvinor.espacio.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance

// Explicit-composer forms of the calls that compiler-lowered code (ParkingScreenColumnContent)
// makes. They sit apart from the @Composable PortalCard, whose lowered JVM signature is the same.

/**
 * Wraps block (a ComposableLambda, or a Function3 content class) as the plain 3-ary content
 * function that PortalCard takes.
 */
@Suppress("UNUSED_PARAMETER")
fun rememberComposableLambda(key: Int, tracked: Boolean, block: Any, composer: Composer?, changed: Int): Function3<ColumnScope, Composer, Int, Unit> {
    val lambda = block as? ComposableLambda ?: composableLambdaInstance(key, tracked, block)
    return { scope, c, ch -> lambda.invoke(scope, c, ch) }
}

/** PortalCard with an explicit composer; bit 2 of mask0 marks subtitle as left to its default. */
fun PortalCard(
    title: String,
    subtitle: String? = null,
    content: Function3<ColumnScope, Composer, Int, Unit>,
    composer: Composer?,
    changed: Int,
    mask0: Int,
) {
    val sub = if (mask0 and 2 != 0) null else subtitle
    val body: @Composable () -> Unit = { PortalCard(title, sub) { content.invoke(this, currentComposer, 0) } }
    composableLambdaInstance(title.hashCode(), true, body).invoke(composer!!, 0)
}

/** Runs a @Composable body from a Function3 content class's invoke(scope, composer, changed). */
internal fun runComposable(composer: Composer?, key: Int, body: @Composable () -> Unit) {
    composableLambdaInstance(key, true, body).invoke(composer!!, 0)
}
