/*
 * Fixed spacing scale in dp, with every step a multiple of 4.
 */
package com.quatadex.agent.ui.theme

import androidx.compose.ui.unit.dp

object DreamSpacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val pageHorizontal = 20.dp
    val sectionGap = 24.dp
}
