package com.quatadex.agent.ui.navigation

import androidx.compose.runtime.compositionLocalOf

/**
 * Defaults to null, so a screen composed outside MainNavigation, such as in a preview or test,
 * gets no navigator and has to handle that absence.
 */
val LocalNavigateToWeChatBind = compositionLocalOf<(() -> Unit)?> { null }
val LocalNavigateToInbox = compositionLocalOf<(() -> Unit)?> { null }
val LocalNavigateToLocalImport = compositionLocalOf<(() -> Unit)?> { null }
val LocalNavigateToSketchStudio = compositionLocalOf<((Long?, Long?) -> Unit)?> { null }
val LocalNavigateToUserGuide = compositionLocalOf<(() -> Unit)?> { null }
