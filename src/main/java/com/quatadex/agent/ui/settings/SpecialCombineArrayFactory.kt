/*
 * Gives combine a fresh null-filled array sized to the number of source flows.
 */
package com.quatadex.agent.ui.settings

import kotlinx.coroutines.flow.Flow

internal class SpecialCombineArrayFactory(
    private val flowArray: Array<Flow<*>>,
) : () -> Array<Any?> {
    override fun invoke(): Array<Any?> = arrayOfNulls<Any>(flowArray.size)
}
