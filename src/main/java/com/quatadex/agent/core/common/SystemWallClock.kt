/*
 * Clock backed by System.currentTimeMillis, which is wall time and can jump when the system clock
 * changes.
 */
package com.quatadex.agent.core.common

object SystemWallClock : Clock {
    override fun nowMillis(): Long = System.currentTimeMillis()
}
