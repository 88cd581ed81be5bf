/*
 * A serializable record of one computed quote line; every quantity, price, loss rate and subtotal
 * is held as a String, not a number.
 */
package com.quatadex.agent.quote

import kotlinx.serialization.Serializable

@Serializable
data class QuoteLineResult(
    val name: String,
    val area: String,
    val quantity: String,
    val unit: String,
    val laborUnitPrice: String,
    val materialUnitPrice: String,
    val lossRate: String,
    val materialWithLossUnitPrice: String,
    val effectiveUnitPrice: String,
    val laborSubtotal: String,
    val materialSubtotal: String,
    val lineSubtotal: String,
)
