/*
 * Because this is a fun interface, a lambda such as Clock { 1000L } can implement it.
 */
package com.quatadex.agent.core.common

fun interface Clock {
    fun nowMillis(): Long
}
