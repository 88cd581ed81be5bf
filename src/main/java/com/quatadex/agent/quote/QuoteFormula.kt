/*
 * Holds serializable quote pricing settings (rates as strings, rounding scale and mode), with
 * every field defaulted so a no-argument construction yields the standard formula.
 */
package com.quatadex.agent.quote

import kotlinx.serialization.Serializable

@Serializable
data class QuoteFormula(
    val formulaVersion: String = DEFAULT_FORMULA_VERSION,
    val defaultLossRate: String = "0.00",
    val lossAppliesToLabor: Boolean = false,
    val defaultManagementFeeRate: String = "0.08",
    val managementFeeBase: ManagementFeeBase = ManagementFeeBase.DIRECT_TOTAL,
    val discountBeforeManagementFee: Boolean = false,
    val defaultDiscountRate: String = "1.00",
    val taxRate: String = "0.00",
    val roundingScale: Int = 2,
    val roundingMode: QuoteRoundingMode = QuoteRoundingMode.HALF_UP
) {
    companion object {
        const val DEFAULT_FORMULA_VERSION = "v0_default"

        /**
         * Built with no arguments, so it carries every default above, including
         * DEFAULT_FORMULA_VERSION as its version.
         */
        val V0_DEFAULT = QuoteFormula()
    }
}
