/*
 * Supplies a no-op debug tools object: both flags are false, the Koin module registers nothing,
 * and the admin section composable renders nothing.
 */
package com.quatadex.agent.debug

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.koin.core.module.Module
import org.koin.dsl.module

object VariantDebugTools {
    const val isSupported: Boolean = false
    const val isAvailable: Boolean = false
    val koinModule: Module = module {}
    @Composable
    fun AdminDebugToolsSection(
        modifier: Modifier = Modifier,
        onStatusMessage: (String) -> Unit = {},
    ) {
    }
}
