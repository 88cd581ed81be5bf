/*
 * Three named circuit states; this file attaches no behavior to them.
 */
package com.quatadex.agent.llm

enum class CircuitState {
    CLOSED,
    OPEN,
    HALF_OPEN,
}
