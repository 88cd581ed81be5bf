/*
 * Holds a finished quote calculation as serializable data, pairing per-line results with the
 * totals, fee, discount and tax figures as strings.
 */
package com.quatadex.agent.quote

import kotlinx.serialization.Serializable

/**
 * Because note has a default, decoding still succeeds when input omits that field.
 */
@Serializable
data class QuoteCalculationResult(
    val formulaVersion: String,
    val items: List<QuoteLineResult>,
    val directTotal: String,
    val managementFeeRate: String,
    val managementFee: String,
    val preDiscountTotal: String,
    val discountRate: String,
    val taxRate: String,
    val taxAmount: String,
    val finalTotal: String,
    val note: String = "",
)
