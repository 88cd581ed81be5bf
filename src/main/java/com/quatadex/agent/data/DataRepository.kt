/*
 * Contract exposing Markdown demo content as a Flow of strings.
 */
package com.quatadex.agent.data

import kotlinx.coroutines.flow.Flow

interface DataRepository {
    val markdownDemo: Flow<String>
}
