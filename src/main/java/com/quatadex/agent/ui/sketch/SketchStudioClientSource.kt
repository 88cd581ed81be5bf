/*
 * A single-method contract that gives the studio a live stream of client options.
 */
package com.quatadex.agent.ui.sketch

import kotlinx.coroutines.flow.Flow

fun interface SketchStudioClientSource {
    fun observeClients(): Flow<List<SketchClientOption>>
}
