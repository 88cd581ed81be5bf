/*
 * Holds a ROM name together with its auto-start hint text.
 */
package com.quatadex.agent.ui.inbox

data class RomKeepAliveGuide(
    val romName: String,
    val autoStartHint: String
)
