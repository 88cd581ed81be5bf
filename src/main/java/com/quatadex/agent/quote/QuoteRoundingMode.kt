/*
 * Defines four serializable rounding modes, each mapped one-to-one onto a java.math.RoundingMode.
 */
package com.quatadex.agent.quote

import java.math.RoundingMode
import kotlinx.serialization.Serializable

@Serializable
enum class QuoteRoundingMode {
    HALF_UP,
    HALF_EVEN,
    DOWN,
    UP,
    ;

    /**
     * The when must cover every constant, so a new constant will not compile until it is mapped
     * here.
     */
    fun toJavaRoundingMode(): RoundingMode = when (this) {
        HALF_UP -> RoundingMode.HALF_UP
        HALF_EVEN -> RoundingMode.HALF_EVEN
        DOWN -> RoundingMode.DOWN
        UP -> RoundingMode.UP
    }
}
