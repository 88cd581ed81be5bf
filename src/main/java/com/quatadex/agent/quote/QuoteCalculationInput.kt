/*
 * Holds the serializable input for a quote calculation: line items, two optional rate strings, a
 * formula version defaulting to "v0_default", and a note.
 */
package com.quatadex.agent.quote

import kotlinx.serialization.Serializable

@Serializable
data class QuoteCalculationInput(
    val items: List<QuoteLineInput>,
    val managementFeeRate: String? = null,
    val discountRate: String? = null,
    val formulaVersion: String = "v0_default",
    val note: String = ""
)
